/*
 * Resolves locations under the external storage root for cached app files and adds small file
 * helpers. The singleton's constructor checks whether external storage is mounted, records the
 * root in static fields and creates the talvora.cn directory tree. The path getters then build
 * names from that root, an ID and an MD5 of a URL. The static flag and root are written only in
 * that constructor, so isAvailable and getSDCardRootDir report false and "" until getInstance has
 * run once. The path getters and the exists, delete and size helpers fall back to null, "", false,
 * true or 0 when storage is not mounted.
 */
package cn.talvora.easyanywhere.common.utils;

import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;

public class SDTool {
    private static SDTool mSDTool;
    /**
     * Static and written only by initSDTool, so it stays false until the first getInstance call
     * and is shared by every caller after that.
     */
    private static boolean SDCardAvailable = false;
    /**
     * Ends with "/" once set, so the getters append relative paths to it directly.
     */
    private static String SDCardRootDir = "";

    /**
     * Upper bounds for sizeFormatString rather than unit sizes: a value below SIZE_BT is shown in
     * bytes, below SIZE_KB in KB, and so on, each bound 1024 times the last.
     */
    protected final long SIZE_BT = 1024L;
    protected final long SIZE_KB = 1024L * 1024L;
    protected final long SIZE_MB = 1024L * 1024L * 1024L;
    protected final long SIZE_GB = 1024L * 1024L * 1024L * 1024L;
    protected final long SIZE_TB = 1024L * 1024L * 1024L * 1024L * 1024L;
    protected final int SACLE = 2;
    private final String mModuleName = this.getClass().getSimpleName();

