/*
 * Represents one recorded track and converts it to and from JSON with Fastjson. The scalar fields
 * go through Fastjson's bean mapping, while the point list is handled by hand as an array of
 * lon:lat strings. Because of this, fromJson parses the same text twice: once for the fields and
 * once in json2PointList. The local id and the points use make/take accessors instead of get/set,
 * which keeps them out of the bean mapping.
 */
package com.dranenix.mobileloc.vos;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.List;

/**
 * 某一个轨迹的表示
 * 
 */
public class Trace {
	private transient int id;
	private int cloudId;
	private long startTime;
	private long endTime;
	private double distance;
	// 不参与Json自动转换, 单独处理
	private transient List<TracePoint> points;

	public Trace() {
	}

	public Trace(int id, long startTime, long endTime, double distance,
			List<TracePoint> points) {
		this.id = id;
		this.startTime = startTime;
		this.endTime = endTime;
		this.distance = distance;
		this.points = points;
	}

	/**
	 * 将一个符合规范(i.e. Json with points)的String转换成Trace对象,使用Fastjson实现转换
	 * 
	 * @param json
	 * @return 轨迹对象
	 */
	public static Trace fromJson(String json) {
		Trace trace = JSON.parseObject(json, Trace.class,
				Feature.IgnoreNotMatch);
		trace.points = json2PointList(json);
		return trace;
	}

	/**
	 * 将一个Trace对象转换成Json字符串, 点集以"经度:纬度"形式保存
	 */
	public static String toJson(Trace trace) {
		JSONObject jObj = new JSONObject();
		// Only the start time, end time, distance and points are written; id and cloudId are not
		// part of this JSON.
		jObj.put("startTime", trace.startTime);
		jObj.put("endTime", trace.endTime);
		jObj.put("distance", trace.distance);
		List<TracePoint> tPntList = trace.points;
		JSONArray jArr = new JSONArray();
		for (TracePoint tp : tPntList) {
			// Longitude comes first; for example, lon 116.4 and lat 39.9 give 116.4:39.9.
			jArr.add(String.valueOf(tp.lon) + ":" + tp.lat);
		}
		jObj.put("points", jArr);
		return jObj.toJSONString();
	}

	/**
	 * 将一个符合Json规范的字符串转换成一个表示点集的List
	 */
	public static List<TracePoint> json2PointList(String json) {
		JSONArray jarr = JSON.parseObject(json).getJSONArray("points");
		List<TracePoint> tPntList = new ArrayList<TracePoint>(jarr.size());
		for (int i = 0; i < jarr.size(); i++) {
			// The first part becomes lon and the second lat, matching the order the TracePoint
			// constructor takes.
			String[] xy = jarr.getString(i).split(":");
			double x = Double.parseDouble(xy[0]);
			double y = Double.parseDouble(xy[1]);
			tPntList.add(new TracePoint(x, y));
		}
		return tPntList;
	}

	public static class TracePoint {
		public double lon; // 经度
		public double lat; // 纬度

		public TracePoint(double lon, double lat) {
			this.lon = lon;
			this.lat = lat;
		}
	}

	// -----------------------------
	// POJO Getters & Setters ------
	// -----------------------------

	public void makeId(int id) {
		this.id = id;
	}

	public int takeId() {
		return this.id;
	}

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public List<TracePoint> takePoints() {
		return points;
	}

	public void makePoints(List<TracePoint> points) {
		this.points = points;
	}
}
