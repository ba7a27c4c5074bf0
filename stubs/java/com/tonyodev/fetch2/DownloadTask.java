// Stand-in for Fetch 3.1.x (internal part): one run of one download on a pool thread. It continues from the bytes
// already on disk when the server allows ranges, and splits a large file into ranges fetched at the same
// time when the downloader is PARALLEL.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Downloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

final class DownloadTask implements Runnable {

    /** Smaller files are fetched on one connection. */
    private static final long PARALLEL_MIN_BYTES = 1024 * 1024;
    private static final int MAX_BLOCKS = 4;

    /** The server answered with a status outside 2xx. */
    private static final class HttpStatusException extends IOException {
        final int code;

        HttpStatusException(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    /** The target file could not be opened or written. */
    private static final class FileException extends IOException {
        FileException(IOException cause) {
            super(cause.getMessage(), cause);
        }
    }

    /** A range request was answered with the whole file, so the download starts again on one connection. */
    private static final class RangesRefusedException extends IOException {
    }

    final DownloadInfo info;
    private final FetchHandler handler;
    private final HttpUrlConnectionDownloader downloader;
    private final ExecutorService executor;
    private final long reportInterval;
    private final List<HttpURLConnection> connections = new CopyOnWriteArrayList<>();
    private volatile boolean stopped;
    /** Set once the server answered a range request with the whole file. */
    private boolean rangesRefused;
    private long lastReportTime;
    private long lastReportBytes;

    DownloadTask(FetchHandler handler, DownloadInfo info, HttpUrlConnectionDownloader downloader,
                 ExecutorService executor, long reportInterval) {
        this.handler = handler;
        this.info = info;
        this.downloader = downloader;
        this.executor = executor;
        this.reportInterval = reportInterval;
    }

    /** Ends the run without a report; open connections are closed so blocked reads end at once. */
    void stop() {
        stopped = true;
        closeConnections();
    }

    boolean isStopped() {
        return stopped;
    }

    @Override
    public void run() {
        try {
            download();
            if (!stopped)
                handler.finished(this, null, null);
        } catch (Throwable t) {
            if (!stopped)
                handler.finished(this, errorOf(t), t);
        } finally {
            closeConnections();
        }
    }

    private void download() throws IOException, InterruptedException {
        DownloadInfo start;
        synchronized (handler) {
            start = info.copy();
        }
        File file = new File(start.file);
        if (start.blocks.size() > 1 && start.total > 0 && file.length() == start.total) {
            try {
                resumeBlocks(file, start);
                return;
            } catch (RangesRefusedException e) {
                rangesRefused = true;
                start.resetProgress();
            }
        }
        downloadFrom(file, start, file.length() == start.downloaded ? start.downloaded : 0);
    }

    /** Continues a split download: each unfinished range goes on with its own request. */
    private void resumeBlocks(File file, DownloadInfo start) throws IOException, InterruptedException {
        List<DownloadInfo.Block> blocks;
        synchronized (handler) {
            blocks = info.blocks;
        }
        handler.started(this);
        markReportStart(start.downloaded);
        fetchBlocks(file, start, blocks);
        checkComplete();
    }

    private void downloadFrom(File file, DownloadInfo start, long offset) throws IOException, InterruptedException {
        HttpURLConnection connection = open(start, offset, -1);
        int code = connection.getResponseCode();
        if (code == 416 && offset > 0) {
            // The bytes on disk do not fit the file on the server any more: start from zero.
            connection.disconnect();
            offset = 0;
            connection = open(start, 0, -1);
            code = connection.getResponseCode();
        }
        if (code < 200 || code > 299)
            throw new HttpStatusException(code);
        if (code != 206)
            offset = 0;
        long total = code == 206 ? totalOf(connection.getHeaderField("Content-Range"))
                : connection.getContentLengthLong();

        boolean split = downloader.fileDownloaderType == Downloader.FileDownloaderType.PARALLEL
                && !rangesRefused && code == 200 && total >= PARALLEL_MIN_BYTES
                && "bytes".equalsIgnoreCase(connection.getHeaderField("Accept-Ranges"));
        if (split) {
            connection.disconnect();
            List<DownloadInfo.Block> blocks = splitInto(total);
            try (RandomAccessFile out = openFile(file)) {
                out.setLength(total);
            } catch (IOException e) {
                throw new FileException(e);
            }
            if (!own(0, total, blocks))
                return;
            handler.started(this);
            markReportStart(0);
            try {
                fetchBlocks(file, start, blocks);
            } catch (RangesRefusedException e) {
                rangesRefused = true;
                downloadFrom(file, start, 0);
                return;
            }
        } else {
            DownloadInfo.Block block = new DownloadInfo.Block(0, total > 0 ? total - 1 : -1, offset);
            try (RandomAccessFile out = openFile(file)) {
                out.setLength(offset);
                if (!own(offset, total, Collections.singletonList(block)))
                    return;
                handler.started(this);
                markReportStart(offset);
                copy(connection, out, block);
            }
        }
        checkComplete();
    }

    /** Records the starting point; false when the task was stopped meanwhile. */
    private boolean own(long downloaded, long total, List<DownloadInfo.Block> blocks) {
        synchronized (handler) {
            if (stopped)
                return false;
            info.downloaded = downloaded;
            info.total = total;
            info.blocks = new ArrayList<>(blocks);
            return true;
        }
    }

    private void checkComplete() throws IOException {
        if (stopped)
            return;
        synchronized (handler) {
            if (info.total < 0)
                info.total = info.downloaded;
            else if (info.downloaded < info.total)
                throw new IOException("The connection ended after " + info.downloaded + " of " + info.total + " bytes");
        }
    }

    private static List<DownloadInfo.Block> splitInto(long total) {
        int count = (int) Math.min(MAX_BLOCKS, total / PARALLEL_MIN_BYTES);
        long size = total / count;
        List<DownloadInfo.Block> blocks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            long first = i * size;
            long last = i == count - 1 ? total - 1 : first + size - 1;
            blocks.add(new DownloadInfo.Block(first, last, 0));
        }
        return blocks;
    }

