package com.evrarex.hidden.spy.camera.detector;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    private static final String PREFS = "settings";
    private static final String SCORE_STATUS = "score_status";

    /** Formats a length of time in milliseconds, e.g. "mm:ss"; the same in every time zone. */
    public static String formatTime(String pattern, long millis) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** The folder on external storage that songs are downloaded into. */
    public static String getSongDir() {
        return new File(Environment.getExternalStorageDirectory(), "Music").getAbsolutePath();
    }

    /** 0 until the user agreed to rate the app. */
    public static int getScoreStatus(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(SCORE_STATUS, 0);
    }

    public static void setScoreStatus(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(SCORE_STATUS, 1).apply();
    }

    /** Opens the app's page in the store. */
    public static void launchAppDetail(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The KG tracker's key for a song hash: lowercase hex MD5 of hash + "kgcloudv2". */
    public static String getKey(String hash) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((hash + "kgcloudv2").getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
