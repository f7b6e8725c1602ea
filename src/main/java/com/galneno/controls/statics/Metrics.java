/*
 * Computes device-dependent pixel sizes once and caches them in public static fields shared by all
 * callers: fixed dp steps, click sizes from dimension resources, a ladder of text sizes derived
 * from the theme's text appearances, measured glyph heights, and screen size and density.
 * Initialize() needs Application.context to be set; it fills the dp and click fields, builds the
 * text ladder and heights on its first successful pass, then calls getDisplayMetrics(). The
 * conversion helpers read Application.context resources at call time, so they also need the
 * context but not Initialize().
 */
package com.galneno.controls.statics;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import com.galneno.controls.R;

public class Metrics {
	/**
	 * Pixel equivalents of the named dp amounts, truncated to int by ConvertDipToPixels; all stay
	 * 0 until Initialize runs, e.g. at density 2.0 DIPS_05 becomes 10.
	 */
	public static int DIPS_01 = 0;
	public static int DIPS_02 = 0;
	public static int DIPS_03 = 0;
	public static int DIPS_04 = 0;
	public static int DIPS_05 = 0;
	public static int DIPS_06 = 0;
	public static int DIPS_07 = 0;
	public static int DIPS_08 = 0;
	public static int DIPS_09 = 0;

	public static int DIPS_10 = 0;
	public static int DIPS_15 = 0;
	public static int DIPS_20 = 0;
	public static int DIPS_25 = 0;
	public static int DIPS_30 = 0;
	public static int DIPS_35 = 0;
	public static int DIPS_40 = 0;
	public static int DIPS_48 = 0;
	public static int DIPS_50 = 0;
	public static int DIPS_60 = 0;
	public static int DIPS_64 = 0;
	public static int DIPS_70 = 0;
	public static int DIPS_80 = 0;
	public static int DIPS_90 = 0;

	public static int DIPS_100 = 0;
	public static int DIPS_200 = 0;
	public static int DIPS_250 = 0;
	public static int DIPS_300 = 0;
	public static int DIPS_480 = 0;
	public static int DIPS_800 = 0;

	/**
	 * Read from dimension resources in Initialize; getDimension already returns pixels and the int
	 * cast truncates, e.g. 47.9 becomes 47.
	 */
	public static int CLICK_SIZE_QUARTER;
	public static int CLICK_SIZE_HALF;
	public static int CLICK_SIZE_TWO_THIRDS;
	public static int CLICK_SIZE;
	public static int CLICK_SIZE_ONE_HALF;
	public static int CLICK_SIZE_DOUBLE;
	public static int CLICK_SIZE_TRIPLE;
	public static int CLICK_SIZE_x4;

	/**
	 * Copies of the uppercase fields made once in Initialize; later writes to the uppercase fields
	 * do not reach them.
	 */
	public static int click_size_x0_25;
	public static int click_size_x0_5;
	public static int click_size_x0_66;
	public static int click_size;
	public static int click_size_x1_5;
	public static int click_size_x2;
	public static int click_size_x3;
	public static int click_size_x4;

	/**
	 * Filled by run_get_display_metrics; width and height come from the configuration's dp values
	 * converted back to pixels, so they can differ by truncation from the display's real pixel
	 * size returned by GetFullScreenSize.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int screenWidthDp;
	public static int screenHeightDp;
	public static int screenMinDimension;
	public static int screenMaxDimension;
	public static boolean isPortrait;
	/**
	 * Text sizes in pixels, ordered from TINY up to GIGA, with DEFAULT taken separately from the
	 * base text appearance.
	 */
	public static float TEXT_SIZE_TINY = 0.0f;
	public static float TEXT_SIZE_TINY_SMALL = 0.0f;
	public static float TEXT_SIZE_SMALL = 0.0f;
	public static float TEXT_SIZE_SMALL_MEDIUM = 0.0f;
	public static float TEXT_SIZE_MEDIUM = 0.0f;
	public static float TEXT_SIZE_MEDIUM_LARGE = 0.0f;
	public static float TEXT_SIZE_LARGE = 0.0f;
	public static float TEXT_SIZE_LARGE_BIG = 0.0f;
	public static float TEXT_SIZE_BIG = 0.0f;
	public static float TEXT_SIZE_BIG_ENORMOUS = 0.0f;
	public static float TEXT_SIZE_ENORMOUS = 0.0f;
	public static float TEXT_SIZE_ENORMOUS_GIGA = 0.0f;
	public static float TEXT_SIZE_GIGA = 0.0f;
	public static float TEXT_SIZE_DEFAULT = 0.0f;

