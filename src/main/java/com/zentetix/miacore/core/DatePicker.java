/*
 * Dialog for picking a date, with plus and minus buttons per field and editable day, month and
 * year boxes. init builds the view, wires the buttons and shows the start date. The working
 * Calendar is kept as the tag on each label, and every button reads the tag from the day label,
 * changes that same object in place and redraws. OK merges the typed text into that Calendar,
 * passes it to the listener if one is set, and closes the dialog. setStartDate swaps the start
 * date and runs init again.
 */
package com.zentetix.miacore.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zentetix.miacore.R;

import java.util.Calendar;

public class DatePicker extends Dialog {

	private Button dayPlus, dayMinus;
	private Button monthPlus, monthMinus;
	private Button yearPlus, yearMinus;

	private Button ok;

	private EditText dayLabel, monthLabel, yearLabel;

	private OnSelectedDateListener onSelectedDateListener;

	/**
	 * Once shown, this is the very object the buttons and OK edit in place, so getStartDate
	 * reflects the user's changes.
	 */
	private Calendar now = null;

	private enum FIELD_TYPE {
		DAY, MONTH, YEAR;
	}

	private enum OPERATION_TYPE {
		ADD, SUBTRACT;
	}

	/**
	 * This constructor and the cancelable one leave the listener unset, so until
	 * setOnSelectedDateListener is called, OK only dismisses.
	 */
	public DatePicker(Context context, int theme) {

		super(context, theme);
		init();
	}

	public DatePicker(Context context, OnSelectedDateListener listener) {

		super(context);
		this.onSelectedDateListener = listener;
		init();
	}

	public DatePicker(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {

		super(context, cancelable, cancelListener);
		init();
	}

	private void init() {

		// Runs from each constructor and again from setStartDate; each run replaces the content
		// view and reattaches every listener.
		setTitle(this.getContext().getString(R.string.select_date));

		// set the starting date
		if (now == null) {
			now = Calendar.getInstance();
		}

		// initialize view
		// -- layout
		setContentView(R.layout.calendar_view);
		// -- day
		dayPlus = (Button) findViewById(R.id.dayPlus);
		dayMinus = (Button) findViewById(R.id.dayMinus);
		dayLabel = (EditText) findViewById(R.id.displayDayValue);
		// -- month
		monthPlus = (Button) findViewById(R.id.monthPlus);
		monthMinus = (Button) findViewById(R.id.monthMinus);
		monthLabel = (EditText) findViewById(R.id.displayMonth);
		// -- year
		yearPlus = (Button) findViewById(R.id.yearPlus);
		yearMinus = (Button) findViewById(R.id.yearMinus);
		yearLabel = (EditText) findViewById(R.id.displayYear);

		ok = (Button) findViewById(R.id.ok);

		monthLabel.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Clamps typed months to 1 through 12. setText fires this watcher again, but the
				// new value is in range, so it stops after one more call. An empty box is left
				// alone.
				if (s.toString().length() > 0) {
					int val = Integer.parseInt(s.toString());
					if (val > 12)
						monthLabel.setText("12");

					if (val < 1)
						monthLabel.setText("1");
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// set listeneres
		// -- year
		yearMinus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Buttons work from the tagged Calendar, not the typed text, so the redraw
				// overwrites any typing that was not confirmed.
				Calendar updatedDate = doOperation(
						(Calendar) dayLabel.getTag(), FIELD_TYPE.YEAR,
						OPERATION_TYPE.SUBTRACT);
				updateDisplay(updatedDate);
			}
		});

