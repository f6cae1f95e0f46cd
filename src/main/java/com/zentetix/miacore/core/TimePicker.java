package com.zentetix.miacore.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentetix.miacore.R;

import java.util.Calendar;

/**
 *Il time picker di mia.
 * Può essere registrato un listener attraverso
 * l'interfaccia {@link OnSelectedDateListener}
 * <h3>Methods</h3>
 * <p>
 * 1 {@link #init()}
 * </p>
 * <p>
 * 2 {@link #getStartDate()}
 * </p>
 * <p>
 * 3 {@link #setStartDate(Calendar)}
 * </p>
 * <p>
 * 4 {@link #setOnSelectedDateListener(OnSelectedDateListener)}
 * </p>
 * <p>
 * 5 {@link #getOnSelectedDateListener()}
 * </p>
 */
public class TimePicker extends Dialog {

	/**
	 * Which Calendar field to change, and in which direction, on each button press.
	 */
	private enum OPERATION_TYPE {

		ADD,

		SUBTRACT

	}

	private enum FIELD_TYPE {

		MINUTE,

		HOUR

	}

	private Button hourPlus, hourMinus, minutePlus, minuteMinus, ok;

	private TextView hourLabel, minuteLabel;

	/**
	 * il listener notificato alla conferma dell'orario
	 */
	private OnSelectedDateListener onSelectedDateListener;

	private Calendar now = null;

	/**
	 * Crea un Time Picker associato al listener passato.
	 */
	public TimePicker(Context context, OnSelectedDateListener onSelectedDateListener) {
		// The listener is stored before init() so the OK button wired there sees it.
		super(context);
		this.onSelectedDateListener = onSelectedDateListener;
		init();
	}

	/**
	 * These constructors set no listener; OK then only dismisses unless setOnSelectedDateListener
	 * is called.
	 */
	public TimePicker(Context context, boolean cancelable,
                      DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init();
	}

	public TimePicker(Context context, int theme) {
		super(context, theme);
		init();
	}

	/**
	 * Inizializza il TimePicker
	 */
	private void init() {
		// init() runs again on every setStartDate, inflating the layout and rebinding all
		// listeners. now is only replaced when null, so a supplied start time survives.
		setTitle(getContext().getString(R.string.select_time));
		if (now == null) {
			now = Calendar.getInstance();
		}
		setContentView(R.layout.time_picker_layout);
		hourPlus = (Button) findViewById(R.id.hourPlus);
		hourMinus = (Button) findViewById(R.id.hourMinus);
		hourLabel = (TextView) findViewById(R.id.displayHour);
		minutePlus = (Button) findViewById(R.id.minutesPlus);
		minuteMinus = (Button) findViewById(R.id.minutesMinus);
		minuteLabel = (TextView) findViewById(R.id.displayMinutes);
		ok = (Button) findViewById(R.id.ok);

		// Puts the Calendar into the label tags; every button reads its value back from
		// hourLabel's tag.
		updateDisplay(now);

		// Aggiungo i listener
		minuteMinus.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// doOperation changes that tagged Calendar in place, so the value shown and the
				// value later returned are the same object.
				Calendar updatedDate = doOperation((Calendar) hourLabel.getTag(), FIELD_TYPE.MINUTE, OPERATION_TYPE.SUBTRACT);
				updateDisplay(updatedDate);

			}
		});

		minutePlus.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar updatedDate = doOperation((Calendar) hourLabel.getTag(), FIELD_TYPE.MINUTE, OPERATION_TYPE.ADD);
				updateDisplay(updatedDate);

			}
		});

		hourPlus.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar updatedDate = doOperation((Calendar) hourLabel.getTag(), FIELD_TYPE.HOUR, OPERATION_TYPE.ADD);
				updateDisplay(updatedDate);
			}
		});
		hourMinus.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar updatedDate = doOperation((Calendar) hourLabel.getTag(), FIELD_TYPE.HOUR, OPERATION_TYPE.SUBTRACT);
				updateDisplay(updatedDate);
			}
		});

		// Il bottone OK
		ok.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onSelectedDateListener != null) {
					// The listener receives the picker's own Calendar instance, which is the one
					// given to setStartDate if that was called.
					onSelectedDateListener.onSelectedDate((Calendar) hourLabel.getTag());
				}
				dismiss();
			}
		});

	}

	/**
	 * Metodo per l'aggiornamento della UI in base al valore del calendario passato.<br>
	 * Il Calendar viene salvato nel TAG per riutilizzare il riferimento al valore scelto.
	 * @param updatedDate il valore con cui aggiornare la UI.
	 */
	private void updateDisplay(Calendar updatedDate) {
		hourLabel.setText(String.valueOf(updatedDate.get(Calendar.HOUR_OF_DAY)));
		// Both labels carry the same instance, so either tag reflects the current selection.
		hourLabel.setTag(updatedDate);
		minuteLabel.setText(String.valueOf(updatedDate.get(Calendar.MINUTE)));
		minuteLabel.setTag(updatedDate);
	}

	/**
	 * Aggiunge o toglie un'unità di tempo al calendar passato, a seconda del campo e dell'operazione indicati.
	 */
	private Calendar doOperation(Calendar cal, FIELD_TYPE field_type, OPERATION_TYPE operation_type) {
		// Prima di tutto la HOUR.
		if (field_type == FIELD_TYPE.HOUR && operation_type == OPERATION_TYPE.ADD) {
			if (cal.get(Calendar.HOUR_OF_DAY) < 24) {
				cal.add(Calendar.HOUR_OF_DAY, 1);
			}
		}

		if (field_type == FIELD_TYPE.HOUR && operation_type == OPERATION_TYPE.SUBTRACT) {
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			if (hour > 1) {
				cal.add(Calendar.HOUR_OF_DAY, -1);
			}
		}

		if (field_type == FIELD_TYPE.MINUTE && operation_type == OPERATION_TYPE.ADD) {
			// Calendar.add carries past 59 into the hour, e.g. 10:59 plus one minute gives 11:00.
			cal.add(Calendar.MINUTE, +1);
		}

		if (field_type == FIELD_TYPE.MINUTE && operation_type == OPERATION_TYPE.SUBTRACT) {
			cal.add(Calendar.MINUTE, -1);
		}

			return cal;
	}

	public Calendar getStartDate() {
		return now;
	}

	/**
	 * Kept by reference: button presses later change the caller's Calendar too.
	 */
	public void setStartDate(Calendar now) {
		this.now = now;
		init();
	}

	public OnSelectedDateListener getOnSelectedDateListener() {
		return onSelectedDateListener;
	}

	public void setOnSelectedDateListener(OnSelectedDateListener onSelectedDateListener) {
		this.onSelectedDateListener = onSelectedDateListener;
	}

	/**
	 *Interfaccia necessaria per registrare un listener alla selezione di una data
	 *
	 */
	public interface OnSelectedDateListener {
		/**
		 * Questa callback viene lanciata al click di OK da parte dell'utente
		 * 
		 * @param date
		 *            la data presettata dall'utente.
		 */
		public void onSelectedDate(Calendar date);

	}
}
