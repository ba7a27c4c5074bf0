// Stand-in for Fetch 3.1.x (internal part): the stored state of one download. The handler changes it under its
// lock; listeners and callbacks only ever get copies.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Extras;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class DownloadInfo implements Download {

    /** One byte range [start, end] of a download fetched on its own connection. */
    static final class Block implements DownloadBlock {
        final long start;
        final long end;
        volatile long done;

        Block(long start, long end, long done) {
            this.start = start;
            this.end = end;
            this.done = done;
        }

        long length() {
            return end - start + 1;
        }
    }

    int id;
    String url;
    String file;
    int group;
    Map<String, String> headers = new HashMap<>();
    Priority priority = Priority.NORMAL;
    NetworkType networkType = NetworkType.ALL;
    EnqueueAction enqueueAction = EnqueueAction.REPLACE_EXISTING;
    Extras extras;
    long identifier;
    String tag;
    boolean downloadOnEnqueue = true;
    int autoRetryMaxAttempts;
    int autoRetryAttempts;
    long created;
    Status status = Status.ADDED;
    Error error = Error.NONE;
    long downloaded;
    long total = -1;
    long bytesPerSecond;
    /** Empty unless the download is split into ranges. */
    List<Block> blocks = new ArrayList<>();

    static DownloadInfo from(Request request) {
        DownloadInfo info = new DownloadInfo();
        info.created = System.currentTimeMillis();
        info.apply(request);
        return info;
    }

    /** Takes the url, file and settings of the request; progress and status stay as they are. */
    void apply(Request request) {
        id = request.getId();
        url = request.url;
        file = request.file;
        group = request.groupId;
        headers = new HashMap<>(request.headers);
        priority = request.priority;
        networkType = request.networkType;
        enqueueAction = request.enqueueAction;
        extras = request.extras;
        identifier = request.identifier;
        tag = request.tag;
        downloadOnEnqueue = request.downloadOnEnqueue;
        autoRetryMaxAttempts = request.autoRetryMaxAttempts;
    }

    void resetProgress() {
        downloaded = 0;
        total = -1;
        bytesPerSecond = 0;
        blocks = new ArrayList<>();
    }

    DownloadInfo copy() {
        DownloadInfo copy = new DownloadInfo();
        copy.id = id;
        copy.url = url;
        copy.file = file;
        copy.group = group;
        copy.headers = new HashMap<>(headers);
        copy.priority = priority;
        copy.networkType = networkType;
        copy.enqueueAction = enqueueAction;
        copy.extras = extras;
        copy.identifier = identifier;
        copy.tag = tag;
        copy.downloadOnEnqueue = downloadOnEnqueue;
        copy.autoRetryMaxAttempts = autoRetryMaxAttempts;
        copy.autoRetryAttempts = autoRetryAttempts;
        copy.created = created;
        copy.status = status;
        copy.error = error;
        copy.downloaded = downloaded;
        copy.total = total;
        copy.bytesPerSecond = bytesPerSecond;
        for (Block block : blocks)
            copy.blocks.add(new Block(block.start, block.end, block.done));
        return copy;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getFile() {
        return file;
    }

    @Override
    public int getGroup() {
        return group;
    }

    @Override
    public long getDownloaded() {
        return downloaded;
    }

    @Override
    public long getTotal() {
        return total;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public Error getError() {
        return error;
    }

    @Override
    public NetworkType getNetworkType() {
        return networkType;
    }

    @Override
    public int getProgress() {
        if (status == Status.COMPLETED)
            return 100;
        if (total <= 0)
            return -1;
        return (int) Math.min(100, downloaded * 100 / total);
    }

    @Override
    public long getCreated() {
        return created;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public EnqueueAction getEnqueueAction() {
        return enqueueAction;
    }

    @Override
    public long getIdentifier() {
        return identifier;
    }

    @Override
    public boolean getDownloadOnEnqueue() {
        return downloadOnEnqueue;
    }

    @Override
    public Extras getExtras() {
        return extras;
    }

    @Override
    public long getDownloadedBytesPerSecond() {
        return bytesPerSecond;
    }

    @Override
    public int getAutoRetryMaxAttempts() {
        return autoRetryMaxAttempts;
    }

    @Override
    public String toString() {
        return "Download(id=" + id + ", status=" + status + ", file=" + file + ", " + downloaded + "/" + total + ")";
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("url", url);
        json.put("file", file);
        json.put("group", group);
        json.put("headers", new JSONObject(headers));
        json.put("priority", priority.name());
        json.put("networkType", networkType.name());
        json.put("enqueueAction", enqueueAction.name());
        json.put("extras", new JSONObject(extras.getMap()));
        json.put("identifier", identifier);
        json.put("tag", tag == null ? JSONObject.NULL : tag);
        json.put("downloadOnEnqueue", downloadOnEnqueue);
        json.put("autoRetryMaxAttempts", autoRetryMaxAttempts);
        json.put("autoRetryAttempts", autoRetryAttempts);
        json.put("created", created);
        json.put("status", status.name());
        json.put("error", error.name());
        json.put("downloaded", downloaded);
        json.put("total", total);
        JSONArray blockArray = new JSONArray();
        for (Block block : blocks)
            blockArray.put(new JSONArray().put(block.start).put(block.end).put(block.done));
        json.put("blocks", blockArray);
        return json;
    }

    static DownloadInfo fromJson(JSONObject json) throws JSONException {
        DownloadInfo info = new DownloadInfo();
        info.url = json.getString("url");
        info.file = json.getString("file");
        info.id = Request.idOf(info.url, info.file);
        info.group = json.getInt("group");
        info.headers = toMap(json.getJSONObject("headers"));
        info.priority = Priority.valueOf(json.getString("priority"));
        info.networkType = NetworkType.valueOf(json.getString("networkType"));
        info.enqueueAction = EnqueueAction.valueOf(json.getString("enqueueAction"));
        info.extras = new Extras(toMap(json.getJSONObject("extras")));
        info.identifier = json.getLong("identifier");
        info.tag = json.isNull("tag") ? null : json.getString("tag");
        info.downloadOnEnqueue = json.getBoolean("downloadOnEnqueue");
        info.autoRetryMaxAttempts = json.getInt("autoRetryMaxAttempts");
        info.autoRetryAttempts = json.getInt("autoRetryAttempts");
        info.created = json.getLong("created");
        info.status = Status.valueOf(json.getString("status"));
        info.error = Error.valueOf(json.getString("error"));
        info.downloaded = json.getLong("downloaded");
        info.total = json.getLong("total");
        JSONArray blockArray = json.getJSONArray("blocks");
        for (int i = 0; i < blockArray.length(); i++) {
            JSONArray block = blockArray.getJSONArray(i);
            info.blocks.add(new Block(block.getLong(0), block.getLong(1), block.getLong(2)));
        }
        return info;
    }

    private static Map<String, String> toMap(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.getString(key));
        }
        return map;
    }
}
