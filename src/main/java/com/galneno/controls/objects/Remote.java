package com.galneno.controls.objects;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Network;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * You can set several values to Remote on initialize for the whole session: CONNECTION_TIMEOUT FIRST_CONNECTION_TIMEOUT WAIT_FOR_RETRY MAX_RETRIES
 *
 * You can also always change the max retries for the session if you execute SetMaxRetriesForThisSession()
 */

@SuppressWarnings({"WeakerAccess", "unused", "SameParameterValue", "UnusedReturnValue"})
public class Remote {

	public static final int DEFAULT_MAX_THREADS = 2;
	public static final int DEFAULT_INITIAL_CONNECTION_TIMEOUT = 3500;
	public static final int DEFAULT_CONNECTION_TIMEOUT = 1000 * 12;
	public static final long DEFAULT_WAIT_FOR_RETRY = 1000;
	public static final int DEFAULT_MAX_RETRIES = 5;
	// Returned in place of a response or file path and passed to callbacks, so callers compare
	// results against these strings.
	public static final String ERROR_TAG = "#!DOWNLOADER_ERROR!#";
	public static final String STOPPED_TAG = "#!DOWNLOADER_STOPPED!#";

	// GetRemoteDataSoap replaces #SOAP_NAMESPACE# with the namespace.
	private static final String SOAP_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
			"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"  xmlns:ns1=\"#SOAP_NAMESPACE#\">";

	public static final String [] anonymous_proxies = 	{"http://ghost-proxy.top/index.php?hl=1&q=",
														 "http://anonymouse.org/cgi-bin/anon-www.cgi/",
														 "http://proxy-bc.researchport.umd.edu/login?url="};

	// One shared instance; its message is STOPPED_TAG.
	public static final Exception EXCEPTION_THREAD_STOPPED = new Exception(STOPPED_TAG);
	public static final String TAG = "REMOTE";

	// Timeouts are in milliseconds. FIRST_CONNECTION_TIMEOUT copies CONNECTION_TIMEOUT once, at
	// class load, so changing CONNECTION_TIMEOUT later does not change it.
	public static int CONNECTION_TIMEOUT = DEFAULT_CONNECTION_TIMEOUT;
	// 2 minutes, 120000 ms.
	public static int FILE_DOWNLOAD_TIMEOUT = (1000 * 60) * 2;
	public static int FIRST_CONNECTION_TIMEOUT = CONNECTION_TIMEOUT;

	// Read at each use, so a change here also applies to requests already running.
	public static long WAIT_FOR_RETRY = DEFAULT_WAIT_FOR_RETRY;
	public static int MAX_RETRIES = DEFAULT_MAX_RETRIES;
	public static String contentType;
	public static String DEFAULT_X_ACCCESS_TOKEN = null;

	public static boolean UseExtraHeaders = false;
	public static String[] extraHeaders = null;
	public static boolean UseSessionCookies = false;

	public static boolean accept_all_ssl_certificates = false;

	// Copied from the static flags when this instance is created. Changing a static flag later
	// does not touch existing instances.
	public boolean thisUseExtraHeaders = UseExtraHeaders;
	public boolean thisUseDefaultNameValuePairs = true;
	public boolean thisUseSessionCookies = UseSessionCookies;
	public String thisContentType = contentType;

	public String Url = "";

	public Object tag = null;
	public Handler.Callback callback = null;
	public Runnable runnable = null;
	public boolean dontEncodeParams = false;

	// ExtraPostParams are merged into every GetDefaultNameValuePairs result. ExtraGetParams are
	// appended to the URL on each instance request.
	public final static Map<String, String> ExtraPostParams =  new HashMap<String, String>();
	public final static Map<String, String> ExtraGetParams =  new HashMap<String, String>();

	// Initialize_OK_HTTP replaces this client. Until then it is a plain OkHttpClient, whose
	// default cookie jar keeps no cookies.
	public static OkHttpClient client = new OkHttpClient();
	// One pool for every client built here, including the per-try copies, so connections can be
	// reused between them.
	public static final ConnectionPool connectionPool = new ConnectionPool();
	public static boolean use_cookie_jar_with_filtering = true;

	// Sent as X-Access-Token by the instance string requests. When empty, it takes
	// DEFAULT_X_ACCCESS_TOKEN and keeps it.
	public String ACCESS_TOKEN = null;
	public String response_string = null;

	private String localFilename = null;
	private Object caller = null;
	private String callbackFunction = null;
	private String[] namevaluepairs_encode_exceptions;
	private Map<String, String> nameValuePairs = null;
	private String method = "POST";
	// Counts tries for this instance across the recursive retries and the outer loops of the Sync
	// methods. It is never reset, so a second request on the same instance starts with the count
	// the first one left and may get only one try.
	private int retries = 0;
	// Copied from MAX_RETRIES at construction and used only by the recursive retries. The Sync
	// outer loops still read MAX_RETRIES directly.
	private int thisSessionMaxRetries = MAX_RETRIES;
	private boolean stopDownloading = false;
	// Copied from CONNECTION_TIMEOUT at construction. It is the connect timeout, and twice it is
	// the read timeout.
	private int thisRequestConnectionTimeout = CONNECTION_TIMEOUT;

	public static String last_request_url;

	// new Handler() binds to the Looper of the thread that constructs this Remote, so every
	// callback below runs on that thread. Constructing a Remote on a thread without a Looper
	// throws. Messages arrive from the pool threads and from SendStopMessage.
	private Handler UIhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// The outer catch lets the cleanup at the end run even when a callback throws.
			try {

				// A stopped instance returns here before the cleanup. It stays in downloaders
				// until another instance's RemoveDownloader prunes stopped entries.
				if (stopDownloading)
					return;

				String response = stopDownloading ? STOPPED_TAG : (!((DownloadProcessResult)msg.obj).success ? ERROR_TAG : ((DownloadProcessResult)msg.obj).response);
				response_string = response;

				if (caller != null && callbackFunction != null) {

					try {

						// getMethod finds only public methods, inherited ones included. The
						// callback must be public and take (String, Object) when tag is set, or
						// (String) when it is not. A missing method is logged, and the runnable
						// and callback below still run.
						if (tag != null)
							caller.getClass().getMethod(callbackFunction, String.class, Object.class).invoke(caller, response, tag);
						else
							caller.getClass().getMethod(callbackFunction, String.class).invoke(caller, response);

					} catch (Exception e) {
						Log.e(TAG, "Can not execute callbackFunction for caller " + caller.toString() + " on " + Url);
						ErrorHandler.PrintError(e);
					}

				}

				if (runnable != null) {
					try {
						runnable.run();
					} catch (Exception e) {
						ErrorHandler.PrintError(e);
					}
				}

				if (callback != null) {
					Message responseMSG = new Message();
					// Handler callbacks receive Object[]{response, this Remote} in msg.obj.
					responseMSG.obj = new Object[]{response, Remote.this};
					callback.handleMessage(responseMSG);
				}

			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}

