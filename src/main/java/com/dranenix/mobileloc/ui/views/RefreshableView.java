/*
 * Wraps a list, its first child, and takes over the touch stream once the finger moves down by
 * more than the touch slop while the list is at its top. The drag becomes this layout's top
 * padding, half the finger's travel, and a hint is drawn there. A release at mThreshold or beyond
 * keeps the padding at mThreshold, sets mRefreshing and runs the listener on a new thread.
 * finishRefreshing resets both, on the UI thread.
 */
package com.dranenix.mobileloc.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;

/**
 * Pull to refresh around a list (its child): pulled down from the list's top past a threshold and
 * let go, it shows "正在刷新..." and calls the listener's onRefresh on a background thread, until
 * finishRefreshing().
 */
public class RefreshableView extends LinearLayout {
	public interface PullToRefreshListener {
		void onRefresh();
	}

	private final float mThreshold;
	private final int mTouchSlop;
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private PullToRefreshListener mListener;
	private float mDownY;
	private boolean mPulling;
	private volatile boolean mRefreshing;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mThreshold = 60 * density;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mTextPaint.setTextSize(14 * density);
		mTextPaint.setColor(0xFF757575);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		setWillNotDraw(false);
	}

	/** @param id which list this is (for a listener serving several) */
	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		// The id is not stored; only the listener is kept.
		mListener = listener;
	}

	/** Ends the refresh; may be called from any thread. */
	public void finishRefreshing() {
		// Posting puts the flag and padding changes on the view's own thread, whatever thread
		// calls this.
		post(new Runnable() {
			@Override
			public void run() {
				mRefreshing = false;
				setPull(0);
			}
		});
	}

	private boolean listAtTop() {
		if (getChildCount() == 0 || !(getChildAt(0) instanceof AbsListView)) {
			return true;
		}
		AbsListView list = (AbsListView) getChildAt(0);
		// The first row is compared with the list's own top padding, because a padded list rests
		// its first row there, not at 0.
		return list.getChildCount() == 0
				|| (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
	}

	private void setPull(float pull) {
		setPadding(getPaddingLeft(), (int) pull, getPaddingRight(), getPaddingBottom());
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
			mPulling = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mRefreshing && mListener != null
				&& ev.getY() - mDownY > mTouchSlop && listAtTop()) {
			mPulling = true;
		}
		// Once this returns true, the rest of the gesture comes to onTouchEvent instead of the
		// list.
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			// Reached without interception when nothing below took the touch (an empty list).
			if (!mPulling && !mRefreshing && mListener != null && ev.getY() - mDownY > mTouchSlop && listAtTop()) {
				mPulling = true;
			}
			if (mPulling) {
				// Math.max keeps the padding from going negative when the finger moves back above
				// where it went down.
				setPull(Math.max(0, (ev.getY() - mDownY) / 2));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Here a cancel past the threshold also starts a refresh.
			if (mPulling && getPaddingTop() >= mThreshold) {
				mRefreshing = true;
				setPull(mThreshold);
				// The listener is copied, so the thread calls the one set at release even if
				// another is set later.
				final PullToRefreshListener listener = mListener;
				new Thread(new Runnable() {
					@Override
					public void run() {
						listener.onRefresh();
					}
				}, "RefreshableView").start();
			} else if (!mRefreshing) {
				setPull(0);
			}
			mPulling = false;
			return true;
		default:
			return true;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int pull = getPaddingTop();
		if (pull > 0) {
			String hint = mRefreshing ? "正在刷新..." : pull >= mThreshold ? "释放立即刷新" : "下拉可以刷新";
			canvas.drawText(hint, getWidth() / 2f, pull / 2f + mTextPaint.getTextSize() / 3, mTextPaint);
		}
	}
}
