/*
 * Local cache of users, chat records and recorded traces, reached through the app's content
 * provider at the user, chat and trace URIs. Every method is static and gets the resolver from
 * VLib.app(), so no state is held here. Traces flow in through addTrace, are read back by
 * getTraces after clearInvalidTrace has pruned incomplete rows, and are marked uploaded by
 * setTraceSynced, which fills cloud_id. Methods that return a Cursor hand it over open, and the
 * caller must close it.
 */
package com.dranenix.mobileloc.cache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.optional.andr.CursorUtil;
import com.dranenix.mobileloc.providers.inner.CacheDbHelper;
import com.dranenix.mobileloc.providers.inner.ChatRecordTable;
import com.dranenix.mobileloc.providers.inner.TraceTable;
import com.dranenix.mobileloc.providers.inner.UserTable;
import com.dranenix.mobileloc.vos.ChatRecord;
import com.dranenix.mobileloc.vos.Trace;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.xmpp.entities.XmppEnums;

import java.util.ArrayList;
import java.util.List;

public class DbCacheHolder {
	
	
	/**
	 * Looks up one user by appending uid to the user URI; returns null when no row matches.
	 */
	public static User getUser(String uid){
		User user = null;
		Uri uri = Uri.withAppendedPath(CacheDbHelper.URI_USER, uid);
		Cursor c = VLib.app().getContentResolver().query(uri, null, null, null, null);
		if(c.moveToFirst()){
			user = User.fromCursor(c);
		}
		c.close();
		return user;
	}
	
	/**
	 * With no relations (null or empty varargs) the selection stays null and every user is
	 * returned. With two relations A and B it builds "C_RELATIONSHIP IN ('A','B')", where
	 * deleteCharAt drops the trailing comma. The cursor is already moved to its first row and must
	 * be closed by the caller.
	 */
	public static Cursor getAllUser(XmppEnums.Friendship ... relation){
		String selection = null;
		if(relation != null && relation.length > 0){
			StringBuilder sb = new StringBuilder();
			sb.append(UserTable.C_RELATIONSHIP).append(" IN (");
			for(XmppEnums.Friendship rel : relation){
				sb.append("'" + rel + "'").append(",");
			}
			sb.deleteCharAt(sb.length() - 1);
			sb.append(")");
			selection = sb.toString();
		}
		Cursor c = VLib.app().getContentResolver().query(CacheDbHelper.URI_USER, null, selection, null, null);
		c.moveToFirst();
		return c;
	}
	
	public static void deleteUser(String uid){
		Uri uri = Uri.withAppendedPath(CacheDbHelper.URI_USER, uid);
		VLib.app().getContentResolver().delete(uri, null, null);
	}
	/**
	 * Inserts only when getUser finds no row for this uid, so an existing cached user is never
	 * overwritten; use updateUser for that.
	 */
	public static void addUser(User user){
		User u = getUser(user.uid);
		if(u != null){
			//user is already cached
			return;
		}
		ContentValues values = User.toContentValues(user);
		VLib.app().getContentResolver().insert(CacheDbHelper.URI_USER, values);
	}
	
	public static void updateUser(String uid, ContentValues values){
		Uri uri = Uri.withAppendedPath(CacheDbHelper.URI_USER, uid);
		VLib.app().getContentResolver().update(uri, values, null, null);
	}
	
	/**
	 * Replaces the whole user table: every row is deleted, then the list is inserted in one
	 * bulkInsert. An empty list leaves the table empty.
	 */
	public static void refreshUser(List<User> users){
	    ContentResolver cr = VLib.app().getContentResolver();
	    //delete all user
	    cr.delete(CacheDbHelper.URI_USER, null, null);
		
	    //insert user
	    ContentValues[] cvArr = new ContentValues[users.size()];
	    for(int i = 0, n = users.size(); i < n; i++){
	        User u = users.get(i);
	        ContentValues cv = User.toContentValues(u);
	        cvArr[i] = cv;
	    }
	    cr.bulkInsert(CacheDbHelper.URI_USER, cvArr);
	}
	
	
/*************聊天记录相关***************/
	
	//聊天记录
	public static Cursor getChatRecordCursor(int start,int limit,String uid){
		ContentResolver cr = VLib.app().getContentResolver();
		// The LIMIT clause rides on the sort-order argument, so start is an offset into rows
		// ordered by id, newest first. For example, start=20 and limit=10 returns the 21st to 30th
		// newest records for this uid.
		return cr.query(CacheDbHelper.URI_CHAT, null, ChatRecordTable.C_UID + "=?", new String[]{uid}, ChatRecordTable.C_ID +" DESC LIMIT "+start +"," +limit);
	}
	
