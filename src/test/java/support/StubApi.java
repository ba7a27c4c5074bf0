package support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import apistub.ApiServer;
import app.config.ApiConfig;

import java.util.function.BooleanSupplier;

/** The stand-in API server for one test, and waiting for the app's answers on the main looper. */
public final class StubApi {
    private StubApi() {
    }

    /** Starts a server with a freshly seeded store and points the app at it. */
    public static ApiServer start() {
        ApiServer server = ApiServer.start();
        ApiConfig.BASE_URL = server.baseUrl();
        return server;
    }

    /** Volley answers on its own threads and delivers on the main looper: idles it until done holds. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("no answer in time");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
