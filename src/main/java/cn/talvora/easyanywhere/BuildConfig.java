package cn.talvora.easyanywhere;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
