/*
 * Builds a signed JSON HTTP request for the Volley queue and turns its outcome into calls on an
 * AtlasListener. The constructor puts params in the query string for GET or in the body for POST,
 * installs a retry policy with growing pauses, and records the final URL. setAtlasHeaders must
 * then be called before the request is queued, because the signature covers that URL and the body
 * built by the constructor. Volley's response and error callbacks go through the two nested
 * listeners, which turn server-reported failures and transport errors into onError calls.
 */
package net.talveren.atlas.internal.network;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.talveren.atlas.AtlasError;
import net.talveren.atlas.AtlasListener;
import net.talveren.atlas.internal.util.AppInfoSource;
import net.talveren.atlas.internal.util.GLog;
import net.talveren.atlas.internal.util.Security;

import org.json.JSONException;
import org.json.JSONObject;

public class AtlasRequest<T> extends JsonObjectRequest {

    private static final String TAG = "AtlasRequest";
    /**
     * Parsed from getUrl() after the query string is appended, so the path signed in makeSignature
     * includes any GET parameters.
     */
    @NonNull private URL mUrlObject;
    /**
     * Stays null until setAtlasHeaders runs, and getHeaders returns whatever is held here.
     */
    private Map<String, String> mHeaders = null;

    public AtlasRequest(int method,
                        String urlString,
                        JSONObject params,
                        AtlasListener<T> listener) throws MalformedURLException {
        // GET params go into the URL with no body, and POST params become the JSON body. Any other
        // method sends neither.
        super(method,
              makeUrlWithQueryString(method, urlString, params),
              makeHttpBody(method, params),
            new SuccessListener<>(listener),
            new ErrorListener<>(listener));

        // Each request gets its own policy instance, so the pause between retries starts again at
        // one second for every request.
        setRetryPolicy(new AtlasRetryPolicy(this));
        setShouldCache(false);
        mUrlObject = new URL(getUrl());
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    private static JSONObject makeHttpBody(int method, JSONObject params) {
        // Only POST carries a body; GET parameters go into the query string.
        return (method == Request.Method.POST && params != null) ? params : null;
    }

    private static String makeUrlWithQueryString(int method, String urlString, JSONObject params) {

        if (method == Request.Method.GET && params != null) {
            Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();

            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    String value = params.get(key).toString();
                    if (!value.isEmpty()) {
                        uriBuilder.appendQueryParameter(key, value);
                    }
                } catch (JSONException e) {
                    GLog.w(TAG, e.getMessage());
                }
            }
            urlString = uriBuilder.build().toString();
        }
        return urlString;
    }

    /**
     * Both values are required, and a null for either throws IllegalArgumentException, which
     * NetworkManager.send reports as an invalid configuration. The app id is sent Base64-encoded.
     * Each call makes a fresh nonce and UTC timestamp, so calling it again replaces the whole
     * header map and its signature.
     */
    public void setAtlasHeaders(String appId, String consumerSecret) throws InvalidKeyException, IllegalArgumentException {
        if (appId == null || consumerSecret == null) {
            throw new IllegalArgumentException();
        }

        Map<String,String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=UTF-8");
        headers.put("User-Agent", AppInfoSource.getUserAgent());

        String nonce = Security.randomString();
        headers.put("X-Auth-Nonce", nonce);

        String encodedAppId = Base64.encodeToString(appId.getBytes(), Base64.NO_WRAP);
        headers.put("X-Auth-Access-Key", encodedAppId);

        String dateString = makeDateString();
        headers.put("X-Auth-Date", dateString);
        // The signature uses the same nonce and date string placed in the headers above, so the
        // receiver can rebuild the base string from them.
        headers.put("X-Auth-Signature", makeSignature(dateString, consumerSecret, nonce));

        mHeaders = headers;
    }

    /**
     * Produces a UTC timestamp in the pattern yyyy-MM-ddTHH:mm:ss followed by the zone offset,
     * which for UTC is +0000. The English locale keeps the digits ASCII whatever the device
     * locale.
     */
    private String makeDateString() {
        TimeZone timezone = TimeZone.getTimeZone("UTC");
        Locale locale = Locale.ENGLISH;
        Calendar calendar = Calendar.getInstance(timezone, locale);
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", locale);
        dateFormat.setTimeZone(timezone);
        return dateFormat.format(calendar.getTime());
    }

    /**
     * The base string joins five parts with newlines: the method name, the URL path with its
     * query, the nonce, the timestamp, and the raw body text, which is empty when there is no
     * body. Any method other than POST is labelled GET here. The string and the consumer secret go
     * to Security.HMACSHA1Base64String, and its InvalidKeyException passes up to the caller.
     */
    private String makeSignature(String dateString, String consumerSecret, String nonce) throws InvalidKeyException {
        int method = getMethod();
        final byte[] bodyBytes = getBody();
        String body = (bodyBytes == null) ? "" : new String(bodyBytes);

        String signatureBaseString = String.format(
                "%s\n%s\n%s\n%s\n%s",
                method == Request.Method.POST ? "POST" : "GET",
                mUrlObject.getFile(),
                nonce,
                dateString,
                body);

        return Security.HMACSHA1Base64String(signatureBaseString, consumerSecret);
    }

    private static class SuccessListener<T> implements Response.Listener<JSONObject> {

        private AtlasListener<T> mListener;

        SuccessListener(AtlasListener<T> listener) {
            mListener = listener;
        }

        /**
         * If AtlasError.throwIfServerError throws for this response, its code and message go to
         * onError instead of onSuccess. With a null listener the response is only logged.
         */
        @Override
        public void onResponse(JSONObject response) {
            GLog.d(TAG, "Volley onResponse");

            if (mListener != null) {
                try {
                    AtlasError.throwIfServerError(response);
                    mListener.onSuccess(fromJson(response));
                } catch (AtlasError e) {
                    mListener.onError(e.code, e.getMessage());
                }
            }
        }

        /**
         * Returns null as written, so onSuccess receives null for every response handled by this
         * listener.
         */
        public T fromJson(JSONObject json) {
            return null;
        }
    }

    private static class ErrorListener<T> implements Response.ErrorListener {
        private AtlasListener<T> mListener;

        ErrorListener(AtlasListener<T> listener) {
            mListener = listener;
        }

        /**
         * Every Volley failure, including the HTTP error statuses that the retry policy refuses to
         * retry, is converted by AtlasError.newServerError and reported through onError.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            GLog.d(TAG, "Volley onErrorResponse");

            if (mListener != null) {
                try {
                    throw AtlasError.newServerError(error);
                } catch (AtlasError e) {
                    mListener.onError(e.code, e.getMessage());
                }
            }
        }
    }

    /**
     * Allows up to six retries with a fixed 60-second timeout, since the zero backoff multiplier
     * keeps the timeout from growing. Before each retry it sleeps for an interval that doubles
     * each time: 1, 2, 4, 8, 16 and 32 seconds, 63 seconds in all. The sleep blocks the thread
     * that calls retry.
     */
    private static class AtlasRetryPolicy extends DefaultRetryPolicy {

        private static final int DEFAULT_MAX_RETRIES = 6;
        private static final int DEFAULT_RETRY_TIMEOUT_MS = 60000;
        private static final int DEFAULT_RETRY_INTERVAL = 1000;
        private static final int DEFAULT_RETRY_INTERVAL_MULTIPLIER = 2;

        private int mRetryInterval;
        private Request<?> mRequest;

        public AtlasRetryPolicy(Request<?> request) {
            super(DEFAULT_RETRY_TIMEOUT_MS, DEFAULT_MAX_RETRIES, 0.0f);

            mRequest = request;
            mRetryInterval = DEFAULT_RETRY_INTERVAL;
        }

        @Override
        public void retry(VolleyError error) throws VolleyError {
            // HTTP statuses of 400 and above end the request at once, and a cancelled request is
            // not retried. super.retry then throws once the retry count passes six.
            if (error != null && error.networkResponse != null && error.networkResponse.statusCode >= 400) {
                // No retry on HTTP error responses.
                throw error;
            } else if (mRequest != null && mRequest.isCanceled()){
                // Request has already been canceled.
                throw error;
            }
            super.retry(error);

            if (mRetryInterval > 0) {
                try {
                    Thread.sleep(mRetryInterval);
                    // The interval doubles only after a sleep that was not interrupted, so an
                    // interrupted sleep leaves the next pause the same length.
                    mRetryInterval *= DEFAULT_RETRY_INTERVAL_MULTIPLIER;
                } catch (InterruptedException e) {
                    GLog.d(TAG, "Retry interval sleep interrupted.");
                }

                // Double check cancel status after interval sleep.
                if (mRequest != null && mRequest.isCanceled()){
                    throw error;
                }
            }
        }
    }
}
