/*
 * Plain holder pairing a user ID with a time and distance.
 */
package com.dranenix.mobileloc.vos;

/**
 * 用户的位置距离信息
 * 
 */
public class UserLocation {
	public String uid;
	public long time;
	public double distance;
}
