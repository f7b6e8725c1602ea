package com.galneno.controls;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.galneno.controls.objects.ImageDownloader;
import com.galneno.controls.objects.ImageDownloaderSimple;
import com.galneno.controls.objects.ImageGetter;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Bitmaps;
import com.galneno.controls.statics.LocalFiles;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

// ImageDownloader, ImageDownloaderSimple, ImageGetter and Bitmaps: a PNG from a local server to a cached bitmap
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest {

    /**
     * Every request to the test server is counted, to prove cached images are not fetched again.
     */
    final AtomicInteger hits = new AtomicInteger();
    HttpServer server;
    String base;
    byte[] png;

    @Before
    public void setUp() throws Exception {
        // LocalFiles keeps its folders in static state, so it is initialised again for each test's
        // application.
        LocalFiles.Initialize(); // the cache folder of this test's application, not of an earlier test's
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, stream);
        png = stream.toByteArray();
        // Serve and Reply are helpers of RemoteTest.
        server = RemoteTest.Serve(x -> {
            hits.incrementAndGet();
            x.getResponseHeaders().add("Content-Type", "image/png");
            RemoteTest.Reply(x, png);
        });
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() { server.stop(0); }

    // Sends a first kilobyte at once and a second one once released, several requests at a time
    static HttpServer Slow(CountDownLatch release) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, because a handler blocked on the latch must not stop other requests from
        // being served.
        s.setExecutor(Executors.newCachedThreadPool());
        s.createContext("/", x -> {
            // Announces 2048 bytes but sends only the first 1024 until release, so a download
            // stays half done.
            x.sendResponseHeaders(200, 2048);
            OutputStream o = x.getResponseBody();
            o.write(new byte[1024]);
            o.flush();
            // The wait is capped at 10 s so a latch that is never released cannot hang the server.
            try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            o.write(new byte[1024]);
            o.close();
        });
        s.start();
        return s;
    }

    static void assertRed(Bitmap bitmap, int width, int height) {
        // Width and height compared as one "WxH" string, so a failure shows both.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
        assertEquals(Color.RED, bitmap.getPixel(width / 2, height / 2));
    }

    @Test
    public void imageDownloaderShowsAndCachesTheImage() throws Exception {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        boolean[] done = {false};
        ImageDownloader downloader = new ImageDownloader().DownloadImage(view, base + "/a.png", () -> done[0] = true);
        RemoteTest.Await(() -> done[0]);
        assertRed(((BitmapDrawable) view.getDrawable()).getBitmap(), 40, 30);
        assertEquals(40, downloader.imageWidth);
        assertEquals(LocalFiles.GetTempFileByUrl(base + "/a.png"), downloader.downloadedFile());

        // From the cache, at once: no second request
        ImageView again = new ImageView(RuntimeEnvironment.getApplication());
        Bitmap[] got = {null};
        new ImageDownloader().DownloadImage(again, base + "/a.png", msg -> { got[0] = (Bitmap) msg.obj; return true; });
        // A cached image reaches the callback synchronously, so no wait is needed.
        assertRed(got[0], 40, 30);
        assertSame(got[0], ((BitmapDrawable) again.getDrawable()).getBitmap());
        assertEquals(1, hits.get());

        // The same downloader for a second address caches that one under its own name
        done[0] = false;
        downloader.DownloadImage(view, base + "/b.png", () -> done[0] = true);
        // The cache name is set as soon as the download starts, before it finishes.
        assertEquals(LocalFiles.GetTempFileByUrl(base + "/b.png"), downloader.downloadedFile());
        RemoteTest.Await(() -> done[0]);
        assertEquals(2, hits.get());

        // A secure address keeps its scheme when all certificates are accepted
        String secure = "https" + base.substring(4) + "/e.png";
        // This flag is static, so the finally block always clears it for later tests.
        Remote.accept_all_ssl_certificates = true;
        try {
            ImageDownloader https = new ImageDownloader().DownloadImage(new ImageView(RuntimeEnvironment.getApplication()), secure);
            // Stopped at once: only the cache name is checked, not a finished download.
            https.Stop();
            assertEquals(LocalFiles.GetTempFileByUrl(secure), https.downloadedFile());
        } finally { Remote.accept_all_ssl_certificates = false; }
    }

    @Test
    public void imageDownloaderSimpleDownloadsToTheCache() throws Exception {
        ImageDownloaderSimple simple = new ImageDownloaderSimple();
        boolean[] done = {false};
        simple.DownloadImage(base + "/b.png", false, () -> done[0] = true);
        RemoteTest.Await(() -> done[0]);
        assertEquals(LocalFiles.GetTempFileByUrl(base + "/b.png"), simple.downloadedFile());
        assertRed(Bitmaps.getBitmapFromFile(simple.downloadedFile()), 40, 30);

        File custom = new File(RuntimeEnvironment.getApplication().getCacheDir(), "c.png");
        ImageDownloaderSimple sync = new ImageDownloaderSimple();
        // The sync form with a path writes there instead of the URL's cache file.
        sync.DownloadImage_Sync(base + "/c.png", false, custom.getPath());
        assertRed(Bitmaps.getBitmapFromFile(custom), 40, 30);
        sync.DownloadImage_Sync(base + "/c.png");
        new ImageDownloaderSimple().DownloadImage(base + "/b.png", false, null);
        // Neither of the last two calls reaches the server; the count stays at two.
        assertEquals(2, hits.get());

        // The same downloader for a second address caches that one under its own name
        done[0] = false;
        simple.DownloadImage(base + "/e.png", false, () -> done[0] = true);
        RemoteTest.Await(() -> done[0]);
        assertEquals(LocalFiles.GetTempFileByUrl(base + "/e.png"), simple.downloadedFile());
        simple.DownloadImage_Sync(base + "/g.png");
        assertEquals(LocalFiles.GetTempFileByUrl(base + "/g.png"), simple.downloadedFile());
        assertEquals(4, hits.get());

        // Scaled down by a power of two, no smaller than asked
        assertRed(Bitmaps.decodeSampledBitmap(new BitmapFactory.Options(), custom, 10, 7), 10, 7);
        // 40×30 sampled by 4 gives 10×7 (30 / 4 rounded down); 11 wide is more than 10, so the
        // factor drops to 2 and gives 20×15.
        assertRed(Bitmaps.decodeSampledBitmap(new BitmapFactory.Options(), custom, 11, 7), 20, 15);
    }

    @Test
    public void stopAllDownloadsStopsEachRunningDownload() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = Slow(release);
        AtomicInteger tries = new AtomicInteger();
        HttpServer flaky = RemoteTest.Serve(x -> RemoteTest.Reply(x, tries.incrementAndGet() <= 2 ? new byte[] {1} : png));
        String slowBase = "http://127.0.0.1:" + slow.getAddress().getPort();
        // No pause between retries; the static value is restored in the finally block.
        ImageDownloader.WAIT_FOR_RETRY = 0;
        try {
            // Broken twice, then shown: a finished download is no longer a running one
            boolean[] done = {false};
            ImageDownloader finished = new ImageDownloader().DownloadImage(new ImageView(RuntimeEnvironment.getApplication()),
                    "http://127.0.0.1:" + flaky.getAddress().getPort() + "/f.png", () -> done[0] = true);
            RemoteTest.Await(() -> done[0]);
            // Two one-byte bodies fail to decode, and the third request gets the PNG.
            assertEquals(3, tries.get());

            // Two of each kind halfway through their bytes
            new ImageDownloader().DownloadImage(new ImageView(RuntimeEnvironment.getApplication()), slowBase + "/1");
            new ImageDownloader().DownloadImage(new ImageView(RuntimeEnvironment.getApplication()), slowBase + "/2");
            new ImageDownloaderSimple().DownloadImage(slowBase + "/3", false, null);
            new ImageDownloaderSimple().DownloadImage(slowBase + "/4", false, null);
            File[] partial = new File[4];
            for (int i = 0; i < 4; i++) partial[i] = LocalFiles.GetTempDownloadingFileByUrl(slowBase + "/" + (i + 1));
            // Each partial file exists only once the first kilobyte has arrived, so all four
            // downloads are mid-way.
            RemoteTest.Await(() -> partial[0].exists() && partial[1].exists() && partial[2].exists() && partial[3].exists());

            // The pool is a private static field, read by reflection to check that it gets shut
            // down.
            Field pool = ImageDownloader.class.getDeclaredField("executorService");
            pool.setAccessible(true);
            ExecutorService old = (ExecutorService) pool.get(null);
            ImageDownloader.StopAllDownloads();
            ImageDownloaderSimple.StopAllDownloads();
            assertTrue(old.isShutdown());
            assertTrue(finished.downloadedFile().exists());
            // ImageDownloader removes its partial files at once when stopped.
            assertFalse(partial[0].exists());
            assertFalse(partial[1].exists());

            // The simple ones stop at their next bytes, finish nothing and leave no partial file
            release.countDown();
            RemoteTest.Await(() -> !partial[2].exists() && !partial[3].exists());
            assertFalse(LocalFiles.GetTempFileByUrl(slowBase + "/3").exists());
            assertFalse(LocalFiles.GetTempFileByUrl(slowBase + "/4").exists());

            ExecutorService current = (ExecutorService) pool.get(null);
            ImageDownloader.setMaxThreads(ImageDownloader.DEFAULT_MAX_THREADS);
            // setMaxThreads replaces the pool and shuts down the one in use.
            assertTrue(current.isShutdown());
        } finally {
            // Released again here so blocked handlers finish and the servers can stop.
            release.countDown();
            ImageDownloader.WAIT_FOR_RETRY = 1000;
            slow.stop(0);
            flaky.stop(0);
        }
    }

    @Test
    public void imageGetterAndBitmapHelpers() throws Exception {
        // getDrawable is synchronous, and the bounds are set to the bitmap size.
        Drawable drawable = new ImageGetter().getDrawable(base + "/d.png");
        assertEquals(40, drawable.getBounds().width());
        assertRed(((BitmapDrawable) drawable).getBitmap(), 40, 30);
        assertNull(new ImageGetter().getDrawable(RemoteTest.Unreachable()));

        assertRed(Bitmaps.getBitmapFromDrawable(drawable), 40, 30);
        Bitmap blue = Bitmaps.getBitmapFromDrawable(new ColorDrawable(Color.BLUE));
        assertEquals(Color.BLUE, blue.getPixel(0, 0));
        // A blur of radius 2 keeps the size and the centre colour.
        assertRed(Bitmaps.BlurImage(((BitmapDrawable) drawable).getBitmap(), 2), 40, 30);
    }
}
