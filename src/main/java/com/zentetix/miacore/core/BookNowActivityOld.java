/*
 * Shows one booking's day and time, plus call, SMS and e-mail buttons, all styled from colors,
 * alpha values and icons in IPConstants.app_settings. onCreate inflates the layout into
 * detailView, hides the scroll view, shows the progress dialog if one exists, and then calls
 * onCreateContentView. That method reads the booking row for the intent's "uniqueid" extra and
 * fills the detail box and the button box. It shows each contact button only when the matching
 * column is non-empty, then hands the cursor to Utils.manageCursor and reveals the content.
 * onStart and onStop open and close a Flurry session around the visible lifetime.
 */
package com.zentetix.miacore.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

/**
 * Shows the details of a booking and the buttons to contact by call, SMS or e-mail.
 */
public final class BookNowActivityOld extends ZenteTixActivity {

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.onChannel(Channel.DEBUG, "# onCreate() " + this.getClass().getSimpleName());
        // detailView is the root that every findViewById in onCreateContentView searches, so it
        // must be set before that method runs.
        detailView = setContentView(R.layout.book_now_view_layout_old2, R.id.book_now_layout);
        setScrollView();
        if (mScrollView != null) {
            // The content stays hidden while it is built; the end of onCreateContentView makes it
            // visible again.
            mScrollView.setVisibility(View.GONE);
        }
        // The dialog is shown only when loadingDialog exists, and hideProgressDialog closes it
        // once the content is filled.
        if (loadingDialog != null) {
            showProgressDialog();
        }
        onCreateContentView();
    }

    /**
     * Initialize the user interface.
     */
    @Override
    public void onCreateContentView() {

        // buttonBookNowColor is parsed again inside each contact-button branch, so it only gets a
        // value for buttons that are shown.
        int backgroundHeaderColor, bookingHeaderTextColor, content_container_bg_color, text_color, buttonBookNowColor;

        // The value "clear", in any letter case, means transparent; any other value goes to
        // ColorParser. The setting must be present, because the result of get is dereferenced
        // directly.
        if (IPConstants.app_settings.get("app_std_booking_header_bg_color").equalsIgnoreCase("clear")) {
            backgroundHeaderColor = Color.TRANSPARENT;
        } else {
            backgroundHeaderColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_header_bg_color"));
        }

        if (IPConstants.app_settings.get("app_std_booking_section_header_text_color").equalsIgnoreCase("clear")) {
            bookingHeaderTextColor = Color.TRANSPARENT;
        } else {
            bookingHeaderTextColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_section_header_text_color"));
        }

        TextView headerTv = (TextView) detailView.findViewById(R.id.title_book_now);
        headerTv.setBackgroundColor(backgroundHeaderColor);
        headerTv.setTextColor(bookingHeaderTextColor);

        //Color background container
        LinearLayout contentContainer = (LinearLayout) detailView.findViewById(R.id.content_container);

        // The check reads through getKeySafely, but the parse below reads app_settings.get
        // directly.
        if (IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear")) {
            content_container_bg_color = Color.TRANSPARENT;
        } else {
            content_container_bg_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));
        }

        contentContainer.setBackgroundColor(content_container_bg_color);

        //Constants
        int BORDER_COLOR = Color.GRAY;
        int BACKGROUND_COLOR = content_container_bg_color;
        // The setting is a fraction scaled to 0–255 and rounded: for example "0.5" gives 127.5,
        // which rounds to 128. Both boxes and the contact buttons share this alpha.
        int BACKGROUND_ALPHA = Math.round(Float.parseFloat(IPConstants.app_settings.get("app_std_box_bg_alpha")) * 255);
        int BORDER_ALPHA = 255;
        int BORDER_THICKNESS = 2;
        int RADIUS = 10;

        if (IPConstants.getKeySafely("app_std_text_color").equalsIgnoreCase("clear")) {
            text_color = Color.TRANSPARENT;
        } else {
            text_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_text_color"));
        }

        //Course Detail
        LinearLayout courseDetail = (LinearLayout) detailView.findViewById(R.id.course_detail);

        // Each content box gets a rounded shape with radius 10, a gray border 2 wide at full
        // opacity, and the box color at the configured alpha.
        GradientDrawable cdBg = CustomGradientDrawable.getShapedDrawable(RADIUS, BACKGROUND_COLOR, BORDER_COLOR, BACKGROUND_ALPHA, BORDER_ALPHA, BORDER_THICKNESS, null);
        courseDetail.setBackgroundDrawable(cdBg);

        TableRow courseDetailHeader = (TableRow) detailView.findViewById(R.id.course_detail_title_tablerow_layout);
        // Header rows use a shorter overload with the header color, a transparent border and the
        // "round_top" option, unlike the boxes, which pass null.
        GradientDrawable chBg = CustomGradientDrawable.getShapedDrawable(RADIUS, backgroundHeaderColor, Color.TRANSPARENT, 2, "round_top");
        courseDetailHeader.setBackgroundDrawable(chBg);
        ImageView cdHeaderIcon = (ImageView) detailView.findViewById(R.id.course_detail_header_icon);
        cdHeaderIcon.setImageDrawable((BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_std_booking_internal_header_ico"), getActivity()));
        TextView cdHeaderTv = (TextView) detailView.findViewById(R.id.course_detail_header_text);
        cdHeaderTv.setTextColor(bookingHeaderTextColor);

        //Get the course informations
        Cursor c = mDatabaseHelper.getBookingDetail(getIntent().getStringExtra("uniqueid"));
        // The return value of moveToFirst is not checked, so the column reads below need the query
        // to return at least one row.
        c.moveToFirst();

        // These values are final so the click listeners created below can read them after this
        // method has returned.
        final String name = c.getString(c.getColumnIndex("name"));
        final String phone = c.getString(c.getColumnIndex("phone"));
        final String sms = c.getString(c.getColumnIndex("sms"));
        final String email = c.getString(c.getColumnIndex("email"));

        // The weekday comes from the intent, not from the database row. It is shown in the date
        // field and appended to the SMS and e-mail bodies.
        String weekday = getIntent().getStringExtra("dayOfWeek");
        // hour holds the end time (hour_stop), and that is the time used in the message bodies.
        final String hour = c.getString(c.getColumnIndex("hour_stop"));

        ImageView cdDataIcon = (ImageView) detailView.findViewById(R.id.course_detail_data_icon);
        cdDataIcon.setImageDrawable((BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_std_booking_internal_date_ico"), getActivity()));
        TextView cdDataTv = (TextView) detailView.findViewById(R.id.course_detail_data_text);
        cdDataTv.setTextColor(text_color);
        cdDataTv.setText(weekday);
        ImageView cdHourIcon = (ImageView) detailView.findViewById(R.id.course_detail_hour_icon);
        cdHourIcon.setImageDrawable((BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_std_booking_internal_hour_ico"), getActivity()));
        TextView cdHourTv = (TextView) detailView.findViewById(R.id.course_detail_hour_text);
        cdHourTv.setTextColor(text_color);
        // Shows start and end as a range; for example, "10:00" and "11:00" display as "10:00 -
        // 11:00".
        cdHourTv.setText(c.getString(c.getColumnIndex("hour")) + " - " + c.getString(c.getColumnIndex("hour_stop")));
        //Book Now Buttons
        LinearLayout bookNowButtons = (LinearLayout) detailView.findViewById(R.id.book_now_buttons_layout);

        GradientDrawable bnBg = CustomGradientDrawable.getShapedDrawable(RADIUS, BACKGROUND_COLOR, BORDER_COLOR, BACKGROUND_ALPHA, BORDER_ALPHA, BORDER_THICKNESS, null);
        bookNowButtons.setBackgroundDrawable(bnBg);

        TableRow bookNowButtonsHeader = (TableRow) detailView.findViewById(R.id.book_now_buttons_title_tablerow_layout);
        GradientDrawable bnhBg = CustomGradientDrawable.getShapedDrawable(RADIUS, backgroundHeaderColor, Color.TRANSPARENT, 2, "round_top");
        bookNowButtonsHeader.setBackgroundDrawable(bnhBg);
        ImageView bnHeaderIcon = (ImageView) detailView.findViewById(R.id.book_now_buttons_title_header_icon);
        bnHeaderIcon.setImageDrawable((BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_std_booking_internal_header_ico"), getActivity()));
        TextView bnHeaderTv = (TextView) detailView.findViewById(R.id.book_now_buttons_title_header_text);
        bnHeaderTv.setTextColor(bookingHeaderTextColor);


        // --------------------------------------------------------------
        // Call Button
        // --------------------------------------------------------------
        LinearLayout buttonCall = (LinearLayout) detailView.findViewById(R.id.button_call);
        TextView textviewCall = (TextView) detailView.findViewById(R.id.call_textview);

        // The call button is kept only for a non-null, non-empty phone number, the same test
        // TextUtils.isEmpty makes for SMS and e-mail; otherwise it is removed from the layout with
        // GONE.
        if (phone != null && !phone.equals("")) {

            //Set images
            ImageView callIcon = (ImageView) detailView.findViewById(R.id.call_icon);
            callIcon.setImageDrawable((BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_std_booking_internal_call_ico"), getActivity()));

            buttonBookNowColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_confirm_button_bg_color"));
            // The fill and the border use the same confirm color, so the border does not stand out
            // from the button.
            final GradientDrawable bookBg = CustomGradientDrawable.getShapedDrawable(RADIUS, buttonBookNowColor, buttonBookNowColor, BACKGROUND_ALPHA, BORDER_ALPHA, BORDER_THICKNESS, null);

            buttonCall.setBackgroundDrawable(bookBg);

            textviewCall.setTextColor(bookingHeaderTextColor);
            textviewCall.setText(getResources().getString(R.string.booking_info_call));

            buttonCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The phone value is captured at build time; the listener does not query the
                    // row again.
                    Utils.callPhone(BookNowActivityOld.this, phone);
                }
            });

        } else {
            buttonCall.setVisibility(View.GONE);
        }

        // --------------------------------------------------------------
        // SMS Button
        // --------------------------------------------------------------

        LinearLayout buttonSms = (LinearLayout) detailView.findViewById(R.id.button_sms);
        TextView textviewSms = (TextView) detailView.findViewById(R.id.sms_textview);

        // The SMS button is shown only when the "sms" column holds text; it uses its own number,
        // not the phone column.
        if (!TextUtils.isEmpty(sms)) {

            ImageView smsIcon = (ImageView) detailView.findViewById(R.id.sms_icon);
            smsIcon.setImageDrawable((BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_std_booking_internal_sms_ico"), getActivity()));

            buttonBookNowColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_confirm_button_bg_color"));
            // The SMS button passes "round_top", while the call and e-mail buttons pass null.
            final GradientDrawable bookBg = CustomGradientDrawable.getShapedDrawable(RADIUS, buttonBookNowColor, buttonBookNowColor, BACKGROUND_ALPHA, BORDER_ALPHA, BORDER_THICKNESS, "round_top");

            buttonSms.setBackgroundDrawable(bookBg);

            textviewSms.setTextColor(bookingHeaderTextColor);
            textviewSms.setText(getResources().getString(R.string.booking_info_sms));

            buttonSms.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The number goes into an "sms:" URI, so ACTION_SENDTO targets that recipient.
                    Uri sms_uri = Uri.parse("sms:" + sms);
                    // The body is the sms_book_body string followed by the quoted name, the
                    // weekday and the end time; for example, name Yoga, weekday Monday and hour
                    // 11:00 give: the text, then "Yoga" Monday 11:00.
                    String bodyMessage = getApplication().getResources().getString(R.string.sms_book_body) + " \"" + name + "\" " + weekday + " " + hour;
                    Intent sms_intent = new Intent(Intent.ACTION_SENDTO, sms_uri);
                    sms_intent.putExtra("sms_body", bodyMessage);
                    // The "isChild" extra is set on both the SMS and the e-mail intents.
                    sms_intent.putExtra("isChild", true);
                    // Both contact intents are started through NavigationFactory instead of
                    // startActivity on this activity.
                    NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookNowActivityOld.this, sms_intent);
                }

            });

        } else {
            buttonSms.setVisibility(View.GONE);
        }


        // --------------------------------------------------------------
        // Email Button
        // --------------------------------------------------------------
        LinearLayout buttonEmail = (LinearLayout) detailView.findViewById(R.id.button_email);
        TextView textviewEmail = (TextView) detailView.findViewById(R.id.email_textview);

        if (!TextUtils.isEmpty(email)) {

            ImageView emailIcon = (ImageView) detailView.findViewById(R.id.email_icon);
            emailIcon.setImageDrawable((BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_std_booking_internal_email_ico"), getActivity()));

            buttonBookNowColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_confirm_button_bg_color"));
            final GradientDrawable bookBg = CustomGradientDrawable.getShapedDrawable(RADIUS, buttonBookNowColor, buttonBookNowColor, BACKGROUND_ALPHA, BORDER_ALPHA, BORDER_THICKNESS, null);

            buttonEmail.setBackgroundDrawable(bookBg);

            textviewEmail.setTextColor(bookingHeaderTextColor);
            textviewEmail.setText(getResources().getString(R.string.booking_info_email));

            buttonEmail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String to = email;
                    // The e-mail reuses the SMS body text; only the subject comes from a separate
                    // string resource.
                    String bodyMessage = getApplication().getResources().getString(R.string.sms_book_body) + " \"" + name + "\" " + weekday + " " + hour;

                    try {
                        String subject = getApplication().getResources().getString(R.string.email_book_subject);
                        final Intent intent = new Intent(Intent.ACTION_SEND);
                        // The message/rfc822 type limits the handlers offered to apps that send
                        // e-mail.
                        intent.setType("message/rfc822");
                        // EXTRA_EMAIL expects a String array, so the single address is wrapped in
                        // one.
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        intent.putExtra(Intent.EXTRA_TEXT, bodyMessage);
                        intent.putExtra("isChild", true);
                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookNowActivityOld.this, intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            });

        } else {
            buttonEmail.setVisibility(View.GONE);
        }


        // All column reads, including the values captured for the listeners, finish before the
        // cursor is handed to manageCursor.
        Utils.manageCursor(c);

        if (mScrollView != null) {
            // This matches the hide in onCreate; the content becomes visible only after every box
            // and button is set up.
            mScrollView.setVisibility(View.VISIBLE);
        }
        hideProgressDialog();
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {
        // This only calls the default back behavior.
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
		/* Flurry End Session */
        FlurryAgent.onEndSession(this);
        // The Flurry session ends before super.onStop, mirroring onStart, which registers it after
        // super.onStart, so the session covers only the time the screen is visible.
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
		/* Flurry Start Session */
        Utils.registerFlurryAgent(this);
    }

}
