/*
 * Gives Robolectric tests of the game a shared setup. start() clears PlayStore's static state,
 * starts a SpineServer and builds the activity, and the After method stops whatever server is
 * still set. waitFor lets tests wait for answers that arrive on other threads, and the logcat
 * readers return the messages logged under a tag, in order.
 */
package org.maifagame.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.util.PlayStore;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.ralbefen.pub.dbe.R;
import com.zalmerel.spine.server.SpineServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the game's Activity with the Spine server stand-in, and reads what reached logcat. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected SpineServer server;
    protected AppActivity activity;

    protected void start(String... products) throws Exception {
        PlayStore.reset();
        // The server runs before the activity is built, so anything the activity sends during
        // setup can reach it.
        server = startServer(products);
        FacebookSdk.setIsDebugEnabled(true);
        // Facebook's app events then reach logcat under FacebookSDK.AppEvents, the tag that
        // facebook() reads.
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** The server stand-in on the port of the app's setting. */
    protected static SpineServer startServer(String... products) throws Exception {
        String url = RuntimeEnvironment.getApplication().getString(R.string.mispine_server_url);
        // Uri.getPort() gives -1 when the URL names no port, so the setting must name one.
        return new SpineServer(Uri.parse(url).getPort(), products);
    }

    @After
    public void stopServer() {
        // A test may stop the server itself and set this field to null.
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper until done holds: the server's answers come on other threads. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds. Each round idles the main looper so
        // that callbacks posted from other threads run.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so that a timeout fails the test.
        assertTrue(done.getAsBoolean());
    }

    protected static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** What Lua got: "Lua callback ID: TEXT" a callback. */
    protected static List<String> lua() {
        return logs("Cocos2dxLuaJavaBridge");
    }

    /** The app events that Facebook's SDK created, as JSON. */
    protected static String facebook() {
        return logs("FacebookSDK.AppEvents").toString();
    }
}