	/**
	 * 获取这个人未读的信息数量
	 * @param uid
	 * @return
	 */
    public static int getUnReadNum(String uid) {
		ContentResolver cr = VLib.app().getContentResolver();
		Cursor c = null;
		int unReadNum = 0;
        try {
			// Counts this uid's rows with is_read = 0 by taking the cursor's row count. A failed
			// query is logged and the method returns 0.
			c = cr.query(CacheDbHelper.URI_CHAT, null,
					ChatRecordTable.C_UID + "=?"
							+ " and " + ChatRecordTable.C_IS_READ + "=" + 0,
					new String[]{uid}, null);
			if(c.moveToFirst()){
				unReadNum = c.getCount();
			}
        } catch (Exception e) {
            VLog.e("test", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
		return unReadNum;
	}
    /**
     * 设置uid 相关的信息为已读
     * @param uid
     */
	public static void setAllHaveRead(String uid){
		ContentResolver cr = VLib.app().getContentResolver();
		ContentValues cv = new ContentValues();
		// Sets is_read to 1 on every chat row for uid, so getUnReadNum returns 0 afterwards.
		cv.put("is_read", 1);
		cr.update(CacheDbHelper.URI_CHAT, cv, ChatRecordTable.C_UID + "=?", new String[]{uid});
	}
	
	
	public static void saveChatRecord(ChatRecord chatRecord){
		ContentValues cv = ChatRecord.toContentValue(chatRecord);
		ContentResolver cr = VLib.app().getContentResolver();
		cr.insert(CacheDbHelper.URI_CHAT, cv);
	}
	
/*************轨迹相关**********************/
	//在添加Trace时才调用
	public static void addTrace(Trace trace,boolean forDownload){
		ContentValues cv = new ContentValues();
		// Downloaded traces keep their cloud id and local id. Otherwise cloud_id is left unset and
		// the provider assigns the id, so the row matches the "cloud_id is null" filter in
		// getTraces(true).
		if(forDownload){
		    cv.put("cloud_id", trace.getCloudId());
		    cv.put("_ID", trace.takeId());
		}
		cv.put("start_time", trace.getStartTime());
	    cv.put("end_time", trace.getEndTime());
	    
		List<Trace.TracePoint> points = trace.takePoints();
		// Points are stored as a JSON object holding "lon:lat" strings, e.g. one point at lon
		// 116.3 and lat 39.9 becomes {"points":["116.3:39.9"]}.
		JSONObject jObj = new JSONObject();
		JSONArray jArr = new JSONArray();
		for(Trace.TracePoint tp : points){
			jArr.add(new StringBuilder().append(tp.lon).append(":").append(tp.lat).toString());
		}
		jObj.put("points", jArr);
		cv.put("points", jObj.toString());
		
		cv.put("distance", trace.getDistance());
		VLib.app().getContentResolver().insert(CacheDbHelper.URI_TRACE, cv);
	}
	
	//返回本地轨迹数据表最后一条数据的id
	public static int getLastTraceId() {
		
		// Returns the _ID of the last row in the provider's default order, or 0 when the table is
		// empty.
		Cursor cursor = VLib.app().getContentResolver().query(CacheDbHelper.URI_TRACE, null, null, null, null);
		if(cursor.moveToLast()){
			int id = cursor.getInt(cursor.getColumnIndex("_ID"));
			cursor.close();
			return id;
		} else {
			cursor.close();
			return 0;
		}
	}
	
	/**
	 * 获取所有的trace，如果forUpload是true就只是返回没有成功上传的trace
	 * @param forUpload
	 * @return
	 */
	public static List<Trace> getTraces(boolean forUpload){
		// Prunes incomplete traces first, so only rows with times, points and a non-zero distance
		// are built.
		clearInvalidTrace();
		List<Trace> traces = new ArrayList<Trace>();
		Cursor cursor = null;
		try{
			if(forUpload){
			    cursor = VLib.app().getContentResolver().query(CacheDbHelper.URI_TRACE, 
			    		null, TraceTable.C_CLOUD_ID + " is null", null, null);
			}else{
			    cursor = VLib.app().getContentResolver().query(CacheDbHelper.URI_TRACE, 
			    		null, null, null,null);
			}
			
			// Walks from the last row back to the first, so the list comes out in the reverse of
			// the cursor's order.
			for(cursor.moveToLast(); !cursor.isBeforeFirst(); cursor.moveToPrevious()){
				int id = cursor.getInt(cursor.getColumnIndex("_ID"));
				Long startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
				Long endTime = cursor.getLong(cursor.getColumnIndex("end_time"));
				double distance = cursor.getDouble(cursor.getColumnIndex("distance"));
				String jsonPoints = cursor.getString(cursor.getColumnIndex("points"));
				List<Trace.TracePoint> points = Trace.json2PointList(jsonPoints);
				
				Trace trace = new Trace(id, startTime, endTime, distance, points);
				traces.add(trace);
			}
		}catch(Exception e){
			VLog.e("DbCacheHolder", e);
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return traces;
	}
	
	/**
	 * Filling cloud_id marks the trace as uploaded and drops it from getTraces(true).
	 */
	public static void setTraceSynced(int id, int cloudId){
		ContentValues cv = new ContentValues();
		cv.put("cloud_id", cloudId);
		VLib.app().getContentResolver().update(CacheDbHelper.URI_TRACE, cv, TraceTable.C_ID + "=" + id, null);
	}
	
	/**
	 * 从云端下载下来的trace可以判断是否是存在本地表中
	 * @return
	 */
	public static List<Long> getCloudIds() {
		List<Long> cloudIds = new ArrayList<Long>();
		// Lists the cloud ids of traces already stored, so a downloaded trace can be checked
		// against local rows.
		Cursor cursor = VLib.app().getContentResolver().query(CacheDbHelper.URI_TRACE, null, TraceTable.C_CLOUD_ID + " is not null", null, null);
		while(cursor.moveToNext()){
			long cloudId = cursor.getInt(cursor.getColumnIndex("cloud_id"));
			cloudIds.add(cloudId);
		}
		cursor.close();
		return cloudIds;
	}
	
	public static List<Trace.TracePoint> getTracePointsById(int id) {
		List<Trace.TracePoint> points = new ArrayList<Trace.TracePoint>();
		// Returns an empty list when no trace has this id.
		Cursor cursor = VLib.app().getContentResolver().query(CacheDbHelper.URI_TRACE, null, TraceTable.C_ID + "=" +id, null, null);
		if(cursor.moveToFirst()){
			String jsonPoints = cursor.getString(cursor.getColumnIndex("points"));
			points = Trace.json2PointList(jsonPoints);
		}
		cursor.close();
		return points;
	}
	
	public static void deleteTraceById(int id) {
		VLib.app().getContentResolver()
		.delete(CacheDbHelper.URI_TRACE, TraceTable.C_ID + "=" +id, null);
	}
	
	/**
	 * Deletes any trace missing its start time, end time, distance or points, or whose distance is
	 * 0, one row at a time by id.
	 */
	public static void clearInvalidTrace(){
		Cursor cursor = null;
		try{
			cursor = VLib.app().getContentResolver().query(CacheDbHelper.URI_TRACE, null, 
					TraceTable.C_START_TIME + " is null or " +
					TraceTable.C_END_TIME + " is null or " +
					TraceTable.C_DISTANCE + " is null or " +
					TraceTable.C_DISTANCE + " = 0 or " +
					TraceTable.C_POINTS + " is null", 
					null, null);
			while(cursor.moveToNext()){
				// Takes column 0 of the full projection as the trace id.
				int id = cursor.getInt(0);
				deleteTraceById(id);
			}
		}catch(Exception e){
			VLog.e("test", e);
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
	}
	
	/**
	 * 更新用户的数据
	 */
	public static void updateUserInfo(String uid,String columnName,String value){
		ContentValues values = new ContentValues();
		values.put(columnName, value);
		// Writes one column for the row whose uid matches, using a selection instead of the
		// uid-appended URI that updateUser uses.
		VLib.app().getContentResolver().update(CacheDbHelper.URI_USER, values, UserTable.C_UID +" = ?", new String[]{uid});
	}
	
	/**
	 * 获取用户的信息
	 * @param uid
	 * @param columnName
	 * @return
	 */
	public static String getUserInfo(String uid,String columnName){
		String info = null;
		// Queries only the requested column; returns null when the user is not cached.
		Cursor c = VLib.app().getContentResolver().query(CacheDbHelper.URI_USER, new String[]{columnName}, UserTable.C_UID +" = ?", new String[]{uid}, null);
		if(c.moveToFirst()){
			info = CursorUtil.getString(c, columnName);
		}
		c.close();
		return info;
	}
	
	
}
