/*
 * Runs as the Application in Robolectric tests and, before handing over to
 * ApplicationTalvoRa.onCreate, clears static singletons by reflection so one test's state cannot
 * reach the next; onTerminate is replaced so it only records the call.
 */
package cn.talvora.easyanywhere;

import android.os.Environment;

import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowEnvironment;

import com.baidu.android.pushservice.PushManager;

import cn.talvora.easyanywhere.common.utils.SDTool;
import cn.talvora.easyanywhere.module.Data;
import cn.talvora.easyanywhere.module.LoadingDialog;

/**
 * The app's own Application for Robolectric runs: everything as it is, except that
 * - each test is a new process: the process-wide SDTool, Data and LoadingDialog are made anew, and the SD card is
 *   mounted, in the test's own folder; the push stand-in holds no tags of an earlier test;
 * - ending the process (ApplicationTalvoRa.onTerminate calls System.exit, and Robolectric terminates the
 *   application after each test) only sets a flag, so that the test JVM goes on.
 */
public class TestApplicationTalvoRa extends ApplicationTalvoRa {
	/**
	 * Static, so it outlives the application object; set by onTerminate and cleared again by each
	 * onCreate.
	 */
	public static boolean terminated;

	@Override
	public void onCreate() {
		// Set before the singletons are reset and before super.onCreate, so everything created
		// from here on finds the card mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try {
			// (the card stays mounted, so the new SDTool sets its folder anew)
			Field lTool = SDTool.class.getDeclaredField("mSDTool");
			lTool.setAccessible(true);
			// The field is static, so the target passed to set is null.
			lTool.set(null, null);
			Field lData = ApplicationTalvoRa.class.getDeclaredField("mData");
			lData.setAccessible(true);
			// Replaced with a fresh Data rather than nulled, so the field is never null while
			// super.onCreate runs.
			lData.set(null, new Data());
			Field lDialog = LoadingDialog.class.getDeclaredField("instance");
			lDialog.setAccessible(true);
			lDialog.set(null, null);
		} catch (ReflectiveOperationException e) {
			// A renamed or missing field fails every test here at start-up, instead of silently
			// leaving old state in place.
			throw new AssertionError(e);
		}
		PushManager.sTags.clear();
		terminated = false;
		// Runs last, so the app's own start-up works on the freshly reset singletons and the
		// cleared tag set.
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		terminated = true;
	}
}
