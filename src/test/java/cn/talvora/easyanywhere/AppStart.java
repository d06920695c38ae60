/*
 * Walks the launch sequence one started screen at a time. Each loop turn opens the intent the
 * current screen started, records it with show and lets Screens.firstRunStep act on it, until a
 * screen starts nothing. lBelow tracks the screen under the last one, so the final state can still
 * be recorded if the last screen closes itself.
 */
package cn.talvora.easyanywhere;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): starts the server stand-in, launches ActivityInit with the app's own Application,
 * lets its delayed start fire and follows each started screen to the one a user sees (first run: the guide's
 * next button, the first city), printing each screen's class and texts and saving a PNG of it under
 * target/screens/. Not a test of its own: it runs only when asked with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	/**
	 * Counts the screens shown, giving each saved PNG an order prefix such as 1-ActivityInit.png.
	 */
	private int mCount;

	@Test
	public void start() throws Exception {
		testserver.StubServer.start();
		Activity lScreen = Robolectric.buildActivity(ActivityInit.class).setup().get();
		show(lScreen);
		Screens.advance(3000);
		Intent lNext;
		Activity lBelow = null;
		while ((lNext = Screens.nextStarted(lScreen)) != null) {
			lBelow = lScreen;
			lScreen = Screens.open(lNext);
			show(lScreen);
			Screens.firstRunStep(lScreen);
		}
		// the welcome picture closes after 3 s, showing the main screen and the update offer of the start
		Screens.advance(3000);
		// A finishing last screen is no longer what a user sees, so the one below it is recorded,
		// along with the latest dialog if it is still showing.
		if (lScreen.isFinishing() && lBelow != null) {
			show(lBelow);
			Dialog lDialog = ShadowDialog.getLatestDialog();
			if (lDialog != null && lDialog.isShowing()) {
				System.out.println("==== dialog\n" + Screens.texts(lDialog.getWindow().getDecorView()));
			}
		}
	}

	private void show(Activity aScreen) throws Exception {
		Screens.waitFor(() -> true);
		System.out.println("==== " + aScreen.getClass().getName());
		System.out.println(Screens.texts(aScreen.getWindow().getDecorView()));
		File lFile = new File("target/screens/" + (++mCount) + "-" + aScreen.getClass().getSimpleName() + ".png");
		Screens.savePng(aScreen, lFile);
		System.out.println("(" + lFile + ")");
	}
}
