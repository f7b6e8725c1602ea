/*
 * Provides static helpers that configure nvkTextView and nvkButton through the public fields both
 * types expose, plus the TextView state that goes with them. Initialize copies XML attributes into
 * those fields and applies the font, link, strikethrough and marquee settings straight away. Each
 * setter records its value on the view first, then changes the TextView itself; other TextView
 * types get only that platform-level change, or nothing where every step depends on those types.
 * FitText shrinks a view's pixel text size one step at a time until the given text fits its width.
 * AutoSizeGroup later pins a set of views to the smallest size among them.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galneno.controls.R;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;

public class TextViewUtils
{
	//basic initialization based on attributes set for TextView
	static public void Initialize(TextView text_view, Context context, AttributeSet attributes)
	{
		// Each attribute falls back to the field's current value, so values set earlier on the
		// view survive when the XML leaves them out.
		if (text_view instanceof nvkTextView)
		{
			TypedArray arr = context.obtainStyledAttributes(attributes, R.styleable.nvkTextView);
			String font_asset_file = arr.getString(R.styleable.nvkTextView_font_asset_file);
			nvkTextView nvk_text_view = (nvkTextView) text_view;

			//check if we have any attributes that can overwrite ones we already have
			nvk_text_view.stroke_width = arr.getDimensionPixelSize(R.styleable.nvkTextView_stroke_width, 0);
			nvk_text_view.stroke_color = arr.getColor(R.styleable.nvkTextView_stroke_color, nvk_text_view.stroke_color);
			nvk_text_view.min_text_size = arr.getFloat(R.styleable.nvkTextView_min_text_size, nvk_text_view.min_text_size);
			nvk_text_view.max_text_size = arr.getFloat(R.styleable.nvkTextView_max_text_size, nvk_text_view.max_text_size);
			nvk_text_view.font_size = arr.getFloat(R.styleable.nvkTextView_font_size, nvk_text_view.font_size);
			nvk_text_view.font_size_multiplier = arr.getFloat(R.styleable.nvkTextView_font_size_multiplier, nvk_text_view.font_size_multiplier);
			nvk_text_view.is_auto_size = arr.getBoolean(R.styleable.nvkTextView_is_auto_size, nvk_text_view.is_auto_size);
			nvk_text_view.is_marquee = arr.getBoolean(R.styleable.nvkTextView_is_marquee, nvk_text_view.is_marquee);
			nvk_text_view.marquee_speed = arr.getFloat(R.styleable.nvkTextView_marquee_speed, nvk_text_view.marquee_speed);
			nvk_text_view.html_auto_links = arr.getBoolean(R.styleable.nvkTextView_html_auto_links, nvk_text_view.html_auto_links);
			nvk_text_view.is_strikethrough = arr.getBoolean(R.styleable.nvkTextView_is_strikethrough, nvk_text_view.is_strikethrough);
			nvk_text_view.lined_strikethrough = arr.getBoolean(R.styleable.nvkTextView_lined_strikethrough, nvk_text_view.lined_strikethrough);
			nvk_text_view.strikethrough_color = arr.getColor(R.styleable.nvkTextView_strikethrough_color, nvk_text_view.strikethrough_color);
			nvk_text_view.is_box = arr.getBoolean(R.styleable.nvkTextView_is_box, nvk_text_view.is_box);

			// Links are added right away, against whatever text the view holds at this point.
			if (nvk_text_view.html_auto_links)
				SetAutoHtmlLinks(text_view, true);

			// The view's own font_asset_file attribute wins; otherwise
			// Application.global_font_asset_file is used. With neither, SetFont is not called and
			// the typeface is left as it is.
			if (Strings.isEmptyOrNull(font_asset_file))
			{
				if (!Strings.isEmptyOrNull(Application.global_font_asset_file))
				{
					font_asset_file = Application.global_font_asset_file;
					nvk_text_view.SetFont(font_asset_file);
				}
			}
			else
				nvk_text_view.SetFont(font_asset_file);

			//update this set of properties immediately
			if (nvk_text_view.font_size < 0)
				nvk_text_view.SetFontSize(nvk_text_view.font_size);
			// When lined_strikethrough is set the paint flag stays off, so the flag is added only
			// for a plain strikethrough.
			if (nvk_text_view.is_strikethrough && !nvk_text_view.lined_strikethrough)
				text_view.setPaintFlags(text_view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			// TextView scrolls a marquee only on a single line and while selected or focused,
			// which is why setSingleLine, setSelected and requestFocus are called. A repeat limit
			// of -1 repeats without end.
			if (nvk_text_view.is_marquee)
			{
				text_view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				text_view.setSingleLine(true);
				text_view.setMaxLines(1);
				text_view.setSelected(true);
				SetMarqueeSpeed(text_view, nvk_text_view.marquee_speed);
				text_view.setMarqueeRepeatLimit(-1);
				text_view.requestFocus();
			}
			// recycle releases the TypedArray, so no attribute may be read from arr after this
			// line.
			arr.recycle();
		}
		else if (text_view instanceof nvkButton)
		{
			// Same handling for nvkButton using its own styleable indices. A TextView of any other
			// type is left untouched.
			TypedArray arr = context.obtainStyledAttributes(attributes, R.styleable.nvkButton);
			String font_asset_file = arr.getString(R.styleable.nvkButton_font_asset_file);
			nvkButton nvk_button = (nvkButton) text_view;

			//check if we have any attributes that can overwrite ones we already have
			nvk_button.stroke_width = arr.getDimensionPixelSize(R.styleable.nvkButton_stroke_width, 0);
			nvk_button.stroke_color = arr.getColor(R.styleable.nvkButton_stroke_color, nvk_button.stroke_color);
			nvk_button.min_text_size = arr.getFloat(R.styleable.nvkButton_min_text_size, nvk_button.min_text_size);
			nvk_button.max_text_size = arr.getFloat(R.styleable.nvkButton_max_text_size, nvk_button.max_text_size);
			nvk_button.font_size = arr.getFloat(R.styleable.nvkButton_font_size, nvk_button.font_size);
			nvk_button.font_size_multiplier = arr.getFloat(R.styleable.nvkButton_font_size_multiplier, nvk_button.font_size_multiplier);
			nvk_button.is_auto_size = arr.getBoolean(R.styleable.nvkButton_is_auto_size, nvk_button.is_auto_size);
			nvk_button.is_marquee = arr.getBoolean(R.styleable.nvkButton_is_marquee, nvk_button.is_marquee);
			nvk_button.marquee_speed = arr.getFloat(R.styleable.nvkButton_marquee_speed, nvk_button.marquee_speed);
			nvk_button.html_auto_links = arr.getBoolean(R.styleable.nvkButton_html_auto_links, nvk_button.html_auto_links);
			nvk_button.is_strikethrough = arr.getBoolean(R.styleable.nvkButton_is_strikethrough, nvk_button.is_strikethrough);
			nvk_button.lined_strikethrough = arr.getBoolean(R.styleable.nvkButton_lined_strikethrough, nvk_button.lined_strikethrough);
			nvk_button.strikethrough_color = arr.getColor(R.styleable.nvkButton_strikethrough_color, nvk_button.strikethrough_color);
			nvk_button.is_box = arr.getBoolean(R.styleable.nvkButton_is_box, nvk_button.is_box);

			if (nvk_button.html_auto_links)
				SetAutoHtmlLinks(text_view, true);

			if (Strings.isEmptyOrNull(font_asset_file))
			{
				if (!Strings.isEmptyOrNull(Application.global_font_asset_file))
				{
					font_asset_file = Application.global_font_asset_file;
					nvk_button.SetFont(font_asset_file);
				}
			}
			else
				nvk_button.SetFont(font_asset_file);

			//update this set of properties immediately
			if (nvk_button.font_size < 0)
				nvk_button.SetFontSize(nvk_button.font_size);
			if (nvk_button.is_strikethrough && !nvk_button.lined_strikethrough)
				text_view.setPaintFlags(text_view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			if (nvk_button.is_marquee)
			{
				text_view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				text_view.setSingleLine(true);
				text_view.setMaxLines(1);
				text_view.setSelected(true);
				SetMarqueeSpeed(text_view, nvk_button.marquee_speed);
				text_view.setMarqueeRepeatLimit(-1);
				text_view.requestFocus();
			}
			arr.recycle();
		}
	}

	/**
	 * A null html string becomes empty before conversion, so the view ends up with empty text.
	 */
	public static void SetHtmlText (final TextView view, final String html)
	{
		view.setText(Strings.Html(Strings.NullToEmpty(html)));
	}

	/**
	 * Only nvkTextView and nvkButton are changed; any other TextView is left as it is.
	 */
	public static void SetStrikethrough (final TextView view, final boolean strikethrough)
	{
		if (view instanceof nvkTextView)
		{
			((nvkTextView)view).is_strikethrough = strikethrough;
			try
			{
				// The flag is set only for a plain strikethrough. When strikethrough is off, or
				// lined_strikethrough is on, the flag is cleared if present. The bit mask leaves
				// the other paint flags as they were.
				if (((nvkTextView)view).is_strikethrough && !((nvkTextView)view).lined_strikethrough)
					view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				// Unset the strike-through flag
				else if ((view.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0)
					view.setPaintFlags(view.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError(e);
			}
		}
		else if (view instanceof nvkButton)
		{
			((nvkButton)view).is_strikethrough = strikethrough;
			try
			{
				if (((nvkButton)view).is_strikethrough && !((nvkButton)view).lined_strikethrough)
					view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					// Unset the strike-through flag
				else if ((view.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0)
					view.setPaintFlags(view.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError(e);
			}
		}
	}

	/**
	 * Records the colour and, when turning strikethrough on, switches to lined_strikethrough. The
	 * delegated call then clears the paint flag instead of setting it. Turning strikethrough off
	 * leaves lined_strikethrough as it was.
	 */
	public static void SetStrikethrough (final TextView view, final boolean strikethrough, int rgb_color)
	{
		if (view instanceof nvkTextView)
		{
			((nvkTextView)view).strikethrough_color = rgb_color;
			if (strikethrough)
				((nvkTextView)view).lined_strikethrough = true;
		}
		else if (view instanceof nvkButton)
		{
			((nvkButton)view).strikethrough_color = rgb_color;
			if (strikethrough)
				((nvkButton)view).lined_strikethrough = true;
		}

		SetStrikethrough(view, strikethrough);
	}

	/**
	 * The value is stored on the view before it is applied, including the negative preset codes.
	 */
	public static void SetFontSize (final TextView view, float font_size)
	{
		if (view instanceof nvkTextView)
			((nvkTextView)view).font_size = font_size;
		else if (view instanceof nvkButton)
			((nvkButton)view).font_size = font_size;
		try
		{
			// The values -1 to -13 are preset codes that map in order from TINY to GIGA; for
			// example, -5 selects Metrics.TEXT_SIZE_MEDIUM. Any other value, including 0 and -14,
			// goes to Views.SetTextSize unchanged.
			if (font_size == -1)
				Views.SetTextSize(view, Metrics.TEXT_SIZE_TINY);
			else if (font_size == -2)
				Views.SetTextSize(view, Metrics.TEXT_SIZE_TINY_SMALL);
			else if (font_size == -3)
				Views.SetTextSize(view, Metrics.TEXT_SIZE_SMALL);
			else if (font_size == -4)
				Views.SetTextSize(view, Metrics.TEXT_SIZE_SMALL_MEDIUM);
			else if (font_size == -5)
				Views.SetTextSize(view, Metrics.TEXT_SIZE_MEDIUM);
			else if (font_size == -6)
				Views.SetTextSize(view, Metrics.TEXT_SIZE_MEDIUM_LARGE);
			else if (font_size == -7)
				Views.SetTextSize(view, Metrics.TEXT_SIZE_LARGE);
			else if (font_size == -8)
				Views.SetTextSize(view, Metrics.TEXT_SIZE_LARGE_BIG);
			else if (font_size == -9)
				Views.SetTextSize(view, Metrics.TEXT_SIZE_BIG);
			else if (font_size == -10)
				Views.SetTextSize(view, Metrics.TEXT_SIZE_BIG_ENORMOUS);
			else if (font_size == -11)
				Views.SetTextSize(view, Metrics.TEXT_SIZE_ENORMOUS);
			else if (font_size == -12)
				Views.SetTextSize(view, Metrics.TEXT_SIZE_ENORMOUS_GIGA);
			else if (font_size == -13)
				Views.SetTextSize(view, Metrics.TEXT_SIZE_GIGA);
			else
				Views.SetTextSize(view, font_size);
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Enum form of the preset codes. Unlike the float version, it does not record font_size on the
	 * view. A null argument makes the switch throw, and the exception is swallowed.
	 */
	public static void SetFontSize (final TextView view, Metrics.TextSize font_size)
	{
		try
		{
			switch (font_size)
			{
				case TINY:
					Views.SetTextSize(view, Metrics.TEXT_SIZE_TINY);
					break;
				case TINY_SMALL:
					Views.SetTextSize(view, Metrics.TEXT_SIZE_TINY_SMALL);
					break;
				case SMALL:
					Views.SetTextSize(view, Metrics.TEXT_SIZE_SMALL);
					break;
				case SMALL_MEDIUM:
					Views.SetTextSize(view, Metrics.TEXT_SIZE_SMALL_MEDIUM);
					break;
				case MEDIUM:
					Views.SetTextSize(view, Metrics.TEXT_SIZE_MEDIUM);
					break;
				case MEDIUM_LARGE:
					Views.SetTextSize(view, Metrics.TEXT_SIZE_MEDIUM_LARGE);
					break;
				case LARGE:
					Views.SetTextSize(view, Metrics.TEXT_SIZE_LARGE);
					break;
				case LARGE_BIG:
					Views.SetTextSize(view, Metrics.TEXT_SIZE_LARGE_BIG);
					break;
				case BIG:
					Views.SetTextSize(view, Metrics.TEXT_SIZE_BIG);
					break;
				case BIG_ENORMOUS:
					Views.SetTextSize(view, Metrics.TEXT_SIZE_BIG_ENORMOUS);
					break;
				case ENORMOUS:
					Views.SetTextSize(view, Metrics.TEXT_SIZE_ENORMOUS);
					break;
				case ENORMOUS_GIGA:
					Views.SetTextSize(view, Metrics.TEXT_SIZE_ENORMOUS_GIGA);
					break;
				case GIGA:
					Views.SetTextSize(view, Metrics.TEXT_SIZE_GIGA);
					break;
			}
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Passing false only records the flag; marquee settings applied earlier stay on the view.
	 * Unlike Initialize, this leaves the speed and the repeat limit alone.
	 */
	public static void SetMarquee (final TextView view, final boolean marquee)
	{
		if (view instanceof nvkTextView)
			((nvkTextView)view).is_marquee = marquee;
		else if (view instanceof nvkButton)
			((nvkButton)view).is_marquee = marquee;
		if (marquee)
		{
			view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			view.setSingleLine(true);
			view.setMaxLines(1);
			view.setSelected(true);
			view.requestFocus();
		}
	}

	/**
	 * Setting a speed also marks the view as a marquee. The ellipsize and single-line settings
	 * still come only from SetMarquee or Initialize.
	 */
	public static void SetMarqueeSpeed (final TextView view, float speed)
	{
		if (view instanceof nvkTextView)
			((nvkTextView)view).is_marquee = true;
		else if (view instanceof nvkButton)
			((nvkButton)view).is_marquee = true;
		Views.SetMarqueeSpeed(view, speed);
	}

	/**
	 * Only clears the flag and asks for a redraw; the current text size is kept.
	 */
	public static void SetAutoSizeOff (final TextView view)
	{
		if (view instanceof nvkTextView)
			((nvkTextView)view).is_auto_size = false;
		else if (view instanceof nvkButton)
			((nvkButton)view).is_auto_size = false;
		try
		{
			view.invalidate();
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * A non-empty path loads a Typeface and stores it on the view, while an empty or null path
	 * re-applies the stored font, if any. If loading throws, the stored font and the typeface stay
	 * as they were and the error is printed.
	 */
	public static void SetFont(TextView view, String asset_font_path)
	{
		try
		{
			if (view instanceof nvkTextView)
			{
				if (!Strings.isEmptyOrNull(asset_font_path))
					((nvkTextView)view).font = Typeface.createFromAsset(Application.context.getAssets(), asset_font_path);
				if (((nvkTextView)view).font != null)
					view.setTypeface(((nvkTextView)view).font);
			}
			else if (view instanceof nvkButton)
			{
				if (!Strings.isEmptyOrNull(asset_font_path))
					((nvkButton)view).font = Typeface.createFromAsset(Application.context.getAssets(), asset_font_path);
				if (((nvkButton)view).font != null)
					view.setTypeface(((nvkButton)view).font);
			}
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Linkify scans the current text for every pattern Linkify.ALL covers, and LinkMovementMethod
	 * makes the spans clickable. Passing false only records the flag; links already added remain.
	 */
	public static void SetAutoHtmlLinks (final TextView view, final boolean html_links)
	{
		if (view instanceof nvkTextView)
			((nvkTextView)view).html_auto_links = html_links;
		else if (view instanceof nvkButton)
			((nvkButton)view).html_auto_links = html_links;
		if (html_links)
		{
			try
			{
				Linkify.addLinks(view, Linkify.ALL);
				view.setMovementMethod(LinkMovementMethod.getInstance());
			}
			catch (Exception ignored)
			{
			}
		}
	}

	/**
	 * Only nvkTextView and nvkButton are fitted. Sizes are in pixels, and the text argument is the
	 * one measured, not necessarily what the view shows.
	 */
	public static void FitText(final TextView view, final String text)
	{
		if (view instanceof nvkTextView)
		{
			nvkTextView text_view = (nvkTextView)view;
			// A call made while a fit is already running on this view returns at once.
			if (text_view.in_fit_process)
				return;
			text_view.in_fit_process = true;
			float trySize = text_view.max_text_size;

			try
			{
				// A view not yet measured is measured against the screen size as an AT_MOST limit,
				// combined with its layout params, so width is not 0 before the first layout pass.
				if (view.getMeasuredWidth() == 0)
					view.measure(ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(Metrics.screenWidth, View.MeasureSpec.AT_MOST), 0, view.getLayoutParams().width),
							ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(Metrics.screenHeight, View.MeasureSpec.AT_MOST), 0, view.getLayoutParams().height));

				int width = view.getMeasuredWidth();
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);

				// The size drops one pixel at a time while the scaled text is wider than the view.
				// For example, with max 20, min 12, multiplier 1 and width 100, text measuring 130
				// at 20 px measures about 104 at 16 and 97.5 at 15, so the loop stops at 15.
				while (trySize > text_view.min_text_size
						&& (int) (view.getPaint().measureText(text) * text_view.font_size_multiplier) > width)
				{
					--trySize;

					// The size never goes below min_text_size; a min of 12.5 stops the loop at
					// 12.5 rather than 12. When max is already at or below min, the loop is
					// skipped and max is used.
					if (trySize <= text_view.min_text_size)
					{
						trySize = text_view.min_text_size;
						break;
					}

					view.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
				}
			}
			catch (Exception ignored)
			{
			}
			// The chosen size is applied after the try so it also takes effect when measuring
			// threw; the re-entry guard is then released.
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
			text_view.in_fit_process = false;
		}
		else if (view instanceof nvkButton)
		{
			// Same fit for nvkButton, using its own limits and guard.
			nvkButton text_view = (nvkButton)view;
			if (text_view.in_fit_process)
				return;
			text_view.in_fit_process = true;
			float trySize = text_view.max_text_size;

			try
			{
				if (view.getMeasuredWidth() == 0)
					view.measure(ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(Metrics.screenWidth, View.MeasureSpec.AT_MOST), 0, view.getLayoutParams().width),
							ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(Metrics.screenHeight, View.MeasureSpec.AT_MOST), 0, view.getLayoutParams().height));

				int width = view.getMeasuredWidth();
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);

				while (trySize > text_view.min_text_size
						&& (int) (view.getPaint().measureText(text) * text_view.font_size_multiplier) > width)
				{
					--trySize;

					if (trySize <= text_view.min_text_size)
					{
						trySize = text_view.min_text_size;
						break;
					}

					view.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
				}
			}
			catch (Exception ignored)
			{
			}
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
			text_view.in_fit_process = false;
		}
	}

	/**
	 * Stores the pixel limits used by FitText and turns auto size on. Nothing is resized here;
	 * invalidate only asks for a redraw. Other TextViews are just invalidated.
	 */
	public static void SetAutoSize(final TextView view, float min_text_size, final float max_text_size, final float font_size_multiplier)
	{
		if (view instanceof nvkTextView)
		{
			nvkTextView text_view = (nvkTextView)view;
			text_view.is_auto_size = true;
			text_view.min_text_size = min_text_size;
			text_view.max_text_size = max_text_size;
			text_view.font_size_multiplier = font_size_multiplier;
		}
		else if (view instanceof nvkButton)
		{
			nvkButton text_view = (nvkButton)view;
			text_view.is_auto_size = true;
			text_view.min_text_size = min_text_size;
			text_view.max_text_size = max_text_size;
			text_view.font_size_multiplier = font_size_multiplier;
		}
		try
		{
			view.invalidate();
		}
		catch (Exception ignored)
		{
		}
	}

	public static void AutoSizeGroup(final TextView[] group)
	{
		if (group != null && group.length != 0)
		{
			try
			{
				for (int i = 0; i < group.length; i++)
				{
					// Each view's text is set again as a plain String, so each goes through its
					// text-change handling before the sizes are compared. Spans on the old text
					// are not kept.
					group[i].setText(group[i].getText().toString());
				}

				// The sizes are read later, in a Runnable posted through Threads.RunOnUIDelayed
				// with a delay of 100, so the views can resize first.
				Threads.RunOnUIDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// Finds the smallest current size, starting from 1000: sizes of 24, 18
							// and 30 px give 18. If every view were above 1000 px, 1000 would be
							// used.
							float minimum_text_size = 1000f;
							for (int i = 0; i < group.length; i++)
							{
								if (minimum_text_size > group[i].getTextSize())
									minimum_text_size = group[i].getTextSize();
							}

							for (int i = 0; i < group.length; i++)
							{
								// Each view gets the common size, and its auto sizing is pinned to
								// min = max = that size while keeping its own multiplier. Later
								// fits therefore cannot move the views apart.
								group[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, minimum_text_size);
								if (group[i] instanceof nvkTextView)
									TextViewUtils.SetAutoSize(group[i], minimum_text_size, minimum_text_size, ((nvkTextView) group[i]).font_size_multiplier);
								else if (group[i] instanceof nvkButton)
									TextViewUtils.SetAutoSize(group[i], minimum_text_size, minimum_text_size, ((nvkButton) group[i]).font_size_multiplier);

								group[i].requestLayout();
							}
						}
						catch (Exception e)
						{
							// A failure, such as a null entry in the group, is printed and stops
							// the remaining updates.
							ErrorHandler.PrintError(e);
						}
					}
				}, 100);
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError(e);
			}
		}
	}
}
