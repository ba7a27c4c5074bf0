// Stand-in for Fetch 3.1.x (internal part): one Fetch instance, with its own listeners, over the shared namespace handler.
package com.tonyodev.fetch2;

import android.util.Pair;

import com.tonyodev.fetch2core.Func;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

final class FetchImpl implements Fetch {

    private final FetchHandler handler;
    private final Set<FetchListener> listeners = new CopyOnWriteArraySet<>();
    private volatile boolean closed;

    FetchImpl(FetchHandler handler) {
        this.handler = handler;
        handler.register(this);
    }

    Set<FetchListener> listeners() {
        return listeners;
    }

    private void checkOpen() {
        // Throws IllegalStateException here, where Fetch throws its own FetchException on a closed
        // instance.
        if (closed)
            throw new IllegalStateException("This Fetch instance has been closed");
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public Fetch enqueue(Request request, Func<Request> func, Func<Error> func2) {
        checkOpen();
        handler.enqueue(request, func, func2);
        return this;
    }

    @Override
    public Fetch enqueue(List<Request> requests, Func<List<Pair<Request, Error>>> func) {
        checkOpen();
        handler.enqueue(requests, func);
        return this;
    }

    @Override
    public Fetch pause(int id) {
        checkOpen();
        handler.pause(id);
        return this;
    }

    @Override
    public Fetch pauseAll() {
        checkOpen();
        handler.pauseAll();
        return this;
    }

    @Override
    public Fetch resume(int id) {
        checkOpen();
        handler.resume(id);
        return this;
    }

    @Override
    public Fetch retry(int id) {
        checkOpen();
        handler.retry(id);
        return this;
    }

    @Override
    public Fetch delete(int id) {
        checkOpen();
        handler.delete(id);
        return this;
    }

    @Override
    public Fetch deleteAllWithStatus(Status status) {
        checkOpen();
        handler.deleteAllWithStatus(status);
        return this;
    }

    @Override
    public Fetch updateRequest(int requestId, Request updatedRequest, boolean notifyListeners,
                               Func<Download> func, Func<Error> func2) {
        checkOpen();
        handler.updateRequest(requestId, updatedRequest, notifyListeners, func, func2);
        return this;
    }

    @Override
    public Fetch getDownloads(Func<List<Download>> func) {
        checkOpen();
        handler.getDownloads(func);
        return this;
    }

    @Override
    public Fetch hasActiveDownloads(boolean includeAddedDownloads, Func<Boolean> func) {
        checkOpen();
        handler.hasActiveDownloads(includeAddedDownloads, func);
        return this;
    }

    @Override
    public Fetch addListener(FetchListener listener) {
        checkOpen();
        listeners.add(listener);
        return this;
    }

    @Override
    public Fetch removeListener(FetchListener listener) {
        checkOpen();
        listeners.remove(listener);
        return this;
    }

    @Override
    public Set<FetchListener> getListenerSet() {
        checkOpen();
        return Collections.unmodifiableSet(new LinkedHashSet<>(listeners));
    }

    @Override
    public void close() {
        if (closed)
            return;
        closed = true;
        listeners.clear();
        handler.unregister(this);
    }
}
