/*
 * Holds one bus stop parsed from JSON, with its id, name, Baidu coordinates and the ids of the
 * users assigned to it. BusRoutes keys these objects by id, and BusRouteSite instances share them
 * through that map.
 */
package com.velderex.card.obj;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusSite {
	private int 			id;
	private String 			name;
	private double			baiduX, baiduY;
	private LatLng 			point;
	private List<Integer>	users = new ArrayList<Integer>();
	
	public BusSite(JSONObject siteObj) throws JSONException {
		this.id = siteObj.getInt("id");
		this.name = siteObj.getString("name");
		this.baiduX = siteObj.getDouble("baiduX");
		this.baiduY = siteObj.getDouble("baiduY");
		// LatLng takes latitude first, so baiduY is the latitude and baiduX the longitude.
		this.point = new LatLng(this.baiduY, this.baiduX);

		
		JSONArray arr = siteObj.getJSONArray("users");
		for (int i = 0 ; i < arr.length() ; i++) {
			JSONObject user = arr.getJSONObject(i);
			int userId = user.getInt("userId");
			users.add(userId);
		}
	}
	
	public int getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public double getBaiduX() {
		return baiduX;
	}
	
	public double getBaiduY() {
		return baiduY;
	}
	
	public LatLng getPoint() {
		return point;
	}
	
	public void updatePoint(double baiduX, double baiduY) {
		this.baiduX = baiduX;
		this.baiduY = baiduY;
		this.point = new LatLng(baiduY, baiduX);
	}
	
	public void addUser(int userId) {
		// Duplicates are kept and are counted by getUserCount.
		users.add(userId);
	}
	
	/**
	 * Returns the live list, so later addUser calls show up through it; BusRoute copies its
	 * contents with addAll.
	 */
	public List<Integer> getUsers() {
		return users;
	}
	
	public boolean isInSite(int userId) {
		return users.contains(userId);
	}
	
	public int getUserCount() {
		return users.size();
	}
}
