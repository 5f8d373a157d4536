/*
 * Draws bus routes on a BaiduMap. It adds a green polyline through a point list, start, end and
 * intermediate markers for bus sites with a blue line joining them, and helpers that move the map
 * centre. Overlays are only ever added, so repeated calls stack on top of earlier drawings.
 */
package com.velderex.card.utils;

import android.graphics.Color;
import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.velderex.card.R;
import com.velderex.card.obj.BusSite;

import java.util.ArrayList;
import java.util.List;

public class BaiduMapHandle {

	private BaiduMap mBaiduMap;

	/** 路线颜色 */
	private static final int ROUTE_COLOR = 0xFF00FF00;

	/** 路线宽度 */
	private static final int ROUTE_WIDTH = 5;

	public BaiduMapHandle(BaiduMap baiduMap) {
		mBaiduMap = baiduMap;
	}

	/**
	 * 把路线描绘到地图上
	 */
	public void drawRouteToMap(List<LatLng> points, boolean autoCenter) {

		// 路线
		if (points.size() > 1) {
			// A line needs at least two points; a single point draws nothing but can still be
			// centred.
			OverlayOptions ooPolyline = new PolylineOptions().width(ROUTE_WIDTH).color(ROUTE_COLOR).points(points);
			mBaiduMap.addOverlay(ooPolyline);
		}

		if (autoCenter) {
			// 设置地图中心为最后一个点
			if (points.size() > 0) {
				// Centres on the last point and keeps the current zoom.
				LatLng point = points.get(points.size() - 1);
				setMapCenter(point);
			}
		}
	}

	public void setMapCenterAndZoom(LatLng point) {
		// Moves the centre and sets zoom level 15 in one status update.
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(point, 15));
	}

	public void setMapCenter(LatLng point) {
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(point));
	}
	
	/**
	 * Centres and zooms on the first site, marks each site by its position in the list, then joins
	 * all sites in list order; a single site gets the start icon because index 0 is checked first.
	 */
	public void drawSitesToMap(List<BusSite> sites) {
		List<LatLng> points = new ArrayList<LatLng>();
		
		for (int i = 0; i < sites.size(); i++) {
			BusSite site = sites.get(i);
			LatLng point = site.getPoint();
			points.add(point);

			BitmapDescriptor bitmap = null;
			if (i == 0) {
				setMapCenterAndZoom(point);
				bitmap = BitmapDescriptorFactory.fromResource(R.drawable.start);
			} else if (i == (sites.size() - 1)) {
				bitmap = BitmapDescriptorFactory.fromResource(R.drawable.end);
			} else {
				bitmap = BitmapDescriptorFactory.fromResource(R.drawable.current);
			}
			
			Bundle bundle = new Bundle();
			// siteId and siteName ride on the marker as extra info for code that handles marker
			// taps.
			bundle.putInt("siteId", site.getId());
			bundle.putString("siteName", site.getName());
			OverlayOptions option = new MarkerOptions().position(point).icon(bitmap).title(site.getName()).extraInfo(bundle);
			mBaiduMap.addOverlay(option);
		}
		
		// 标识路线
		if (points.size() >= 2) {
			// Drawn after the markers, in blue, through every site point in list order.
			OverlayOptions ooPolyline = new PolylineOptions().width(ROUTE_WIDTH).color(Color.BLUE).points(points);
			mBaiduMap.addOverlay(ooPolyline);
		}
	}

}