    /** Fetches the unfinished blocks at the same time; the first failure closes the other connections. */
    private void fetchBlocks(File file, DownloadInfo start, List<DownloadInfo.Block> blocks)
            throws IOException, InterruptedException {
        List<Future<?>> futures = new ArrayList<>();
        for (DownloadInfo.Block block : blocks) {
            if (block.done < block.length())
                futures.add(executor.submit(() -> {
                    fetchBlock(file, start, block);
                    return null;
                }));
        }
        IOException failure = null;
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (ExecutionException e) {
                if (failure == null) {
                    failure = e.getCause() instanceof IOException ? (IOException) e.getCause()
                            : new IOException(e.getCause());
                    closeConnections();
                }
            }
        }
        if (failure != null && !stopped)
            throw failure;
    }

    private void fetchBlock(File file, DownloadInfo start, DownloadInfo.Block block) throws IOException {
        HttpURLConnection connection = open(start, block.start + block.done, block.end);
        int code = connection.getResponseCode();
        if (code == 200)
            throw new RangesRefusedException();
        if (code != 206)
            throw new HttpStatusException(code);
        try (RandomAccessFile out = openFile(file)) {
            copy(connection, out, block);
        }
    }

    private void copy(HttpURLConnection connection, RandomAccessFile out, DownloadInfo.Block block) throws IOException {
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream()) {
            int count;
            while ((count = in.read(buffer)) != -1) {
                try {
                    if (!handler.write(this, out, block, buffer, count))
                        return;
                } catch (IOException e) {
                    throw new FileException(e);
                }
                report();
            }
        }
    }

    private HttpURLConnection open(DownloadInfo start, long rangeStart, long rangeEnd) throws IOException {
        HttpURLConnection connection = downloader.open(start.url, start.headers, rangeStart, rangeEnd);
        connections.add(connection);
        if (stopped)
            connection.disconnect();
        return connection;
    }

    private static RandomAccessFile openFile(File file) throws IOException {
        try {
            return new RandomAccessFile(file, "rw");
        } catch (FileNotFoundException e) {
            throw new FileException(e);
        }
    }

    private void closeConnections() {
        for (HttpURLConnection connection : connections)
            connection.disconnect();
    }

    /** "bytes 0-99/1000" gives 1000; an unknown size gives -1. */
    private static long totalOf(String contentRange) {
        if (contentRange == null || contentRange.indexOf('/') < 0)
            return -1;
        try {
            return Long.parseLong(contentRange.substring(contentRange.indexOf('/') + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private synchronized void markReportStart(long downloaded) {
        lastReportTime = System.nanoTime() / 1000000;
        lastReportBytes = downloaded;
    }

    /** Reports progress once per interval, with the speed since the last report. */
    private synchronized void report() {
        long now = System.nanoTime() / 1000000;
        long elapsed = now - lastReportTime;
        if (elapsed < reportInterval || elapsed <= 0)
            return;
        long downloaded;
        long total;
        synchronized (handler) {
            downloaded = info.downloaded;
            total = info.total;
        }
        long bytesPerSecond = (downloaded - lastReportBytes) * 1000 / elapsed;
        long eta = total > 0 && bytesPerSecond > 0 ? (total - downloaded) * 1000 / bytesPerSecond : -1;
        lastReportTime = now;
        lastReportBytes = downloaded;
        handler.progress(this, eta, bytesPerSecond);
    }

    private static Error errorOf(Throwable t) {
        if (t instanceof HttpStatusException)
            return ((HttpStatusException) t).code == 404 ? Error.HTTP_NOT_FOUND : Error.REQUEST_NOT_SUCCESSFUL;
        if (t instanceof SocketTimeoutException)
            return Error.CONNECTION_TIMED_OUT;
        if (t instanceof UnknownHostException)
            return Error.UNKNOWN_HOST;
        if (t instanceof FileException)
            return FetchHandler.fileError((IOException) t.getCause());
        if (t instanceof SecurityException)
            return Error.WRITE_PERMISSION_DENIED;
        if (t instanceof IOException)
            return Error.UNKNOWN_IO_ERROR;
        return Error.UNKNOWN;
    }
}
