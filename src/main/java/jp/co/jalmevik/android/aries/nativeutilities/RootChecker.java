/*
 * Detects root for Unity off the calling thread. asyncRootCheck starts a fresh thread, and
 * isRooted probes the SU_PATHS files and then asks for the SU_PACKAGE package; the resulting
 * boolean goes to the named Unity object and method.
 */
package jp.co.jalmevik.android.aries.nativeutilities;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import java.io.File;

/**
 * Root check for NativeUtil.isRooted. The check runs off the calling thread and its answer,
 * "true" or "false", goes back to Unity.
 */
public class RootChecker {

    private static final String[] SU_PATHS = {
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"
    };
    private static final String SU_PACKAGE = "com.noshufou.android.su";

    private final Activity activity;

    public RootChecker(Activity activity) {
        this.activity = activity;
    }

    public void asyncRootCheck(final String objectName, final String methodName) {
        // Each call gets a new thread, so the reply reaches Unity later and from that thread, not
        // from the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage(objectName, methodName, String.valueOf(isRooted()));
            }
        }).start();
    }

    private boolean isRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        try {
            // Reaching the next line means the lookup found the package; an absent package throws
            // NameNotFoundException instead.
            activity.getPackageManager().getPackageInfo(SU_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
