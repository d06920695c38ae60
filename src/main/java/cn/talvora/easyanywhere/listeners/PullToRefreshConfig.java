/*
 * Supplies the fixed labels, black text colour, arrow drawables and pull-down mode that a
 * PullToRefreshBase view reads through IPullToRefreshConfig for an ordinary refresh gesture.
 * Callers share one object obtained from getInstance. Every getter returns a constant, so the
 * object holds no state beyond its own reference.
 */
package cn.talvora.easyanywhere.listeners;

import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.view.pull_refresh_views.PullToRefreshBase;

/**
 * 下拉刷新配置单例.
 */
public class PullToRefreshConfig implements PullToRefreshBase.IPullToRefreshConfig
{

	private static PullToRefreshConfig instance = null;

	private PullToRefreshConfig()
	{
	}

	public static PullToRefreshConfig getInstance()
	{
		// The object is built only on the first call, and every later call returns that same
		// object.
		if (instance == null)
		{
			instance = new PullToRefreshConfig();
		}
		return instance;
	}

	@Override
	public String getPullLable()
	{
		return "下拉刷新";
	}

	@Override
	public String getReleaseLable()
	{
		return "松开刷新";
	}

	@Override
	public String getRefreshingLable()
	{
		return "正在刷新...";
	}

	@Override
	public int getTextColor()
	{
		return android.graphics.Color.BLACK;
	}
	
	@Override
	public int getUpImageResId()
	{
		return R.drawable.pulltorefresh_up_arrow;
	}

	@Override
	public int getDownImageResId()
	{
		return R.drawable.pulltorefresh_down_arrow;
	}

	/**
	 * The same direction is used by the sync and use configs, so all three differ only in their
	 * texts.
	 */
	@Override
	public PullToRefreshBase.RefreshType getPullMode()
	{
		return PullToRefreshBase.RefreshType.PULL_DOWN_TO_REFRESH;
	}

	@Override
	public String getTimePrefixString()
	{
		return "最后刷新时间:";
	}

}
