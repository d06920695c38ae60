/*
 * Builds the indicator of a pull-to-refresh view in code: an arrow and a spinner stacked in one
 * centred frame, beside a column with the state text and an optional last refresh time.
 * PullToRefreshBase creates it and calls reset, pullToRefresh, releaseToRefresh and refreshing as
 * the pull changes state, and setRefreshTime after a successful refresh. A header and a footer
 * differ only in which arrow goes with which state.
 */
package cn.talvora.easyanywhere.common.view.pull_refresh_views;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.talvora.easyanywhere.common.utils.DateUtil;

/**
 * The header (or footer) of a pull-to-refresh view: an arrow or a spinner, the state text and the
 * last refresh time. Built in code; labels, colour, arrows and time prefix come from the config.
 */
public class LoadingLayout extends FrameLayout {

	private final ImageView headerImage;
	private final ProgressBar headerProgress;
	private final TextView headerText;
	private final TextView subHeaderText;

	private String pullLabel;
	private String releaseLabel;
	private String refreshingLabel;
	/**
	 * Empty by default, so without a config the time has no prefix.
	 */
	private String timePrefix = "";
	/**
	 * Drawable ids; 0 means no image (see setImage).
	 */
	private int pullImageResId;
	private int releaseImageResId;
	private long lastRefreshTime;

	public LoadingLayout(Context context, PullToRefreshBase.IPullToRefreshConfig config) {
		this(context, config, false);
	}

	/**
	 * @param pullFromEnd true for a footer, pulled up: its arrows are the other way round
	 */
	LoadingLayout(Context context, PullToRefreshBase.IPullToRefreshConfig config, boolean pullFromEnd) {
		super(context);
		// 10 dip in pixels, e.g. 15 at density 1.5, used for the vertical padding and the gap
		// after the indicator.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

		FrameLayout indicator = new FrameLayout(context);
		headerImage = new ImageView(context);
		indicator.addView(headerImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// The spinner shares the arrow's frame and starts hidden; refreshing swaps the two.
		headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		headerProgress.setVisibility(GONE);
		indicator.addView(headerProgress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setGravity(Gravity.CENTER_HORIZONTAL);
		headerText = new TextView(context);
		headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		texts.addView(headerText);
		subHeaderText = new TextView(context);
		subHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		// Hidden until setRefreshTime gets a positive time.
		subHeaderText.setVisibility(GONE);
		texts.addView(subHeaderText);

		LinearLayout inner = new LinearLayout(context);
		inner.setOrientation(LinearLayout.HORIZONTAL);
		inner.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		indicatorParams.rightMargin = pad;
		inner.addView(indicator, indicatorParams);
		inner.addView(texts);
		addView(inner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setPadding(0, pad, 0, pad);

		// Without a config the labels stay null, which shows no text, and both image ids stay 0.
		if (config != null) {
			pullLabel = config.getPullLable();
			releaseLabel = config.getReleaseLable();
			refreshingLabel = config.getRefreshingLable();
			timePrefix = config.getTimePrefixString();
			headerText.setTextColor(config.getTextColor());
			subHeaderText.setTextColor(config.getTextColor());
			// A header shows the down arrow while pulling and the up arrow at release; a footer,
			// pulled up, the reverse.
			pullImageResId = pullFromEnd ? config.getUpImageResId() : config.getDownImageResId();
			releaseImageResId = pullFromEnd ? config.getDownImageResId() : config.getUpImageResId();
		}
		// Puts the new layout in the idle state, with the pull label and arrow.
		reset();
	}

	/** Idle state: pull text and arrow. */
	public void reset() {
		headerText.setText(pullLabel);
		setImage(pullImageResId);
		headerImage.setVisibility(VISIBLE);
		headerProgress.setVisibility(GONE);
	}

	/** Pulled, but not far enough yet. */
	public void pullToRefresh() {
		// Only the text and image change; visibility stays as reset left it.
		headerText.setText(pullLabel);
		setImage(pullImageResId);
	}

	/** Pulled far enough: letting go refreshes. */
	public void releaseToRefresh() {
		headerText.setText(releaseLabel);
		setImage(releaseImageResId);
	}

	public void refreshing() {
		headerText.setText(refreshingLabel);
		// INVISIBLE keeps the arrow's space, so the spinner in the same frame takes its place
		// without the text moving.
		headerImage.setVisibility(INVISIBLE);
		headerProgress.setVisibility(VISIBLE);
	}

	/**
	 * The label setters only store the text; it appears at the next state change.
	 */
	public void setPullLabel(String pullLabel) {
		this.pullLabel = pullLabel;
	}

	public void setReleaseLabel(String releaseLabel) {
		this.releaseLabel = releaseLabel;
	}

	public void setRefreshingLabel(String refreshingLabel) {
		this.refreshingLabel = refreshingLabel;
	}

	/** Time of the last successful refresh in ms, 0 if none yet. */
	public long getLastRefreshTime() {
		return lastRefreshTime;
	}

	public void setRefreshTime(long time) {
		lastRefreshTime = time;
		// 0 or a negative time hides the line, e.g. before the first refresh.
		if (time > 0) {
			// Formatted as "yyyy-MM-dd HH:mm" after the config's prefix.
			subHeaderText.setText(timePrefix + DateUtil.getTimeFormat(time, "yyyy-MM-dd HH:mm"));
			subHeaderText.setVisibility(VISIBLE);
		} else {
			subHeaderText.setVisibility(GONE);
		}
	}

	private void setImage(int resId) {
		// Id 0 clears the image instead of being passed to setImageResource.
		if (resId != 0) {
			headerImage.setImageResource(resId);
		} else {
			headerImage.setImageDrawable(null);
		}
	}
}
