/*
 * Static facade for an SDK that reports app and device information to a server; each public call
 * forwards to one private AtlasInstance held in a static field. initialize must run first: it
 * stores the app ID, secret and store, prepares the shared AppInfoSource and DeviceInfoSource, and
 * builds the NetworkManager that carries requests. The send methods check isInitialized, stop when
 * DataDeliveryCache reports the same data as already sent, build a JSON body from common fields
 * and POST it, with failures reported through AtlasListener. reset clears the credentials, so
 * later calls fail as not initialized until initialize runs again.
 */
package net.talveren.atlas;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import net.talveren.atlas.internal.network.NetworkManager;
import net.talveren.atlas.internal.util.AppInfoSource;
import net.talveren.atlas.internal.util.DataDeliveryCache;
import net.talveren.atlas.internal.util.DeviceInfoSource;
import net.talveren.atlas.internal.util.GLog;
import net.talveren.atlas.model.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class Atlas {
    private static final String TAG = "Atlas";

    public static final String STORE_TYPE_GOOGLE = "google";
    public static final String STORE_TYPE_AMAZON = "amazon";

    /**
     * Used when initialize gets no store or a null store, and restored by reset.
     */
    public static final String STORE_TYPE_DEFAULT = STORE_TYPE_GOOGLE;

    public static final String SDK_VERSION = "1.0.4";

    // singleton instance
    private static AtlasInstance sInstance = new AtlasInstance();

    public static void initialize(Context context, String appId, String consumerSecret) {
        sInstance.initialize(context, appId, consumerSecret, STORE_TYPE_DEFAULT);
    }

    public static void initialize(Context context, String appId, String consumerSecret, String store) {
        sInstance.initialize(context, appId, consumerSecret, store);
    }

    public static DeviceInfo getDeviceInfo() {
        return sInstance.getDeviceInfo();
    }

    public static boolean isInitialized() {
        return sInstance.isInitialized();
    }

    public static void setBaseUrl(String baseUrl) {
        sInstance.setBaseUrl(baseUrl);
    }

    public static void sendInitialInfo(AtlasListener<Void> listener) {
        sInstance.sendInitialInfo(listener);
    }

    public static void sendDeviceInfo(String gaid, AtlasListener<Void> listener) {
        sInstance.sendDeviceInfo(gaid, listener);
    }

    public static void reset() {
        sInstance.reset();
    }

    /**
     * Holds the credentials, the store and the NetworkManager; the device and app sources it reads
     * are static classes shared across the process.
     */
    private static class AtlasInstance {
        private NetworkManager mNetworkManager;
        private String mAppId;
        private String mConsumerSecret;
        private String mStore = STORE_TYPE_DEFAULT;

        /**
         * The ID, secret and store are stored before the context checks. After an early return
         * they stay set, but isInitialized is false because mNetworkManager is cleared and not
         * created again.
         */
        private void initialize(Context context, String appId, String consumerSecret, String store) {
            mNetworkManager = null;
            mAppId = appId;
            mConsumerSecret = consumerSecret;
            mStore = store != null ? store : STORE_TYPE_DEFAULT;

            if (context == null) {
                GLog.e(TAG, "Atlas initialization failed: null context");
                return;
            }

            Context applicationContext = context.getApplicationContext();
            if (applicationContext == null) {
                GLog.e(TAG, "Atlas initialization failed: failed to getApplciationContext");
                return;
            }

            AppInfoSource.setContext(context);

            try {
                // A failure here is only logged and the NetworkManager is still built, so whether
                // the SDK counts as initialized then rests on DeviceInfoSource.isReady.
                DeviceInfoSource.init();
            } catch (IOException | IllegalStateException | AtlasError e) {
                GLog.e(TAG, e.getMessage());
            }

            mNetworkManager = new NetworkManager(applicationContext);
            mNetworkManager.setAppId(mAppId);
            mNetworkManager.setConsumerSecret(mConsumerSecret);
        }

        @Nullable
        private DeviceInfo getDeviceInfo() {
            if (!isInitialized()) {
                GLog.w(TAG, "failed to getDeviceInfo: sdk is not initialized");
                return null;
            }

            String undi = DeviceInfoSource.getUndi();
            // Built anew on every call from current state, so a reset or a new initialize shows up
            // in the next result.
            return new DeviceInfo(mAppId, mStore, undi, AppInfoSource.isRooted());
        }

        private boolean isInitialized() {
            // All five conditions must hold; after reset the null app ID alone makes this false
            // even though the NetworkManager is kept.
            return mAppId != null && mConsumerSecret != null && DeviceInfoSource.isReady() && AppInfoSource.getContext() != null && mNetworkManager != null;
        }

        private void setBaseUrl(String baseUrl) {
            // Before initialize, or after an initialize that returned early, the URL is dropped
            // without notice.
            if (mNetworkManager == null) return;
            mNetworkManager.setBaseUrl(baseUrl);
        }

        private void sendInitialInfo(AtlasListener<Void> listener) {
            if (!isInitialized()) {
                listenerOnError(listener, AtlasError.SDK_NOT_INITIALIZED);
                return;
            }

            String undi = DeviceInfoSource.getUndi();
            String basePath = "/user/initial_info";

            // Built from the undi, the path and the caller's listener; it is passed to POST as the
            // callback, and shouldNotSend is checked before any request is made.
            DataDeliveryCache.SendOnceListener<Void> sdkListener = new DataDeliveryCache.SendOnceListener<>(undi, basePath, listener);
            // A repeat send for the same device and path reports INFO_ALREADY_SENT instead of
            // posting again.
            if (sdkListener.shouldNotSend()) {
                listenerOnError(listener, AtlasError.INFO_ALREADY_SENT);
                return;
            }

            JSONObject jsonParams = null;
            try {
                jsonParams = makeCommonParams();
            } catch (JSONException e) {
                listenerOnError(listener, AtlasError.INVALID_PARAMETER);
            }
            mNetworkManager.POST(basePath, jsonParams, sdkListener);
        }

        private void sendDeviceInfo(String gaid, AtlasListener<Void> listener) {
            if (!isInitialized()) {
                listenerOnError(listener, AtlasError.SDK_NOT_INITIALIZED);
                return;
            }

            if (gaid == null || gaid.isEmpty()) {
                listenerOnError(listener, AtlasError.INVALID_USER_ID);
                return;
            }

            String undi = DeviceInfoSource.getUndi();
            String basePath = "/user/device_info";
            // Appending the user ID makes the send-once key per device and user, so a different
            // user ID on the same device is still sent.
            undi += gaid; // make unique key with UserId

            DataDeliveryCache.SendOnceListener<Void> sdkListener = new DataDeliveryCache.SendOnceListener<>(undi, basePath, listener);
            if (sdkListener.shouldNotSend()) {
                listenerOnError(listener, AtlasError.INFO_ALREADY_SENT);
                return;
            }

            JSONObject jsonParams = null;
            try {
                jsonParams = makeCommonParams();
                jsonParams.put("user_id", gaid);
            } catch (JSONException e) {
                listenerOnError(listener, AtlasError.INVALID_PARAMETER);
            }
            mNetworkManager.POST(basePath, jsonParams, sdkListener);
        }

        private void reset() {
            mConsumerSecret = null;
            mAppId = null;
            mStore = STORE_TYPE_DEFAULT;
        }

        /**
         * Shared body of both requests; sendDeviceInfo adds user_id to these five fields.
         */
        private JSONObject makeCommonParams() throws JSONException {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("store", mStore);
            jsonParams.put("undi", DeviceInfoSource.getUndi());
            jsonParams.put("app_version", AppInfoSource.getAppVersion());
            jsonParams.put("sdk_version", SDK_VERSION);
            jsonParams.put("compromised", AppInfoSource.isRooted());
            return jsonParams;
        }

        private void listenerOnError(AtlasListener<?> listener, @NonNull AtlasError e) {
            // A null listener is allowed; the error is then dropped.
            if (listener != null) listener.onError(e.code, e.getMessage());
        }

    }



}
