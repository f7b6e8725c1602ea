/*
 * Downloads an image from a URL into a local cache file, decodes it (optionally at a reduced size)
 * and shows it in an ImageView, rescheduling checks on the main looper until it succeeds or the
 * retry limit is hit. Every DownloadImage overload ends in the seven-argument entry, which tags
 * the view, picks the cache file and calls ValidateImage; a missing or corrupt file leads to
 * DownloadIt, which submits a DownloadThread to a static fixed pool. That task streams the
 * response into a ".downloading" sibling file, renames it, then posts ValidateImage back to the
 * main thread. The pool and the downloaders list are static and shared by every instance, and a
 * stopped or exhausted instance does nothing until ResetCounters is called.
 */
package com.galneno.controls.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.galneno.controls.R;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Bitmaps;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

import java.io.File;
import java.io.FileInputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class ImageDownloader {

	private final static String TAG = "ImageDownloader";
	/**
	 * Size of the shared pool, read only when a pool is created, so assigning it alone does not
	 * resize the running pool; a value of 0 makes the entry restore defaults.
	 */
	public static int MAX_THREADS = 7;
	public static int MAX_RETRIES = 5;
	/**
	 * Delay in milliseconds between rechecks; CheckAgainLater falls back to it for a non-positive
	 * wait.
	 */
	public static long WAIT_FOR_RETRY = 1000; // ms
	public static final int DEFAULT_MAX_THREADS = 7;
    /**
     * Used as the connect timeout and, doubled, as the read timeout: 12000 ms to connect, 24000 ms
     * to read.
     */
    public static int CONNECTION_TIMEOUT = 12000;
    public static int INITIAL_CONNECTION_TIMEOUT = 3500;
    /**
     * Divisors for the decode size: a 900 px wide view over 2 gives 450, a 1080 px screen over 3
     * gives 360, and the smaller (360) is used.
     */
    public static int IMAGE_VIEW_SIZE_DENOMINATOR = 2;
    public static int IMAGE_SCREEN_SIZE_DENOMINATOR = 3;
	/**
	 * Only takes effect together with Remote.accept_all_ssl_certificates and an https URL.
	 */
	public static boolean ALWAYS_HTTP = false;
	private final static boolean DEFAULT_MANAGE_NON_UTF_URLS = false;
    /**
     * Replaced, not resized, by setMaxThreads and StopAllDownloads.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(MAX_THREADS);
	/**
	 * Instances with a download submitted and not yet finished; added in DownloadIt, removed on
	 * display, target loss or stop.
	 */
	private final static ArrayList<ImageDownloader> downloaders = new ArrayList<ImageDownloader>();
	private ImageView viewTarget = null;
	/**
	 * Still holds the previous call's URL when the entry checks the temp file, so the order of
	 * assignments there matters.
	 */
	private String imageUrl = "";
	/**
	 * When null, the entry derives it from the cache directory and an MD5 of the URL.
	 */
	private File localFile;
	private boolean compressImageSize = true;
	private int preferredWidth = 0;
	private int preferredHeight = 0;
	private boolean fadeInEffect = false;
	/**
	 * Per-instance copies taken from the statics at construction; setSessionDenominators overrides
	 * them.
	 */
	private int view_denominator = IMAGE_VIEW_SIZE_DENOMINATOR;
	private int screen_denominator = IMAGE_SCREEN_SIZE_DENOMINATOR;
	/**
	 * Rebuilt on every entry call with that call's arguments; CheckAgainLater posts it to re-enter
	 * DownloadImage.
	 */
	private Runnable runnableRecheck;
	/**
	 * Receives a Message whose obj is the bitmap and arg1 is intTag.
	 */
	public Handler.Callback onFinishCallback = null;
	public Runnable onFinishRunnable = null;
	public int imageWidth = 0;
	public int imageHeight = 0;
	/**
	 * DownloadIt skips the placeholder while this is 0, but the entry sets it regardless inside a
	 * try.
	 */
	public int downloadingDrawableResourceId = 0;
	public boolean manageNonUTFUrls = DEFAULT_MANAGE_NON_UTF_URLS;
	public Bitmap downloadedBitmap =  null;

	public enum ValidateResult {TARGET_LOST, IS_OK, DOES_NOT_EXIST, IS_CORRUPTED, IS_DOWLOADING}

	/**
	 * Counts finalizations; reset when System.gc is requested.
	 */
	private static int GARBAGE_COLLECTOR_COUNTER = 0;
	/**
	 * Entry calls beyond this count return at once.
	 */
	public int session_max_retries = MAX_RETRIES;
	/**
	 * Tag string (the URL) written on the target; a different tag later means another load reused
	 * the view.
	 */
	private String initialTag = null;
	/**
	 * Incremented on every entry call, the first included: with a limit of 5 the sixth call
	 * returns.
	 */
	private int retryCounter = 0;
	private DownloadThread thread = null;
	/**
	 * Set by Stop or by an interrupt during download and only cleared by ResetCounters; while
	 * true, CheckThreadStop deletes the files.
	 */
	private boolean threadStopped = false;

	// Main thread handler used for delayed rechecks and for showing the result
	private final Handler thread_handler = new Handler(Application.context.getMainLooper());
	public int intTag;

	// Set when the server reported service unavailable; requests then go through the anonymizer
    private boolean use_anonymizer = false;


	/**
	 * Called only when MAX_THREADS is 0; it does not rebuild the pool, and a non-positive screen
	 * denominator becomes 4 here rather than the initial 3.
	 */
	private void InitializeStatics() {
		MAX_THREADS = DEFAULT_MAX_THREADS;
		session_max_retries = 5;
		WAIT_FOR_RETRY = 1000; // ms
        CONNECTION_TIMEOUT = 12000;
        INITIAL_CONNECTION_TIMEOUT = 3500;
		if (IMAGE_VIEW_SIZE_DENOMINATOR <= 0)
			IMAGE_VIEW_SIZE_DENOMINATOR = 2;
		if (IMAGE_SCREEN_SIZE_DENOMINATOR <= 0)
			IMAGE_SCREEN_SIZE_DENOMINATOR = 4;
	}

	/**
	 * shutdown lets already submitted tasks finish but accepts no new ones, so later submits go to
	 * the new pool.
	 */
	public static void setMaxThreads(int max) {
		ImageDownloader.MAX_THREADS = max;
		ImageDownloader.executorService.shutdown();
		ImageDownloader.executorService = Executors.newFixedThreadPool(MAX_THREADS);
	}

	// SHORTCUTS

	public ImageDownloader DownloadImage(ImageView target, String imageUrl, File localFile) {
		// Set before delegating; the entry drops it if it equals the temp file of the previous
		// URL.
		this.localFile = localFile;
		return DownloadImage(target, imageUrl);
	}

	public ImageDownloader DownloadImage(ImageView target, String imageUrl, File localFile, Runnable onFinishRunnable) {
		this.onFinishRunnable = onFinishRunnable;
		return DownloadImage(target, imageUrl, localFile);
	}

	public ImageDownloader DownloadImage(ImageView target, String imageUrl) {
		return DownloadImage(target, imageUrl, false);
	}

	public ImageDownloader DownloadImage(ImageView target, String imageUrl, Runnable onFinishRunnable) {
		this.onFinishRunnable = onFinishRunnable;
		return DownloadImage(target, imageUrl, false);
	}

	public ImageDownloader DownloadImage(ImageView target, String imageUrl, Handler.Callback onFinishCallback) {
		this.onFinishCallback = onFinishCallback;
		return DownloadImage(target, imageUrl, false);
	}

	/**
	 * The shorter overloads fill the missing arguments from instance fields: compressImageSize,
	 * the preferred sizes and fadeInEffect.
	 */
	public ImageDownloader DownloadImage(ImageView target, String imageUrl,
			boolean forceDownload) {
		return DownloadImage(target, imageUrl, forceDownload, compressImageSize);
	}

	public ImageDownloader DownloadImage(ImageView target, String imageUrl,
			boolean forceDownload, boolean compressImageSize) {
		return DownloadImage(target, imageUrl, forceDownload, compressImageSize,
				this.preferredWidth, this.preferredHeight);
	}

	public ImageDownloader DownloadImage(ImageView target, String imageUrl,
			boolean forceDownload, boolean compressImageSize,
			int preferredWidth, int preferredHeight) {
		return DownloadImage(target, imageUrl, forceDownload, compressImageSize,
				preferredWidth, preferredHeight, fadeInEffect);
	}

	// Entry of this class
	public ImageDownloader DownloadImage(final ImageView target, final String imageUrl,
			final boolean forceDownload, final boolean compressImageSize,
			final int preferredWidth, final int preferredHeight, boolean enableEffects) {

		Threads.PrepareLooper();

		// Exit on empty url, stopped thread or missing target
		thread_handler.removeCallbacksAndMessages(null);
		if (Strings.isEmptyOrNull(imageUrl))
			return this;
		// Also removes this instance from downloaders and deletes its files when it was stopped.
		if (CheckThreadStop())
			return this;
		if (target == null)
			return this;

		// A zero pool size is treated as "statics never set" and defaults are restored.
		if (MAX_THREADS == 0)
			InitializeStatics();

		if (!LocalFiles.isInitialized())
			LocalFiles.Initialize();

		final String final_imageUrl = (ALWAYS_HTTP &&
				Remote.accept_all_ssl_certificates &&
				imageUrl.toLowerCase().startsWith("https://")) ?
						"http://" + imageUrl.substring(8) : imageUrl;

		// Do not work if the tag in not equal to the initial target tag
		try {
			// Any error reading the tag is logged and processing continues.
			if (initialTag != null &&
					target.getTag(R.string.tag_file_downloader) != null &&
					!initialTag.equals(target.getTag(R.string.tag_file_downloader).toString())) {
				Log.d(TAG, "Target lost for " + final_imageUrl);
				return this;
			}
		} catch (Exception e1) {
			ErrorHandler.PrintError(e1);
		}

		// Count and limit recheck times
		retryCounter++;
		// Counted before any work, so even calls that end in IS_OK consume the budget.
		if (retryCounter > session_max_retries)
			return this;
		else if (retryCounter > 1)
			Log.e(TAG, "Rechecking number " + String.valueOf(retryCounter) +
			 " for image " + final_imageUrl);

		try {
			// Set values to target view for recheck
			target.setTag(R.string.tag_file_downloader, final_imageUrl);
			this.viewTarget = target;
			// Compared against the old URL because this.imageUrl is only updated on the next line;
			// a cache file of another URL is dropped and rederived.
			if (localFile != null && localFile.equals(LocalFiles.GetTempFileByUrl(this.imageUrl)))
				localFile = null;
			this.imageUrl = final_imageUrl;
			this.compressImageSize = compressImageSize;
			this.preferredWidth = preferredWidth;
			this.preferredHeight = preferredHeight;
			this.initialTag = target.getTag(R.string.tag_file_downloader).toString();

			// Recheck runnable
			runnableRecheck = new Runnable() {
				public void run() {
					thread_handler.removeCallbacksAndMessages(null);

					// Do not work if target or thread is stopped
					if (!CheckThreadStop()) {
						// prepare the Looper for the handler
						Threads.PrepareLooper();
						// start recheck
						try {
							DownloadImage(target, final_imageUrl, forceDownload, compressImageSize, preferredWidth, preferredHeight);
						} catch (Exception e) {
							ErrorHandler.PrintError(e);
						}
					}
				}
			};

			// Show placeholder and download image
			try {
    			viewTarget.setImageResource(downloadingDrawableResourceId);
			} catch (Exception ignored) { }
			// A file given by the caller is kept; only a null one is derived from the URL.
			if (localFile == null)
				localFile = new File(
						LocalFiles.CacheDirectory
								+ LocalFiles.FILES_PREFIX
								+ LocalFiles.MD5Filename(final_imageUrl));

			// IS_OK has already been shown by ValidateImage; TARGET_LOST ends quietly.
			if (!forceDownload) {
				switch (ValidateImage()) {
				case DOES_NOT_EXIST:
				case IS_CORRUPTED:
					// Validate function deletes a corrupted file automatically
					DownloadIt();
					break;
				case IS_DOWLOADING:
					CheckAgainLater(WAIT_FOR_RETRY);
					break;
				case TARGET_LOST:
				case IS_OK:
					break;
				}
			} else {
				// Even when forced, a download already in progress is waited for rather than
				// started twice.
				if (ValidateImage() == ValidateResult.IS_DOWLOADING) {
					CheckAgainLater(WAIT_FOR_RETRY);
				} else {
					DownloadIt();
				}
			}

		} catch (Exception e1) {
			ErrorHandler.PrintError(e1);
		}

		return this;
	}

	/**
	 * Cleanup runs on whichever step sees the flag first; a null localFile throws inside the try
	 * and is ignored.
	 */
	private boolean CheckThreadStop() {
		if (threadStopped) {
			// clean up traces
			RemoveFromDownloaders();
			try {
				localFile.delete();
			} catch (Exception ignored) { }
			try {
				new File(localFile.toString() + ".downloading").delete();
			} catch (Exception ignored) { }
		}
		return threadStopped;
	}

	/**
	 * Clearing pending callbacks first keeps at most one recheck queued; the log uses integer
	 * seconds, so 1000 ms shows 1 and 500 ms shows 0.
	 */
	private void CheckAgainLater(long wait_until_retry) {
		if (CheckThreadStop())
			return;
		wait_until_retry = wait_until_retry > 0 ? wait_until_retry
				: WAIT_FOR_RETRY;
		Log.e(TAG, "Will check again in "
				+ String.valueOf((int) (wait_until_retry / 1000))
				+ " secs for image " + imageUrl);
		thread_handler.removeCallbacksAndMessages(null);


		try {
		    thread_handler.postDelayed(runnableRecheck, wait_until_retry);
		} catch (Exception e) {
		}
	}

	/**
	 * Passes false, so this path never fades in.
	 */
	private ValidateResult ValidateImage() {
		return ValidateImage(false);
	}

	// Checks the local file and shows it in the target view if it is a valid image
	private ValidateResult ValidateImage(boolean enableEffects) {

		// Exit if target is not what expected
		if (initialTag == null)
			return ValidateResult.TARGET_LOST;
		if (viewTarget == null)
			return ValidateResult.TARGET_LOST;
		if (viewTarget.getTag(R.string.tag_file_downloader) != null) {
			if (!initialTag.equals(viewTarget.getTag(R.string.tag_file_downloader).toString()))
				return ValidateResult.TARGET_LOST;
		}

		FileInputStream fileInputStream = null;
		ValidateResult validateResult = ValidateResult.IS_OK;
		try {
			if (localFile.exists()) {

				// check the file to be sure
				if (localFile.length() < 400) {
					String contents = LocalFiles.ReadFileContents(localFile).toLowerCase();
					if (contents.contains("<title>503 service temporarily unavailable</title>")) {
						Log.e(TAG, "Service unavailable");
						use_anonymizer = true;
						throw new Exception("Service unavailable");
					}
				}

				// Create bitmap instance
				BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 uses two bytes per pixel, half of ARGB_8888.
				options.inPreferredConfig = Bitmap.Config.RGB_565;


				// A preferred size wins; else the view size is used only once laid out (non-zero),
				// otherwise the screen alone decides.
				int w;
				if (preferredWidth > 0)
					w = preferredWidth;
				else
					if (viewTarget.getWidth() > 0)
						w = Math.min(viewTarget.getWidth() / view_denominator, Metrics.screenWidth / screen_denominator);
					else
						w = Metrics.screenWidth / screen_denominator;
				int h;
				if (preferredHeight > 0)
					h = preferredHeight;
				else
					if (viewTarget.getHeight() > 0)
						h = Math.min(viewTarget.getHeight() / view_denominator, Metrics.screenHeight / screen_denominator);
					else
						h = Metrics.screenHeight / screen_denominator;
				// If either side works out to 0, the whole file is decoded instead.
				boolean can_compress = (w > 0 && h > 0);

				Bitmap bitmap = null;
				if (compressImageSize && can_compress) {
					bitmap = Bitmaps.decodeSampledBitmap(options, localFile, w, h);
				} else {
					fileInputStream = new FileInputStream(localFile);
					bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
				}
                // Stored even when null, so callers see the result of the last decode.
                downloadedBitmap = bitmap;

				if (fileInputStream != null)
					try {
						fileInputStream.close();
					} catch (Exception ignored) { }

				if (bitmap != null) {
					validateResult = ValidateResult.IS_OK;
				} else
					validateResult = ValidateResult.IS_CORRUPTED;

				// Load in target view
				if (validateResult == ValidateResult.IS_OK) {
					// A recycled bitmap cannot be drawn, so the placeholder is shown instead.
					if (!bitmap.isRecycled()) {
						Bitmaps.SetImageBitmap(viewTarget, bitmap);
					} else {
						viewTarget.setImageResource(downloadingDrawableResourceId);
					}
					try {
						imageWidth = bitmap.getWidth();
						imageHeight = bitmap.getHeight();
					} catch (Exception ignored) { }

					if (enableEffects)
						FadeIn();
					// Run custom runnable
					if (onFinishRunnable != null)
					 try {
						onFinishRunnable.run();
					 } catch (Exception e) {
					     ErrorHandler.PrintError(e);
					 }
					// Runs after onFinishRunnable, on the same thread as this check.
					if (onFinishCallback != null)
						try {
							Message msg = new Message();
							msg.obj = bitmap;
							msg.arg1 = intTag;
							onFinishCallback.handleMessage(msg);
						} catch (Exception e) {
							ErrorHandler.PrintError(e);
						}
					// Success ends this instance's entry in the shared list.
					RemoveFromDownloaders();
				} else {
					// Deleting an undecodable file makes the next check report DOES_NOT_EXIST and
					// download it again.
					try {
						localFile.delete();
					} catch (Exception e) {
						ErrorHandler.PrintError(e);
					}
				}

			} else {
				// Without the cache file, the ".downloading" sibling tells an active download from
				// a missing one.
				if (new File(localFile.toString() + ".downloading").exists())
					return ValidateResult.IS_DOWLOADING;
				else
					return ValidateResult.DOES_NOT_EXIST;
			}

		} catch (Exception e1) {
			// Any failure, including the 503 case, counts as corrupted and the cache file is
			// removed.
			validateResult = ValidateResult.IS_CORRUPTED;
			if (fileInputStream != null)
				try {
					fileInputStream.close();
				} catch (Exception ignored) { }
			try {
				localFile.delete();
			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}
		}
		return validateResult;
	}

	private void DownloadIt() {
		if (CheckThreadStop())
			return;

		if (downloadingDrawableResourceId != 0)
			try {
				viewTarget.setImageResource(downloadingDrawableResourceId);
			} catch (Exception ignored) { }

		if (thread != null)
			try {
				thread.interrupt();
			} catch (Exception ignored) { }

		// The contains check keeps repeated downloads of one instance from listing it twice.
		if (!downloaders.contains(this))
			downloaders.add(this);
		thread = new DownloadThread();
		executorService.submit(thread);
	}

	/**
	 * Submitted to the pool as a Runnable; view work is handed back to the main looper through
	 * thread_handler.
	 */
	private class DownloadThread extends Thread {

		public void run() {
			try {
				// A failed download only schedules a recheck; CheckAgainLater returns at once if
				// the failure set threadStopped.
				if (!DownloadProcess()) {
					CheckAgainLater(WAIT_FOR_RETRY);
					return;
				}

				// Nothing to show the image in
				if (viewTarget == null)
					return;

				// populate the view on the main thread
				thread_handler.removeCallbacksAndMessages(null);
				// Removing queued callbacks first leaves only this display step pending.
				thread_handler.post(new Runnable() {
					@Override
					public void run() {
						// prevent recheck from inside, reset if not successful
						thread_handler.removeCallbacksAndMessages(null);
						// Check again
						try {
							// IS_CORRUPTED falls through to the recheck, and TARGET_LOST falls
							// through to removal from the list.
							switch (ValidateImage()) {
							case DOES_NOT_EXIST:
								Log.d(TAG, "Image does not exists " + imageUrl);
								CheckAgainLater(WAIT_FOR_RETRY);
								break;
							case IS_CORRUPTED:
								Log.d(TAG, "Image is corrupted " + imageUrl);
								// Validate function deletes it automatically
							case IS_DOWLOADING:
								CheckAgainLater(WAIT_FOR_RETRY);
								break;
							case TARGET_LOST:
								Log.d(TAG, "Target lost for " + imageUrl);
							case IS_OK:
								RemoveFromDownloaders();
								break;
							}
						} catch (Exception e) {
							ErrorHandler.PrintError(e);
						}
					}
				});
			} catch (Exception e) {
				// Matched by message text so stop requests are logged quietly rather than reported
				// as errors.
				if (e.getMessage() != null && e.getMessage().contains("Thread interrupt command send"))
					Log.d(TAG, "Thread interrupted");
				else
					ErrorHandler.PrintError(e);
			}
		}
	}

	/**
	 * Returns true only when the body was written and renamed into place; every failure returns
	 * false.
	 */
	private boolean DownloadProcess() {
		if (CheckThreadStop())
			return false;

		BufferedSink sink = null;
		Response response = null;
		boolean has_error = false;
		File temp_file = null;

		try {
			// Clear file if already exists
			localFile.delete();

			// Delete tmp file
			temp_file = new File(localFile.getPath() + ".downloading");
			temp_file.delete();

			// Anonymize if the service was reported unavailable
			String encoded_url = use_anonymizer ? Remote.AnonymizeUrl(imageUrl) : imageUrl;
	        if (use_anonymizer) Log.d(TAG, "Using anonymizer -> " + encoded_url);

			// encode non-UTF characters in URLs
			if (manageNonUTFUrls)
				encoded_url = Strings.encodeFullUrl(encoded_url);

	        // "Accept-Encoding: identity" asks for an uncompressed body, so the bytes written are
	        // the image as served.
	        Request httpRequest = new Request.Builder()
	            .addHeader("connection", "close")
	    		.addHeader("Accept-Encoding", "identity")
	        	.url(encoded_url)
	            .build();


	        // Retries on connection failure are off, so each failure returns here and retrying
	        // goes through the recheck path and retryCounter.
	        response = Remote.client.newBuilder()
	                .connectionPool(Remote.connectionPool)
	                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
	                .readTimeout(CONNECTION_TIMEOUT * 2, TimeUnit.MILLISECONDS)
	                .retryOnConnectionFailure(false)
	                .build()
	                .newCall(httpRequest).execute();

	        BufferedSource source = response.body().source();

	        sink = Okio.buffer(Okio.sink(temp_file));
	        sink.writeAll(source);
	        sink.close();

			// Checked after writing so a stopped instance never renames its temp file into the
			// cache.
			if (CheckThreadStop())
				throw Remote.EXCEPTION_THREAD_STOPPED;

			// rename file
			temp_file.renameTo(localFile);

		} catch (Exception e) {

			// Timeouts are only logged; stop or interrupt sets threadStopped so later steps clean
			// up; every branch marks the download failed.
			if (e instanceof SocketTimeoutException) {
				Log.e(TAG, "Socket Timeout. Retrying...");
			} else if (e.equals(Remote.EXCEPTION_THREAD_STOPPED)
					|| (e instanceof InterruptedIOException)) {
				Log.e(TAG, "Thread stopped. " + Strings.NullToEmpty(imageUrl));
				LogThreadStop(e);
				threadStopped = true;
			} else {
				Log.e(TAG,"Error on " + Strings.NullToEmpty(imageUrl)
						+ " " + Strings.NullToEmpty(e.getMessage()));
				ErrorHandler.PrintError(e);
			}
			has_error = true;

		}

		// Runs after success and failure alike.
		if (sink != null)
			try {
				sink.close();
			} catch (Exception ignored) { }
		if (response != null)
			try {
				response.body().close();
			} catch (Exception ignored) { }
		// After a successful rename there is nothing left to delete; after a failure this removes
		// partial data.
		if (temp_file != null)
			temp_file.delete();
		return !has_error;
	}

	private void RemoveFromDownloaders() {
		try {
			downloaders.remove(this);
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Fades from transparent to opaque over 300 ms; fillAfter keeps the final opacity.
	 */
	private void FadeIn() {
		try {
			AlphaAnimation anim = new AlphaAnimation(0, 1);
			anim.setDuration(300);
			anim.setRepeatCount(0);
			anim.setFillAfter(true);
			viewTarget.startAnimation(anim);
		} catch (Exception ignored) { }
	}

	public ImageDownloader setFadeEffect(boolean fadeEffect) {
		this.fadeInEffect = fadeEffect;
		return this;
	}

	/**
	 * Sets the flag then calls CheckThreadStop so files and the list entry are removed
	 * immediately.
	 */
	public void Stop() {
		try {
			if (thread != null)
				thread.interrupt();
		}catch(Exception e1) {
			Log.e(TAG, "Cannot interrupt thread");
		}
		threadStopped = true;
		CheckThreadStop();
	}

	public static void StopAllDownloads() {
		try {
			// Walks backwards because each Stop removes its own element from downloaders, which
			// keeps the lower indices valid.
			for (int i = downloaders.size() - 1; i >= 0; i--) {
				try {
					downloaders.get(i).Stop();
				} catch (Exception ignored) { }
			}

			if (Application.isDebugMode()) {
				try {
					// shutdownNow here already stops the pool and returns the queued tasks never
					// started, so that is the count logged.
					Log.e(TAG, "Running threads: " + executorService.shutdownNow().size()
							+ " - Downloaders: " + downloaders.size());
				} catch (Exception ignored) { }
			}

			// shutdownNow interrupts running workers and drops queued tasks; a fresh pool takes
			// later submits.
			executorService.shutdownNow();
			executorService = Executors.newFixedThreadPool(MAX_THREADS);
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	public File downloadedFile() {
		return localFile;
	}

	/**
	 * Needed before reusing an instance after Stop or after using up its retries, otherwise the
	 * entry returns at once.
	 */
	public void ResetCounters() {
		retryCounter = 0;
		threadStopped = false;
	}

	/**
	 * Both must be positive: ValidateImage divides by them, and a zero would end in IS_CORRUPTED.
	 */
	public ImageDownloader setSessionDenominators(int view_denom, int screen_denom) {
		this.view_denominator = view_denom;
		this.screen_denominator = screen_denom;
		return this;
	}

	/**
	 * A value of 0 means the side is derived from the view and screen instead.
	 */
	public ImageDownloader setPreferredDimensions(int w, int h) {
		this.preferredWidth = w;
		this.preferredHeight = h;
		return this;
	}

	public ImageDownloader setSessionMaxRetries(int maxRetries) {
		session_max_retries = maxRetries;
		return this;
	}

	/**
	 * With 10 listed downloaders, the fifth finalization requests a collection; the connection
	 * pool is evicted once the list is empty.
	 */
	@Override
	protected void finalize() throws Throwable {
		CheckThreadStop();
		GARBAGE_COLLECTOR_COUNTER++;
		if (GARBAGE_COLLECTOR_COUNTER >= downloaders.size() / 2) {
			GARBAGE_COLLECTOR_COUNTER = 0;
			System.gc();
		}
		if (downloaders.size() <= 0)
			Remote.connectionPool.evictAll();

		super.finalize();
	}

	/**
	 * Reports the static MAX_RETRIES, not session_max_retries.
	 */
	private void LogThreadStop(Exception e) {
		Log.d(
				TAG,
				new StringBuilder()
						.append("Image thread stopped.")
						.append("\n").append("url: ")
						.append(Strings.NullToEmpty(imageUrl)).append("\n")
						.append("retry: ").append(retryCounter).append("/")
						.append(ImageDownloader.MAX_RETRIES).append("\n")
						.append("error: ")
						.append((e != null ? e.toString() : "none")).toString());
	}

    public ImageDownloader setPlaceholder(int resourceId) {
        downloadingDrawableResourceId = resourceId;
        return this;
    }
}
