/*
 * Error type for the SDK that carries a numeric code beside the exception message. Fixed instances
 * cover client-side cases, and factory methods turn network failures and server JSON replies into
 * errors: a reply whose result field is not "OK" becomes an error with the server's own code and
 * message. newServerError(VolleyError) applies that same check to the body of a failed HTTP
 * response, and falls back to a network error when there is no response at all.
 */
package net.talveren.atlas;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class AtlasError extends Exception {
    /**
     * These shared instances are returned as-is, so their stack traces come from class
     * initialization, not from the failing call.
     */
    public static final AtlasError NETWORK_ERROR = new AtlasError(100000, "Network Error");
    public static final AtlasError SDK_NOT_INITIALIZED = new AtlasError(99999, "Atlas is not initialized");
    public static final AtlasError INVALID_SERVER_RESPONSE = new AtlasError(100001, "Invalid Server Response");
    public static final AtlasError INVALID_USER_ID = new AtlasError(100002, "Invalid User ID");
    public static final AtlasError INVALID_SDK_CONFIG = new AtlasError(100003, "Invalid SDK Config");
    public static final AtlasError INVALID_PARAMETER = new AtlasError(100004, "Invalid Parameter");
    public static final AtlasError INFO_ALREADY_SENT = new AtlasError(200000, "Info Already Sent");
    public static final AtlasError UNKNOWN = new AtlasError(666666, "Unknown error");

    public final int code;

    @NonNull
    public static AtlasError newNetworkError(int statusCode, String additionalMsg) {
        StringBuilder msg = new StringBuilder();
        msg.append(NETWORK_ERROR.getMessage()).append(": ").append(statusCode);
        if (additionalMsg != null) {
            msg.append(",").append(additionalMsg);
        }
        return new AtlasError(NETWORK_ERROR.code, msg.toString());
    }

    @NonNull
    public static AtlasError newNetworkError(Exception exception) {
        StringBuilder msg = new StringBuilder(NETWORK_ERROR.getMessage());
        String exceptionMsg = exception.getMessage();
        if (exceptionMsg != null) {
            msg.append(": ").append(exceptionMsg);
        }
        return new AtlasError(NETWORK_ERROR.code, msg.toString());
    }

    public static @NonNull
    AtlasError newServerError(VolleyError error) {
        //null check
        if (error == null) return UNKNOWN;
        // network error
        if (error.networkResponse == null) {
            String msg = error.getMessage();
            // With no HTTP response, a message beginning with the JSONException class name is
            // taken as an unparsable reply rather than a transport failure.
            if (msg != null && msg.startsWith("org.json.JSONException")) {
                return INVALID_SERVER_RESPONSE;
            } else {
                return AtlasError.newNetworkError(error);
            }
        }

        // wrong response; not JSON format
        byte[] data = error.networkResponse.data;
        if (data == null) return INVALID_SERVER_RESPONSE;


        try {
            JSONObject jsonObject = new JSONObject(new String(data, "utf-8"));
            // A body that parses and whose result is "OK" throws nothing, so it reaches the final
            // UNKNOWN.
            throwIfServerError(jsonObject);
        } catch (JSONException | UnsupportedEncodingException e) {
            return INVALID_SERVER_RESPONSE;
        } catch (AtlasError atlasError) {
            return atlasError;
        }
        return UNKNOWN;
    }

    @Nullable
    public static AtlasError newServerError(JSONObject jsonObject) {
        AtlasError error = null;
        // optString returns "" for a missing key, so an absent result counts as an invalid
        // response.
        String result = jsonObject.optString("result");

        // invalid response
        if (result.isEmpty()) return INVALID_SERVER_RESPONSE;

        boolean isOk = result.equals("OK");
        if (!isOk) {
            // A missing code defaults to 0 and a missing message to ""; e.g.
            // {"result":"NG","code":401,"message":"bad"} gives AtlasError(401, "bad").
            int errorCode = jsonObject.optInt("code");
            String errorMsg = jsonObject.optString("message");
            error = newServerError(errorCode, errorMsg);
        }
        return error;
    }

    public static void throwIfServerError(JSONObject jsonObject) throws AtlasError {
        AtlasError error = newServerError(jsonObject);
        // null means the result was "OK".
        if (error == null) return;
        throw error;
    }

    @NonNull
    public static AtlasError newServerError(int code, String message) {
        return new AtlasError(code, message);
    }

    /**
     * Package-private, so code outside this package gets errors only through the constants and
     * factory methods.
     */
    AtlasError(int code, String message) {
        super(message);
        this.code = code;
    }
}
