/*
 * Static helpers that start animations on Android views: rotation, fades, height and width changes
 * made through layout params, per-frame float values passed to a Handler.Callback, 3D flips, and
 * background or text colour blends. Each chain of overloads fills in defaults such as 1000 ms, no
 * offset, or accelerate-decelerate or linear easing, and ends in one worker method per effect. The
 * workers that use view Animations usually call clearAnimation before startAnimation, so a new
 * effect replaces whatever Animation the view was running. Flips and colour changes use property
 * animators instead, which clearAnimation does not stop. Most failures are caught, passed to
 * ErrorHandler.PrintError and reported as a null return.
 */
package com.galneno.controls.statics;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.galneno.controls.R;

/**
 * Holds only static methods and no fields, so each effect's state lives in the objects its call
 * creates and in the listeners it attaches.
 */
public class Animations {

    /**
     * Chooses one of the platform easing curves; GetInterpolator turns a value into an
     * Interpolator instance.
     */
    public enum INTERPOLATOR {
        ACCELERATE_DECELERATE_INTERPOLATOR,
        ACCELERATE_INTERPOLATOR,
        ANTICIPATE_INTERPOLATOR,
        BOUNCE_INTERPOLATOR,
        CYCLE_INTERPOLATOR,
        DECELERATE_INTERPOLATOR,
        LINEAR_INTERPOLATOR,
        OVERSHOOT_INTERPOLATOR
    }

    /**
     * Returns a new interpolator on each call, so no two animations share one. CYCLE_INTERPOLATOR
     * uses a single cycle, so that curve swings out and back once over the duration. No enum value
     * reaches the default branch. A null argument throws NullPointerException from the switch
     * itself, and AnimateHeight and AnimateWidth call this outside their try blocks.
     */
    public static Interpolator GetInterpolator(INTERPOLATOR interpolator) {
        switch (interpolator) {
            case ACCELERATE_DECELERATE_INTERPOLATOR:
                return new AccelerateDecelerateInterpolator();
            case ACCELERATE_INTERPOLATOR:
                return new AccelerateInterpolator();
            case ANTICIPATE_INTERPOLATOR:
                return new AnticipateInterpolator();
            case BOUNCE_INTERPOLATOR:
                return new BounceInterpolator();
            case CYCLE_INTERPOLATOR:
                return new CycleInterpolator(1);
            case DECELERATE_INTERPOLATOR:
                return new DecelerateInterpolator();
            case LINEAR_INTERPOLATOR:
                return new LinearInterpolator();
            case OVERSHOOT_INTERPOLATOR:
                return new OvershootInterpolator();
            default:
                return new AccelerateDecelerateInterpolator();
        }
    }

    /**
     * Passes Animation.INFINITE, so the rotation repeats until the view's animation is cleared or
     * replaced.
     */
    public static Animation RotateInfinately(View view, int durationMillies) {
        return Rotate(view, durationMillies, Animation.INFINITE);
    }

    /**
     * A repeat count of 0 means the rotation plays one time, with no repeats.
     */
    public static Animation RotateOnce(View view, int durationMillies) {
        return Rotate(view, durationMillies, 0);
    }

