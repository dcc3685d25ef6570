/*
 * Records whether data has already been delivered, per id and per category. Each category gets a
 * SharedPreferences file named by the Base64 form of its name, holding a boolean keyed by the
 * Base64 form of the id. SendOnceListener ties this to network calls: callers check shouldNotSend
 * before sending, and a successful response sets the flag so later checks skip the send. Without a
 * context from AppInfoSource, lookups report not sent and writes are dropped, each with a warning.
 */
package net.talveren.atlas.internal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import net.talveren.atlas.AtlasListener;

public class DataDeliveryCache {

    private static final String TAG = "DataDeliveryCache";

    public static boolean isDataSent(String id, String dir) {
        boolean isSent = false;
        SharedPreferences pref = getSharedPreferences(dir);
        if (pref == null) {
            GLog.w(TAG, "Failed to getSharedPreferences");
        } else {
            // For example, an id of abc is stored under the key YWJj, and a missing key reads as
            // false.
            String key = Base64.encodeToString(id.getBytes(), Base64.NO_WRAP);
            isSent = pref.getBoolean(key, false);
        }
        return isSent;
    }

    public static void setIsDataSent(String id, String dir) {
        SharedPreferences pref = getSharedPreferences(dir);
        if (pref == null) {
            GLog.w(TAG, "Failed to getSharedPreferences");
        } else {
            String key = Base64.encodeToString(id.getBytes(), Base64.NO_WRAP);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(key, true);
            // apply writes asynchronously, so the flag is visible in memory at once but may reach
            // disk later.
            editor.apply();
        }
    }

    private static SharedPreferences getSharedPreferences(String dir) {
        String key = Base64.encodeToString(dir.getBytes(), Base64.NO_WRAP);
        Context context = AppInfoSource.getContext();
        return ((context == null) ? null : context.getSharedPreferences(key, Context.MODE_PRIVATE));
    }

    public static class SendOnceListener<T> implements AtlasListener<T> {

        private AtlasListener<T> mListener;
        private String mId;
        private String mType;

        public SendOnceListener(String id,
                                String type,
                                AtlasListener<T> listener) {

            mId = id;
            mType = type;
            mListener = listener;
        }

        public boolean shouldNotSend() {
            return DataDeliveryCache.isDataSent(mId, mType);
        }

        /**
         * The sent flag is set before the wrapped listener runs, and only on success. Errors leave
         * it unset, so a later attempt can send again.
         */
        @Override
        public void onSuccess(T response) {
            DataDeliveryCache.setIsDataSent(mId, mType);
            if (mListener != null) {
                mListener.onSuccess(response);
            }
        }

        @Override
        public void onError(int errorCode, String errorDescription) {
            if (mListener != null) {
                mListener.onError(errorCode, errorDescription);
            }
        }
    }

}
