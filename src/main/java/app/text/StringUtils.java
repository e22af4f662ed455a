/*
 * Stateless static helpers for unit conversion, date and duration formatting, comparison-ready
 * text, UTF-8 files and assets, PNG saving, and package queries. They also start activities,
 * links, store pages and share sheets with flags that let a non-activity context do so.
 */
package app.text;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text, unit, file and intent helpers that the app calls from everywhere.
 */
public class StringUtils {

    public static int dpToPx(Context context, float dp) {
        // The result is rounded to the nearest pixel: 10 dp at density 2.625 is 26.25 px, which
        // becomes 26.
        return Math.round(dpToPxFloat(context, dp));
    }

    public static float dpToPxFloat(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static String formatDate(long millis, String pattern) {
        // A new SimpleDateFormat is made on each call, so no formatter instance is shared between
        // threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /** Seconds as m:ss, or h:mm:ss from an hour on. */
    public static String formatDuration(long seconds) {
        // 3725 s gives h 1, m 2, s 5 and so "1:02:05". 125 s gives "2:05", with the minutes
        // unpadded.
        long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? h + ":" + formatTwoDigits((int) m) + ":" + formatTwoDigits((int) s) : m + ":" + formatTwoDigits((int) s);
    }

    public static String formatTwoDigits(int value) {
        return String.format(Locale.US, "%02d", value);
    }

    /**
     * The form in which names and queries are compared: with lowerCase, in lower case; with
     * stripAccents, without diacritics (đ as d).
     */
    public static String normalize(String text, boolean lowerCase, boolean stripAccents) {
        if (text == null) return "";
        // Input is trimmed in every mode, and null gives an empty result instead of throwing.
        String result = text.trim();
        if (stripAccents) {
            // NFD splits accented letters into a base letter and combining marks, which \p{M}
            // removes. đ has no such split, so it is replaced by hand. " Đà Nẵng " with both flags
            // becomes "da nang".
            result = Normalizer.normalize(result, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
                    .replace('đ', 'd').replace('Đ', 'D');
        }
        return lowerCase ? result.toLowerCase(Locale.ROOT) : result;
    }

    /** The file's text, or "" when it can't be read. */
    public static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static void writeText(File file, String text) {
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            // Missing parent folders are created and any existing content is replaced. A failure
            // is logged but not thrown, so callers cannot tell that it happened.
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.error("writeText " + file, e);
        }
    }

    /** The asset's text, or "" when it can't be read. */
    public static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across two 8192-byte reads still decodes correctly.
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    public static void saveBitmap(String path, Bitmap bitmap) {
        File file = new File(path);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger.error("saveBitmap " + path, e);
        }
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Presence is tested by asking for the package info; only NameNotFoundException counts as not
     * installed.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openActivity(Context context, Class<?> activity) {
        // FLAG_ACTIVITY_NEW_TASK lets callers pass an application or service context.
        context.startActivity(new Intent(context, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // When the package has no launchable activity, its store page opens instead.
        if (intent != null) context.startActivity(intent);
        else openStore(context, packageName);
    }

    public static void openStore(Context context, String packageName) {
        try {
            // The market: link needs a store app. Without one, startActivity throws
            // ActivityNotFoundException and the same page opens over https.
            openUrl(context, "market://details?id=" + packageName);
        } catch (ActivityNotFoundException e) {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void share(Context context, String text, String subject, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
        // The chooser makes the system ask each time instead of using a default app.
        context.startActivity(Intent.createChooser(intent, chooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
