/*
 * Holds one phone-book entry: avatar, name, number and a recommend type, INVITE unless set.
 */
package com.dranenix.mobileloc.vos;

import android.graphics.Bitmap;

/**
 * 表示手机通讯录的一条记录
 * 
 */
public class Contact {
	public static enum RecommendType{
		ADD, INVITE, FRIEND
	}
	public Bitmap avatar;// 头像
	public String name;
	public String phone;
	public Contact.RecommendType recommendType=RecommendType.INVITE;
}
