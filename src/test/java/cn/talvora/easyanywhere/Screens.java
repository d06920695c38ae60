/*
 * Static helpers shared by the Robolectric tests. waitFor is the one most calls go through: it
 * idles the main looper in real time, so work posted from background request threads runs, and it
 * checks a condition between passes. advance moves the looper's clock for delayed work.
 * nextStarted and open follow the intents that screens fire. texts, find and savePng read or draw
 * what a screen currently shows.
 */
package cn.talvora.easyanywhere;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import cn.talvora.easyanywhere.module.more.ActivityMoreCity;

/** Test helpers: run the main looper, follow started screens, read and draw what a screen shows. */
public final class Screens {

	private Screens() {
	}

	/** Runs the main looper until the condition holds (background requests answer meanwhile). */
	public static void waitFor(BooleanSupplier aCondition) {
		// The 15 s limit is measured on the wall clock, not the looper's clock, because the
		// replies it waits for come from real threads.
		long lEnd = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// The condition is checked after every idle pass, so waitFor(() -> true) amounts to
			// exactly one pass of the looper.
			if (aCondition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > lEnd) {
				throw new AssertionError("condition not reached in 15 s");
			}
			try {
				// The 20 ms sleep gives background threads time to post their results before the
				// next idle pass.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the main looper's clock run on, firing delayed work. */
	public static void advance(long aMillis) {
		// Used for posted delays; for example, advance(3000) fires ActivityInit's routing.
		ShadowLooper.idleMainLooper(aMillis, TimeUnit.MILLISECONDS);
	}

	/** The next activity the given one started, or null. */
	public static Intent nextStarted(Activity aFrom) {
		// getNextStartedActivity removes the intent it returns, so repeated calls walk through
		// started screens in order, returning null at the end.
		return shadowOf(aFrom).getNextStartedActivity();
	}

	/** Creates and resumes the activity that the intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent aIntent) {
		try {
			// The activity class comes from the intent's component name; an unknown name fails the
			// test with an AssertionError.
			Class<T> lClass = (Class<T>) Class.forName(aIntent.getComponent().getClassName());
			return Robolectric.buildActivity(lClass, aIntent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Takes a user's step of the first run on the screen: the guide's next button, or the city list's first city. */
	public static void firstRunStep(Activity aScreen) {
		// Any screen other than the guide or the city list is left untouched.
		if (aScreen instanceof ActivityGuide) {
			aScreen.findViewById(R.id.act_guide_button).performClick();
		} else if (aScreen instanceof ActivityMoreCity) {
			final ListView lCities = (ListView) aScreen.findViewById(R.id.act_more_area_city_lv);
			// The city list fills its adapter asynchronously, so the click waits until at least
			// one city is in it.
			waitFor(() -> lCities.getAdapter() != null && lCities.getAdapter().getCount() > 0);
			lCities.performItemClick(null, 0, 0);
		}
	}

	/** The visible texts of a view tree, one a line. */
	public static String texts(View aView) {
		StringBuilder lOut = new StringBuilder();
		collect(aView, lOut);
		return lOut.toString();
	}

	private static void collect(View aView, StringBuilder aOut) {
		// An invisible or gone view is skipped together with all its children.
		if (aView.getVisibility() != View.VISIBLE) {
			return;
		}
		if (aView instanceof TextView) {
			CharSequence lText = ((TextView) aView).getText();
			// Texts are trimmed and blank ones dropped, so a check such as "a\nb" means two
			// adjacent non-empty texts in tree order.
			if (lText != null && lText.toString().trim().length() > 0) {
				aOut.append(lText.toString().trim()).append('\n');
			}
		}
		if (aView instanceof ViewGroup) {
			ViewGroup lGroup = (ViewGroup) aView;
			for (int i = 0; i < lGroup.getChildCount(); i++) {
				collect(lGroup.getChildAt(i), aOut);
			}
		}
	}

	/** The first view of the tree (depth first) whose text is the given one, or null. */
	public static View find(View aView, String aText) {
		// The match is exact and untrimmed, unlike texts.
		if (aView instanceof TextView && aText.equals(((TextView) aView).getText().toString())) {
			return aView;
		}
		if (aView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++) {
				View lFound = find(((ViewGroup) aView).getChildAt(i), aText);
				if (lFound != null) {
					return lFound;
				}
			}
		}
		return null;
	}

	/** Draws the activity's window into a PNG file (needs GraphicsMode NATIVE on the test class). */
	public static void savePng(Activity aActivity, File aFile) throws Exception {
		View lView = aActivity.getWindow().getDecorView();
		// Both sizes are at least 1, because createBitmap rejects a zero size, which a view that
		// has not been laid out would give.
		Bitmap lBitmap = Bitmap.createBitmap(Math.max(1, lView.getWidth()), Math.max(1, lView.getHeight()),
				Bitmap.Config.ARGB_8888);
		lView.draw(new Canvas(lBitmap));
		// mkdirs creates missing folders so the output path does not have to exist beforehand.
		aFile.getParentFile().mkdirs();
		FileOutputStream lOut = new FileOutputStream(aFile);
		lBitmap.compress(Bitmap.CompressFormat.PNG, 100, lOut);
		lOut.close();
	}
}
