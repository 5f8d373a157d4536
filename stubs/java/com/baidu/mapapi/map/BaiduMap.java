/*
 * Stand-in for the Baidu map SDK (a renderer; the map is never drawn here): keeps the overlays
 * added and the last map status set, for anyone who wants to look at them.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	private final List<OverlayOptions> mOverlays = new ArrayList<OverlayOptions>();
	private MapStatusUpdate mMapStatus;

	public void addOverlay(OverlayOptions options) {
		mOverlays.add(options);
	}

	public void setMapStatus(MapStatusUpdate update) {
		mMapStatus = update;
	}

	public List<OverlayOptions> getOverlays() {
		return mOverlays;
	}

	/** The last update set; null until one is. */
	public MapStatusUpdate getMapStatusUpdate() {
		return mMapStatus;
	}
}
