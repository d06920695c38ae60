/*
 * Looks up a value in the application's manifest meta-data through the package manager, and
 * returns null when the key, the meta-data bundle or the package is absent.
 */
package com.baidu.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 百度推送辅助方法
 */
public class Utils {

    /**
     * 读取 AndroidManifest.xml 中 application 下的 meta-data（如 api_key），没有时返回 null。
     */
    public static String getMetaValue(Context context, String metaKey) {
        String metaValue = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            // An application with no meta-data entries has a null bundle here.
            if (metaData != null) {
                metaValue = metaData.getString(metaKey);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return metaValue;
    }
}
