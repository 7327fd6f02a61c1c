/*
 * Stand-in for the maker's framework (com.fenrelia.framework), which no registry serves: written
 * from this SDK's callers, with only the members that they use.
 */
package com.fenrelia.framework.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.kugou.download.DownloadFile;
import com.kugou.download.IProgressListener;
import com.kugou.download.manager.ParamsWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The download engine. Each download is an HTTP GET of its resUrl into its filePath, kept in the
 * stored downloads; a partial file is continued with a Range request. At most MAX_RUNNING run at
 * once, the rest wait in order. The global listener, then the added ones, then the call's own
 * are told each step, on the download's thread (2 on the caller's).
 */
public class DownloadServiceUtil {

    public interface OnDownloadServiceConnectionListener {
        void onConnection();
    }

    public static class DownloadServiceToken {
        private final Context context;
        private final ServiceConnection connection;

        DownloadServiceToken(Context context, ServiceConnection connection) {
            this.context = context;
            this.connection = connection;
        }
    }

    private static final int MAX_RUNNING = 2;
    private static final long PROGRESS_MILLIS = 300;

    private static BaseDownloadOperator operator;
    private static IProgressListener globalListener;
    private static final List<IProgressListener> listeners = new CopyOnWriteArrayList<IProgressListener>();
    private static final Map<String, Task> running = new HashMap<String, Task>();
    private static final Map<String, Task> waiting = new LinkedHashMap<String, Task>();

    public static DownloadServiceToken bindToService(Context context,
                                                     final OnDownloadServiceConnectionListener listener) {
        operator = new BaseDownloadOperator(context);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                listener.onConnection();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        context.bindService(new Intent(context, DownloadService.class), connection, Context.BIND_AUTO_CREATE);
        return new DownloadServiceToken(context, connection);
    }

    public static void unbindFromService(DownloadServiceToken token) {
        token.context.unbindService(token.connection);
    }

    public static void setGolbalListener(IProgressListener listener) {
        globalListener = listener;
    }

    public static void addListener(IProgressListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(IProgressListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts the download, or queues it while MAX_RUNNING others run. A key that is running or
     * waiting already is left as it is.
     */
    public static void download(ParamsWrapper params, IProgressListener listener) {
        Task task;
        synchronized (DownloadServiceUtil.class) {
            String key = params.getKey();
            if (running.containsKey(key) || waiting.containsKey(key)) {
                return;
            }
            task = new Task(new DownloadFile(params), listener);
            operator.save(task.file);
            if (running.size() < MAX_RUNNING) {
                start(task);
                return;
            }
            waiting.put(key, task);
        }
        task.finish(2);
    }

    public static synchronized boolean isDownloading(String key) {
        return running.containsKey(key);
    }

    public static synchronized boolean isInWaittingQueue(String key) {
        return waiting.containsKey(key);
    }

    /**
     * Asks a running download to stop; it stops after the block it is reading, and its listeners
     * hear 4.
     */
    public static synchronized void stopDownload(String key) {
        Task task = running.get(key);
        if (task != null) {
            task.stopped = true;
        }
    }

    public static void removeFromWaittingQueue(String key) {
        Task task;
        synchronized (DownloadServiceUtil.class) {
            task = waiting.remove(key);
        }
        if (task != null) {
            task.finish(4);
        }
    }

    /**
     * The running or waiting download of the key, or null.
     */
    public static synchronized DownloadFile getDownloadFile(String key) {
        Task task = running.containsKey(key) ? running.get(key) : waiting.get(key);
        return task == null ? null : task.file;
    }

    public static void stopAll() {
        List<Task> dropped;
        synchronized (DownloadServiceUtil.class) {
            dropped = new ArrayList<Task>(waiting.values());
            waiting.clear();
            for (Task task : running.values()) {
                task.stopped = true;
            }
        }
        for (Task task : dropped) {
            task.finish(4);
        }
    }

    private static void start(Task task) {
        running.put(task.file.getKey(), task);
        new Thread(task, "download " + task.file.getFileName()).start();
    }

    private static final class Task implements Runnable {

        final DownloadFile file;
        final IProgressListener listener;
        volatile boolean stopped;

        Task(DownloadFile file, IProgressListener listener) {
            this.file = file;
            this.listener = listener;
        }

        @Override
        public void run() {
            File target = new File(file.getFilePath());
            HttpURLConnection conn = null;
            try {
                target.getParentFile().mkdirs();
                long offset = target.length();
                conn = (HttpURLConnection) new URL(file.getResUrl()).openConnection();
                if (offset > 0) {
                    conn.setRequestProperty("Range", "bytes=" + offset + "-");
                }
                int status = conn.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    offset = 0;
                } else if (status != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + status);
                }
                if (conn.getContentLength() >= 0) {
                    file.setFileSize(offset + conn.getContentLength());
                }
                file.setHaveRead(offset);
                file.setNewDownload(offset == 0);
                finish(1);
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(target, offset > 0);
                byte[] buffer = new byte[8192];
                long sampleTime = System.currentTimeMillis();
                long sampleRead = offset;
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    file.setHaveRead(file.getHaveRead() + n);
                    long now = System.currentTimeMillis();
                    if (now - sampleTime >= PROGRESS_MILLIS) {
                        file.getStatis().setCurrentSpeed((int) ((file.getHaveRead() - sampleRead) / (now - sampleTime)));
                        sampleTime = now;
                        sampleRead = file.getHaveRead();
                        finish(3);
                    }
                }
                out.close();
                in.close();
                end(stopped ? 4 : 5);
            } catch (IOException e) {
                end(6);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /**
         * Leaves the running downloads, stores the state, tells the listeners and starts the next
         * waiting download.
         */
        private void end(int what) {
            Task next = null;
            synchronized (DownloadServiceUtil.class) {
                running.remove(file.getKey());
                Iterator<Task> queue = waiting.values().iterator();
                if (queue.hasNext()) {
                    next = queue.next();
                    queue.remove();
                    start(next);
                }
            }
            file.getStatis().setCurrentSpeed(0);
            finish(what);
        }

        /**
         * Stores the state, then tells the listeners; 6 is followed by onError.
         */
        void finish(int what) {
            file.setState(what);
            operator.update(file);
            for (IProgressListener l : everyListener()) {
                l.onProgressChanged(file, what);
                if (what == 6) {
                    l.onError(file, what);
                }
            }
        }

        private List<IProgressListener> everyListener() {
            List<IProgressListener> all = new ArrayList<IProgressListener>();
            if (globalListener != null) {
                all.add(globalListener);
            }
            all.addAll(listeners);
            if (listener != null) {
                all.add(listener);
            }
            return all;
        }
    }
}
