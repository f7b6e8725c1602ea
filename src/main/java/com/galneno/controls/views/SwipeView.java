/*
 * Manages a layout with one front child and up to two back children, which are found by their
 * resource id names. A horizontal fling slides the front view aside to uncover a back view, or
 * slides it back to cover it. Sliding works by animating the front view's left or right margin
 * between zero and the width of the back view. The opened field records which side is showing, and
 * the fling handler uses it to pick the action. Initialize runs again each time a child is added.
 * Detaching destroys the children only when keep_contents is false.
 */
package com.galneno.controls.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;

public class SwipeView extends FrameLayout implements CommonViewInterface
{

	/**
	 * Minimum horizontal travel, in pixels, between the down event and the up event for a fling to
	 * count. The velocity threshold below is in pixels per second, the unit GestureDetector
	 * reports.
	 */
	private static final int SWIPE_THRESHOLD = 50;
	private static final int SWIPE_VELOCITY_THRESHOLD = 50;

	//keep contents on detach
	public boolean keep_contents;

	/**
	 * Children found by Initialize: the front view slides and the back views lie beneath it.
	 * Either back view may be null, and OpenClose ignores a side whose view is missing.
	 */
	private View viewLeft, viewRight, viewFront;
	/**
	 * This is the front view's own LayoutParams object, so writing its margins and requesting
	 * layout moves the front view. It stays null until Initialize finds a front view and a back
	 * view, and is null again after ForceDestroy.
	 */
	private FrameLayout.LayoutParams params;
	//-1 left open, 1 right open, 0 closed
	private int opened;

	//the gesture detector
	final GestureDetector gesture_detector;

	/**
	 * Shuts any right opening first, then pushes the front view's left margin out to the left
	 * view's width. opened becomes -1 only when a left view exists; otherwise it stays 0.
	 */
	public void OpenLeft()
	{
		OpenClose(false, false);
		OpenClose(true, true);
		opened = null != viewLeft ? -1 : 0;
	}

	//opens the right view
	public void OpenRight()
	{
		// Mirror of OpenLeft: the left margin animates back to zero while the right margin grows
		// to the right view's width.
		OpenClose(false, true);
		OpenClose(true, false);
		opened = null == viewRight ? 0 : 1;
	}

	// Closes the swipe view
	public void Close()
	{
		// Both margins animate to zero. Sides with no back view are skipped inside OpenClose.
		OpenClose(false, true);
		OpenClose(false, false);
		opened = 0;
	}

