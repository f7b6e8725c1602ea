package com.galneno.controls.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import com.galneno.controls.R;
import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.objects.ImageDownloaderSimple;
import com.galneno.controls.statics.Bitmaps;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Image view that remembers where its image came from (resource id, url or uri). This lets onDraw
 * restore or clear a failed bitmap, and lets the view size itself from the drawable's aspect
 * ratio.
 */
public class nvkImageView extends AppCompatImageView implements CommonViewInterface {


    public boolean AlowChangeBoundsOnMeasure = false;
    /**
     * Works like AlowChangeBoundsOnMeasure, but the first onMeasure that passes the mode check
     * clears it, so aspect sizing runs only once.
     */
    public boolean AlowChangeBoundsOnMeasureOnce = false;
    public boolean StretchInBoundsWithAspect = false;
    public boolean ChangeWidthByAspect = false;
    public boolean ChangeHeightByAspect = false;
    /**
     * In the ChangeHeightByAspect and ChangeWidthByAspect modes, this multiplies the container
     * side before the other side is derived from the aspect.
     */
    public float ScaleFactor = 1f;
    /**
     * If this value is true, RecycleImage recycles the currently shown bitmap.
     */
    public boolean can_recycle = true;
    /**
     * Non-zero only while the image came from setImageResource. RecycleImage skips such images,
     * and onDraw can restore them from fileResource.
     */
    private int imageResourceId=0;
    private String imageUrl=null;
    private Uri imageUri=null;
    /**
     * True from SetImage until its download callback shows the image. ClearImage keeps it.
     */
    private boolean isDownloading=false;
    private ImageDownloaderSimple downloader;
    /**
     * PNG copy of the resource image, written by StoreImageResource.
     */
    private File fileResource=null;

    // Initial image content dimensions, set through setInitialDimensions
    public int initial_width, initial_height;
    public boolean AlowGetOriginalSize = false;


    public nvkImageView(Context context) {
        super(context);
        Initialize();
    }

    public nvkImageView(Context context, AttributeSet attrs ){
        this(context, attrs, 0);
    }

