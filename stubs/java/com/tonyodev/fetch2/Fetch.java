// Stand-in for Fetch 3.1.x (com.tonyodev.fetch2.Fetch): a download manager that fetches HTTP files to disk on
// background threads and reports to FetchListeners and Func callbacks on the main thread.
package com.tonyodev.fetch2;

import android.util.Pair;

import com.tonyodev.fetch2core.Func;

import java.util.List;
import java.util.Set;

public interface Fetch {

    boolean isClosed();

    /**
     * Adds the request. func gets the request as enqueued (INCREMENT_FILE_NAME may have changed
     * its file and so its id); func2 gets the error when it cannot be added.
     */
    Fetch enqueue(Request request, Func<Request> func, Func<Error> func2);

    /** Adds each request; func gets one pair per request with Error.NONE for those added. */
    Fetch enqueue(List<Request> requests, Func<List<Pair<Request, Error>>> func);

    /** Stops a queued or running download, keeping what was downloaded. */
    Fetch pause(int id);

    /** Pauses every queued or running download. */
    Fetch pauseAll();

    /** Queues a paused download again; it continues from where it stopped. */
    Fetch resume(int id);

    /** Queues a failed or cancelled download again. */
    Fetch retry(int id);

    /** Forgets the download and deletes its file. */
    Fetch delete(int id);

    Fetch deleteAllWithStatus(Status status);

    /**
     * Replaces the request of a managed download (the id follows the new url and file). A queued
     * or running download is queued again; a changed url or file starts from zero.
     */
    Fetch updateRequest(int requestId, Request updatedRequest, boolean notifyListeners,
                        Func<Download> func, Func<Error> func2);

    Fetch getDownloads(Func<List<Download>> func);

    /** func gets whether any download is queued or running (or added, when includeAddedDownloads). */
    Fetch hasActiveDownloads(boolean includeAddedDownloads, Func<Boolean> func);

    Fetch addListener(FetchListener listener);

    Fetch removeListener(FetchListener listener);

    Set<FetchListener> getListenerSet();

    /** Detaches this instance; when no instance of the namespace is left, running downloads stop and stay queued. */
    void close();

    class Impl {

        private Impl() {
        }

        /** Instances with the same namespace share their downloads, which are kept across restarts. */
        public static Fetch getInstance(FetchConfiguration configuration) {
            return new FetchImpl(FetchHandler.attach(configuration));
        }
    }
}
