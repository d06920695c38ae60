/*
 * Two smoke tests under Robolectric. The first reads every activity declared for the package,
 * builds each with setup and the extras its starters pass, and gathers failures instead of
 * stopping at the first, so one run names every screen that cannot open. The second registers a
 * BroadcastTalvoRa on a created ActivityWelcome, fires NetManager.doUpdateApp with task flag t1
 * and checks the reply that reaches its handler.
 */
package cn.talvora.easyanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import cn.talvora.easyanywhere.model.SingleMapItem;
import cn.talvora.easyanywhere.model.VersionItem;
import cn.talvora.easyanywhere.module.BroadcastTalvoRa;
import cn.talvora.easyanywhere.service.NetManager;

/** The Build issue: every screen of the manifest opens, and a NetManager reply reaches its screen's broadcast. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {

	@Test
	public void everyActivityOfTheManifestOpens() throws Exception {
		ActivityInfo[] lActivities = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo("cn.talvora.easyanywhere", PackageManager.GET_ACTIVITIES).activities;
		// Guards against a vacuous pass: with no activities read, the loop would check nothing.
		assertTrue(lActivities.length > 40);
		// the scanner's beep plays through Robolectric's media player
		ShadowMediaPlayer.setMediaInfoProvider(aSource -> new ShadowMediaPlayer.MediaInfo());
		List<String> lFailed = new ArrayList<String>();
		for (ActivityInfo lInfo : lActivities) {
			Intent lIntent = new Intent().setClassName(RuntimeEnvironment.getApplication(), lInfo.name);
			// the extras these screens' starters always give
			if (lInfo.name.endsWith("ActivityMerchantCouponSub")) {
				lIntent.putExtra("couponId", 1L);
			} else if (lInfo.name.endsWith("ActivityRecommendUrl")) {
				lIntent.putExtra("url", "about:blank");
			} else if (lInfo.name.endsWith("SingleMap") || lInfo.name.endsWith("ErrorMap")) {
				lIntent.putExtra("cn.talvora.easyanywhere.model_item_data", new SingleMapItem());
			}
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> lClass = (Class<? extends Activity>) Class.forName(lInfo.name);
				assertNotNull(Robolectric.buildActivity(lClass, lIntent).setup().get().getWindow().getDecorView());
			} catch (Throwable e) {
				e.printStackTrace();
				lFailed.add(lInfo.name + ": " + e);
			}
		}
		// Comparing with an empty list makes the failure message list every failed class with its
		// error.
		assertEquals(new ArrayList<String>(), lFailed);
	}

	@Test
	public void aNetManagerReplyReachesItsScreenAsABroadcast() {
		testserver.StubServer.start();
		final List<Message> lReceived = new ArrayList<Message>();
		Activity lScreen = Robolectric.buildActivity(ActivityWelcome.class).create().get();
		new BroadcastTalvoRa(lScreen, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message aMsg) {
				// (replies to other screens' requests, still on their way, are not this one)
				if ("t1".equals(aMsg.getData().getString("taskFlag"))) {
					// The looper recycles a message once handleMessage returns, so a copy is kept
					// for the checks after waitFor.
					lReceived.add(Message.obtain(aMsg));
				}
				return true;
			}
		})).register();
		NetManager.doUpdateApp("t1");
		Screens.waitFor(() -> !lReceived.isEmpty());
		Message lMsg = lReceived.get(0);
		assertEquals(1028, lMsg.what);
		assertEquals(0, lMsg.getData().getInt("returnCode"));
		// The reply's item must be a VersionItem; any other class fails here with a
		// ClassCastException.
		assertEquals(48, ((VersionItem) lMsg.getData().getSerializable("item")).mVersionCode);
	}
}
