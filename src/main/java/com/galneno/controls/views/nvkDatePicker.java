package com.galneno.controls.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galneno.controls.R;
import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.Metrics;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * Month view with a 7×6 day grid, a 4-column month grid and a 3×3 year grid, with at most one grid
 * visible at a time. The day cells are found by name, so the date_picker layout must define all 42
 * ids "datepicker_days_<col><row>", with col 1..7 and row 1..6.
 */
public class nvkDatePicker extends RelativeLayout implements CommonViewInterface {
	/**
	 * Array with days
	 * */
	private String[] dayNames;

	/**
	 * Array with short month names
	 * */
	private String[] monthNames;

	/**
	 * Array with full month names
	 * */
	private String[] monthFullNames;


	/**
	 * Show the days in the current month
	 * */
	private RelativeLayout viewDays;

	/**
	 * Show the months in the current year
	 * */
	private LinearLayout	viewMonths;

	/**
	 * Show the years in the current view
	 * */
	private LinearLayout	viewYears;

	/**
	 * Selected month in the title row
	 * */
	private TextView	viewMonth;

	/**
	 * Selected year in the title row
	 * */
	private TextView	viewYear;

	/**
	 * 	Used to set the Text Color for the Days, Years, Months Text
	 * */
	public int	textColor = Color.BLACK;

	/**
	 * 	Used to set the Background Color for the Control
	 * */
	public int	backColor = Color.WHITE;

	/**
	 * 	Used to set the Text Color for the currently selected Day/Month/Year
	 * */
	public int	selectedTextColor = Color.WHITE;

	/**
	 * 	Used to set the Background Color for the currently selected Day/Month/Year
	 * */
	public int	selectedBackColor = Color.parseColor("#0099CC");

	/**
	 * 	Used to set the Text Color for the Days/Months/Years that will be disabled
	 * */
	public int	disabledTextColor = Color.parseColor("#88888888");


	/**
	 * Which grid is shown
	 * */
	private enum DATEPICKER_DISPLAY {
		/**
		 * Show the Day Numbers
		 * */
		DAYS,

		/**
		 * Show the Short Month Names
		 * */
		MONTHS,

		/**
		 * Show a Range of Years, 4 before and 4 after the selected one
		 * */
		YEARS
	}


	/**
	 * 	Prevents the user from picking dates before today
	 * */
	public boolean disablePreviousDates = false;


	/**
	 * When false, the control is destroyed when detached from the window
	 * */
	public boolean keep_contents = true;


	/**
	 * 	Selected Year
	 * */
	public int selectedYear;

	/**
	 * 	Selected Month (0 - January, 1 - February, ...)
	 * */
	public int selectedMonth;

	/**
	* 	Selected Day
	* */
	public int selectedDay;

	private int todayDay;
	private int todayMonth;
	private int todayYear;



	private String packageName;
	private Context context;


	/**
	 * Holds the selected date. Its time of day is the construction moment, because set(y, m, d)
	 * only replaces the date fields.
	 */
	private final Calendar calendar = Calendar.getInstance();
	/**
	 * The "today" reference is fixed at construction and never refreshed. The disable-previous
	 * checks compare full instants against it, time of day included.
	 */
	private final Calendar calToday = Calendar.getInstance();

	private int mimimumWidth;
	private int measuredWidth;

	/**
	* One seventh of the measured width. Used for the Days buttons
	* */
	private int widthSeventh;

	/**
	 * Used to create the space above/below each day number
	 * */
	private int	daysTopBottomPadding;

	public nvkDatePicker(Context contextIn) {
        super(contextIn);
        context = contextIn;
        initializeProperties(contextIn, null);
	}

	public nvkDatePicker(Context contextIn, AttributeSet attrs) {
		super(contextIn, attrs);
		context = contextIn;
		initializeProperties(contextIn, attrs);
	}

