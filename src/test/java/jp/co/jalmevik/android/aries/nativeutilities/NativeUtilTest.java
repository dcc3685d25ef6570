/*
 * Checks each NativeUtil call against faked Robolectric device state. setUp publishes a fresh
 * activity and keeps the package manager's mutable record of the app's own package, so tests can
 * edit what NativeUtil reads. Calls that answer Unity are read back from the "Unity" log lines
 * written by the UnityPlayer stub, and unityMessages idles the main looper first so posted work
 * has run. The last test covers the negative branch of several getters.
 */
package jp.co.jalmevik.android.aries.nativeutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilTest {

    private Activity activity;
    private PackageInfo ownPackage;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Edits to this PackageInfo show up in later package-manager lookups, which appInfo and
        // buildTimeIsTheTimeOfClassesDex rely on.
        ownPackage = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
    }

    /**
     * Fakes a connected active network; the subtype tells mobile generations apart in the status
     * codes below.
     */
    private void setActiveNetwork(int type, int subtype) {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    private List<ShadowLog.LogItem> unityMessages() {
        // Without idling, messages or UI changes posted to the main looper would not yet have run.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("Unity");
    }

    @Test
    public void appInfo() {
        ownPackage.versionName = "3.1.0";
        ownPackage.versionCode = 310;
        assertEquals("3.1.0", NativeUtil.getVersionName());
        assertEquals(310, NativeUtil.getVersionCode());
        assertEquals(activity.getPackageName(), NativeUtil.getApplicationPackageName());
    }

    @Test
    public void buildTimeIsTheTimeOfClassesDex() throws Exception {
        File apk = File.createTempFile("app", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            ZipEntry dex = new ZipEntry("classes.dex");
            // The time is parsed here and later compared in the default time zone, so the check
            // holds in any zone; precision is to the minute.
            dex.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-05-06 07:08").getTime());
            zip.putNextEntry(dex);
            zip.closeEntry();
        }
        ownPackage.applicationInfo.sourceDir = apk.getPath();
        assertEquals("2024-05-06 07:08", NativeUtil.getBuildTime());
    }

    @Test
    public void networkStatusFollowsTheActiveNetwork() {
        // The traced codes are: UMTS mobile gives 1, LTE mobile 2, Wi-Fi 3, and no active network
        // 0 in the last test.
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        assertEquals(1, NativeUtil.getNetworkStatus());
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(2, NativeUtil.getNetworkStatus());
        setActiveNetwork(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals(3, NativeUtil.getNetworkStatus());
        assertTrue(NativeUtil.isNetworkConnected());
    }

    @Test
    public void memorySizes() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 3L << 30;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // 3L << 30 bytes is 3,221,225,472; reported in KiB, that is 3L << 20 = 3,145,728.
        assertEquals(3L << 20, NativeUtil.getSystemMemorySize());
        // Used memory is not faked, so only a positive value is required.
        assertTrue(NativeUtil.getUsedMemorySize() > 0);
    }

    @Test
    public void freeStorageOfMountedExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 300, 250);
        // 250 available blocks × 4096 bytes / 1024 = 1000 KiB; the total and free counts (1000,
        // 300) play no part.
        assertEquals(250L * 4096 / 1024, NativeUtil.getFreeStorageSize());
    }

    @Test
    public void batteryPercentageFromTheStickyIntent() {
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        // 45 / 50 × 100 = 90.
        assertEquals(90, NativeUtil.getBatteryPercentage());
    }

    @Test
    public void elapsedRealTimeInSeconds() {
        long before = NativeUtil.getElapsedRealTimeSeconds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));
        // The Robolectric clock advances by exactly 125 s here, so the whole-second readings
        // differ by 125.
        assertEquals(before + 125, NativeUtil.getElapsedRealTimeSeconds());
    }

    @Test
    public void setClipBoard() {
        NativeUtil.setClipBoard("from Unity");
        // The clipboard write may be posted to the main looper, so the looper runs before the
        // clipboard is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("from Unity", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void sleepModeDisabledKeepsTheScreenOn() {
        NativeUtil.setSleepModeDisabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        NativeUtil.setSleepModeDisabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        // Disabling clears the flag again, which is checked after the posted change runs.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void appInstalled() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        // Installs a second package, so isAppInstalled is asked about a package other than the
        // app's own.
        shadowOf(activity.getPackageManager()).installPackage(other);
        assertTrue(NativeUtil.isAppInstalled("com.example.other"));
    }

    @Test
    public void mannerModeInSilentAndVibrate() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Both the silent and the vibrate ringer modes count as manner mode; the normal mode does
        // not, as the last test shows.
        assertTrue(NativeUtil.isMannerMode());
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertTrue(NativeUtil.isMannerMode());
    }

    @Test
    public void subAccountWhenExternalStorageIsNotThePrimaryOne() {
        // Only the path changes: /storage/emulated/0 is not a sub account, but
        // /storage/emulated/10 is.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/storage/emulated/0"));
        assertFalse(NativeUtil.isSubAccount());
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/storage/emulated/10"));
        assertTrue(NativeUtil.isSubAccount());
    }

    @Test
    public void isRootedAnswersUnity() throws Exception {
        PackageInfo su = new PackageInfo();
        su.packageName = "com.noshufou.android.su";
        // Installs SU_PACKAGE, so RootChecker answers true through its package lookup even if no
        // su file exists on the host.
        shadowOf(activity.getPackageManager()).installPackage(su);
        NativeUtil.isRooted("Root", "OnChecked");
        // The answer comes from another thread, so the test polls the log for up to 5 s before
        // asserting.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("Unity").isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("Root.OnChecked(true)", unityMessages().get(0).msg);
    }

    @Test
    public void alertButtonsAnswerUnity() {
        NativeUtil.showAlert("T", "M", "OK", "Alert", "OnClick");
        // Idling between steps lets each dialog show before getLatestAlertDialog picks it.
        unityMessages();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        NativeUtil.showAlert("T", "M", "No", "Yes", "Alert", "OnClick");
        unityMessages();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        NativeUtil.showAlert("T", "M", "No", "Yes", "Alert", "OnClick");
        unityMessages();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        List<ShadowLog.LogItem> messages = unityMessages();
        // The reply order follows the clicks: the single button first, then the positive and
        // negative buttons of the two-button dialog.
        assertEquals("Alert.OnClick(showAlert)", messages.get(0).msg);
        assertEquals("Alert.OnClick(showAlertPositive)", messages.get(1).msg);
        assertEquals("Alert.OnClick(showAlertNegative)", messages.get(2).msg);
    }

    @Test
    public void otherBranchesGiveTheNegativeAnswer() {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(0, NativeUtil.getNetworkStatus());
        assertFalse(NativeUtil.isNetworkConnected());

        // With storage not mounted, the free size is 0.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(0, NativeUtil.getFreeStorageSize());

        assertFalse(NativeUtil.isAppInstalled("com.example.missing"));

        activity.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        assertFalse(NativeUtil.isMannerMode());
    }
}
