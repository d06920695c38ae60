/*
 * Scans a QR code with the camera, turns the decoded text into one of several server requests,
 * then reports the server's answer and closes. The camera opens only once the preview surface
 * exists: onResume either opens it directly or registers this class as the surface callback so
 * surfaceCreated opens it later, and onPause stops the decode handler and closes the camera
 * driver. A decoded result arrives through handleDecode, which beeps, vibrates and hands the text
 * to dealResultCode. That method decrypts and splits the payload, picks a request by its first
 * field and stores a task flag, which handleMessage later uses to match the reply before showing a
 * message and finishing.
 */
package cn.talvora.easyanywhere.module.quickmark;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.DesTool;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.module.ActivityBase;
import cn.talvora.easyanywhere.module.discount.ActivityMerchantDetail;
import cn.talvora.easyanywhere.module.quickmark.camera.CameraManager;
import cn.talvora.easyanywhere.module.quickmark.decoding.CaptureActivityHandler;
import cn.talvora.easyanywhere.module.quickmark.decoding.InactivityTimer;
import cn.talvora.easyanywhere.module.quickmark.view.ViewfinderView;
import cn.talvora.easyanywhere.service.NetManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.Vector;

public class CaptureActivity extends ActivityBase implements SurfaceHolder.Callback {

    private static final String TAG = "CaptureActivity";
    /**
     * Null whenever no decode loop runs: initCamera creates it only after the camera opens, and
     * onPause clears it after stopping it.
     */
    private CaptureActivityHandler handler;
    private ViewfinderView viewfinderView;
    /**
     * True while the preview surface exists; surfaceCreated sets it and surfaceDestroyed clears
     * it, and onResume uses it to choose between opening the camera now or waiting for the
     * callback.
     */
    private boolean hasSurface;
    /**
     * Both fields are reset to null on every resume and nothing else assigns them, so
     * CaptureActivityHandler always receives null for formats and character set.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    /**
     * Recomputed on each resume from the ringer mode; when false, the player is neither created
     * nor started.
     */
    private boolean playBeep;
    /**
     * Applied to both the left and right channels, on MediaPlayer's 0 to 1 scale.
     */
    private static final float BEEP_VOLUME = 0.10f;
    private boolean vibrate;
    /**
     * Vibration length in milliseconds, passed to Vibrator.vibrate.
     */
    private static final long VIBRATE_DURATION = 200L;

    /**
     * Written only by the type-2 branch of dealResultCode and then passed on to
     * initQuickMarkCoupon.
     */
    private int merchantId;
    private int couponId;
    /**
     * Created on the first decode and reused for later ones.
     */
    private DesTool desTool = null;
    /**
     * Passed to DesTool.decrypt for every scanned payload.
     */
    private final String key = "YOUR_DES_KEY";
    /**
     * Empty until a request is sent; each request stores the current time in milliseconds as text
     * and sends it along, and handleMessage drops any reply whose taskFlag differs.
     */
    private String mTaskFlag = "";

