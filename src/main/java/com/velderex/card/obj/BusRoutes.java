/*
 * Loads one bus's sites and routes from JSON, picks the active route from the time of day, and
 * then follows the bus through GPS fixes. initBus must run first: it fills siteMap, builds the
 * routes, treats the first as up and the second as down, and selects one. Each addRoute call
 * stores the fix, matches it to a stop of the current route, updates the aboard status, notifies
 * the listener when the matched stop changes, and returns the segment to draw.
 */
package com.velderex.card.obj;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.velderex.card.check.GPSRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusRoutes {
	public static final int			DIRECTION_UNKNOW = -1;
	public static final int			DIRECTION_NONE = 0;
	public static final int			DIRECTION_UP = 1;
	public static final int			DIRECTION_DOWN = 2;
	
	/**
	 * Radii in meters, compared with DistanceUtil.getDistance: 80 around ordinary stops, 200
	 * around the end stop going up and the start stop going down.
	 */
	public static final int			SITE_CIRCLE = 80;
	public static final int			SCHOOL_CIRCLE = 200;
	
	public static final int			ABOARD_STATUS_GET_UP = 1;
	public static final int			ABOARD_STATUS_GET_DOWN = 2;
	public static final int			ABOARD_STATUS_UP_DOWN = 3;
	
	private SimpleDateFormat		timeFormat = new SimpleDateFormat("HH:mm:ss");
	private int						busId;
	private String					busName;
	private int						direction 	= DIRECTION_UNKNOW;
	private boolean 				running 	= false;
	private int						aboardStatus = ABOARD_STATUS_GET_UP;
	private BusRoute 				curRoute;
	private BusRouteSite 			curRouteSite;
	private List<LatLng>			routePoints = new ArrayList<LatLng>();
	private Map<Integer,BusSite>	siteMap = new HashMap<Integer,BusSite>();
	private List<BusRoute>			routes = new ArrayList<BusRoute>();
	private List<BusSite>			curSites = new ArrayList<BusSite>();
	private ArrivedSiteListener		arrivedListener;
	
	public BusRoutes() {
	}
	
	public void initBus(JSONObject busObj) {
		try {
			this.busId = busObj.getInt("id");
			this.busName = busObj.getString("name");
			
			JSONArray siteObjs = busObj.getJSONArray("sites");
			for (int i = 0 ; i < siteObjs.length() ; i++) {
				JSONObject siteObj = siteObjs.getJSONObject(i);
				BusSite site = new BusSite(siteObj);
				
				siteMap.put(site.getId(), site);
			}
			
			// This local shadows the direction field. Only routes at index 0 and 1 can set it; if
			// both are running now, the later one wins and gives down, and if neither is running,
			// up is used.
			int direction = DIRECTION_UNKNOW;
			JSONArray routeObjs = busObj.getJSONArray("routes");
			Date currentTime = new Date();
			for (int i = 0 ; i < routeObjs.length() ; i++) {
				JSONArray routeSiteObjs = routeObjs.getJSONArray(i);
				BusRoute route = new BusRoute(routeSiteObjs, siteMap);
				routes.add(route);
				
				if (checkTime(currentTime, route.getStartTime(), route.getEndTime()) == 0) {
					if (i == 0) {
						direction = DIRECTION_UP;
					} else if (i == 1) {
						direction = DIRECTION_DOWN;
					}
				}
			}
			if (direction < 0) {
				direction = DIRECTION_UP;
			}
			selectDirection(direction, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * curSites is only appended to, so a second call would add the new route's sites after the old
	 * ones.
	 */
	private void selectDirection(int direction, boolean running) {
		this.direction = direction;
		this.running = running;
		this.curRoute = getRoute(direction);
		if (this.curRoute != null) {
			for (BusRouteSite routeSite : curRoute.getRouteSites()) {
				curSites.add(routeSite.getSite());
			}
		}
	}
	
	// 时间检查算法
	// 返回结果:  -1: 未开始; 0: 正在进行(包括开始时间点); 1: 已结束
	private int checkTime(Date currentTime, Date startTime, Date endTime) {
		String currentTimeStr = timeFormat.format(currentTime);
		String startTimeStr = timeFormat.format(startTime);
		String endTimeStr = timeFormat.format(endTime);
		
		// Zero-padded 24-hour strings sort like times: at 07:45:00 a route from 07:30:00 to
		// 08:15:00 gives 0, and at exactly 08:15:00 it gives 1. A route from 23:00:00 to 01:00:00
		// never gives 0.
		return (currentTimeStr.compareTo(startTimeStr) < 0) ? -1 : (currentTimeStr.compareTo(endTimeStr) < 0) ? 0 : 1;
	}
	
	/**
	 * Any direction other than down falls back to the first route; down needs at least two routes.
	 */
	private BusRoute getRoute(int direction) {
		if (direction == DIRECTION_UP) {
			return routes.get(0);
		} else if (direction == DIRECTION_DOWN) {
			return routes.get(1);
		}
		
		return routes.get(0);
	}
	
	/**
	 * Going up, the status is GET_DOWN only at the end stop and GET_UP elsewhere; going down, it
	 * is GET_UP only at the start stop and GET_DOWN elsewhere.
	 */
	private void updateAboardStatus(BusRouteSite routeSite) {
		if (direction == DIRECTION_UP) {
			this.aboardStatus = (routeSite != null && routeSite.isEnd()) ? 
					ABOARD_STATUS_GET_DOWN : 
					ABOARD_STATUS_GET_UP;
		} else if (direction == DIRECTION_DOWN) {
			this.aboardStatus = (routeSite != null && routeSite.isStart()) ? 
					ABOARD_STATUS_GET_UP : 
					ABOARD_STATUS_GET_DOWN;
		}
	}
	
	public List<LatLng> addRoute(GPSRecord record) {
		LatLng point = record.getPoint();
		// Read before the new fix is stored, so this is the previous fix, or null on the first
		// call.
		LatLng lastPoint = getLastPoint();
		
		routePoints.add(point);
		
		BusRouteSite routeSite = findRouteSite(point);
		if (routeSite != null) {
			updateAboardStatus(routeSite);
			
			// The listener fires only when the matched stop changes, so many fixes inside one
			// stop's radius notify once, and coming back to a stop after another one notifies
			// again.
			if (curRouteSite == null || 
					(curRouteSite.getId() != routeSite.getId())) {
				curRouteSite = routeSite;
				if (this.arrivedListener != null) {
					this.arrivedListener.arrived(routeSite.getSite());
				}
			}
		}

		List<LatLng> points = new ArrayList<LatLng>();
		if (lastPoint != null) {
			points.add(lastPoint);
		}
		points.add(point);
		
		return points;
	}
	
	private BusRouteSite findRouteSite(LatLng point) {
		if (curRoute == null) {
			return null;
		}
		
		List<BusRouteSite> routeSites = curRoute.getRouteSites();
		BusRouteSite selectedRouteSite = null;
		// The loop keeps the last match in route order, not the closest one: if the stops at
		// positions 2 and 3 are both within 80, position 3 is returned.
		for (int i = 0 ; i < routeSites.size() ; i++) {
			BusRouteSite routeSite = routeSites.get(i);
			BusSite busSite = routeSite.getSite();
			double distance = DistanceUtil.getDistance(busSite.getPoint(), point);
			
			if (direction ==  DIRECTION_UP && 
					routeSite.isEnd() && 
					distance <= SCHOOL_CIRCLE) {
				selectedRouteSite = routeSite;
			} else if (direction == DIRECTION_DOWN &&
					routeSite.isStart() && 
					distance <= SCHOOL_CIRCLE) {
				selectedRouteSite = routeSite;
			} else if (distance <= SITE_CIRCLE) {
				selectedRouteSite = routeSite;
			}
		}
		
		return selectedRouteSite;
	}

	public List<BusSite> getCurSites() {
		return curSites;
	}
	
	public int getBusId() {
		return this.busId;
	}
	
	public int getDirection() {
		return direction;
	}
	
	public LatLng getLastPoint() {
		return routePoints.size() > 0 ? routePoints.get(routePoints.size() - 1) : null;
	}
	
	public int getAboardStatus() {
		return this.aboardStatus;
	}
	
	public void setArrivedSiteListener(ArrivedSiteListener listener) {
		this.arrivedListener = listener;
	}
	
	public interface ArrivedSiteListener {
		void arrived(BusSite site);
	}
}
