/*
 * Stand-in for the Baidu map SDK (a renderer; the map is never drawn here): makes marker image
 * holders.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
