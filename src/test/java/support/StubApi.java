/*
 * Gives tests a running ApiServer and a way to wait for the app's asynchronous results. start must
 * run before the app makes requests, since it rewrites the static ApiConfig.BASE_URL that those
 * requests read. await is the one waiting loop the other test helpers and tests use.
 */
package support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import apistub.ApiServer;

import org.robolectric.RuntimeEnvironment;
import app.config.ApiConfig;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The stand-in API server for one test, and waiting for the app's answers on the main looper. */
public final class StubApi {
    private StubApi() {
    }

    /**
     * Starts a server with a freshly seeded store and points the app at it. Also creates Picasso's
     * content provider, which a device creates at start and Robolectric only on first use.
     */
    public static ApiServer start() {
        // Acquiring and closing a client for the provider's authority is enough to make
        // Robolectric create it.
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.dorteza.animex.android.gp2.com.squareup.picasso").close();
        ApiServer server = ApiServer.start();
        // The static stays set until the next start replaces it.
        ApiConfig.BASE_URL = server.baseUrl();
        return server;
    }

    /**
     * Volley and Picasso work on their own threads and deliver on the main looper: runs it, with
     * the clock moving on as it would, until done holds.
     */
    public static void await(BooleanSupplier done) {
        // The 30-second deadline is measured in real time, not on the looper's clock that idleFor
        // moves.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("no answer in time");
            // Each round moves the looper's clock on by 10 ms and runs what fell due, so delayed
            // posts also run. The 5 ms real sleep lets worker threads deliver their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