    /**
     * Rewinds the beep so it can be played again.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is set before the content view is installed, so the layout is built
        // for the full screen.
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tool_quickmark_scan);

        // Must run before initCamera or onPause call CameraManager.get().
        CameraManager.init(getApplication());

        viewfinderView = (ViewfinderView) findViewById(R.id.tool_quickmark_viewfinder_view);

        // Starts false so the first onResume registers the surface callback instead of opening the
        // camera on a surface that does not exist yet.
        hasSurface = false;
        // Owned by this activity: handleDecode reports activity to it and onDestroy shuts it down.
        inactivityTimer = new InactivityTimer(this);

        Button exit = (Button) findViewById(R.id.exit);
        exit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected void onResume() {

        super.onResume();

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.tool_quickmark_preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // If the surface survived a pause, the camera can reopen at once; otherwise surfaceCreated
        // will open it.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            // Push buffers were required for camera preview on older platform versions and are
            // ignored on newer ones.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        decodeFormats = null;
        characterSet = null;

        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Silent and vibrate modes both turn the beep off, while vibrate below is still set true
        // in every mode.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        // Does nothing when the beep is off or a player already exists from an earlier resume.
        initBeepSound();
        vibrate = true;
    }

    protected void onPause() {
        super.onPause();
        // The decode loop is stopped before the camera closes, and the field is nulled so
        // initCamera builds a fresh handler on the next resume.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        CameraManager.get().closeDriver();
    }

    protected void onDestroy() {
        // The player exists only if initBeepSound created and prepared it, so it is released only
        // when non-null.
        inactivityTimer.shutdown();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean flag;

        // Back finishes the scanner at once and consumes the event; every other key goes to the
        // base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            finish();
            flag = true;

        } else {
            flag = super.onKeyDown(keyCode, event);
        }

        return flag;
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        // Both an IOException and a RuntimeException while opening the camera show a "failed to
        // open camera" toast and finish without creating a handler.
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            showToast("打开相机失败");
            finish();
            return;
        } catch (RuntimeException e) {
            showToast("打开相机失败");
            finish();
            return;
        }
        // Reusing an existing handler keeps a repeated surface or resume callback from starting a
        // second decode loop.
        if (handler == null) {
            handler = new CaptureActivityHandler(this, decodeFormats,
                    characterSet);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // Opens the camera once per surface lifetime even if this callback fires again.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so the next onResume waits for a new surface instead of using a destroyed one.
        hasSurface = false;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    /**
     * Returns null after onPause or when the camera failed to open.
     */
    public Handler getHandler() {
        return handler;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    /**
     * Each successful decode resets the inactivity timer, gives audible and tactile feedback, then
     * processes only the decoded text.
     */
    public void handleDecode(Result rawResult, Bitmap barcode) {

        inactivityTimer.onActivity();
        playBeepSoundAndVibrate();
        dealResultCode(rawResult.getText());

    }

    private void initBeepSound() {
        // The player is built once; if the ringer was silent on the first resume and normal on a
        // later one, that later resume creates it.
        if (playBeep && mediaPlayer == null) {

            // Makes the volume keys adjust the music stream, the same stream the player uses.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            // A raw resource sits inside the package file, so setDataSource needs its descriptor
            // together with its start offset and length.
            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer.release();
                mediaPlayer = null;
                try {
                    file.close();
                } catch (IOException ioe) {
                }
            }
        }
    }

    private void playBeepSoundAndVibrate() {

        // The sound plays only if the player was prepared, while vibration depends only on the
        // vibrate flag.
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }

