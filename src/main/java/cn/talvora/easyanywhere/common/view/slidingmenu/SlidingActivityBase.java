/*
 * Lists the methods a SlidingMenu host provides: three ways to set the behind view, access to the
 * menu, and calls that toggle or show the content, the menu or the secondary menu.
 */
package cn.talvora.easyanywhere.common.view.slidingmenu;

import android.view.View;
import android.view.ViewGroup;

/**
 * Common contract of activities that host a {@link SlidingMenu}.
 */
public interface SlidingActivityBase {
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

	public void setBehindContentView(View view);

	public void setBehindContentView(int layoutResID);

	public SlidingMenu getSlidingMenu();

	public void toggle();

	public void showContent();

	public void showMenu();

	public void showSecondaryMenu();

	public void setSlidingActionBarEnabled(boolean b);
}
