/*
 * An Android Location that also carries a sender Jid and converts to and from two other forms:
 * Baidu's BDLocation for the map and LocationExt strings for XMPP transfer. None of the
 * constructors sets fromJid, so the caller fills it in.
 */
package com.dranenix.mobileloc.vos;

import android.location.Location;

import com.baidu.location.BDLocation;
import com.dranenix.acmn.utils.java.NumUtil;
import com.dranenix.xmpp.exts.LocationExt;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

/**
 * 位置信息, 附带来源Jid
 * 
 */
public class LocationVo extends Location {
	// A point as decimal separator in every locale, as the receiving side parses it.
	private final static DecimalFormat FORMAT_6 = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US));
	private final static DecimalFormat FORMAT_1 = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
	public String fromJid;

	public LocationVo(String provider) {
		super(provider);
	}

	public LocationVo(Location location) {
		super(location);
	}

	public LocationVo(LocationExt locExt) {
		// Altitude and bearing are read here, although toLocExt never writes them.
		super("REMOTE");
		this.setLatitude(NumUtil.parseDouble(locExt.lat));
		this.setAltitude(NumUtil.parseDouble(locExt.alt));
		this.setLongitude(NumUtil.parseDouble(locExt.lon));
		this.setAccuracy(NumUtil.parseFloat(locExt.accuracy));
		this.setBearing(NumUtil.parseFloat(locExt.bearing));
		this.setSpeed(NumUtil.parseFloat(locExt.speed));
		this.setTime(locExt.time == null ? 0 : locExt.time.getTime());
	}

	/**
	 * 用于转换成百度地图可以识别的经纬度格式
	 */
	public BDLocation toBdLoc() {
		BDLocation bdLoc = new BDLocation();
		bdLoc.setLatitude(getLatitude());
		bdLoc.setLongitude(getLongitude());
		return bdLoc;
	}

	/**
	 * 用于location xep传输
	 */
	public LocationExt toLocExt() {
		LocationExt locExt = new LocationExt();
		// Coordinates keep at most six decimals, rounded, with trailing zeros dropped; for
		// example, 116.4043912 becomes 116.404391. Accuracy and speed keep one decimal and are
		// left unset when zero or less.
		locExt.lon = FORMAT_6.format(getLongitude());
		locExt.lat = FORMAT_6.format(getLatitude());
		if (getAccuracy() > 0)
			locExt.accuracy = FORMAT_1.format(getAccuracy());
		if (getSpeed() > 0)
			locExt.speed = FORMAT_1.format(getSpeed());
		locExt.time = new Date(getTime());
		return locExt;
	}
}
