/*
 * Robolectric tests of the message list, both as ActivityMsg and as ContentMsg in the main screen,
 * of the user centre's unread badge, of PushManager delivery and notification taps, and of
 * ActivityInit's routing of push extras and talvora links. Messages come from
 * NetManager.doGetUserMessageList, are stored in DBUserMessage, and a screen shows them 600 ms
 * after it opens; so tests wait on the stored count and then advance the clock. Push tests call
 * PushManager.push, read the one notification, send its contentIntent and follow the started
 * intents. setUp resets the server and PushManager's static fields, because they stay in place
 * across tests.
 */
package cn.talvora.easyanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import com.baidu.android.pushservice.PushManager;

import cn.talvora.easyanywhere.db.DBArea;
import cn.talvora.easyanywhere.db.DBUserMessage;
import cn.talvora.easyanywhere.model.UserCenterMessageItem;
import cn.talvora.easyanywhere.module.ActivityMain;
import cn.talvora.easyanywhere.module.discount.ActivityCouponDetail;
import cn.talvora.easyanywhere.module.discount.ActivityMerchantDetail;
import cn.talvora.easyanywhere.module.more.ActivityMoreCity;
import cn.talvora.easyanywhere.module.msg.ActivityMessageDetail;
import cn.talvora.easyanywhere.module.msg.ActivityMsg;
import cn.talvora.easyanywhere.module.msg.ContentMsg;
import cn.talvora.easyanywhere.module.recommend.ActivityRecommendDetail;
import cn.talvora.easyanywhere.module.usercenter.ContentUserCenter;
import cn.talvora.easyanywhere.service.NetManager;
import testserver.StubServer;

