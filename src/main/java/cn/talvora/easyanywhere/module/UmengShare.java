/*
 * Builds a WeChat and WeChat Moments share through the Umeng social controller. The constructor
 * prunes the panel's platform list and registers the WeChat app id. The setters collect the title,
 * content, link and an image source. openShare then picks the image (a screenshot or a file),
 * fills one content object per platform and opens the panel. A post listener is registered for
 * each opening and removed when the share completes. Run as a thread, it only posts openShare to
 * the UI thread.
 */
package cn.talvora.easyanywhere.module;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import cn.talvora.easyanywhere.common.utils.FileUtils;
import cn.talvora.easyanywhere.common.utils.ImageTools;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.StringUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.CircleShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.WeiXinShareContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shares title, content, link and an optional image to WeChat and WeChat Moments through the Umeng
 * panel; openShare may also run as this thread's body, which hands it to the UI thread.
 */
public class UmengShare extends Thread
{

    final private static String TAG = "UmengShare";

    /**
     * Created once per instance; every config, media and listener call in this class goes through
     * this controller.
     */
    final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);

    private Activity mActivity;

    /**
     * Read only by the two WeChat platform registrations in the constructor, so changing it
     * afterwards has no effect.
     */
    private String mAppID = "YOUR_WEIXIN_APP_ID";

    private String mShareTitle = "";

    private String mShareContent = "";

    private String mShareLink = "";

    private String mShareImageUrl = "";

    private boolean mAutoScreenShot = false;

    /**
     * Number of pixel rows kept from the bottom of the window capture in getScreenShot; it must be
     * positive when auto screenshot is on, because Bitmap.createBitmap rejects a zero height.
     */
    private int mScreenShotHeight = 0;


    private SocializeListeners.SnsPostListener mSnsPostListener = null;

    public UmengShare(Activity activity)
    {

        mActivity = activity;

        // Turns off the SDK's own toasts; the listener in registerListener shows its own messages
        // instead.
        mController.getConfig().closeToast();

        mController.getConfig().removePlatform(SHARE_MEDIA.QZONE, SHARE_MEDIA.EMAIL, SHARE_MEDIA.DOUBAN, SHARE_MEDIA.SMS, SHARE_MEDIA.RENREN, SHARE_MEDIA.SINA, SHARE_MEDIA.QQ, SHARE_MEDIA.TENCENT);

        // The link passed here is the field's value at construction, which is still empty; a later
        // setShareLink reaches the share only through setTargetUrl in openShare.
        mController.getConfig().supportWXPlatform(mActivity, mAppID, mShareLink);
        mController.getConfig().supportWXCirclePlatform(mActivity, mAppID, mShareLink);

        mController.setAppWebSite(mShareLink);
    }

    public void setShareTitle(String shareTitle)
    {

        mShareTitle = shareTitle == null ? "" : shareTitle;
    }

    public void setShareContent(String shareContent)
    {

        mShareContent = shareContent == null ? "" : shareContent;
    }

    public void setShareLink(String shareLink)
    {

        mShareLink = shareLink == null ? "" : shareLink;
    }

    /**
     * A non-empty URL marks an image as loading; openShare never reads this URL, and it only
     * counts toward isShare.
     */
    public void setShareImageUrl(String url)
    {

        mShareImageUrl = url == null ? "" : url;

        if (!StringUtils.isEmpty(mShareImageUrl))
        {
            setLoadImageStatus(true);
        }
        else
        {
            setLoadImageStatus(false);
        }
    }

    public String getShareImageUrl()
    {

        return mShareImageUrl;
    }

    /**
     * @return 图片是否正在处理
     */
    public boolean isLoadingImage()
    {

        return mLoadStatus;
    }

    public void setLoadImageStatus(boolean isloading)
    {

        mLoadStatus = isloading;
    }

    /**
     * Turning auto screenshot on clears the loading flag, since the capture is taken synchronously
     * inside openShare; turning it off sets the flag.
     */
    public void setAutoScreenShot(boolean isAuto)
    {

        mAutoScreenShot = isAuto;

        if (isAuto)
        {
            setLoadImageStatus(false);
        }
        else
        {
            setLoadImageStatus(true);
        }
    }

    public boolean isAutoScreenShot()
    {

        return mAutoScreenShot;
    }

    /**
     * openShare deletes this file and its ".temp" sibling after opening the panel, so the path
     * must be set again before each share that needs a file image.
     */
    public void setSdImagePath(String sdPath)
    {

        mSDFilepath = sdPath;
    }

    /**
     * If sdPath plus this suffix exists, loadImage skips decoding and returns null.
     */
    private String mExtendName = ".temp";

    private String mSDFilepath = "";

    public void setScreenShotHeight(int height)
    {

        mScreenShotHeight = height;
    }

    public boolean mLoadStatus = false;

    /**
     * Returns true when the content, title or image URL is non-empty; a link alone does not make
     * it true.
     */
    public boolean isShare()
    {

        if (!StringUtils.isEmpty(mShareContent) || !StringUtils.isEmpty(mShareTitle) || !StringUtils.isEmpty(mShareImageUrl))
            return true;
        else
            return false;
    }

    private void registerListener()
    {

        // The null check keeps repeated openShare calls from registering a second listener while
        // one is still pending.
        if (mSnsPostListener == null)
        {

            mSnsPostListener = new SocializeListeners.SnsPostListener()
            {

                @Override
                public void onStart()
                {

                    Toast.makeText(mActivity, "发送分享", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity)
                {

                    // No toast is shown for WeChat or Moments; other platforms report success only
                    // for code 200.
                    if (platform != SHARE_MEDIA.WEIXIN && platform != SHARE_MEDIA.WEIXIN_CIRCLE)
                    {

                        if (eCode == 200)
                        {
                            Toast.makeText(mActivity, "分享成功", Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Toast.makeText(mActivity, "分享失败", Toast.LENGTH_LONG).show();
                        }
                    }

                    // Runs on every completion, so the next openShare registers a fresh listener.
                    closeShare();
                }
            };

            mController.registerListener(mSnsPostListener);
        }
    }

    private void closeShare()
    {

        if (mSnsPostListener != null)
        {

            mController.unregisterListener(mSnsPostListener);
        }

        mSnsPostListener = null;
    }
    /**
     * 参数设置，使用第三放平台分享<br/>
     * 流程：如果当前允许自动截屏，则调用截屏；如果不允许，则加载设置的图片；如果不存在图片则分享其他数据信息<br/>
     */
    public void openShare()
    {

        LogControl.i(TAG, "mShareTitle:" + mShareTitle);
        LogControl.i(TAG, "mShareImageUrl:" + mShareImageUrl);
        LogControl.i(TAG, "mShareContent:" + mShareContent);
        LogControl.i(TAG, "mShareLink:" + mShareLink);

        Bitmap bitmap = null;
        UMImage lShareImage = null;

        // Auto screenshot takes priority over the file. If it is off and the path is empty, no
        // image is attached. Example: auto off with path "/sdcard/a.jpg" leads to
        // loadImage("/sdcard/a.jpg").
        if (mAutoScreenShot || StringUtils.isEmpty(mSDFilepath))
        {

            if (mAutoScreenShot)
            {
                bitmap = getScreenShot();
            }
        }
        else
        {
            bitmap = loadImage(mSDFilepath);
        }

        if (bitmap != null)
        {
            lShareImage = new UMImage(mActivity, bitmap);
        }

        WeiXinShareContent weixinContent = new WeiXinShareContent();
        if (!StringUtils.isEmpty(mShareContent))
            weixinContent.setShareContent(mShareContent);
        if (!StringUtils.isEmpty(mShareTitle))
            weixinContent.setTitle(mShareTitle);
        if (!StringUtils.isEmpty(mShareLink))
            weixinContent.setTargetUrl(mShareLink);
        if (lShareImage != null)
            weixinContent.setShareImage(lShareImage);

        // Each platform gets its own typed content; both are filled from the same fields and share
        // the same UMImage.
        mController.setShareMedia(weixinContent);

        CircleShareContent circleMedia = new CircleShareContent();

        if (!StringUtils.isEmpty(mShareContent))
            circleMedia.setShareContent(mShareContent);
        if (!StringUtils.isEmpty(mShareTitle))
            circleMedia.setTitle(mShareTitle);
        if (!StringUtils.isEmpty(mShareLink))
            circleMedia.setTargetUrl(mShareLink);
        if (lShareImage != null)
            circleMedia.setShareImage(lShareImage);

        mController.setShareMedia(circleMedia);

        registerListener();

        mController.openShare(mActivity, false);

        // The bitmap has already been decoded into memory, so removing the file here does not
        // affect the image that was handed to the panel.
        FileUtils.deleteFile(mSDFilepath);
        FileUtils.deleteFile(mSDFilepath + mExtendName);
    }

    private Bitmap loadImage(String sdPath)
    {

        InputStream is = null;
        Bitmap b = null;

        try
        {

            // A null return means no image, which happens when the ".temp" file exists, when the
            // main file is missing or not a regular file, or when decoding fails.
            File lTempFile = new File(sdPath + mExtendName);

            if (lTempFile != null && lTempFile.exists() && lTempFile.isFile())
            {

            }
            else
            {

                File lFile = new File(sdPath);

                if (lFile == null || !lFile.exists() || !lFile.isFile())
                {

                }
                else
                {

                    is = new FileInputStream(sdPath);
                    b = BitmapFactory.decodeStream(is, null, ImageTools.getBitmapOption());
                    // The stream is closed and then nulled, so the finally block closes it again
                    // only when an exception skipped this step.
                    is.close();
                    is = null;
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is printed and returns null, so the share goes on without an image.
            e.printStackTrace();
        }
        finally
        {

            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

        }

        return b;
    }

    private Bitmap getScreenShot()
    {

        // 获取屏幕
        WindowManager windowManager = mActivity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int w = display.getWidth();
        int h = display.getHeight();

        Bitmap Bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        View decorview = mActivity.getWindow().getDecorView();
        // With the drawing cache enabled, getDrawingCache returns the rendered decor view,
        // including everything currently in the window.
        decorview.setDrawingCacheEnabled(true);
        Bmp = decorview.getDrawingCache();

        // Keeps the bottom strip of the capture. Example: a 1920-row cache with mScreenShotHeight
        // 300 crops rows 1620 to 1919 at full width.
        Bmp = Bitmap.createBitmap(Bmp, 0, Bmp.getHeight() - mScreenShotHeight, Bmp.getWidth(), mScreenShotHeight);

        return Bmp;
    }

    @Override
    public void run()
    {

        // The thread body does nothing but open the share panel, on the UI thread.
        mActivity.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                openShare();
            }
        });
    }
}
