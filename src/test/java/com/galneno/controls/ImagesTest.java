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
import java.util.concurrent.atomic.AtomicInteger;

// ImageDownloader, ImageDownloaderSimple, ImageGetter and Bitmaps: a PNG from a local server to a cached bitmap
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest {

    final AtomicInteger hits = new AtomicInteger();
    HttpServer server;
    String base;

    @Before
    public void setUp() throws Exception {
        LocalFiles.Initialize(); // the cache folder of this test's application, not of an earlier test's
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        server = RemoteTest.Serve(x -> {
            hits.incrementAndGet();
            x.getResponseHeaders().add("Content-Type", "image/png");
            RemoteTest.Reply(x, png.toByteArray());
        });
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() { server.stop(0); }

    static void assertRed(Bitmap bitmap, int width, int height) {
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
        assertRed(got[0], 40, 30);
        assertSame(got[0], ((BitmapDrawable) again.getDrawable()).getBitmap());
        assertEquals(1, hits.get());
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
        sync.DownloadImage_Sync(base + "/c.png", false, custom.getPath());
        assertRed(Bitmaps.getBitmapFromFile(custom), 40, 30);
        sync.DownloadImage_Sync(base + "/c.png");
        new ImageDownloaderSimple().DownloadImage(base + "/b.png", false, null);
        assertEquals(2, hits.get());

        // Scaled down by a power of two, no smaller than asked
        assertRed(Bitmaps.decodeSampledBitmap(new BitmapFactory.Options(), custom, 10, 7), 10, 7);
        assertRed(Bitmaps.decodeSampledBitmap(new BitmapFactory.Options(), custom, 11, 7), 20, 15);
    }

    @Test
    public void imageGetterAndBitmapHelpers() throws Exception {
        Drawable drawable = new ImageGetter().getDrawable(base + "/d.png");
        assertEquals(40, drawable.getBounds().width());
        assertRed(((BitmapDrawable) drawable).getBitmap(), 40, 30);
        assertNull(new ImageGetter().getDrawable(RemoteTest.Unreachable()));

        assertRed(Bitmaps.getBitmapFromDrawable(drawable), 40, 30);
        Bitmap blue = Bitmaps.getBitmapFromDrawable(new ColorDrawable(Color.BLUE));
        assertEquals(Color.BLUE, blue.getPixel(0, 0));
        assertRed(Bitmaps.BlurImage(((BitmapDrawable) drawable).getBitmap(), 2), 40, 30);
    }
}
