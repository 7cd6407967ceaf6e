/*
 * Turns a downward drag that starts while the list is at its top into extra top padding, in which
 * a hint is drawn. The padding is half the drag distance. Letting go at or past mThreshold keeps
 * the padding at mThreshold, sets mRefreshing and calls the listener. Letting go short of it, or a
 * cancel, drops the padding to 0. onRefreshComplete clears the flag and the padding. An mDownY of
 * -1 marks a gesture that may not pull.
 */
package com.dranenix.mobileloc.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list that loads older items when pulled down at its top: past a threshold and let go it shows
 * "正在加载..." and calls the listener's onRefresh (on the main thread), until onRefreshComplete().
 */
public class DropDownToRefreshListView extends ListView {
	public interface OnRefreshListener {
		void onRefresh();
	}

	private final float mThreshold;
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnRefreshListener mListener;
	private float mDownY = -1;
	private boolean mRefreshing;

	public DropDownToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mThreshold = 50 * density;
		mTextPaint.setTextSize(13 * density);
		mTextPaint.setColor(0xFF757575);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		setPull(0);
	}

	private boolean atTop() {
		// An empty list counts as being at its top. Otherwise the first row must be shown and not
		// scrolled up under the edge.
		return getChildCount() == 0 || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= 0);
	}

	private void setPull(float pull) {
		setPadding(getPaddingLeft(), (int) pull, getPaddingRight(), getPaddingBottom());
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A pull can start only at touch-down. A press made mid-list, or during a refresh,
			// stays -1 for the whole gesture.
			mDownY = atTop() && !mRefreshing ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDownY >= 0 && mListener != null && ev.getY() > mDownY) {
				// With density 2 the threshold is 100 px, so the finger must travel 200 px.
				// Returning true keeps the list from scrolling while it is being pulled.
				setPull((ev.getY() - mDownY) / 2);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// With no pull shown, the event falls through to the list, so taps and clicks still
			// work.
			if (mDownY >= 0 && getPaddingTop() > 0) {
				mDownY = -1;
				// A cancel never starts a refresh; it only springs back.
				if (getPaddingTop() >= mThreshold && ev.getActionMasked() == MotionEvent.ACTION_UP) {
					mRefreshing = true;
					setPull(mThreshold);
					mListener.onRefresh();
				} else {
					setPull(0);
				}
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int pull = getPaddingTop();
		if (pull > 0) {
			String hint = mRefreshing ? "正在加载..." : pull >= mThreshold ? "释放加载更多" : "下拉加载更多";
			// The text baseline is set a third of the text size below the middle of the padding,
			// which roughly centres the text vertically.
			canvas.drawText(hint, getWidth() / 2f, pull / 2f + mTextPaint.getTextSize() / 3, mTextPaint);
		}
	}
}
