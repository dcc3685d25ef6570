/*
 * Lazily computes and caches app-wide values read through the Android context: the default WebView
 * user agent, the app version name, and whether root-related files or a package are present.
 * setContext must be called first. Until then each getter returns an empty string or false without
 * caching, so a later call tries again. The user agent lookup picks a method by API level. It
 * falls back to creating a WebView on the main thread, and a background caller blocks until that
 * thread produces the value.
 */
package net.talveren.atlas.internal.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.UiThread;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CountDownLatch;

public class AppInfoSource {
    private static String sUserAgent = null;
    private static String sAppVersion = null;
    private static Boolean sIsRooted = null;
    /**
     * Shared by every getter and by the WebView fallback, which reads this field rather than the
     * context passed down.
     */
    private static Context sContext = null;

    public static Context getContext() {
        return sContext;
    }

    /**
     * A null result from the lookup, for example after an interrupted wait in the WebView
     * fallback, is not cached, so the next call tries again.
     */
    public static String getUserAgent() {
        if (sUserAgent == null && sContext != null) {
            sUserAgent = getDefaultUserAgentString(sContext);
        }

        return (sUserAgent == null) ? "" : sUserAgent;
    }

    public static String getAppVersion() {
        if (sAppVersion == null && sContext != null) {
            sAppVersion = getAppVersionName(sContext);
        }

        return (sAppVersion == null) ? "" : sAppVersion;
    }

    public static boolean isRooted() {
        if (sIsRooted == null && sContext != null) {
            sIsRooted = isRooted(sContext);
        }

        return (sIsRooted == null) ? false : sIsRooted.booleanValue();
    }

    public static void setContext(Context context) {
        sContext = context;
    }

    /**
     * An unknown package name yields the empty string, which is then cached. A null versionName is
     * returned as null, so it is looked up again on the next call.
     */
    private static String getAppVersionName(Context context) {
        String version = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo pInfo = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // We can safely ignore this exception.
        }
        return version;
    }

    /**
     * Any one of the three checks being true makes the result true, and the first true check skips
     * the rest.
     */
    private static boolean isRooted(Context context){
        return new File("/system/bin/su").exists()
                || new File("/system/app/Superuser.apk").exists()
                || getPackageInfo(context, "com.noshufou.android.su") != null;
    }

    /**
     * Returns null when the package is not installed, and the root check tests for exactly that.
     */
    private static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        PackageInfo pInfo = null;

        try {
            pInfo = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return pInfo;
    }

    /**
     * On the main thread the WebView is created directly. From any other thread the work is posted
     * to the main looper and the caller waits on a one-count latch. If that wait is interrupted,
     * the method returns whatever result holds, which is null if the runnable has not run yet.
     */
    private static String getUserAgentByCreatingWebview() {
        String userAgent;
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            userAgent = new WebView(sContext).getSettings().getUserAgentString();
        } else {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            class RunnableWithResult implements Runnable {
                public String result;
                @Override
                public void run() {
                    result = new WebView(sContext).getSettings().getUserAgentString();
                    countDownLatch.countDown();
                }
            }
            final RunnableWithResult runnable = new RunnableWithResult();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
            try {
                countDownLatch.await();
            } catch (InterruptedException ignored) {
            }
            userAgent = runnable.result;
        }

        return userAgent;
    }

    /**
     * API 17 and up use the public WebSettings.getDefaultUserAgent. Older levels build a settings
     * object by reflection without a WebView, and any reflection failure falls through to creating
     * a real WebView.
     */
    @UiThread
    private static String getDefaultUserAgentString(Context context) {
        if (Build.VERSION.SDK_INT >= 17) {
            return NewApiWrapperAPI17.getUserAgentString(context);
        } else if (Build.VERSION.SDK_INT >= 16) {
            return NewApiWrapperAPI16.getUserAgentString(context);
        } else {
            Constructor<WebSettings> constructor;
            try {
                constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
                // Accessibility is restored in the finally block whether or not construction
                // succeeds.
                constructor.setAccessible(true);
                try {
                    WebSettings settings = constructor.newInstance(context, null);
                    return settings.getUserAgentString();
                } catch (IllegalArgumentException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                } finally {
                    constructor.setAccessible(false);
                }
            } catch (NoSuchMethodException e) {
            }

            return getUserAgentByCreatingWebview();
        }
    }

    /**
     * The API-specific calls sit in nested classes so they are only referenced when the version
     * check selects them.
     */
    @TargetApi(17) // For Lint check
    private static class NewApiWrapperAPI17 {
        private static String getUserAgentString(Context context) {
            return WebSettings.getDefaultUserAgent(context);
        }
    }

    @TargetApi(16) // For Lint check
    private static class NewApiWrapperAPI16 {
        private static String getUserAgentString(Context context) {
            try {
                Class<? extends WebSettings> webSettingsClass = (Class<? extends WebSettings>) Class.forName("android.webkit.WebSettingsClassic");
                Class<?> webViewClassicClz = Class.forName("android.webkit.WebViewClassic");
                Constructor<? extends WebSettings> constructor = webSettingsClass.getDeclaredConstructor(Context.class, webViewClassicClz);
                constructor.setAccessible(true);

                try {
                    WebSettings settings = constructor.newInstance(context, null);
                    return settings.getUserAgentString();
                } catch (IllegalArgumentException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                    // Fail silently and create webview instance
                } finally {
                    constructor.setAccessible(false);
                }
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                // Fail silently and create webview instance
            }

            return getUserAgentByCreatingWebview();
        }
    }

}
