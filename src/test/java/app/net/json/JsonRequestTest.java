/*
 * Sends real JsonRequest calls to the stub API and records what reaches the shared callback, with
 * one field per outcome that onSuccess or onApiError fills and StubApi.await polls. One test asks
 * for an unknown anime and expects the server's message on the error path. The other sends a
 * comma-separated query value and expects both anime back.
 */
package app.net.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import apistub.ApiServer;
import app.config.ApiConfig;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.StubApi;

@RunWith(RobolectricTestRunner.class)
public class JsonRequestTest {
    private ApiServer server;
    private Context context;
    /**
     * The callback fills these and the polling checks read them; null means that outcome has not
     * happened yet.
     */
    private final AtomicReference<JSONObject> success = new AtomicReference<>();
    private final AtomicReference<String> apiError = new AtomicReference<>();

    private final JsonRequest.JsonCallback callback = new JsonRequest.JsonCallback() {
        @Override
        public void onSuccess(JSONObject response) {
            success.set(response);
        }

        @Override
        public void onApiError(JSONObject response, String message) {
            apiError.set(message);
        }
    };

    @Before
    public void setUp() {
        server = StubApi.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void errorAnswerReachesOnApiErrorWithTheServersMessage() {
        JsonRequest.newCachedRequest(context, ApiConfig.BASE_URL + "/v3/anime/no-such-anime/info", callback).send();

        StubApi.await(() -> apiError.get() != null);
        // The message is passed as the assertion text so that a failure shows what the server
        // said.
        assertTrue(apiError.get(), apiError.get().contains("no-such-anime"));
        assertNull(success.get());
    }

    @Test
    public void queryValuesArriveEncodedOnce() throws Exception {
        // The server can return both anime only if it splits the value at the comma after decoding
        // it exactly once, and glass-garden must come back as the first row.
        JsonRequest.newCachedRequest(context, ApiConfig.BASE_URL + "/v3/animes", callback)
                .putQueryParam("keys", "glass-garden,crimson-harbor")
                .send();

        StubApi.await(() -> success.get() != null);
        assertEquals(2, success.get().getJSONArray("data").length());
        assertEquals("glass-garden", success.get().getJSONArray("data").getJSONObject(0).getString("slug"));
    }
}
