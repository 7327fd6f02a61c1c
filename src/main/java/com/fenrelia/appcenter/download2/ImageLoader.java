/*
 * Loads bitmaps by URL, using a memory map and one file per image. loadImage answers at once from
 * memory or the saved file. Otherwise it queues a job on one background thread, which checks
 * again, downloads to savePath, decodes, and posts the bitmap with the caller's key to the
 * listener on the main thread. The map and file lookup are shared by the caller's thread and the
 * worker, so both go through one synchronized method.
 */
package com.fenrelia.appcenter.download2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片异步加载
 * <p>An image comes from memory, else from its file at savePath, else it is downloaded there on a
 * background thread and handed to the listener on the main thread.
 */
public class ImageLoader {

    public interface ImageLoadListener {
        /**
         * @param key the key given to loadImage
         */
        void imageLoaded(Bitmap bitmap, String key);
    }

    /**
     * Keyed by URL and kept until clearCache or release; only decoded bitmaps are stored, never
     * misses.
     */
    private final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
    /**
     * One thread, so downloads run one at a time in the order they were requested.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * @return the image when it is in memory or on file, else null, and the listener hears of it
     *         once it is downloaded
     */
    public Bitmap loadImage(Context context, final String key, final String url, final String savePath,
                            final ImageLoadListener listener) {
        // This may decode the saved file on the calling thread.
        Bitmap bitmap = fromMemoryOrFile(url, savePath);
        if (bitmap != null) {
            return bitmap;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked again because an earlier queued job may have fetched the same image in
                // the meantime.
                Bitmap loaded = fromMemoryOrFile(url, savePath);
                if (loaded == null && download(url, savePath)) {
                    loaded = fromMemoryOrFile(url, savePath);
                }
                final Bitmap result = loaded;
                // When the download or decode fails, the listener is never called.
                if (result != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.imageLoaded(result, key);
                        }
                    });
                }
            }
        });
        return null;
    }

    /**
     * Synchronized because the HashMap is read and written from both the caller's thread and the
     * worker.
     */
    private synchronized Bitmap fromMemoryOrFile(String url, String savePath) {
        Bitmap bitmap = cache.get(url);
        if (bitmap == null && new File(savePath).isFile()) {
            bitmap = BitmapFactory.decodeFile(savePath);
            if (bitmap != null) {
                cache.put(url, bitmap);
            }
        }
        return bitmap;
    }

    private static boolean download(String url, String savePath) {
        File file = new File(savePath);
        // The download goes to this file and is renamed only when complete, so savePath never
        // holds a partial image for fromMemoryOrFile to decode.
        File temp = new File(savePath + ".temp");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Any response other than 200, redirects included, counts as a failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            return temp.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public synchronized void clearCache() {
        cache.clear();
    }

    /**
     * Clears the memory and ends the background thread.
     */
    public void release() {
        clearCache();
        // Interrupts a running download and drops queued jobs. After this, a loadImage that needs
        // a download throws RejectedExecutionException from execute.
        executor.shutdownNow();
    }
}