		yearPlus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Calendar updatedDate = doOperation(
						(Calendar) dayLabel.getTag(), FIELD_TYPE.YEAR,
						OPERATION_TYPE.ADD);
				updateDisplay(updatedDate);
			}
		});
		// -- month
		monthMinus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Calendar updatedDate = doOperation(
						(Calendar) dayLabel.getTag(), FIELD_TYPE.MONTH,
						OPERATION_TYPE.SUBTRACT);
				updateDisplay(updatedDate);
			}
		});

		monthPlus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Calendar updatedDate = doOperation(
						(Calendar) dayLabel.getTag(), FIELD_TYPE.MONTH,
						OPERATION_TYPE.ADD);
				updateDisplay(updatedDate);
			}
		});
		// -- day
		dayPlus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Calendar updatedDate = doOperation(
						(Calendar) dayLabel.getTag(), FIELD_TYPE.DAY,
						OPERATION_TYPE.ADD);
				updateDisplay(updatedDate);
			}
		});

		dayMinus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Calendar updatedDate = doOperation(
						(Calendar) dayLabel.getTag(), FIELD_TYPE.DAY,
						OPERATION_TYPE.SUBTRACT);
				updateDisplay(updatedDate);
			}
		});

		// -- OK button
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Each box left empty falls back to the Calendar's current value for that field.
				Calendar calendar = (Calendar) dayLabel.getTag();

				// day
				int day_i = -1;
				String day = dayLabel.getText().toString();
				if (day.length() > 0) {
					day_i = Integer.parseInt(day);
				} else
					day_i = calendar.get(Calendar.DAY_OF_MONTH);
				// month (1-based, like the displayed value)
				int month_i = -1;
				String month = monthLabel.getText().toString();
				if (month.length() > 0) {
					month_i = Integer.parseInt(month);
				} else
					month_i = calendar.get(Calendar.MONTH) + 1;
				// year
				int year_i = -1;
				String year = yearLabel.getText().toString();
				if (year.length() > 0) {
					year_i = Integer.parseInt(year);
				} else
					year_i = calendar.get(Calendar.YEAR);
				// update calendar
				calendar.set(Calendar.DAY_OF_MONTH, day_i);
				// One is subtracted because Calendar.MONTH counts January as 0, while the box
				// shows 1 for January.
				calendar.set(Calendar.MONTH, (month_i - 1));
				calendar.set(Calendar.YEAR, year_i);
				dayLabel.setTag(calendar);
				if (onSelectedDateListener != null) {
					onSelectedDateListener
							.onSelectedDate((Calendar) dayLabel.getTag());
				}

				dismiss();
			}
		});

		updateDisplay(now);
	}

	/**
	 * Update the elements displayed in the date picker
	 * 
	 * @param updatedDate
	 *            Changed date
	 */
	private void updateDisplay(Calendar updatedDate) {

		// The month is shown 1-based. All three labels get the same Calendar as their tag, though
		// the handlers read only the day label's tag.
		int day = updatedDate.get(Calendar.DAY_OF_MONTH);
		int month = updatedDate.get(Calendar.MONTH) + 1;
		int year = updatedDate.get(Calendar.YEAR);

		String day_s = String.valueOf(day);
		String month_s = String.valueOf(month);
		String year_s = String.valueOf(year);

		dayLabel.setText(day_s);
		dayLabel.setTag(updatedDate);
		monthLabel.setText(month_s);
		monthLabel.setTag(updatedDate);
		yearLabel.setText(year_s);
		yearLabel.setTag(updatedDate);
	}

	/**
	 * Do the operation on a calendar
	 * 
	 * @param cal
	 *            Calendar to work on
	 * @param field_type
	 *            Field to change
	 * @param operation_type
	 *            Whether to add or subtract one unit
	 * @return the changed calendar
	 */
	private Calendar doOperation(Calendar cal, FIELD_TYPE field_type,
			OPERATION_TYPE operation_type) {

		// day operations
		if (field_type == FIELD_TYPE.DAY && operation_type == OPERATION_TYPE.ADD)
			cal.add(Calendar.DAY_OF_YEAR, 1);

		// Day steps use DAY_OF_YEAR, and Calendar.add carries into the larger fields, so 31
		// December plus one day becomes 1 January of the next year.
		if (field_type == FIELD_TYPE.DAY
				&& operation_type == OPERATION_TYPE.SUBTRACT)
			cal.add(Calendar.DAY_OF_YEAR, -1);

		// month operations
		if (field_type == FIELD_TYPE.MONTH
				&& operation_type == OPERATION_TYPE.ADD)
			cal.add(Calendar.MONTH, 1);

		// Month steps keep the day inside the new month, so 31 January plus one month gives the
		// last day of February.
		if (field_type == FIELD_TYPE.MONTH
				&& operation_type == OPERATION_TYPE.SUBTRACT)
			cal.add(Calendar.MONTH, -1);

		// year operations
		if (field_type == FIELD_TYPE.YEAR
				&& operation_type == OPERATION_TYPE.ADD)
			cal.add(Calendar.YEAR, 1);

		if (field_type == FIELD_TYPE.YEAR
				&& operation_type == OPERATION_TYPE.SUBTRACT)
			cal.add(Calendar.YEAR, -1);

		// The argument itself is changed and returned, so the caller's tagged Calendar already
		// holds the result.
		return cal;
	}

	/*
	 * Accessors
	 */

	public Calendar getStartDate() {

		return now;
	}

	/**
	 * Running init again redraws with the new date. A null argument makes init fall back to the
	 * current time.
	 */
	public void setStartDate(Calendar now) {

		this.now = now;
		init();
	}

	public OnSelectedDateListener getOnSelectedDateListener() {

		return onSelectedDateListener;
	}

	public void setOnSelectedDateListener(
			OnSelectedDateListener onSelectedDateListener) {

		this.onSelectedDateListener = onSelectedDateListener;
	}

	/**
	 * Interface which describes what do do when a date is selected.
	 */
	public interface OnSelectedDateListener {

		/**
		 * Do something as the date is selected.
		 * 
		 * @param selectedDate
		 *            the selected date
		 */
		public void onSelectedDate(Calendar selectedDate);
	}

}
