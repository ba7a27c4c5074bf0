/*
 * Process-wide holder of one Volley RequestQueue. getInstance keeps the first manager it creates,
 * and the queue is built lazily from the stored context, then reused by every add.
 */
package app.net.json;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestQueueManager {

    private static RequestQueueManager instance;
    private static Context appContext;
    private RequestQueue requestQueue;

    public RequestQueueManager(Context context) {
        appContext = context;
    }

    public static synchronized RequestQueueManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueueManager(context);
        }
        return instance;
    }

    public <T> void add(Request<T> request) {
        getRequestQueue().add(request);
    }

    /**
     * Created on first use, so no queue exists until a request is added or the cache is reached.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext);
        }
        return requestQueue;
    }
}
