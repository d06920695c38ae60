/*
 * Same shape as the plain refresh config, but its labels and time prefix are worded for a use
 * action instead of a refresh. The arrows, black text colour and pull-down mode are identical.
 * Callers share one object from getInstance, and every getter returns a constant, so the object
 * holds no changing state.
 */
package cn.talvora.easyanywhere.listeners;

import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.view.pull_refresh_views.PullToRefreshBase;

/***
 * 下拉使用配置单例
 */
public class PullToRefreshUseConfig implements PullToRefreshBase.IPullToRefreshConfig
{

	private static PullToRefreshUseConfig instance = null;

	private PullToRefreshUseConfig()
	{
	}

	public static PullToRefreshUseConfig getInstance()
	{
		// Created on the first request and returned unchanged on every later call.
		if (instance == null)
		{
			instance = new PullToRefreshUseConfig();
		}
		return instance;
	}

	@Override
	public String getPullLable()
	{
		return "下拉使用";
	}

	@Override
	public String getReleaseLable()
	{
		return "松开使用";
	}

	@Override
	public String getRefreshingLable()
	{
		return "正在使用...";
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
		return "最后使用时间:";
	}

}