			// Cleanup
			RemoveDownloader();
			System.gc();

		}

	};

	// A shared permit-all StrictMode policy. The static request methods install it on the calling
	// thread and do not restore the previous one.
	private static final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

	// initialize_volley_done turns true even when creating the queue fails, so it only records
	// that this ran. GetRemoteData_Volley checks volley_queue itself.
	public static void Initialize_VOLLEY () {

		try {

			Class.forName("com.android.volley.toolbox.Volley");

			volley_queue = Volley.newRequestQueue(Application.context);

		} catch (Exception e) {
			Log.e(TAG, "Cannot initialize volley library. Must be implemented in app build.gradle\n\nimplementation 'com.android.volley:volley:1.1.0'\n\n");
		}

		initialize_volley_done = true;

	}

	// Installs a process-wide default CookieHandler and rebuilds client.
	// use_cookie_jar_with_filtering is read only here, so it must be set before this call. If
	// building fails, client keeps its earlier value, and initialize_ok_http_done is still set.
	public static void Initialize_OK_HTTP () {

		try {

			CookieManager cookieManager = new CookieManager();
			cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
			CookieHandler.setDefault(cookieManager);

			OkHttpClient.Builder okhttpBuilder = new OkHttpClient.Builder();

			okhttpBuilder
					.cookieJar(use_cookie_jar_with_filtering ? cookie_jar : new JavaNetCookieJar(cookieManager))
					.connectionPool(connectionPool);

			if (accept_all_ssl_certificates) {

				try {

					// Create a trust manager that does not validate certificate chains
					final TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
						@Override
						public void checkClientTrusted(X509Certificate[] chain, String authType) {}
						@Override
						public void checkServerTrusted(X509Certificate[] chain, String authType) {}
						@Override
						public X509Certificate[] getAcceptedIssuers() {
							return new X509Certificate[]{};
						}
					}};

					// Install the all-trusting trust manager
					final SSLContext sslContext = SSLContext.getInstance("SSL");
					sslContext.init(null, trustAllCerts, new java.security.SecureRandom());

					// Create an ssl socket factory with our all-trusting manager
					final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

					okhttpBuilder.sslSocketFactory(sslSocketFactory).hostnameVerifier(new HostnameVerifier() {
						@Override
						public boolean verify(String hostname, SSLSession session) {
							return true;
						}
					});

				} catch (Exception e) {
					ErrorHandler.PrintError(e);
				}

			}

			client = okhttpBuilder.build();

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

		initialize_ok_http_done = true;

	}

	// The client uses cookie_jar only when use_cookie_jar_with_filtering was true at
	// Initialize_OK_HTTP. Otherwise the client stores its cookies elsewhere and they are not read
	// here.
	public static List<Cookie> GetCookies (HttpUrl url) {
		return cookie_jar.loadForRequest(url);
	}

	public static Map<String, Cookie> GetAllCookies () {
		return cookie_jar.GetCookieStore();
	}

	// Static state shared by all instances. proxy_counter starts at -1 so that the first
	// AnonymizeUrl call uses index 0.
	private static ExecutorService executorService = null;
	private static RequestQueue volley_queue = null;
	// Holds every live instance so StopAllDownloads can reach it. Entries leave through
	// RemoveDownloader or StopAllDownloads.
	private static final ArrayList <Remote> downloaders = new ArrayList<Remote>();
	private static int MAX_THREADS = DEFAULT_MAX_THREADS;
	private static int proxy_counter = -1;

	// Set by StopAllDownloads and cleared at the start of each static request method, so it stops
	// only static calls already running.
	private static boolean stopDownloading_static = false;

	public static int DIALOG_LAYOUT_ID = 0;
	public static int DIALOG_CANCEL_RESOURCE_ID = 0;
	private static Dialog dialogNetwork = null;
	// While set, FileDownloadProcess does not retry. A delayed task and DismissDialog_Network
	// clear it.
	private static boolean dialogNetworkCancelClicked = false;

	public static boolean initialize_ok_http_done = false;
	public static boolean initialize_volley_done = false;

	public static final CookieJarPlus cookie_jar = new CookieJarPlus();

	// Built at class load, so it runs on the Looper of the thread that first loads Remote. It
	// shows the dialog only when none is up.
	private static Handler handlerNetworkDialog = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (dialogNetwork == null)
				showNetworkCommunicationDialog();
		}

	};

	/**
	 * Constructor removes stopped downloaders and adds this current downloader in the static array
	 */

	public Remote () {

		// Pruning before adding drops stopped instances and keeps this one from being listed
		// twice.
		RemoveDownloader();
		downloaders.add(this);

		// Created once with MAX_THREADS; setMaxThreads replaces it.
		if (executorService == null)
			executorService = Executors.newFixedThreadPool(MAX_THREADS);

	}

	/**
	 * Deprecated, only logs a warning
	 *
	 * @param allow ignored
	 * @return this
	 */

	public Remote AllowNetworkDialog(boolean allow) {

		Log.e(TAG, "AllowNetworkDialog is deprecated");

		return this;

	}

	// The old pool is not shut down, so tasks already submitted to it still run there. A
	// maxThreads below 1 makes newFixedThreadPool throw IllegalArgumentException.
	public static void setMaxThreads(int maxThreads) {

		MAX_THREADS = maxThreads;
		executorService = Executors.newFixedThreadPool(MAX_THREADS);

	}

	public Remote setTag(Object tag) {
		this.tag = tag;
		return this;
	}

	public Remote setUrl(String url) {
		this.Url = url;
		return this;
	}

	public Remote setCallback(Handler.Callback callback) {
		this.callback = callback;
		return this;
	}

	public Remote setRunnable(Runnable runnable) {
		this.runnable = runnable;
		return this;
	}

	/**
	 * STOPS THE CURRENT REMOTE OPERATION
	 */

	public void StopDownloading () {
		// Only sets the flag. The request methods check it between steps, so a call already inside
		// execute() finishes first. The next RemoveDownloader then drops this instance.
		this.stopDownloading = true;
	}

	/**
	 * Returns an okhttpclient without session
	 */

	public static OkHttpClient GetClientWithoutSession () {

		try {

			CookieManager cookieManager = new CookieManager();
			cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
			CookieHandler.setDefault(cookieManager);

			OkHttpClient.Builder builder = new OkHttpClient.Builder()
					.cookieJar(new JavaNetCookieJar(cookieManager))
					.connectionPool(connectionPool);

			if (accept_all_ssl_certificates) {

				try {

					// Create a trust manager that does not validate certificate chains
					final TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
						@Override
						public void checkClientTrusted(X509Certificate[] chain, String authType) {}
						@Override
						public void checkServerTrusted(X509Certificate[] chain, String authType) {}
						@Override
						public X509Certificate[] getAcceptedIssuers() {
							return new X509Certificate[]{};
						}
					}};

					// Install the all-trusting trust manager
					final SSLContext sslContext = SSLContext.getInstance("SSL");
					sslContext.init(null, trustAllCerts, new java.security.SecureRandom());

					// Create an ssl socket factory with our all-trusting manager
					final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

					builder.sslSocketFactory(sslSocketFactory).hostnameVerifier(new HostnameVerifier() {
						@Override
						public boolean verify(String hostname, SSLSession session) {
							return true;
						}
					});

				} catch (Exception e) {
					ErrorHandler.PrintError(e);
				}

			}

			return builder.build();

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
			return client;
		}

	}

	public void DownloadFile_Async(String FileName, String URL, Object caller) {
		this.DownloadFile_Async(FileName, URL, caller, null);
	}

	public void DownloadFile_Async(String FileName, String URL, Object caller, String callback) {
		this.DownloadFile_Async(FileName, URL, caller, callback, null);
	}

	public void DownloadFile_Async(String FileName, String URL, Object caller, String callback, String METHOD) {
		this.DownloadFile_Async(FileName, URL, caller, callback, METHOD, null);
	}

	public void DownloadFile_Async(String FileName, String URL, Object caller, String callback, String METHOD, Map<String, String> nameValuePairs) {
		this.DownloadFile_Async(FileName, URL, caller, callback, METHOD, nameValuePairs, null);
	}

	/**
	 * REMOTE WILL DOWNLOAD A FILE TO THE LOCAL FILESYSTEM ON A BACKGROUND THREAD
	 *
	 * The param key values in the Map you set in the <strong>nameValuePairs</strong> will be sent as post fields.
	 *
	 * @param FileName <strong>The absolute path of the filename to save</strong> (a cache file is used if empty)
	 * @param URL <strong>The absolute path to download</strong>
	 * @param caller <strong>The caller object where the callbackFunction function is defined</strong>
	 * @param callbackFunction <strong>The method name to call on the caller. The callback method should expect a String parameter (the file path to the saved file)</strong>
	 * @param METHOD <strong>Request method</strong> "POST" or "GET"; the request itself is always sent as POST
	 * @param nameValuePairs <strong>A map of key values to add as post fields</strong>
	 * @param tag <strong>Passed to the callback method if set</strong>
	 */

	public void DownloadFile_Async(String FileName, String URL, Object caller, String callbackFunction, String METHOD, Map<String, String> nameValuePairs, Object tag) {

		// A stopped instance only deletes the target file and its .downloading copy; no callback
		// runs.
		if (stopDownloading) {
			DeleteFiles(FileName);
			return;
		}

		if (Application.isDebugMode())
			Log.e(TAG, Strings.NullToEmpty(URL) + " ---> " + Strings.NullToEmpty(URL));

		localFilename = FileName;
		Url = URL;
		this.caller = caller;
		this.callbackFunction = callbackFunction;
		// Anything other than "POST" in any case, null included, becomes "GET".
		method = !Strings.NullToEmpty(METHOD).equalsIgnoreCase("POST") ? "GET" : "POST";
		this.nameValuePairs = nameValuePairs;
		this.tag = tag;

		// An empty URL returns without submitting work, so the callback never runs.
		if (Url == null || Url.trim().equals("")) {
			Log.e(TAG, "Url is not set");
			return;
		}

		// Set filename to default
		if (FileName == null || FileName.trim().equals(""))
			localFilename = LocalFiles.CacheDirectory + LocalFiles.FILES_PREFIX + LocalFiles.MD5Filename(String.valueOf(System.currentTimeMillis() + ((long)(Math.random() * 1000)))) + ".txt";

		// Kill old files
		try {
			// When FileName is empty, localFilename is the cache name built from the current
			// millis plus a random 0 to 999; e.g. 1000 and 250 give "1250" before MD5Filename.
			new File(localFilename).delete();
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
		try {
			new File(localFilename + ".downloading").delete();
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

		// A Thread subclass is submitted here as a Runnable. The pool runs its run() on a pool
		// thread, and the Thread itself is never started.
		executorService.submit(new FileDownloadThread());

	}

	/**
	 * REMOTE WILL DOWNLOAD A FILE TO THE LOCAL FILESYSTEM AND WAIT FOR IT
	 *
	 * @param FileName The absolute path of the filename to save
	 * @param URL The absolute path to download
	 * @return String The file path to the saved file, or ERROR_TAG / STOPPED_TAG
	 */

	public String DownloadFile_Sync (String FileName, String URL) {
		return this.DownloadFile_Sync(FileName, URL, null);
	}

	/**
	 * REMOTE WILL DOWNLOAD A FILE TO THE LOCAL FILESYSTEM AND WAIT FOR IT
	 *
	 * @param FileName The absolute path of the filename to save
	 * @param URL The absolute path to download
	 * @param METHOD Request method "POST" or "GET"; the request itself is always sent as POST
	 * @return String The file path to the saved file, or ERROR_TAG / STOPPED_TAG
	 */

	public String DownloadFile_Sync (String FileName, String URL, String METHOD) {
		return this.DownloadFile_Sync(FileName, URL, METHOD, null);
	}

	/**
	 * REMOTE WILL DOWNLOAD A FILE TO THE LOCAL FILESYSTEM AND WAIT FOR IT
	 *
	 * @param FileName The absolute path of the filename to save
	 * @param URL The absolute path to download
	 * @param METHOD Request method "POST" or "GET"; the request itself is always sent as POST
	 * @param nameValuePairs A map of key values to add as post fields
	 * @return String The file path to the saved file, or ERROR_TAG / STOPPED_TAG
	 */

	public String DownloadFile_Sync (String FileName, String URL, String METHOD, Map<String, String> nameValuePairs) {
		return this.DownloadFile_Sync(FileName, URL, METHOD, nameValuePairs, null);
	}

	/**
	 * REMOTE WILL DOWNLOAD A FILE TO THE LOCAL FILESYSTEM AND WAIT FOR IT
	 *
	 * @param FileName The absolute path of the filename to save (a cache file is used if empty)
	 * @param URL The absolute path to download
	 * @param METHOD Request method "POST" or "GET"; the request itself is always sent as POST
	 * @param nameValuePairs A map of key values to add as post fields
	 * @return String The file path to the saved file, or ERROR_TAG / STOPPED_TAG
	 */

	public String DownloadFile_Sync (String FileName, String URL, String METHOD, Map<String, String> nameValuePairs, Object tag) {

		// Unlike the async form, this returns STOPPED_TAG after deleting the files.
		if (stopDownloading) {
			DeleteFiles(FileName);
			return STOPPED_TAG;
		}

		if (Application.isDebugMode())
			Log.e(TAG, Strings.NullToEmpty(URL) + " ---> " + Threads.GetMethodStack(8,null, "DownloadFile_Sync"));

		localFilename = FileName;
		Url = URL;
		this.nameValuePairs = nameValuePairs;
		method = !Strings.NullToEmpty(METHOD).equalsIgnoreCase("POST") ? "GET" : "POST";
		this.tag = tag;

		if (Url == null || Url.trim().equals("")) {
			Log.e(TAG, "Url is not set");
			return ERROR_TAG;
		}

		// Set filename to default
		if (FileName == null || FileName.trim().equals(""))
			localFilename = LocalFiles.CacheDirectory + LocalFiles.FILES_PREFIX + LocalFiles.MD5Filename(String.valueOf(System.currentTimeMillis() + ((long) (Math.random() * 1000)))) + ".txt";

		DownloadProcessResult downloadProcessResult;

		Network.AllowNetworkOnMainThread();

		// Looper.prepare throws when the thread already has a Looper, and that case is ignored. On
		// any other thread it creates a Looper that never loops.
		try { Looper.prepare(); } catch (Exception e) {}

		try {

			// FileDownloadProcess already retries itself while retries <= thisSessionMaxRetries,
			// and the loop below goes on while retries <= MAX_RETRIES with the same counter. A
			// download that keeps failing therefore gets max(thisSessionMaxRetries, MAX_RETRIES) +
			// 1 tries. With both at 5 that is six tries, WAIT_FOR_RETRY apart, and the loop is
			// never entered.
			downloadProcessResult = FileDownloadProcess();

			// if failed and retries still not reached the max, wait for the timeout and then repeat
			while (!downloadProcessResult.success && retries <= MAX_RETRIES) {

				Thread.sleep(WAIT_FOR_RETRY);
				downloadProcessResult = FileDownloadProcess();

			}

			DismissDialog_Network();

			return downloadProcessResult.success ? downloadProcessResult.response : ERROR_TAG;

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

		return ERROR_TAG;

	}

	// These overloads reuse this instance's current method ("POST" until set) and, where none is
	// passed, its current nameValuePairs.
	public void GetServerResponse_Async (String url, Runnable runnable) {
		this.runnable = runnable;
		this.GetServerResponse_Async(url, null, null, method, nameValuePairs, this.tag);
	}

	public void GetServerResponse_Async (String url, Map<String,String> params, Handler.Callback callback) {
		this.callback = callback;
		this.GetServerResponse_Async(url, null, null, method, params, this.tag);
	}

	public void GetServerResponse_Async (String url, Map<String,String> params, Runnable runnable) {
		this.runnable = runnable;
		this.GetServerResponse_Async(url, null, null, method, params, this.tag);
	}

	/**
	 * REMOTE WILL SEND THE REQUEST ON A BACKGROUND THREAD AND PASS THE SERVER RESPONSE TO THE CALLER
	 *
	 * @param URL
	 * @param caller
	 * @param callback name of the method to call on the caller
	 */

	public void GetServerResponse_Async (String URL, Object caller, String callback) {
		this.GetServerResponse_Async(URL, caller, callback, method, nameValuePairs, this.tag);
	}

	/**
	 * REMOTE WILL SEND THE REQUEST ON A BACKGROUND THREAD AND PASS THE SERVER RESPONSE TO THE CALLER
	 *
	 * @param URL
	 * @param caller
	 * @param callback name of the method to call on the caller
	 * @param method String values: "POST" or "GET"; the request itself is always sent as POST
	 * @param nameValuePairs post fields
	 */

	public void GetServerResponse_Async (String URL, Object caller, String callback, String method, Map<String, String> nameValuePairs) {
		this.GetServerResponse_Async(URL, caller, callback, method, nameValuePairs, this.tag);
	}

	/**
	 * REMOTE WILL SEND THE REQUEST ON A BACKGROUND THREAD AND PASS THE SERVER RESPONSE TO THE CALLER
	 *
	 * @param URL
	 * @param caller
	 * @param callback name of the method to call on the caller
	 * @param method String values: "POST" or "GET"; the request itself is always sent as POST
	 * @param nameValuePairs post fields
	 * @param tag passed to the callback method if set
	 */

	public void GetServerResponse_Async (String URL, Object caller, String callback, String method, Map<String, String> nameValuePairs, Object tag) {

		// A stopped instance, like an empty URL below, returns without any callback.
		if (stopDownloading)
			return;

		if (Application.isDebugMode())
			Log.e(TAG, Strings.NullToEmpty(URL) + " ---> " + Threads.GetMethodStack(8,null, "GetServerResponse_Async"));

		this.Url = URL;
		this.caller = caller;
		this.callbackFunction = callback;
		this.method = !Strings.NullToEmpty(method).equalsIgnoreCase("POST") ? "GET" : "POST";
		this.nameValuePairs = nameValuePairs;
		this.tag = tag;

		if (Url == null || Url.trim().equals("")) {
			Log.e(TAG, "Url is not set");
			return;
		}

		executorService.submit(new StringDownloadThread());

	}

	/**
	 * REMOTE WILL SEND THE REQUEST AND WAIT FOR THE SERVER RESPONSE
	 *
	 * @param URL The url to download
	 * @return the response, or ERROR_TAG / STOPPED_TAG
	 */

	public String GetServerResponse_Sync (String URL) {
		return this.GetServerResponse_Sync(URL, method, nameValuePairs, this.tag);
	}

	/**
	 * REMOTE WILL SEND THE REQUEST AND WAIT FOR THE SERVER RESPONSE
	 *
	 * @param URL The url to download
	 * @param method "POST" or "GET"; the request itself is always sent as POST
	 * @param nameValuePairs post fields
	 * @return the response, or ERROR_TAG / STOPPED_TAG
	 */

	public String GetServerResponse_Sync (String URL, String method, Map<String, String> nameValuePairs) {
		return this.GetServerResponse_Sync(URL, method, nameValuePairs, this.tag);
	}

	/**
	 * REMOTE WILL SEND THE REQUEST AND WAIT FOR THE SERVER RESPONSE
	 *
	 * @param URL The url to download
	 * @param method "POST" or "GET"; the request itself is always sent as POST
	 * @param nameValuePairs post fields
	 * @return the response, or ERROR_TAG / STOPPED_TAG
	 */

	public String GetServerResponse_Sync (String URL, String method, Map<String, String> nameValuePairs, Object tag) {

		if (stopDownloading)
			return STOPPED_TAG;

		if (Application.isDebugMode())
			Log.e(TAG, Strings.NullToEmpty(URL) + " ---> " + Threads.GetMethodStack(8,null, "GetServerResponse_Sync"));

		Url = URL;
		this.method = !Strings.NullToEmpty(method).equalsIgnoreCase("POST") ? "GET" : "POST";
		this.nameValuePairs = nameValuePairs;
		this.tag = tag;

		if (Url == null || Url.trim().equals("")) {
			Log.e(TAG, "Url is not set");
			return ERROR_TAG;
		}

		DownloadProcessResult downloadProcessResult;

		Network.AllowNetworkOnMainThread();

		try { Looper.prepare(); } catch (Exception e) {}

		try {

			// Same counting as DownloadFile_Sync: max(thisSessionMaxRetries, MAX_RETRIES) + 1
			// tries when every try fails. The recursive tries inside StringDownloadProcess follow
			// each other with no pause; only the loop below waits WAIT_FOR_RETRY.
			downloadProcessResult = StringDownloadProcess();

			// if failed and retries still not reached the max, wait for the timeout and then repeat
			while (!downloadProcessResult.success && retries <= MAX_RETRIES) {

				Thread.sleep(WAIT_FOR_RETRY);
				downloadProcessResult = StringDownloadProcess();

			}

			DismissDialog_Network();

			return downloadProcessResult.success ? downloadProcessResult.response : ERROR_TAG;

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
			DismissDialog_Network();
			return ERROR_TAG;
		}

	}

	/**
	 * SENDS ERROR MESSAGE TO UI HANDLER FOR CLEANUP
	 */

	private void SendStopMessage () {

		Threads.PrepareLooper();

		// Delivers ERROR_TAG to the callbacks through UIhandler. If this instance is already
		// stopped, the handler returns at once and does no cleanup.
		Message msg = new Message();
		msg.obj = new DownloadProcessResult(false, ERROR_TAG);

		try {
			UIhandler.sendMessage(msg);
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

	}

	/**
	 * Returns a string array with the non-null field names of the map
	 * @param nameValuePairs
	 */

	public static String[] FieldNamesToArray (Map<String, String> nameValuePairs) {

		// Iterates a copy, so the removals empty only the copy and the caller's map is left
		// unchanged. Order follows HashMap iteration, which is unspecified. A null map throws from
		// the HashMap constructor.
		ArrayList<String> list = new ArrayList<String>();
		Iterator it = new HashMap<String, String>(nameValuePairs).entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry pair = (Map.Entry)it.next();
			if (pair.getKey() != null)
				list.add((String) pair.getKey());
			// Remove one by one to clean up
			it.remove();
		}

		return list.toArray(new String[0]);

	}

	/**
	 * Build the form body from the name value pairs
	 * @param nameValuePairs
	 */

	private static FormBody BuildFormBody (Map<String, String> nameValuePairs, boolean dontEncodeParams, String [] namevaluepairs_encode_exceptions) {

		try {

			// There are three encoding modes. With dontEncodeParams, keys and values go in as
			// given, already encoded. With encode exceptions, keys go in unencoded and values are
			// URL-encoded unless their key is listed. Otherwise both are URL-encoded. addEncoded
			// keeps OkHttp from encoding them again; e.g. "a b&c" is sent as "a+b%26c".
			FormBody.Builder formBody = new FormBody.Builder();

			if (nameValuePairs != null) {

				// This is included only for debugging purposes
				StringBuilder BUILD_DATA_FOR_DEBUG = new StringBuilder();

				BUILD_DATA_FOR_DEBUG.append(" \nRequest parameters:\n");

				List namevaluepairs_encode_exceptions_array = null;

				if (namevaluepairs_encode_exceptions != null && namevaluepairs_encode_exceptions.length > 0) {
					namevaluepairs_encode_exceptions_array = new ArrayList<>(Arrays.asList(namevaluepairs_encode_exceptions));
				}

				Iterator it = new HashMap<String, String>(nameValuePairs).entrySet().iterator();

				while (it.hasNext()) {

					Map.Entry pair = (Map.Entry)it.next();

					// Pairs with a null key or value are logged and left out.
					if (pair.getKey() != null && pair.getValue() != null) {

						if (dontEncodeParams)
							formBody.addEncoded((String)pair.getKey(), (String)pair.getValue());
						else if (namevaluepairs_encode_exceptions_array != null)
							formBody.addEncoded((String)pair.getKey(), !namevaluepairs_encode_exceptions_array.contains(pair.getKey()) ? URLEncoder.encode((String)pair.getValue(), "UTF-8") : (String)pair.getValue());
						else
							formBody.addEncoded(URLEncoder.encode((String)pair.getKey(), "UTF-8"), URLEncoder.encode((String)pair.getValue(), "UTF-8"));

						// Debug purpose only
						if (Application.isDebugMode()) {
							// The debug text encodes keys but shows values raw.
							BUILD_DATA_FOR_DEBUG.append("  --> ");
							BUILD_DATA_FOR_DEBUG.append(URLEncoder.encode((String)pair.getKey(), "UTF-8"));
							BUILD_DATA_FOR_DEBUG.append(" = ");
							BUILD_DATA_FOR_DEBUG.append((String)pair.getValue());
							BUILD_DATA_FOR_DEBUG.append("\n");
						}

					} else
						Log.e(TAG, "BuildFormBody: --> Name value key or value is null (" + Strings.NullToEmpty((String)pair.getKey()) + " = " + Strings.NullToEmpty((String)pair.getValue()) + ")");

					// Remove one by one to clean up
					it.remove();

				}

				// Debug purpose only
				if (Application.isDebugMode()) {
					BUILD_DATA_FOR_DEBUG.append(" \n");
					Log.e(TAG, BUILD_DATA_FOR_DEBUG.toString());
				}

			}

			return formBody.build();

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
			// Any failure yields an empty form, and the request still goes out with it.
			return new FormBody.Builder().build();
		}

	}

	/**
	 * Build a GET query string ("?key=value&...") from the name value pairs
	 * @param nameValuePairs
	 */

	private static String BuildGetParams (Map<String, String> nameValuePairs, boolean dontEncodeParams, String [] namevaluepairs_encode_exceptions) {

		// Uses the same three encoding modes as BuildFormBody, joined as "?k=v&k2=v2"; e.g.
		// {a:"1", b:"x y"} gives "?a=1&b=x+y" in HashMap order. A null or empty map gives "".
		// Unlike BuildFormBody, null keys and values are not skipped. Unencoded, they print as
		// "null"; encoding one throws, which ends the loop and returns what was built so far.
		StringBuilder params = new StringBuilder();

		try {

			if (nameValuePairs != null) {

				List namevaluepairs_encode_exceptions_array = null;

				if (namevaluepairs_encode_exceptions != null && namevaluepairs_encode_exceptions.length > 0) {
					namevaluepairs_encode_exceptions_array = new ArrayList<>(Arrays.asList(namevaluepairs_encode_exceptions));
				}

				Iterator it = new HashMap<String, String>(nameValuePairs).entrySet().iterator();

				while (it.hasNext()) {

					Map.Entry pair = (Map.Entry)it.next();

					if (dontEncodeParams)
						params.append((params.toString().equals("") ? "" : "&") + pair.getKey() + "=" + (String) pair.getValue());
					else if (namevaluepairs_encode_exceptions_array != null)
						params.append((params.toString().equals("") ? "" : "&") + pair.getKey() + "=" + (!namevaluepairs_encode_exceptions_array.contains(pair.getKey()) ? URLEncoder.encode((String)pair.getValue(), "UTF-8") : (String)pair.getValue()));
					else
						params.append((params.toString().equals("") ? "" : "&") + URLEncoder.encode((String)pair.getKey(), "UTF-8") + "=" + URLEncoder.encode((String)pair.getValue(), "UTF-8"));

					// Remove one by one to clean up
					it.remove();

				}

			}

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

		return (params.length() == 0 ? "" : "?") + params.toString();

	}

	/**
	 * Build a multipart form body where the field named fileFieldName carries the file
	 *
	 * @param nameValuePairs
	 * @param fileFieldName
	 * @param file
	 */

	private static RequestBody BuildFormBodyWithFileUpload (Map<String, String> nameValuePairs, String fileFieldName, File file, final int [] progress, final Runnable runnable) {

		try {

			// The file part is added only when a field name is given and the file exists.
			// Otherwise only the fields are sent.
			MultipartBody.Builder builder = new MultipartBody.Builder();
			builder.setType(MultipartBody.FORM);

			// The file goes in its own part, in place of a field of the same name if there is one
			boolean with_file = !Strings.isEmptyOrNull(fileFieldName) && file != null && file.exists();

			if (nameValuePairs != null) {

				Iterator it = new HashMap<String, String>(nameValuePairs).entrySet().iterator();

				while (it.hasNext()) {

					Map.Entry pair = (Map.Entry)it.next();

					if (!with_file || !fileFieldName.equals(pair.getKey()))
						builder.addFormDataPart((String) pair.getKey(), (String) pair.getValue());

					// Remove one by one to clean up
					it.remove();

				}

			}

			// Without a known MIME type the file is sent as application/pdf. The progress body is
			// used as soon as progress or runnable is non-null, but it reports only when both are.
			if (with_file) {

				String mime_type = LocalFiles.GetMimeType(file.getAbsolutePath());
				String name = file.getName();

				if (Strings.isEmptyOrNull(mime_type))
					mime_type = "application/pdf";

				if (progress == null && runnable == null)
					builder.addFormDataPart(fileFieldName, name, RequestBody.create (MediaType.parse(mime_type), file));
				else
					builder.addFormDataPart(fileFieldName, name, RemoteProgressRequestBody(MediaType.parse(mime_type), file, progress, runnable));

			}

			return builder.build();

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
			return new MultipartBody.Builder().build();
		}

	}

	/**
	 * Build the name value pairs as a "key=value&..." string (used for the last request url)
	 * @param nameValuePairs
	 */

	private static String BuildRequestParameters (Map<String, String> nameValuePairs, boolean dontEncodeParams, String [] namevaluepairs_encode_exceptions) {

		// Only feeds last_request_url and the debug logs; nothing built here is sent. Uses the
		// same encoding modes as BuildFormBody, without its null filter.
		try {

			StringBuilder requestString = new StringBuilder();

			if (nameValuePairs != null) {

				List namevaluepairs_encode_exceptions_array = null;

				if (namevaluepairs_encode_exceptions != null && namevaluepairs_encode_exceptions.length > 0) {
					namevaluepairs_encode_exceptions_array = new ArrayList<>(Arrays.asList(namevaluepairs_encode_exceptions));
				}

				Iterator it = new HashMap<String, String>(nameValuePairs).entrySet().iterator();

				while (it.hasNext()) {

					Map.Entry pair = (Map.Entry)it.next();

					if (dontEncodeParams)
						requestString.append(((requestString.length() > 0) ? "&" : "") + pair.getKey() + "=" + (String)pair.getValue());
					else if (namevaluepairs_encode_exceptions_array != null)
						requestString.append(((requestString.length() > 0) ? "&" : "") + pair.getKey() + "=" + (!namevaluepairs_encode_exceptions_array.contains(pair.getKey()) ? URLEncoder.encode((String)pair.getValue(), "UTF-8") : (String)pair.getValue()));
					else
						requestString.append(((requestString.length() > 0) ? "&" : "") + URLEncoder.encode((String)pair.getKey(), "UTF-8") + "=" + URLEncoder.encode((String)pair.getValue(), "UTF-8"));

					// Clean up after each iteration
					it.remove();

				}

			}

			return requestString.toString();

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

		return "";

	}

	/**
	 * THIS METHOD USES RECURSION TO RETURN THE RESPONSE OF THE SERVER
	 */

	private DownloadProcessResult FileDownloadProcess () {

		// Each call is one try. The body is written to localFilename + ".downloading" and renamed
		// only when nothing failed, so a complete file appears only under the final name. On any
		// failure both files are removed. A retry recurses, WAIT_FOR_RETRY later, while retries <=
		// thisSessionMaxRetries, no stop was requested and the dialog was not cancelled.
		if (stopDownloading)
			return new DownloadProcessResult(false, localFilename);

		// Increase tries
		retries++;

		boolean error = false;

		File with_downloading_extension = null;
		File without_downloading_extension = null;
		okhttp3.Response response = null;
		BufferedSink sink = null;

		try {

			without_downloading_extension = new File(localFilename);

			// Delete old files if exists (esp. on re-download)
			without_downloading_extension.delete();

			// Delete the temporary download file too
			with_downloading_extension = new File(without_downloading_extension.getPath() + ".downloading");
			with_downloading_extension.delete();

			// ExtraGetParams are copied onto the URL on every try; the shared map itself is not
			// changed. The Accept-Encoding: identity header below stops OkHttp from adding gzip on
			// its own, so the file gets the body as the server sent it.
			String URL_with_get_params = GetUrlWithExtraGetParams(Url);

			// Build our Request
			Request request = new Request.Builder()
					.url(URL_with_get_params)
					.addHeader("connection", "close")
					.addHeader("Accept-Encoding", "identity")
					.post(BuildFormBody(nameValuePairs, dontEncodeParams, namevaluepairs_encode_exceptions))
					.build();

			// Without session cookies, each try builds a new client, which also resets the
			// process-wide default CookieHandler. The per-try copy connects within
			// thisRequestConnectionTimeout and reads within twice that, 12000 ms and 24000 ms with
			// defaults. OkHttp's own retry is off, so only this code retries.
			OkHttpClient requestClient = thisUseSessionCookies ? client : GetClientWithoutSession();

			// Define our timeout
			requestClient = requestClient.newBuilder()
					.connectionPool(connectionPool)
					.connectTimeout(thisRequestConnectionTimeout, TimeUnit.MILLISECONDS)
					.readTimeout(thisRequestConnectionTimeout * 2, TimeUnit.MILLISECONDS)
					.retryOnConnectionFailure(false)
					.build();

			// A stop request marks this try as failed, the download itself goes on
			error = stopDownloading;

			last_request_url = URL_with_get_params + "?" + BuildRequestParameters(nameValuePairs, dontEncodeParams, namevaluepairs_encode_exceptions);

			if (Application.isDebugMode())
				Log.e(TAG, "Request: " + last_request_url);

			// Execute our job
			response = requestClient.newCall(request).execute();

			if (stopDownloading || !response.isSuccessful())
				error = true;

			// A non-2xx body is still written out. The file is then discarded because error is
			// set.
			sink = Okio.buffer(Okio.sink(with_downloading_extension));

			if (stopDownloading)
				error = true;

			sink.writeAll(response.body().source());

			sink.close();

			// Rename to default extension to store to cache
			if (!stopDownloading)
				with_downloading_extension.renameTo(without_downloading_extension);
			else
				error = true;

		} catch (Exception e) {

			ErrorHandler.PrintError(e);

			error = true;

		}

		// Close response
		try {

			if (sink != null) {

				try {
					sink.close();
				} catch (Exception e) {}

			}

			if (response != null) {

				try {
					response.body().close();
				} catch (Exception e) {}

			}

			// After a successful rename the .downloading file no longer exists and this delete
			// does nothing. After a failure it removes the partial file.
			if (with_downloading_extension != null) {
				try { with_downloading_extension.delete(); } catch (Exception e) {}
			}

		} catch (Exception e) {}

		// Cleanup response
		if (error && without_downloading_extension != null) {
			try {
				without_downloading_extension.delete();
			} catch (Exception e) {}
		}

		// if request failed wait for the timeout
		if (error && !dialogNetworkCancelClicked && retries <= thisSessionMaxRetries && !stopDownloading) {

			// Each retry adds a stack frame, at most thisSessionMaxRetries + 1 deep.
			try {
				Thread.sleep(WAIT_FOR_RETRY);
			} catch (Exception e) {
				Log.e(TAG, "Cannot sleep");
			}

			// Retry unless the dialog was cancelled
			if (!dialogNetworkCancelClicked)
				return FileDownloadProcess();

		}

		// The path is returned even on failure. UIhandler and DownloadFile_Sync turn a failed
		// result into ERROR_TAG.
		return new DownloadProcessResult(!error, localFilename);

	}

	/**
	 * THIS METHOD USES RECURSION TO RETURN THE RESPONSE OF THE SERVER
	 */

	private DownloadProcessResult StringDownloadProcess () {

		// Any response whose body can be read counts as success, HTTP error statuses included.
		// Only exceptions and stop requests count as failures. Failed tries recurse at once,
		// without WAIT_FOR_RETRY, while retries <= thisSessionMaxRetries.
		if (stopDownloading)
			return new DownloadProcessResult(false, ERROR_TAG);

		retries++;

		okhttp3.Response response = null;

		try {

			// The fallback token stays stored on this instance for later requests.
			if (Strings.isEmptyOrNull(ACCESS_TOKEN))
				ACCESS_TOKEN = DEFAULT_X_ACCCESS_TOKEN;

			// X-Access-Token is always sent, URL-encoded, and is empty when no token is set.
			String URL_with_get_params = GetUrlWithExtraGetParams(Url);

			// Build our Request
			Request request = new Request.Builder()
					.addHeader("connection", "close")
					.addHeader("Accept-Encoding", "identity")
					.addHeader("X-Access-Token", URLEncoder.encode(Strings.NullToEmpty(ACCESS_TOKEN), "UTF-8"))
					.url(URL_with_get_params)
					.post(BuildFormBody(nameValuePairs, dontEncodeParams, namevaluepairs_encode_exceptions))
					.build();

			// Same client and timeout rules as FileDownloadProcess.
			OkHttpClient requestClient = thisUseSessionCookies ? client : GetClientWithoutSession();

			// Define our timeout
			requestClient = requestClient.newBuilder()
					.connectionPool(connectionPool)
					.connectTimeout(thisRequestConnectionTimeout, TimeUnit.MILLISECONDS)
					.readTimeout(thisRequestConnectionTimeout * 2, TimeUnit.MILLISECONDS)
					.retryOnConnectionFailure(false)
					.build();

			last_request_url = URL_with_get_params + "?" + BuildRequestParameters(nameValuePairs, dontEncodeParams, namevaluepairs_encode_exceptions);

			if (Application.isDebugMode())
				Log.e(TAG, "Request: " + last_request_url);

			// Execute our job
			response = requestClient.newCall(request).execute();

			String responseBody = response.body().string();

			// A stop that arrives during the call discards the body and falls through to a retry.
			// There the stop check returns a failure.
			if (!stopDownloading)
				return new DownloadProcessResult(true, responseBody);

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

		// Close response
		try {
			if (response != null)
				response.body().close();
		} catch (Exception e) {}

		// Failed or stopped: retry while allowed
		if (retries <= thisSessionMaxRetries)
			return StringDownloadProcess();

		return new DownloadProcessResult(false, ERROR_TAG);

	}

	/**
	 * Appends the ExtraGetParams to the given URL
	 * @param URL
	 */

	public static String GetUrlWithExtraGetParams (String URL) {

		// Keys are appended raw and values URL-encoded. "?" starts the query unless the URL
		// already holds one; e.g. "/p?x=1" with {k:"a b"} gives "/p?x=1&k=a+b". Pairs with a null
		// key or value are skipped. A null URL throws from the StringBuilder constructor, outside
		// the try.
		StringBuilder sb = new StringBuilder(URL);

		try {

			if (ExtraGetParams != null && ExtraGetParams.size() > 0) {

				// Map all out custom GET params
				Iterator it = new HashMap<String, String>(ExtraGetParams).entrySet().iterator();

				while (it.hasNext()) {

					Map.Entry pair = (Map.Entry)it.next();

					if (pair.getKey() != null && pair.getValue() != null) {
						sb.append((!sb.toString().contains("?") ? "?" : "&") + (String)pair.getKey() + "=" + URLEncoder.encode((String)pair.getValue()));
						it.remove();
					}

				}

			}

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

		return sb.toString();

	}

	public static Map<String, String> GetDefaultNameValuePairs () {

		// A new map on each call, so callers may change it. ExtraPostParams go in last and
		// override any default with the same key.
		Map<String, String> nameValuePairs = new HashMap<String, String>();

		// APP UUID
		try {
			nameValuePairs.put("uuid", Application.UUID);
		} catch (Exception e) {}

		// OS
		try {
			nameValuePairs.put("os", "android");
		} catch (Exception e) {}

		// APP VERSION
		try {
			nameValuePairs.put("app_version", "" + Application.VERSION_INT);
		} catch (Exception e) {}

		// OS VERSION
		try {
			nameValuePairs.put("os_version", Build.VERSION.SDK_INT + "");
		} catch (Exception e) {}

		// Device model
		try {
			nameValuePairs.put("device_model", Build.DEVICE + " - " + Build.MODEL + " - " + Build.PRODUCT + " - " + Build.MANUFACTURER);
		} catch (Exception e) {}

		nameValuePairs.putAll(ExtraPostParams);

		return nameValuePairs;

	}

	/**
	 * Append the name values from a bundle to the name value pairs map
	 */

	public static void AddNameValuePairsFromBundle (Map<String, String> nameValuePairs, Bundle bundle) {

		if (nameValuePairs == null || bundle == null)
			return;

		// A null value in the bundle throws at toString, which stops the copy; keys already copied
		// stay.
		try {

			for (String key : bundle.keySet())
				nameValuePairs.put(key, bundle.get(key).toString());

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

	}

	/**
	 * Append the name values from a given URL String
	 * @param nameValuePairs
	 * @param url
	 */

	public static void AddNameValuePairsFromString (Map<String, String> nameValuePairs, String url) {

		if (nameValuePairs == null || Strings.isEmptyOrNull(url))
			return;

		try {

			// Splits on & and = without URL-decoding. E.g. "a=1&b&=x&c=2=3" adds a:"1" and b:"",
			// skips "=x" for its empty key, and adds c:"2". A leading "?" stays part of the first
			// key.
			String [] parts = url.split("&");

			for (String s : parts) {

				String [] sub = s.split("=");

				if (sub.length > 0 && !Strings.isEmptyOrNull(sub[0]))
					nameValuePairs.put(sub[0], sub.length > 1 ? sub[1] : "");

			}

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

	}

	/**
	 * Builds an url key=value string from a given name value pair map
	 * @param nameValuePairs
	 */

	public static String BuildUrlFromNameValuePair (Map<String, String> nameValuePairs) {

		try {

			// Encodes keys and values and joins them with &, with no leading "?". Only
			// UnsupportedEncodingException is caught, so a null key or value makes URLEncoder
			// throw out of this method.
			if (nameValuePairs == null || nameValuePairs.size() == 0)
				return "";

			String url = "";
			Iterator it = new HashMap<String, String>(nameValuePairs).entrySet().iterator();

			while (it.hasNext()) {

				Map.Entry pair = (Map.Entry)it.next();

				url += (url.length() == 0 ? "" : "&") + URLEncoder.encode((String)pair.getKey(), "UTF-8") + "=" + URLEncoder.encode((String)pair.getValue(), "UTF-8");

				// Remove one by one to clean up
				it.remove();

			}

			return url;

		} catch (UnsupportedEncodingException e) {
			ErrorHandler.PrintError(e);
			return "";
		}

	}

	// Returns null when the file cannot be opened. The caller owns the stream and must close it.
	public static InputStream ConvertFilenameToInputStream (String filename) {

		try {
			// Input stream
			return new BufferedInputStream(new FileInputStream(new File(filename)));
		} catch (Exception e) {
			return null;
		}

	}

	public static InputStream ConvertResponseToInputStream (String response) {

		// StandardCharsets needs KitKat, API 19. Older versions and a null response give null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				// Input stream
				return new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				return null;
			}
		}

		return null;

	}

	public static void LogErrorTag () {

		Log.e(TAG, "Downloader answered with error tag");

	}

	public static String DefaultGetParams () {
		return Remote.BuildUrlFromNameValuePair(Remote.GetDefaultNameValuePairs());
	}

	// Limits the recursive retries of this instance. The Sync methods still loop up to MAX_RETRIES
	// as well.
	public Remote SetMaxRetriesForThisSession (int max_retries) {
		this.thisSessionMaxRetries = max_retries;
		return this;
	}

	// In milliseconds. It becomes the connect timeout, and twice it the read timeout, e.g. 5000
	// gives 10000 ms to read.
	public Remote timeoutForThisRequest (int _delay_timeout) {
		this.thisRequestConnectionTimeout = _delay_timeout;
		return this;
	}

	/**
	 * Dismiss any existent dialog
	 */

	private static void DismissDialog_Network () {

		// Also clears the cancel flag, so a cancel from the dialog affects only the request that
		// was running. The dismiss listener sets dialogNetwork to null.
		if (dialogNetwork != null)
			dialogNetwork.dismiss();

		dialogNetworkCancelClicked = false;

	}

	public static boolean isNetworkAvailable () {

		ConnectivityManager connectivityManager = (ConnectivityManager) Application.context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager == null)
			return false;

		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		// Only says an active network is connected, not that a server can be reached.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();

	}

	/**
	 * STOPS ALL DOWNLOAD PROCESSES
	 */

	public static void StopAllDownloads () {

		try {

			// Walks backwards so that each removal leaves the indices still to visit unchanged.
			for (int i=downloaders.size()-1; i>=0; i--) {
				Remote t = downloaders.get(i);
				if (t != null)
					t.StopDownloading();
				downloaders.remove(i);
			}

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

		downloaders.clear();

		System.gc();

		// The flag stops static calls already in their retry loops at their next check. Each
		// static method clears it on entry, so calls made afterwards run normally.
		stopDownloading_static = true;

	}

	@Override
	protected void finalize() throws Throwable {

		RemoveDownloader();

		System.gc();

		super.finalize();

	}

	/**
	 * Sets the per-instance extra headers flag.
	 *
	 * @param useHeaders
	 */

	public Remote SetUseHeadersForThisSession (boolean useHeaders) {
		this.thisUseExtraHeaders = useHeaders;
		return this;
	}

	/**
	 * Sets the per-instance default name value pairs flag.
	 *
	 * @param _default
	 */

	public Remote SetUseDefaultNameValuePairsForThisSession (boolean _default) {
		this.thisUseDefaultNameValuePairs = _default;
		return this;
	}

	/**
	 * Sets the name value pair keys whose values must not be encoded
	 *
	 * @param dataToNotEncode
	 */

	public Remote SetNameValuePairsEncodeExceptions (String [] dataToNotEncode) {
		this.namevaluepairs_encode_exceptions = dataToNotEncode;
		return this;
	}

	/**
	 * REMOTE WILL SEND THE REQUEST AND USE THE DEFAULT POST PARAMS OF THE APP
	 *
	 * @param url
	 */

	public static String GetRemoteData (String url) {
		return GetRemoteData(url, null);
	}

	/**
	 * REMOTE WILL SEND THE REQUEST; IF params IS NULL THE DEFAULT POST PARAMS OF THE APP ARE USED
	 *
	 * @param url
	 * @param params
	 */

	public static String GetRemoteData (String url, Map<String, String> params) {
		return GetRemoteData(url, params, DEFAULT_X_ACCCESS_TOKEN);
	}

	/**
	 * REMOTE WILL SEND THE REQUEST; IF params IS NULL THE DEFAULT POST PARAMS OF THE APP ARE USED
	 *
	 * @param url
	 * @param params
	 * @param access_token
	 */

	public static String GetRemoteData (String url, Map<String, String> params, String access_token) {
		return GetRemoteData(url, params, access_token, null);
	}

	/**
	 * REMOTE WILL SEND THE REQUEST
	 *
	 * If params is null the default parameters are sent, which are
	 *	 - os = android
	 *	 - app_version = Application.VERSION_INT
	 *	 - os_version = Build.VERSION.SDK_INT
	 *	 - device_model = Build.DEVICE + " - " + Build.MODEL + " - " + Build.PRODUCT + " - " + Build.MANUFACTURER
	 *	 - uuid = Application.UUID
	 *	 plus the ExtraPostParams
	 *
	 * The param key values are url encoded as post parameters to the URL you set,
	 * except the keys listed in dataToNotEncode
	 *
	 * @param url
	 * @param params
	 * @param access_token
	 */

	public static String GetRemoteData (String url, Map<String, String> params, String access_token, String [] dataToNotEncode) {
		return GetRemoteData(url, params, access_token, dataToNotEncode, false);
	}

	/**
	 *
	 * @param url
	 * @param params
	 * @param access_token
	 * @param dataToNotEncode
	 * @param use_get send the params as a GET query string instead of a POST form body
	 */

	public static String GetRemoteData (String url, Map<String, String> params, String access_token, String [] dataToNotEncode, boolean use_get) {
		return GetRemoteData(url, params, access_token, dataToNotEncode, use_get, true);
	}

	public static String GetRemoteData (String url, Map<String, String> params, String access_token, String [] dataToNotEncode, boolean use_get, boolean thisUseSessionCookies) {

		if (Application.isDebugMode())
			Log.e(TAG, Strings.NullToEmpty(url) + " ---> " + Threads.GetMethodStack(8,null, "GetRemoteData"));

		StrictMode.setThreadPolicy(policy);

		stopDownloading_static = false;

		try {
			// Thread.interrupted() also clears the interrupt flag, so after a STOPPED_TAG return
			// the thread is no longer marked as interrupted.
			if (Thread.interrupted())
				return STOPPED_TAG;
		} catch (Exception e) {}

		try {

			// A null map sends the default fields; an empty map sends no fields.
			if (params == null)
				params = Remote.GetDefaultNameValuePairs();

			// Build our Request
			Request.Builder requestBuilder = new Request.Builder();

			if (Application.isDebugMode())
				Log.e(TAG, "Request: " + url);

			if (use_get)
				requestBuilder.url(url + BuildGetParams(params, false, dataToNotEncode)).get();
			else
				requestBuilder.url(url).post(BuildFormBody(params, false, dataToNotEncode));

			requestBuilder.addHeader("connection", "close")
					.addHeader("Accept-Encoding", "identity");

			// Append access token
			if (!Strings.isEmptyOrNull(access_token))
				requestBuilder.addHeader("X-Access-Token", URLEncoder.encode(access_token, "UTF-8"));

			// Headers are set from the default project variable
			if (extraHeaders != null && extraHeaders.length > 0) {

				// Entries must be "Name:Value". Only the text up to the second colon is kept, so
				// "X-A:b:c" sends X-A with the value "b".
				for (String s : extraHeaders) {

					if (!Strings.isEmptyOrNull(s) && s.contains(":"))
						requestBuilder.addHeader(s.split(":")[0], s.split(":")[1]);

				}

			}

			// Build request
			Request request = requestBuilder.build();

			boolean error;
			// At most MAX_RETRIES + 1 tries with no pause between them, six with defaults. Only
			// exceptions lead to a retry; any HTTP status with a readable body is returned as is.
			// The first try must connect within FIRST_CONNECTION_TIMEOUT and later ones within
			// CONNECTION_TIMEOUT. Reading may take twice CONNECTION_TIMEOUT, 24000 ms with
			// defaults.
			int retries = 0;

			while (retries <= MAX_RETRIES) {

				if (stopDownloading_static)
					return STOPPED_TAG;

				if (Thread.interrupted())
					return STOPPED_TAG;

				error = false;
				okhttp3.Response response = null;

				try {

					// Build our Request
					OkHttpClient requestClient = thisUseSessionCookies ? client : GetClientWithoutSession();

					// Define our timeout
					requestClient = requestClient.newBuilder()
							.connectionPool(connectionPool)
							.connectTimeout(retries == 0 ? FIRST_CONNECTION_TIMEOUT : CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
							.readTimeout(CONNECTION_TIMEOUT * 2, TimeUnit.MILLISECONDS)
							.retryOnConnectionFailure(false)
							.build();

					last_request_url = url + "?" + BuildRequestParameters(params, false, dataToNotEncode);

					// Execute our job
					response = requestClient.newCall(request).execute();

					String responseBody = response.body().string();

					// An interrupt during the call discards the body.
					if (Thread.interrupted())
						return STOPPED_TAG;

					if (Application.isDebugMode()) {
						Log.e(TAG, "Response JSON: " + responseBody);
						Log.e(TAG, "Response: " + url + " OK\n\n\n");
					}

					return responseBody;

				} catch (Exception e) {
					ErrorHandler.PrintError(e);
					error = true;
				}

				// Close response
				try {
					if (response != null)
						response.body().close();
				} catch (Exception e) {}

				// If any error then re-try
				if (error) {
					retries++;
				} else
					break;

			}

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

		return ERROR_TAG;

	}

	public static String GetRemoteData_Volley (String url) {
		return GetRemoteData_Volley(url, null);
	}

	public static String GetRemoteData_Volley (String url, Map<String, String> params) {
		return GetRemoteData_Volley(url, params, false);
	}

	/**
	 *
	 * @param url
	 * @param params
	 * @param use_get
	 */

	public static String GetRemoteData_Volley (String url, final Map<String, String> params, boolean use_get) {

		if (!Application.USE_VOLLEY) {
			Log.e(TAG, "Volley is not enabled. Set Application.USE_VOLLEY=true on application start");
			return ERROR_TAG;
		}

		if (volley_queue == null) {
			Log.e(TAG, "Volley is not initialized.");
			return ERROR_TAG;
		}

		if (Application.isDebugMode())
			Log.e(TAG, Strings.NullToEmpty(url) + " ---> " + Threads.GetMethodStack(8,null, "GetRemoteData_Volley"));

		StrictMode.setThreadPolicy(policy);

		stopDownloading_static = false;

		try {
			if (Thread.interrupted())
				return STOPPED_TAG;
		} catch (Exception e) {}

		try {

			// If params are not set then use default
			final Map<String, String> nameValuePairs = params == null ? Remote.GetDefaultNameValuePairs() : params;

			// Waits with no timeout for either listener. Volley delivers results on the main
			// thread by default, so calling this from the main thread would wait forever.
			final CountDownLatch await = new CountDownLatch(1);
			final Object [] response = new Object[1];

			StringRequest stringRequest = new StringRequest(use_get ? com.android.volley.Request.Method.GET : com.android.volley.Request.Method.POST, url,
					new com.android.volley.Response.Listener<String>() {

						@Override
						public void onResponse(String res) {

							response[0] = res;
							await.countDown();

						}

					},
					new com.android.volley.Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

							response[0] = error;
							await.countDown();

						}

					}

			) {

				// Volley sends getParams as a form body for POST only, so with use_get the fields
				// are not sent.
				@Override
				protected Map<String, String> getParams() {
					return nameValuePairs;
				}

			};

			// Add the request to the RequestQueue.
			volley_queue.add(stringRequest);

			try {

				await.await();

			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}

			if (response[0] instanceof VolleyError) {
				Log.e(TAG, response[0].toString());
				response[0] = ERROR_TAG;
			} else if (Application.isDebugMode()) {
				Log.e(TAG, "Response JSON: " + response[0].toString());
				Log.e(TAG, "Response: " + url + " OK\n\n\n");
			}

			return (String) response[0];

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

		return ERROR_TAG;

	}

	/**
	 * REMOTE WILL SEND THE REQUEST WITH THE GIVEN JSON AS BODY
	 *
	 * Parameters will be sent the way they have been given. Provide all parameters including the defaults
	 *
	 * @param url
	 * @param jsonBody
	 * @param params
	 * @param access_token
	 * @param dataToNotEncode
	 */

	public static String GetRemoteData_PostJsonBody (String url, String jsonBody, Map<String, String> params, String access_token, String [] dataToNotEncode) {
		return GetRemoteData_PostJsonBody(url, jsonBody, params, access_token, dataToNotEncode, true);
	}

	public static String GetRemoteData_PostJsonBody (String url, String jsonBody, Map<String, String> params, String access_token, String [] dataToNotEncode, boolean thisUseSessionCookies) {

		if (Application.isDebugMode())
			Log.e(TAG, Strings.NullToEmpty(url) + " ---> " + Threads.GetMethodStack(8,null, "GetRemoteData_PostJsonBody"));

		StrictMode.setThreadPolicy(policy);

		stopDownloading_static = false;

		try {
			if (Thread.interrupted())
				return STOPPED_TAG;
		} catch (Exception e) {}

		try {

			// Build our Request
			Request.Builder requestBuilder = new Request.Builder();

			// Replaced below: the later url() and post() calls override these, so the body is the
			// JSON and the fields travel as a query string. params may be null, in which case both
			// builders add nothing.
			requestBuilder.url(url).post(BuildFormBody(params, false, dataToNotEncode));

			requestBuilder.addHeader("connection", "close")
					.addHeader("Accept-Encoding", "identity");

			// Append access token
			if (!Strings.isEmptyOrNull(access_token))
				requestBuilder.addHeader("X-Access-Token", URLEncoder.encode(access_token, "UTF-8"));

			// Headers are set from the default project variable
			if (extraHeaders != null && extraHeaders.length > 0) {

				for (String s : extraHeaders) {

					if (!Strings.isEmptyOrNull(s) && s.contains(":"))
						requestBuilder.addHeader(s.split(":")[0], s.split(":")[1]);

				}

			}

			RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody);

			// Build request
			Request request = requestBuilder.url(url + BuildGetParams(params, false, dataToNotEncode)).post(body).build();

			boolean error;
			// Same retry rules as GetRemoteData: MAX_RETRIES + 1 tries with no pause, and any
			// readable response is returned.
			int retries = 0;

			while (retries <= MAX_RETRIES) {

				if (stopDownloading_static)
					return STOPPED_TAG;

				if (Thread.interrupted())
					return STOPPED_TAG;

				error = false;

				try {

					// Build our Request
					OkHttpClient requestClient = thisUseSessionCookies ? client : GetClientWithoutSession();

					// Define our timeout
					requestClient = requestClient.newBuilder()
							.connectionPool(connectionPool)
							.connectTimeout(retries == 0 ? FIRST_CONNECTION_TIMEOUT : CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
							.readTimeout(CONNECTION_TIMEOUT * 2, TimeUnit.MILLISECONDS)
							.retryOnConnectionFailure(false)
							.build();

					last_request_url = url + "?" + BuildRequestParameters(params, false, dataToNotEncode);

					// Execute our job
					okhttp3.Response response = requestClient.newCall(request).execute();

					String responseBody = response.body().string();

					if (Thread.interrupted())
						return STOPPED_TAG;

					return responseBody;

				} catch (Exception e) {
					ErrorHandler.PrintError(e);
					error = true;
				}

				// If any error then re-try
				if (error) {
					retries++;
				} else
					break;

			}

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

		return ERROR_TAG;

	}

	/**
	 * DOWNLOAD A FILE FROM THE GIVEN URL
	 *
	 * @param URL
	 * @param LocalFile
	 */

	public static boolean DownloadFile (String URL, File LocalFile)  {
		return DownloadFile(URL, LocalFile, (Map<String, String>) null);
	}

	/**
	 * DOWNLOAD A FILE FROM THE GIVEN URL
	 *
	 * @param URL
	 * @param LocalFile
	 * @param access_token
	 */

	public static boolean DownloadFile (String URL, File LocalFile, String access_token)  {
		return DownloadFile(URL, LocalFile, access_token, FILE_DOWNLOAD_TIMEOUT);
	}

	/**
	 * DOWNLOAD A FILE FROM THE GIVEN URL
	 *
	 * @param URL
	 * @param LocalFile
	 * @param access_token
	 * @param read_timeout
	 */

	public static boolean DownloadFile (String URL, File LocalFile, String access_token, int read_timeout)  {
		return DownloadFile(URL, LocalFile, null, access_token, read_timeout);
	}

	/**
	 * DOWNLOAD A FILE FROM THE GIVEN URL
	 *
	 * @param URL
	 * @param LocalFile
	 * @param nameValuePairs
	 */

	public static boolean DownloadFile (String URL, File LocalFile, Map<String, String> nameValuePairs)  {
		return DownloadFile(URL, LocalFile, nameValuePairs, null);
	}

	/**
	 * DOWNLOAD A FILE FROM THE GIVEN URL
	 *
	 * @param URL
	 * @param LocalFile
	 * @param nameValuePairs
	 * @param access_token
	 */

	public static boolean DownloadFile (String URL, File LocalFile, Map<String, String> nameValuePairs, String access_token) {
		return DownloadFile(URL, LocalFile, nameValuePairs, access_token, FILE_DOWNLOAD_TIMEOUT);
	}

	/**
	 * DOWNLOAD A FILE FROM THE GIVEN URL
	 *
	 * @param URL
	 * @param LocalFile
	 * @param nameValuePairs
	 * @param access_token
	 * @param read_timeout
	 */

	public static boolean DownloadFile (String URL, File LocalFile, Map<String, String> nameValuePairs, String access_token, int read_timeout) {
		return DownloadFile(URL, LocalFile, nameValuePairs, access_token, read_timeout, null);
	}

	/**
	 * DOWNLOAD A FILE FROM THE GIVEN URL
	 *
	 * @param URL
	 * @param LocalFile
	 * @param nameValuePairs
	 * @param access_token
	 * @param read_timeout
	 * @param data_to_not_encode
	 */

	public static boolean DownloadFile (String URL, File LocalFile, Map<String, String> nameValuePairs, String access_token, int read_timeout, String [] data_to_not_encode)  {
		return DownloadFile(URL, LocalFile, nameValuePairs, access_token, read_timeout, data_to_not_encode, true);
	}

	/**
	 * DOWNLOAD A FILE FROM THE GIVEN URL
	 *
	 * @param URL
	 * @param LocalFile
	 * @param nameValuePairs
	 * @param access_token
	 * @param read_timeout
	 * @param data_to_not_encode
	 * @param thisUseSessionCookies
	 */

	public static boolean DownloadFile (String URL, File LocalFile, Map<String, String> nameValuePairs, String access_token, int read_timeout, String [] data_to_not_encode, boolean thisUseSessionCookies)  {

		if (LocalFile == null)
			return false;

		if (Application.isDebugMode())
			Log.e(TAG, Strings.NullToEmpty(URL) + " ---> " + Threads.GetMethodStack(8,null, "DownloadFile"));

		StrictMode.setThreadPolicy(policy);

		stopDownloading_static = false;

		try {
			if (Thread.interrupted())
				return false;
		} catch (Exception e) {}

		try {

			// A null map is sent as an empty form.
			if (nameValuePairs == null)
				nameValuePairs = new HashMap<String, String>();

			// Build our Request
			Request.Builder builder = new Request.Builder()
					.url(URL)
					.post(BuildFormBody(nameValuePairs, false, data_to_not_encode));

			// An empty token falls back to DEFAULT_X_ACCCESS_TOKEN, and no header is sent when
			// both are empty.
			if (Strings.isEmptyOrNull(access_token))
				access_token = DEFAULT_X_ACCCESS_TOKEN;

			// Append access token
			if (!Strings.isEmptyOrNull(access_token))
				builder.addHeader("X-Access-Token", URLEncoder.encode(access_token, "UTF-8"));

			// Build request
			Request request = builder.build();

			boolean error;
			// MAX_RETRIES + 1 tries with no pause. Unlike the string methods, a non-2xx status
			// counts as a failure and is retried. With FILE_DOWNLOAD_TIMEOUT the connect timeout
			// is 120000 ms and the read timeout 240000 ms.
			int retries = 0;

			while (retries <= MAX_RETRIES) {

				if (stopDownloading_static)
					return false;

				if (Thread.interrupted())
					return false;

				error = false;

				try {

					// Build our Request
					OkHttpClient requestClient = thisUseSessionCookies ? client : GetClientWithoutSession();

					// Define our timeout
					requestClient = requestClient.newBuilder()
							.connectionPool(connectionPool)
							.connectTimeout(read_timeout, TimeUnit.MILLISECONDS)
							.readTimeout(read_timeout * 2, TimeUnit.MILLISECONDS)
							.retryOnConnectionFailure(false)
							.build();

					last_request_url = URL + "?" + BuildRequestParameters(nameValuePairs, false, data_to_not_encode);

					if (Application.isDebugMode())
						Log.e(TAG, "Request: " + last_request_url);

					// Execute our job
					okhttp3.Response response = requestClient.newCall(request).execute();

					if (!response.isSuccessful()) {
						response.close();
						throw new Exception("HTTP " + response.code() + " for " + URL);
					}

					// The file is written in place, with no temporary name, after the old one is
					// deleted.
					LocalFile.delete();

					BufferedSink sink = Okio.buffer(Okio.sink(LocalFile));
					sink.writeAll(response.body().source());
					sink.close();

					if (Thread.interrupted())
						return false;

					return true;

				} catch (Exception e) {
					ErrorHandler.PrintError(e);
					error = true;
				}

				// If any error then re-try
				if (error) {
					retries++;
				} else
					break;

			}

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

		return false;

	}

	/**
	 * DOWNLOAD A FILE FROM THE GIVEN URL (SIMPLE WITHOUT POST REQUEST)
	 *
	 * @param URL
	 * @param LocalFile
	 */

	public static boolean DownloadFile_Simple (String URL, File LocalFile)  {
		return DownloadFile_Simple(URL, LocalFile, null, null);
	}

	/**
	 * DOWNLOAD A FILE FROM THE GIVEN URL (SIMPLE WITHOUT POST REQUEST)
	 *
	 * @param URL
	 * @param LocalFile
	 * @param callback receives the bytes downloaded so far
	 */

	public static boolean DownloadFile_Simple (String URL, File LocalFile, Handler.Callback callback)  {
		return DownloadFile_Simple(URL, LocalFile, callback, null);
	}

	/**
	 * DOWNLOAD A FILE FROM THE GIVEN URL (SIMPLE WITHOUT POST REQUEST)
	 *
	 * @param URL
	 * @param LocalFile
	 * @param jobEvents
	 */

	public static boolean DownloadFile_Simple (String URL, File LocalFile, JobEvents jobEvents)  {
		return DownloadFile_Simple(URL, LocalFile, null, jobEvents);
	}

	/**
	 * DOWNLOAD A FILE FROM THE GIVEN URL (SIMPLE WITHOUT POST REQUEST)
	 *
	 * @param URL
	 * @param LocalFile
	 * @param callback receives the bytes downloaded so far
	 * @param job
	 */

	public static boolean DownloadFile_Simple (String URL, File LocalFile, Handler.Callback callback, JobEvents job)  {

		if (Application.isDebugMode())
			Log.e(TAG, Strings.NullToEmpty(URL) + " ---> " + Threads.GetMethodStack(8,null, "DownloadFile_Simple"));

		int count;
		// One Message is reused for every progress call. msg.obj holds the Long byte total, and
		// the callback runs on this thread.
		Message msg = new Message();

		boolean error = false;

		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;

		try {

			URL url = new URL(URL);
			// A plain GET with HttpURLConnection defaults and no retries. An HTTP error status
			// makes getInputStream throw, which counts as a failure.
			connection = (HttpURLConnection) url.openConnection();

			// Timeouts
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);

			// Input stream to read file - with 8k buffer
			input = new BufferedInputStream(connection.getInputStream());

			// Length of file
			long length = connection.getContentLength();

			// length is -1 when the server sends no Content-Length, and it is passed on as such.
			if (job != null)
				job.JobStarted(URL, 1, length);

			// Output stream to write file
			output = new FileOutputStream(LocalFile);

			// Reads in chunks of up to 1024 bytes, so the callbacks fire about once per KB, about
			// 1024 times for a 1 MB file.
			byte data[] = new byte[1024];

			long total = 0;

			while ((count = input.read(data)) > 0) {

				total += count;

				// Writing data to file
				output.write(data, 0, count);

				// Sending loaded bytes
				msg.obj = total;

				if (callback != null)
					callback.handleMessage(msg);

				if (job != null)
					job.JobProgress(URL, total, length);

			}

			// flushing output
			output.flush();

			// closing streams
			output.close();
			input.close();
			connection.disconnect();

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
			error = true;
		}

		// Clean up
		try { if (output != null) output.close(); } catch (Exception e) {}
		try { if (input != null) input.close(); } catch (Exception e) {}
		try { if (connection != null) connection.disconnect(); } catch (Exception e) {}

		// A failed download removes the partial file. JobEnded runs in either case.
		if (error) {
			try {
				LocalFile.delete();
			} catch (Exception e) {}
		}

		if (job != null)
			job.JobEnded(URL, 1, !error);

		return !error;

	}

	public static String UploadFile (String url, Map<String, String> params, String fileFieldName, File file) {
		return UploadFile(url, params, fileFieldName, file,  null);
	}

	public static String UploadFile (String url, Map<String, String> params, String fileFieldName, File file, String access_token) {
		return UploadFile(url, params, fileFieldName, file,  access_token, CONNECTION_TIMEOUT);
	}

	public static String UploadFile (String url, Map<String, String> params, String fileFieldName, File file, String access_token, int timeout) {
		return UploadFile(url, params, fileFieldName, file,  access_token, timeout, null, null);
	}

	/**
	 *
	 * @param url
	 * @param params
	 * @param fileFieldName
	 * @param file
	 * @param access_token
	 * @param timeout
	 * @param progress receives the upload percentage in progress[0]
	 * @param runnable run on the UI thread on each progress update
	 */

	public static String UploadFile (String url, Map<String, String> params, String fileFieldName, File file, String access_token, int timeout, final int [] progress, final Runnable runnable) {
		return UploadFile(url, params, fileFieldName, file,  access_token, timeout, progress, runnable, true);
	}

	/**
	 *
	 * @param url
	 * @param params
	 * @param fileFieldName
	 * @param file
	 * @param access_token
	 * @param timeout
	 * @param progress receives the upload percentage in progress[0]
	 * @param runnable run on the UI thread on each progress update
	 * @param thisUseSessionCookies
	 */

	public static String UploadFile (String url, Map<String, String> params, String fileFieldName, File file, String access_token, int timeout, final int [] progress, final Runnable runnable, boolean thisUseSessionCookies) {

		if (Application.isDebugMode())
			Log.e(TAG, Strings.NullToEmpty(url) + " ---> " + Threads.GetMethodStack(8,null, "UploadFile"));

		StrictMode.setThreadPolicy(policy);

		stopDownloading_static = false;

		try {
			if (Thread.interrupted())
				return STOPPED_TAG;
		} catch (Exception e) {}

		// A null map sends the default fields. The body is built once and resent on each try, so a
		// progress body starts again from 0 on a retry.
		try {

			// If params is null then use default
			params = params == null ? GetDefaultNameValuePairs() : params;

			// Build our Request
			Request.Builder builder = new Request.Builder()
					.url(url)
					.post(BuildFormBodyWithFileUpload(params, fileFieldName, file, progress, runnable));

			builder.addHeader("connection", "close")
					.addHeader("Accept-Encoding", "identity");

			if (Strings.isEmptyOrNull(access_token))
				access_token = DEFAULT_X_ACCCESS_TOKEN;

			// Append access token
			if (!Strings.isEmptyOrNull(access_token))
				builder.addHeader("X-Access-Token", URLEncoder.encode(access_token, "UTF-8"));

			// Build request
			Request request = builder.build();

			boolean error;
			// MAX_RETRIES + 1 tries with no pause, and any readable response is returned, error
			// statuses included. With the default CONNECTION_TIMEOUT, the connect timeout is 12000
			// ms and the read timeout 24000 ms.
			int retries = 0;

			while (retries <= MAX_RETRIES) {

				if (stopDownloading_static)
					return STOPPED_TAG;

				if (Thread.interrupted())
					return STOPPED_TAG;

				error = false;
				okhttp3.Response response = null;

				try {

					// Build our Request
					OkHttpClient requestClient = thisUseSessionCookies ? client : GetClientWithoutSession();

					// Define our timeout
					requestClient = requestClient.newBuilder()
							.connectionPool(connectionPool)
							.connectTimeout(timeout, TimeUnit.MILLISECONDS)
							.readTimeout(timeout * 2, TimeUnit.MILLISECONDS)
							.retryOnConnectionFailure(false)
							.build();

					last_request_url = url + "?" + BuildRequestParameters(params, false, null);

					// Execute our job
					response = requestClient.newCall(request).execute();

					String responseBody = response.body().string();

					if (Thread.interrupted())
						return STOPPED_TAG;

					return responseBody;

				} catch (Exception e) {
					ErrorHandler.PrintError(e);
					error = true;
				}

				// If any error then re-try
				if (error) {
					retries++;
				} else
					break;

			}

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

		return ERROR_TAG;

	}

	/**
	 * Request body that reports the upload progress
	 *
	 * @param contentType
	 * @param file
	 */

	private static RequestBody RemoteProgressRequestBody (final MediaType contentType, final File file, final int [] progress, final Runnable runnable) {

		return new RequestBody() {

			@Override
			public MediaType contentType() {
				return contentType;
			}

			@Override
			public long contentLength() {
				// Must match the bytes writeTo sends; it is the file length at the time of the
				// call.
				return file.length();
			}

			@Override
			public void writeTo(BufferedSink sink) {

				try {

					Source source = Okio.source(file);
					Buffer buf = new Buffer();

					long totalLength = contentLength();
					long readCount;
					long totalRead = 0;

					// Reads up to 2048 bytes per chunk and posts the runnable to the UI thread
					// after each one, so a 1 MB file posts about 512 updates.
					while ((readCount = source.read(buf, 2048)) != -1) {

						sink.write(buf, readCount);
						totalRead += readCount;

						if (progress != null && runnable != null) {

							// A truncated percentage, e.g. 2048 of 10000 bytes gives 20. An empty
							// file writes nothing, so no progress is reported; the 1 only guards
							// the division.
							progress[0] = (int)((float)totalRead/(totalLength == 0 ? 1 : totalLength) * 100);

							// On UI update
							Threads.RunOnUI(runnable);

						}

					}

				} catch (Exception e) {
					ErrorHandler.PrintError(e);
				}

			}

		};

	}

	/**
	 * Show the network communication dialog with no text
	 */

	private static void showNetworkCommunicationDialog () {

		try {

			// Needs DIALOG_LAYOUT_ID, DIALOG_CANCEL_RESOURCE_ID and Application.current_activity
			// to be set, and must run on the UI thread. Any failure is logged and no dialog is
			// shown.
			LayoutInflater inflater = (LayoutInflater) Application.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final ViewGroup layout = (ViewGroup) inflater.inflate(Remote.DIALOG_LAYOUT_ID, null);

			// Dialog cancel clicked flag
			dialogNetworkCancelClicked = false;

			// Initialize dialog
			dialogNetwork = new Dialog(Application.current_activity, android.R.style.Theme_Translucent_NoTitleBar);
			dialogNetwork.setContentView(layout);

			dialogNetwork.setCancelable(true);
			dialogNetwork.show();

			// Cancel button listener
			dialogNetwork.findViewById(Remote.DIALOG_CANCEL_RESOURCE_ID).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {

						if (dialogNetwork != null && dialogNetwork.isShowing())
							dialogNetwork.dismiss();

						dialogNetwork = null;

						dialogNetworkCancelClicked = true;

						// Clears the flag again after CONNECTION_TIMEOUT + WAIT_FOR_RETRY + 100
						// ms, 13100 ms with defaults. Only retries that fall in that window are
						// suppressed.
						layout.postDelayed(new Runnable() {

							@Override
							public void run() {
								dialogNetworkCancelClicked = false;
							}

						}, Remote.CONNECTION_TIMEOUT + Remote.WAIT_FOR_RETRY + 100);

					} catch (Exception e) {
						ErrorHandler.PrintError(e);
					}

				}

			});

			// Clear the reference when the dialog is dismissed
			dialogNetwork.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					dialogNetwork = null;
				}

			});

			dialogNetwork.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					try {

						dialogNetwork = null;

						dialogNetworkCancelClicked = true;

						layout.postDelayed(new Runnable() {

							@Override
							public void run() {
								dialogNetworkCancelClicked = false;
							}

						}, Remote.CONNECTION_TIMEOUT + Remote.WAIT_FOR_RETRY + 100);

					} catch (Exception e) {
						ErrorHandler.PrintError(e);
					}

				}

			});

			Metrics.getDisplayMetrics();

			// Modify popup dimensions
			if (dialogNetwork.getWindow() == null)
				return;

			try {
				// 75% of the shorter screen side, e.g. 810 px when the shorter side is 1080 px.
				dialogNetwork.getWindow().setLayout((int)(Metrics.screenMinDimension * 0.75), WindowManager.LayoutParams.WRAP_CONTENT);
			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

	}

	/**
	 * Inner class used to send data to the UI handler easily
	 */

	private class DownloadProcessResult {

		public boolean success;
		public String response;

		public DownloadProcessResult (boolean success, String response) {
			this.success = success;
			this.response = response;
			RemoveDownloader();
		}

	}

	/**
	 * Removes this, stopped and null downloaders from the static array
	 */

	private void RemoveDownloader () {

		try {

			// Remove dead and same Remotes
			for (int i=downloaders.size()-1; i>=0; i--) {

				Remote t = downloaders.get(i);

				if (t == null || t.stopDownloading || t.equals(this))
					downloaders.remove(i);

			}

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

	}

	/**
	 * DELETES ALL FILES OF THE GIVEN FILENAME
	 *
	 * @param filename
	 */

	private static void DeleteFiles (String filename) {

		try {

			// Removes both the final file and its .downloading copy; an empty name does nothing.
			if (Strings.isEmptyOrNull(filename))
				return;

			File old = new File(filename);

			if (old.exists())
				old.delete();

			File old_downloading = new File(filename + ".downloading");

			if (old_downloading.exists())
				old_downloading.delete();


		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

	}

	private class FileDownloadThread extends Thread {

		@Override
		public void run() {

			try {

				// A stop before the pool runs this sends no message, so no callback and no cleanup
				// happen.
				if (stopDownloading)
					return;

				// Prepare my looper!
				try { Looper.prepare(); } catch (Exception e) {}

				Message msg = new Message();
				msg.obj = FileDownloadProcess();

				DismissDialog_Network();

				UIhandler.sendMessage(msg);

			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}

		}

	}

	private class StringDownloadThread extends Thread {

		@Override
		public void run() {

			Message msg = new Message();

			try {

				if (stopDownloading)
					return;

				try { Looper.prepare(); } catch (Exception e) {}

				msg.obj = StringDownloadProcess();

				DismissDialog_Network();

				UIhandler.sendMessage(msg);

			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}

		}

	}

	public static String AnonymizeUrl (String url) {

		// Round-robin over anonymous_proxies, so calls use 0, 1, 2, 0 and so on. The URL is
		// appended without encoding, and a null URL yields the bare prefix.
		proxy_counter++;

		if (proxy_counter >= anonymous_proxies.length)
			proxy_counter = 0;

		return proxy_counter < anonymous_proxies.length ? anonymous_proxies[proxy_counter] + Strings.NullToEmpty(url) : url;
	}

	public static void AcceptAllSSLCertificates() {

		try {

			HostnameVerifier hostnameVerifier = new HostnameVerifier() {

				@Override
				public boolean verify(String hostname, SSLSession session) {

					return true;

				}

			};

			HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

			SSLContext context = SSLContext.getInstance("TLS");

			context.init(null, new X509TrustManager[] {new X509TrustManager(){

				public void checkClientTrusted(X509Certificate[] chain, String authType) {}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {}

				public X509Certificate[] getAcceptedIssuers() {

					return new X509Certificate[] {};

				}

			}}, new SecureRandom());

			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

	}

	/**
	 * All mighty disable ssl checking
	 */

	public static void DisableSSLCertificateChecking() {

		TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {

			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			public void checkClientTrusted(X509Certificate[] certs, String authType) {
				// Not implemented
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType) {
				// Not implemented
			}

		}};

		try {
			SSLContext sc = SSLContext.getInstance("TLS");

			sc.init(null, trustAllCerts, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

	}


	/**
	 *
	 * @param host value of the Host header, host and port
	 * @param namespace e.g. "http://tempuri.org/"
	 * @param path_to_wsdl the service url the request is posted to
	 * @param methodName the soap method name
	 * @param params map of params, also sent as request headers
	 */

	public static String GetRemoteDataSoap (String host, String namespace, String path_to_wsdl, String methodName, Map<String, String> params) {

		if (Application.isDebugMode())
			Log.e(TAG, Strings.NullToEmpty(host) + " -> " + Strings.NullToEmpty(namespace) + " -> " + Strings.NullToEmpty(path_to_wsdl) + " -> " + Strings.NullToEmpty(methodName) + " ---> " + Threads.GetMethodStack(8,null, "GetRemoteDataSoap"));

		OutputStream os = null;

		try {

			// Build XML with params
			String soapAction = namespace + methodName;
			// Keys become element names and values are inserted as is, so values must already be
			// XML-escaped. E.g. methodName "Add" with {a:"1"} builds <ns1:Add
			// xmlns="..."><ns1:a>1</ns1:a></ns1:Add>.
			StringBuilder requestString = new StringBuilder();

			requestString.append(SOAP_HEADER.replace("#SOAP_NAMESPACE#", namespace));

			requestString.append("" +
					"<soap:Body>" +
					"<ns1:" + methodName + " xmlns=\"" + path_to_wsdl + "\">");

			if (params != null) {

				Iterator it = new HashMap<String, String>(params).entrySet().iterator();

				while (it.hasNext()) {

					Map.Entry pair = (Map.Entry)it.next();

					if (pair.getKey() != null && pair.getValue() != null) {
						requestString.append("<ns1:" + pair.getKey() + ">");
						requestString.append(pair.getValue());
						requestString.append("</ns1:" + pair.getKey() + ">");

						// Remove one by one to clean up
						it.remove();
					}

				}

			}

			requestString.append("" +
					"</ns1:" + methodName + ">" +
					"</soap:Body>" +
					"</soap:Envelope>");

			// getBytes() uses the platform default charset, UTF-8 on Android, which matches the
			// encoding in the header. Content-length below counts these bytes.
			byte[] dataToSend = requestString.toString().trim().getBytes();

			HttpURLConnection httpConnection = (HttpURLConnection)(new URL(path_to_wsdl)).openConnection();

			// Action and host
			httpConnection.setRequestProperty("SOAPAction", soapAction);
			httpConnection.setRequestProperty("Host", host);

			// Method POST
			httpConnection.setRequestMethod("POST");

			// Others
			httpConnection.setRequestProperty("Connection", "keep-alive");
			httpConnection.setRequestProperty("Content-Type", "text/xml");
			httpConnection.setRequestProperty("SendChunked", "True");
			httpConnection.setRequestProperty("UseCookieContainer", "True");

			// Request length
			httpConnection.setRequestProperty("Content-length", dataToSend.length + "");
			// This is static and changes the default for every HttpURLConnection opened afterwards
			// in the process. This connection took its redirect setting when it was opened, so it
			// is not affected.
			HttpURLConnection.setFollowRedirects(false);

			// Output and input streams
			httpConnection.setDoOutput(true);
			httpConnection.setDoInput(true);

			// Do caching
			httpConnection.setUseCaches(true);

			// Build headers
			Map<String, String> headers = new HashMap<String, String>();

			// The same params are also sent as request headers.
			if (params != null)
				headers.putAll(params);

			Iterator iterator = headers.entrySet().iterator();

			while (iterator.hasNext()) {

				Map.Entry pair = (Map.Entry)iterator.next();

				if (pair.getKey() != null && pair.getValue() != null) {
					httpConnection.setRequestProperty((String)pair.getKey(), (String)pair.getValue());
					iterator.remove();
				}

			}

			// All request properties must be set before connect(); setting one afterwards throws.
			httpConnection.connect();

			// This sends the request to the webservice
			os = httpConnection.getOutputStream();
			os.write(dataToSend);
			os.flush();
			// An HTTP error status makes getInputStream throw, which gives ERROR_TAG.
			os.close();

			// Give the response to the caller
			return Strings.ReadStream(httpConnection.getInputStream());

		} catch (Exception e) {

			ErrorHandler.PrintError(e);

			if (os != null)
				try { os.close(); } catch (Exception e1) {}

		}

		return ERROR_TAG;

	}

	// Used by DownloadFile_Simple: JobStarted once with processes 1 and the byte length (-1 if
	// unknown), JobProgress after each chunk of up to 1024 bytes, and JobEnded once, also on
	// failure.
	public interface JobEvents {
		void JobStarted (String jobid, int processes, long bytes);
		void JobProgress (String jobid, long total_done, long bytes_total);
		void JobEnded (String jobid, int processes, boolean success);
	}

}
