/*
 * Static bridge between a Unity game and Android device and app services; every method reaches the
 * platform through the activity held in UnityPlayer.currentActivity, so calls must come after
 * Unity has set that activity. Query methods return plain values and fall back to defaults such as
 * "" or 0 when a lookup fails, with sizes converted to kilobytes. Work on windows, the clipboard
 * or dialogs is posted to the UI thread with runOnUiThread, and the method returns at once. Dialog
 * button presses go back to Unity through UnitySendMessage, and the root check is handed to
 * RootChecker with the same kind of object and method names.
 */
package jp.co.jalmevik.android.aries.nativeutilities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Holds no state of its own; every method is static and looks up the current Unity activity on
 * each call.
 */
public final class NativeUtil {
    
    /**
     * アプリケーションのバージョンを取得.
     */
    public static String getVersionName() {
        // Stays empty when the package lookup throws, so callers get "" on that path instead of an
        // exception.
        String versionName = "";
        
        try {
            Activity activity = getUnityCurrentActivity();
            // Flags 0 requests the basic PackageInfo, which already carries versionName and
            // versionCode.
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(NativeUtil.class.getSimpleName(), "failed to get version name");
        }
        
        return versionName;
    }
    
    /**
     * アプリケーションのバージョンコードを取得.
     */
    public static int getVersionCode() {
        // Returned as 0 if the package lookup throws.
        int versionCode = 0;
        
        try {
            Activity activity = getUnityCurrentActivity();
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(NativeUtil.class.getSimpleName(), "failed to get version code");
        }
        
        return versionCode;
    }
    
    /**
     * アプリケーションのパッケージ名を取得.
     */
    public static String getApplicationPackageName() {
        return getUnityCurrentActivity().getPackageName();
    }
    
    /**
     * アプリのビルド時刻を取得.
     */
    public static String getBuildTime() {
        // Returned as "" on any failure, including a missing classes.dex entry, whose null
        // ZipEntry makes getTime throw inside the try.
        String buildTime = "";
        
        ZipFile zipFile = null;
        try {
            Activity activity = getUnityCurrentActivity();
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0);
            // Opens the installed APK itself; the build time is the modification time stored for
            // classes.dex in that archive, formatted as yyyy-MM-dd HH:mm in the device's default
            // time zone.
            zipFile = new ZipFile(appInfo.sourceDir);
            final ZipEntry entry = zipFile.getEntry("classes.dex");
            long dexEntryTime = entry.getTime();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");    
            buildTime = formatter.format(new Date(dexEntryTime));
        } catch (Exception e) {
            Log.d(NativeUtil.class.getSimpleName(), "failed to get build time");
        }
        
        // Closed after the try rather than in a finally; because the catch takes every Exception,
        // this line is reached on both success and failure.
        if (zipFile != null) { try { zipFile.close(); } catch (IOException e) { } }
        
