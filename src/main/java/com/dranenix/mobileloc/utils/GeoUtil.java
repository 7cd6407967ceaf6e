/*
 * Static helpers that turn positions into distances, display text and Baidu map overlays. Android
 * Location and BDLocation values go in, and each helper copies latitude and longitude into Baidu
 * LatLng objects. It then either measures the distance with DistanceUtil or builds circle and
 * polyline options for the caller to add to a map. No state is kept between calls.
 */
package com.dranenix.mobileloc.utils;

import android.location.Location;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.dranenix.mobileloc.vos.Trace;

import java.util.ArrayList;
import java.util.List;

/**
 * 其他Geo操作辅助类
 * 
 */
public class GeoUtil {
	/**
	 * 获取两个位置之间的直线距离
	 * 
	 * @param loc1 第一个位置
	 * @param loc2 第二个位置
	 * @return 距离(米)
	 */
	public static double getDistance(Location loc1, Location loc2) {
		LatLng ll1 = new LatLng(loc1.getLatitude(), loc1.getLongitude());
		LatLng ll2 = new LatLng(loc2.getLatitude(), loc2.getLongitude());
		return DistanceUtil.getDistance(ll1, ll2);
	}

	public static Location bdLocation2Location(BDLocation bdLoc) {
		// Only latitude and longitude are copied, so accuracy, time and the other fields keep
		// their Location defaults, and the provider label is always BAIDU.
		Location loc = new Location("BAIDU");
		loc.setLatitude(bdLoc.getLatitude());
		loc.setLongitude(bdLoc.getLongitude());
		return loc;
	}

	public static String formatDistance(double distance, boolean forPositioning) {
		String append = "";
		if (forPositioning) {
			append = "以内";
		}
		// Metres are rounded up to a whole number; from 1000 on, the text switches to kilometres
		// with one decimal, also rounded up. For example, 1234 gives ceil(12.34)=13, /10 = 1.3千米,
		// while 999.2 gives 1000米 because the test uses the unrounded value.
		double ceiled = Math.ceil(distance);
		String text = String.valueOf((int) ceiled) + "米" + append;
		if (distance >= 1000) {
			ceiled = Math.ceil(distance / 100.0) / 10;
			text = String.valueOf(ceiled) + "千米" + append;
		}
		return text;
	}

	/**
	 * 生成范围圆
	 * 
	 * @param loc 圆心位置
	 * @param radius 半径
	 * @return 圆的Overlay配置
	 */
	public static OverlayOptions drawCircle(Location loc, int radius) {
		LatLng llCircle = new LatLng(loc.getLatitude(), loc.getLongitude());
		// 构建Overlay配置
		return new CircleOptions().fillColor(0x880000FF)
				.center(llCircle).stroke(new Stroke(1, 0xAA00FF00)).radius(radius);
	}
	
	/**
	 * 生成两个定位点之间的连线
	 * 
	 * @param nowLoc 当前定位点
	 * @param lastLoc 上一定位点
	 */
	public static OverlayOptions drawLine(Location nowLoc, Location lastLoc) {
		LatLng nowll = new LatLng(nowLoc.getLatitude(), nowLoc.getLongitude());
		LatLng lastll = new LatLng(lastLoc.getLatitude(), lastLoc.getLongitude());
		// add polyline
		List<LatLng> points = new ArrayList<LatLng>();
		// The polyline runs from the current point to the previous one, in that order.
		points.add(nowll);
		points.add(lastll);
		return new PolylineOptions().width(3)
				.color(0xAA00FF00).points(points);
	}
	
	/**
	 * 生成轨迹路线, 无轨迹点时返回null
	 * 
	 * @param tracePoints 轨迹点
	 */
	public static OverlayOptions drawRoute(List<Trace.TracePoint> tracePoints) {
		if(tracePoints.size() != 0) {
			List<LatLng> points = new ArrayList<LatLng>();
			// Each trace point becomes a LatLng in list order, so the line is drawn from the first
			// recorded point to the last.
			for(int i = 0; i<tracePoints.size(); i++) {
				Trace.TracePoint point = tracePoints.get(i);
				LatLng ll = new LatLng(point.lat, point.lon);
				points.add(ll);
			}
			return new PolylineOptions().width(3)
					.color(0xAA00FF00).points(points);
		}
		return null;
	}
}