    /**
     * Loads the rotate animation resource, then overrides its duration and repeat count. A
     * duration of 0 or less falls back to 1000 ms, and any negative repeat count becomes INFINITE.
     * If loading or starting throws, for example because view is null, the error is logged and
     * null is returned.
     */
    private static Animation Rotate(View view, int durationMillies, int repeatCount) {
        try {
            Animation new_animation = AnimationUtils.loadAnimation(Application.context, R.anim.rotate);
            new_animation.setDuration(durationMillies > 0 ? durationMillies : 1000);
            new_animation.setRepeatCount(repeatCount < 0 ? Animation.INFINITE : repeatCount);
            view.clearAnimation();
            view.startAnimation(new_animation);
            return new_animation;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return null;
    }

    /**
     * Fade-out defaults are 1000 ms, no start offset, no callback and no visibility change.
     * Without the visibility change the view ends fully transparent but stays VISIBLE and keeps
     * its layout space.
     */
    public static Animation FadeOut(View view) {
        return Fade(view, 1000, 0, false, null, false);
    }

    public static Animation FadeOut(View view, boolean change_visibility) {
        return Fade(view, 1000, 0, false, null, change_visibility);
    }

    public static Animation FadeOut(View view, int durationMillies) {
        return Fade(view, durationMillies, 0, false, null, false);
    }

    public static Animation FadeOut(View view, int durationMillies, boolean change_visibility) {
        return Fade(view, durationMillies, 0, false, null, change_visibility);
    }

    public static Animation FadeOut(View view, int durationMillies, int startOffset) {
        return Fade(view, durationMillies, startOffset, false, null, false);
    }

    public static Animation FadeOut(View view, int durationMillies, int startOffset, boolean change_visibility) {
        return Fade(view, durationMillies, startOffset, false, null, change_visibility);
    }

    /**
     * onFinish only runs if this fade is still the view's animation when the fade ends.
     */
    public static Animation FadeOut(View view, int durationMillies, final Runnable onFinish) {
        return Fade(view, durationMillies, 0, false, onFinish, false);
    }

    public static Animation FadeOut(View view, int durationMillies, final Runnable onFinish, boolean change_visibility) {
        return Fade(view, durationMillies, 0, false, onFinish, change_visibility);
    }

    public static Animation FadeOut(View view, int durationMillies, int startOffset, final Runnable onFinish) {
        return Fade(view, durationMillies, startOffset, false, onFinish, false);
    }

    public static Animation FadeOut(View view, int durationMillies, int startOffset, final Runnable onFinish, boolean change_visibility) {
        return Fade(view, durationMillies, startOffset, false, onFinish, change_visibility);
    }

    /**
     * Fade-in overloads use the same defaults as FadeOut, with the alpha range reversed.
     */
    public static Animation FadeIn(View view) {
        return Fade(view, 1000, 0, true, null, false);
    }

    public static Animation FadeIn(View view, boolean change_visibility) {
        return Fade(view, 1000, 0, true, null, change_visibility);
    }

    public static Animation FadeIn(View view, int durationMillis) {
        return Fade(view, durationMillis, 0, true, null, false);
    }

    public static Animation FadeIn(View view, int durationMillis, boolean change_visibility) {
        return Fade(view, durationMillis, 0, true, null, change_visibility);
    }

    public static Animation FadeIn(View view, int durationMillis, final Runnable onFinish) {
        return Fade(view, durationMillis, 0, true, onFinish, false);
    }

    public static Animation FadeIn(View view, int durationMillis, final Runnable onFinish, boolean change_visibility) {
        return Fade(view, durationMillis, 0, true, onFinish, change_visibility);
    }

    public static Animation FadeIn(View view, int durationMillis, int startOffset) {
        return Fade(view, durationMillis, startOffset, true, null, false);
    }

    public static Animation FadeIn(View view, int durationMillis, int startOffset, boolean change_visibility) {
        return Fade(view, durationMillis, startOffset, true, null, change_visibility);
    }

    public static Animation FadeIn(View view, int durationMillis, int startOffset, final Runnable onFinish) {
        return Fade(view, durationMillis, startOffset, true, onFinish, false);
    }

    /**
     * Builds one AlphaAnimation from 0 to 1 or from 1 to 0, attaches an end listener only when
     * there is a callback or a visibility change, then replaces the view's current animation with
     * it.
     */
    public static Animation Fade(final View view, int durationMillies, int startOffset, final boolean fadeIn, final Runnable onFinish, boolean change_visibility) {
        try {
            // Set to VISIBLE first, so a fade-in of a GONE or INVISIBLE view is actually drawn; a
            // hidden view given a fade-out also becomes visible while the fade runs.
            view.setVisibility(View.VISIBLE);

            final AlphaAnimation alpha = new AlphaAnimation(fadeIn ? 0f : 1f, fadeIn ? 1f : 0f);
            alpha.setStartOffset(startOffset);
            // A zero or negative duration falls back to 1000 ms, so FadeOut(v, 0) lasts one
            // second.
            alpha.setDuration(durationMillies > 0 ? durationMillies : 1000);
            alpha.setRepeatCount(0);
            // fillAfter keeps the final alpha after the run. It is off when visibility is set at
            // the end, so a fade-out leaves the view GONE rather than held at alpha 0, and a
            // fade-in returns to the view's own alpha.
            alpha.setFillAfter(change_visibility ? false : true);

            // Without a callback or a visibility change nothing has to happen at the end, so no
            // listener is attached.
            if (onFinish != null || change_visibility) {
                alpha.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try {
                            // Drops the end event if another animation has replaced alpha on the
                            // view by the time it arrives, so a superseded fade cannot fire its
                            // callback or change visibility over the newer animation. Both checks
                            // must pass, and any exception while checking also drops the event.
                            if (view.getAnimation() != alpha)
                                return;

                            if (!alpha.hasEnded())
                                return;
                        } catch (Exception e) {
                            return;
                        }

                        if (onFinish != null) {
                            // The callback is handed to Threads.RunOnUI, and any exception it
                            // throws is swallowed without logging.
                            Threads.RunOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        onFinish.run();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                        if (change_visibility) {
                            Threads.RunOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A fade-in ends VISIBLE and a fade-out ends GONE, which
                                        // also removes the view from layout.
                                        view.setVisibility(fadeIn ? View.VISIBLE : View.GONE);
                                    } catch (Exception e) {
                                        ErrorHandler.PrintError(e);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

            // Clearing first stops the view's current animation, so the older fade no longer
            // matches getAnimation() in the check above.
            view.clearAnimation();
            view.startAnimation(alpha);
            return alpha;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return null;
    }

    /**
     * A duration of 0 makes the change show at toAlpha on the first frame instead of easing.
     */
    public static Animation FadeTo(View view, float fromAlpha, float toAlpha) {
        return FadeTo(view, fromAlpha, toAlpha, 0);
    }

    /**
     * Unlike Fade, the duration is used as given, visibility is left alone, and fillAfter always
     * holds toAlpha after the run. For example, FadeTo(v, 1f, 0.5f, 300) leaves v half
     * transparent.
     */
    public static Animation FadeTo(View view, float fromAlpha, float toAlpha, int durationMillies) {
        try {
            AlphaAnimation alpha = new AlphaAnimation(fromAlpha, toAlpha);
            alpha.setDuration(durationMillies);
            alpha.setRepeatCount(0);
            alpha.setFillAfter(true);
            view.clearAnimation();
            view.startAnimation(alpha);
            return alpha;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return null;
    }

    /**
     * Starts from the view's measured height, which is 0 if the view has not been measured yet.
     */
    public static Animation AnimateHeight(View view, int endHeight, int duration) {
        return AnimateHeight(view, view.getMeasuredHeight(), endHeight, duration);
    }

    /**
     * The callback runs through view.post after the animation ends.
     */
    public static Animation AnimateHeight(View view, int endHeight, int duration, Runnable onComplete) {
        return AnimateHeight(view, view.getMeasuredHeight(), endHeight, duration, onComplete);
    }

    public static Animation AnimateHeight(View view, int startHeight, int endHeight, int duration) {
        return AnimateHeight(view, startHeight, endHeight, duration, INTERPOLATOR.ACCELERATE_DECELERATE_INTERPOLATOR);
    }

    public static Animation AnimateHeight(View view, int startHeight, int endHeight, int duration, Runnable onComplete) {
        return AnimateHeight(view, startHeight, endHeight, duration, INTERPOLATOR.ACCELERATE_DECELERATE_INTERPOLATOR, onComplete);
    }

    public static Animation AnimateHeight(View view, int startHeight, int endHeight, int duration, INTERPOLATOR interpolator) {
        return AnimateHeight(view, startHeight, endHeight, duration, interpolator, null);
    }

    public static Animation AnimateHeight(View view, int startHeight, int endHeight, int duration, INTERPOLATOR interpolator, Runnable onComplete) {
        return AnimateHeight(view, startHeight, endHeight, duration, interpolator, onComplete, true);
    }

    /**
     * Resolves the start and end heights to pixels, then runs an Animation that rewrites
     * layoutParams.height on every frame, so the parent lays out the view at each step and not
     * only redraws it.
     */
    public static Animation AnimateHeight(final View view, int startHeight, int endHeight, int duration, INTERPOLATOR interpolator, final Runnable onCompleteRunnable, boolean measure) {
        // WRAP_CONTENT and MATCH_PARENT are accepted as the start or end and replaced by measured
        // pixel heights. For wrap content, the view is measured at the parent's exact width with
        // unbounded height, which gives its natural content height. This needs a parent View. With
        // measure set to false, the existing measured height is reused.
        if (startHeight == ViewGroup.LayoutParams.WRAP_CONTENT || endHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
            if (measure)
                view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Only one side is resolved here: the start if it is the sentinel, otherwise the end.
            if (startHeight == ViewGroup.LayoutParams.WRAP_CONTENT)
                startHeight = view.getMeasuredHeight();
            else
                endHeight = view.getMeasuredHeight();
        }

        // Match parent measures against the parent's current width and height exactly, so the
        // resolved value equals the parent's height.
        if (startHeight == ViewGroup.LayoutParams.MATCH_PARENT || endHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
            if (measure)
                view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getHeight(), View.MeasureSpec.EXACTLY));
            if (startHeight == ViewGroup.LayoutParams.MATCH_PARENT)
                startHeight = view.getMeasuredHeight();
            else
                endHeight = view.getMeasuredHeight();
        }

        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // The same params object is changed in place and reused by every frame. The first height
        // is clamped to at least 1 pixel, so a start of 0 gives a 1-pixel view until the first
        // frame. The frames themselves still blend from the unclamped start.
        layoutParams.height = Math.max(1, startHeight);

        final int finalStart = startHeight;
        final int finalEnd = endHeight;

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                // A linear blend between the resolved heights after easing: with start 0, end 200
                // and interpolatedTime 0.25 it gives 50. The int cast truncates, and easings such
                // as overshoot or anticipate can push the height past either end.
                layoutParams.height = finalStart + (int) ((finalEnd - finalStart) * interpolatedTime);
                view.setLayoutParams(layoutParams);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setInterpolator(GetInterpolator(interpolator));

        if (onCompleteRunnable != null)
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        // Posting puts the callback on the view's message queue, so it runs after
                        // the end event returns rather than inside it. Its exceptions are
                        // swallowed.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    onCompleteRunnable.run();
                                } catch (Exception e) {
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

        animation.setDuration(duration);

        view.clearAnimation();

        // Trigger layout
        view.requestLayout();

        // The clamped start height reaches the screen through the layout requested just before
        // this call.
        view.startAnimation(animation);

        try {
            // Redraws the parent so the area the view grows into or frees is repainted. Failures
            // here are ignored.
            if (view.getParent() != null)
                ((View) view.getParent()).invalidate();
        } catch (Exception e) {
        }

        return animation;
    }

    /**
     * Defaults to 500 ms with no callback.
     */
    public static Animation ToggleHeight(View view) {
        return ToggleHeight(view, 500);
    }

    public static Animation ToggleHeight(View view, int duration) {
        return ToggleHeight(view, duration, null);
    }

    public static Animation ToggleHeight(final View view, int duration, final Runnable on_complete) {
        return ToggleHeight(view, duration, on_complete, null, 0, 0);
    }

    /**
     * Reads the open or closed state from the measured height: 0 or less counts as closed, so the
     * call opens the view to its wrapped content height; otherwise it collapses the view to 0. The
     * icon is swapped right away to the image for the state being entered, and only when an
     * ImageView is given and both resource ids are non-zero.
     */
    public static Animation ToggleHeight(final View view, int duration, final Runnable on_complete, ImageView imageView, int closedImageRes, int openImageRes) {
        try {
            boolean will_open = view.getMeasuredHeight() <= 0;
            if (imageView != null && openImageRes != 0 && closedImageRes != 0)
                imageView.setImageResource(will_open ? openImageRes : closedImageRes);

            // Starts from the current measured height through the short AnimateHeight overload.
            // For example, a closed view whose content measures 120 px animates from 0 to 120.
            return AnimateHeight(view, will_open ? ViewGroup.LayoutParams.WRAP_CONTENT : 0, duration, new Runnable() {
                @Override
                public void run() {
                    try {
                        // After the run the height is set back to WRAP_CONTENT or 0, so an opened
                        // view can still resize with its content instead of staying at the last
                        // animated pixel height.
                        Views.setHeight(view, will_open ? ViewGroup.LayoutParams.WRAP_CONTENT : 0f);
                    } catch (Exception e) {
                    }
                    try {
                        // on_complete may be null; the exception that causes is caught and
                        // ignored.
                        on_complete.run();
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
            // Errors are logged and null is returned, while an icon change made above stays in
            // place.
            ErrorHandler.PrintError(e);
        }
        return null;
    }

    /**
     * Starts from the measured width, which is 0 when the view has not been measured.
     */
    public static Animation AnimateWidth(View view, int endWidth, int duration) {
        return AnimateWidth(view, view.getMeasuredWidth(), endWidth, duration);
    }

    public static Animation AnimateWidth(View view, int endWidth, int duration, Runnable onComplete) {
        return AnimateWidth(view, view.getMeasuredWidth(), endWidth, duration, onComplete);
    }

    public static Animation AnimateWidth(View view, int startWidth, int endWidth, int duration) {
        return AnimateWidth(view, startWidth, endWidth, duration, INTERPOLATOR.ACCELERATE_DECELERATE_INTERPOLATOR);
    }

    public static Animation AnimateWidth(View view, int startWidth, int endWidth, int duration, Runnable onComplete) {
        return AnimateWidth(view, startWidth, endWidth, duration, INTERPOLATOR.ACCELERATE_DECELERATE_INTERPOLATOR, onComplete);
    }

    public static Animation AnimateWidth(View view, int startWidth, int endWidth, int duration, INTERPOLATOR interpolator) {
        return AnimateWidth(view, startWidth, endWidth, duration, interpolator, null);
    }

    /**
     * Follows the same scheme as AnimateHeight, applied to layout width. Wrap content is measured
     * with both dimensions unbounded, which gives the view's natural width whatever its parent's
     * size. Match parent measures against the parent's exact size and needs a parent View.
     */
    public static Animation AnimateWidth(final View view, int startWidth, int endWidth, int duration, INTERPOLATOR interpolator, final Runnable onCompleteRunnable) {
        if (startWidth == ViewGroup.LayoutParams.WRAP_CONTENT || endWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            if (startWidth == ViewGroup.LayoutParams.WRAP_CONTENT)
                startWidth = view.getMeasuredWidth();
            else
                endWidth = view.getMeasuredWidth();
        }

        if (startWidth == ViewGroup.LayoutParams.MATCH_PARENT || endWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
            view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getHeight(), View.MeasureSpec.EXACTLY));
            if (startWidth == ViewGroup.LayoutParams.MATCH_PARENT)
                startWidth = view.getMeasuredWidth();
            else
                endWidth = view.getMeasuredWidth();
        }

        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // The start width is written as given, with no 1-pixel floor and no requestLayout call
        // here, so the first frame is what applies it.
        layoutParams.width = startWidth;

        final int finalStart = startWidth;
        final int finalEnd = endWidth;

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                // With start 300, end 100 and interpolatedTime 0.5 this gives 200.
                layoutParams.width = finalStart + (int) ((finalEnd - finalStart) * interpolatedTime);
                view.setLayoutParams(layoutParams);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setInterpolator(GetInterpolator(interpolator));

        if (onCompleteRunnable != null)
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        // Completion is posted to the view's queue and its exceptions are
                        // swallowed, as in AnimateHeight.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    onCompleteRunnable.run();
                                } catch (Exception e) {
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

        animation.setDuration(duration);

        view.clearAnimation();

        view.startAnimation(animation);

        return animation;
    }

    /**
     * Defaults to linear easing, so the values move at a constant speed.
     */
    public static Animation ValueAnimation(View view, float startValue, float endValue, long durationMillis, Handler.Callback callback) {
        return ValueAnimation(view, startValue, endValue, durationMillis, INTERPOLATOR.LINEAR_INTERPOLATOR, callback);
    }

    public static Animation ValueAnimation(View view, float startValue, float endValue, long durationMillis, INTERPOLATOR interpolator, Handler.Callback callback) {
        // Single values are wrapped into one-element arrays, so the callback always receives a
        // float array.
        return ValueAnimation(view, new float[]{startValue}, new float[]{endValue}, durationMillis, interpolator, callback);
    }

    public static Animation ValueAnimation(View view, float[] startValues, float[] endValues, long durationMillis, Handler.Callback callback) {
        return ValueAnimation(view, startValues, endValues, durationMillis, INTERPOLATOR.LINEAR_INTERPOLATOR, callback);
    }

    public static Animation ValueAnimation(View view, float[] startValues, float[] endValues, long durationMillis, INTERPOLATOR interpolator, Handler.Callback callback) {
        return ValueAnimation(view, startValues, endValues, durationMillis, interpolator, callback, true);
    }

    /**
     * Drives a callback with interpolated floats instead of changing the view. The view only
     * provides the animation clock, so it must be attached and drawn for frames to arrive.
     * endValues must be at least as long as startValues, and callback must be non-null because
     * every frame calls it.
     */
    public static Animation ValueAnimation(View view, float[] startValues, float[] endValues, long durationMillis, final INTERPOLATOR interpolator, final Handler.Callback callback, boolean clearAnimation) {
        // One Message and one array are created per call and reused for every frame, so the
        // callback receives the same objects each time and must copy any values it keeps. They are
        // passed straight to handleMessage, not sent through a Handler.
        final Message msgTransformation = new Message();
        final float[] objTransformation = new float[startValues.length];

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                // arg1 is progress in thousandths after easing, and arg2 is 0 while running. For
                // example, start 10 and end 20 at interpolatedTime 0.5 give arg1 500 and obj {15}.
                msgTransformation.arg1 = (int) (interpolatedTime * 1000.0f);
                msgTransformation.arg2 = 0;
                for (int i = 0; i < startValues.length; i++) {
                    objTransformation[i] = startValues[i] + ((endValues[i] - startValues[i]) * interpolatedTime);
                }
                msgTransformation.obj = objTransformation;
                callback.handleMessage(msgTransformation);
            }
        };

        // The animation is created before this block, so it is returned even if setup or starting
        // fails.
        try {
            final Message msgInterpolator = new Message();
            final float[] objInterpolator = new float[startValues.length];

            animation.setInterpolator(GetInterpolator(interpolator));

            animation.setDuration(durationMillis);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The end event sends a separate Message with arg1 1000 and arg2 1, so the
                    // callback can tell the final call apart. Its values are start plus (end minus
                    // start), which equal the end values up to float rounding.
                    msgInterpolator.arg1 = 1000;
                    msgInterpolator.arg2 = 1;
                    for (int i = 0; i < startValues.length; i++) {
                        objInterpolator[i] = startValues[i] + (endValues[i] - startValues[i]);
                    }
                    msgInterpolator.obj = objInterpolator;
                    callback.handleMessage(msgInterpolator);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // Passing false skips the explicit clearAnimation call before starting.
            if (clearAnimation)
                view.clearAnimation();

            view.startAnimation(animation);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return animation;
    }

    /**
     * Horizontal flips default to 1000 ms, linear easing and no callback.
     */
    public static ViewPropertyAnimator FlipHorizontally(View view) {
        return FlipHorizontally(view, 1000);
    }

    public static ViewPropertyAnimator FlipHorizontally(View view, long durationMillis) {
        return FlipHorizontally(view, durationMillis, INTERPOLATOR.LINEAR_INTERPOLATOR);
    }

    public static ViewPropertyAnimator FlipHorizontally(View view, long durationMillis, INTERPOLATOR interpolator) {
        return FlipHorizontally(view, durationMillis, interpolator, null);
    }

    public static ViewPropertyAnimator FlipHorizontally(View view, long durationMillis, INTERPOLATOR interpolator, Handler.Callback callback) {
        return FlipView(view, true, durationMillis, interpolator, callback);
    }

    /**
     * Vertical flips rotate around the X axis and use the same defaults as horizontal ones.
     */
    public static ViewPropertyAnimator FlipVertically(View view) {
        return FlipVertically(view, 1000);
    }

    public static ViewPropertyAnimator FlipVertically(View view, long durationMillis) {
        return FlipVertically(view, durationMillis, INTERPOLATOR.LINEAR_INTERPOLATOR);
    }

    public static ViewPropertyAnimator FlipVertically(View view, long durationMillis, INTERPOLATOR interpolator) {
        return FlipVertically(view, durationMillis, interpolator, null);
    }

    public static ViewPropertyAnimator FlipVertically(View view, long durationMillis, INTERPOLATOR interpolator, Handler.Callback callback) {
        return FlipView(view, false, durationMillis, interpolator, callback);
    }

    public static ViewPropertyAnimator FlipView(View view, boolean horizontally) {
        return FlipView(view, horizontally, 1000);
    }

    public static ViewPropertyAnimator FlipView(View view, boolean horizontally, long durationMillis) {
        return FlipView(view, horizontally, durationMillis, INTERPOLATOR.LINEAR_INTERPOLATOR);
    }

    public static ViewPropertyAnimator FlipView(View view, boolean horizontally, long durationMillis, INTERPOLATOR interpolator) {
        return FlipView(view, horizontally, durationMillis, interpolator, null);
    }

    /**
     * Spins the view one full turn around the Y axis for a horizontal flip or the X axis for a
     * vertical one, using the view's property animator, then resets the rotation and notifies the
     * callback.
     */
    public static ViewPropertyAnimator FlipView(View view, final boolean horizontally, long durationMillis, INTERPOLATOR interpolator, final Handler.Callback callback) {
        // view.animate() needs API level 12, so older devices get null and nothing happens.
        if (Build.VERSION.SDK_INT < 12)
            return null;

        ViewPropertyAnimator viewPropertyAnimator = null;
        try {
            final View finalView = view;

            view.clearAnimation();
            // The rotation is reset to 0 so the animator always turns a full 360 degrees, even
            // after a flip that was interrupted partway.
            if (horizontally)
                view.setRotationY(0);
            else
                view.setRotationX(0);

            // view.animate() returns the view's own property animator, so the listener set below
            // stays on it for later animate() calls on the same view.
            ViewPropertyAnimator baseAnimator = view
                    .animate()
                    .setInterpolator(GetInterpolator(interpolator))
                    .setDuration(durationMillis);

            // Rotate around the axis that matches the flip direction
            viewPropertyAnimator = (horizontally ? baseAnimator.rotationY(360f) : baseAnimator.rotationX(360f))
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                            try {
                                // At the end the rotation goes from 360 back to 0, which looks the
                                // same, so the next flip starts from a clean value. The callback
                                // then receives an empty Message.
                                finalView.clearAnimation();
                                if (Build.VERSION.SDK_INT >= 11) {
                                    if (horizontally)
                                        finalView.setRotationY(0.0f);
                                    else
                                        finalView.setRotationX(0.0f);
                                }
                            } catch (Exception e) {
                                ErrorHandler.PrintError(e);
                            }
                            if (callback != null)
                                callback.handleMessage(new Message());
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            // A cancelled flip is also reset to 0, but the callback is not called.
                            try {
                                if (Build.VERSION.SDK_INT >= 11) {
                                    if (horizontally)
                                        finalView.setRotationY(0.0f);
                                    else
                                        finalView.setRotationX(0.0f);
                                }
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
            viewPropertyAnimator.start();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }

        return viewPropertyAnimator;
    }

    /**
     * Starts from the colour returned by Views.getBackgroundColor.
     */
    public static ValueAnimator ChangeColor(View view, int toColor) {
        return ChangeColor(view, Views.getBackgroundColor(view), toColor);
    }

    public static ValueAnimator ChangeColor(View view, int fromColor, int toColor) {
        return ChangeColor(view, fromColor, toColor, 1000);
    }

    public static ValueAnimator ChangeColor(View view, int fromColor, int toColor, int durationMillis) {
        return ChangeColor(view, fromColor, toColor, durationMillis, 0);
    }

    /**
     * ArgbEvaluator blends each ARGB channel separately, and every frame sets the blended int as a
     * plain background colour. clearAnimation does not stop ValueAnimators, so two overlapping
     * colour changes on the same view both keep writing. Returns null below API level 11, where
     * ValueAnimator is not available.
     */
    public static ValueAnimator ChangeColor(final View view, int fromColor, int toColor, int durationMillis, int delayMillis) {
        if (Build.VERSION.SDK_INT < 11)
            return null;
        try {
            view.setVisibility(View.VISIBLE);
            view.clearAnimation();
            ValueAnimator animation = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
            // The delay and duration are used as given; a duration of 0 goes straight to toColor.
            animation.setStartDelay(delayMillis);
            animation.setDuration(durationMillis);
            animation.setRepeatCount(0);
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    view.setBackgroundColor((Integer) animator.getAnimatedValue());
                }
            });
            animation.start();
            return animation;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return null;
        }
    }

    /**
     * Starts from the text colour currently drawn for the view's state.
     */
    public static ValueAnimator ChangeTextColor(TextView view, int toColor) {
        return ChangeTextColor(view, view.getCurrentTextColor(), toColor);
    }

    public static ValueAnimator ChangeTextColor(TextView view, int fromColor, int toColor) {
        return ChangeTextColor(view, fromColor, toColor, 1000);
    }

    public static ValueAnimator ChangeTextColor(TextView view, int fromColor, int toColor, int durationMillis) {
        return ChangeTextColor(view, fromColor, toColor, durationMillis, 0);
    }

    /**
     * Works like ChangeColor, but each frame calls setTextColor with one colour, which replaces
     * any state-dependent colour list on the view for good.
     */
    public static ValueAnimator ChangeTextColor(final TextView view, int fromColor, int toColor, int durationMillis, int delayMillis) {
        if (Build.VERSION.SDK_INT < 11)
            return null;
        try {
            view.setVisibility(View.VISIBLE);
            view.clearAnimation();
            ValueAnimator animation = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
            animation.setStartDelay(delayMillis);
            animation.setDuration(durationMillis);
            animation.setRepeatCount(0);
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    view.setTextColor((Integer) animator.getAnimatedValue());
                }
            });
            animation.start();
            return animation;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return null;
        }
    }

}
