/*
 * Runs each NativeUtil call once under Robolectric and prints its result, as a walk-through rather
 * than a check. The device state that NativeUtil reads is faked first, then the synchronous
 * getters are printed. Last come the calls that answer Unity: the root check replies from its own
 * thread, and the alerts reply on button clicks; both replies appear as "Unity" log lines.
 */
package jp.co.jalmevik.android.aries.nativeutilities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Unity's part, run by: mvn -B test -Dtest=NativeUtilExample
 */
@RunWith(RobolectricTestRunner.class)
public class NativeUtilExample {

    @Test
    public void run() throws Exception {
        // Sends Robolectric's log, including the stub's "Unity" lines, to standard output.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The NativeUtil calls below take no context, so the activity is published where Unity
        // plugins look it up.
        UnityPlayer.currentActivity = activity;

        // What a phone has and Robolectric leaves empty: memory, mounted storage, uptime, a battery
        // state and an installed APK.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // This is 4 GiB, or 4,294,967,296 bytes; as NativeUtilTest.memorySizes shows, the system
        // size comes back in KiB, here 4,194,304.
        memory.totalMem = 4L << 30;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 1<<19 available blocks of 4096 bytes give 524,288 × 4096 / 1024 = 2,097,152 KiB free, by
        // the formula that NativeUtilTest checks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        // Advances the Robolectric clock by 90 minutes, so elapsed real time reads at least 5400
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(90));
        // Level 45 of scale 50 is reported as 90 percent.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        File apk = File.createTempFile("app", ".apk");
        // An APK with a classes.dex entry gives getBuildTime something to read; no entry time is
        // set, so ZipOutputStream stamps the current time.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.closeEntry();
        }
        // This is the package manager's own mutable record, so these edits are what NativeUtil
        // sees.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.applicationInfo.sourceDir = apk.getPath();
        info.versionName = "1.4.2";
        info.versionCode = 42;

        System.out.println("getVersionName: " + NativeUtil.getVersionName());
        System.out.println("getVersionCode: " + NativeUtil.getVersionCode());
        System.out.println("getApplicationPackageName: " + NativeUtil.getApplicationPackageName());
        System.out.println("getBuildTime: " + NativeUtil.getBuildTime());
        System.out.println("getNetworkStatus: " + NativeUtil.getNetworkStatus());
        System.out.println("isNetworkConnected: " + NativeUtil.isNetworkConnected());
        System.out.println("getUsedMemorySize: " + NativeUtil.getUsedMemorySize());
        System.out.println("getSystemMemorySize: " + NativeUtil.getSystemMemorySize());
        System.out.println("getFreeStorageSize: " + NativeUtil.getFreeStorageSize());
        System.out.println("getBatteryPercentage: " + NativeUtil.getBatteryPercentage());
        System.out.println("getElapsedRealTimeSeconds: " + NativeUtil.getElapsedRealTimeSeconds());
        NativeUtil.setClipBoard("copied from Unity");
        System.out.println("setClipBoard: clipboard holds "
                + activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        NativeUtil.setSleepModeDisabled(true);
        System.out.println("setSleepModeDisabled(true): window flags " + Integer.toHexString(activity.getWindow().getAttributes().flags));
        System.out.println("isAppInstalled(" + activity.getPackageName() + "): " + NativeUtil.isAppInstalled(activity.getPackageName()));
        System.out.println("isMannerMode: " + NativeUtil.isMannerMode());
        System.out.println("isSubAccount: " + NativeUtil.isSubAccount());

        NativeUtil.isRooted("RootObject", "OnRootChecked");
        // Waits up to 100 × 50 ms = 5 s for the root-check thread's reply to be logged.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("Unity").isEmpty(); i++) {
            Thread.sleep(50);
        }

        NativeUtil.showAlert("Title", "One button", "OK", "AlertObject", "OnAlert");
        // The single button answers "showAlert"; the negative button below answers
        // "showAlertNegative", as NativeUtilTest asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        NativeUtil.showAlert("Title", "Two buttons", "No", "Yes", "AlertObject", "OnAlert");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs any main-looper work still queued, so every reply is logged before the run ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
