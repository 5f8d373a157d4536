/*
 * Builds one bus route from a JSON array of stops, keeping array order. The first stop is marked
 * as start and supplies the start time from its departure, the last is marked as end and supplies
 * the end time from its arrival, and the user ids of every stop's site are pooled.
 */
package com.velderex.card.obj;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusRoute {
	private Date 					startTime;
	private Date 					endTime;
	private DateFormat 				timeFormate = new SimpleDateFormat("HH:mm");
	private List<BusRouteSite>		routeSites = new ArrayList<BusRouteSite>();
	private List<Integer>			users = new ArrayList<Integer>();
	private int						direction;
	
	public BusRoute(JSONArray routeSiteObjs, Map<Integer,BusSite> siteMap) throws Exception {
		init(routeSiteObjs, siteMap);
	}
	
	private void init(JSONArray routeSiteObjs, Map<Integer,BusSite> siteMap) throws Exception {
		for (int i = 0 ; i < routeSiteObjs.length() ; i++) {
			JSONObject routeSiteObj = routeSiteObjs.getJSONObject(i);

			BusRouteSite routeSite = new BusRouteSite(routeSiteObj, siteMap);
			routeSite.setPosition(i);
			// With a one-element array both branches run, and setEnd leaves that stop marked as
			// end only.
			if (i == 0) {
				routeSite.setStart();
				startTime = routeSite.getDepartureTime();
			}
			if (i == routeSiteObjs.length() - 1) {
				routeSite.setEnd();
				endTime = routeSite.getArrivalTime();
			}
			routeSites.add(routeSite);
			
			// Every stop's siteId must be in siteMap, because its site's users are read here; a
			// user listed at two stops appears twice.
			users.addAll(routeSite.getSite().getUsers());
		}
	}

	public Date getStartTime() {
		return startTime;
	}
	
	public Date getEndTime() {
		return endTime;
	}
	
	public List<BusRouteSite> getRouteSites() {
		return routeSites;
	}
	
	public String getTimesets() {
		// For example, departure 07:30:00 at the first stop and arrival 08:15:00 at the last stop
		// give "07:30 ~ 08:15".
		return timeFormate.format(startTime) + " ~ " + timeFormate.format(endTime);
	}
	
	public List<Integer> getUsers() {
		return users;
	}
	
	public boolean isInSite(int userId) {
		return users.contains(userId);
	}
}
