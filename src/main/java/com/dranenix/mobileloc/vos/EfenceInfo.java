/*
 * Holds one device's fence state; progress starts at -1 and both times may be null.
 */
package com.dranenix.mobileloc.vos;

/**
 * 保存某一设备的电子围栏状态信息
 * 
 */
public class EfenceInfo {
	public int progress = -1;// 进度
	public String uid;// 设备ID
	public Long startTime;
	public Long endTime;

	@Override
	public String toString() {
		return "uid=" + uid + ",progress=" + progress + ",startTime="
				+ startTime + ",endTime=" + endTime;
	}
}