	/**
	 * Bounding-box heights in pixels of a sample string drawn at the matching TEXT_SIZE_ value.
	 */
	public static float TEXT_HEIGHT_TINY = 0.0f;
	public static float TEXT_HEIGHT_TINY_SMALL = 0.0f;
	public static float TEXT_HEIGHT_SMALL = 0.0f;
	public static float TEXT_HEIGHT_SMALL_MEDIUM = 0.0f;
	public static float TEXT_HEIGHT_MEDIUM = 0.0f;
	public static float TEXT_HEIGHT_MEDIUM_LARGE = 0.0f;
	public static float TEXT_HEIGHT_LARGE = 0.0f;
	public static float TEXT_HEIGHT_LARGE_BIG = 0.0f;
	public static float TEXT_HEIGHT_BIG = 0.0f;
	public static float TEXT_HEIGHT_BIG_ENORMOUS = 0.0f;
	public static float TEXT_HEIGHT_ENORMOUS = 0.0f;
	public static float TEXT_HEIGHT_ENORMOUS_GIGA = 0.0f;
	public static float TEXT_HEIGHT_GIGA = 0.0f;
	public static float TEXT_HEIGHT_DEFAULT = 0.0f;

	/**
	 * screenDensity holds dots per inch; screenDensityPrc is that divided by 160, e.g. 480 gives
	 * 3.0.
	 */
	public static float screenDensity;
	public static float screenDensityPrc;
	/**
	 * Cached by getStatusBarHeight; 0 means either not read yet or no status bar resource was
	 * found.
	 */
	public static int statusbarHeight = 0;
	public static int statusbarHeightDp = 0;

	public static boolean isTablet = false;

	/**
	 * Same thirteen steps as the TEXT_SIZE_ fields, listed from smallest to largest.
	 */
	public static enum TextSize {
		TINY, TINY_SMALL, SMALL, SMALL_MEDIUM, MEDIUM, MEDIUM_LARGE, LARGE, LARGE_BIG, BIG, BIG_ENORMOUS, ENORMOUS, ENORMOUS_GIGA, GIGA
	}

	public static boolean isInitialized() {
		// Also turns true when no context is available, because ConvertDipToPixels then falls back
		// to 100 for DIPS_100.
		return DIPS_100 > 0;
	}

