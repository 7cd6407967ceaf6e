/*
 * Drives a footprint panel over a map: recording a trace, listing saved traces, showing one on the
 * map and syncing with a server. startTrace, repeated updateTrace calls with location fixes, then
 * stopTrace form one recording; they share mTraceLastLoc, mTraceDistance and mTracePointCache, and
 * stopTrace resets all three. The list works on mTraces and mLightPos, which the adapter reads
 * directly, so changes are made in place and followed by notifyDataSetChanged. init must run
 * before stopTrace or syncTrace, since both use mTraceAdapter, which init creates.
 */
package com.dranenix.mobileloc.activities.main;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.dranenix.acmn.utils.andr.AndrUtil;
import com.dranenix.acmn.utils.andr.PixUtil;
import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.activities.MainActivity;
import com.dranenix.mobileloc.cache.DbCacheHolder;
import com.dranenix.mobileloc.dlgs.BaseDialogBuilder;
import com.dranenix.mobileloc.dlgs.MsgDlg;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.managers.MapManager;
import com.dranenix.mobileloc.ui.adapters.TraceListAdapter;
import com.dranenix.mobileloc.utils.AvatarUtil;
import com.dranenix.mobileloc.utils.DateUtil;
import com.dranenix.mobileloc.utils.GeoUtil;
import com.dranenix.mobileloc.utils.VidUtil;
import com.dranenix.mobileloc.vos.Trace;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TraceView {
    private MainActivity mMainActivity;
    private RelativeLayout mView;
    private MapManager mMapManager;
    private Button mStartRecording;
    private Button mStopRecording;
    private View mRecordingNowView;
    private TextView mTotalTimeText;
    private TextView mDistanceText;
    private TextView mStartTimeText;
    private TextView mEndTimeText;
    private ListView mTraceListView;
    /**
     * Replaced in init by the cached list when a user is logged in; the adapter is built on this
     * same list, so stopTrace and syncTrace change it in place rather than reassigning it.
     */
    private List<Trace> mTraces = new ArrayList<Trace>();
    private TraceListAdapter mTraceAdapter;
    private Button mHandleBtn;
    private Button mHandleBottomBtn;
    private View mContentView;
    private View mNoFootprintNotifView;
    private List<Trace.TracePoint> mTracePointCache = new ArrayList<Trace.TracePoint>();//轨迹点缓存
    /**
     * Always holds exactly one entry: the highlighted row, or -1 for none; the list object itself
     * goes to the adapter, so writing index 0 reaches it without a setter.
     */
    private List<Integer> mLightPos = new ArrayList<Integer>(1); //背光位置
    private Trace mTrace;
    /**
     * 24-hour time with an AM/PM suffix, e.g. 14:05:09PM.
     */
    private SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ssaa", Locale.US);
    /**
     * Null means no fix has arrived yet in the current recording, so the next updateTrace draws a
     * start marker instead of adding distance.
     */
    private Location mTraceLastLoc;
    private OverlayOptions mRouteOverlay;
    private boolean mIsTraceActive = false;
    /**
     * Set by init, cleared by leaveTraceMap; only controls whether live segments are drawn, while
     * points and distance are still collected.
     */
    private boolean mIsTraceMap = false;

    private double mTraceDistance = 0;

    public TraceView(MainActivity mainActivity, RelativeLayout view) {
        mMainActivity = mainActivity;
        mView = view;
        mMapManager = MapManager.get(mainActivity);

        mStartRecording = (Button) mView.findViewById(R.id.start_recording);
        mStopRecording = (Button) mView.findViewById(R.id.stop_recording);
        mRecordingNowView = mView.findViewById(R.id.now);
        mTotalTimeText = (TextView) mRecordingNowView.findViewById(R.id.totalTime);
        mDistanceText = (TextView) mRecordingNowView.findViewById(R.id.distance);
        mStartTimeText = (TextView) mRecordingNowView.findViewById(R.id.beginTime);
        mEndTimeText = (TextView) mRecordingNowView.findViewById(R.id.endTime);
        mTraceListView = (ListView) mView.findViewById(R.id.foot_print_list);
        mHandleBtn = (Button) mView.findViewById(R.id.handle_view);
        mHandleBottomBtn = (Button) mView.findViewById(R.id.handle_view_bottom);

        mContentView = mView.findViewById(R.id.content);
        mNoFootprintNotifView = mView.findViewById(R.id.no_footprint);
        mTraceListView.setEmptyView(mNoFootprintNotifView);
        // Seeds the single highlight slot that onItemClick reads with get(0), so it must exist
        // before any row is tapped.
        mLightPos.add(-1);

        mStartRecording.setOnClickListener(clickListener);
        mStopRecording.setOnClickListener(clickListener);
        mHandleBtn.setOnClickListener(clickListener);
        mHandleBottomBtn.setOnClickListener(clickListener);

        mTraceListView.setOnItemClickListener(mItemClickListener);
        mTraceListView.setOnItemLongClickListener(mItemClickListener);

    }

    public void init() {
        if (AccManager.get().getCurUser() != null) {
            mTraces = DbCacheHolder.getTraces(false);
        }
        mTraceAdapter = new TraceListAdapter(mTraces, mLightPos);
        mTraceListView.setAdapter(mTraceAdapter);
        // Redraws the points collected so far in a recording, since only stopTrace clears this
        // cache; with no points nothing is drawn.
        if (mTracePointCache.size() > 0) {
            mRouteOverlay = GeoUtil.drawRoute(mTracePointCache);
            mMapManager.addOverlay(mRouteOverlay);
        }
        mIsTraceMap = true;
        // The net state after these steps is panel visible, content collapsed and only the bottom
        // handle shown; the last line overrides the GONE set here.
        mHandleBottomBtn.setVisibility(View.GONE);
        mView.setVisibility(View.VISIBLE);
        mNoFootprintNotifView.setVisibility(View.GONE);
        mContentView.setVisibility(View.GONE);
        mHandleBtn.setVisibility(View.GONE);
        mHandleBottomBtn.setVisibility(View.VISIBLE);
    }

    public void leaveTraceMap() {
        mIsTraceMap = false;
    }

    public boolean isActive() {
        return mIsTraceActive;
    }

    private void startTrace() {
        mIsTraceActive = true;
        mStartRecording.setVisibility(View.GONE);
        mStopRecording.setVisibility(View.VISIBLE);
        mRecordingNowView.setVisibility(View.VISIBLE);
        Date now = new Date();
        mStartTimeText.setText(mTimeFormat.format(now));
        mEndTimeText.setText(mTimeFormat.format(now));
        mTotalTimeText.setText("00:00:00");
        mDistanceText.setText("0米");
        // A provisional id until stopTrace takes the one the cache assigns; end time and distance
        // stay 0 until stopTrace fills them in.
        mTrace = new Trace(DbCacheHolder.getLastTraceId() + 1, now.getTime(), 0, 0, null);
        // The new recording starts on an empty map, so its start marker and segments are not mixed
        // with a previously shown trace.
        mMapManager.clearOverlays();
    }

    /**
     * Requires a prior startTrace, since mTrace is only created there. The trace is completed
     * before it is put at the head of the list and cached; the reset at the end makes the next fix
     * start a fresh recording with a start marker.
     */
    private void stopTrace() {
        if (mTraceLastLoc != null) {
            // Skipped when no fix arrived during the recording, leaving the map without an end
            // marker.
            drawMarker(mTraceLastLoc, R.drawable.trace_end);
        }
        mStartRecording.setVisibility(View.VISIBLE);
        mStopRecording.setVisibility(View.GONE);
        mRecordingNowView.setVisibility(View.GONE);
        mTrace.setEndTime(new Date().getTime());
        mTrace.setDistance(mTraceDistance);
        // The points are handed over before the cache is cleared further down.
        mTrace.makePoints(mTracePointCache);
        mTraces.add(0, mTrace);
        mTraceAdapter.notifyDataSetChanged();
        DbCacheHolder.addTrace(mTrace, false);
        // Runs after addTrace, so the last id the cache reports replaces the provisional one set
        // in startTrace.
        mTrace.makeId(DbCacheHolder.getLastTraceId());
        mTracePointCache.clear();
        mTraceDistance = 0;
        mTraceLastLoc = null;

        mIsTraceActive = false;

    }

    /**
     * Example with fixes A, B, C: A draws the start marker and adds nothing; B adds the distance A
     * to B; C adds B to C, each segment drawn only while mIsTraceMap is true.
     */
    public void updateTrace(Location loc) {
        if (mTraceLastLoc == null) {
            drawMarker(loc, R.drawable.trace_start);
        } else {
            mTraceDistance += GeoUtil.getDistance(loc, mTraceLastLoc);
            if (mIsTraceMap) {
                mMapManager.addOverlay(GeoUtil.drawLine(loc, mTraceLastLoc));
            }
        }
        mDistanceText.setText(GeoUtil.formatDistance(mTraceDistance, false));
        // A copy, so later changes to the caller's Location object do not move the stored previous
        // point.
        mTraceLastLoc = new Location(loc);
        // The constructor takes longitude before latitude, the reverse of LatLng in drawMarker.
        Trace.TracePoint tracePoint = new Trace.TracePoint(loc.getLongitude(), loc.getLatitude());
        mTracePointCache.add(tracePoint);
    }

    /**
     * The network calls run on the calling thread. True means both upload and download returned
     * without a VidException, even if the posted list update has not run yet; downloaded traces
     * are appended after the existing ones.
     */
    public boolean syncTrace() {
        boolean syncSuccess = false;
        try {
            List<Trace> traces = DbCacheHolder.getTraces(true);
            HttpManager.IHttpManager httpMgr = HttpManager.get();
            httpMgr.uploadTraces(traces);
            final List<Trace> traceList = httpMgr.downloadTraces(DbCacheHolder.getCloudIds());
            syncSuccess = true;
            // The list, adapter and view changes are posted to the main-thread handler rather than
            // made from the calling thread.
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mTraces.addAll(traceList);
                    mTraceAdapter.notifyDataSetChanged();
                    // The empty view is hidden only while the content is collapsed.
                    if (mContentView.getVisibility() == View.GONE) {
                        mNoFootprintNotifView.setVisibility(View.GONE);
                    }
                }
            });
        } catch (VidException e) {
            // On failure the exception goes to VidUtil and false is returned, with the list left
            // unchanged.
            VidUtil.processException(e);
        }
        return syncSuccess;
    }

    /**
     * One listener for all four buttons, chosen by view id; both handles toggle the same collapse
     * state.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.handle_view:
                case R.id.handle_view_bottom:
                    if (mContentView.getVisibility() == View.VISIBLE) {
                        mNoFootprintNotifView.setVisibility(View.GONE);
                        mContentView.setVisibility(View.GONE);
                        mHandleBtn.setVisibility(View.GONE);
                        mHandleBottomBtn.setVisibility(View.VISIBLE);
                    } else {
                        // The empty view is attached again only when no recording is running.
                        if (!isActive()) {
                            //没有足迹
                            mTraceListView.setEmptyView(mNoFootprintNotifView);
                        }
                        mContentView.setVisibility(View.VISIBLE);
                        mHandleBtn.setVisibility(View.VISIBLE);
                        mHandleBottomBtn.setVisibility(View.GONE);
                    }
                    break;
                case R.id.start_recording:
                    mNoFootprintNotifView.setVisibility(View.GONE); //开始记录后立即停止显示不存在
                    startTrace();
                    // A ticker that refreshes the end time and elapsed time, then posts itself
                    // again after 1000 ms; it stops on the first tick after stopTrace clears
                    // mIsTraceActive.
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mIsTraceActive) {
                                Date now = new Date();
                                mEndTimeText.setText(mTimeFormat.format(now));
                                // Takes the current time first and the start time second.
                                mTotalTimeText.setText(DateUtil.getDeltaTime(now.getTime(), mTrace.getStartTime()));
                                MainThreadHandler.postDelayed(this, 1000);
                            }
                        }
                    });
                    break;
                case R.id.stop_recording:
                    stopTrace();
                    break;
            }
        }
    };

    /**
     * Loads the drawable, scales it to 20 by 26 dp and places a draggable marker at the fix;
     * LatLng takes latitude first.
     */
    private void drawMarker(Location loc, int resId) {
        Bitmap bm = SysUtil.getBitmap(resId);
        Bitmap newSizeBm = AvatarUtil.zoomImage(bm, PixUtil.dp2px(20), PixUtil.dp2px(26));
        BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(newSizeBm);
        LatLng ll = new LatLng(loc.getLatitude(), loc.getLongitude());
        OverlayOptions oo = new MarkerOptions().position(ll).icon(bd).draggable(true);
        mMapManager.addOverlay(oo);
    }

    private ItemClickListener mItemClickListener = new ItemClickListener();

    /**
     * One instance serves both taps and long presses on the trace list.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
        /**
         * Returns true so the long press is consumed and no tap follows it; the delete itself
         * waits for OK in the dialog.
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, final long id) {

            VLog.i("test", "delID=" + id);
            MsgDlg delDlg = new MsgDlg(mMainActivity, "温馨提示", "确定删除这条足迹吗？");
            delDlg.setOnClickListener(new BaseDialogBuilder.DialogClickListener() {
                @Override
                public void onOK(DialogInterface dlg, Bundle data) {
                    super.onOK(dlg, data);
                    // The row id is used as the trace id, as in onItemClick, while the adapter
                    // removes by list position.
                    DbCacheHolder.deleteTraceById((int) id);
                    mTraceAdapter.deleteTrace(position);
                }
            });
            delDlg.show();
            return true;

        }

        /**
         * Example: with nothing highlighted, tapping row 2 highlights it and draws its route;
         * tapping 2 again sets -1 and leaves the map empty; tapping 5 while 2 is highlighted moves
         * the highlight to 5.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mIsTraceActive) {
                AndrUtil.makeToast("请等待足迹记录完毕！");
                return;
            }
            // Cleared before the branch, so deselecting a row also removes its route and markers.
            mMapManager.clearOverlays();
            if (mLightPos.get(0) == -1) {
                mLightPos.set(0, position);
            } else if (position == mLightPos.get(0)) {
                mLightPos.set(0, -1);
                mTraceAdapter.notifyDataSetChanged();
                return;
            } else {
                mLightPos.set(0, position);
            }
            mTraceAdapter.notifyDataSetChanged();
            int traceId = Integer.parseInt(id + "");
            List<Trace.TracePoint> tracePoints = DbCacheHolder.getTracePointsById(traceId);
            // Start and end markers need at least two points; with fewer, only the route from
            // drawRoute can appear.
            if (tracePoints.size() >= 2) {
                Trace.TracePoint startPoint = tracePoints.get(0);
                Location startLoc = new Location("BAIDU");
                startLoc.setLatitude(startPoint.lat);
                startLoc.setLongitude(startPoint.lon);
                drawMarker(startLoc, R.drawable.trace_start);
                Trace.TracePoint endPoint = tracePoints.get(tracePoints.size() - 1);
                Location endLoc = new Location("BAIDU");
                endLoc.setLatitude(endPoint.lat);
                endLoc.setLongitude(endPoint.lon);
                drawMarker(endLoc, R.drawable.trace_end);
            }
            mRouteOverlay = GeoUtil.drawRoute(tracePoints);
            // A null result from drawRoute means there is nothing to add to the map.
            if (mRouteOverlay != null) {
                mMapManager.addOverlay(mRouteOverlay);
            }
        }
    }

}
