package cn.talvora.easyanywhere;

import android.os.Environment;

import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowEnvironment;

import cn.talvora.easyanywhere.common.utils.SDTool;

/**
 * The app's own Application for Robolectric runs: everything as it is, except that
 * - the device's SD card is mounted, in each test's own folder (SDTool keeps its folder for the whole process,
 *   so it is made anew for each test);
 * - ending the process (ApplicationTalvoRa.onTerminate calls System.exit, and Robolectric terminates the
 *   application after each test) only sets a flag, so that the test JVM goes on.
 */
public class TestApplicationTalvoRa extends ApplicationTalvoRa {
	public static boolean terminated;

	@Override
	public void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try {
			for (String lName : new String[] { "mSDTool", "SDCardAvailable", "SDCardRootDir" }) {
				Field lField = SDTool.class.getDeclaredField(lName);
				lField.setAccessible(true);
				lField.set(null, lName.equals("mSDTool") ? null : lName.equals("SDCardAvailable") ? false : "");
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		terminated = false;
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		terminated = true;
	}
}
