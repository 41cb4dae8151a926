/*
 * Stand-alone helpers for hashing files and text to hex strings, bitmap sample sizing, dp
 * conversion, half-hour log labels, network checks and keep-screen-on toggling. Hashing failures
 * return null, while window failures are reported through MainApplication.sendException instead of
 * being thrown.
 */
package br.com.daldania.ponto.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.backup.DropboxContentHasher;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Calendar;

public class Utility {

    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
            'f'
    };

    /**
     * Writes each byte as two lowercase hex digits, high nibble first, so 0x3F becomes 3f and the
     * string is twice the digest length.
     */
    private static String toHex(byte[] digest) {
        char[] chars = new char[digest.length * 2];

        int index = 0;
        for (byte b : digest) {
            chars[index++] = HEX_DIGITS[(b & 0xF0) >>> 4];
            chars[index++] = HEX_DIGITS[b & 0xF];
        }
        return new String(chars);
    }
    /**
     * Returns the largest power of two that keeps both halved dimensions, divided by it, at or
     * above the requested size. Example, 4000x3000 to 1000x750: at 1, 2000 and 1500 pass, giving
     * 2; at 2, 1000 and 750 pass, giving 4; at 4, 500 fails, so the result is 4. Returns 1 when
     * the image already fits.
     */
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        if (width > reqWidth || height > reqHeight) {
            final int halfWidth = width / 2;
            final int halfHeight = height / 2;
            while ((halfWidth / inSampleSize) >= reqWidth && (halfHeight / inSampleSize) >= reqHeight) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Feeds the file to DropboxContentHasher in 1 KB chunks and returns the hex digest, or null if
     * the file is missing or any step throws.
     */
    public static String contentHash(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            DropboxContentHasher digest = new DropboxContentHasher();
            byte[] buf = new byte[1024];
            int len;
            InputStream in = new FileInputStream(file);
            while ((len = in.read(buf)) >= 0) {
                digest.update(buf, 0, len);
            }
            in.close();
            return toHex(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }

    public static void disableKeepScreenOn(Activity activity) {
        try {
            if (activity != null) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            MainApplication.sendException(e);
        }
    }

    /**
     * Adds 0.5 before truncating, to round to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
     * 0.5 = 5.
     */
    public static int dpToPixel(int dp) {
        DisplayMetrics displayMetrics = MainApplication.getAppContext().getResources().getDisplayMetrics();
        return (int) (dp * displayMetrics.density + 0.5f);
    }

    /**
     * A null activity does nothing, and any failure is reported through
     * MainApplication.sendException instead of being thrown.
     */
    public static void enableKeepScreenOn(Activity activity) {
        try {
            if (activity != null) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            MainApplication.sendException(e);
        }
    }

    /**
     * Labels the half-hour slot that contains now. At 14:47 the remainder 17 is subtracted to give
     * 14:30, and the label reads 14:30 - 15:00 in DateUtil's HHMM style.
     */
    public static String getLogTime() {
        Calendar roundStartCalendar = Calendar.getInstance();
        Calendar roundEndCalendar;
        int minute = roundStartCalendar.get(Calendar.MINUTE);
        int change = minute % 30;
        roundStartCalendar.add(Calendar.MINUTE, -change);
        roundEndCalendar = Calendar.getInstance();
        roundEndCalendar.setTime(roundStartCalendar.getTime());
        roundEndCalendar.add(Calendar.MINUTE, 30);
        return DateUtil.format(roundStartCalendar.getTime(), DateUtil.CustomStyle.HHMM) + " - " + DateUtil.format(roundEndCalendar.getTime(), DateUtil.CustomStyle.HHMM);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // False when the service is missing, no network is active, or the active network is not
        // both available and connected.
        return cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Null or empty text returns null. The %032x format keeps leading zeros, so the result is
     * always 32 hex digits, and BigInteger(1, ...) reads the digest as positive.
     */
    public static String md5(final String text) {
        if (text == null || text.length() <= 0) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(text.getBytes(), 0, text.length());
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The DigestInputStream adds every byte read to the MD5 digest, so draining the stream is all
     * the hashing needs. Returns null if the file is missing or reading fails.
     */
    public static String md5(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream is = new FileInputStream(file);
            is = new DigestInputStream(is, digest);
            byte[] buffer = new byte[1024];
            while (is.read(buffer) > 0) ;
            is.close();
            return (String.format("%032x", new BigInteger(1, digest.digest())));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Closes a stream or connection that may be null, ignoring a failure to close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
