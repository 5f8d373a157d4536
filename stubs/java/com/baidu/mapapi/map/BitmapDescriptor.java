/*
 * Stand-in for the Baidu map SDK (a renderer; the map is never drawn here): names a marker image
 * by its drawable resource id; nothing is loaded.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
