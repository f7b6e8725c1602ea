/*
 * Draws an animated GIF decoded into an android.graphics.Movie, taken either from a raw resource
 * (the gif attribute or setMovieResource) or from a Movie supplied directly. onMeasure scales the
 * movie down to fit the measure spec while keeping its aspect ratio, and onLayout centres it.
 * While the view is not paused, onDraw works out the frame time from the uptime clock relative to
 * mMovieStart, draws that frame and invalidates again, so frames keep coming while the view is
 * visible. Pausing freezes mCurrentAnimationTime, and resuming shifts mMovieStart so playback
 * continues from that frame. An optional Events listener is called from updateAnimationTime at the
 * start and end of each loop.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.galneno.controls.R;
import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.ErrorHandler;

public class nvkImageGifView extends View implements CommonViewInterface {
    private int mMeasuredMovieHeight;
    private int mMeasuredMovieWidth;

    /**
     * Both callbacks fire from time windows checked on every drawn frame, so they can repeat
     * several times within one loop, or be missed if frames skip the window.
     */
    public interface Events {
        void MovieStarted();
        void OneLoopCompleted();

    }

    /**
     * Used when Movie.duration() is 0, so the modulo in updateAnimationTime never divides by zero.
     */
    private static final int DEFAULT_MOVIEW_DURATION = 1000;

    private int mMovieResourceId;
    private Movie mMovie;

    /**
     * Uptime in milliseconds that maps to movie time 0; the value 0 means not yet started.
     */
    private long mMovieStart;
    private int mCurrentAnimationTime = 0;

    private volatile boolean mPaused = false;
    private float mLeft;
    /**
     * Always 1 or less; it comes from onMeasure and is applied to the canvas in drawMovieFrame.
     */
    private float mScale;
    private float mTop;
    private boolean mVisible = true;
    /**
     * Only forces the paused state at construction; playback then waits for Play or
     * setPaused(false).
     */
    private boolean single_shot;
    /**
     * Set to true in updateAnimationTime and never reset by this class.
     */
    private boolean one_loop_completed;
    private Events events;

    public nvkImageGifView(Context context) {
        this(context, null);
    }

    public nvkImageGifView(Context context, AttributeSet attrs) {
        this(context, attrs, R.styleable.CustomTheme_ImageGifViewStyle);
    }

    public void SetEvents(Events theEvents){
        events = theEvents;
    }

    public nvkImageGifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setViewAttributes(context, attrs, defStyle);
    }

    private void setViewAttributes(Context context, AttributeSet attrs, int defStyle) {

        // Render this view in software
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Values not in the XML fall back to the Widget_ImageGifView style.
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.nvkImageGifView, defStyle, R.style.Widget_ImageGifView);

        // -1 means no gif attribute; no movie is decoded and the view measures at its suggested
        // minimum.
        mMovieResourceId = array.getResourceId(R.styleable.nvkImageGifView_gif, -1);
        mPaused = array.getBoolean(R.styleable.nvkImageGifView_paused, false);
        single_shot = array.getBoolean(R.styleable.nvkImageGifView_single_shot, false);
        if(single_shot){
            mPaused = true;
        }
        array.recycle();

        if (mMovieResourceId != -1) {
            mMovie = Movie.decodeStream(getResources().openRawResource(mMovieResourceId));
        }
    }

    /**
     * Decodes the resource synchronously, then requests a layout because the movie's size may
     * differ.
     */
    public void setMovieResource(int movieResId) {
        this.mMovieResourceId = movieResId;
        mMovie = Movie.decodeStream(getResources().openRawResource(mMovieResourceId));
        requestLayout();
    }

    public void setMovie(Movie movie) {
        this.mMovie = movie;
        requestLayout();
    }

    public Movie getMovie() {
        return mMovie;
    }

    /**
     * Drawn as it is while paused; while playing, the next updateAnimationTime overwrites it from
     * the clock.
     */
    public void setMovieTime(int time) {
        mCurrentAnimationTime = time;
        invalidate();
    }

    public void Play(){
        setPaused(false);
    }

    /**
     * Sets the view's paused state
     *
     * @param paused set <code>true</code> to stop the animation
     */
    public void setPaused(boolean paused) {
        this.mPaused = paused;

        if (!paused) {
            // Example: paused at time 300 and resumed at uptime 10000 gives a start of 9700, so
            // the next frame computes 10000-9700 = 300 and carries on from there.
            mMovieStart = android.os.SystemClock.uptimeMillis() - mCurrentAnimationTime;
        }
        invalidate();
    }

    /**
     * Checks if view is paused
     *
     * @return boolean <code>true</code> is the view is paused, otherwise <code>false</code>
     */
    public boolean isPaused() {
        return this.mPaused;
    }
    /**
     * Switches between software and hardware layer rendering (from HONEYCOMB on)
     */
    public void SetSoftwareAccelaration(boolean usingSw){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(usingSw ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_HARDWARE, null);
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a 400x200 movie with an AT_MOST spec of 200 wide and 300 high gives scaleH 2
        // and scaleW 1, so mScale is 0.5 and the view is 200x100. A movie smaller than the space
        // is never enlarged, and UNSPECIFIED keeps its full size.
        if (mMovie != null) {
            int movieWidth = mMovie.width();
            int movieHeight = mMovie.height();

            /*
             * Calculate horizontal scaling
             */
            float scaleH = 1f;
            int measureModeWidth = MeasureSpec.getMode(widthMeasureSpec);

            if (measureModeWidth != MeasureSpec.UNSPECIFIED) {
                int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);
                if (movieWidth > maximumWidth) {
                    scaleH = (float) movieWidth / (float) maximumWidth;
                }
            }

            /*
             * calculate vertical scaling
             */
            float scaleW = 1f;
            int measureModeHeight = MeasureSpec.getMode(heightMeasureSpec);

            if (measureModeHeight != MeasureSpec.UNSPECIFIED) {
                int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);
                if (movieHeight > maximumHeight) {
                    scaleW = (float) movieHeight / (float) maximumHeight;
                }
            }

            /*
             * calculate overall scale
             */
            mScale = 1f / Math.max(scaleH, scaleW);

            mMeasuredMovieWidth = (int) (movieWidth * mScale);
            mMeasuredMovieHeight = (int) (movieHeight * mScale);
            setMeasuredDimension(mMeasuredMovieWidth, mMeasuredMovieHeight);
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Centres the scaled movie; for example, a 300-pixel-wide view holding a 200-pixel movie
        // gives an offset of 50.
        mLeft = (getWidth() - mMeasuredMovieWidth) / 2f;
        mTop = (getHeight() - mMeasuredMovieHeight) / 2f;
        mVisible = getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie != null) {
            if (!mPaused) {
                updateAnimationTime();
                drawMovieFrame(canvas);
                // Asking for the next frame from within onDraw is what keeps the animation
                // running; it stops when mVisible is false.
                invalidateView();
            } else {
                drawMovieFrame(canvas);
            }
        }
    }

	private void invalidateView() {
        if (mVisible) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                postInvalidateOnAnimation();
            } else {
                invalidate();
            }
        }
    }
    /**
     * Resets playback to the start and makes the view visible, then removes it and re-adds it at
     * the same index in its parent so it goes through a new layout pass. Because mMovieStart is 0,
     * updateAnimationTime restarts the clock at now.
     */
    public void ForceRedraw(){
        mMovieStart = 0;
        mCurrentAnimationTime = 0;
        setVisibility(View.VISIBLE);//force redraw
        mVisible = true;
        if(this.getParent() != null){
            try{
                ViewGroup parent = (ViewGroup)this.getParent();
                int index = parent.indexOfChild(this);
                parent.removeView(this);
                parent.addView(this, index);
            }catch(Exception ex){
                ErrorHandler.PrintError(ex);
            }
        }
        if (mMovie != null) updateAnimationTime();
        forceLayout();
        invalidateView();
        this.postInvalidate();
    }
    private void updateAnimationTime() {
        long now = android.os.SystemClock.uptimeMillis();

        if (mMovieStart == 0) { // first time
            mMovieStart = now;
        }

        int duration = mMovie.duration();

        if (duration == 0) {
            duration = DEFAULT_MOVIEW_DURATION;
        }

        // Example: with a duration of 2000 and 4100 ms elapsed, the time is 100, the third loop.
        mCurrentAnimationTime = (int) ((now - mMovieStart) % duration);

        if(mCurrentAnimationTime > 0){
            // With a duration of 2000, a loop counts as completed from time 1960 on, and
            // MovieStarted fires while the time is between 1 and 19.
            if(mCurrentAnimationTime >= (int) (duration * 0.98)){
                one_loop_completed = true;
                if(events != null)
                    events.OneLoopCompleted();
            }
        }
        if(mCurrentAnimationTime > 0 && mCurrentAnimationTime < duration * 0.01){
            if(events != null)
                events.MovieStarted();
        }
    }
    public boolean HasCompleteOneLoop(){
        return one_loop_completed;
    }
    private void drawMovieFrame(Canvas canvas) {
        mMovie.setTime(mCurrentAnimationTime);

        canvas.save();
        canvas.scale(mScale, mScale);
        // The canvas is scaled, so the offsets are divided by mScale so that they land at mLeft
        // and mTop in view pixels.
        mMovie.draw(canvas, mLeft / mScale, mTop / mScale);

        canvas.restore();
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Before Jelly Bean, the screen state is not used and the view always counts as visible.
        mVisible = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || screenState == SCREEN_STATE_ON;

        invalidateView();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        mVisible = visibility == View.VISIBLE;

        invalidateView();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        mVisible = visibility == VISIBLE;

        invalidateView();
    }
    @Override
    public void ForceDestroy() {

    }
}