        return buildTime;
    }
    
    /**
     * ネットワーク状態を取得.
     */
    public static int getNetworkStatus() {
        // Codes: 0 unknown or not connected, 1 mobile other than LTE, 2 mobile LTE, 3 Wi-Fi; any
        // other connected type, such as Ethernet, stays 0.
        int status = 0; // UNKNOWN
        
        final ConnectivityManager connMgr = (ConnectivityManager) getUnityCurrentActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetInfo = connMgr.getActiveNetworkInfo();
        
        // A null active network, or one that is not yet connected, falls through and returns 0.
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            switch (activeNetInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    
                    // Among mobile connections only LTE is singled out; an HSPA subtype, for
                    // example, returns 1.
                    switch (activeNetInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            // LTE
                            status = 2;
                            break;
                            
                        default:
                            // other
                            status = 1;
                            break;
                    }
                    
                    break;
                    
                case ConnectivityManager.TYPE_WIFI:
                    // WiFi
                    status = 3;
                    break;
            }
        }
        
        return status;
    }
    
    /**
     * 使用しているメモリ量を取得.
     * (単位はkb)
     */
    public static long getUsedMemorySize() {
        Runtime info = Runtime.getRuntime();
        // Measures this process's Java heap only: totalMemory is what the VM has reserved and
        // freeMemory the unused part. For example, 48 MiB total minus 16 MiB free gives 33554432 /
        // 1024 = 32768 KB.
        return (info.totalMemory() - info.freeMemory()) / 1024L;
    }
    
    /**
     * システムの総物理メモリ量を取得.
     * (単位はkb)
     */
    @SuppressWarnings("deprecation")
    public static long getSystemMemorySize() {
        final String SYSTEM_FILE_PATH = "/proc/meminfo";
        final String SYSTEM_SEARCH = "MemTotal:";
        long systemMemorySize = 0;
        
        // API 16 added MemoryInfo.totalMem in bytes, so it is divided by 1024; older versions read
        // the MemTotal line of /proc/meminfo, which is already in kB, so both branches return KB.
        if (Build.VERSION.SDK_INT >= 16) {
            Activity activity = getUnityCurrentActivity();
            MemoryInfo memoryInfo = new MemoryInfo();
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(memoryInfo);
            systemMemorySize = memoryInfo.totalMem / 1024;
            
        } else {
            Process process = null;
            BufferedReader br = null;
            try {
                // Runs cat as a child process and reads its standard output line by line through a
                // 1024-character buffer.
                process = Runtime.getRuntime().exec("cat " + SYSTEM_FILE_PATH);
                br = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
                
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.contains(SYSTEM_SEARCH)) {
                        // Strips every non-digit, so "MemTotal:    1884592 kB" becomes 1884592,
                        // and the first matching line ends the loop.
                        systemMemorySize = Long.parseLong(line.replaceAll("\\D+", ""));
                        break;
                    }
                }
                
            } catch (IOException e) {
                Log.d(NativeUtil.class.getSimpleName(), "failed to get system memory");
            } finally {
                if (br != null) { try { br.close(); } catch (IOException e) { } }
                // destroy ends the cat process even when the loop stopped before reading all of
                // its output.
                if (process != null) { process.destroy(); }
            }
        }
        
        return systemMemorySize;
    }
    
    /**
     * 空き容量を取得.
     * (単位はkb)
     */
    public static long getFreeStorageSize() {
        long freeStorageSize = 0;
        
        String state = Environment.getExternalStorageState();
        // Read-only media is accepted because free space can still be measured on it; any other
        // state, such as removed or unmounted, returns 0.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
            // getAvailableStorageSize returns bytes, so dividing by 1024 gives KB, truncated.
            freeStorageSize = getAvailableStorageSize(externalStoragePath) / 1024L;
        }
        
        return freeStorageSize;
    }
    
    /**
     * バッテリーの残量を取得（%）.
     */
    public static long getBatteryPercentage() {
        Activity activity = getUnityCurrentActivity();
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // With a null receiver nothing is registered; for the sticky ACTION_BATTERY_CHANGED
        // broadcast the call just returns the last intent, so this is a one-off read with nothing
        // to unregister.
        Intent batteryStatus = activity.registerReceiver(null, iFilter);
        
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100); 
        // Multiplying before dividing keeps integer division from truncating to 0; e.g. level 3 on
        // scale 5 gives 300 / 5 = 60. A missing level defaults to 0, giving 0%.
        return (level * 100 / scale);
    }
    
    /**
     * デバイス起動からの時間を取得.
     * @return 秒
     */
    public static long getElapsedRealTimeSeconds() {
        // elapsedRealtime counts milliseconds since boot, including deep sleep; integer division
        // truncates, so 65999 ms reports 65 seconds.
        return SystemClock.elapsedRealtime() / 1000L;
    }
    

    /**
     * クリップボードにテキストをコピー.
     */
    @SuppressLint("InlinedApi")
    public static void setClipBoard(final String text) {
        final Activity activity = getUnityCurrentActivity();
        // The clipboard is changed on the UI thread, so this method returns before the copy has
        // happened.
        activity.runOnUiThread(new Runnable () {
            @Override
            public void run() {
                // android.content.ClipboardManager exists from API 11; older devices use the
                // deprecated android.text version and its setText. "Clip" is only the label of the
                // clip.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Clip", text);
                    clipboard.setPrimaryClip(clip);
                } else {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager)activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                    clipboard.setText(text);
                }
            }
        });
    }
    
    /**
     * スリープを禁止/解除.
     */
    public static void setSleepModeDisabled(final boolean flag) {
        final Activity activity = getUnityCurrentActivity();
        // FLAG_KEEP_SCREEN_ON belongs to the window and is changed on the UI thread; true sets it
        // to keep the screen on, false clears it.
        activity.runOnUiThread(new Runnable () {
            @Override
            public void run() {
                if (flag) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }
    
    /**
     * ネットワーク接続状態をチェックする.
     * 接続時: true  未接続時: false  その他: false
     */
    public static boolean isNetworkConnected() {
        boolean isNetworkConnected = false;
        
        final ConnectivityManager conMgr = (ConnectivityManager)getUnityCurrentActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        
        // Unlike getNetworkStatus, any connected network type counts here, including types that
        // status reports as 0.
        if (netInfo != null) {
            if (netInfo.isConnected()) {
                isNetworkConnected = true;
            }
        }
        
        return isNetworkConnected;
    }
    
    /**
     * アプリがインストールされているかどうかチェック.
     * (パッケージ名で判別を行う)
     */
    public static boolean isAppInstalled(String packageName) {
        boolean isAppInstalled = false;
        
        try {
            // try to get package information
            Activity activity = getUnityCurrentActivity();
            // Only whether this throws matters; the returned ApplicationInfo is discarded. A
            // package name that is not installed throws NameNotFoundException and gives false.
            activity.getPackageManager().getApplicationInfo(packageName, 0);
            isAppInstalled = true;
        } catch(NameNotFoundException e) {
            isAppInstalled = false;
        }
        
        return isAppInstalled;
    }
    
    /**
     * マナーモードかチェック.
     * 端末がマナーモード時(バイブレーションでの着信通知)、またはサイレントモード時(着信通知なし)、
     * ブザー音を鳴らしたくない場合に true  マナーモードではない場合は false
     */
    public static boolean isMannerMode() {
        boolean isMannerMode = false;
        
        AudioManager audioManager = (AudioManager)getUnityCurrentActivity().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        // Silent and vibrate both count; only RINGER_MODE_NORMAL gives false.
        if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            isMannerMode = true;
        }
        
        return isMannerMode;
    }
    
    /**
     * セカンダリアカウント(ゲストアカウント)かどうかチェック.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static boolean isSubAccount() {
        boolean isSubAccount = false;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            String path = Environment.getExternalStorageDirectory().toString();
            // Below API 18 this is always false. From API 18, any external storage path other than
            // /storage/emulated/0 returns true, whatever the reason for the difference.
            if (!"/storage/emulated/0".equals(path)) {
                isSubAccount = true;
            }
        }
        
        return isSubAccount;
    }
    
    /**
     * root化されているかチェック.
     */
    public static void isRooted(final String objectName, final String methodName) {
        final Activity activity = getUnityCurrentActivity();
        // The check is handed to RootChecker together with the Unity object and method names; this
        // method itself returns nothing.
        RootChecker checker = new RootChecker(activity);
        checker.asyncRootCheck(objectName, methodName);
    }
    
    /**
     * アラート表示.
     * ＜アラート内容＞
     * ・タイトル
     * ・メッセージ
     * ・positiveButtonText
     */
    public static void showAlert(String title, String message, String positiveButtonText, final String objectName, final String methodName) {
        final Activity activity = getUnityCurrentActivity();
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        // Not cancelable, so the back key or a tap outside cannot dismiss it; the button is the
        // only way out, so Unity always gets the callback.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Unity receives the fixed argument "showAlert", which lets one handler tell this
                // dialog from the two-button variant.
                UnityPlayer.UnitySendMessage(objectName, methodName, "showAlert");
            }
        });
        
        // The builder is filled on the calling thread, but create and show run on the UI thread,
        // as dialogs require.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertDialogBuilder.create().show();
            }
        });
    }
    
    /**
     * アラート表示.
     * ＜アラート内容＞
     * ・タイトル
     * ・メッセージ
     * ・negativeButtonText
     * ・positiveButtonText
     */
    public static void showAlert(String title, String message, String negativeButtonText, String positiveButtonText, final String objectName, final String methodName) {
        final Activity activity = getUnityCurrentActivity();
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons call the same Unity method, so the handler branches on the argument
                // "showAlertPositive" or "showAlertNegative".
                UnityPlayer.UnitySendMessage(objectName, methodName, "showAlertPositive");
            }
        });
        alertDialogBuilder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UnityPlayer.UnitySendMessage(objectName, methodName, "showAlertNegative");
            }
        });
        
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertDialogBuilder.create().show();
            }
        });
    }
    
    
    /**
     * [private]
     * UnityPlayerがひもづいているActivityを取得.
     */
    private static Activity getUnityCurrentActivity() {
        // Null until Unity sets its activity; every public method here uses the result without a
        // null check.
        return UnityPlayer.currentActivity;
    }
    
    /**
     * [private]
     * 空き容量を取得.(バイト単位)
     */
    private static long getAvailableStorageSize(String path) {
        StatFs stat = new StatFs(path);
        long freeStorageSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            freeStorageSize = stat.getAvailableBytes();
        } else {
            // Before API 18 only int block counts exist; casting the count to long before
            // multiplying keeps e.g. 2,000,000 blocks × 4096 bytes from overflowing int.
            freeStorageSize = ((long)stat.getAvailableBlocks() * stat.getBlockSize());
        }
        
        return freeStorageSize;
    }
    
}
