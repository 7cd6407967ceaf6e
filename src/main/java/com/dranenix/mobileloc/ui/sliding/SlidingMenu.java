package com.dranenix.mobileloc.ui.sliding;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A side menu on the left: the behind (menu) view lies under the above (content) view. The content
 * slides to the right to show the menu, by a horizontal swipe that starts at the left edge or by
 * {@link #toggle()}, and slides back by a swipe to the left, a tap on the content or
 * {@link #showContent()}.
 */
public class SlidingMenu extends FrameLayout {
	private static final int ANIM_MILLIS = 250;
	/** Width of the left edge where a swipe may open the menu (touch mode 0), in dp. */
	private static final int TOUCH_MARGIN_DP = 48;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final Paint mFadePaint = new Paint();
	private final int mTouchSlop;

	/** Width of the content left visible at the right while the menu shows. */
	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadowDrawable;
	private boolean mFadeEnabled;
	private float mFadeDegree;
	private float mBehindScrollScale;
	/** 0: a swipe opens the menu from the left edge only; 1: from anywhere; 2: never. */
	private int mTouchModeAbove;

	/** 0 closed ... 1 open. */
	private float mOpen;
	private ValueAnimator mAnimator;

	private boolean mCanDrag;
	private boolean mDragging;
	private float mDownX;
	private float mDownY;
	private float mDownOpen;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		mBehind.setVisibility(View.INVISIBLE);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
	}

	/** Replaces the content (above) view. */
	public void setContent(View v, ViewGroup.LayoutParams params) {
		mAbove.removeAllViews();
		mAbove.addView(v, params);
	}

	/** Adds one more view over the content. */
	public void addContent(View v, ViewGroup.LayoutParams params) {
		mAbove.addView(v, params);
	}

	/** Replaces the menu (behind) view. */
	public void setMenu(View v, ViewGroup.LayoutParams params) {
		mBehind.removeAllViews();
		mBehind.addView(v, params);
	}

	public void setMode(int mode) {
		if (mode != 0) {
			throw new IllegalArgumentException("only the left menu (mode 0) is supported");
		}
	}

	public void setShadowWidth(int width) {
		mShadowWidth = width;
		invalidate();
	}

	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		requestLayout();
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getContext().getResources().getDrawable(resId);
		invalidate();
	}

	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
	}

	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
	}

	public boolean isMenuShowing() {
		return mOpen > 0;
	}

	public void showMenu() {
		animateTo(1);
	}

	public void showContent() {
		animateTo(0);
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	private int menuWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
		int hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		mAbove.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), hSpec);
		mBehind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, w - mBehindOffset), MeasureSpec.EXACTLY), hSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mBehind.layout(0, 0, mBehind.getMeasuredWidth(), b - t);
		mAbove.layout(0, 0, r - l, b - t);
		setOpen(mOpen);
	}

	private void setOpen(float open) {
		mOpen = Math.max(0, Math.min(1, open));
		int menuWidth = menuWidth();
		mAbove.setTranslationX(mOpen * menuWidth);
		mBehind.setTranslationX(-(1 - mOpen) * menuWidth * mBehindScrollScale);
		mBehind.setVisibility(mOpen > 0 ? View.VISIBLE : View.INVISIBLE);
		invalidate();
	}

	private void animateTo(float target) {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		if (getWidth() == 0) {
			// not laid out yet: no slide to show
			mOpen = target;
			return;
		}
		mAnimator = ValueAnimator.ofFloat(mOpen, target);
		mAnimator.setDuration(ANIM_MILLIS);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOpen((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.start();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mOpen <= 0) {
			return;
		}
		int aboveLeft = (int) mAbove.getTranslationX();
		// the menu darkens as it slides away
		if (mFadeEnabled && mFadeDegree > 0) {
			mFadePaint.setColor(Color.argb((int) (255 * mFadeDegree * (1 - mOpen)), 0, 0, 0));
			canvas.drawRect(0, 0, aboveLeft, getHeight(), mFadePaint);
		}
		// the content casts its shadow on the menu
		if (mShadowDrawable != null && mShadowWidth > 0) {
			mShadowDrawable.setBounds(aboveLeft - mShadowWidth, 0, aboveLeft, getHeight());
			mShadowDrawable.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownOpen = mOpen;
			mDragging = false;
			if (isMenuShowing()) {
				// the menu takes its own touches; the visible strip of content only closes it
				mCanDrag = mDownX >= mAbove.getTranslationX();
				return mCanDrag;
			}
			mCanDrag = mBehind.getChildCount() > 0 && (mTouchModeAbove == 1
					|| (mTouchModeAbove == 0 && mDownX <= TOUCH_MARGIN_DP * getResources().getDisplayMetrics().density));
			return false;
		case MotionEvent.ACTION_MOVE:
			return startDragIfSwiped(ev);
		default:
			return false;
		}
	}

	private boolean startDragIfSwiped(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		if (mCanDrag && !mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
			mDragging = true;
			if (mAnimator != null) {
				mAnimator.cancel();
			}
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// reached when no child took the touch (or it was intercepted above)
			return mCanDrag;
		case MotionEvent.ACTION_MOVE:
			if (startDragIfSwiped(ev) && menuWidth() > 0) {
				setOpen(mDownOpen + (ev.getX() - mDownX) / menuWidth());
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				// settles in the direction of the swipe
				animateTo(ev.getX() > mDownX ? 1 : 0);
			} else if (isMenuShowing()) {
				showContent();
			}
			mDragging = false;
			mCanDrag = false;
			return true;
		default:
			return true;
		}
	}
}
