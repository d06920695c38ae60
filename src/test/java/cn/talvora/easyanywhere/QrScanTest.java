/*
 * Robolectric tests, with native graphics, that run the QR scanner against the stub server.
 * Preview frames are built as NV21 bytes around a ZXing-encoded QR code and passed in through the
 * shadow camera's preview callback, so the scanner's own decoding runs. Each result is read from a
 * toast, a started intent or the server's records. openScanner stores the controller, and close,
 * which also runs after every test, takes the scanner through pause, stop and destroy. The camera
 * and the media player are reached through their private fields by reflection.
 */
package cn.talvora.easyanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import cn.talvora.easyanywhere.common.utils.DesTool;
import cn.talvora.easyanywhere.module.ActivityMain;
import cn.talvora.easyanywhere.module.discount.ActivityMerchantDetail;
import cn.talvora.easyanywhere.module.quickmark.CaptureActivity;
import cn.talvora.easyanywhere.module.quickmark.camera.CameraManager;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterLogin;
import cn.talvora.easyanywhere.service.NetManager;

/**
 * Issue 12, QR scanning: the scanner reached from the menu and the cover, preview frames made from real QR
 * images fed through the camera's preview callback and decoded, and the four kinds of codes verified with the
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScanTest {
	/**
	 * Payloads are encrypted with this key before encoding. The success tests pass only if the
	 * scanner decrypts with the same key.
	 */
	private static final String KEY = "YOUR_DES_KEY";
	/**
	 * The toast expected for every refused code.
	 */
	private static final String UNLAWFUL = "非法扫描来源.";

	/**
	 * Set by openScanner and cleared by close, so a second call to close does nothing.
	 */
	private ActivityController<CaptureActivity> mController;

	@Before
	public void setUp() {
		testserver.StubServer.start();
		testserver.StubServer.reset();
		// Robolectric's MediaPlayer needs media info for each data source. This gives every source
		// default info, so the scanner's beep player can be prepared and started.
		ShadowMediaPlayer.setMediaInfoProvider(aSource -> new ShadowMediaPlayer.MediaInfo());
	}

	@Test
	public void menuAndCoverOpenTheScannerOnlyWhenLoggedIn() {
		ActivityMain lMain = Robolectric.buildActivity(ActivityMain.class).setup().get();
		Screens.waitFor(() -> lMain.findViewById(R.id.sys_header_right_btn) != null);
		lMain.findViewById(R.id.sys_header_right_btn).performClick();
		// Without a login the header button shows this toast and starts the login screen instead
		// of the scanner.
		assertEquals("你还未登录，请先登录！", ShadowToast.getTextOfLatestToast());
		assertEquals(ActivityUserCenterLogin.class.getName(), Screens.nextStarted(lMain).getComponent().getClassName());

		logIn();
		// After login, the left menu's QR entry shows the QR content, whose button starts the
		// scanner.
		lMain.findViewById(R.id.leftview_qrcode_button).performClick();
		Screens.waitFor(() -> lMain.findViewById(R.id.qrcord_button) != null);
		assertTrue(Screens.texts(lMain.findViewById(R.id.content_frame)).contains("二维码"));
		lMain.findViewById(R.id.qrcord_button).performClick();
		assertEquals(CaptureActivity.class.getName(), Screens.nextStarted(lMain).getComponent().getClassName());
	}

	@Test
	public void terminalLoginCodeIsDecodedFromThePreviewAndVerified() throws Exception {
		logIn();
		CaptureActivity lScan = openScanner();
		Camera lCamera = camera();
		assertTrue(shadowOf(lCamera).isPreviewing());
		// the viewfinder: the mask outside the frame, the frame's border, the blinking laser across its middle
		Rect lFrame = CameraManager.get().getFramingRect();
		Bitmap lDrawn = draw(lScan);
		// Pixel (2,2) lies outside the framing rect, so it must have the mask colour. The point 20
		// pixels above centre on the left edge is on the border and clear of the laser.
		assertEquals(color(lScan, R.color.quickmark_viewfinder_mask), lDrawn.getPixel(2, 2));
		assertEquals(color(lScan, R.color.quickmark_viewfinder_frame), lDrawn.getPixel(lFrame.left, lFrame.centerY() - 20));
		boolean lLaser = false;
		// The laser blinks, so the frame is redrawn up to eight times and one match of the laser
		// colour is enough.
		for (int i = 0; i < 8; i++) {
			lLaser |= draw(lScan).getPixel(lFrame.centerX(), lFrame.centerY()) == color(lScan, R.color.quickmark_viewfinder_laser);
		}
		assertTrue(lLaser);
		// a frame without a code, then one with the code the terminal shows
		shadowOf(lCamera).invokePreviewCallback(frame(lCamera, null));
		// An empty frame makes the decoder ask for the next frame while the scanner stays open.
		Screens.waitFor(() -> frameAsked());
		assertFalse(lScan.isFinishing());
		// Comma-separated fields whose first field picks the kind: 1 for terminal login, 2 coupon
		// print, 3 merchant, 4 game.
		shadowOf(lCamera).invokePreviewCallback(frame(lCamera, DesTool.encrypt(KEY, "1,王府井终端01,20261215120000")));
		Screens.waitFor(lScan::isFinishing);
		assertEquals("终端登录成功", ShadowToast.getTextOfLatestToast());
		Vibrator lVibrator = (Vibrator) lScan.getSystemService(Context.VIBRATOR_SERVICE);
		// A 200 ms vibration and a playing beep confirm the scan feedback.
		assertEquals(200, shadowOf(lVibrator).getMilliseconds());
		assertTrue(((MediaPlayer) field(lScan, "mediaPlayer")).isPlaying());
		List<Map<String, String>> lLogins = testserver.StubServer.getTerminalLogins();
		assertEquals(1, lLogins.size());
		assertEquals("王府井终端01", lLogins.get(0).get("terminalName"));
		assertEquals("1", lLogins.get(0).get("userId"));
		close();
		// Destroying the scanner must release the camera.
		assertTrue(shadowOf(lCamera).isReleased());
	}

	@Test
	public void couponCodeOfATerminalIsPrinted() throws Exception {
		assertEquals("优惠券打印成功", scan(DesTool.encrypt(KEY, "2,1001,2002,王府井终端01,20261215120000")));
	}

	@Test
	public void printAtATerminalWithoutPaperIsRefused() throws Exception {
		// The same coupon payload as above with another terminal, for which the server reports
		// that the paper has run out.
		assertEquals("终端机缺纸", scan(DesTool.encrypt(KEY, "2,1001,2002,西单终端03,20261215120000")));
	}

	@Test
	public void merchantCodeOpensTheMerchantInScanMode() throws Exception {
		logIn();
		CaptureActivity lScan = openScanner();
		shadowOf(camera()).invokePreviewCallback(frame(camera(), DesTool.encrypt(KEY, "3,1003")));
		Screens.waitFor(lScan::isFinishing);
		Intent lNext = Screens.nextStarted(lScan);
		assertEquals(ActivityMerchantDetail.class.getName(), lNext.getComponent().getClassName());
		// The type extra 2 is what opens the merchant detail screen in scan mode.
		assertEquals(2, lNext.getIntExtra("cn.talvora.easyanywhere.model_item_type", 0));
		assertEquals(1003L, lNext.getLongExtra("cn.talvora.easyanywhere.model_item_id", 0));
	}

	@Test
	public void gameLinkIsPlayedWithTheTextAfterTheQuestionMark() throws Exception {
		// Only the text after the question mark is decrypted. Kind 4 plays the game and ends with
		// the print toast.
		assertEquals("优惠券打印成功", scan("https://play.example/game?" + DesTool.encrypt(KEY, "4,6001,王府井终端01")));
	}

	@Test
	public void foreignAndUnknownCodesAreRefusedOnceAndCloseTheScanner() throws Exception {
		// The codes are plain text, an encrypted payload with a non-numeric kind and one with
		// unknown kind 9. Each must be refused with exactly one toast.
		for (String lText : new String[] { "WIFI:S:cafe;T:WPA;P:secret;;", DesTool.encrypt(KEY, "x,1"),
				DesTool.encrypt(KEY, "9,1") }) {
			// The toast count is reset so that it is checked per code.
			ShadowToast.reset();
			assertEquals(UNLAWFUL, scan(lText));
			assertEquals(1, ShadowToast.shownToastCount());
		}
	}

	@Test
	public void scannerClosesOnExitBackAndIdleButNotOnOtherScreensReplies() throws Exception {
		logIn();
		CaptureActivity lScan = openScanner();
		// the user centre asks for messages with the empty task flag; its reply reaches the scanner too
		final AtomicBoolean lReplied = new AtomicBoolean();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context aContext, Intent aIntent) {
				// compareAndSet only moves from false, so once the 1030 reply has been seen the
				// flag stays true.
				lReplied.compareAndSet(false, aIntent.getIntExtra("RECEIVE_FLAG", 0) == 1030);
			}
		}, new IntentFilter("cn.talvora.easyanywhere.broadcast_action"));
		NetManager.doGetUserMessageList("");
		Screens.waitFor(lReplied::get);
		// The scanner ignores that reply, and it still closes after five idle minutes.
		assertFalse(lScan.isFinishing());
		Screens.advance(5 * 60 * 1000L);
		assertTrue(lScan.isFinishing());
		close();

		lScan = openScanner();
		lScan.findViewById(R.id.exit).performClick();
		assertTrue(lScan.isFinishing());
		close();

		lScan = openScanner();
		lScan.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(lScan.isFinishing());
	}

	/** Logged in, opens the scanner, shows it a code of aText and gives the toast it ends with. */
	private String scan(String aText) throws Exception {
		logIn();
		CaptureActivity lScan = openScanner();
		shadowOf(camera()).invokePreviewCallback(frame(camera(), aText));
		Screens.waitFor(lScan::isFinishing);
		// close runs before the toast is read, and the scan's toast is still the latest one.
		close();
		return ShadowToast.getTextOfLatestToast();
	}

	private void logIn() {
		ApplicationTalvoRa lApp = ApplicationTalvoRa.getInstance();
		lApp.setUserPhoneNum("13800138000");
		lApp.setUserToken("tk-zhangwei-0001");
		lApp.setUserGrade(3);
		lApp.setUserId(1L);
	}

	/** Opens the scanner as its starters do and lets the preview surface come up. */
	private CaptureActivity openScanner() {
		// An Intent with no extras, as the scanner's starters use.
		mController = Robolectric.buildActivity(CaptureActivity.class, new Intent()).setup();
		CaptureActivity lScan = mController.get();
		SurfaceHolder lHolder = ((SurfaceView) lScan.findViewById(R.id.tool_quickmark_preview_view)).getHolder();
		// Robolectric's fake holder does not call surfaceCreated itself, so each registered
		// callback is called here, and that is what opens the camera and starts the preview.
		for (SurfaceHolder.Callback lCallback : ((ShadowSurfaceView.FakeSurfaceHolder) lHolder).getCallbacks()) {
			lCallback.surfaceCreated(lHolder);
		}
		Screens.waitFor(() -> true);
		return lScan;
	}

	@After
	public void close() {
		if (mController != null) {
			// The full lifecycle, so the camera is released between scans and the next openScanner
			// starts fresh.
			mController.pause().stop().destroy();
			mController = null;
		}
	}

	/** The camera the scanner's CameraManager drives. */
	private static Camera camera() throws Exception {
		// CameraManager is reached through CameraManager.get(), and its private "camera" field is
		// the one the shadow previews.
		return (Camera) field(CameraManager.get(), "camera");
	}

	/** Whether the decoder has asked the camera for its next preview frame. */
	private static boolean frameAsked() {
		try {
			return field(CameraManager.get(), "previewHandler") != null;
		} catch (Exception e) {
			// The lambda passed to waitFor cannot throw a checked exception, so a reflection
			// failure is turned into an AssertionError.
			throw new AssertionError(e);
		}
	}

	/** The devices (camera, media player) are reached through the fields that hold them. */
	private static Object field(Object aOwner, String aName) throws Exception {
		// getDeclaredField searches only the runtime class, so a field declared in a superclass
		// would not be found.
		Field lField = aOwner.getClass().getDeclaredField(aName);
		lField.setAccessible(true);
		return lField.get(aOwner);
	}

	/** An NV21 preview frame of the camera's preview size, grey, with a QR code of aText in its middle. */
	private static byte[] frame(Camera aCamera, String aText) throws Exception {
		Camera.Size lSize = aCamera.getParameters().getPreviewSize();
		// NV21 holds width*height luma bytes followed by half as many chroma bytes. For example,
		// 640x480 gives 307200 + 153600 = 460800.
		byte[] lData = new byte[lSize.width * lSize.height * 3 / 2];
		// 128 gives mid-grey luma and neutral chroma everywhere.
		Arrays.fill(lData, (byte) 128);
		if (aText != null) {
			// 130x130 with UTF-8, so that the Chinese payloads survive the round trip through the
			// code.
			BitMatrix lCode = new QRCodeWriter().encode(aText, BarcodeFormat.QR_CODE, 130, 130,
					Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
			// Centres the code, which assumes the preview is at least 130 pixels in each
			// direction.
			int lLeft = (lSize.width - lCode.getWidth()) / 2, lTop = (lSize.height - lCode.getHeight()) / 2;
			for (int y = 0; y < lCode.getHeight(); y++) {
				for (int x = 0; x < lCode.getWidth(); x++) {
					// Only the luma plane is written, at row*width+column: 0 for dark modules and
					// 255 for light ones.
					lData[(lTop + y) * lSize.width + lLeft + x] = (byte) (lCode.get(x, y) ? 0 : 255);
				}
			}
		}
		return lData;
	}

	private static int color(CaptureActivity aScan, int aId) {
		return aScan.getResources().getColor(aId);
	}

	private static Bitmap draw(CaptureActivity aScan) {
		android.view.View lView = aScan.findViewById(R.id.tool_quickmark_viewfinder_view);
		// The view must already be laid out, because createBitmap rejects a width or height of
		// zero.
		Bitmap lBitmap = Bitmap.createBitmap(lView.getWidth(), lView.getHeight(), Bitmap.Config.ARGB_8888);
		lView.draw(new Canvas(lBitmap));
		return lBitmap;
	}
}
