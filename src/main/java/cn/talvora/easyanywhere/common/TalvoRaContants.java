package cn.talvora.easyanywhere.common;

import cn.talvora.easyanywhere.BuildConfig;

/**
 * Constants shared by the classes that implement this interface.
 */
public interface TalvoRaContants {
	/** Passed to LogControl.setLogType: true prints every log level, false only warnings and errors. */
	boolean LOG_TYPE = BuildConfig.DEBUG;
}
