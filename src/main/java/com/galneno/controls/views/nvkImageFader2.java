/*
 * Shows a cross-fading slideshow built from two stacked full-size ImageViews and a row of bullet
 * dots, with images taken from a URL array (fetched through ImageDownloaderSimple) or from a
 * resource id array. Each fade step moves showingIndex, highlights the matching bullet and loads
 * that image into one of the two views. Either the front view gets it and fades in, or the back
 * view gets it and the front view fades out to reveal it. Every fade animation is handed
 * runSchedule, which posts runToggle after toggleDelay to take the next step, and this keeps the
 * loop running while allowFade is true. ScheduleFade starts the loop, and StopFade or
 * ClearPendingRunnables break it.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galneno.controls.R;
import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.objects.ImageDownloaderSimple;
import com.galneno.controls.statics.Animations;
import com.galneno.controls.statics.Bitmaps;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Views;

public class nvkImageFader2 extends FrameLayout implements CommonViewInterface {
	private Context context;
    private ImageView viewFront;
    private ImageView viewBack;
	/**
	 * Non-null means URL mode; every check tests this array before ImageResourceSet, so it wins if
	 * both are set.
	 */
	private String[] ImageUrlSet;
	private int[] ImageResourceSet;
	/**
	 * Read in onInterceptTouchEvent on each ACTION_DOWN.
	 */
	public boolean DisallowParentsTouchEvents = false;
	public boolean allowFade = true;
	/**
	 * Length of the fade animation in milliseconds, passed to Animations.FadeIn and
	 * Animations.FadeOut.
	 */
	public int fadeDuration = 1000;
	/**
	 * Milliseconds runSchedule waits before posting runToggle, and the default delay for
	 * ScheduleFade().
	 */
	public int toggleDelay = 7000;
	public boolean showBullets = true;
	public int bulletsGravity = Gravity.BOTTOM | Gravity.RIGHT;
    private LinearLayout viewBulletContainer;
    /**
     * When false, detaching from the window calls ForceDestroy; when true, state survives so the
     * view can be reattached.
     */
    public boolean keep_contents = true;
    /**
     * Flipped on every ActuallyFade; it starts false because the front view starts INVISIBLE and
     * the back view holds image 0.
     */
    private boolean showingfront = false;
    /**
     * Index into whichever set is active; it starts at 0, matching the first bullet that
     * CreateBullets turns on.
     */
    private int showingIndex;
    /**
     * Without attributes, the field defaults above are used as they are.
     */
    public nvkImageFader2(Context context) {
        super(context);
        this.context = context;
        InitializeLayout();
    }
	public nvkImageFader2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        InitializeProperties(context, attrs);
    }
	public nvkImageFader2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        InitializeProperties(context, attrs);
    }
	/**
	 * Attribute values override the field defaults, and this must run before InitializeLayout,
	 * which reads showBullets and bulletsGravity.
	 */
	private void InitializeProperties(Context context, AttributeSet attrs){
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.nvkImageFader);
		DisallowParentsTouchEvents = a.getBoolean(R.styleable.nvkImageFader_disallowParentsTouchEvents, DisallowParentsTouchEvents);
		allowFade = a.getBoolean(R.styleable.nvkImageFader_allowFade, allowFade);
		showBullets = a.getBoolean(R.styleable.nvkImageFader_showBullets, showBullets);
		fadeDuration = a.getInt(R.styleable.nvkImageFader_fadeDuration, fadeDuration);
		toggleDelay = a.getInt(R.styleable.nvkImageFader_toggleDelay, toggleDelay);
		bulletsGravity = a.getInt(R.styleable.nvkImageFader_bulletsGravity, bulletsGravity);
		a.recycle();
		InitializeLayout();
	}
	
	/**
	 * Destroy nulls both image sets, so InitializeLayout finds nothing to reload; images must be
	 * supplied again after a Reset.
	 */
	public void Reset(){
		Destroy();
		InitializeLayout();
	}
	
	public void Destroy(){
		Bitmaps.RecycleViewDrawables(this);
        removeAllViews();
		viewBack = null;
		viewFront = null;
        viewBulletContainer = null;
        ImageUrlSet = null;
        ImageResourceSet = null;
	}
	/**
	 * The order of addView sets the FrameLayout stacking: the back view is lowest, the front view
	 * lies over it, and the bullets lie over both.
	 */
	private void InitializeLayout(){
		try{
			viewBack = new ImageView(context);
            this.addView(viewBack, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
			viewBack.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewBack.setDrawingCacheEnabled(false);

			viewFront = new ImageView(context);
            this.addView(viewFront, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
			viewFront.setScaleType(ImageView.ScaleType.CENTER_CROP);
			viewFront.setVisibility(View.INVISIBLE);
            viewFront.setDrawingCacheEnabled(false);

            viewBulletContainer = new LinearLayout(context);
            this.addView(viewBulletContainer, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            viewBulletContainer.setVisibility(showBullets ? View.VISIBLE : View.GONE);
            viewBulletContainer.setPadding(Metrics.DIPS_05, Metrics.DIPS_05, Metrics.DIPS_05, Metrics.DIPS_05);
            ((LayoutParams)viewBulletContainer.getLayoutParams()).gravity = bulletsGravity;
            viewBulletContainer.requestLayout();

            // Reapplies any set that is already stored, loading the first images and rebuilding
            // the bullets for the new child views.
            if(ImageUrlSet != null){
                SetImageUrlSet(ImageUrlSet);
            }else{
                if(ImageResourceSet != null)
                    SetImageResourceSet(ImageResourceSet);
            }
		}catch(Exception ex){
            ErrorHandler.PrintError(ex);
		}
	}
	/**
	 * Stores the array, then starts async downloads of the first two URLs: image 0 into the
	 * visible back view and image 1 into the hidden front view, ready for the first fade. Bullets
	 * are rebuilt with one per URL. A null array is stored, but the views and bullets are left as
	 * they were.
	 */
	public void SetImageUrlSet(String[] imageUrlset){
		try {
            ImageUrlSet = imageUrlset;
            if(imageUrlset != null) {
                if (imageUrlset.length >= 1) {
                    final ImageDownloaderSimple dlBack = new ImageDownloaderSimple();
                    dlBack.DownloadImage(imageUrlset[0], false, new Runnable() {
                        @Override
                        public void run() {
                            Bitmaps.setBitmapFromFile(viewBack, dlBack.localFile);
                        }
                    });
                }
                if (imageUrlset.length >= 2) {
                    final ImageDownloaderSimple dlFront = new ImageDownloaderSimple();
                    dlFront.DownloadImage(imageUrlset[1], false, new Runnable() {
                        @Override
                        public void run() {
                            Bitmaps.setBitmapFromFile(viewFront, dlFront.localFile);
                        }
                    });
                }
                CreateBullets(imageUrlset.length);
            }
		} catch (Exception ex) {
            ErrorHandler.PrintError(ex);
		}
	}
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only the start of a gesture is handled; asking the parent not to intercept keeps the
        // parent from taking the rest of the gesture. Returning false means this view never
        // intercepts its children.
        if(ev.getActionMasked() == MotionEvent.ACTION_DOWN && DisallowParentsTouchEvents){
            ViewParent parent = this.getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        return false;
    }

	/**
	 * Resource images are set synchronously: image 0 goes on the back view and image 1 on the
	 * front view, then one bullet is made per id.
	 */
	public void SetImageResourceSet(int[] imageResourceSet){
		try {
            ImageResourceSet = imageResourceSet;
            if(ImageResourceSet != null) {
                if (ImageResourceSet.length >= 1)
                    viewBack.setImageResource(ImageResourceSet[0]);
                if (ImageResourceSet.length >= 2)
                    viewFront.setImageResource(ImageResourceSet[1]);
                CreateBullets(ImageResourceSet.length);
            }
		} catch (Exception ex) {
            ErrorHandler.PrintError(ex);
		}
	}

    /**
     * Clears the old bullets and adds imagesCount square views of DIPS_02+DIPS_10 each, with a
     * DIPS_03 left gap; only the first is "on", and a count of 0 leaves the row empty.
     */
    private void CreateBullets(int imagesCount) {
        try{
            viewBulletContainer.removeAllViews();
            for(int i = 0; i < imagesCount ; i ++) {
                View newBullet = new View(context);
                viewBulletContainer.addView(newBullet, new LinearLayout.LayoutParams(Metrics.DIPS_02 + Metrics.DIPS_10, Metrics.DIPS_02 + Metrics.DIPS_10));
                Views.setBackground(newBullet, i == 0 ? R.drawable.bullet_on : R.drawable.bullet_off);
                ((LinearLayout.LayoutParams)newBullet.getLayoutParams()).leftMargin = Metrics.DIPS_03;
                newBullet.requestLayout();
            }
        }catch(Exception ex){
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Turns on only the bullet whose position equals hilightIndex; an index at or beyond the child
     * count leaves all of them off.
     */
    private void HighlightBullet(int hilightIndex) {
        try{
            for(int i = 0; i < viewBulletContainer.getChildCount() ; i ++) {
                View theBullet = viewBulletContainer.getChildAt(i);
                Views.setBackground(theBullet, i == hilightIndex ?R.drawable.bullet_on : R.drawable.bullet_off);
            }
        }catch(Exception ex){
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Advances showingIndex with wraparound, then starts a download of the image after it with no
     * callback, so a later step may find that URL's temp file. Example with 3 images: index 2
     * becomes 3, which is greater than 2, so it wraps to 0 and the preload index is 1.
     */
    private void SetNextIndex(){
		try{
            // With one image or none there is nothing to move to, so the index stays as it is.
            if(ImageUrlSet != null && ImageUrlSet.length <= 1) return;
            if(ImageResourceSet != null && ImageResourceSet.length <= 1) return;
            showingIndex ++;
            if(ImageUrlSet != null && showingIndex > ImageUrlSet.length - 1) showingIndex = 0;else
            if(ImageResourceSet != null && showingIndex > ImageResourceSet.length - 1) showingIndex = 0;

            int preloadingIndex = showingIndex + 1;
            if(ImageUrlSet != null && preloadingIndex > ImageUrlSet.length - 1) preloadingIndex = 0;else
            if(ImageResourceSet != null && preloadingIndex > ImageResourceSet.length - 1) preloadingIndex = 0;

            String nextImageUrl = null;
            if(ImageUrlSet != null && preloadingIndex < ImageUrlSet.length) nextImageUrl = ImageUrlSet[preloadingIndex];
            if(nextImageUrl != null) {
                ImageDownloaderSimple dl = new ImageDownloaderSimple();
                dl.DownloadImage(nextImageUrl, false, null);
            }
		}catch(Exception ex){
            ErrorHandler.PrintError(ex);
		}
	}
    /**
     * Mirror of SetNextIndex going backwards. Example with 3 images: index 0 becomes -1 and wraps
     * to 2, and the preload index is 1.
     */
    private void SetPreviousIndex(){
		try{
            if(ImageUrlSet != null && ImageUrlSet.length <= 1) return;
            if(ImageResourceSet != null && ImageResourceSet.length <= 1) return;
            showingIndex --;
            if(ImageUrlSet != null && showingIndex < 0) showingIndex = ImageUrlSet.length - 1;else
            if(ImageResourceSet != null && showingIndex < 0) showingIndex = ImageResourceSet.length - 1;

            int preloadingIndex = showingIndex - 1;
            if(ImageUrlSet != null && preloadingIndex < 0) preloadingIndex = ImageUrlSet.length - 1;else
                if(ImageResourceSet != null && preloadingIndex < 0) preloadingIndex = ImageResourceSet.length - 1;

            String nextImageUrl = null;
            if(ImageUrlSet != null && preloadingIndex < ImageUrlSet.length) nextImageUrl = ImageUrlSet[preloadingIndex];
            if(nextImageUrl != null) {
                ImageDownloaderSimple dl = new ImageDownloaderSimple();
                dl.DownloadImage(nextImageUrl, false, null);
            }
		}catch(Exception ex){
            ErrorHandler.PrintError(ex);
		}
	}

	/**
	 * Drops queued runToggle and runSchedule from both this view's queue and viewFront's, then
	 * stops any fade running on the front view, so no queued step fires after a manual move or a
	 * stop.
	 */
	public void ClearPendingRunnables() {
        try{
            removeCallbacks(runToggle);
            removeCallbacks(runSchedule);
            viewFront.removeCallbacks(runToggle);
            viewFront.removeCallbacks(runSchedule);
            viewFront.clearAnimation();
        }catch(Exception ex){
            ErrorHandler.PrintError(ex);
        }
	}
    /**
     * One automatic step forward, skipped if fading was turned off while it was queued.
     */
    private Runnable runToggle = new Runnable() {
        @Override
        public void run() {
            if(allowFade) FadeToNext();
        }};
    /**
     * Handed to every fade animation in ActuallyFade; it posts runToggle after toggleDelay, and
     * the two runnables together form the repeating loop. Any exception from posting is ignored.
     */
    private Runnable runSchedule = new Runnable() {
        @Override
        public void run() {
            if(allowFade) {
                try {
                    postDelayed(runToggle, toggleDelay);
                } catch (Exception ignore) {
                }
            }
        }};

	/**
	 * Pending runnables are cleared before the index moves, so a manual call does not leave an
	 * older scheduled step to fire as well.
	 */
	public void FadeToNext(){
		if( ! allowFade) return;
		if(ImageUrlSet != null && ImageUrlSet.length <= 1) return;
		if(ImageResourceSet != null && ImageResourceSet.length <= 1) return;

		ClearPendingRunnables();
		SetNextIndex();
		ActuallyFade();
	}
    public void FadeToPrevious(){
        if( ! allowFade) return;
        if(ImageUrlSet != null && ImageUrlSet.length <= 1) return;
        if(ImageResourceSet != null && ImageResourceSet.length <= 1) return;

        ClearPendingRunnables();
        SetPreviousIndex();
        ActuallyFade();
    }
	/**
	 * Flips showingfront. If it is now true, the image at showingIndex goes into the front view,
	 * which fades in. Otherwise the image goes into the back view, hidden below the front view,
	 * and the front view fades out to reveal it. Example: the back view shows 0; the first step
	 * sets index 1 and fades the front view in with 1; the next step puts 2 in the back view and
	 * fades the front view out.
	 */
	private void ActuallyFade(){
		try {
            if(!allowFade) return;
            if(ImageUrlSet != null && ImageUrlSet.length <= 1) return;
            if(ImageResourceSet != null && ImageResourceSet.length <= 1) return;

            // The bullet is highlighted at once, even when the image still has to be downloaded.
            HighlightBullet(showingIndex);
            showingfront = ! showingfront;
			if(showingfront){
				if(ImageUrlSet != null) {
                    // A temp file that is already there, for example from the preload in
                    // SetNextIndex, is used right away; otherwise the image is downloaded first.
                    if(LocalFiles.GetTempFileByUrl(ImageUrlSet[showingIndex]).exists()){
                        Bitmaps.setBitmapFromFile(viewFront, LocalFiles.GetTempFileByUrl(ImageUrlSet[showingIndex]));
                        Animations.FadeIn(viewFront, fadeDuration, runSchedule);
                    } else {
                        final ImageDownloaderSimple dl = new ImageDownloaderSimple();
                        dl.DownloadImage(ImageUrlSet[showingIndex], false, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Posting to viewFront's queue makes the bitmap change and the
                                    // animation run on the UI thread, whichever thread the
                                    // download callback runs on.
                                    viewFront.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Bitmaps.setBitmapFromFile(viewFront, dl.localFile);
                                                Animations.FadeIn(viewFront, fadeDuration, runSchedule);
                                            } catch (Exception ex) {
                                                ErrorHandler.PrintError(ex);
                                            }
                                        }
                                    });
                                } catch (Exception ex) {
                                    ErrorHandler.PrintError(ex);
                                }
                            }
                        });
                    }
				}else{
					if(ImageResourceSet != null){
						viewFront.setImageResource(ImageResourceSet[showingIndex]);
                        Animations.FadeIn(viewFront, fadeDuration, runSchedule);
					}
				}
			}else{
                if(ImageUrlSet != null) {
                    if(LocalFiles.GetTempFileByUrl(ImageUrlSet[showingIndex]).exists()){
                        Bitmaps.setBitmapFromFile(viewBack, LocalFiles.GetTempFileByUrl(ImageUrlSet[showingIndex]));
                        Animations.FadeOut(viewFront, fadeDuration, runSchedule);
                    } else {
                        final ImageDownloaderSimple dl = new ImageDownloaderSimple();
                        dl.DownloadImage(ImageUrlSet[showingIndex], false, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    viewFront.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Bitmaps.setBitmapFromFile(viewBack, dl.localFile);
                                                Animations.FadeOut(viewFront, fadeDuration, runSchedule);
                                            } catch (Exception ex) {
                                                ErrorHandler.PrintError(ex);
                                            }
                                        }
                                    });
                                } catch (Exception ex) {
                                    ErrorHandler.PrintError(ex);
                                }
                            }
                        });
                    }
                }else{
					if(ImageResourceSet != null){
						viewBack.setImageResource(ImageResourceSet[showingIndex]);
                        Animations.FadeOut(viewFront, fadeDuration, runSchedule);
					}
				}
			}
		} catch (Exception ex) {
            ErrorHandler.PrintError(ex);
		}
        // Reached only when no early return was taken, so garbage collection is requested after
        // each fade attempt that got past the checks.
        System.gc();
	}
	/**
	 * Setting allowFade to false also turns into no-ops any runToggle or runSchedule that is still
	 * queued somewhere.
	 */
	public void StopFade(){
		allowFade = false;	
		ClearPendingRunnables();
	}
	public void ScheduleFade(){
		ScheduleFade(toggleDelay);
	}
	/**
	 * Returns early for sets of one image or fewer, without changing allowFade; otherwise it
	 * enables fading, clears pending steps and posts the first FadeToNext after delayMillisecs.
	 */
	public void ScheduleFade(int delayMillisecs){
		if(ImageUrlSet != null && ImageUrlSet.length <= 1) return;
		if(ImageResourceSet != null && ImageResourceSet.length <= 1) return;
		allowFade = true;	
		ClearPendingRunnables();
		postDelayed(new Runnable(){
                         	@Override
                         	public void run() {
                         		FadeToNext();
                         	}}, delayMillisecs);
	}

    /**
     * Before InitializeLayout, or after ForceDestroy, the container is null, so only the field
     * changes and the exception is printed.
     */
    public void setBulletsGravity(int bulletsGravity) {
        this.bulletsGravity = bulletsGravity;
        try{
            ((LayoutParams)viewBulletContainer.getLayoutParams()).gravity = this.bulletsGravity;
            viewBulletContainer.requestLayout();
        }catch(Exception ex){
            ErrorHandler.PrintError(ex);
        }
    }
    public void hideBullets() {
        showBullets = false;
        try{
            viewBulletContainer.setVisibility(View.GONE);
        }catch(Exception ex){
            ErrorHandler.PrintError(ex);
        }
    }
    public void showBullets() {
        showBullets = true;
        try{
            viewBulletContainer.setVisibility(View.VISIBLE);
        }catch(Exception ex){
            ErrorHandler.PrintError(ex);
        }
    }
    @Override
    protected void onDetachedFromWindow () {
        super.onDetachedFromWindow();
        // With keep_contents true (the default), detaching keeps the images and children so the
        // view can be attached again.
        if(keep_contents) return;
        ForceDestroy();
    }
    @Override
    public void ForceDestroy(){
        context = null;
        viewBack = null;
        viewFront = null;
        viewBulletContainer = null;
        try{
            this.removeAllViews();
        }catch(Exception ex){
        }
    }
}
