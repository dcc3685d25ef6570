/*
 * Callback that receives either a typed result or an error code and message.
 */
package net.talveren.atlas;

public interface AtlasListener<T> {
    void onSuccess(T result);
    void onError(int errorCode, String errorMessage);
}