	public nvkDatePicker(Context contextIn, AttributeSet attrs, int defStyle) {
		super(contextIn, attrs, defStyle);
		context = contextIn;
		initializeProperties(contextIn, attrs);
	}

	/**
	 * Reads the XML attributes and builds the layout
	 * @param contextIn
	 * @param attrs
	 * */
	private void initializeProperties(Context contextIn, AttributeSet attrs) {
		packageName = contextIn.getPackageName();

		TypedArray styledAttrs = contextIn.obtainStyledAttributes(attrs, R.styleable.nvkDatePicker);
		// The DisallowParentsTouchEvents and locale fields are declared further down, but their
		// initializers run before the constructor body, so their defaults already hold here.
		DisallowParentsTouchEvents = styledAttrs.getBoolean(R.styleable.nvkDatePicker_disallowParentsTouchEvents, DisallowParentsTouchEvents);

		selectedYear = styledAttrs.getInt(R.styleable.nvkDatePicker_selectedYear, calendar.get(Calendar.YEAR));
		// Only the year comes from XML. Month and day always start as the current month and day.
		selectedMonth = calendar.get(Calendar.MONTH);
		selectedDay = calendar.get(Calendar.DAY_OF_MONTH);

		textColor = styledAttrs.getInt(R.styleable.nvkDatePicker_textColor, textColor);
		backColor = styledAttrs.getInt(R.styleable.nvkDatePicker_backColor, backColor);
		selectedTextColor = styledAttrs.getInt(R.styleable.nvkDatePicker_selectedTextColor, selectedTextColor);
		selectedBackColor = styledAttrs.getInt(R.styleable.nvkDatePicker_selectedBackColor, selectedBackColor);
		disabledTextColor = styledAttrs.getInt(R.styleable.nvkDatePicker_disabledTextColor, disabledTextColor);

		disablePreviousDates = styledAttrs.getBoolean(R.styleable.nvkDatePicker_disablePreviousDates, disablePreviousDates);

		styledAttrs.recycle();

		initializeLayout();
	}

