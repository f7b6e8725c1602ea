package com.galneno.controls;

import static com.galneno.controls.TextViewsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.*;
import android.graphics.drawable.*;
import android.view.*;
import android.widget.*;

import com.galneno.controls.views.*;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;

/**
 * The image views: aspect-driven measuring, downloads, fading, GIF playback, rating and web view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesViewsTest {
    final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    final List<String> got = new ArrayList<>();

    // LEGACY mode for files: NATIVE BitmapFactory.decodeFile needs --add-opens java.base/java.io (not in the pom)
    static byte[] png(int w, int h) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, 1), "png", o);
        return o.toByteArray();
    }

    static int shownWidth(ImageView v) {
        return ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
    }

    static int color(View v) {
        return ((GradientDrawable) v.getBackground()).getColor().getDefaultColor();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void imageViewShowsAFileWithItsAspect() throws Exception {
        File f = new File(act.getCacheDir(), "img.png");
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(png(40, 20)); }
        // A 40×20 image measured 200 wide gives 200 × 20 / 40 = 100 high.
        nvkImageView v = new nvkImageView(act, at(R.attr.allow_change_bounds_on_measure, "true", R.attr.change_height_by_aspect, "true"), 0);
        v.setImageFromFile(f);
        assertEquals(40, shownWidth(v));
        measure(v, 200, 500);
        assertEquals(100, v.getMeasuredHeight());

        nvkImageView once = new nvkImageView(act, at(R.attr.allow_change_bounds_on_measure_once, "true", R.attr.change_width_by_aspect, "true"), 0);
        once.setImageFromFile(f);
        measure(once, 500, 50);
        // 50 high by aspect gives 50 × 40 / 20 = 100 wide; the "once" attribute means the second
        // measure keeps the given 500.
        assertEquals(100, once.getMeasuredWidth());
        measure(once, 500, 60);
        assertEquals(500, once.getMeasuredWidth());
        assertTrue(new nvkImageView(act, at(R.attr.change_height_by_aspect, "true")).ChangeHeightByAspect);

        v.setImageResource(R.drawable.file);
        Bitmap res = ((BitmapDrawable) v.getDrawable()).getBitmap();
        v.setImageDrawable(new ColorDrawable(Color.RED));
        v.setImageBitmap(Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888));
        // Replacing the image must not recycle a bitmap that came from resources.
        assertFalse(res.isRecycled());
        assertEquals(5, shownWidth(v));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void imageViewShowsADownloadedImage() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] body = png(30, 10);
        server.createContext("/", x -> { x.sendResponseHeaders(200, body.length); x.getResponseBody().write(body); x.close(); });
        server.start();
        try {
            nvkImageView v = new nvkImageView(act);
            // A fresh name on each run so a cached copy from an earlier run cannot answer.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/b" + System.nanoTime() + ".png";
            v.SetImage(url, true, () -> got.add("done"));
            // Polls for up to about 5 s (200 × 25 ms) while idling the looper.
            for (int i = 0; i < 200 && got.isEmpty(); i++) { Thread.sleep(25); idle(10); }
            assertEquals(Arrays.asList("done"), got);
            assertEquals(30, shownWidth(v));
            // a newer image set before the (cached) download reports keeps showing
            Bitmap newer = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
            v.SetImage(url);
            // The bitmap set afterwards must stay, and must not be recycled, when the cached
            // result arrives.
            v.setImageBitmap(newer);
            idle(10);
            assertEquals(5, shownWidth(v));
            assertFalse(newer.isRecycled());
        } finally { server.stop(0); }
    }

    @Test
    public void imageFaderFadesThroughItsImages() {
        // Fades take 100 ms and images change every 300 ms.
        nvkImageFader2 f = new nvkImageFader2(act, at(R.attr.fadeDuration, "100", R.attr.toggleDelay, "300", R.attr.bulletsGravity, "51"));
        act.setContentView(f);
        f.SetImageResourceSet(new int[]{android.R.color.black, android.R.color.white, android.R.color.holo_red_dark});
        ImageView back = (ImageView) f.getChildAt(0), front = (ImageView) f.getChildAt(1);
        ViewGroup bullets = (ViewGroup) f.getChildAt(2);
        assertEquals(51, ((FrameLayout.LayoutParams) bullets.getLayoutParams()).gravity);
        assertEquals(View.INVISIBLE, front.getVisibility());
        // After the first fade the front shows the second image; its bullet is opaque and the
        // others half transparent.
        f.ScheduleFade(0);
        idle(50);
        assertEquals(View.VISIBLE, front.getVisibility());
        assertEquals(Color.WHITE, ((ColorDrawable) front.getDrawable()).getColor());
        assertEquals(0xFFFFFFFF, color(bullets.getChildAt(1)));
        assertEquals(0x88FFFFFF, color(bullets.getChildAt(0)));
        idle(500);
        assertEquals(act.getColor(android.R.color.holo_red_dark), ((ColorDrawable) back.getDrawable()).getColor());
        assertEquals(0xFFFFFFFF, color(bullets.getChildAt(2)));
        f.StopFade();
        // Once stopped, no further image or bullet change follows.
        idle(2000);
        assertEquals(0xFFFFFFFF, color(bullets.getChildAt(2)));
    }

    @Test
    public void gifViewPlaysItsLoop() throws Exception {
        nvkImageGifView g = new nvkImageGifView(act, at(R.attr.gif, "@raw/gif_1x1", R.attr.single_shot, "true"));
        // Robolectric has no Movie natives (no GIF decoding): an empty Movie, duration 0, so the view uses 1000 ms
        java.lang.reflect.Constructor<Movie> movie = Movie.class.getDeclaredConstructor(long.class);
        movie.setAccessible(true);
        g.setMovie(movie.newInstance(1L));
        g.SetEvents(new nvkImageGifView.Events() {
            public void MovieStarted() { got.add("start"); }
            public void OneLoopCompleted() { got.add("loop"); }
        });
        // Paused by default: nothing fires however long it is drawn.
        for (int i = 0; i < 3; i++) { draw(g, 10, 10); idle(990); }
        assertTrue(g.isPaused() && got.isEmpty());
        g.Play();
        for (int ms : new int[]{5, 980, 0}) { draw(g, 10, 10); idle(ms); }
        assertEquals(Arrays.asList("start", "loop"), got);
        assertTrue(g.HasCompleteOneLoop());
        assertTrue(new nvkImageGifView(act, at(R.attr.paused, "true")).isPaused());
        nvkImageGifView empty = new nvkImageGifView(act, at());
        LinearLayout parent = new LinearLayout(act);
        parent.addView(empty);
        parent.addView(new View(act));
        empty.ForceRedraw();
        // A redraw keeps the view at its place among its siblings.
        assertEquals(0, parent.indexOfChild(empty));
    }

    @Test
    public void ratingViewFillsItsPercent() {
        nvkRatingView r = new nvkRatingView(act, at());
        Bitmap red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), blue = red.copy(Bitmap.Config.ARGB_8888, true);
        red.eraseColor(Color.RED);
        blue.eraseColor(Color.BLUE);
        // The blue drawable fills the first 30 percent: pixel 10 of 100 is blue and pixel 50 is
        // red; at 80 percent pixel 70 is blue and 90 red.
        r.SetDrawables(new BitmapDrawable(act.getResources(), red), new BitmapDrawable(act.getResources(), blue), 0.3f);
        Bitmap b = draw(r, 100, 10);
        assertTrue(b.getPixel(10, 5) == Color.BLUE && b.getPixel(50, 5) == Color.RED);
        r.SetPercent(0.8f);
        b = draw(r, 100, 10);
        assertTrue(b.getPixel(70, 5) == Color.BLUE && b.getPixel(90, 5) == Color.RED);
    }

    @Test
    public void webViewLoadsAndKeepsItsPage() {
        nvkWebView w = new nvkWebView(act, at(R.attr.isTransparent, "true"));
        assertEquals(0x01000000, shadowOf(w).getBackgroundColor());
        assertEquals(View.LAYER_TYPE_SOFTWARE, w.getLayerType());
        assertTrue(w.getSettings().getDomStorageEnabled());
        w.loadUrl("http://127.0.0.1/page");
        w.onPause();
        // Pausing replaces the page with an empty document.
        assertEquals("<html><body></body></html>", shadowOf(w).getLastLoadDataWithBaseURL().data);
        w.loadUrl("about:blank");
        w.onResume();
        // Resuming reloads the page shown before the pause, not a URL loaded while paused.
        assertEquals("http://127.0.0.1/page", shadowOf(w).getLastLoadedUrl());
        w.ClearContents();
        assertEquals("<html></html>", shadowOf(w).getLastLoadDataWithBaseURL().data);
        w.SetCookies(Arrays.asList(okhttp3.Cookie.parse(okhttp3.HttpUrl.get("http://example.com/"), "a=1; path=/")));
        assertTrue(w.GetCookies("http://example.com/").contains("a=1"));
    }
}
