/*
 * Holds one stop on a route, parsed from JSON, pointing to a shared BusSite looked up by siteId
 * and holding its arrival and departure times of day. BusRoute sets its position and its start or
 * end marking after construction, and the arrived flag is set separately through setArrived.
 */
package com.velderex.card.obj;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class BusRouteSite {
	private static final int 		SITE_TYPE_START = 1;
	private static final int 		SITE_TYPE_END = 2;
	
	/**
	 * Static and shared by every instance; SimpleDateFormat keeps internal state, so calls must
	 * not overlap across threads. Parsing "07:10:00" yields a Date on the epoch day that carries
	 * only that time of day.
	 */
	private static DateFormat		timeFormat = new SimpleDateFormat("HH:mm:ss");
	private static DateFormat 		hourMinuteFormat = new SimpleDateFormat("HH:mm");
	
	private int						id;
	private boolean					arrived;
	private double 					distance;
	private int 					position;
	private int 					siteId;
	private BusSite					site;
	private Date 					arrivalTime;
	private Date 					departureTime;
	/**
	 * Stays 0, meaning neither start nor end, unless BusRoute marks it.
	 */
	private int 					siteType;
	
	public BusRouteSite(JSONObject routeSiteObj, Map<Integer,BusSite> siteMap) throws Exception {
		this.id = routeSiteObj.getInt("id");
		this.distance = routeSiteObj.getDouble("distance");
		this.siteId = routeSiteObj.getInt("siteId");
		// site is null when siteId has no entry in siteMap.
		this.site = siteMap.get(this.siteId);
		
		String arrivalTimeStr = routeSiteObj.getString("arrivalTime");
		String departureTimeStr = routeSiteObj.getString("departureTime");
		// An empty time string leaves the field null, and getTimesets then prints that side blank.
		if (arrivalTimeStr != null && !arrivalTimeStr.equals("")) {
			this.arrivalTime = timeFormat.parse(arrivalTimeStr);
		}
		if (departureTimeStr != null && !departureTimeStr.equals("")) {
			this.departureTime = timeFormat.parse(departureTimeStr);
		}
	}
	
	public int getId() {
		return this.id;
	}
	
	public void setArrived() {
		this.arrived = true;
	}
	
	public boolean isArrived() {
		return this.arrived;
	}
	
	public double getDistance() {
		return this.distance;
	}
	
	public String getDistanceStr() {
		// A distance of 350.0 gives "350.0M".
		return this.distance + "M";
	}
	
	public int getPosition() {
		return position;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}
	
	public int getSiteId() {
		return this.siteId;
	}
	
	public BusSite getSite() {
		return site;
	}
	
	public Date getArrivalTime() {
		return arrivalTime;
	}
	
	public Date getDepartureTime() {
		return departureTime;
	}
	
	public void setStart() {
		siteType = SITE_TYPE_START;
	}
	
	public void setEnd() {
		siteType = SITE_TYPE_END;
	}
	
	public boolean isStart() {
		return siteType == SITE_TYPE_START;
	}
	
	public boolean isEnd() {
		return siteType == SITE_TYPE_END;
	}
	
	/**
	 * For example, arrival 07:10:00 with no departure gives "07:10 ~ ".
	 */
	public String getTimesets() {
		String timeset="";
		if (arrivalTime != null) {
			timeset += hourMinuteFormat.format(arrivalTime);
		}
		timeset += " ~ ";
		if (departureTime != null) {
			timeset += hourMinuteFormat.format(departureTime);
		}
		return timeset;
	}
}
