package cn.talvora.easyanywhere;

/**
 * The app's own Application for Robolectric runs: everything as it is, except that ending the process
 * (ApplicationTalvoRa.onTerminate calls System.exit, and Robolectric terminates the application after each
 * test) only sets a flag, so that the test JVM goes on.
 */
public class TestApplicationTalvoRa extends ApplicationTalvoRa {
	public static boolean terminated;

	@Override
	public void onTerminate() {
		terminated = true;
	}
}
