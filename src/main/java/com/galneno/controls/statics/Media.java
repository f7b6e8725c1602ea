package com.galneno.controls.statics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings({"unused", "WeakerAccess", "SameParameterValue"})
public class Media {

    public static final ArrayList<View> click_effect_views = new ArrayList<View>();
    public static boolean visualizeClickEventRunning = false;

    /**
     * Change the color of a View's background color to provide a visual indication that it has been clicked/interacted with.
     * @param view View to change its background.
     */
    public static void visualizeClickEvent(final View view) { visualizeClickEvent(view, 0); }
    /**
     * Change the color of a View's background color to provide a visual indication that it has been clicked/interacted with.
     * @param view View to change its background.
     * @param soundRes Resource sound to play (R.raw).
     */
    public static void visualizeClickEvent(final View view, int soundRes) {
        // One static flag allows only one highlight at a time across all views. It is cleared only
        // inside the posted runnable.
        if (visualizeClickEventRunning) return; else visualizeClickEventRunning = true;
        try {

           // Padding is saved because replacing a background can apply the new drawable's padding.
           // It is restored along with the old background.
           final Drawable previousBackground = view.getBackground();
            final int previousPaddingTop = view.getPaddingTop();
            final int previousPaddingBottom = view.getPaddingBottom();
            final int previousPaddingLeft = view.getPaddingLeft();
            final int previousPaddingRight = view.getPaddingRight();

            view.setBackgroundResource(0);
            view.setBackgroundColor(Color.parseColor((Compatibility.AndroidAPIVersion <= 10 ? "#55FEAA0C" : "#550092f4")));
            view.invalidate();
            if (soundRes != 0) PlaySoundResource(soundRes);

            // post() runs on a later pass of the UI loop, so the highlight lasts about one frame.
            view.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        view.invalidate();
                        // A missing original background comes back as transparent color 0.
                        if (previousBackground == null) view.setBackgroundColor(0); else Views.setBackground(view, previousBackground);
                        view.setPadding(previousPaddingLeft, previousPaddingTop, previousPaddingRight, previousPaddingBottom);
                        view.invalidate();
                    } catch(Exception e) { ErrorHandler.PrintError(e); }
                    visualizeClickEventRunning = false;
                }
            });

        } catch(Exception e) { ErrorHandler.PrintError(e); }
    }

    /**
     * Change the color of a View's background color or ImageView's color filter to provide a visual indication that it has been clicked/interacted with.
     * @param view View to change its background.
     */
    public static void ClickEffect(final View view) {
        if (view == null) return;   // Nothing to click!
        // click_effect_views holds the views whose effect is still in progress, so repeat clicks
        // within the 100 ms window are ignored. Each view is removed by the delayed runnable, or
        // by the catch block if setup fails.
        if (click_effect_views.contains(view)) return; else click_effect_views.add(view);
        try {
            if (view instanceof ImageView) {
                ((ImageView)view).setColorFilter(0x77333333, PorterDuff.Mode.MULTIPLY);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try { ((ImageView)view).setColorFilter(null); } catch(Exception e) {}
                        try { ((ImageView)view).clearColorFilter(); } catch(Exception e) { }
                        try { click_effect_views.remove(view);} catch(Exception e) {}
                    }
                }, 100);
            }
            else {
                // The background is captured before it is replaced so that the delayed runnable
                // can put it back.
                final Drawable background = view.getBackground();

                view.setBackgroundResource(0);
                view.setBackgroundColor(0x77CCCCCC);
                view.invalidate();
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try { Views.setBackground(view, background); } catch (Exception e) {}
                        try { click_effect_views.remove(view);} catch(Exception e) {}
                    }
                }, 100);

            }
        } catch (Exception e) { ErrorHandler.PrintError(e); try { click_effect_views.remove(view);} catch(Exception e2) {} }
    }

    /**
     * Change the ImageView's view's color filter to red to provide a visual indication that it has been clicked/interacted with.
     * @param imageView View to change its color filter.
     */
    public static void ImageClickEffect(final ImageView imageView) {
        if (imageView == null) return;   // Nothing to click!
        try {
            // The red multiply tint is cleared on the next pass of the UI loop.
            imageView.setColorFilter(0xffff0000, PorterDuff.Mode.MULTIPLY);
            imageView.post(new Runnable() { @Override public void run() { try { imageView.clearColorFilter(); } catch(Exception e) {} } });
        } catch (Exception e) {}
    }

    /**
     * Create and play a sound resource.
     * @param res Sound resource to play in inner package raw folder.
     */
    public static MediaPlayer PlaySoundResource(int res) { return PlaySoundResource(res, null, false, 0); }
    /**
     * Use and play a sound resource.
     * @param res Sound resource to play in inner package raw folder.
     * @param mp Existing instance of the Media Player to use.
     */
    public static MediaPlayer PlaySoundResource(int res, MediaPlayer mp) { return PlaySoundResource(res, mp, false, 0); }
    /**
     * Use and play a sound resource.
     * @param res Sound resource to play in inner package raw folder.
     * @param mp Existing instance of the Media Player to use.
     * @param fadeIn Fade in slowly.
     */
    public static MediaPlayer PlaySoundResource(int res, MediaPlayer mp, boolean fadeIn) { return PlaySoundResource(res, mp, fadeIn, 1000); }
    /**
     * Use and play a sound resource.
     * @param res Sound resource to play in inner package raw folder.
     * @param mp Existing instance of the Media Player to use.
     * @param fadeIn Fade in slowly.
     * @param duration Duration of fade-in.
     */
    public static MediaPlayer PlaySoundResource(int res, MediaPlayer mp, boolean fadeIn, long duration) { return PlaySoundResource(res, mp, fadeIn, duration,false); }
    /**
     * Use and play a sound resource.
     * @param res Sound resource to play in inner package raw folder.
     * @param mp Existing instance of the Media Player to use.
     * @param fadeIn Fade in slowly.
     * @param duration Duration of fade-in.
     * @param loop Loop audio.
     */
    public static MediaPlayer PlaySoundResource(int res, MediaPlayer mp, boolean fadeIn, long duration, boolean loop) {
        try {
            // A reused player must be reset, given its source and prepared again, while
            // MediaPlayer.create hands back a player that is already prepared, so prepare() runs
            // only for a player that was passed in.
            boolean prepare = mp != null;
            if (mp==null) mp = MediaPlayer.create(Application.context, res);
            else { mp.reset(); mp.setDataSource(Application.context, Uri.parse("android.resource://" + Application.context.getPackageName() + "/" + res)); }
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setLooping(loop);
            if (prepare) mp.prepare();
            mp.start();
            // Without fade-in or looping, the completion listener stops and releases the player,
            // so the returned instance can't be used again once playback ends. Looping players are
            // never released here; the caller owns them.
            if (fadeIn) Media.FadeAudio(mp, true, duration, !loop);
            else if (!loop) mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { public void onCompletion(MediaPlayer mp) { StopAudio(mp); } } );
        } catch(Exception e) { ErrorHandler.PrintError(e); }
        // This returns null when MediaPlayer.create fails, because the next call throws and the
        // exception is caught.
        return mp;
    }

    /**
     * Create and play a sound file.
     * @param file Sound file to play.
     */
    public static MediaPlayer PlaySoundFile(File file) { return PlaySoundFile(file, null, false, 0); }
    /**
     * Use and play a sound file.
     * @param file Sound file to play.
     * @param mp Existing instance of the Media Player to use.
     */
    public static MediaPlayer PlaySoundFile(File file, MediaPlayer mp) { return PlaySoundFile(file, mp, false, 0); }
    /**
     * Use and play a sound file.
     * @param file Sound file to play.
     * @param mp Existing instance of the Media Player to use.
     * @param fadeIn Fade in slowly.
     */
    public static MediaPlayer PlaySoundFile(File file, MediaPlayer mp, boolean fadeIn) { return PlaySoundFile(file, mp, fadeIn, 1000); }
    /**
     * Use and play a sound file.
     * @param file Sound file to play.
     * @param mp Existing instance of the Media Player to use.
     * @param fadeIn Fade in slowly.
     * @param duration Duration of fade-in.
     */
    public static MediaPlayer PlaySoundFile(File file, MediaPlayer mp, boolean fadeIn, long duration) { return PlaySoundFile(file, mp, fadeIn, duration,false); }
    /**
     * Use and play a sound file.
     * @param file Sound file to play.
     * @param mp Existing instance of the Media Player to use.
     * @param fadeIn Fade in slowly.
     * @param duration Duration of fade-in.
     * @param loop Loop audio.
     */
    public static MediaPlayer PlaySoundFile(File file, MediaPlayer mp, boolean fadeIn, long duration, boolean loop) {
        try {
            boolean prepare = mp != null;
            // This has the same create-or-reuse and prepare rules as PlaySoundResource.
            if (mp==null) mp = MediaPlayer.create(Application.context, Uri.fromFile(file));
            else { mp.reset(); mp.setDataSource(Application.context, Uri.fromFile(file)); }
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setLooping(loop);
            if (prepare) mp.prepare();
            mp.start();
            if (fadeIn) Media.FadeAudio(mp, true, duration, !loop);
            else if (!loop) mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { public void onCompletion(MediaPlayer mp) { StopAudio(mp); } } );
        } catch(Exception e) { ErrorHandler.PrintError(e); }
        return mp;
    }

    /**
     * Mute the system sound stream.
     */
    public static void MuteSounds() {
        try {
            ((AudioManager) Application.context.getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, true);
        } catch(Exception e) { ErrorHandler.PrintError(e); }
    }

    /**
     * Unmute the system sound stream.
     */
    public static void UnmuteSounds() {
        try {
            ((AudioManager) Application.context.getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, false);
        } catch(Exception e) { ErrorHandler.PrintError(e); }
    }

    /**
     * Retrieve the file system path of the Media Content Uri.
     *
     * @param context The Context the query will be run in.
     * @param contentUri The Content Uri to query.
     */
    public static String GetFilePathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            // The resolver returns null when the query can't be run.
            if (cursor == null) return null;
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch(Exception e) { ErrorHandler.PrintError(e); }
        finally { if (cursor != null) try { cursor.close(); } catch(Exception e) {} }
        return null;
    }


    public static Bitmap GetVideoThumbnail(File videoFiles) {
        // MICRO_KIND asks for the smallest thumbnail. Any failure yields null.
        try { return ThumbnailUtils.createVideoThumbnail(videoFiles.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND); }
        catch(Exception e) { ErrorHandler.PrintError(e); }
        return null;
    }

    public static void MediaPlayerReset(MediaPlayer mp, VideoView view) {
        try {
            // The display is detached before reset() and attached again afterwards, so the same
            // VideoView surface is reused.
            mp.setDisplay(null);
            mp.reset();
            mp.setDisplay(view.getHolder());
        } catch(Exception e) { ErrorHandler.PrintError(e); }
    }

    public static void StopAudio(MediaPlayer mp) {
        // stop() is called only while playing, but release() always runs, so the player is
        // unusable afterwards.
        try { if (mp != null) if (mp.isPlaying()) mp.stop(); } catch(Exception e) {}
        try { if (mp != null) mp.release(); } catch(Exception e) {}
    }

    public static void StopAudio(MediaPlayer mp, long fadeOut) {
        // A fade of zero or less stops immediately.
        if (fadeOut > 0) FadeOutAudio(mp, fadeOut); else StopAudio(mp);
    }

    public static ValueAnimator FadeOutAudio(MediaPlayer mp, long fadeOut) { return FadeAudio(mp, false, fadeOut, true); }

    public static ValueAnimator FadeInAudio(MediaPlayer mp, long fadeIn) { return FadeAudio(mp, true, fadeIn, true); }
        
    public static ValueAnimator FadeAudio(final MediaPlayer mp, boolean fadeIn, long duration) { return FadeAudio(mp, fadeIn, duration, true); }
        
    public static ValueAnimator FadeAudio(final MediaPlayer mp, boolean fadeIn, long duration, boolean stopWhenDone) { 
        try { 
            if (mp == null) return null;
            // The animated value is a volume multiplier from 0 to 1, applied to both channels. For
            // example, PlaySoundResource(res, mp, true) fades from 0 to 1 over 1000 ms.
            ValueAnimator animator = ValueAnimator.ofFloat(fadeIn ? 0f : 1f, fadeIn ? 1f : 0f);
            animator.setDuration(duration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        mp.setVolume((float) animation.getAnimatedValue(), (float) animation.getAnimatedValue());
                    } catch (Exception e) {}
                }
            });
            // Only a fade-out can stop and release the player when it ends. A fade-in leaves it
            // playing at full volume.
            if (!fadeIn && stopWhenDone) {
                animator.addListener(new AnimatorListenerAdapter() {
                    // The release happens when the animation ends, including when it is cancelled.
                    @Override public void onAnimationEnd(Animator animation) { StopAudio(mp); }
                });
            }
            animator.start();
            return animator;
        } catch(Exception e) { ErrorHandler.PrintError(e); }
        return null;
    }

    public static float GetSystemVolumeLevel() {
        // This is the music stream's raw step index, which runs from 0 to the stream maximum and
        // isn't scaled to 0..1. On any error it returns 1.
        try      { int vol = ((AudioManager) Application.context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC); return vol; }
        catch(Exception e) { return 1; }
    }

}
