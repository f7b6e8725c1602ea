package com.galneno.controls.objects;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Strings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ImageDownloaderSimple {

    private static final String TAG = "ImgDown Simple";

    private static final boolean DEFAULT_MANAGE_NON_UTF_URLS = false;

    /**
     * DownloadImage counts every call, rechecks included, so with 5 calls one to five proceed and
     * the sixth returns without downloading or posting the callback.
     */
    public static int MAX_RETRIES = 5;

    // connection timeout on first try (in millis)
    public static int INITIAL_CONNECTION_TIMEOUT = 3500;

    // connection timeout on retries (in millis)
    public static int CONNECTION_TIMEOUT = 12000;

    // wait before retry (in millis)
    public static long WAIT_FOR_RETRY = 1000;

    // list of active downloaders
    private static ArrayList<ImageDownloaderSimple> downloaders
            = new ArrayList<ImageDownloaderSimple>();

    //  -- non static properties
    private String imageUrl = "";
    /**
     * When true, the URL goes through Strings.encodeFullUrl before the connection is opened.
     */
    public boolean manageNonUTFUrls = DEFAULT_MANAGE_NON_UTF_URLS;
    /**
     * Set once and reused by later calls; SetImageUrl clears it only when it is the temp file of
     * the previous URL, so a custom file from DownloadImage_Sync is kept.
     */
    public File localFile;
    private int retryCounter = 0;
    /**
     * Posted on handler after a finished download or a cache hit; it is stored even when the
     * downloader is already stopped.
     */
    private Runnable onFinishRunnable;
    /**
     * Built by DownloadImage and replayed by CheckAgainLater; it re-enters DownloadImage with the
     * same url, force flag and callback.
     */
    private Runnable runnableRecheck;

    private Thread thread = null;
    /**
     * Set only by Stop and cleared only by ResetCounters; DownloadImage, CheckAgainLater,
     * DownloadIt, ActualDownload and the copy loop each check it.
     */
    private boolean threadStopped = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * callbacks and rechecks run on that thread, and that thread must already have a Looper.
     */
    private Handler handler = new Handler();

    public void DownloadImage(final String url, final boolean force, final Runnable onFinishRunnable) {

        // forget previous registration of this downloader
        try {
            // Removing before the later add keeps at most one entry per instance, even after many
            // rechecks.
            if (downloaders.contains(this)) {
                downloaders.remove(this);
            }
        } catch (Exception ignored) {
        }

        this.onFinishRunnable = onFinishRunnable;

        if (threadStopped) {
            return;
        }

        // CacheDirectory and FILES_PREFIX below are only usable once LocalFiles is initialized.
        if (!LocalFiles.isInitialized()) {
            LocalFiles.Initialize();
        }

        // Incremented before the limit test, so the first call makes it 1, which ActualDownload
        // treats as the first try and gives the short timeout.
        retryCounter++;
        if (retryCounter > MAX_RETRIES) {
            return;
        }

        if (retryCounter > 1) {
            Log.e(TAG, "Rechecking number " + String.valueOf(retryCounter) + " for image " + url);
        }

        // remember current downloader
        downloaders.add(this);

        try {

            // Must run before localFile is chosen so a file left from the previous URL is dropped
            // first.
            SetImageUrl(url);

            // prepare for rechecking later
            runnableRecheck = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Looper.prepare throws when the thread already has a Looper; the empty
                        // catch turns that case into a no-op.
                        Looper.prepare();
                    } catch (Exception ignored) {
                    }
                    try {
                        // Re-entering DownloadImage increments retryCounter again, so each recheck
                        // uses up one of the MAX_RETRIES calls.
                        DownloadImage(url, force, onFinishRunnable);
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                }
            };

            // local cache file named after the url
            if (localFile == null) {
                // The same URL always yields the same path, which is what makes the exists() test
                // below a cache lookup.
                localFile = new File(LocalFiles.CacheDirectory + LocalFiles.FILES_PREFIX +
                        LocalFiles.MD5Filename(url));
            }

            // already downloaded
            if (!force && localFile.exists()) {
                if (onFinishRunnable != null) {
                    handler.post(onFinishRunnable);
                }
                return;
            }

            // constructed but not yet downloaded!
            else {
                // possible still in downloading! => wait for better times!
                if (new File(localFile.toString() + ".downloading").exists()) {
                    // Passing false keeps the counter, so waiting on another writer's marker still
                    // counts against MAX_RETRIES.
                    CheckAgainLater(false);
                    return;
                }

                // Let's go downloading it!
                else {
                    DownloadIt();
                }
            }


        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    public void DownloadImage_Sync(final String url) {
        DownloadImage_Sync(url, false);
    }

    /**
     * GetTempFileByUrl of the old imageUrl is compared with localFile; only a match is cleared, so
     * the next URL gets its own cache file.
     */
    private void SetImageUrl(final String url) {
        // a cache file named after the previous url is not this one's
        if (localFile != null && localFile.equals(LocalFiles.GetTempFileByUrl(imageUrl))) {
            localFile = null;
        }

        this.imageUrl = url;
    }

    public void DownloadImage_Sync(final String url, final boolean force) {
        DownloadImage_Sync(url, force, null);
    }

    /**
     * Runs ActualDownload on the calling thread; unlike DownloadImage it neither increments
     * retryCounter nor registers in the downloaders list, and custom_localfile is used only while
     * localFile is null.
     */
    public void DownloadImage_Sync(final String url, final boolean force, final String custom_localfile) {

        if (!LocalFiles.isInitialized()) {
            LocalFiles.Initialize();
        }

        try {

            SetImageUrl(url);

            // custom local file or cache file named after the url
            if (localFile == null) {

                if (custom_localfile != null) {
                    localFile = new File(custom_localfile);
                } else {
                    localFile = new File(LocalFiles.CacheDirectory + LocalFiles.FILES_PREFIX +
                            LocalFiles.MD5Filename(url));
                }
            }

            // already downloaded
            if (!force && localFile.exists()) {
                if (onFinishRunnable != null) {
                    handler.post(onFinishRunnable);
                }
                return;
            }

            // constructed but not yet downloaded!
            else {

                // possible still in downloading! => wait for better times!
                if (new File(localFile.toString() + ".downloading").exists()) {
                    CheckAgainLater(false);
                    return;
                }

                // Let's go downloading it!
                else {
                    ActualDownload();
                }
            }


        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * With decrement true the pending recheck would not consume a retry; the calls shown pass
     * false.
     */
    private void CheckAgainLater(boolean decrement) {

        if (threadStopped) {
            return;
        }

        // Integer division logs whole seconds, so 1000 ms prints 1 and anything below 1000 prints
        // 0.
        Log.e(TAG, "Will check again in " + String.valueOf((int) (WAIT_FOR_RETRY / 1000)) +
                " secs for image " + imageUrl);

        if (decrement) {
            retryCounter--;
        }

        try {
            Looper.prepare();
        } catch (Exception ignored) {
        }
        try {
            // The recheck runs after the delay on the Looper thread the handler is bound to, not
            // on the caller's thread.
            handler.postDelayed(runnableRecheck, WAIT_FOR_RETRY);
        } catch (Exception ignored) {
        }
    }

    // download in a background thread
    private void DownloadIt() {

        if (threadStopped) {
            return;
        }

        try {
            Looper.prepare();
        } catch (Exception ignored) {
        }

        // Start download
        thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Looper.prepare();
                } catch (Exception ignored) {
                }
                ActualDownload();
            }
        });
        // The new thread runs ActualDownload, so DownloadImage returns before any bytes are
        // fetched.
        thread.start();
    }

    // force actual download
    private void ActualDownload() {

        // quit if stopped
        if (threadStopped) {
            return;
        }

        // var
        File downloading = null;
        HttpURLConnection connection = null;
        OutputStream output = null;
        InputStream inputStream = null;

        // run
        try {

            // Initialize
            downloading = new File(localFile.toString() + ".downloading");
            connection = (HttpURLConnection) new URL(manageNonUTFUrls ?
                    Strings.encodeFullUrl(imageUrl) : imageUrl).openConnection();
            connection.setRequestProperty("Connection", "Close");
            // retryCounter 0 or 1 picks INITIAL_CONNECTION_TIMEOUT (3500 ms); from the second
            // counted call on, CONNECTION_TIMEOUT (12000 ms) applies to both connect and read.
            connection.setConnectTimeout(retryCounter <= 1 ? INITIAL_CONNECTION_TIMEOUT : CONNECTION_TIMEOUT); // timeout in millis
            connection.setReadTimeout(retryCounter <= 1 ? INITIAL_CONNECTION_TIMEOUT : CONNECTION_TIMEOUT); // read timeout in millis

            // Initialize I/O to download file
            inputStream = new BufferedInputStream(connection.getInputStream());
            // Writing to the .downloading file means localFile only appears under its final name
            // once the copy is complete.
            output = new FileOutputStream(downloading);

            // move bytes from downloadable stream to output
            byte data[] = new byte[1024];
            int count;
            // read returns -1 at end of stream, so the loop copies 1024-byte chunks until then.
            while ((count = inputStream.read(data)) > 0) {

                // stop reading if stopped
                if (threadStopped) {
                    // Stopping mid-copy leaves a partial .downloading file, which the branch below
                    // deletes instead of renaming.
                    break;
                }

                output.write(data, 0, count);
            }

            // Cleanups
            output.flush();
            output.close();
            inputStream.close();
            connection.disconnect();

            // rename File from downloading one to actual download one
            if (!threadStopped) {
                // The rename puts the finished file in place before the callback is posted, so the
                // callback can read localFile.
                downloading.renameTo(localFile);
                // notify that download finished
                if (onFinishRunnable != null) {
                    handler.post(onFinishRunnable);
                }
            } else {
                downloading.delete();
            }

        }

        // on error release resources and delete partial files
        catch (Exception ex) {

            ErrorHandler.PrintError(ex);

            // close
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignored) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ignored) {
                }
            }
            if (localFile != null) {
                try {
                    // On any failure the target file is deleted too, so a failed forced download
                    // also removes the copy cached earlier.
                    localFile.delete();
                } catch (Exception ignored) {
                }
            }
            if (downloading != null) {
                try {

                    // delete downloading file
                    downloading.delete();

                } catch (Exception ignored) {
                }
            }
        }
    }


    /**
     * interrupt does not end a blocking read by itself; the flag set at the end is what the copy
     * loop checks between chunks.
     */
    public void Stop() {

        // stop thread
        try {
            if (thread != null) {
                thread.interrupt();
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        // remove from list of active downloaders
        try {
            downloaders.remove(this);
        } catch (Exception ignored) {
        }

        threadStopped = true;
    }

    /**
     * Force all active downloads to stop
     */
    public static void StopAllDownloads() {

        // Walking backwards keeps the indices valid while each Stop removes its own entry from the
        // list.
        for (int i = downloaders.size() - 1; i >= 0; i--) {
            try {
                downloaders.get(i).Stop();
            } catch (Exception ignored) {
            }
        }

        downloaders.clear();
    }

    /**
     * Returns localFile whether or not the download has finished; it is null before the first
     * download call.
     */
    public File downloadedFile() {
        return localFile;
    }

    /**
     * Reset counters in order to re-try downloading a file
     */
    public void ResetCounters() {
        // Needed before reusing a stopped downloader or one that has used up its MAX_RETRIES
        // calls.
        retryCounter = 0;
        threadStopped = false;
    }

}
