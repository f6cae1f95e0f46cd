/*
 * Builds a title-less dialog on a transparent window that holds a text area and two buttons, close
 * and report. Every constructor funnels into init, which first calls loadSettings to turn two app
 * settings into button styles and pressed-state drawables, then inflates the layout, sizes and
 * centres the window, styles the buttons and wires their clicks. Neither button dismisses the
 * dialog: each hands the dialog itself to the listener, which decides when to close it. The tag
 * set by the caller travels unchanged into onReportListener, alongside the typed text, so the
 * caller can tell which item was reported.
 */
package com.zentetix.miacore.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

public class ReportAbuseDialog extends Dialog {

	public interface OnReportAbuseListener {

		public void onReportListener(String textString, Object Tag,
				Dialog dialog);

		public void onCloseListener(Dialog dialog);
	}

	private EditText textArea;
	private Button close;
	private Button report;
	private OnReportAbuseListener onReportAbuseListener;
	private Object tag;
	private StyleModel post_button_style_close;
	private StateListDrawable drawable_close;
	private StyleModel post_button_style_report;
	private StateListDrawable drawable_report;

	public ReportAbuseDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init();
	}

	public ReportAbuseDialog(Context context, int theme) {
		super(context, theme);
		init();
	}

	public ReportAbuseDialog(Context context) {
		super(context);
		init();
	}

	private void init() {
		// The no-title feature has to be requested before setContentView adds content, or Android
		// throws; that is why it comes first in init.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// Runs before the buttons are looked up so that the styles and drawables used below are
		// already built.
		loadSettings();

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout container = (LinearLayout) inflater.inflate(
				R.layout.report_abuse_layout, null);

		this.setContentView(container);

		int deviceWidth = getContext().getApplicationContext().getResources()
				.getDisplayMetrics().widthPixels;
		// The width uses integer division, so a 1080 px wide screen gives 1080 - 135 = 945 px,
		// leaving a margin of one eighth of the screen.
		this.getWindow().getAttributes().width = deviceWidth - deviceWidth / 8;

		this.getWindow().setGravity(Gravity.CENTER);

		textArea = (EditText) findViewById(R.id.textArea);
		close = (Button) findViewById(R.id.close);
		report = (Button) findViewById(R.id.report);

		if (drawable_close != null) {
			// Blue is kept as the close button's text colour when the style's font colour is
			// missing or is not a string Color.parseColor accepts, since both failures land in the
			// catch.
			int color = Color.BLUE;

			try {
				color = Color.parseColor(post_button_style_close.getFont()
						.getColor());
			} catch (Exception e) {
				e.printStackTrace();
			}

			close.setTextColor(color);
			close.setBackgroundDrawable(drawable_close);
		}

		if (drawable_report != null) {
			// Red is the report button's fallback text colour, used under the same conditions as
			// the close button's blue.
			int color = Color.RED;

			try {
				color = Color.parseColor(post_button_style_report.getFont()
						.getColor());
			} catch (Exception e) {
				e.printStackTrace();
			}

			report.setTextColor(color);
			report.setBackgroundDrawable(drawable_report);
		}

		// Click handlers read the listener field at click time, so a listener set after
		// construction still receives the clicks.
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (onReportAbuseListener != null) {
					onReportAbuseListener.onCloseListener(ReportAbuseDialog.this);
				}
			}
		});

		report.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (onReportAbuseListener != null) {
					// The text is read when the button is pressed, so it reflects whatever was
					// typed by then.
					onReportAbuseListener.onReportListener(textArea.getText()
							.toString(), tag, ReportAbuseDialog.this);
				}
			}
		});
	}

	/**
	 * Each button style comes from one settings key, and its state drawable pairs the style's
	 * first background colour with its selected colour.
	 */
	private void loadSettings() {

		String comment_button_report = IPConstants
				.getKeySafely("app_std_report_abuse_report_button");

		post_button_style_report = StyleJSONParser
				.getButtonStyleMap(comment_button_report);

		drawable_report = Utils.getButtonStateDrawable(
				Utils.parseColorFromString(post_button_style_report
						.getFirstBgcolor()), Utils
						.parseColorFromString(post_button_style_report
								.getSelected_first_bgcolor()));

		String comment_button_close = IPConstants
				.getKeySafely("app_std_report_abuse_close_button");

		post_button_style_close = StyleJSONParser
				.getButtonStyleMap(comment_button_close);

		drawable_close = Utils.getButtonStateDrawable(
				Utils.parseColorFromString(post_button_style_close
						.getFirstBgcolor()), Utils
						.parseColorFromString(post_button_style_close
								.getSelected_first_bgcolor()));

	}

	public OnReportAbuseListener getOnReportAbuseListener() {
		return onReportAbuseListener;
	}

	public void setOnReportAbuseListener(
			OnReportAbuseListener onReportAbuseListener) {
		this.onReportAbuseListener = onReportAbuseListener;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}
}
