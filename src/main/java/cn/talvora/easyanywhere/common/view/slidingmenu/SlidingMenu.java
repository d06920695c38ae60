/*
 * Stacks the menu and the content in two full-size frames inside this FrameLayout and opens the
 * menu only by shifting the content's translationX, so layout never changes during a slide. Every
 * move goes through slideTo and setAboveOffset, which keep mAboveOffset, the content translation
 * and the menu's visibility in step. mMenuShowing holds the target state, not the current
 * position. Each touch goes first to onInterceptTouchEvent, which decides on down and move whether
 * to take the gesture, then to onTouchEvent, which drags the content and on release settles it
 * open or shut. endDrag must run at the end of each gesture to clear the drag flags and free the
 * velocity tracker.
 */
package cn.talvora.easyanywhere.common.view.slidingmenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A menu behind the content: the content view lies above the menu view, and showing the menu
 * slides the content to the right until only a fifth of it stays on screen.
 * <p>
 * Touch: with the menu closed, a horizontal drag from the left edge pulls the content aside; with
 * it open, a drag moves it back, and a tap on the visible strip of content closes the menu.
 * setSlidingEnabled(false) turns dragging off; the show, toggle calls still work.
 */
public class SlidingMenu extends FrameLayout {

	/**
	 * Duration of a full open or close; a shorter slide gets a share in proportion to its
	 * distance.
	 */
	private static final int MAX_ANIMATION_MS = 250;
	/** Width of the left edge where a drag can open the menu, in dip. */
	private static final int MARGIN_THRESHOLD_DIP = 48;
	/**
	 * Release speed, in dip per second, above which the fling direction alone decides open or
	 * closed.
	 */
	private static final int MIN_FLING_VELOCITY_DIP = 400;

	private final FrameLayout mViewBehind;
	private final FrameLayout mViewAbove;

	private boolean mMenuShowing = false;
	private boolean mSlidingEnabled = true;
	/**
	 * Current translationX of the content in pixels, from 0 (closed) up to the menu width.
	 */
	private int mAboveOffset = 0;
	private ValueAnimator mAnimator;

