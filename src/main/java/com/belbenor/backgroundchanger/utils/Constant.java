/*
 * Process-wide settings and two helpers. The ad fields are mutable statics, so a change made by
 * any caller holds for the whole process. isConnected asks the system connectivity service, and
 * getFilePath gives the folder that saved images are written to and shared from.
 */
package com.belbenor.backgroundchanger.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

public class Constant {
    public static boolean ADS_STATUS = true;
    /** "admob" or "facebook". */
    public static String ADS_TYPE = "admob";
    // Placeholders: Google's sample ad units and a made-up Audience Network placement.
    public static String ADS_ADMOB_BANNER_ID = "ca-app-pub-3940256099942544/6300978111";
    public static String ADS_ADMOB_FULLSCREEN_ID = "ca-app-pub-3940256099942544/1033173712";
    public static String ADS_FACEBOOK_BANNER_ID = "IMG_16_9_APP_INSTALL#YOUR_PLACEMENT_ID";

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives a null NetworkInfo, which counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * The folder of the saved images (files/images, which the FileProvider serves), made when missing.
     */
    public static String getFilePath(Context context) {
        File dir = new File(context.getFilesDir(), "images");
        // The mkdirs result is not checked: it is also false when the folder already exists, and
        // the path is returned in both cases.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