	/**
	 * Initialize local globals, set events and display the date properly
	 * @see initializeProperties
	 * */
	private void initializeLayout() {
		// SetLocale calls this again, so the old inflated content is cleared first to avoid a
		// second copy of the layout.
		removeAllViews();

		inflate(context, R.layout.date_picker, this);

		Metrics.getDisplayMetrics();
		mimimumWidth = Metrics.DIPS_200 + Metrics.DIPS_60;
		setMinimumWidth(mimimumWidth);

		daysTopBottomPadding = Metrics.DIPS_05;

		// The short weekday array is indexed by Calendar.SUNDAY(1)..SATURDAY(7), and index 0 is
		// unused. That is why the header uses indices 2..7 and then 1, giving Monday first.
		dayNames = new DateFormatSymbols(locale).getShortWeekdays();
		monthNames = new DateFormatSymbols(locale).getShortMonths();
		monthFullNames = new DateFormatSymbols(locale).getMonths();

		viewMonth = findViewById(R.id.datepicker_month);
		viewYear = findViewById(R.id.datepicker_year);

		viewDays = findViewById(R.id.datepicker_display_days);
		viewMonths = findViewById(R.id.datepicker_display_months);
		viewYears = findViewById(R.id.datepicker_display_years);


		// The set only happens when all three fields look valid. Calendar is lenient, so a day
		// past the month's end rolls into the next month.
		if (selectedYear > 0 && selectedMonth >= 0 && selectedDay > 0)
			calendar.set(selectedYear, selectedMonth, selectedDay);

		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calToday.setFirstDayOfWeek(Calendar.MONDAY);

		todayDay = calToday.get(Calendar.DAY_OF_MONTH);
		todayMonth = calToday.get(Calendar.MONTH);
		todayYear = calToday.get(Calendar.YEAR);

		setBackgroundColor(backColor);

		viewMonth.setTextColor(textColor);
		viewMonth.setText(monthFullNames[selectedMonth]);
		viewMonth.setTag("" + selectedMonth);

		viewYear.setTextColor(textColor);
		viewYear.setText("" + selectedYear);
		viewYear.setTag("" + selectedYear);

		// Weekday names on top, starting from Monday
		((TextView) viewDays.findViewById(R.id.datepicker_days_mon)).setText(dayNames[2]);
		((TextView) viewDays.findViewById(R.id.datepicker_days_tue)).setText(dayNames[3]);
		((TextView) viewDays.findViewById(R.id.datepicker_days_wed)).setText(dayNames[4]);
		((TextView) viewDays.findViewById(R.id.datepicker_days_thu)).setText(dayNames[5]);
		((TextView) viewDays.findViewById(R.id.datepicker_days_fri)).setText(dayNames[6]);

		((TextView) viewDays.findViewById(R.id.datepicker_days_sat)).setText(dayNames[7]);
		((TextView) viewDays.findViewById(R.id.datepicker_days_sun)).setText(dayNames[1]);

		viewMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DisplayMonths();
			}
		});

		viewYear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DisplayYears();
			}
		});

		DisplayDays();


		// Deferred to the message queue so the measured width is known when this runs.
		this.post(new Runnable() {
			@Override
			public void run() {
				measuredWidth = getMeasuredWidth();
				if (measuredWidth < mimimumWidth) {
					measuredWidth = mimimumWidth;
					getLayoutParams().width = measuredWidth;
					requestLayout();
				}

				// Integer division drops the remainder. For example, 703 px gives columns of 100
				// px with 3 px left over.
				widthSeventh = measuredWidth / 7;

				View view = viewDays.findViewById(R.id.datepicker_days_mon);
				view.getLayoutParams().width = widthSeventh;
				view.requestLayout();

				view = viewDays.findViewById(R.id.datepicker_days_tue);
				view.getLayoutParams().width = widthSeventh;
				view.requestLayout();

				view = viewDays.findViewById(R.id.datepicker_days_wed);
				view.getLayoutParams().width = widthSeventh;
				view.requestLayout();

				view = viewDays.findViewById(R.id.datepicker_days_thu);
				view.getLayoutParams().width = widthSeventh;
				view.requestLayout();

				view = viewDays.findViewById(R.id.datepicker_days_fri);
				view.getLayoutParams().width = widthSeventh;
				view.requestLayout();

				view = viewDays.findViewById(R.id.datepicker_days_sat);
				view.getLayoutParams().width = widthSeventh;
				view.requestLayout();

				view = viewDays.findViewById(R.id.datepicker_days_sun);
				view.getLayoutParams().width = widthSeventh;
				view.requestLayout();


				for (int row=1; row<=6; row++) {
					for (int col=1; col<=7; col++) {
						view = viewDays.findViewById(context.getResources().getIdentifier("datepicker_days_" + col + row, "id", packageName));
						view.getLayoutParams().width = widthSeventh;
						view.requestLayout();
					}
				}

			}
		});

	}

	/**
	 * Updates the First Row with the Month Name and the Year Name
	 * */
	private void UpdateTitleRow() {
		viewMonth.setText(monthFullNames[selectedMonth]);

		viewYear.setText("" + selectedYear);
		viewYear.setTag("" + selectedYear);
	}

	/**
	 * Displays the calendar days for the currently selected Month/Year
	 * */
	public void DisplayDays() {
		CreateDaysDisplay();

		Display(DATEPICKER_DISPLAY.DAYS);
	}

	/**
	 * Displays the months grid for the currently selected Year
	 * */
	public void DisplayMonths() {
		CreateMonthsDisplay();

		Display(DATEPICKER_DISPLAY.MONTHS);
	}

	/**
	 * Displays the YEARS grid.
	 * The currently selected YEAR will be at the center with 4 years before to the left and 4 years after to the right
	 * */
	public void DisplayYears() {
		CreateYearsDisplay();

		Display(DATEPICKER_DISPLAY.YEARS);
	}

	/**
	 * @param display
	 * 	Show the contents of one of the layouts
	 * @see DATEPICKER_DISPLAY
	 * */
	private void Display(DATEPICKER_DISPLAY display) {
		viewDays.setVisibility(display == DATEPICKER_DISPLAY.DAYS ? View.VISIBLE : View.GONE);
		viewMonths.setVisibility(display == DATEPICKER_DISPLAY.MONTHS ? View.VISIBLE : View.GONE);
		viewYears.setVisibility(display == DATEPICKER_DISPLAY.YEARS ? View.VISIBLE : View.GONE);

		UpdateTitleRow();
	}


	/**
	 * Create the actual DAYS grid; cells that belong to other months are shown disabled,
	 * and the option to disable previous dates will prevent the user from clicking to those dates
	 * */
	private void CreateDaysDisplay() {
		if (selectedYear > 0 && selectedMonth >= 0 && selectedDay > 0)
			this.calendar.set(selectedYear, selectedMonth, selectedDay);

		// First day of the shown month. It keeps the current clock time, so today's cell compares
		// as at or after calToday and stays enabled.
		Calendar monthCalendar = Calendar.getInstance();
		monthCalendar.set(selectedYear, selectedMonth, 1);

		calendar.setFirstDayOfWeek(Calendar.MONDAY);


		// Number of cells before the first day of the month, with Monday as the first column
		int startFromMonthDay = 0;
		// Maps the weekday to the number of leading cells, with Monday in column 1. A month that
		// starts on Thursday gets 3 cells from the previous month.
		switch (monthCalendar.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.MONDAY:
				startFromMonthDay=0;
			break;

			case Calendar.TUESDAY:
				startFromMonthDay=1;
			break;

			case Calendar.WEDNESDAY:
				startFromMonthDay=2;
			break;

			case Calendar.THURSDAY:
				startFromMonthDay=3;
			break;

			case Calendar.FRIDAY:
				startFromMonthDay=4;
			break;

			case Calendar.SATURDAY:
				startFromMonthDay=5;
			break;

			case Calendar.SUNDAY:
				startFromMonthDay=6;
			break;
		}


		TextView colView;
		// A one-element array so every click listener can read and replace the single highlighted
		// cell.
		final TextView[] selectedDayView = {null};
		int lastDay = 0;
		int col = 0;

		// First Row contains dates from last month, so we make sure those dates are disabled
		// Start from the last day of the previous month and move backwards
		for (int i=startFromMonthDay; i>0; i--) {
			Calendar previousCal = (Calendar) monthCalendar.clone();
			previousCal.add(Calendar.DAY_OF_MONTH, -i);

			col += 1;
			colView = viewDays.findViewById(context.getResources().getIdentifier("datepicker_days_" + col + "1", "id", packageName));
			colView.setTextColor(disabledTextColor);
			colView.setPadding(0, daysTopBottomPadding, 0, daysTopBottomPadding);

			lastDay = previousCal.get(Calendar.DAY_OF_MONTH);
			colView.setText("" + lastDay);
			colView.setBackgroundColor(Color.TRANSPARENT);
			colView.setOnClickListener(null);

			if (isSameDate(this.calendar, previousCal)) {
				colView.setTextColor(selectedTextColor);
				colView.setBackgroundColor(selectedBackColor);
			}

		}

		// Rest of the first row: start with the first day of the current month under the correct column
		for (int i=0; i <= (6-startFromMonthDay); i++) {
			final Calendar cal = (Calendar) monthCalendar.clone();
			cal.add(Calendar.DAY_OF_MONTH, i);


			// If we want to disable previous dates, prevent the user from clicking on it as well
			boolean enabled = disablePreviousDates == false || (disablePreviousDates && cal.getTimeInMillis() >= calToday.getTimeInMillis());


			col += 1;
			final TextView dayInRow = viewDays.findViewById(context.getResources().getIdentifier("datepicker_days_" + col + "1", "id", packageName));
			dayInRow.setTextColor(enabled ? textColor : disabledTextColor);
			dayInRow.setGravity(Gravity.CENTER);
			dayInRow.setPadding(0, daysTopBottomPadding, 0, daysTopBottomPadding);

			lastDay = cal.get(Calendar.DAY_OF_MONTH);
			dayInRow.setText("" + lastDay);
			dayInRow.setBackgroundColor(Color.TRANSPARENT);

			if (isSameDate(this.calendar, cal)) {
				selectedDayView[0] = dayInRow;
				dayInRow.setTextColor(selectedTextColor);
				dayInRow.setBackgroundColor(selectedBackColor);
			}

			if (this.calendar.get(Calendar.MONTH) == cal.get(Calendar.MONTH) && enabled) {
				dayInRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						selectedDay = cal.get(Calendar.DAY_OF_MONTH);

						if (selectedDayView[0] != null) {
							// Color.TRANSPARENT is 0, and a resource id of 0 clears the
							// background.
							selectedDayView[0].setBackgroundResource(Color.TRANSPARENT);
							selectedDayView[0].setTextColor(textColor);
						}

						selectedDayView[0] = dayInRow;
						selectedDayView[0].setTextColor(selectedTextColor);
						dayInRow.setBackgroundColor(selectedBackColor);

						if (dateSelectedListener != null)
							dateSelectedListener.DateSelected(cal.getTimeInMillis(), String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)) + "-" + String.format("%02d", (cal.get(Calendar.MONTH) + 1)) + "-" + String.format("%04d", cal.get(Calendar.YEAR)), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));

					}
				});
			} else
				dayInRow.setOnClickListener(null);
		}

		// Rows 2..6 take the remaining 35 cells, so 42 cells in total cover any month layout.
		int row = 2;
		col = 0;

		// Col 7 is SUNDAY
		for (int i=1; i <= 35; i++) {
			col += 1;

			if (col > 7) {
				col = 1;
				row += 1;
			}


			final Calendar cal = (Calendar) monthCalendar.clone();
			// Offset from the 1st of the month. With 3 leading cells, row 1 ends on day 4 (lastDay
			// = 4), so row 2, column 1 is 1 + 4, the 5th. Cells past the month's end show the next
			// month's days, disabled.
			cal.add(Calendar.DAY_OF_MONTH, (col-1) + lastDay + ((row-2)*7));


			// If we want to disable previous dates, prevent the user from clicking on it as well
			boolean enabled = this.calendar.get(Calendar.MONTH) == cal.get(Calendar.MONTH) && (disablePreviousDates == false || (disablePreviousDates && cal.getTimeInMillis() >= calToday.getTimeInMillis()));

			final TextView dayInRow = viewDays.findViewById(context.getResources().getIdentifier("datepicker_days_" + col + row, "id", packageName));
			dayInRow.setTextColor(enabled? textColor : disabledTextColor);
			dayInRow.setGravity(Gravity.CENTER);
			dayInRow.setPadding(0, daysTopBottomPadding, 0, daysTopBottomPadding);
			dayInRow.setText("" + cal.get(Calendar.DAY_OF_MONTH));
			dayInRow.setBackgroundColor(Color.TRANSPARENT);

			if (isSameDate(this.calendar, cal)) {
				selectedDayView[0] = dayInRow;
				dayInRow.setTextColor(selectedTextColor);
				dayInRow.setBackgroundColor(selectedBackColor);
			}

			if (enabled) {
				dayInRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						selectedDay = cal.get(Calendar.DAY_OF_MONTH);

						if (selectedDayView[0] != null) {
							selectedDayView[0].setBackgroundResource(Color.TRANSPARENT);
							selectedDayView[0].setTextColor(textColor);
						}

						selectedDayView[0] = dayInRow;
						selectedDayView[0].setTextColor(selectedTextColor);
						dayInRow.setBackgroundColor(selectedBackColor);

						if (dateSelectedListener != null)
							dateSelectedListener.DateSelected(cal.getTimeInMillis(), String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)) + "-" + String.format("%02d", (cal.get(Calendar.MONTH) + 1)) + "-" + String.format("%04d", cal.get(Calendar.YEAR)), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));

					}
				});
			} else
				dayInRow.setOnClickListener(null);
		}

	}

	/**
	 * Create the actual MONTHS grid for the current Calendar instance.
	 * If provided, will prevent user from making selections from the past using their system's DateTime as an "index"
	 * */
	private void CreateMonthsDisplay() {
		if (selectedYear > 0 && selectedMonth >= 0 && selectedDay > 0)
			this.calendar.set(selectedYear, selectedMonth, selectedDay);

		// Remove current rows of months
		viewMonths.removeAllViews();


		LinearLayout line = null;
		for (int i=0; i<monthNames.length; i++) {
            final Calendar cal = (Calendar)this.calendar.clone();
            // Uses the selected day in every month. A day past that month's length rolls cal
            // forward, and the enabled test uses the rolled date.
            cal.set(this.selectedYear, i, this.selectedDay);

			// If we want to disable previous dates, prevent the user from clicking on it as well
			boolean enabled = disablePreviousDates == false || (disablePreviousDates && cal.getTimeInMillis() >= calToday.getTimeInMillis());

			// Starts a new weighted row every four months.
			if (i % 4 == 0) {
				line = new LinearLayout(context);
				viewMonths.addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
				line.setOrientation(LinearLayout.HORIZONTAL);

				((LinearLayout.LayoutParams) line.getLayoutParams()).weight = 1.0f;
				line.setGravity(Gravity.CENTER);
			}
			if (line == null)
				continue;

            TextView text = new TextView(context);
            line.addView(text, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));


			((LinearLayout.LayoutParams) text.getLayoutParams()).weight = 1.0f;
			text.setTextColor(textColor);
			text.setGravity(Gravity.CENTER);
			text.setText("" + monthNames[i]);
			text.setTextColor(enabled?textColor:disabledTextColor);


			if (this.selectedMonth == i) {
				text.setTextColor(selectedTextColor);
				text.setBackgroundColor(selectedBackColor);
			}

			if (enabled) {
				final int finalI = i;
				text.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectedMonth = finalI;

						Calendar monthCalendar = (Calendar) calendar.clone();
						monthCalendar.set(selectedYear, selectedMonth, 1);

						// Clamps the day to the new month's length. Day 31 becomes 30 in a 30-day
						// month, or 28 in a non-leap February.
						if (selectedDay > monthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))
							selectedDay = monthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

						DisplayDays();
					}
				});
			} else
				text.setOnClickListener(null);
		}

	}

	/**
	 * Create the actual YEARS grid.
	 * The currently selected YEAR will be at the center with 4 years before to the left and 4 years after to the right
	 * */
	private void CreateYearsDisplay() {
		if (selectedYear > 0 && selectedMonth >= 0 && selectedDay > 0)
			this.calendar.set(selectedYear, selectedMonth, selectedDay);

		// Remove current rows of years
		viewYears.removeAllViews();


		LinearLayout line = null;
		for (int i=0; i<9; i++) {
			// Nine years from selectedYear - 4 to selectedYear + 4, so the selected year lands in
			// the center cell (i = 4).
			final int year = selectedYear - 4 + i;

            final Calendar cal = (Calendar) this.calendar.clone();
			// A year counts as enabled when today's month and day in that year is not before
			// calToday.
			cal.set(year, todayMonth, todayDay);

			// If we want to disable previous dates, prevent the user from clicking on it as well
			boolean enabled = disablePreviousDates == false || (disablePreviousDates && cal.getTimeInMillis() >= calToday.getTimeInMillis());

			if (i % 3 == 0) {
				line = new LinearLayout(context);
				viewYears.addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
				line.setOrientation(LinearLayout.HORIZONTAL);

				((LinearLayout.LayoutParams) line.getLayoutParams()).weight = 1.0f;
				line.setGravity(Gravity.CENTER);
			}
			if (line == null)
				continue;

            TextView text = new TextView(context);
            line.addView(text, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));


			((LinearLayout.LayoutParams) text.getLayoutParams()).weight = 1.0f;
			text.setTextColor(textColor);
			text.setGravity(Gravity.CENTER);
			text.setText(String.valueOf(year));
			text.setTextColor(enabled?textColor:disabledTextColor);


			if (this.selectedYear == year) {
				text.setTextColor(selectedTextColor);
				text.setBackgroundColor(selectedBackColor);
			}

			if (enabled) {
				text.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectedYear = year;

						Calendar monthCalendar = (Calendar) calendar.clone();
						monthCalendar.set(selectedYear, selectedMonth, 1);

						// Same clamp as in the months grid. Moving from a leap-year Feb 29 to a
						// common year gives 28.
						if (selectedDay > monthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))
							selectedDay = monthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

						DisplayDays();
					}
				});
			} else
				text.setOnClickListener(null);
		}


	}


	/**
	 * When true, asks the parents (e.g. ScrollViews) not to intercept touch events that start on this control
	 * */
	public boolean DisallowParentsTouchEvents = false;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Asks only on ACTION_DOWN. The parent keeps the request until the gesture ends.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			if (DisallowParentsTouchEvents) {
				ViewParent parent = this.getParent();
				if (parent != null)
					parent.requestDisallowInterceptTouchEvent(true);
			}
		}
		// Always false, so the child cells still receive the whole gesture.
		return false;
	}



	/**
	 * @param calendar
	 * @param cal
	 * @return boolean
	 * Compares the DATE, MONTH and YEAR from both calendars provided
	 * */
	private boolean isSameDate(Calendar calendar, Calendar cal) {
		return calendar.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH) && calendar.get(Calendar.MONTH) == cal.get(Calendar.MONTH) && calendar.get(Calendar.YEAR) == cal.get(Calendar.YEAR);
	}


	/**
	 * The Locale information used for the day and month names
	 * */
	private Locale locale = Locale.getDefault();

	public void SetLocale(Locale localeIn) {
		locale = localeIn;

		// Rebuilds names and views in the new locale. The selected year, month and day are kept,
		// and the days grid is shown again.
		initializeLayout();
	}




	public interface DateSelectedListener {
		/**
		 * Date Selected Event
		 *
		 * @param timeInMillis
		 * @param dateString
		 * @param selectedDay
		 * @param selectedMonth
		 * @param selectedYear
		 * */
		void DateSelected(long timeInMillis, String dateString, int selectedDay, int selectedMonth, int selectedYear);
	}


	/**
	 * This is the event that happens when a user clicks on a date. The parent is responsible for using the provided data
	 * */
	public DateSelectedListener dateSelectedListener;


	@Override
	public void ForceDestroy() {
		dateSelectedListener = null;

		// Drops the listener, context and view references held by this control. Nothing in this
		// class rebuilds them afterwards.
		context = null;

		// Unset Views
		viewMonths = null;
		viewYears = null;
		viewDays = null;
		viewMonth = null;
		viewYear = null;


		// Any exception from removing the children is swallowed.
		try {
			removeAllViews();
		} catch (Exception ex) {

		}
	}

	@Override
	protected void onDetachedFromWindow()  {
		super.onDetachedFromWindow();

		// When keep_contents is true, the views and state survive a detach and reattach. When
		// false, the control is torn down here and not rebuilt on attach.
		if (keep_contents)
			return;

		ForceDestroy();
	}
}