	private final int mTouchSlop;
	private final int mMarginThreshold;
	private final int mMinFlingVelocity;
	private float mInitialX;
	private float mInitialY;
	private int mStartOffset;
	private boolean mIsBeingDragged;
	private boolean mIsUnableToDrag;
	private VelocityTracker mVelocityTracker;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The menu is added first so it is drawn below the content, and it starts invisible
		// because the menu starts closed.
		mViewBehind = new FrameLayout(context);
		mViewBehind.setVisibility(View.INVISIBLE);
		addView(mViewBehind, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mViewAbove = new FrameLayout(context);
		addView(mViewAbove, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// The slop, threshold and fling speed are all converted to pixels for this screen's
		// density.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMarginThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGIN_THRESHOLD_DIP,
				getResources().getDisplayMetrics());
		mMinFlingVelocity = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_FLING_VELOCITY_DIP,
				getResources().getDisplayMetrics());
	}

	/** Sets the content, the view above the menu. */
	public void setContent(View view) {
		// Replaces any earlier content view.
		mViewAbove.removeAllViews();
		mViewAbove.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Sets the menu, the view behind the content. */
	public void setMenu(View view) {
		mViewBehind.removeAllViews();
		mViewBehind.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
		// Turning sliding off mid-gesture drops the drag state but leaves the content at its
		// current offset.
		if (!enabled) {
			endDrag();
		}
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		if (mMenuShowing) {
			showContent(animate);
		} else {
			showMenu(animate);
		}
	}

	public void showContent() {
		showContent(true);
	}

	public void showMenu() {
		showMenu(true);
	}

	private void showContent(boolean animate) {
		mMenuShowing = false;
		slideTo(0, animate);
	}

	private void showMenu(boolean animate) {
		mMenuShowing = true;
		// Before the first layout getWidth() is 0, so this slides to 0; onSizeChanged then opens
		// the menu to the real width.
		slideTo(getMenuWidth(getWidth()), animate);
	}

	/** The menu takes four fifths of the width; a fifth of the content stays on screen beside it. */
	private int getMenuWidth(int width) {
		return width - width / 5;
	}

	private void slideTo(int x, boolean animate) {
		if (mAnimator != null) {
			mAnimator.cancel();
			mAnimator = null;
		}
		if (!animate || x == mAboveOffset) {
			setAboveOffset(x);
			return;
		}
		// The max guards against a zero width in the division. Example: width 1000 gives a menu
		// width of 800, so sliding from 200 to 800 takes 250*600/800 = 187 ms.
		int menuWidth = Math.max(1, getMenuWidth(getWidth()));
		int duration = Math.min(MAX_ANIMATION_MS, MAX_ANIMATION_MS * Math.abs(x - mAboveOffset) / menuWidth);
		mAnimator = ValueAnimator.ofInt(mAboveOffset, x);
		mAnimator.setDuration(Math.max(duration, 1));
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setAboveOffset((Integer) animation.getAnimatedValue());
			}
		});
		mAnimator.start();
	}

	private void setAboveOffset(int x) {
		mAboveOffset = x;
		mViewAbove.setTranslationX(x);
		// The menu is hidden whenever the content covers it fully, so it is not drawn then.
		mViewBehind.setVisibility(x > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The menu is as wide as the part of the screen the content leaves free.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mViewBehind.getLayoutParams();
		// For a width of 1000 the menu frame is 800 wide, which matches the largest offset the
		// content can take.
		lp.width = getMenuWidth(MeasureSpec.getSize(widthMeasureSpec));
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Keeps an open menu open after a size change, at the new width and without animation.
		if (mMenuShowing) {
			slideTo(getMenuWidth(w), false);
		}
	}

	/** True when x lies on the strip of content still shown beside the open menu. */
	private boolean isOnOpenContent(float x) {
		return mMenuShowing && x >= mAboveOffset;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled) {
			return false;
		}
		final int action = ev.getActionMasked();
		// Ending here lets the child get the up or cancel when no drag began.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			endDrag();
			return false;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mInitialX = ev.getX();
			mInitialY = ev.getY();
			mIsBeingDragged = false;
			// A closed menu can be dragged open only from the left edge band; an open one can be
			// dragged from anywhere.
			mIsUnableToDrag = !mMenuShowing && ev.getX() > mMarginThreshold;
			if (isOnOpenContent(ev.getX())) {
				// The content does not get touches while the menu shows.
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsUnableToDrag) {
				determineDrag(ev);
			}
			break;
		}
		// Once a drag starts, returning true takes the rest of the gesture away from the children.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// This down reached here because no child handled it: keep it only if it could start a
			// drag or close the menu, else hand it back.
			if (!isOnOpenContent(ev.getX()) && mIsUnableToDrag) {
				endDrag();
				return false;
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged && !mIsUnableToDrag) {
				determineDrag(ev);
			}
			if (mIsBeingDragged) {
				// The offset follows the finger from the point where the drag began, clamped to
				// the range from 0 to the menu width.
				int offset = mStartOffset + (int) (ev.getX() - mInitialX);
				setAboveOffset(Math.max(0, Math.min(offset, getMenuWidth(getWidth()))));
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				// Velocity is in pixels per second. Example: with a menu width of 800, a slow
				// release at offset 450 opens the menu because 450 > 400.
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocity = mVelocityTracker.getXVelocity();
				boolean open;
				if (Math.abs(velocity) > mMinFlingVelocity) {
					open = velocity > 0;
				} else {
					open = mAboveOffset > getMenuWidth(getWidth()) / 2;
				}
				if (open) {
					showMenu(true);
				} else {
					showContent(true);
				}
			} else if (isOnOpenContent(ev.getX())) {
				showContent(true);
			}
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				// mMenuShowing does not change during a drag, so a cancel slides the content back
				// to where it started.
				slideTo(mMenuShowing ? getMenuWidth(getWidth()) : 0, true);
			}
			endDrag();
			break;
		}
		return true;
	}

	/** Starts a drag on a mostly horizontal move past the touch slop in the direction that can go. */
	private void determineDrag(MotionEvent ev) {
		final float dx = ev.getX() - mInitialX;
		final float adx = Math.abs(dx);
		final float ady = Math.abs(ev.getY() - mInitialY);
		if (adx > mTouchSlop && adx > ady) {
			if ((dx > 0 && !mMenuShowing) || (dx < 0 && mMenuShowing)) {
				// Stops a running slide so the drag starts from the content's current offset.
				if (mAnimator != null) {
					mAnimator.cancel();
					mAnimator = null;
				}
				mIsBeingDragged = true;
				// Resetting the start point keeps the content from jumping by the touch slop when
				// the drag begins.
				mInitialX = ev.getX();
				mStartOffset = mAboveOffset;
				// Stops ancestors such as scroll views from taking the gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
			} else {
				// A move the wrong way, such as a left swipe with the menu closed, gives up the
				// whole gesture.
				mIsUnableToDrag = true;
			}
		} else if (ady > mTouchSlop) {
			// Vertical movement first leaves the gesture to the children, for example a list that
			// scrolls.
			mIsUnableToDrag = true;
		}
	}

	private void endDrag() {
		mIsBeingDragged = false;
		mIsUnableToDrag = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
