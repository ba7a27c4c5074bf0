package app.net.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import apistub.ApiServer;
import app.config.ApiConfig;

import java.net.ServerSocket;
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
    private final AtomicReference<JSONObject> success = new AtomicReference<>();
    private final AtomicReference<String> apiError = new AtomicReference<>();
    private final AtomicReference<Exception> failure = new AtomicReference<>();

    private final JsonRequest.JsonCallback callback = new JsonRequest.JsonCallback() {
        @Override
        public void onSuccess(JSONObject response) {
            success.set(response);
        }

        @Override
        public void onApiError(JSONObject response, String message) {
            apiError.set(message);
        }

        @Override
        public void onFailure(Exception e) {
            failure.set(e);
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
    public void getDeliversTheServersAnswer() throws Exception {
        JsonRequest.newCachedRequest(context, ApiConfig.BASE_URL + "/v3/genres/", callback).send();

        StubApi.await(() -> success.get() != null);
        assertEquals(server.store().copy("genres").size(), success.get().getJSONArray("data").length());
    }

    @Test
    public void errorAnswerReachesOnApiErrorWithTheServersMessage() {
        JsonRequest.newCachedRequest(context, ApiConfig.BASE_URL + "/v3/anime/no-such-anime/info", callback).send();

        StubApi.await(() -> apiError.get() != null);
        assertTrue(apiError.get(), apiError.get().contains("no-such-anime"));
        assertNull(success.get());
    }

    @Test
    public void postBodyArrivesAsFormFields() {
        JsonRequest.newGetRequest(context, 1, ApiConfig.BASE_URL + "/v3/myanimelist/on-hold/insert", callback)
                .putBodyParam("uid", "u-lina")
                .putBodyParam("primary_key", "crimson-harbor")
                .send();

        StubApi.await(() -> success.get() != null);
        assertTrue(success.get().optBoolean("success"));
        assertEquals("crimson-harbor", server.store().copy("users", "uid", "u-lina").getAsJsonArray("on-hold").get(0).getAsString());
    }

    @Test
    public void queryValuesArriveEncodedOnce() throws Exception {
        JsonRequest.newCachedRequest(context, ApiConfig.BASE_URL + "/v3/animes", callback)
                .putQueryParam("keys", "glass-garden,crimson-harbor")
                .send();

        StubApi.await(() -> success.get() != null);
        assertEquals(2, success.get().getJSONArray("data").length());
        assertEquals("glass-garden", success.get().getJSONArray("data").getJSONObject(0).getString("slug"));
    }

    @Test
    public void refusedConnectionReachesOnFailure() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        JsonRequest.newCachedRequest(context, "http://127.0.0.1:" + closedPort + "/v3/genres/", callback).send();

        StubApi.await(() -> failure.get() != null);
        assertNotNull(failure.get().getMessage());
        assertNull(success.get());
    }
}
