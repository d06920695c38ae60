/*
 * Same shape as the plain refresh config, but its labels and time prefix are worded for a sync
 * action. The arrows, black text colour and pull-down mode are identical. Callers share one object
 * from getInstance, and every getter returns a constant, so nothing here changes after creation.
 */
package cn.talvora.easyanywhere.listeners;

import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.view.pull_refresh_views.PullToRefreshBase;

/**
 * 下拉同步配置单例.
 */
public class PullToRefreshConfigEx implements PullToRefreshBase.IPullToRefreshConfig
{

	private static PullToRefreshConfigEx instance = null;

	private PullToRefreshConfigEx()
	{
	}

	public static PullToRefreshConfigEx getInstance()
	{
		// Built lazily on the first call and reused afterwards, so all views configured with it
		// share the object.
		if (instance == null)
		{
			instance = new PullToRefreshConfigEx();
		}
		return instance;
	}

	@Override
	public String getPullLable()
	{
		return "下拉同步";
	}

	@Override
	public String getReleaseLable()
	{
		return "松开同步";
	}

	@Override
	public String getRefreshingLable()
	{
		return "正在同步...";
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

	@Override
	public PullToRefreshBase.RefreshType getPullMode()
	{
		return PullToRefreshBase.RefreshType.PULL_DOWN_TO_REFRESH;
	}

	@Override
	public String getTimePrefixString()
	{
		// Only these texts separate this class from the other two configs.
		return "最后同步时间:";
	}

}
