/*
 * Turns touch moves into pulls of a loading layout. onInterceptTouchEvent and onTouchEvent feed
 * checkStartDrag, which starts a drag only when the subclass reports the view at the right end;
 * pullEvent then scrolls this whole layout by half the finger's travel and moves the state between
 * pull and release, and a release past the loading layout's height calls setRefreshingInternal and
 * the listener. All these steps share state, currentMode, the motion fields and headerHeight, and
 * init must run before any touch is handled.
 */
package cn.talvora.easyanywhere.common.view.pull_refresh_views;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

/**
 * A vertical layout holding a scrollable view, with a loading layout hidden above it (and/or
 * below it). Pulling the view down at its top (up at its end) scrolls the loading layout in;
 * letting go past its height starts a refresh and calls the OnRefreshListener, and
 * onRefreshComplete scrolls it away again.
 * <p>
 * Use: create (or inflate), setPullToRefreshConfig, then init(), which builds the views.
 * Modes: 1 = pull from start (header), 2 = pull from end (footer), 3 = both.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * onRefresh runs inside the UP event, right after the view enters the refreshing state; the
	 * caller ends it with onRefreshComplete.
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	}

	/** Texts, colour, arrows and mode of a pull-to-refresh view. */
	public interface IPullToRefreshConfig {
		public String getPullLable();

		public String getReleaseLable();

		public String getRefreshingLable();

		public int getTextColor();

		public int getUpImageResId();

		public int getDownImageResId();

		public RefreshType getPullMode();

		public String getTimePrefixString();
	}

	/**
	 * init reads the mode number from getPullMode; only mode 1 has a constant here.
	 */
	public enum RefreshType {
		PULL_DOWN_TO_REFRESH(MODE_PULL_DOWN_TO_REFRESH);

		final int mode;

		RefreshType(int mode) {
			this.mode = mode;
		}
	}

	/**
	 * Values of mode and currentMode; currentMode is never 3.
	 */
	static final int MODE_PULL_DOWN_TO_REFRESH = 1;
	static final int MODE_PULL_UP_TO_REFRESH = 2;
	static final int MODE_BOTH = 3;

	/**
	 * PULL_TO_REFRESH is also the idle state; RELEASE_TO_REFRESH means the pull is past
	 * headerHeight; REFRESHING lasts until onRefreshComplete.
	 */
	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;

	/** The pulled distance is this many times the finger's. */
	private static final float FRICTION = 2.0f;

	/**
	 * Distance in pixels the finger must move before a drag starts.
	 */
	private final int touchSlop;
	/**
	 * Kept so init can pass the XML attributes to createRefreshableView; null for views built in
	 * code.
	 */
	private final AttributeSet attrs;

	/**
	 * Y of the DOWN event; the pull distance is measured from here, slop included.
	 */
	private float initialMotionY;
	private float lastMotionX;
	private float lastMotionY;
	/**
	 * True from the move that passes the slop until UP, CANCEL or a reset; while true this view
	 * takes every event.
	 */
	private boolean isBeingDragged = false;

	private int state = PULL_TO_REFRESH;
	private int mode = MODE_PULL_DOWN_TO_REFRESH;
	/**
	 * The side of the current or last pull; decides the scroll sign and which layout changes
	 * state.
	 */
	private int currentMode;
	private boolean disableScrollingWhileRefreshing = true;

	protected T refreshableView;

	private LoadingLayout headerLayout;
	private LoadingLayout footerLayout;
	/**
	 * Height of the loading layout measured in init: the scroll needed to show it fully and the
	 * pull distance past which release refreshes. In mode 3 it holds the footer's measurement.
	 */
	private int headerHeight;

	private OnRefreshListener onRefreshListener;
	private IPullToRefreshConfig pullToRefreshConfig;
	private SmoothScrollRunnable currentSmoothScrollRunnable;

	public PullToRefreshBase(Context context) {
		super(context);
		attrs = null;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setOrientation(LinearLayout.VERTICAL);
	}

	public PullToRefreshBase(Context context, int mode) {
		this(context);
		this.mode = mode;
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.attrs = attrs;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * Builds the refreshable view and the loading layouts. The mode is taken from the config when
	 * one is set.
	 */
	public void init() {
		Context context = getContext();
		// The config must be set before init, or the constructor's mode is kept and the layouts
		// get no texts or images.
		IPullToRefreshConfig config = getPullToRefreshConfig();
		if (config != null) {
			mode = config.getPullMode().mode;
		}

		refreshableView = createRefreshableView(context, attrs);
		addRefreshableView(context, refreshableView);

		if (mode == MODE_PULL_DOWN_TO_REFRESH || mode == MODE_BOTH) {
			headerLayout = new LoadingLayout(context, config);
			// Index 0 puts the header above the refreshable view; the footer goes after it.
			addView(headerLayout, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			// Measured at once, before layout, so the padding below can hide it.
			headerHeight = measureHeight(headerLayout);
		}
		if (mode == MODE_PULL_UP_TO_REFRESH || mode == MODE_BOTH) {
			footerLayout = new LoadingLayout(context, config, true);
			addView(footerLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			headerHeight = measureHeight(footerLayout);
		}

		// The loading layouts sit in the negative padding, out of sight until pulled in.
		switch (mode) {
		case MODE_BOTH:
			// e.g. headerHeight 60: padding -60 draws the header above the top edge, and a scroll
			// to -60 brings it in.
			setPadding(0, -headerHeight, 0, -headerHeight);
			break;
		case MODE_PULL_UP_TO_REFRESH:
			setPadding(0, 0, 0, -headerHeight);
			break;
		default:
			setPadding(0, -headerHeight, 0, 0);
			break;
		}
		// With both sides allowed, the header is assumed until a drag picks a side.
		currentMode = (mode == MODE_BOTH) ? MODE_PULL_DOWN_TO_REFRESH : mode;
	}

	public void setPullToRefreshConfig(IPullToRefreshConfig iPullToRefreshConfig) {
		this.pullToRefreshConfig = iPullToRefreshConfig;
	}

	protected IPullToRefreshConfig getPullToRefreshConfig() {
		return pullToRefreshConfig;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public final T getRefreshableView() {
		return refreshableView;
	}

	/** Whether the list may be scrolled while a refresh runs. */
	public void setDisableScrollingWhileRefreshing(boolean disableScrollingWhileRefreshing) {
		this.disableScrollingWhileRefreshing = disableScrollingWhileRefreshing;
	}

	/**
	 * Ends the refresh and scrolls the loading layout away. success records now as the last
	 * refresh time. Does nothing when no refresh is running.
	 */
	public void onRefreshComplete(boolean success) {
		// Any state but PULL_TO_REFRESH counts as running, RELEASE_TO_REFRESH included.
		if (state != PULL_TO_REFRESH) {
			if (success) {
				// Both layouts get the time, whichever side was pulled.
				long now = System.currentTimeMillis();
				if (headerLayout != null) {
					headerLayout.setRefreshTime(now);
				}
				if (footerLayout != null) {
					footerLayout.setRefreshTime(now);
				}
			}
			resetHeader();
		}
	}

	public void setPullLabel(String pullLabel) {
		if (headerLayout != null) {
			headerLayout.setPullLabel(pullLabel);
		}
		if (footerLayout != null) {
			footerLayout.setPullLabel(pullLabel);
		}
	}

	public void setReleaseLabel(String releaseLabel) {
		if (headerLayout != null) {
			headerLayout.setReleaseLabel(releaseLabel);
		}
		if (footerLayout != null) {
			footerLayout.setReleaseLabel(releaseLabel);
		}
	}

	public void setRefreshingLabel(String refreshingLabel) {
		if (headerLayout != null) {
			headerLayout.setRefreshingLabel(refreshingLabel);
		}
		if (footerLayout != null) {
			footerLayout.setRefreshingLabel(refreshingLabel);
		}
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the view is at its start, so a pull down may begin. */
	protected abstract boolean isReadyForPullDown();

	/** True when the view is at its end, so a pull up may begin. */
	protected abstract boolean isReadyForPullUp();

	/** Adds the refreshable view below the header; it takes all the remaining height. */
	protected void addRefreshableView(Context context, T refreshableView) {
		addView(refreshableView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	protected final int getMode() {
		return mode;
	}

	/** The side being pulled or refreshed now: 1 header, 2 footer. */
	protected final int getCurrentMode() {
		return currentMode;
	}

	protected final LoadingLayout getHeaderLayout() {
		return headerLayout;
	}

	protected final LoadingLayout getFooterLayout() {
		return footerLayout;
	}

	protected final int getHeaderHeight() {
		return headerHeight;
	}

	protected final void setHeaderScroll(int y) {
		// Scrolls this whole layout, not the child: negative y brings the header in from above,
		// positive y the footer from below.
		scrollTo(0, y);
	}

	protected final void smoothScrollTo(int y) {
		if (currentSmoothScrollRunnable != null) {
			currentSmoothScrollRunnable.stop();
		}
		// Nothing is posted when already at y, so stopping the old animation is all that happens.
		if (getScrollY() != y) {
			currentSmoothScrollRunnable = new SmoothScrollRunnable(getScrollY(), y);
			post(currentSmoothScrollRunnable);
		}
	}

	/** Enters the refreshing state; doScroll scrolls the loading layout fully into view. */
	protected void setRefreshingInternal(boolean doScroll) {
		state = REFRESHING;
		if (headerLayout != null) {
			headerLayout.refreshing();
		}
		if (footerLayout != null) {
			footerLayout.refreshing();
		}
		if (doScroll) {
			// Refreshing holds the layout fully shown: +headerHeight for a footer, -headerHeight
			// for a header.
			smoothScrollTo(currentMode == MODE_PULL_UP_TO_REFRESH ? headerHeight : -headerHeight);
		}
	}

	/** Back to the idle state, scrolling the loading layout out of sight. */
	protected void resetHeader() {
		isBeingDragged = false;
		resetLayouts();
		smoothScrollTo(0);
	}

	private void resetLayouts() {
		state = PULL_TO_REFRESH;
		if (headerLayout != null) {
			headerLayout.reset();
		}
		if (footerLayout != null) {
			footerLayout.reset();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (refreshableView == null) {
			return false;
		}
		// Taking every event keeps the child from scrolling during a refresh.
		if (state == REFRESHING && disableScrollingWhileRefreshing) {
			return true;
		}
		final int action = event.getAction();
		// UP or CANCEL ends any drag; once this view has intercepted, later events skip this
		// method and go to onTouchEvent, which handles the release.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			isBeingDragged = false;
			return false;
		}
		if (action != MotionEvent.ACTION_DOWN && isBeingDragged) {
			return true;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// The DOWN is recorded only when a pull could start; returning false still lets the
			// child have it.
			if (isReadyForPull()) {
				lastMotionY = initialMotionY = event.getY();
				lastMotionX = event.getX();
				isBeingDragged = false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			checkStartDrag(event);
			break;
		}
		// True hands the rest of the gesture to onTouchEvent and sends the child a CANCEL.
		return isBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshableView == null) {
			return false;
		}
		if (state == REFRESHING && disableScrollingWhileRefreshing) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Returning true claims the gesture when no child took the DOWN, e.g. over an empty
			// area.
			if (isReadyForPull()) {
				lastMotionY = initialMotionY = event.getY();
				lastMotionX = event.getX();
				return true;
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!isBeingDragged) {
				checkStartDrag(event);
			}
			if (isBeingDragged) {
				// Only lastMotionY follows the finger; initialMotionY stays at the DOWN point.
				lastMotionY = event.getY();
				pullEvent();
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (isBeingDragged) {
				isBeingDragged = false;
				// Only an UP past the threshold with a listener refreshes; CANCEL, a short pull or
				// no listener scroll back instead.
				if (event.getAction() == MotionEvent.ACTION_UP && state == RELEASE_TO_REFRESH
						&& onRefreshListener != null) {
					// Enters REFRESHING before the listener runs, so an onRefreshComplete called
					// from inside it finds a refresh to end.
					setRefreshingInternal(true);
					onRefreshListener.onRefresh();
				} else {
					resetLayouts();
					smoothScrollTo(0);
				}
				return true;
			}
			break;
		}
		return false;
	}

	/** Starts a drag when the finger has moved far enough, mostly vertically, the way a pull goes. */
	private void checkStartDrag(MotionEvent event) {
		// No new drag during a refresh, or when neither end allows one.
		if (state == REFRESHING || !isReadyForPull()) {
			return;
		}
		final float y = event.getY();
		final float dy = y - lastMotionY;
		final float ady = Math.abs(dy);
		final float adx = Math.abs(event.getX() - lastMotionX);
		// e.g. touchSlop 16: 20 px down and 5 px sideways starts a down pull; 20 px down and 25 px
		// sideways does not.
		if (ady > touchSlop && ady > adx) {
			// dy >= 1 means the finger went down; in mode 3 the header side is tried first.
			if ((mode == MODE_PULL_DOWN_TO_REFRESH || mode == MODE_BOTH) && dy >= 1 && isReadyForPullDown()) {
				lastMotionY = y;
				isBeingDragged = true;
				currentMode = MODE_PULL_DOWN_TO_REFRESH;
			} else if ((mode == MODE_PULL_UP_TO_REFRESH || mode == MODE_BOTH) && dy <= -1 && isReadyForPullUp()) {
				lastMotionY = y;
				isBeingDragged = true;
				currentMode = MODE_PULL_UP_TO_REFRESH;
			}
		}
	}

	/** Moves the loading layout with the finger and switches between pull and release states. */
	private void pullEvent() {
		final int newHeight;
		if (currentMode == MODE_PULL_UP_TO_REFRESH) {
			// Finger up gives a positive offset for the footer; max keeps it from going the other
			// way.
			newHeight = Math.round(Math.max(initialMotionY - lastMotionY, 0) / FRICTION);
		} else {
			// Finger down gives a negative offset, halved: 150 px of travel scrolls to -75.
			newHeight = Math.round(Math.min(initialMotionY - lastMotionY, 0) / FRICTION);
		}
		setHeaderScroll(newHeight);

		LoadingLayout layout = (currentMode == MODE_PULL_UP_TO_REFRESH) ? footerLayout : headerLayout;
		if (newHeight != 0 && layout != null) {
			// With headerHeight 60, -75 passes it and switches to release; coming back to -50
			// returns to pull. Each switch happens once, not on every move.
			if (state == PULL_TO_REFRESH && headerHeight < Math.abs(newHeight)) {
				state = RELEASE_TO_REFRESH;
				layout.releaseToRefresh();
			} else if (state == RELEASE_TO_REFRESH && headerHeight >= Math.abs(newHeight)) {
				state = PULL_TO_REFRESH;
				layout.pullToRefresh();
			}
		}
	}

	private boolean isReadyForPull() {
		switch (mode) {
		case MODE_PULL_DOWN_TO_REFRESH:
			return isReadyForPullDown();
		case MODE_PULL_UP_TO_REFRESH:
			return isReadyForPullUp();
		case MODE_BOTH:
			// Either end is enough here; checkStartDrag then picks the side from the move's
			// direction.
			return isReadyForPullUp() || isReadyForPullDown();
		}
		// Any other mode value never allows a pull.
		return false;
	}

	private static int measureHeight(View child) {
		// UNSPECIFIED gives the layout's natural height before it is laid out.
		int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, heightSpec);
		return child.getMeasuredHeight();
	}

	/** Scrolls from one y to another over a short time, one step per frame. */
	final class SmoothScrollRunnable implements Runnable {
		private static final int DURATION_MS = 190;
		private static final int FRAME_MS = 16;

		private final Interpolator interpolator = new DecelerateInterpolator();
		private final int scrollFromY;
		private final int scrollToY;
		private boolean continueRunning = true;
		private long startTime = -1;
		private int currentY = -1;

		SmoothScrollRunnable(int fromY, int toY) {
			scrollFromY = fromY;
			scrollToY = toY;
		}

		@Override
		public void run() {
			// The first run only starts the clock, so the first scroll happens one frame later.
			if (startTime == -1) {
				startTime = SystemClock.uptimeMillis();
			} else {
				// Elapsed time in thousandths of the duration, clamped to 0..1000.
				long normalizedTime = (SystemClock.uptimeMillis() - startTime) * 1000 / DURATION_MS;
				normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);
				// e.g. from -60 to 0 after 95 ms: 500/1000, DecelerateInterpolator gives
				// 1-(1-0.5)^2 = 0.75, deltaY = round(-60 * 0.75) = -45, so y = -15.
				final int deltaY = Math.round((scrollFromY - scrollToY)
						* interpolator.getInterpolation(normalizedTime / 1000f));
				currentY = scrollFromY - deltaY;
				setHeaderScroll(currentY);
			}
			// Reposts every 16 ms until the target is reached or stop is called.
			if (continueRunning && scrollToY != currentY) {
				postDelayed(this, FRAME_MS);
			}
		}

		void stop() {
			// The flag keeps a run already executing from reposting; removeCallbacks drops a
			// queued one.
			continueRunning = false;
			removeCallbacks(this);
		}
	}
}
