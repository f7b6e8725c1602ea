/*
 * ViewPager that can stop chosen views, found by id, from intercepting its touch gestures, and
 * that tears itself down when it leaves the window unless keep_contents is set. On each intercept
 * check with dispatchTouch on, every id in parentIds is looked up in activity, and ViewPager,
 * ListView, ScrollView and GridView matches are told not to intercept. ForceDestroy clears the
 * adapter, the id list and the activity reference. SetScrollFactor swaps the pager's private
 * scroller for a cmnScroller through reflection.
 */
package com.galneno.controls.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.objects.cmnScroller;
import com.galneno.controls.statics.ErrorHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class nvkViewPager extends ViewPager implements CommonViewInterface
    {
    /**
     * When true, onInterceptTouchEvent needs both activity and parentIds to be non-null.
     */
    public  boolean dispatchTouch = false;
    public  Activity activity;
    public  ArrayList<Integer> parentIds = new ArrayList<>();
    /**
     * Set to true to keep the adapter and the child views when the pager is detached from the
     * window.
     */
    public  boolean keep_contents = false;


    public nvkViewPager(Context context)
        {
        super(context);
        }


    public nvkViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        }

    @Override protected void
    onDetachedFromWindow () {
        super.onDetachedFromWindow();

        if (keep_contents)
            return;

        ForceDestroy();
        }

    /**
     * Each removal step has its own try, so a failing adapter reset does not stop the rest;
     * afterwards parentIds is null rather than empty.
     */
    public void ForceDestroy()
        {
        try
            {
            setAdapter(null);
            }
        catch (Exception e)
            {
            }

        if (parentIds!=null)
            parentIds.clear();

        activity = null;
        parentIds = null;

        try
            {
            removeAllViews();
            }
        catch (Exception e)
            {
            }
        }

    public void SetScrollFactor(double value)
    {
    try
        {

        // mScroller is a private instance field of ViewPager and sInterpolator a static one, which
        // is why get(null) is used; a failed lookup is reported and the pager keeps its scroller.
        Field scroller = ViewPager.class.getDeclaredField("mScroller");

        scroller.setAccessible(true);

        Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");

        interpolator.setAccessible(true);

        // The replacement reuses ViewPager's own interpolator, so only the factor set below
        // differs.
        Scroller scroller_object = new cmnScroller(this.getContext(),
                                                    (Interpolator)interpolator.get(null));

        scroller.set(this,scroller_object);

        ((cmnScroller)scroller_object).setScrollDurationFactor(value);
        }
    catch (Exception e)
        {
        ErrorHandler.PrintError(e);
        }
        
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (dispatchTouch)
            {
            // Runs on every intercept call, not only at touch down; ids missing from the activity
            // and views of other types are skipped.
            for (int i=0; i<parentIds.size(); i++)
                {
                View     v;
                ViewPager parent;

                v = activity.findViewById(parentIds.get(i));

                if (v != null)
                    {
                    if (v instanceof ViewPager)
                        {
                        parent = (ViewPager) v;

                        // requestDisallowInterceptTouchEvent(true) is also passed up to that
                        // view's own parents.
                        parent.requestDisallowInterceptTouchEvent(true);
                        }
                    else if (v instanceof ListView)
                        {
                        ((ListView)v).requestDisallowInterceptTouchEvent(true);
                        }
                    else if (v instanceof ScrollView)
                        {
                        ((ScrollView)v).requestDisallowInterceptTouchEvent(true);
                        }
                    else if (v instanceof GridView)
                        {
                        ((GridView)v).requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
            }

        // The loop above leaves the pager's own interception decision unchanged.
        return super.onInterceptTouchEvent(ev);
        }
    }