    private SDTool()
    {
        initSDTool();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the mount check and
     * directory creation run once, and a later change in mount state is not picked up.
     */
    public synchronized static SDTool getInstance()
    {
        if (mSDTool == null)
            mSDTool = new SDTool();
        return mSDTool;
    }

    public String getBaseDir()
    {
        return SDCardAvailable ? SDCardRootDir + "talvora.cn/" : null;
    }

    /**
     * Combines the ID with the MD5 of the URL, so the same URL for the same ID always maps to one
     * file without an extension; e.g. ID 12 gives .../image/merchant/12_<md5>. The next three
     * getters follow the same pattern.
     */
    public String getMerchantDir(Object MerchantID, String urlFileName)
    {
        return SDCardAvailable ? SDCardRootDir + "talvora.cn/image/merchant/" + MerchantID + "_" + getMd5(urlFileName) : null;
    }

    public String getCouponDir(Object CouponID, String urlFileName)
    {
        return SDCardAvailable ? SDCardRootDir + "talvora.cn/image/coupon/" + CouponID + "_" + getMd5(urlFileName) : null;
    }

    public String getAdDir(Object AdID, String urlFileName)
    {
        return SDCardAvailable ? SDCardRootDir + "talvora.cn/image/ad/" + AdID + "_" + getMd5(urlFileName) : null;
    }

    public String getRecommendDir (Object recommendId, String urlFileName)
    {
        return SDCardAvailable ? SDCardRootDir + "talvora.cn/image/recommend/" + recommendId + "_" + getMd5(urlFileName) : null;
    }

    /**
     * The template getters use the MD5 alone plus a fixed extension, with no ID part.
     */
    public String getTemplateHtml(String urlFileName)
    {
        return SDCardAvailable ? SDCardRootDir + "talvora.cn/template/html/" + getMd5(urlFileName) + ".html" : null;
    }

    public String getTemplateImage(String urlFileName)
    {
        return SDCardAvailable ? SDCardRootDir + "talvora.cn/template/imge/" + getMd5(urlFileName) + ".jpg" : null;
    }

    /**
     * Unlike the getters above, these return "" rather than null when storage is not mounted, so a
     * null check will not catch that case.
     */
    public String getHeadImage()
    {
        return SDCardAvailable ?  SDCardRootDir + "talvora.cn/user/" + "headImage.png" : "";
    }

    public String getTempHeadImage()
    {
        return SDCardAvailable ?  SDCardRootDir + "talvora.cn/user/" + "tempHeadImage.png" : "";
    }

    public String getUserCity()
    {
        return SDCardAvailable ? SDCardRootDir + "talvora.cn/user/" + "city.txt" : "";
    }

    public String getRecommendTagDir(String fileName)
    {
        return SDCardAvailable ? SDCardRootDir + "talvora.cn/image/recommend_tag/" + fileName : "";
    }

    /**
     * Does not consult the availability flag; with no mounted storage the root is "", so the
     * argument comes back unchanged.
     */
    public String getSdFullPath(String filePath)
    {
        StringBuilder fullPath = new StringBuilder();
        fullPath.append(SDCardRootDir).append(filePath);
        return fullPath.toString();
    }

    public static boolean isAvailable()
    {
        return SDCardAvailable;
    }

    public boolean exists(String filePath)
    {
        return SDCardAvailable ? new File(filePath).exists() : false;
    }

    public boolean emptyFile(String filePath)
    {
        // A missing file also counts as empty because File.length returns 0 for it.
        return (!SDCardAvailable || new File(filePath).length() < 1l) ? true : false;
    }

    public void deleteFile(String filePath)
    {
        if (SDCardAvailable && !StringUtils.isEmpty(filePath))
        {
            File file = new File(filePath);
            if (file.exists())
                file.delete();
        }
    }

    public synchronized boolean deleteDir(String dirPath)
    {
        boolean clearFlag = false;

        if (SDCardAvailable)
        {
            File file = new File(dirPath);
            if (file.exists() && file.isDirectory())
            {
                // Only plain files directly inside the directory are removed; subdirectories and
                // their contents stay.
                for (File fileItem : file.listFiles())
                {
                    if (fileItem.isFile())
                    {
                        fileItem.delete();
                    }
                }
                // Set once the directory is found, whatever each delete returned, so true means
                // the folder existed rather than that it is now empty.
                clearFlag = true;
            }
        }

        return clearFlag;
    }

    public long getPathSize(String dirPath)
    {
        long size = 0;

        if (SDCardAvailable)
        {
            File file = new File(dirPath);
            if (file.exists() && file.isDirectory())
            {
                // Not recursive: a folder holding a 300-byte file plus a subfolder of any size
                // yields 300.
                for (File fileItem : file.listFiles())
                {
                    if (fileItem.isFile())
                    {
                        size += fileItem.length();
                    }
                }
            }
        }

        return size;
    }

    /**
     * The file is read as UTF-8 text. On any error the stack trace is printed and the text read so
     * far is returned, which is "" for a missing file.
     */
    public String readSDFile(String fileName) {
        StringBuffer sb = new StringBuffer();
        int i ;
        InputStreamReader fis = null;
        try {
            File file = new File(fileName);
            fis = new InputStreamReader(new FileInputStream(file), "UTF-8");
            // Reads one UTF-16 unit per call, with the reader decoding multi-byte UTF-8 sequences.
            while ((i = fis.read()) != -1) {
                sb.append((char) i);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(fis);
        }

        return sb.toString();
    }

    public String sizeFormatString(long size)
    {
        BigDecimal sizeMB;
        String sizeFormat;
        String strLong;
        // Example: 5000 lands in the second band and integer division gives 5000 / 1024 = 4, so "4
        // KB"; the Byte, KB and MB bands drop fractions. A negative size matches no band and
        // reaches the TB branch.
        if (size >= 0l && size < SIZE_BT)
            sizeFormat = String.valueOf(size) + " Byte";
        else if (size >= SIZE_BT  && size < SIZE_KB)
            sizeFormat = String.valueOf(size / SIZE_BT) + " KB";
        else if (size >= SIZE_KB  && size < SIZE_MB)
            sizeFormat = String.valueOf(size / SIZE_KB) + " MB";
        else if (size >= SIZE_MB  && size < SIZE_GB)
        {
            // Only the GB and TB bands keep decimals: the size is divided by the next lower bound
            // at scale 2, half-up, e.g. 1610612736 / 1073741824 gives "1.50 GB".
            BigDecimal longs = new BigDecimal(Double.valueOf(String.valueOf(size)).toString());
            sizeMB = new BigDecimal(Double.valueOf(String.valueOf(SIZE_MB)).toString());
            strLong = longs.divide(sizeMB, 2, BigDecimal.ROUND_HALF_UP).toString();
            sizeFormat = strLong + " GB";
        }
        else
        {
            BigDecimal longs = new BigDecimal(Double.valueOf(String.valueOf(size)).toString());
            sizeMB = new BigDecimal(Double.valueOf(String.valueOf(SIZE_GB)).toString());
            strLong = longs.divide(sizeMB, 2, BigDecimal.ROUND_HALF_UP).toString();
            sizeFormat = strLong + " TB";
        }

        return  sizeFormat;
    }

    public boolean CopySdcardFile(String fromFile, String toFile)
    {
        boolean copyState = false;
        InputStream fosfrom = null;
        OutputStream fosto = null;
        try
        {
            fosfrom = new FileInputStream(fromFile);
            fosto = new FileOutputStream(toFile);
            byte bt[] = new byte[1024];
            int c;
            // Copies in 1 KB chunks; read returns -1 at end of stream, which ends the loop.
            while ((c = fosfrom.read(bt)) > 0)
            {
                fosto.write(bt, 0, c);
            }
            // Closing before copyState is set means a failing close counts as a failed copy; the
            // finally block repeats the close, which has no effect on an already closed stream.
            fosfrom.close();
            fosto.close();

            copyState = true;
        }
        catch (Exception ex)
        {
            // The method then returns false, and any partly written target file is left in place.
            LogControl.e("CopySdcardFile Exception: fromFile=" + fromFile + " toFile=" + toFile + " 复制失败.", mModuleName);
        }
        finally
        {
            close(fosfrom);
            close(fosto);
        }

        return copyState;
    }

    /**
     * Accepts null and swallows close errors, so callers can use it in finally blocks without
     * nesting another try.
     */
    private void close(Closeable stream)
    {
        try
        {
            if (stream != null)
                stream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    protected String getMd5(String urlName)
    {
        // The bytes use the platform default charset; a null name throws NullPointerException.
        return StringUtils.md5(urlName.getBytes());
    }

    private void initSDTool()
    {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) //得到扩展存储媒体的路径
        {
            // Set before the initSDDir calls, which do nothing and return false while the flag is
            // false.
            SDCardAvailable = true;
            SDCardRootDir = (Environment.getExternalStorageDirectory().getPath() + "/");
            // Each result is ignored, so a directory that cannot be created still leaves
            // SDCardAvailable true.
            initSDDir(SDCardRootDir + "talvora.cn/");
            initSDDir(SDCardRootDir + "talvora.cn/temp/");
            initSDDir(SDCardRootDir + "talvora.cn/template/");
            initSDDir(SDCardRootDir + "talvora.cn/audio/");
            initSDDir(SDCardRootDir + "talvora.cn/image/");
            initSDDir(SDCardRootDir + "talvora.cn/image/merchant/");
            initSDDir(SDCardRootDir + "talvora.cn/image/coupon/");
            initSDDir(SDCardRootDir + "talvora.cn/image/ad/");
            initSDDir(SDCardRootDir + "talvora.cn/template/imge/");
            initSDDir(SDCardRootDir + "talvora.cn/template/html/");
            initSDDir(SDCardRootDir + "talvora.cn/user/");
            initSDDir(SDCardRootDir + "talvora.cn/image/recommend_tag/");
        }
    }

    public static String getSDCardRootDir() {
        return SDCardRootDir;
    }

    /**
     * Returns true if the path now exists, whether just created or already there, and false if
     * mkdirs fails or storage is not mounted.
     */
    private boolean initSDDir(String dirPath)
    {
        boolean flag = false;

        if (SDCardAvailable)
        {
            File tempFile = new File(dirPath);

            if (!tempFile.exists())
            {
                if (tempFile.mkdirs())
                {
                    flag = true;
                    LogControl.v("tempFile=" + dirPath + " mkdir success!", mModuleName);
                }
            }
            else
            {
                flag = true;
                LogControl.v("tempFile=" + dirPath + " is exist!", mModuleName);
            }
        }

        return flag;
    }
}