    public nvkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read only outside the layout editor. Any failure while reading them
        // leaves the field defaults.
        try {
            if(!isInEditMode()) {
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.nvkImageView, defStyleAttr, 0);
                // Xml
                can_recycle = a.getBoolean(R.styleable.nvkImageView_can_recycle, true);
                AlowGetOriginalSize = a.getBoolean(R.styleable.nvkImageView_allow_get_original_size, false);
                // The field's current value is the default, so a missing attribute keeps the
                // declared default.
                AlowChangeBoundsOnMeasure = a.getBoolean(R.styleable.nvkImageView_allow_change_bounds_on_measure, AlowChangeBoundsOnMeasure);
                AlowChangeBoundsOnMeasureOnce = a.getBoolean(R.styleable.nvkImageView_allow_change_bounds_on_measure_once, AlowChangeBoundsOnMeasureOnce);
                StretchInBoundsWithAspect = a.getBoolean(R.styleable.nvkImageView_stretch_in_bounds_with_aspect, StretchInBoundsWithAspect);
                ChangeWidthByAspect = a.getBoolean(R.styleable.nvkImageView_change_width_by_aspect, ChangeWidthByAspect);
                ChangeHeightByAspect = a.getBoolean(R.styleable.nvkImageView_change_height_by_aspect, ChangeHeightByAspect);
                // Free resource
                a.recycle();
            }
        } catch (Exception ignored) {
        }
        Initialize();

    }

    private void Initialize(){
        this.setDrawingCacheEnabled(false);
    }


    /**
     * Measure the view and its content to determine the measured width and the
     * measured height. This method is invoked by {@link #measure(int, int)} and
     * should be overridden by subclasses to provide accurate and efficient
     * measurement of their contents.
     * <p>
     * <strong>CONTRACT:</strong> When overriding this method, you
     * <em>must</em> call {@link #setMeasuredDimension(int, int)} to store the
     * measured width and height of this view. Failure to do so will trigger an
     * <code>IllegalStateException</code>, thrown by
     * {@link #measure(int, int)}. Calling the superclass'
     * {@link #onMeasure(int, int)} is a valid use.
     * </p>
     * <p>
     * The base class implementation of measure defaults to the background size,
     * unless a larger size is allowed by the MeasureSpec. Subclasses should
     * override {@link #onMeasure(int, int)} to provide better measurements of
     * their content.
     * </p>
     * <p>
     * If this method is overridden, it is the subclass's responsibility to make
     * sure the measured height and width are at least the view's minimum height
     * and width ({@link #getSuggestedMinimumHeight()} and
     * {@link #getSuggestedMinimumWidth()}).
     * </p>
     *
     * @param widthMeasureSpec  horizontal space requirements as imposed by the parent.
     *                          The requirements are encoded with
     *                          {@link android.view.View.MeasureSpec}.
     * @param heightMeasureSpec vertical space requirements as imposed by the parent.
     *                          The requirements are encoded with
     *                          {@link android.view.View.MeasureSpec}.
     * @see #getMeasuredWidth()
     * @see #getMeasuredHeight()
     * @see #setMeasuredDimension(int, int)
     * @see #getSuggestedMinimumHeight()
     * @see #getSuggestedMinimumWidth()
     * @see MeasureSpec#getMode(int)
     * @see MeasureSpec#getSize(int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(
                (AlowChangeBoundsOnMeasure || AlowChangeBoundsOnMeasureOnce)
                        &&
                (StretchInBoundsWithAspect || ChangeWidthByAspect || ChangeHeightByAspect)
        ) {
            // Cleared before anything else, so the once flag is spent even with no drawable or in
            // the StretchInBoundsWithAspect fallback.
            AlowChangeBoundsOnMeasureOnce = false;

            Drawable d = getDrawable();
            if (d == null) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // FIT_CENTER keeps the drawable's aspect inside the bounds computed below.
            setScaleType(ScaleType.FIT_CENTER);

            // Only the size of each MeasureSpec is used and its mode is ignored.
            final int containerWidth = MeasureSpec.getSize(widthMeasureSpec);
            final int containerHeight = MeasureSpec.getSize(heightMeasureSpec);
            int intrinsicWidth = d.getIntrinsicWidth();
            int intrinsicHeight = d.getIntrinsicHeight();
            int measuredWidth = 0, measuredHeight = 0;

            // Mathemathical aspect
            float aspect = (intrinsicHeight == 0) ? 1 : (float) intrinsicWidth / (float) intrinsicHeight;

            if(StretchInBoundsWithAspect)
            {
                super.onMeasure(widthMeasureSpec,heightMeasureSpec);
                return;
            }


            // Example: a container 400 px wide, ScaleFactor 1 and an 800x600 image give aspect
            // 1.333 and a measured size of 400x300. ChangeHeightByAspect wins when both modes are
            // set.
            if (ChangeHeightByAspect) {
                measuredWidth = (int) (containerWidth * ScaleFactor);
                measuredHeight = (int) (measuredWidth / aspect);
            } else if (ChangeWidthByAspect) {
                measuredHeight = (int) (containerHeight * ScaleFactor);
                measuredWidth = (int) (measuredHeight * aspect);
            }
            setMeasuredDimension(measuredWidth, measuredHeight);
        }
        else{
            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A draw failure, such as a recycled bitmap, is caught here instead of propagating.
        try {
            super.onDraw(canvas);
        } catch(Exception e){
            Log.e("nvkImageView","Bitmap is recycled");
            // Helps not loosing recycled images
            // If can restore..
            if (imageResourceId!=0 && fileResource!=null) {
                // restore
                int storedResourceId = imageResourceId;
                // imageResourceId is saved around setImageFromFile and put back, so the view stays
                // marked as a resource image. RecycleImage then keeps skipping it, and a later
                // failure can restore it again.
                setImageFromFile(fileResource);
                imageResourceId = storedResourceId;
            } else {
                // A failing bitmap during a pending download is dropped. ClearImage keeps the url
                // and flag, so the download callback can still show its result.
                if(imageUrl!=null && isDownloading){
                    ClearImage();
                }
            }
        }
    }

    /**
     * Allows the imageview to remember initial image content dimensions.
     * @param initial_width
     * @param initial_height
     */
    public nvkImageView setInitialDimensions(int initial_width, int initial_height) {
        this.initial_width = initial_width;
        this.initial_height = initial_height;
        return this;
    }

    /**
     * Empties the view without forgetting its source. setImageBitmap(null) resets the source
     * fields, so they are saved and put back. It also recycles the current bitmap when can_recycle
     * allows.
     */
    private void ClearImage(){
        // Clear states
        int TempimageResourceId=imageResourceId;
        String TempimageUrl=imageUrl;
        Uri TempimageUri=imageUri;
        boolean TempisDownloading=isDownloading;

        // Do clear
        setImageBitmap(null);

        // Restore states
        imageResourceId=TempimageResourceId;
        imageUri=TempimageUri;
        imageUrl=TempimageUrl;
        isDownloading=TempisDownloading;
    }

    /**
     * Recycles image view.
     * The can_recycle value still needs setting to true before setting an image, or it won't recycle.
     */
    public void RecycleImage(){
        // The global switch in Bitmaps turns off all recycling.
        if (!Bitmaps.allow_recycle) return;

        // Images set from resources are never recycled
        if(imageResourceId!=0) return;

        // Only bitmap drawables are recycled. The drawable still holds the recycled bitmap
        // afterwards, so the setters below replace it right after calling this.
        if(can_recycle && getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable image = (BitmapDrawable) getDrawable();
            if (image != null) {
                Bitmap bmp = image.getBitmap();
                if (bmp != null && !bmp.isRecycled()) {
                    try {
                        bmp.recycle();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }


    /**
     * Writes the resource image as PNG to a temp file keyed by the resource id. An existing file
     * is reused as is. Errors are only printed.
     */
    private void StoreImageResource(){
        fileResource=LocalFiles.GetTempFileByUrl(imageResourceId+"");
        if(fileResource.exists()) return;
        FileOutputStream OS = null;
        try {
            OS = new FileOutputStream(fileResource.toString());
            Bitmaps.getBitmapFromDrawable(imageResourceId).compress(Bitmap.CompressFormat.PNG, 100, OS);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(OS!=null) {
                try {
                    OS.close();
                } catch (Exception ignored){}
            }
        }
    }

    /**
     * Decodes in RGB_565, which has no alpha, sampled toward the view size and capped at half the
     * screen per side. Before layout, a size of 0 means half the screen. Example: a view 800 wide
     * on a 1080 screen targets 540. Errors are only logged.
     */
    public void setImageFromFile(File file){
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmaps.SetImageBitmap(this, Bitmaps.decodeSampledBitmap(
                    options,file,
                    getWidth()>0?Math.min(getWidth(), Metrics.screenWidth/2):Metrics.screenWidth/2,
                    getHeight()>0?Math.min(getHeight(), Metrics.screenHeight/2):Metrics.screenHeight/2
            ));
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    @Override
    public void setImageResource(int resId) {
        // Clear resource
        RecycleImage();
        // Set image first: the parent sets it through setImageDrawable, which resets the info below
        super.setImageResource(resId);
        // Update new info
        imageResourceId = resId;
        imageUrl = null;
        imageUri = null;
        isDownloading = false;
        // Resource images are never recycled by this view.
        can_recycle = false;
        // Memorize initial resource
        StoreImageResource();
    }

    @Override
    public void setImageURI(Uri uri) {
        // Clear resource
        RecycleImage();
        // Update new info
        imageResourceId = 0;
        imageUrl = null;
        imageUri = uri;
        isDownloading = false;
        // A bitmap loaded from a uri is not recycled by RecycleImage.
        can_recycle = false;
        super.setImageURI(uri);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Clear resource
        RecycleImage();
        // Update new info
        imageResourceId = 0;
        imageUrl = null;
        imageUri = null;
        isDownloading = false;
        // can_recycle follows whether there is a drawable at all.
        can_recycle = (drawable!=null);
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Clear resource
        RecycleImage();
        // Update new info
        imageResourceId = 0;
        imageUrl = null;
        imageUri = null;
        isDownloading = false;
        can_recycle =(bm!=null);

        // Set image
        try {
            // A recycled bitmap is replaced by null because drawing it would fail. If setting
            // fails, the view falls back to empty.
            super.setImageBitmap(bm==null||bm.isRecycled()?null:bm);
        } catch (Exception e){
            ErrorHandler.PrintError(e);
            try {
                super.setImageBitmap(null);
            } catch (Exception ignored){}
        }
    }


    /**
     * Downloads an image by url.
     * @param imagePath
     */
    public void SetImage(final String imagePath){
        // Defaults: recycle old contents, no list-view compression, no completion hooks.
        SetImage(imagePath, true);
    }

    /**
     * Downloads an image by url.
     * @param imagePath
     * @param recycleOld, true, if old contents should be removed, false otherwise
     */
    public void SetImage(final String imagePath, boolean recycleOld){
        SetImage(imagePath, recycleOld, false);
    }

    /**
     * Downloads an image by url.
     * @param imagePath
     * @param recycleOld, true, if old contents should be removed, false otherwise
     * @param compress_like_list_view, passed on to the downloader
     */
    public void SetImage(final String imagePath, boolean recycleOld, boolean compress_like_list_view){
        SetImage(imagePath, recycleOld, compress_like_list_view, (Runnable) null);
    }
    public void SetImage(final String imagePath, boolean recycleOld, Runnable onFinish){
        SetImage(imagePath, recycleOld, false, onFinish, null);
    }
    public void SetImage(final String imagePath, boolean recycleOld, boolean compress_like_list_view, Runnable onFinish){
        SetImage(imagePath, recycleOld, compress_like_list_view, onFinish, null);
    }
    public void SetImage(final String imagePath, boolean recycleOld, Handler.Callback callback){
        SetImage(imagePath, recycleOld, false, null, callback);
    }
    public void SetImage(final String imagePath, boolean recycleOld, boolean compress_like_list_view, Handler.Callback callback){
        SetImage(imagePath, recycleOld, compress_like_list_view, null, callback);
    }
    /**
     * Every SetImage overload ends here. The view records the url as pending before the download
     * starts. The callback compares against imageUrl, so only the latest request gets shown.
     */
    public void SetImage(final String imagePath, boolean recycleOld, boolean compress_like_list_view, final Runnable onFinish, final Handler.Callback callback){

        if (recycleOld) RecycleImage();
        imageResourceId=0;
        imageUrl=imagePath;
        imageUri=null;
        isDownloading=true;
        can_recycle=true;
        if(downloader==null) downloader=new ImageDownloaderSimple();
        else downloader.Stop();
        downloader.ResetCounters();
        downloader.DownloadImage(imagePath, compress_like_list_view, new Runnable() {
            @Override
            public void run() {
                try {
                    // Don't show if image changed
                    if(!Strings.NullToEmpty(imagePath).equals(Strings.NullToEmpty(imageUrl))){
                        if(isDownloading) ClearImage();
                        return;
                    }
                    isDownloading=false;
                    // Get bitmap for other uses here
                    final Bitmap bmp=Bitmaps.getBitmapFromFile(downloader.localFile);

                    // Apply to ImageView
                    can_recycle = true;
                    Bitmaps.SetImageBitmap(nvkImageView.this, bmp);
                    // Set again after applying the bitmap, in case that call changed it.
                    can_recycle = true;
                    // Put back after the bitmap is applied, so the view still records this url.
                    imageUrl=imagePath;

                    // Call optional interface?
                    if(onFinish!=null)
                        onFinish.run();
                    // The callback receives a new Message whose obj is the downloaded bitmap.
                    if(callback!=null) {
                        Message msg = new Message();
                        msg.obj = bmp;
                        callback.handleMessage(msg);
                    }
                } catch (Exception e){
                    ErrorHandler.PrintError(e);
                }
            }
        });
    }

    public ImageDownloaderSimple getDownloader() {
        return downloader;
    }

    @Override
    public void ForceDestroy() {

    }
}
