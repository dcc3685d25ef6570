/*
 * Tests the Atlas facade end to end against a fresh local AtlasBackend per test. setUp clears
 * Atlas's static state with reset, initializes it and points it at the server, and tearDown stops
 * the server. Each send reports through listener into results, and next takes the replies in
 * order, so the assertions read as a transcript of answers, either "OK" or "code message".
 */
package net.talveren.atlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.talveren.atlas.backend.AtlasBackend;
import net.talveren.atlas.internal.network.NetworkManager;
import net.talveren.atlas.model.DeviceInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AtlasTest {

    private static final String APP_ID = "app-1";
    private static final String SECRET = "secret-1";
    private static final String GAID = "38400000-8cf0-11bd-b23e-10b96e40000d";

    /**
     * Capacity is 10; add would throw if more replies piled up unread.
     */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(10);
    private final AtlasListener<Void> listener = new AtlasListener<Void>() {
        @Override
        public void onSuccess(Void result) {
            results.add("OK");
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            results.add(errorCode + " " + errorMessage);
        }
    };
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is where initialize is expected to keep the undi across runs.
     */
    private final File undiFile = new File(Environment.getExternalStorageDirectory(), "atlas/undi");
    private AtlasBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = new AtlasBackend(APP_ID, SECRET);
        // Atlas state is static and outlives each test, so it is cleared before the fresh
        // initialize.
        Atlas.reset();
        Atlas.initialize(app, APP_ID, SECRET);
        Atlas.setBaseUrl(backend.getBaseUrl());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private String next() throws InterruptedException {
        // A null after 30 s makes the following assertEquals fail instead of hanging.
        return results.poll(30, TimeUnit.SECONDS);
    }

    @Test
    public void initializeStoresUndiOrReadsTheStoredOne() throws Exception {
        String undi = new String(Files.readAllBytes(undiFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(Atlas.isInitialized());
        // A new undi is written in upper case.
        assertEquals(undi.toUpperCase(), undi);
        assertEquals(undi, Atlas.getDeviceInfo().undi);

        String stored = "0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0";
        Files.write(undiFile.toPath(), stored.getBytes(StandardCharsets.UTF_8));
        // A second initialize reads the stored value back rather than making a new one.
        Atlas.initialize(app, APP_ID, SECRET);
        assertEquals(stored, Atlas.getDeviceInfo().undi);

        Atlas.reset();
        // A null context leaves Atlas uninitialized.
        Atlas.initialize(null, APP_ID, SECRET);
        assertFalse(Atlas.isInitialized());
    }

    @Test
    public void deviceInfoHoldsWhatInitializeWasGiven() {
        Atlas.initialize(app, "app-2", SECRET, Atlas.STORE_TYPE_AMAZON);
        DeviceInfo info = Atlas.getDeviceInfo();
        assertEquals("app-2", info.appId);
        assertEquals("amazon", info.store);
        // 36 characters is the length of a UUID text; rooted is false under Robolectric.
        assertEquals(36, info.undi.length());
        assertFalse(info.rooted);

        Atlas.initialize(app, APP_ID, SECRET, null);
        // A null store type falls back to STORE_TYPE_GOOGLE.
        assertEquals(Atlas.STORE_TYPE_GOOGLE, Atlas.getDeviceInfo().store);
    }

    @Test
    public void sendInitialInfoPostsOncePerDevice() throws Exception {
        Atlas.sendInitialInfo(listener);
        assertEquals("OK", next());
        JSONObject body = new JSONObject(backend.getBody("/user/initial_info"));
        assertEquals("google", body.getString("store"));
        assertEquals(Atlas.getDeviceInfo().undi, body.getString("undi"));
        assertEquals("1.0.4", body.getString("sdk_version"));
        assertFalse(body.getBoolean("compromised"));
        assertTrue(body.has("app_version"));

        // The repeat answers at once; the device info sent after it is the next request that
        // reaches the other back end.
        AtlasBackend other = new AtlasBackend(APP_ID, SECRET);
        Atlas.setBaseUrl(other.getBaseUrl());
        Atlas.sendInitialInfo(listener);
        assertEquals("200000 Info Already Sent", next());
        Atlas.sendDeviceInfo(GAID, listener);
        assertEquals("OK", next());
        // This shows the repeat was answered locally: the other server never received initial
        // info.
        assertNull(other.getBody("/user/initial_info"));
        other.stop();
    }

    @Test
    public void sendDeviceInfoPostsOncePerDeviceAndGaid() throws Exception {
        Atlas.sendDeviceInfo(GAID, listener);
        assertEquals("OK", next());
        JSONObject body = new JSONObject(backend.getBody("/user/device_info"));
        assertEquals(GAID, body.getString("user_id"));
        assertEquals(Atlas.getDeviceInfo().undi, body.getString("undi"));

        Atlas.sendDeviceInfo(GAID, listener);
        // The same GAID is refused as already sent; a different one is posted and replaces the
        // kept body.
        assertEquals("200000 Info Already Sent", next());
        Atlas.sendDeviceInfo("other-gaid", listener);
        assertEquals("OK", next());
        assertEquals("other-gaid", new JSONObject(backend.getBody("/user/device_info")).getString("user_id"));
    }

    @Test
    public void setBaseUrlPointsAtTheBackEndAndNullOrEmptyRestoresTheDefault() throws Exception {
        AtlasBackend other = new AtlasBackend(APP_ID, SECRET);
        Atlas.setBaseUrl(other.getBaseUrl());
        Atlas.sendInitialInfo(listener);
        assertEquals("OK", next());
        assertNotNull(other.getBody("/user/initial_info"));
        // Only the server set last receives the request.
        assertNull(backend.getBody("/user/initial_info"));
        other.stop();

        NetworkManager manager = new NetworkManager(app);
        String defaultUrl = manager.getBaseUrl();
        for (String url : new String[] {null, ""}) {
            manager.setBaseUrl(backend.getBaseUrl());
            // Both null and "" restore the default, checked on a NetworkManager built here from
            // app.
            manager.setBaseUrl(url);
            assertEquals(defaultUrl, manager.getBaseUrl());
        }
    }

    @Test
    public void resetMakesTheSdkUninitializedUntilInitializeAgain() throws Exception {
        Atlas.reset();
        assertFalse(Atlas.isInitialized());
        assertNull(Atlas.getDeviceInfo());
        Atlas.sendInitialInfo(listener);
        // Uninitialized sends still call the listener, with code 99999, instead of being dropped.
        assertEquals("99999 Atlas is not initialized", next());
        Atlas.sendDeviceInfo(GAID, listener);
        assertEquals("99999 Atlas is not initialized", next());

        Atlas.initialize(app, APP_ID, SECRET);
        Atlas.setBaseUrl(backend.getBaseUrl());
        assertTrue(Atlas.isInitialized());
        Atlas.sendInitialInfo(listener);
        assertEquals("OK", next());
    }

    @Test
    public void refusedSendsReachTheListener() throws Exception {
        Atlas.sendDeviceInfo("", listener);
        // Empty and null GAIDs give the same refusal.
        assertEquals("100002 Invalid User ID", next());
        Atlas.sendDeviceInfo(null, listener);
        assertEquals("100002 Invalid User ID", next());

        Atlas.initialize(app, APP_ID, "wrong-secret");
        Atlas.setBaseUrl(backend.getBaseUrl());
        Atlas.sendInitialInfo(listener);
        // The server signs with SECRET, so a client signing with another secret gets 401002 from
        // AtlasBackend's signature check.
        assertEquals("401002 Invalid Signature", next());
        // A refused send is not marked sent.
        Atlas.initialize(app, APP_ID, SECRET);
        Atlas.setBaseUrl(backend.getBaseUrl());
        Atlas.sendInitialInfo(listener);
        assertEquals("OK", next());
    }

    @Test
    public void atlasErrorMapsTheAnswerBody() {
        // A JSON body without a result, or a body that isn't JSON, maps to
        // INVALID_SERVER_RESPONSE.
        assertEquals(AtlasError.INVALID_SERVER_RESPONSE, AtlasError.newServerError(answer("{\"code\":5}")));
        assertEquals(AtlasError.INVALID_SERVER_RESPONSE, AtlasError.newServerError(answer("<html>busy</html>")));
        AtlasError error = AtlasError.newServerError(answer("{\"result\":\"NG\",\"code\":42,\"message\":\"Bad\"}"));
        assertEquals(42, error.code);
        assertEquals("Bad", error.getMessage());
        // An error body whose result is OK maps to UNKNOWN, while a JSONObject whose result is OK
        // gives null, meaning no error.
        assertEquals(AtlasError.UNKNOWN, AtlasError.newServerError(answer("{\"result\":\"OK\"}")));
        assertNull(AtlasError.newServerError(new JSONObject(Collections.singletonMap("result", "OK"))));

        AtlasError network = AtlasError.newServerError(new VolleyError("timeout"));
        // A VolleyError with no response maps to code 100000, with its message prefixed by
        // "Network Error: ".
        assertEquals(100000, network.code);
        assertEquals("Network Error: timeout", network.getMessage());
    }

    private static VolleyError answer(String body) {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        // Wraps the body in a status-500 response, as if the server had answered with it.
        return new VolleyError(new NetworkResponse(500, data, Collections.<String, String>emptyMap(), false));
    }
}
