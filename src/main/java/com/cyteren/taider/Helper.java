package com.cyteren.taider;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.cyteren.gamefrmwrk.Game;

import java.io.File;
import java.nio.charset.Charset;

/**
 * Device id, development flag, connectivity, files and checksums used across the app.
 */
public class Helper {

    /**
     * The degree-64 polynomial of the Rabin fingerprint (x^64 is implicit).
     */
    private static final long RABIN_POLYNOMIAL = 0xbfe6b8a5bf378d83L;
    private static long[] RabinTable = null;
    private static String DeviceSource = null;

    /**
     * Prepares the Rabin fingerprint table and reads the device's identifiers that the id is
     * computed from. Runs once; later calls keep what the first one read.
     */
    public static synchronized void initRabin(Context context) {
        if (RabinTable != null) return;
        long[] table = new long[256];
        for (int i = 0; i < 256; i++) {
            // i * x^64 mod P, so a byte shifted out of the top can be folded back in one step
            long f = ((long) i) << 56;
            for (int b = 0; b < 8; b++)
                f = (f < 0) ? (f << 1) ^ RABIN_POLYNOMIAL : (f << 1);
            table[i] = f;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        DeviceSource = (androidId == null ? "" : androidId) + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + context.getPackageName();
        RabinTable = table;
    }

    private static long RabinFingerprint(long seed, byte[] data) {
        long f = seed;
        for (byte b : data)
            f = ((f << 8) | (b & 0xff)) ^ RabinTable[(int) (f >>> 56)];
        return f;
    }

    /**
     * The device id: two Rabin fingerprints of the device's identifiers as 32 hex digits, the same
     * on every call on one device.
     */
    public static String getDeviceId(Context context) {
        initRabin(context);
        byte[] data = DeviceSource.getBytes(Charset.forName("UTF-8"));
        return String.format("%016X%016X", RabinFingerprint(1, data), RabinFingerprint(RABIN_POLYNOMIAL, data));
    }

    /**
     * The development-device flag that the info server last answered ("idd"), as Map stored it.
     */
    public static boolean isLocalDev() {
        return taiderApp.getApp().getSharedPreferences(Assets.GLOBAL_OPTIONS_NAME, Assets.GLOBAL_OPTIONS_MODE).getBoolean("idd", false);
    }

    public static boolean isConnected(Game game) {
        ConnectivityManager cm = (ConnectivityManager) ((Context) game).getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Deletes a file, or a folder with all it holds; true when nothing is left.
     */
    public static boolean Delete(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                Delete(child);
        return !file.exists() || file.delete();
    }

    /**
     * The message with the number where it has a place for it, then the sub-message if there is
     * one.
     */
    public static String getErrorMessage(String message, int number, String submessage) {
        if (message.contains("%1$"))
            message = String.format(message, number);
        if (submessage != null && !submessage.equals(""))
            message = message + " (" + submessage + ")";
        return message;
    }

    /**
     * The root of a removable storage card, or "" when the system names none.
     */
    public static String getSDCardRootPath() {
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary == null || secondary.equals(""))
            return "";
        return secondary.split(File.pathSeparator)[0];
    }

    /**
     * CRC-16 (polynomial 0x8005, reflected, initial value 0) of the whole buffer.
     */
    public static int CRC16(byte[] buffer) {
        return CRC16part(0, buffer, buffer.length);
    }

    /**
     * Continues a CRC16 over the first len bytes of buffer, so a stream can be checked in parts.
     */
    public static int CRC16part(int crc, byte[] buffer, int len) {
        for (int i = 0; i < len; i++) {
            crc ^= buffer[i] & 0xff;
            for (int b = 0; b < 8; b++)
                crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0xA001 : (crc >>> 1);
        }
        return crc & 0xffff;
    }
}