/**
 * Issue 11, messages and push: the message list reached from the user centre (its order, pull to refresh, clear
 * all, long-press delete, a row opening the detail and the user centre's unread count), the push stand-in and the
 * push receiver's notification and tap, and ActivityInit's routing of push extras and link URIs.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagePushTest {
	/**
	 * Intent extra keys the detail screens read for the item's type and id.
	 */
	private static final String EXTRA_TYPE = "cn.talvora.easyanywhere.model_item_type";
	private static final String EXTRA_ID = "cn.talvora.easyanywhere.model_item_id";
	/** user 1 of stubs/server/data.json has messages 3, 2 and the everybody's message 1 */
	private static final List<String> USER1_MESSAGES = Arrays.asList("会员提醒", "您收藏的优惠券", "欢迎使用");

	/**
	 * The application whose database, notifications and started activities the tests read.
	 */
	private Application mApp;

	@Before
	public void setUp() {
		StubServer.start();
		StubServer.reset();
		mApp = RuntimeEnvironment.getApplication();
		// PushManager's fields are static and would otherwise carry a working flag and tags from
		// an earlier test.
		PushManager.sWorking = false;
		PushManager.sTags.clear();
	}

	// ------------------------------------------------------------------ messages

	@Test
	public void aTappedRowTurnsReadOpensTheDetailAndTheUnreadCountFollows() throws Exception {
		login();
		ActivityController<ActivityMain> lMain = Robolectric.buildActivity(ActivityMain.class).setup();
		final TextView lBadge = openUserCentre(lMain.get());
		// The badge shows the unread count, which is 3 before any message is read.
		Screens.waitFor(() -> "3".equals(lBadge.getText().toString()));
		ActivityMsg lMsg = openMessages(lMain.get());
		// The main screen is paused while the message screen covers it, so its later resume reads
		// the count again.
		lMain.pause();
		assertEquals(USER1_MESSAGES, rows(lMsg));

		ListView lList = list(lMsg);
		View lRow = row(lList, "您收藏的优惠券");
		// The click uses the row's own position, so the right message is opened whatever the
		// order.
		lList.performItemClick(lRow, lList.getPositionForView(lRow), 0);
		Activity lDetail = Screens.open(Screens.nextStarted(lMsg));
		assertTrue(lDetail instanceof ActivityMessageDetail);
		String lShown = Screens.texts(lDetail.getWindow().getDecorView());
		assertTrue(lShown, lShown.contains("您收藏的优惠券") && lShown.contains("蜀香火锅锅底半价券本周末加送小吃。"));
		// read rows go after the unread ones, and stay read on the device
		assertEquals(Arrays.asList("会员提醒", "欢迎使用", "您收藏的优惠券"), rows(lMsg));
		// One read message leaves 2 unread, and the resumed badge shows the same 2.
		assertEquals(2, new DBUserMessage(mApp).getUnReadMsg(1));

		lDetail.finish();
		lMsg.finish();
		lMain.resume();
		Screens.waitFor(() -> "2".equals(lBadge.getText().toString()));
	}

	@Test
	public void pullToRefreshAddsTheNewMessagesAndTakesNoOtherScreensReply() throws Exception {
		login();
		ActivityMsg lMsg = Robolectric.buildActivity(ActivityMsg.class).setup().get();
		// the user centre's request (empty task flag) is answered only after this screen read the stored messages
		ShadowSystemClock.advanceBy(Duration.ofMillis(600));
		// The empty flag is the user centre's request; its reply must not be taken as this
		// screen's refresh.
		NetManager.doGetUserMessageList("");
		long lEnd = System.currentTimeMillis() + 15000;
		// The request runs off the main thread, so real time is polled for up to 15 s until the
		// three messages are stored; the extra sleep and looper run let the reply finish.
		while (new DBUserMessage(mApp).getCount() < 3 && System.currentTimeMillis() < lEnd) {
			Thread.sleep(20);
		}
		Thread.sleep(300);
		Screens.waitFor(() -> true);
		assertEquals(USER1_MESSAGES, rows(lMsg));

		addNewestMessage();
		pull(lMsg);
		// The pull fetches again, and the new message is shown first as the newest.
		Screens.waitFor(() -> rows(lMsg).size() == 4);
		assertEquals("周末活动", rows(lMsg).get(0));
	}

	@Test
	public void clearAllAsksFirstAndAnEmptyListSaysSo() throws Exception {
		login();
		// the start's request (ActivityInit) stores the messages
		NetManager.doGetUserMessageList("");
		Screens.waitFor(() -> new DBUserMessage(mApp).getCount() == 3);
		ActivityMsg lMsg = Robolectric.buildActivity(ActivityMsg.class).setup().get();
		Screens.advance(600);
		assertEquals(USER1_MESSAGES, rows(lMsg));

		lMsg.findViewById(R.id.sys_header_right_btn).performClick();
		AlertDialog lConfirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button cancels: all three rows remain.
		lConfirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screens.waitFor(() -> true);
		assertEquals(3, rows(lMsg).size());
		lMsg.findViewById(R.id.sys_header_right_btn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> true);
		assertEquals(0, rows(lMsg).size());
		assertEquals(View.VISIBLE, lMsg.findViewById(R.id.message_notmessage).getVisibility());
		// Clearing also empties user 1's stored messages, and the empty view is shown.
		assertEquals(0, new DBUserMessage(mApp).getRow(1).size());

		// nothing new on the server: the empty list says so
		pull(lMsg);
		Screens.waitFor(() -> "您目前没有消息".equals(ShadowToast.getTextOfLatestToast()));
		// The dialog record is reset, so the null check below proves the clear button opened no
		// new dialog.
		ShadowDialog.reset();
		lMsg.findViewById(R.id.sys_header_right_btn).performClick();
		assertEquals("你没有消息可清理", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void longPressDeletesThePressedMessageEvenWhenTheListChangedMeanwhile() throws Exception {
		login();
		// the start's request (ActivityInit) stores the messages
		NetManager.doGetUserMessageList("");
		Screens.waitFor(() -> new DBUserMessage(mApp).getCount() == 3);
		ActivityMsg lMsg = Robolectric.buildActivity(ActivityMsg.class).setup().get();
		Screens.advance(600);

		addNewestMessage();
		pull(lMsg);
		// the oldest row is long-pressed while the refresh is still on its way
		ListView lList = list(lMsg);
		// Position 3 is the oldest message before the refresh adds one. The delete is confirmed
		// after the refresh, when that message sits at a different position, and the assertions
		// show that the pressed message is still the one removed.
		lList.getOnItemLongClickListener().onItemLongClick(lList, null, 3, 0);
		Screens.waitFor(() -> rows(lMsg).size() == 4);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> true);
		assertEquals(Arrays.asList("周末活动", "会员提醒", "您收藏的优惠券"), rows(lMsg));
		List<String> lStored = new ArrayList<String>();
		for (UserCenterMessageItem lItem : new DBUserMessage(mApp).getRow(1)) {
			lStored.add(lItem.getTitle());
		}
		assertFalse(lStored.contains("欢迎使用"));
		// Three stored messages remain: four after the refresh, minus the deleted one.
		assertEquals(3, lStored.size());
	}

	@Test
	public void aHeldRowAsksToDeleteAndOpensNothing() throws Exception {
		login();
		NetManager.doGetUserMessageList("");
		Screens.waitFor(() -> new DBUserMessage(mApp).getCount() == 3);
		ActivityMsg lMsg = Robolectric.buildActivity(ActivityMsg.class).setup().get();
		Screens.advance(600);
		// hold presses long enough for a long press: the delete dialog shows, nothing opens, and
		// the message stays unread.
		hold(list(lMsg), "欢迎使用");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(Screens.nextStarted(lMsg));
		assertEquals(3, new DBUserMessage(mApp).getUnReadMsg(1));
	}

	@Test
	public void theMenusMessageListDeletesTheHeldMessageAndOpensNothing() throws Exception {
		login();
		NetManager.doGetUserMessageList("");
		Screens.waitFor(() -> new DBUserMessage(mApp).getCount() == 3);
		Thread.sleep(300);
		ActivityMain lMain = Robolectric.buildActivity(ActivityMain.class).setup().get();
		Screens.advance(300);
		// The message list is shown inside the main screen instead of its own activity.
		ActivityMain.switchRightFragment(new ContentMsg(), true);
		Screens.waitFor(() -> true);
		Screens.advance(600);
		assertEquals(USER1_MESSAGES, rows(lMain));
		// Started intents are cleared, so the null check covers only what the hold started.
		shadowOf(lMain).clearNextStartedActivities();
		hold(list(lMain), "欢迎使用");
		assertNull(Screens.nextStarted(lMain));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// the oldest row is long-pressed while a refresh is still on its way
		addNewestMessage();
		pull(lMain);
		list(lMain).getOnItemLongClickListener().onItemLongClick(list(lMain), null, 3, 0);
		Screens.waitFor(() -> rows(lMain).size() == 4);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> true);
		assertEquals(Arrays.asList("周末活动", "会员提醒", "您收藏的优惠券"), rows(lMain));
	}

	// ------------------------------------------------------------------ push

	@Test
	public void pushServiceKeepsTheCitysTagAndDeliversToIt() throws Exception {
		// The whole start is run from ActivityInit; the loop opens each started screen and takes
		// its first-run step, stopping at the city screen.
		Activity lScreen = Robolectric.buildActivity(ActivityInit.class).setup().get();
		Screens.waitFor(() -> new DBArea(mApp).getCount() > 0);
		Screens.advance(3000);
		Intent lNext;
		while ((lNext = Screens.nextStarted(lScreen)) != null) {
			lScreen = Screens.open(lNext);
			Screens.firstRunStep(lScreen);
			if (lScreen instanceof ActivityMoreCity) {
				break;
			}
		}
		String lCity = ApplicationTalvoRa.getInstance().getSettingAreaName();
		// The push service holds exactly one tag, the chosen city's name.
		assertEquals(Arrays.asList(lCity), new ArrayList<String>(PushManager.sTags));

		// A push for another city's tag is not delivered. In the delivered one, the part after "+"
		// is taken off both texts: "周末特惠+2" is shown as "周末特惠".
		assertFalse(PushManager.push(mApp, "另一个城市", "周末特惠+2", "全场8折+1001"));
		assertTrue(PushManager.push(mApp, lCity, "周末特惠+2", "蜀香火锅满100减30+1001"));
		Screens.waitFor(() -> true);
		Notification lShown = onlyNotification();
		assertEquals("周末特惠", lShown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("蜀香火锅满100减30", lShown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void pushTapOnAColdStartGoesThroughInitToTheDetailAndBackToMain() throws Exception {
		// Type 2 with id 1002 on a cold start goes through ActivityInit, which opens the merchant
		// detail with type 3 and id 1002.
		Intent lStarted = tapPush("新店开业+2", "京味烤鸭前门店+1002");
		assertEquals(ActivityInit.class.getName(), lStarted.getComponent().getClassName());
		Activity lInit = Screens.open(lStarted);
		Screens.advance(3000);
		Intent lDetail = Screens.nextStarted(lInit);
		assertEquals(ActivityMerchantDetail.class.getName(), lDetail.getComponent().getClassName());
		assertEquals(3, lDetail.getIntExtra(EXTRA_TYPE, 0));
		assertEquals(1002L, lDetail.getLongExtra(EXTRA_ID, 0));
		assertBackGoesToMain(lDetail);
	}

	@Test
	public void pushTapWhileRunningOpensTheCouponMerchantOrTopic() throws Exception {
		// the app is running: ActivityMain's onCreate has set this
		ApplicationTalvoRa.getInstance().setRunningBefore(true);
		Object[][] lCases = { { 1, 2001, ActivityCouponDetail.class }, { 2, 1003, ActivityMerchantDetail.class },
				{ 3, 8001, ActivityRecommendDetail.class } };
		for (Object[] lCase : lCases) {
			Intent lStarted = tapPush("优惠+" + lCase[0], "点击查看+" + lCase[1]);
			assertEquals(((Class<?>) lCase[2]).getName(), lStarted.getComponent().getClassName());
			long lId = ((Integer) lCase[1]).longValue();
			// A topic carries its id in "topicId"; coupons and merchants carry theirs in the id
			// extra.
			assertEquals(lId, (int) lCase[0] == 3 ? lStarted.getLongExtra("topicId", 0) : lStarted.getLongExtra(EXTRA_ID, 0));
			// Each opened detail stays open, so it accepted the extras it was given.
			assertFalse(Screens.open(lStarted).isFinishing());
		}
	}

	@Test
	public void aPushWithNoIdShowsItsTextAndItsTapOpensNoDetail() throws Exception {
		// cold start: the tap opens the app's normal start
		Intent lStarted = tapPush("公告+1", "系统维护通知");
		assertEquals("系统维护通知", onlyNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(ActivityInit.class.getName(), lStarted.getComponent().getClassName());
		// A content with no "+id" gives no push extras, so the start runs as usual and reaches
		// ActivityGuide.
		assertFalse(lStarted.hasExtra("pushtype"));
		Activity lInit = Screens.open(lStarted);
		Screens.advance(3000);
		assertEquals(ActivityGuide.class.getName(), Screens.nextStarted(lInit).getComponent().getClassName());

		// running: the tap opens nothing
		ApplicationTalvoRa.getInstance().setRunningBefore(true);
		// With the app running, tapping such a push starts nothing.
		assertNull(tapPush("公告+1", "系统维护通知"));
	}

	@Test
	public void aLinkOpensTheCouponMerchantOrTopicWithBackToMain() throws Exception {
		// Each case holds the link's type, its id, the expected screen and the type extra that
		// screen gets: coupons get 4, merchants 3, and topics use topicId instead.
		Object[][] lCases = { { 1, 2005L, ActivityCouponDetail.class, 4 }, { 2, 1001L, ActivityMerchantDetail.class, 3 },
				{ 3, 8001L, ActivityRecommendDetail.class, 0 } };
		for (Object[] lCase : lCases) {
			Intent lLink = new Intent(Intent.ACTION_VIEW,
					Uri.parse("talvora://easyanywhere?pushtype=" + lCase[0] + "&pushid=" + lCase[1]));
			// The link is aimed at ActivityInit, which reads pushtype and pushid from the URI's
			// query.
			lLink.setClass(mApp, ActivityInit.class);
			Activity lInit = Screens.open(lLink);
			Screens.advance(3000);
			Intent lDetail = Screens.nextStarted(lInit);
			assertEquals(((Class<?>) lCase[2]).getName(), lDetail.getComponent().getClassName());
			if ((int) lCase[0] == 3) {
				assertEquals(lCase[1], lDetail.getLongExtra("topicId", 0));
			} else {
				assertEquals(lCase[3], lDetail.getIntExtra(EXTRA_TYPE, 0));
				assertEquals(lCase[1], lDetail.getLongExtra(EXTRA_ID, 0));
			}
			assertBackGoesToMain(lDetail);
		}
	}

	// ------------------------------------------------------------------ helpers

	/** The state the login screen stores for user 1 of data.json. */
	private static void login() {
		ApplicationTalvoRa lApp = ApplicationTalvoRa.getInstance();
		lApp.setUserPhoneNum("13800138000");
		lApp.setUserToken("tk-zhangwei-0001");
		lApp.setUserGrade(3);
		// These fields are what the screens read as user 1 being logged in.
		lApp.setUserId(1);
		lApp.setUserName("张伟");
	}

	/** A new message for user 1 on the server, newer than the others. */
	private static void addNewestMessage() throws Exception {
		// The message gets a creation date later than the stored ones, so lists ordered newest
		// first show it at the top.
		StubServer.addMessage(new JSONObject().put("msg_id", 9).put("user", 1).put("title", "周末活动")
				.put("contents", "本周末全场8折。").put("creatdate", "2024-03-10 08:00"));
	}

	/** The user centre (menu "more", logged in); returns its unread badge. */
	private static TextView openUserCentre(ActivityMain aMain) {
		// the cover's delayed scroll step runs while the cover is still shown
		Screens.advance(300);
		// what the menu's "more" entry switches to (its double switch drops the content: Start issue)
		ActivityMain.switchRightFragment(new ContentUserCenter(), true);
		// The fragment is swapped in later, so the test waits until ContentUserCenter shows a
		// view.
		Screens.waitFor(() -> userCentre(aMain) != null);
		return (TextView) userCentre(aMain).findViewById(R.id.sys_header_right_message_num);
	}

	private static View userCentre(ActivityMain aMain) {
		Fragment lShown = aMain.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Null until the user centre is the fragment in content_frame.
		return lShown instanceof ContentUserCenter ? lShown.getView() : null;
	}

	/** The user centre's "消息" opens the message screen, which shows the stored messages after 600 ms. */
	private static ActivityMsg openMessages(ActivityMain aMain) {
		TextView lEntry = (TextView) userCentre(aMain).findViewById(R.id.sys_header_right_tv);
		assertEquals("消息", lEntry.getText().toString());
		// Started intents are cleared first, so the next one is the message screen.
		shadowOf(aMain).clearNextStartedActivities();
		lEntry.performClick();
		ActivityMsg lMsg = Screens.open(Screens.nextStarted(aMain));
		Screens.advance(600);
		return lMsg;
	}

	private static ListView list(Activity aMsg) {
		return (ListView) aMsg.findViewById(android.R.id.list);
	}

	/** The titles of the shown rows, top down. */
	private static List<String> rows(Activity aMsg) {
		ListView lList = list(aMsg);
		List<String> lTitles = new ArrayList<String>();
		for (int i = 0; i < lList.getAdapter().getCount(); i++) {
			Object lItem = lList.getAdapter().getItem(i);
			// Only message items are counted, so other adapter entries are left out.
			if (lItem instanceof UserCenterMessageItem) {
				lTitles.add(((UserCenterMessageItem) lItem).getTitle());
			}
		}
		return lTitles;
	}

	/** The shown row with this title. */
	private static View row(ListView aList, String aTitle) {
		// Only rows laid out on screen are searched; a title scrolled out of view fails with an
		// AssertionError.
		for (int i = 0; i < aList.getChildCount(); i++) {
			TextView lTitle = (TextView) aList.getChildAt(i).findViewById(R.id.message_title);
			if (lTitle != null && aTitle.equals(lTitle.getText().toString())) {
				return aList.getChildAt(i);
			}
		}
		throw new AssertionError(aTitle + " not shown");
	}

	/** A finger held on the row with this title past the long-press time, then lifted. */
	private static void hold(ListView aList, String aTitle) {
		View lRow = row(aList, aTitle);
		// The finger goes down at the middle of the row.
		float y = lRow.getTop() + lRow.getHeight() / 2f;
		long lDown = SystemClock.uptimeMillis();
		aList.dispatchTouchEvent(MotionEvent.obtain(lDown, lDown, MotionEvent.ACTION_DOWN, 100, y, 0));
		// The clock runs past the tap and long-press timeouts plus 100 ms, so the long press fires
		// before the finger lifts.
		Screens.advance(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
		aList.dispatchTouchEvent(MotionEvent.obtain(lDown, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, y, 0));
		Screens.waitFor(() -> true);
	}

	/** Pulls the list down past its header and lets go. */
	private static void pull(Activity aMsg) {
		View lPull = aMsg.findViewById(R.id.message_listview);
		long lNow = SystemClock.uptimeMillis();
		// The down is at y 10, the moves go from 60 to 900 in steps of 60, and the up is at 900,
		// all with the same time.
		lPull.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 900; y += 60) {
			lPull.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		lPull.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_UP, 100, 900, 0));
	}

	private Notification onlyNotification() {
		List<Notification> lAll = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		// Fails unless exactly one notification is shown.
		assertEquals(1, lAll.size());
		return lAll.get(0);
	}

	/** A push arrives (push service working, message for every device); the user taps its notification. */
	private Intent tapPush(String aTitle, String aContent) throws Exception {
		NotificationManager lManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// Earlier notifications are cancelled, so the only one left is this push's.
		lManager.cancelAll();
		PushManager.sWorking = true;
		// A null tag delivers to every device, and with sWorking set the push must report
		// delivery.
		assertTrue(PushManager.push(mApp, null, aTitle, aContent));
		Screens.waitFor(() -> true);
		shadowOf(mApp).clearNextStartedActivities();
		onlyNotification().contentIntent.send();
		Screens.waitFor(() -> true);
		// Returns what the tap started, or null when it started nothing.
		return shadowOf(mApp).getNextStartedActivity();
	}

	/** Opens the detail and leaves it with back: the main screen opens. */
	private static void assertBackGoesToMain(Intent aDetail) {
		Activity lDetail = Screens.open(aDetail);
		// Opened from a push or a link, a detail is flagged to go back to the main screen.
		assertTrue(aDetail.getBooleanExtra("isNeedBackToMain", false));
		lDetail.findViewById(R.id.sys_header_left_btn).performClick();
		Intent lNext;
		do {
			lNext = Screens.nextStarted(lDetail);
		} while (lNext != null && !ActivityMain.class.getName().equals(lNext.getComponent().getClassName()));
		assertTrue(lNext != null);
	}
}