	//animates the front view's left or right margin to the back view's width (open) or to zero (close)
	private void OpenClose(final boolean open, final boolean left)
	{
		// A side without a back view has nothing to uncover, so no animator is created for it.
		if (left && null == viewLeft)
			return;
		if (!left && null == viewRight)
			return;
		try
		{
			// The animation starts from the margin's current value, so one started mid-slide
			// continues from where the front view is. The target is the back view's measured
			// width: a 240 px left view moves leftMargin from 0 to 240, and closing runs it back
			// to 0.
			ValueAnimator animator = ValueAnimator.ofInt(left ? params.leftMargin : params.rightMargin,
					open ? (left ? viewLeft : viewRight).getMeasuredWidth() : 0);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					try
					{
						if (left)
							params.leftMargin = (Integer) animation.getAnimatedValue();
						else
							params.rightMargin = (Integer) animation.getAnimatedValue();
						// Margin changes only take effect on the next layout pass, so each
						// animation frame must request one.
						requestLayout();
					}
					catch (Exception e)
					{
					}
				}
			});

			animator.setDuration(500);
			animator.setInterpolator(new DecelerateInterpolator());
			animator.start();
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Only the left margin is animated shut. opened is cleared only if it recorded the left side,
	 * so closing the side that isn't open leaves the state unchanged.
	 */
	public void CloseLeft()
	{
		OpenClose(false, true);
		if (-1 == opened)
			opened = 0;
	}

	public void CloseRight()
	{
		OpenClose(false, false);
		if (1 == opened)
			opened = 0;
	}

	/**
	 * Runs from onViewAdded for each added child, so it rescans every time. The views are
	 * recognised by the ids named back_left, back_right and front in the application's package,
	 * not by their position.
	 */
	public void Initialize()
	{
		int id_view_left = 0;
		int id_view_right = 0;
		int id_view_front = 0;
		try
		{
			//the ids of the views
			id_view_left = getResources().getIdentifier("back_left", "id", Application.context.getPackageName());
			id_view_right = getResources().getIdentifier("back_right", "id", Application.context.getPackageName());
			id_view_front = getResources().getIdentifier("front", "id", Application.context.getPackageName());

			final int count = getChildCount();
			View nextChild;
			for (int i = 0; i < count; i++)
			{
				nextChild = getChildAt(i);
				if (nextChild.getId() == id_view_left)
					viewLeft = nextChild;
				else if (nextChild.getId() == id_view_right)
					viewRight = nextChild;
				else if (nextChild.getId() == id_view_front)
					viewFront = nextChild;
			}

			//if there are no views, we'll just not operate on it
			if (null == viewFront || (null == viewLeft && null == viewRight))
				return;

			//the front view's margins are animated
			params = (FrameLayout.LayoutParams) viewFront.getLayoutParams();
			// Every touch is forwarded to gesture_detector. The listener is installed only once a
			// front view and at least one back view have been found.
			setOnTouchListener(new OnTouchListener()
			{

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					return gesture_detector.onTouchEvent(event);
				}
			});
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Each constructor builds its own identical gesture detector. keep_contents starts true, so
	 * detaching keeps the children unless a caller clears it.
	 */
	public SwipeView(Context context)
	{
		super(context);
		keep_contents = true;
		gesture_detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()
		{
			// this handles the single swipe event
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				boolean result = true;
				try
				{
					float diffY = e2.getY() - e1.getY();
					float diffX = e2.getX() - e1.getX();
					// Only flings that move more horizontally than vertically count. For example,
					// moving from (100,50) to (180,70) gives diffX 80 and diffY 20; 80 passes the
					// 50 threshold, so with enough velocity this is a rightward swipe.
					if (Math.abs(diffX) > Math.abs(diffY))
					{
						if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)
						{
							// A rightward swipe closes an open right view, or opens the left one
							// when nothing is open. If the left view is already open, nothing
							// happens. A leftward swipe mirrors this.
							if (diffX > 0)
							{
								if (opened == 1)
								{
									CloseRight();
								}
								else if (opened == 0)
								{
									OpenLeft();
								}
							}
							else
							{
								if (opened == -1)
								{
									CloseLeft();
								}
								else if (opened == 0)
								{
									OpenRight();
								}
							}
						}
					}
				}
				catch (Exception exception)
				{
					// The fling is reported as not consumed after the error is printed.
					ErrorHandler.PrintError(exception);
					result = false;
				}
				return result;
			}


			@Override
			public boolean onDown(MotionEvent e)
			{
				// Returning true here makes onTouch claim ACTION_DOWN. Otherwise the view gets no
				// further events for that gesture, and onFling never fires.
				return true;
			}

		});
	}

	public SwipeView(Context context, AttributeSet attrs)
	{
		// This is the constructor used when the view is inflated from XML; the setup is the same
		// as in the one-argument constructor.
		super(context, attrs);
		keep_contents = true;

		gesture_detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()
		{
			// this handles the single swipe event
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				boolean result = true;
				try
				{
					float diffY = e2.getY() - e1.getY();
					float diffX = e2.getX() - e1.getX();
					if (Math.abs(diffX) > Math.abs(diffY))
					{
						if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)
						{
							if (diffX > 0)
							{
								if (opened == 1)
								{
									CloseRight();
								}
								else if (opened == 0)
								{
									OpenLeft();
								}
							}
							else
							{
								if (opened == -1)
								{
									CloseLeft();
								}
								else if (opened == 0)
								{
									OpenRight();
								}
							}
						}
					}
				}
				catch (Exception exception)
				{
					ErrorHandler.PrintError(exception);
					result = false;
				}
				return result;
			}


			@Override
			public boolean onDown(MotionEvent e)
			{
				return true;
			}

		});
	}

	public SwipeView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		// Same setup again, with a default style attribute passed on to FrameLayout.
		super(context, attrs, defStyleAttr);
		keep_contents = true;

		gesture_detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()
		{
			// this handles the single swipe event
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				boolean result = true;
				try
				{
					float diffY = e2.getY() - e1.getY();
					float diffX = e2.getX() - e1.getX();
					if (Math.abs(diffX) > Math.abs(diffY))
					{
						if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)
						{
							if (diffX > 0)
							{
								if (opened == 1)
								{
									CloseRight();
								}
								else if (opened == 0)
								{
									OpenLeft();
								}
							}
							else
							{
								if (opened == -1)
								{
									CloseLeft();
								}
								else if (opened == 0)
								{
									OpenRight();
								}
							}
						}
					}
				}
				catch (Exception exception)
				{
					ErrorHandler.PrintError(exception);
					result = false;
				}
				return result;
			}


			@Override
			public boolean onDown(MotionEvent e)
			{
				return true;
			}

		});
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// With the default keep_contents of true, the children and the found views survive
		// detaching and re-attaching.
		if (keep_contents)
			return;

		ForceDestroy();
	}

	// Start swipe view
	@Override
	public void onViewAdded(View child)
	{
		// super runs first so the new child is already among the children when Initialize scans
		// them.
		super.onViewAdded(child);
		Initialize();
	}

	@Override
	public void ForceDestroy()
	{
		// The found views and params are dropped before the children are removed. Later open and
		// close calls then return early in OpenClose. Errors during removal are ignored.
		viewLeft = viewRight = viewFront = null;
		params = null;

		try
		{
			removeAllViews();
		}
		catch (Exception ignored)
		{
		}
	}
}