        if (vibrate) {

            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }

    }

    /**
     * Rejects any empty, undecryptable or malformed code with an "illegal scan source" toast and
     * finishes. Otherwise it strips an http prefix up to the first '?', decrypts the rest with
     * key, splits it on commas and routes by the numeric first field: 1 is login, 2 is coupon
     * printing, 3 opens merchant details and 4 sends the code to the game request.
     */
    private void dealResultCode(String decodeCode) {

        // Toast text shared by every rejection path.
        String unlawfulSource = "非法扫描来源.";


        if (StringUtils.isEmpty(decodeCode)) {
            showToast(unlawfulSource);
            finish();

        } else {

            System.out.println("decodeCode = " + decodeCode);

            // For text of the form http…?ABC only ABC is kept; if there is no '?', indexOf returns
            // -1 and substring(0) keeps the whole text.
            if (decodeCode.startsWith("http")) {
                int index = decodeCode.indexOf('?');
                decodeCode = decodeCode.substring(index + 1);
                System.out.println("decodeCode = " + decodeCode);
            }

            if (desTool == null) {
                desTool = new DesTool();
            }
            // The null check below covers the case where StringUtils.explode returns null instead
            // of an array.
            String[] codeFields = StringUtils.explode(",", desTool
                    .decrypt(decodeCode, key));

            if (codeFields == null) {
                showToast(unlawfulSource);
                finish();
            } else {
                // Every branch reads codeFields[1], so fewer than two fields is rejected before
                // the type is examined.
                if (codeFields.length < 2) {
                    showToast(unlawfulSource);
                    finish();
                    return;
                }

                // str2int returns a String here, and an empty result is rejected below before
                // parseInt is tried.
                String flag = StringUtils.str2int(codeFields[0].trim());

                LogControl.i(TAG, "flag=" + flag);

                if ("".equals(flag)) {
                    showToast(unlawfulSource);
                    finish();
                    return;
                }

                int type = 0;
                try {
                    type = Integer.parseInt(flag);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    showToast(unlawfulSource);
                    finish();
                    return;
                }

                switch (type) {

                    case 1:
                        // Login needs exactly three fields: type, terminal name and terminal time.
                        if (codeFields.length != 3) {
                            showToast(unlawfulSource);
                            finish();
                            return;
                        }
                        //二维码登录
                        initQuickMarkLogin(codeFields[1].trim(), codeFields[2].trim());
                        LogControl.i(TAG, "codeFields[1].trim()+codeFields[2].trim()==" + codeFields[1].trim() + codeFields[2].trim());
                        break;

                    case 2:
                        // Coupon codes need exactly five fields in the order type, merchant id,
                        // coupon id, terminal name, terminal time.
                        if (codeFields.length != 5) {
                            showToast(unlawfulSource);
                            finish();
                            return;
                        }
                        //扫描打卷
                        LogControl.i(TAG, "打卷" + flag);

                        String merchantIdText = codeFields[1].trim();
                        String couponIdText = codeFields[2].trim();
                        try {
                            merchantId = Integer.parseInt(merchantIdText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            couponId = Integer.parseInt(couponIdText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Field 3, the terminal name, moves to the first argument, so the field
                        // order differs from the parameter order.
                        initQuickMarkCoupon(codeFields[3].trim(), merchantId, couponId, codeFields[4].trim());
                        break;


                    case 3:
                        //扫描商户
                        openMerchantDetail(codeFields[1].trim());
                        break;

                    case 4:
                        // The game request receives the code text after URL stripping but before
                        // decryption, not the decrypted fields.
                        initQuickMarkGame(decodeCode);
                        break;
                    // Any other type value is rejected the same way as a malformed code.
                    default:
                        showToast(unlawfulSource);
                        finish();
                }

            }

        }

    }

    private void openMerchantDetail(String merchantId) {
        Bundle mBundle = new Bundle();
        // Item type 2 and the merchant id are passed under these bundle keys to
        // ActivityMerchantDetail.
        mBundle.putInt("cn.talvora.easyanywhere.model_item_type", 2);
        mBundle.putLong("cn.talvora.easyanywhere.model_item_id", Long.parseLong(merchantId));
        super.startActivity(ActivityMerchantDetail.class, mBundle, true);
    }

    private void initQuickMarkLogin(String terminalName, String terminalTime) {
        // A new flag per request means a reply to an earlier request fails the equality check in
        // handleMessage; the activity stays open with a loading dialog until the reply arrives.
        mTaskFlag = String.valueOf(System.currentTimeMillis());
        showLoadingDialog("请稍等...");
        NetManager.doQrCodeLoginVerify(mTaskFlag, terminalName, terminalTime);
    }

    private void initQuickMarkCoupon(String terminalName, int merchantId, int couponId, String terminalTime) {

        mTaskFlag = String.valueOf(System.currentTimeMillis());
        showLoadingDialog("请稍等...");
        NetManager.doQrCodeVerify(mTaskFlag, terminalName, merchantId, couponId, terminalTime);
    }

    private void initQuickMarkGame(String decodeCode) {

        mTaskFlag = String.valueOf(System.currentTimeMillis());
        showLoadingDialog("请稍等...");
        NetManager.doQrCodeVerifyNew(mTaskFlag, decodeCode);

    }

    /**
     * Only messages carrying the current task flag are handled; msg.what selects which request the
     * reply belongs to. A returnCode of 0 means the server's text in msg is examined, -1000 shows
     * a poor-network toast and any other value shows a generic failure, and every matched message
     * ends by finishing the activity.
     */
    @Override
    protected boolean handleMessage(Message msg) {

        LogControl.i(TAG, "收到消息了：msg = " + msg.what);

        Bundle bundle = msg.getData();
        // The non-empty check means no message is processed before a request has been sent, even
        // one whose bundle carries an empty flag.
        if (!"".equals(mTaskFlag) && mTaskFlag.equals(bundle.getString("taskFlag"))) {

            // A bundle without returnCode reads as -1 and falls into the generic "operation
            // failed" branch.
            int retCode = bundle.getInt("returnCode", -1);
            String returnMsg = bundle.getString("msg");

            LogControl.i(TAG, "aMsg = " + returnMsg);

            switch (msg.what) {

                case 1016: //送卷
                    dismissLoadingDialog();
                    if (retCode == 0) {

                        // Any text starting with 2000, such as "2000" or "2000ok", counts as
                        // printed; otherwise only an all-digit text is looked up, and other text
                        // finishes without a toast.
                        if (returnMsg.startsWith("2000")) {
                            LogControl.i(TAG, "成功打卷");
                            showToast(R.string.act_prompt_quickmark_terminal_coupon_print_succeed);
                        } else {
                            LogControl.i(TAG, "打卷不成功");

                            // The digit check keeps non-numeric text out of Integer.valueOf; for
                            // example "1002" shows the "sold out, try another" toast.
                            if (returnMsg.matches("\\d+")) {
                                switch (Integer.valueOf(returnMsg)) {
                                    case 1000:
                                        showToast("打印出错");
                                        break;

                                    case 1001:
                                        showToast("终端名称不正确");
                                        break;

                                    case 1002:
                                        showToast("这张券抢光了，换张试试吧");
                                        break;

                                    case 1004:
                                        showToast("这张券抢光了，换张试试吧");
                                        break;

                                    case 1005:
                                        showToast("只有高级会员才能使用哦");
                                        break;

                                    case 1006:
                                        showToast("不是特殊卡用户");
                                        break;

                                    case 1007:
                                        showToast("这张券抢光了，明天再来试试吧");
                                        break;

                                    case 1008:
                                        showToast("这张券抢光了，明天再来试试吧");
                                        break;

                                    case 1009:
                                        showToast("这张券抢光了，下周再来试试吧");
                                        break;

                                    case 1010:
                                        showToast("这张券抢光了，下周再来试试吧");
                                        break;

                                    case 1011:
                                        showToast("这张券抢光了，下个月准时开抢哦");
                                        break;

                                    case 1012:
                                        showToast("优惠券月下载限制");
                                        break;

                                    case 1013:
                                        showToast("用户被禁用");
                                        break;

                                    case 1015:
                                        showToast("优惠券出错");
                                        break;

                                    case 1016:
                                        showToast("这张券已经用过了哦");
                                        break;

                                    case 1017:
                                        showToast("超过日使用量限制，明天在用吧");
                                        break;

                                    case 1019:
                                        showToast("这张券抢光了，换张试试吧");
                                        break;

                                    case 1020:
                                        showToast("这张券过期了，换张试试吧");
                                        break;

                                    case 4000:
                                        showToast("终端机缺纸");
                                        break;

                                    default:
                                        showToast("哎呀，出错了，我们再试一次吧");
                                        break;
                                }
                            }
                        }
                    } else if (retCode == -1000) {
                        showToast("网络太差，操作失败");
                    } else {
                        showToast("操作失败");
                    }
                    // The scanner closes after every coupon reply, so a new scan needs a new
                    // launch.
                    finish();
                    break;
                case 1017: //扫码登录
                    dismissLoadingDialog();
                    if (retCode == 0) {
                        // Login success needs exactly "2000", unlike the coupon and game replies,
                        // which only check the prefix.
                        if ("2000".equals(returnMsg)) {
                            showToast(R.string.act_prompt_quickmark_terminal_login_succeed);
                        } else {
                            showToast(R.string.act_prompt_quickmark_terminal_login_failed);
                        }
                    } else if (retCode == -1000) {
                        showToast("网络太差，操作失败");
                    } else {
                        showToast("操作失败");
                    }
                    finish();
                    break;
                case 1034:   //游戏
                    dismissLoadingDialog();
                    if (retCode == 0) {
                        // Same decision pattern as the coupon reply, with its own table of server
                        // codes.
                        if (returnMsg.startsWith("2000")) {
                            showToast(R.string.act_prompt_quickmark_terminal_coupon_print_succeed);
                        } else {
                            if (returnMsg.matches("\\d+")) {
                                switch (Integer.valueOf(returnMsg)) {
                                    case 0:
                                        showToast("参数错误");
                                        break;

                                    case 1000:
                                        showToast("该游戏无券");
                                        break;

                                    case 1001:
                                        showToast("终端机不存在");
                                        break;

                                    case 1002:
                                        showToast("未找主账户，不是高级会员");
                                        break;

                                    case 1005:
                                        showToast("不是高级会员");
                                        break;

                                    case 1020:
                                        showToast("用户被禁用");
                                        break;

                                    case 3001:
                                        showToast("游戏不存在");
                                        break;

                                    case 3002:
                                        showToast("游戏日限制");
                                        break;

                                    case 3003:
                                        showToast("未中奖");
                                        break;

                                    case 3004:
                                        showToast("亲，每天只能玩10次哦。");
                                        break;

                                    case 3005:
                                        showToast("抱歉，积分不足");
                                        break;

                                    case 4000:
                                        showToast("缺纸");
                                        break;

                                    default:
                                        showToast("出错了，再试一次吧");
                                        break;
                                }
                            }
                        }
                    } else if (retCode == -1000) {
                        showToast("网络太差，操作失败");
                    } else {
                        showToast("操作失败");
                    }
                    finish();
                    break;
                default:
                    // A reply of an unknown kind that still carries the current flag also closes
                    // the scanner.
                    finish();
                    break;
            }
        }
        return false;
    }
}
