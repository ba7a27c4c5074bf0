// Stand-in for Fetch 3.1.x (com.tonyodev.fetch2.Request): what to download (url) to where (file) and how.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Extras;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Request {

    final String url;
    final String file;
    final Map<String, String> headers = new HashMap<>();
    Priority priority = Priority.NORMAL;
    NetworkType networkType = NetworkType.ALL;
    /**
     * Defaults to REPLACE_EXISTING here, where Fetch's Request defaults to UPDATE_ACCORDINGLY.
     */
    EnqueueAction enqueueAction = EnqueueAction.REPLACE_EXISTING;
    Extras extras = new Extras(Collections.<String, String>emptyMap());
    int groupId;
    long identifier;
    String tag;
    boolean downloadOnEnqueue = true;
    int autoRetryMaxAttempts;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    /** The same url and file always give the same id, so an id is known before the request is enqueued. */
    public int getId() {
        return idOf(url, file);
    }

    static int idOf(String url, String file) {
        return 31 * url.hashCode() + file.hashCode();
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }

    public void setEnqueueAction(EnqueueAction enqueueAction) {
        this.enqueueAction = enqueueAction;
    }

    public void setExtras(Extras extras) {
        this.extras = extras;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setIdentifier(long identifier) {
        this.identifier = identifier;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setDownloadOnEnqueue(boolean downloadOnEnqueue) {
        this.downloadOnEnqueue = downloadOnEnqueue;
    }

    public void setAutoRetryMaxAttempts(int autoRetryMaxAttempts) {
        this.autoRetryMaxAttempts = autoRetryMaxAttempts;
    }

    /** The same settings for another file, used when enqueue renames the target. */
    Request copyTo(String otherFile) {
        Request copy = new Request(url, otherFile);
        copy.headers.putAll(headers);
        copy.priority = priority;
        copy.networkType = networkType;
        copy.enqueueAction = enqueueAction;
        copy.extras = extras;
        copy.groupId = groupId;
        copy.identifier = identifier;
        copy.tag = tag;
        copy.downloadOnEnqueue = downloadOnEnqueue;
        copy.autoRetryMaxAttempts = autoRetryMaxAttempts;
        return copy;
    }
}
