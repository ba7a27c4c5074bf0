package app.net.json;

import android.content.Context;

import c.a.a.n;
import c.a.a.o;
import c.a.a.x.q;

/**
 * Holds one process-wide queue, created on first use; JsonRequest.send() adds every request
 * through it.
 */
public class RequestQueueManager {

    private static RequestQueueManager instance;
    private static Context appContext;
    private o requestQueue;

    /**
     * Calling this constructor directly replaces the static context used when the queue is later
     * created.
     */
    public RequestQueueManager(Context context) {
        appContext = context;
    }

    public static synchronized RequestQueueManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueueManager(context);
        }
        return instance;
    }

    public <T> void add(n<T> request) {
        getRequestQueue().a(request);
    }

    /**
     * Created on first use from whichever context was stored last.
     */
    public o getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = q.a(appContext);
        }
        return requestQueue;
    }
}
