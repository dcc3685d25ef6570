/*
 * Walks a host app through Atlas against a local AtlasBackend: initialize, point the SDK at the
 * server, print the device info, then send the initial info and device info twice each and print
 * what the server kept. Listener answers land in a queue that print drains one at a time, so each
 * send is paired with its own reply.
 */
package net.talveren.atlas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.talveren.atlas.backend.AtlasBackend;
import net.talveren.atlas.model.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part, run by: mvn -B test -Dtest=AtlasExample
 */
@RunWith(RobolectricTestRunner.class)
public class AtlasExample {

    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(10);

    @Test
    public void run() throws Exception {
        AtlasBackend backend = new AtlasBackend("example-app", "example-secret");
        Application app = RuntimeEnvironment.getApplication();
        // Gives the app a version name to report as app_version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.3.1";

        Atlas.initialize(app, "example-app", "example-secret");
        // Called after initialize, as in AtlasTest, so the sends go to the local server.
        Atlas.setBaseUrl(backend.getBaseUrl());
        DeviceInfo info = Atlas.getDeviceInfo();
        System.out.println("initialized: " + Atlas.isInitialized() + ", base url " + backend.getBaseUrl());
        System.out.println("device info: appId=" + info.appId + " store=" + info.store + " undi=" + info.undi
                + " (" + info.undi.length() + " chars) rooted=" + info.rooted);

        String gaid = "38400000-8cf0-11bd-b23e-10b96e40000d";
        // The second round repeats the same data, so, as AtlasTest shows, both sends answer
        // "200000 Info Already Sent".
        for (String round : new String[] {"", " again"}) {
            Atlas.sendInitialInfo(listener);
            print("sendInitialInfo" + round);
            Atlas.sendDeviceInfo(gaid, listener);
            print("sendDeviceInfo" + round);
        }

        System.out.println("back end kept /user/initial_info: " + backend.getBody("/user/initial_info"));
        System.out.println("back end kept /user/device_info: " + backend.getBody("/user/device_info"));
        backend.stop();
    }

    private void print(String name) throws InterruptedException {
        // Waits up to 30 s; a null means no listener call came in time.
        String result = results.poll(30, TimeUnit.SECONDS);
        System.out.println(name + " -> " + (result == null ? "no answer in 30 s" : result));
    }

    /**
     * One listener serves all sends; each callback adds one line to results.
     */
    private final AtlasListener<Void> listener = new AtlasListener<Void>() {
        @Override
        public void onSuccess(Void result) {
            results.add("onSuccess");
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            results.add("onError(" + errorCode + ", " + errorMessage + ")");
        }
    };
}