	public static void Initialize() {
		// One try covers every step, so an exception stops everything after it; fields assigned
		// before the failure keep their new values.
		try {
			DIPS_01 = ConvertDipToPixels(1f);
			DIPS_02 = ConvertDipToPixels(2f);
			DIPS_03 = ConvertDipToPixels(3f);
			DIPS_04 = ConvertDipToPixels(4f);
			DIPS_05 = ConvertDipToPixels(5f);
			DIPS_06 = ConvertDipToPixels(6f);
			DIPS_07 = ConvertDipToPixels(7f);
			DIPS_08 = ConvertDipToPixels(8f);
			DIPS_09 = ConvertDipToPixels(9f);

			DIPS_10 = ConvertDipToPixels(10f);
			DIPS_15 = ConvertDipToPixels(15f);
			DIPS_20 = ConvertDipToPixels(20f);
			DIPS_25 = ConvertDipToPixels(25f);
			DIPS_30 = ConvertDipToPixels(30f);
			DIPS_35 = ConvertDipToPixels(35f);
			DIPS_40 = ConvertDipToPixels(40f);
			DIPS_48 = ConvertDipToPixels(48f);
			DIPS_50 = ConvertDipToPixels(50f);
			DIPS_60 = ConvertDipToPixels(60f);
			DIPS_64 = ConvertDipToPixels(64f);
			DIPS_70 = ConvertDipToPixels(70f);
			DIPS_80 = ConvertDipToPixels(80f);
			DIPS_90 = ConvertDipToPixels(90f);

			DIPS_100 = ConvertDipToPixels(100f);
			DIPS_200 = ConvertDipToPixels(200f);
			DIPS_250 = ConvertDipToPixels(250f);
			DIPS_300 = ConvertDipToPixels(300f);
			DIPS_480 = ConvertDipToPixels(480f);
			DIPS_800 = ConvertDipToPixels(800f);

			CLICK_SIZE_QUARTER = (int) Application.context.getResources().getDimension(R.dimen.click_size_quarter);
			CLICK_SIZE_HALF = (int) Application.context.getResources().getDimension(R.dimen.click_size_half);
			CLICK_SIZE_TWO_THIRDS = (int) Application.context.getResources().getDimension(R.dimen.click_size_two_thirds);
			CLICK_SIZE = (int) Application.context.getResources().getDimension(R.dimen.click_size);
			CLICK_SIZE_ONE_HALF = (int) Application.context.getResources().getDimension(R.dimen.click_size_one_half);
			CLICK_SIZE_DOUBLE = (int) Application.context.getResources().getDimension(R.dimen.click_size_double);
			CLICK_SIZE_TRIPLE = (int) Application.context.getResources().getDimension(R.dimen.click_size_triple);
			CLICK_SIZE_x4 = (int) Application.context.getResources().getDimension(R.dimen.click_size_x4);

			click_size_x0_25 = CLICK_SIZE_QUARTER;
			click_size_x0_5 = CLICK_SIZE_HALF;
			click_size_x0_66 = CLICK_SIZE_TWO_THIRDS;
			click_size = CLICK_SIZE;
			click_size_x1_5 = CLICK_SIZE_ONE_HALF;
			click_size_x2 = CLICK_SIZE_DOUBLE;
			click_size_x3 = CLICK_SIZE_TRIPLE;
			click_size_x4 = CLICK_SIZE_x4;

			// Runs only while TEXT_SIZE_LARGE is still 0, so later Initialize calls keep the first
			// ladder even after a configuration change; a pass without context leaves it 0 and the
			// next call tries again.
			if (Metrics.TEXT_SIZE_LARGE == 0f) {
				Log.d("Metrics", "Fixing text sizes");

				// Each value is 0 without a context and -1 when the style has no textSize.
				Metrics.TEXT_SIZE_SMALL = getTextSizes(android.R.attr.textAppearanceSmall);
				Metrics.TEXT_SIZE_DEFAULT = getTextSizes(android.R.attr.textAppearance);
				Metrics.TEXT_SIZE_MEDIUM = getTextSizes(android.R.attr.textAppearanceMedium);
				Metrics.TEXT_SIZE_LARGE = getTextSizes(android.R.attr.textAppearanceLarge);

				// Extrapolates outward using the nearest measured step, e.g. small 14, medium 18,
				// large 24 gives tiny 10, big 30, enormous 36 and giga 42.
				Metrics.TEXT_SIZE_TINY = Metrics.TEXT_SIZE_SMALL - (Metrics.TEXT_SIZE_MEDIUM - Metrics.TEXT_SIZE_SMALL);
				Metrics.TEXT_SIZE_BIG = Metrics.TEXT_SIZE_LARGE + (Metrics.TEXT_SIZE_LARGE - Metrics.TEXT_SIZE_MEDIUM);
				Metrics.TEXT_SIZE_ENORMOUS = Metrics.TEXT_SIZE_BIG + (Metrics.TEXT_SIZE_BIG - Metrics.TEXT_SIZE_LARGE);
				Metrics.TEXT_SIZE_GIGA = Metrics.TEXT_SIZE_ENORMOUS + (Metrics.TEXT_SIZE_ENORMOUS - Metrics.TEXT_SIZE_BIG);

				// Midpoints between neighbours; with the numbers above: 12, 16, 21, 27, 33 and 39.
				Metrics.TEXT_SIZE_TINY_SMALL = (Metrics.TEXT_SIZE_TINY + Metrics.TEXT_SIZE_SMALL) / 2f;
				Metrics.TEXT_SIZE_SMALL_MEDIUM = (Metrics.TEXT_SIZE_SMALL + Metrics.TEXT_SIZE_MEDIUM) / 2f;
				Metrics.TEXT_SIZE_MEDIUM_LARGE = (Metrics.TEXT_SIZE_MEDIUM + Metrics.TEXT_SIZE_LARGE) / 2f;
				Metrics.TEXT_SIZE_LARGE_BIG = (Metrics.TEXT_SIZE_LARGE + Metrics.TEXT_SIZE_BIG) / 2f;
				Metrics.TEXT_SIZE_BIG_ENORMOUS = (Metrics.TEXT_SIZE_BIG + Metrics.TEXT_SIZE_ENORMOUS) / 2f;
				Metrics.TEXT_SIZE_ENORMOUS_GIGA = (Metrics.TEXT_SIZE_ENORMOUS + Metrics.TEXT_SIZE_GIGA) / 2f;

				// Heights are measured only once; if this block fails, later Initialize calls skip
				// it because TEXT_SIZE_LARGE is no longer 0, so the missing heights stay 0.
				if ((Metrics.TEXT_HEIGHT_LARGE == 0f) && (Application.context != null)) {
					Paint textPaint = new Paint();
					Rect rect = new Rect();

					try {
						// A throwaway TextView supplies the typeface a TextView would draw with,
						// so measured heights match on-screen text.
						TextView textView = new TextView(Application.context);
						Typeface tf = textView.getTypeface();
						textPaint.setTypeface(tf);
						textPaint.setTextSize(Metrics.TEXT_SIZE_DEFAULT);
						// The same Rect is overwritten by each call; its height spans the glyphs'
						// highest to lowest points around the baseline.
						textPaint.getTextBounds("#yY@", 0, 4, rect);
						Metrics.TEXT_HEIGHT_DEFAULT = rect.height();

						textPaint.setTextSize(Metrics.TEXT_SIZE_TINY);
						textPaint.getTextBounds("#yY@", 0, 4, rect);
						Metrics.TEXT_HEIGHT_TINY = rect.height();

						textPaint.setTextSize(Metrics.TEXT_SIZE_TINY_SMALL);
						textPaint.getTextBounds("#yY@", 0, 4, rect);
						Metrics.TEXT_HEIGHT_TINY_SMALL = rect.height();

						textPaint.setTextSize(Metrics.TEXT_SIZE_SMALL);
						textPaint.getTextBounds("#yY@", 0, 4, rect);
						Metrics.TEXT_HEIGHT_SMALL = rect.height();

						textPaint.setTextSize(Metrics.TEXT_SIZE_SMALL_MEDIUM);
						textPaint.getTextBounds("#yY@", 0, 4, rect);
						Metrics.TEXT_HEIGHT_SMALL_MEDIUM = rect.height();

						textPaint.setTextSize(Metrics.TEXT_SIZE_MEDIUM);
						textPaint.getTextBounds("#yY@", 0, 4, rect);
						Metrics.TEXT_HEIGHT_MEDIUM = rect.height();

						textPaint.setTextSize(Metrics.TEXT_SIZE_MEDIUM_LARGE);
						textPaint.getTextBounds("#yY@", 0, 4, rect);
						Metrics.TEXT_HEIGHT_MEDIUM_LARGE = rect.height();

						textPaint.setTextSize(Metrics.TEXT_SIZE_LARGE);
						textPaint.getTextBounds("#yY@", 0, 4, rect);
						Metrics.TEXT_HEIGHT_LARGE = rect.height();

						textPaint.setTextSize(Metrics.TEXT_SIZE_LARGE_BIG);
						textPaint.getTextBounds("#yY@", 0, 4, rect);
						Metrics.TEXT_HEIGHT_LARGE_BIG = rect.height();

						textPaint.setTextSize(Metrics.TEXT_SIZE_BIG);
						textPaint.getTextBounds("#yY@", 0, 4, rect);
						Metrics.TEXT_HEIGHT_BIG = rect.height();

						textPaint.setTextSize(Metrics.TEXT_SIZE_BIG_ENORMOUS);
						textPaint.getTextBounds("#yY@", 0, 4, rect);
						Metrics.TEXT_HEIGHT_BIG_ENORMOUS = rect.height();

						textPaint.setTextSize(Metrics.TEXT_SIZE_ENORMOUS);
						textPaint.getTextBounds("#yY@", 0, 4, rect);
						Metrics.TEXT_HEIGHT_ENORMOUS = rect.height();

						textPaint.setTextSize(Metrics.TEXT_SIZE_ENORMOUS_GIGA);
						textPaint.getTextBounds("#yY@", 0, 4, rect);
						Metrics.TEXT_HEIGHT_ENORMOUS_GIGA = rect.height();

						textPaint.setTextSize(Metrics.TEXT_SIZE_GIGA);
						textPaint.getTextBounds("#yY@", 0, 4, rect);
						Metrics.TEXT_HEIGHT_GIGA = rect.height();

					} catch (Exception ex) {
						ErrorHandler.PrintError(ex);
					}
				}
				Log.d("Metrics", "Fixing text sizes ended");
			}

			// получим метрики экрана
			getDisplayMetrics();

			// Built after getDisplayMetrics so the logged values are current; reading the string
			// resource also needs the context.
			String logMsg = "Device Density Group: " + Application.context.getString(R.string.device_density_group);
			logMsg += "\nDisplay size: " + screenWidth + "x" + screenHeight + "px - " + screenWidthDp + "x" + screenHeightDp + "dp";
			logMsg += "\nDisplay density: " + screenDensity + " (" + screenDensityPrc + ")";
			logMsg += "\nClick size: " + CLICK_SIZE + "\nClick size wide: " + CLICK_SIZE_TWO_THIRDS;
			Log.d("Metrics", logMsg);
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}
	}

