package com.galneno.controls.statics;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Bitmaps {

    public static boolean allow_recycle = true;

    public static Bitmap getBitmapFromFile(File file) {
        try {
            if (file != null && file.exists()) return decodeFile(file, null);
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
        return null;
    }

    public static void setBitmapFromFile(ImageView view, File file) {
        SetImageBitmap(view, getBitmapFromFile(file));
    }

    public static void SetImageBitmap(final ImageView view, final Bitmap bitmap) {
        if (view == null) return;
        Threads.RunOnUI(() -> {
            try { view.setImageBitmap(bitmap); } catch (Exception ex) { ErrorHandler.PrintError(ex); }
        });
    }

    // Decodes the file scaled down by a power of two, to no less than the requested size
    public static Bitmap decodeSampledBitmap(BitmapFactory.Options options, File file, int width, int height) {
        try {
            options.inJustDecodeBounds = true;
            decodeFile(file, options);
            int sample = 1;
            while (width > 0 && height > 0 && options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) sample *= 2;
            options.inSampleSize = sample;
            options.inJustDecodeBounds = false;
            return decodeFile(file, options);
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
        return null;
    }

    // BitmapFactory.decodeFile, through a stream of our own: decodeFile closes its descriptor through
    // libcore's IoBridge, which a JVM host (Robolectric on Java 17) can't reach without --add-opens
    private static Bitmap decodeFile(File file, BitmapFactory.Options options) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) { return BitmapFactory.decodeStream(in, null, options); }
    }

    public static Bitmap getBitmapFromDrawable(int drawable_id) {
        return getBitmapFromDrawable(ContextCompat.getDrawable(Application.context, drawable_id));
    }

    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable == null) return null;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) return ((BitmapDrawable) drawable).getBitmap();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap takeScreenShot(Activity activity) {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    // Box blur of the given radius: a pass along the columns, then one along the rows
    public static Bitmap BlurImage(Bitmap source, int radius) {
        int w = source.getWidth(), h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        pixels = BoxPass(BoxPass(pixels, w, h, radius, 1, w), h, w, radius, w, 1);
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    // Averages each pixel with its neighbours within [radius] along one direction ([step] apart; lines [stride] apart)
    private static int[] BoxPass(int[] in, int lines, int length, int radius, int stride, int step) {
        int[] out = new int[in.length];
        for (int line = 0; line < lines; line++) for (int i = 0; i < length; i++) {
            int a = 0, r = 0, g = 0, b = 0, n = 0;
            for (int j = Math.max(0, i - radius); j <= Math.min(length - 1, i + radius); j++, n++) {
                int p = in[line * stride + j * step];
                a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            out[line * stride + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
        }
        return out;
    }

    // Recycles the bitmaps of the image views in the view's tree
    public static void RecycleViewDrawables(View view) {
        if (!allow_recycle || view == null) return;
        try {
            if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
                ((ImageView) view).setImageDrawable(null);
                if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            }
            if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) RecycleViewDrawables(((ViewGroup) view).getChildAt(i));
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
    }
}
