/*
 * Owns the Volley request queue and turns GET and POST calls into signed AtlasRequests aimed at
 * the base URL plus a suffix. The app id and consumer secret must be set before sending, because
 * each request is signed as it is queued. Failures while building or signing are reported straight
 * to the listener on the calling thread. The queue has one network thread, whose no-connection
 * failures are retried through each request's retry policy, and it delivers results on a single
 * background executor rather than the main thread.
 */
package net.talveren.atlas.internal.network;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ResponseDelivery;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import java.io.File;
import java.net.MalformedURLException;
import java.security.InvalidKeyException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.talveren.atlas.AtlasError;
import net.talveren.atlas.AtlasListener;
import net.talveren.atlas.internal.util.GLog;

import org.json.JSONObject;

public class NetworkManager {

    private static final String TAG = "AtlasNetworkManager";
    private static final String ATLAS_DEFAULT_BASE_URL = "https://api.sdk.example";
    private static final String ATLAS_CACHE_DIR = "atlas";
    private static final int MAX_DISK_CACHE_SIZE = 1024 * 1024; // bytes
    private static final int ATLAS_NETWORK_THREAD_POOL_SIZE = 1;

    protected String mAppId;
    protected String mConsumerSecret;
    /**
     * Never null, because setBaseUrl falls back to the default for null or empty input.
     */
    @NonNull private String mBaseUrl = ATLAS_DEFAULT_BASE_URL;
    private RequestQueue mRequestQueue;
    private Executor mDeliveryExecutor;

    public NetworkManager(Context context) {
        setupRequestQueue(context);
    }

    public <T> void GET(String urlSuffix, JSONObject params, AtlasListener<T> listener) {
        send(Request.Method.GET, urlSuffix, params, listener);
    }

    public <T> void POST(String urlSuffix, JSONObject params, AtlasListener<T> listener) {
        send(Request.Method.POST, urlSuffix, params, listener);
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public void setConsumerSecret(String consumerSecret) {
        mConsumerSecret = consumerSecret;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        if (baseUrl == null || baseUrl.isEmpty()) {
            mBaseUrl = ATLAS_DEFAULT_BASE_URL;
        } else {
            mBaseUrl = baseUrl;
        }
    }

    private <T> void send(int method, String urlSuffix, JSONObject params, AtlasListener<T> listener) {
        try {
            try {
                AtlasRequest<T> request = new AtlasRequest<>(method, mBaseUrl + urlSuffix, params, listener);
                request.setAtlasHeaders(mAppId, mConsumerSecret);
                mRequestQueue.add(request);
            } catch (MalformedURLException e) {
                throw AtlasError.newNetworkError(e);
            } catch (IllegalArgumentException | InvalidKeyException e) {
                throw AtlasError.INVALID_SDK_CONFIG;
            }
        } catch (AtlasError e) {
            GLog.e(TAG, e.getMessage());
            if (listener != null) {
                listener.onError(e.code, e.getMessage());
            }
        }
    }

    private void setupRequestQueue(Context context) {
        // cache dir
        File cacheDir = new File(context.getCacheDir(), ATLAS_CACHE_DIR);

        // network stack
        HttpStack stack = new HurlStack();
        // Wraps BasicNetwork so that a NoConnectionError is handed to the request's retry policy.
        // If the policy allows another attempt, a recursive call performs the request again. The
        // recursion ends when the policy throws, which passes the error on to Volley.
        Network network = new BasicNetwork(stack) {

            @Override
            public NetworkResponse performRequest(Request<?> request) throws VolleyError {
                NetworkResponse response;

                try {
                    response = super.performRequest(request);
                } catch (NoConnectionError e) {
                    attemptRetryOnException("no-connection", request, e);
                    response = performRequest(request);
                }

                return response;
            }

            // Adds a queue marker that records the current timeout, labelled either as a retry or
            // as giving up, and rethrows the policy's error when it gives up.
            private void attemptRetryOnException(String logPrefix, Request<?> request, VolleyError exception)
                    throws VolleyError {
                RetryPolicy retryPolicy = request.getRetryPolicy();
                int oldTimeout = request.getTimeoutMs();

                try {
                    retryPolicy.retry(exception);
                } catch (VolleyError e) {
                    request.addMarker(
                            String.format("%s-timeout-giveup [timeout=%s]", logPrefix, oldTimeout));
                    throw e;
                }
                request.addMarker(String.format("%s-retry [timeout=%s]", logPrefix, oldTimeout));
            }
        };

        // delivery
        mDeliveryExecutor = Executors.newSingleThreadExecutor();
        ResponseDelivery delivery = new ExecutorDelivery(mDeliveryExecutor);

        // queue
        mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir, MAX_DISK_CACHE_SIZE),
                                         network,
                                         ATLAS_NETWORK_THREAD_POOL_SIZE,
                                         delivery);
        // The queue starts dispatching as soon as the manager is constructed.
        mRequestQueue.start();
    }

    private class SuccessListener<T> implements Response.Listener<JSONObject> {

        private AtlasListener<T> mListener;

        SuccessListener(AtlasListener<T> listener) {
            mListener = listener;
        }

        /**
         * Treats the response as a success only when its result field is exactly OK. A missing or
         * empty result becomes INVALID_SERVER_RESPONSE. Any other value becomes a server error
         * built from the code and message fields, which default to 0 and an empty string when
         * absent. onSuccess is called outside the try, only after these checks pass.
         */
        @Override
        public void onResponse(JSONObject response) {
            GLog.d(TAG, "Volley onResponse");

            if (mListener != null) {
                try {
                    String result = response.optString("result");
                    if (result.isEmpty()) {
                        throw AtlasError.INVALID_SERVER_RESPONSE;
                    }
                    boolean isOk = result.equals("OK");

                    if (!isOk) {
                        int code = response.optInt("code");
                        String errorMessage = response.optString("message");
                        throw AtlasError.newServerError(code, errorMessage);
                    }

                } catch (AtlasError e) {
                    mListener.onError(e.code, e.getMessage());
                    return;
                }
                mListener.onSuccess(fromJson(response));
            }
        }

        public T fromJson(JSONObject json) {
            return null;
        }
    }

}