	/**
	 * возвращает размеры шрифтов для стилей text appearance
	 */
	private static int getTextSizes(int resParam) {
		// Returning 0 here keeps TEXT_SIZE_LARGE at 0, which makes Initialize retry the ladder
		// later.
		if (Application.context == null) {
			return 0;
		}

		TypedValue tv = new TypedValue();
		// With reference resolution on, tv.resourceId ends up as the style the text appearance
		// attribute points to.
		Application.context.getTheme().resolveAttribute(resParam, tv, true);

		int[] textSizeAttr = new int[]{android.R.attr.textSize};
		int indexOfAttrTextSize = 0;
		// Index 0 of the result corresponds to the single entry in textSizeAttr.
		TypedArray a = Application.context.obtainStyledAttributes(tv.resourceId, textSizeAttr);

		// getDimensionPixelSize converts to whole pixels; -1 comes back when the style lacks
		// textSize.
		int textSize = a.getDimensionPixelSize(indexOfAttrTextSize, -1);

		// The TypedArray must not be read after recycle, so the value is taken first.
		a.recycle();
		return textSize;
	}

	public static int ConvertDipToPixels(float dips) {
		int pix;

		try {
			// applyDimension multiplies dp by display density and the cast truncates, e.g. 5 dp at
			// density 1.5 gives 7.5 and then 7.
			pix = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, Application.context.getResources().getDisplayMetrics()));
		} catch (Exception ex) {
			// Second attempt repeats the same call; if that also throws, the dp value is used as
			// pixels, as if density were 1.
			try {
				pix = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, Application.context.getResources().getDisplayMetrics()));
			} catch (Exception ex2) {
				pix = (int) dips;
			}
		}

		return pix;
	}

	/**
	 * возвращает высоту стутус-бара в пикселях,
	 * либо 0 если статус бар отсутствует и пр.
	 */
	public static int getStatusBarHeight() {
		// The lookup repeats on every call while the cached value is 0, including when the
		// resource does not exist.
		if (statusbarHeight == 0) {
			// getIdentifier finds the framework dimension by name and returns 0 when it is absent,
			// which leaves statusbarHeight at 0.
			int resourceId = Application.context.getResources().getIdentifier("status_bar_height", "dimen", "android");

			if (resourceId > 0) {
				statusbarHeight = Application.context.getResources().getDimensionPixelSize(resourceId);
			}
		}
		// Recomputed on each call from the system density, even when the pixel value came from the
		// cache.
		statusbarHeightDp = (int) ConvertPixelsToDp(statusbarHeight);
		return statusbarHeight;
	}

	public static void getDisplayMetrics() {
		// Runs the Runnable directly on the caller's thread; the Runnable is also exposed as a
		// field so it can be posted instead.
		run_get_display_metrics.run();
	}

	public static final Runnable run_get_display_metrics = new Runnable() {
		public void run() {
			// Any exception ends the run without a report; fields assigned before it keep new
			// values and later ones keep old values.
			try {
				Configuration configuration = Application.context.getResources().getConfiguration();

				// Portrait only when width is strictly less than height, so a square screen counts
				// as not portrait.
				isPortrait = configuration.screenWidthDp < configuration.screenHeightDp;
				screenWidthDp = configuration.screenWidthDp;
				screenHeightDp = configuration.screenHeightDp;
				screenWidth = ConvertDipToPixels(screenWidthDp);
				screenHeight = ConvertDipToPixels(screenHeightDp);
				screenMinDimension = Math.min(screenWidth, screenHeight);
				screenMaxDimension = Math.max(screenWidth, screenHeight);

				// Called for its side effect of filling statusbarHeight and statusbarHeightDp.
				getStatusBarHeight();

				// API 17 and above read densityDpi from the configuration; older versions rebuild
				// it from the system density, e.g. 2.0 times 160 gives 320.
				if (Build.VERSION.SDK_INT >= 17) {
					screenDensity = configuration.densityDpi;
				} else {
					screenDensity = android.content.res.Resources.getSystem().getDisplayMetrics().density * 160f;
				}

				screenDensityPrc = screenDensity / 160f;

				// A boolean resource, so its value can come from resource qualifiers.
				isTablet = Application.context.getResources().getBoolean(R.bool.isTablet);

			} catch (Exception ex) {
			}
		}
	};

	public static float ConvertSpToPixels(Float sp) {
		// scaledDensity includes the user's font scale, e.g. 14 sp at 2.0 gives 28 px; a null
		// argument fails when unboxed.
		float density = Application.context.getResources().getDisplayMetrics().scaledDensity;
		return sp * density;
	}

	public static float ConvertPixelsToDp(float pixels) {
		// Uses the system resources' density rather than the application context's.
		return pixels / android.content.res.Resources.getSystem().getDisplayMetrics().density;
	}

	public static float ConvertPixelsToSp(float px) {
		// Inverse of ConvertSpToPixels with the same scaledDensity.
		float scaledDensity = Application.context.getResources().getDisplayMetrics().scaledDensity;
		return px / scaledDensity;
	}

	public static float ConvertXMLDimension(String size) {
		size = Strings.NullToEmpty(size).trim();

		// The first unit found decides the branch; replace removes every occurrence of the unit
		// text before parsing.
		if (size.contains("dp")) {
			size = size.replace("dp", "");
			// The dp value is rounded to a whole number first, e.g. 2.5dp becomes 3 dp and then
			// pixels, and the int result is widened to float.
			return ConvertDipToPixels(Math.round(Float.parseFloat(size)));
		} else if (size.contains("dip")) {
			size = size.replace("dip", "");
			return ConvertDipToPixels(Math.round(Float.parseFloat(size)));
		} else if (size.contains("sp")) {
			size = size.replace("sp", "");
			return ConvertSpToPixels(Float.parseFloat(size));
		} else if (size.contains("px")) {
			size = size.replace("px", "");
			return Float.parseFloat(size);
		} else {
			// Text with no recognised unit is read as raw pixels; anything non-numeric throws
			// NumberFormatException to the caller.
			return Float.parseFloat(size);
		}
	}

	/**
	 * Returns {width, height} in pixels; API 19 and above use getRealSize, which counts the whole
	 * display, while older versions use getSize.
	 */
	public static int[] GetFullScreenSize() {
		int orientation = Application.context.getResources().getConfiguration().orientation;

		WindowManager mWindowManager = (WindowManager) Application.context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = mWindowManager.getDefaultDisplay();
		Point outPoint = new Point();
		if (Build.VERSION.SDK_INT >= 19) {
			display.getRealSize(outPoint);
		} else {
			display.getSize(outPoint);
		}
		// Portrait or undefined puts the shorter side first, landscape the longer, e.g. a 1080 by
		// 2400 display in landscape gives {2400, 1080}.
		return new int[]{
				(orientation == Configuration.ORIENTATION_PORTRAIT || orientation == Configuration.ORIENTATION_UNDEFINED) ? Math.min(outPoint.x, outPoint.y) : Math.max(outPoint.x,
						outPoint.y), (orientation == Configuration.ORIENTATION_PORTRAIT || orientation == Configuration.ORIENTATION_UNDEFINED) ? Math.max(outPoint.x, outPoint.y)
				: Math.min(outPoint.x, outPoint.y)
		};
	}

}
