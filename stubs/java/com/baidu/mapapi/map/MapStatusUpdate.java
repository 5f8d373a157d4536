/*
 * Stand-in for the Baidu map SDK (a renderer; the map is never drawn here): a new map center and
 * zoom level (NaN when the zoom stays as it is).
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {

	final LatLng target;
	final float zoom;

	MapStatusUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
