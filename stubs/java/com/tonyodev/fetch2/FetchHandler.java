// Stand-in for Fetch 3.1.x (internal part): the downloads of one namespace, shared by its Fetch instances. It keeps
// them in a JSON file in the app's files dir, runs them on a small thread pool, and posts every event and
// result to the main thread.
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Func;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class FetchHandler {

    private static final String TAG = "Fetch";
    private static final Map<String, FetchHandler> handlers = new HashMap<>();

    /** An event for every listener of every open instance. */
    private interface Event {
        void send(FetchListener listener);
    }

    private final String key;
    private final FetchConfiguration config;
    private final File storeFile;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "fetch-download");
        thread.setDaemon(true);
        return thread;
    });
    private final List<FetchImpl> instances = new CopyOnWriteArrayList<>();
    private final Map<Integer, DownloadInfo> downloads = new LinkedHashMap<>();
    private final Map<Integer, DownloadTask> running = new HashMap<>();
    /** False until something may start downloads: at once with auto start, else at the first enqueue, resume or retry. */
    private boolean processing;

    private FetchHandler(String key, FetchConfiguration config) {
        this.key = key;
        this.config = config;
        // Unlike Fetch, which keeps its downloads in a Room (SQLite) database per namespace, this
        // stub rewrites the whole list to this one file on every save.
        storeFile = new File(config.appContext.getFilesDir(), "fetch2_" + config.namespace + ".json");
        load();
        processing = config.autoStart;
    }

    static FetchHandler attach(FetchConfiguration config) {
        String key = config.namespace + "@" + config.appContext.getFilesDir().getAbsolutePath();
        synchronized (handlers) {
            FetchHandler handler = handlers.get(key);
            if (handler == null) {
                handler = new FetchHandler(key, config);
                handlers.put(key, handler);
            }
            return handler;
        }
    }

    void register(FetchImpl instance) {
        instances.add(instance);
        synchronized (this) {
            startNextLocked();
        }
    }

    /** The last instance to leave stops the running downloads; they stay queued for the next instance. */
    void unregister(FetchImpl instance) {
        instances.remove(instance);
        synchronized (handlers) {
            if (!instances.isEmpty())
                return;
            handlers.remove(key);
        }
        synchronized (this) {
            for (DownloadTask task : new ArrayList<>(running.values())) {
                task.stop();
                task.info.status = Status.QUEUED;
            }
            running.clear();
            saveLocked();
        }
        executor.shutdown();
    }

    // ---- operations -------------------------------------------------------------------------

    void enqueue(Request request, Func<Request> func, Func<Error> func2) {
        Request[] added = new Request[1];
        Error error;
        synchronized (this) {
            error = addLocked(request, added);
            processing = true;
            startNextLocked();
        }
        if (error == Error.NONE) {
            if (func != null)
                post(() -> func.call(added[0]));
        } else if (func2 != null) {
            post(() -> func2.call(error));
        }
    }

    void enqueue(List<Request> requests, Func<List<Pair<Request, Error>>> func) {
        List<Pair<Request, Error>> results = new ArrayList<>();
        synchronized (this) {
            for (Request request : requests) {
                Request[] added = {request};
                Error error = addLocked(request, added);
                results.add(new Pair<>(added[0], error));
            }
            processing = true;
            startNextLocked();
        }
        if (func != null)
            post(() -> func.call(results));
    }

    synchronized void pause(int id) {
        DownloadInfo info = downloads.get(id);
        if (info != null)
            pauseLocked(info);
        startNextLocked();
    }

    synchronized void pauseAll() {
        for (DownloadInfo info : new ArrayList<>(downloads.values()))
            pauseLocked(info);
    }

    synchronized void resume(int id) {
        DownloadInfo info = downloads.get(id);
        if (info != null && info.status == Status.PAUSED) {
            info.status = Status.QUEUED;
            saveLocked();
            DownloadInfo copy = info.copy();
            emit("resumed", copy, listener -> listener.onResumed(copy));
        }
        processing = true;
        startNextLocked();
    }

    synchronized void retry(int id) {
        DownloadInfo info = downloads.get(id);
        if (info != null && (info.status == Status.FAILED || info.status == Status.CANCELLED)) {
            info.status = Status.QUEUED;
            info.error = Error.NONE;
            info.autoRetryAttempts = 0;
            saveLocked();
            DownloadInfo copy = info.copy();
            emit("queued", copy, listener -> listener.onQueued(copy, false));
        }
        processing = true;
        startNextLocked();
    }

    synchronized void delete(int id) {
        DownloadInfo info = downloads.get(id);
        if (info != null)
            deleteLocked(info);
        startNextLocked();
    }

    synchronized void deleteAllWithStatus(Status status) {
        for (DownloadInfo info : new ArrayList<>(downloads.values())) {
            if (info.status == status)
                deleteLocked(info);
        }
        startNextLocked();
    }

    void updateRequest(int requestId, Request request, boolean notifyListeners,
                       Func<Download> func, Func<Error> func2) {
        DownloadInfo copy;
        synchronized (this) {
            DownloadInfo info = downloads.get(requestId);
            Error error = Error.NONE;
            if (info == null)
                error = Error.REQUEST_DOES_NOT_EXIST;
            else if (request.getId() != requestId && downloads.containsKey(request.getId()))
                error = Error.REQUEST_WITH_ID_ALREADY_EXIST;
            if (error != Error.NONE) {
                Error failure = error;
                if (func2 != null)
                    post(() -> func2.call(failure));
                return;
            }
            boolean wasActive = stopTaskLocked(info) || info.status == Status.QUEUED;
            boolean sameTarget = info.url.equals(request.url) && info.file.equals(request.file);
            downloads.remove(requestId);
            info.apply(request);
            if (!sameTarget)
                info.resetProgress();
            if (wasActive)
                info.status = Status.QUEUED;
            downloads.put(info.id, info);
            saveLocked();
            copy = info.copy();
            if (notifyListeners)
                emitStatusLocked(copy);
            startNextLocked();
        }
        if (func != null)
            post(() -> func.call(copy));
    }

    void getDownloads(Func<List<Download>> func) {
        List<Download> list = new ArrayList<>();
        synchronized (this) {
            for (DownloadInfo info : downloads.values())
                list.add(info.copy());
        }
        post(() -> func.call(list));
    }

    void hasActiveDownloads(boolean includeAddedDownloads, Func<Boolean> func) {
        boolean active = false;
        synchronized (this) {
            for (DownloadInfo info : downloads.values()) {
                if (info.status == Status.QUEUED || info.status == Status.DOWNLOADING
                        || (includeAddedDownloads && info.status == Status.ADDED)) {
                    active = true;
                    break;
                }
            }
        }
        boolean result = active;
        post(() -> func.call(result));
    }

    // ---- work under the lock ----------------------------------------------------------------

    /** Adds one request; added[0] becomes the request as enqueued. */
    private Error addLocked(Request request, Request[] added) {
        DownloadInfo samePath = findByFileLocked(request.file);
        File file = new File(request.file);
        if (request.enqueueAction == EnqueueAction.REPLACE_EXISTING) {
            if (samePath != null)
                deleteLocked(samePath);
            else if (file.exists() && !file.delete())
                return Error.REQUEST_WITH_FILE_PATH_ALREADY_EXIST;
        } else if (samePath != null || file.exists()) {
            request = request.copyTo(freeFileNameLocked(request.file));
            file = new File(request.file);
        }
        if (downloads.containsKey(request.getId()))
            return Error.REQUEST_WITH_ID_ALREADY_EXIST;

        Error fileError = createFile(file);
        if (fileError != Error.NONE)
            return fileError;

        DownloadInfo info = DownloadInfo.from(request);
        info.status = request.downloadOnEnqueue ? Status.QUEUED : Status.ADDED;
        downloads.put(info.id, info);
        saveLocked();
        added[0] = request;

        DownloadInfo copy = info.copy();
        emit("added", copy, listener -> listener.onAdded(copy));
        if (copy.status == Status.QUEUED)
            emit("queued", copy, listener -> listener.onQueued(copy, false));
        return Error.NONE;
    }

    private static Error createFile(File file) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                return Error.FILE_NOT_CREATED;
            if (!file.exists() && !file.createNewFile())
                return Error.FILE_NOT_CREATED;
            return Error.NONE;
        } catch (SecurityException e) {
            return Error.WRITE_PERMISSION_DENIED.withThrowable(e);
        } catch (IOException e) {
            return fileError(e);
        }
    }

    static Error fileError(IOException e) {
        String message = String.valueOf(e.getMessage());
        if (message.contains("ENOSPC") || message.contains("No space"))
            return Error.NO_STORAGE_SPACE.withThrowable(e);
        if (message.contains("EACCES") || message.contains("Permission denied"))
            return Error.WRITE_PERMISSION_DENIED.withThrowable(e);
        return Error.FILE_NOT_CREATED.withThrowable(e);
    }

    private DownloadInfo findByFileLocked(String path) {
        for (DownloadInfo info : downloads.values()) {
            if (info.file.equals(path))
                return info;
        }
        return null;
    }

    /** "dir/name.ext" becomes the first free "dir/name (n).ext". */
    private String freeFileNameLocked(String path) {
        File file = new File(path);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; ; n++) {
            File candidate = new File(file.getParentFile(), base + " (" + n + ")" + extension);
            if (!candidate.exists() && findByFileLocked(candidate.getPath()) == null)
                return candidate.getPath();
        }
    }

    private void pauseLocked(DownloadInfo info) {
        if (info.status != Status.QUEUED && info.status != Status.DOWNLOADING)
            return;
        stopTaskLocked(info);
        info.status = Status.PAUSED;
        info.bytesPerSecond = 0;
        saveLocked();
        DownloadInfo copy = info.copy();
        emit("paused", copy, listener -> listener.onPaused(copy));
    }

    private void deleteLocked(DownloadInfo info) {
        stopTaskLocked(info);
        downloads.remove(info.id);
        new File(info.file).delete();
        info.status = Status.DELETED;
        saveLocked();
        DownloadInfo copy = info.copy();
        emit("deleted", copy, listener -> listener.onDeleted(copy));
    }

    /** Returns whether a task was running for the download. */
    private boolean stopTaskLocked(DownloadInfo info) {
        DownloadTask task = running.remove(info.id);
        if (task == null)
            return false;
        task.stop();
        info.bytesPerSecond = 0;
        return true;
    }

    /** Starts queued downloads, highest priority and then oldest first, up to the concurrent limit. */
    private void startNextLocked() {
        if (!processing || instances.isEmpty())
            return;
        // The network type of a download is never checked here, so every queued download starts on
        // whatever network is up, and onWaitingNetwork is never sent. Fetch instead holds a
        // download until the network fits its NetworkType and reports it as waiting.
        while (running.size() < config.concurrentLimit) {
            DownloadInfo next = null;
            for (DownloadInfo info : downloads.values()) {
                if (info.status != Status.QUEUED || running.containsKey(info.id))
                    continue;
                if (next == null || info.priority.ordinal() > next.priority.ordinal()
                        || (info.priority == next.priority && startsBefore(info, next)))
                    next = info;
            }
            if (next == null)
                return;
            next.status = Status.DOWNLOADING;
            next.error = Error.NONE;
            DownloadTask task = new DownloadTask(this, next, config.httpDownloader, executor,
                    config.progressReportingInterval);
            running.put(next.id, task);
            saveLocked();
            executor.execute(task);
        }
    }

    /** Within one priority, ASC starts the download enqueued first. */
    private boolean startsBefore(DownloadInfo info, DownloadInfo other) {
        return config.prioritySort == PrioritySort.ASC ? info.created < other.created : info.created > other.created;
    }

    private void emitStatusLocked(DownloadInfo copy) {
        switch (copy.status) {
            case ADDED:
                emit("added", copy, listener -> listener.onAdded(copy));
                break;
            case QUEUED:
                emit("queued", copy, listener -> listener.onQueued(copy, false));
                break;
            case PAUSED:
                emit("paused", copy, listener -> listener.onPaused(copy));
                break;
            case COMPLETED:
                emit("completed", copy, listener -> listener.onCompleted(copy));
                break;
            case FAILED:
                emit("error", copy, listener -> listener.onError(copy, copy.error, copy.error.getThrowable()));
                break;
            default:
                break;
        }
    }

    // ---- reports from running tasks ---------------------------------------------------------

    /**
     * Writes one read of a block under the lock, so a stopped task can never write again (a new
     * task may already own the file). Returns false when the task no longer owns its download.
     */
    synchronized boolean write(DownloadTask task, RandomAccessFile out, DownloadInfo.Block block,
                               byte[] buffer, int count) throws IOException {
        if (running.get(task.info.id) != task || task.isStopped())
            return false;
        out.seek(block.start + block.done);
        out.write(buffer, 0, count);
        block.done += count;
        task.info.downloaded += count;
        return true;
    }

    synchronized void started(DownloadTask task) {
        if (running.get(task.info.id) != task)
            return;
        saveLocked();
        DownloadInfo copy = task.info.copy();
        List<DownloadBlock> blocks = new ArrayList<>(copy.blocks);
        emit("started", copy, listener -> listener.onStarted(copy, blocks, blocks.size()));
    }

    /** Progress, every reporting interval, with the blocks of a split download. */
    void progress(DownloadTask task, long etaMillis, long bytesPerSecond) {
        DownloadInfo copy;
        synchronized (this) {
            if (running.get(task.info.id) != task)
                return;
            task.info.bytesPerSecond = bytesPerSecond;
            saveLocked();
            copy = task.info.copy();
        }
        emit("progress", copy, listener -> listener.onProgress(copy, etaMillis, copy.bytesPerSecond));
        if (copy.blocks.size() > 1) {
            for (DownloadInfo.Block block : copy.blocks)
                emit(null, copy, listener -> listener.onDownloadBlockUpdated(copy, block, copy.blocks.size()));
        }
    }

    /** The end of a task: error is null when the file is complete. */
    synchronized void finished(DownloadTask task, Error error, Throwable throwable) {
        if (running.get(task.info.id) != task)
            return;
        running.remove(task.info.id);
        DownloadInfo info = task.info;
        info.bytesPerSecond = 0;
        if (error == null) {
            info.status = Status.COMPLETED;
            info.error = Error.NONE;
            DownloadInfo copy = info.copy();
            emit("completed", copy, listener -> listener.onCompleted(copy));
        } else if (info.autoRetryAttempts < info.autoRetryMaxAttempts) {
            info.autoRetryAttempts++;
            info.status = Status.QUEUED;
            DownloadInfo copy = info.copy();
            emit("queued", copy, listener -> listener.onQueued(copy, false));
        } else {
            info.status = Status.FAILED;
            info.error = error.withThrowable(throwable);
            DownloadInfo copy = info.copy();
            emit("error", copy, listener -> listener.onError(copy, error, throwable));
        }
        saveLocked();
        startNextLocked();
    }

    // ---- delivery and storage ---------------------------------------------------------------

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private void emit(String name, Download download, Event event) {
        if (config.logging && name != null)
            Log.d(TAG, name + ": " + download);
        post(() -> {
            for (FetchImpl instance : instances) {
                if (instance.isClosed())
                    continue;
                for (FetchListener listener : instance.listeners())
                    event.send(listener);
            }
        });
    }

    private void load() {
        if (!storeFile.exists())
            return;
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(storeFile.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                DownloadInfo info = DownloadInfo.fromJson(array.getJSONObject(i));
                // A download that was running when the process ended waits in the queue again.
                if (info.status == Status.DOWNLOADING)
                    info.status = Status.QUEUED;
                downloads.put(info.id, info);
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Cannot read " + storeFile, e);
        }
    }

    private void saveLocked() {
        try {
            JSONArray array = new JSONArray();
            for (DownloadInfo info : downloads.values())
                array.put(info.toJson());
            File temp = new File(storeFile.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!temp.renameTo(storeFile))
                Log.e(TAG, "Cannot write " + storeFile);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Cannot write " + storeFile, e);
        }
    }
}
