/*
 * Supplies list rows for an array of user comments, styling each row with colors read once from
 * configuration keys when the adapter is built. getView fills one row per comment: avatar, name,
 * comment text with an optional italic prefix, location, elapsed time and, when the comment has
 * replies, a strip showing the latest reply. Taps go to a listener that
 * setOnCommentsAdapterListener must supply before the user touches a row. A row tap reports that
 * comment, and a reply-strip tap reports its parent comment. Data replaced through setComments is
 * used by the next getCount and getView calls.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;
import com.rockerhieu.emojicon.EmojiconTextView;

public class UserCommentsListAdapter extends BaseAdapter {

	/**
	 * Resolved color ints filled by loadSettings; each stays fixed for the adapter's lifetime.
	 */
	private int circular_img_border_color, simple_row_bg, simple_row_text_color, simple_row_title_color, simple_row_owned_bg, simple_row_owned_text_color, simple_row_divider_color, comment_reply_color, comment_reply_text_color, comment_reply_title_color;

	private Context context;
	private UserCommentWrapper comments;
	private LayoutInflater inflater;
	private OnCommentsAdapterListener onCommentsAdapterListener;

	public UserCommentsListAdapter(Context context, UserCommentWrapper comments) {
		this.context = context;
		this.comments = comments;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Colors are read here only once, so configuration changes made after construction reach
		// only adapters built later.
		loadSettings();
	}

	@Override
	public int getCount() {
		// A null wrapper, a null data array and an empty array all count as zero rows, so the list
		// shows nothing instead of failing.
		if (comments == null || comments.getData() == null
				|| comments.getData().length == 0) {
			return 0;
		} else {
			return comments.getData().length;
		}
	}

	@Override
	public Object getItem(int position) {
		// Indexes straight into the current array, so the position must be below getCount.
		return comments.getData()[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final UserCommentWrapper.UserCommentModel usr_comment = comments.getData()[position];

		// Each call inflates a new row from user_comments_row rather than reusing convertView, so
		// every visibility and color set below starts from the layout's defaults.
		View view = inflater.inflate(R.layout.user_comments_row, null);

		final View commentSingleWrapper = view
				.findViewById(R.id.commentSingleWrapper);
		// The tag carries the comment so the click handler can pass the row's model to the
		// listener.
		commentSingleWrapper.setTag(usr_comment);
		commentSingleWrapper.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// A tap flashes the row light grey, then the delayed task puts back the owned or
				// normal background, chosen by the same owned-flag test as the initial styling.
				commentSingleWrapper.setBackgroundColor(Color
						.parseColor("#cccccc"));

				// restore the row background after a short highlight
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (usr_comment.getOwned() == 1) {
							commentSingleWrapper
									.setBackgroundColor(simple_row_owned_bg);

						} else {
							commentSingleWrapper
									.setBackgroundColor(simple_row_bg);
						}

					}
				}, 500);

				// The listener is called at once, before the 500 ms restore runs.
				onCommentsAdapterListener
						.onCommentClickListener((UserCommentWrapper.UserCommentModel) v.getTag());

			}
		});

		// The reply strip is filled only when a replies object exists with a positive count;
		// otherwise replyWrapper keeps whatever visibility the layout gives it.
		if (usr_comment.getReplies() != null
				&& usr_comment.getReplies().getCount() > 0) {
			setUpReplyView(view, usr_comment);

		}
		// An owned flag of exactly 1 selects the owned background; any other value uses the normal
		// row background.
		if (usr_comment.getOwned() == 1) {
			commentSingleWrapper.setBackgroundColor(simple_row_owned_bg);

		} else {
			commentSingleWrapper.setBackgroundColor(simple_row_bg);
		}

		CircularImageView image = (CircularImageView) view
				.findViewById(R.id.user_image);
		image.setBorderColor(circular_img_border_color);
		TextView name = (TextView) view.findViewById(R.id.name);
		name.setTextColor(simple_row_title_color);

		EmojiconTextView comment = (EmojiconTextView) view
				.findViewById(R.id.comment);
		comment.setTextColor(simple_row_text_color);
		TextView time_ago = (TextView) view.findViewById(R.id.time_ago);
		time_ago.setTextColor(simple_row_text_color);

		ImageView locationView = (ImageView) view
				.findViewById(R.id.locationView);
		TextView locationName = (TextView) view
				.findViewById(R.id.locationName);
		ImageView timeView = (ImageView) view.findViewById(R.id.timeView);

		View divider = view.findViewById(R.id.divider);
		divider.setBackgroundColor(simple_row_divider_color);

		// Comments lacking either a name or a picture are shown without avatar and name. The
		// divider appears, and the comment text and the location icon are shifted right by the
		// same 60-unit indent so they line up.
		if (!has_usr_info(usr_comment)) {
			name.setVisibility(View.GONE);
			image.setVisibility(View.GONE);
			divider.setVisibility(View.VISIBLE);

			int paddingLeft = Utils.pxToDP(60, context);
			comment.setPadding(paddingLeft, comment.getPaddingTop(),
					comment.getPaddingRight(), comment.getPaddingBottom());

			// The location icon is resized to 15 by 15 after the same Utils.pxToDP conversion used
			// for the indent.
			int location_size = Utils.pxToDP(15, context);
			int location_margin = Utils.pxToDP(60, context);

			LinearLayout.LayoutParams locationParams = new LinearLayout.LayoutParams(
					location_size, location_size);
			locationParams.setMargins(location_margin, 0, 0, 0);

			locationView.setLayoutParams(locationParams);

		} else {

			name.setVisibility(View.VISIBLE);
			image.setVisibility(View.VISIBLE);

			// INVISIBLE rather than GONE keeps the divider's space in the row layout.
			divider.setVisibility(View.INVISIBLE);
			// This replaces the title color set on the name earlier with the owned text color.
			name.setTextColor(simple_row_owned_text_color);
		}

		locationView.setImageDrawable(new IconDrawable(context,
				Iconify.IconValue.fa_map_marker).color(simple_row_text_color));
		timeView.setImageDrawable(new IconDrawable(context, Iconify.IconValue.fa_clock_o)
				.color(simple_row_text_color));

		// The location icon and label appear together, and only for a non-empty near_by value.
		String location = usr_comment.getNear_by();
		if (location != null && location.length() > 0) {
			locationName.setText(location);

			locationName.setVisibility(View.VISIBLE);
			locationView.setVisibility(View.VISIBLE);

		} else {
			locationName.setVisibility(View.GONE);
			locationView.setVisibility(View.GONE);
		}

		image.loadImage(usr_comment.getPicture());

		name.setText(usr_comment.getName());

		String at = usr_comment.getAt();
		// Both the prefix and the text are HTML-escaped before Html.fromHtml, so markup typed by
		// users shows as literal characters and only the italic and underline tags are
		// interpreted. For example, at "a<b" with text "hi" builds "<i><u>a&lt;b,</u></i> hi",
		// shown as an italic underlined "a<b," followed by "hi".
		if (at != null && at.length() > 0) {
			String html = "<i><u>" + TextUtils.htmlEncode(at) + ",</u></i> "
					+ TextUtils.htmlEncode(String.valueOf(usr_comment.getText()));
			Spanned parsedHtml = Html.fromHtml(html);
			comment.setText(parsedHtml);
		} else {
			// Without a prefix the plain text is set, and a null text is shown as an empty string.
			comment.setText(usr_comment.getText() == null ? "" : usr_comment
					.getText());
		}

		time_ago.setText(usr_comment.getTime_ago());
		time_ago.setTextColor(simple_row_text_color);

		return view;
	}

	/**
	 * Reads each color setting by key and turns it into a color int through ColorParser. The
	 * avatar border takes its alpha as a string prefix. The row, divider, reply and owned-row
	 * backgrounds take a separately parsed float alpha.
	 */
	private void loadSettings() {

		String circular_img_border_color_s = IPConstants
				.getKeySafely("app_std_comments_user_img_border_color");
		String circular_img_border_alpha_s = IPConstants
				.getKeySafely("app_std_comments_user_img_border_alpha");
		// A non-empty alpha string is placed in front of the color string, so alpha "AA" and color
		// "RRGGBB" are parsed as "AARRGGBB".
		if (circular_img_border_alpha_s != null
				&& circular_img_border_alpha_s.length() > 0) {
			circular_img_border_color_s = circular_img_border_alpha_s
					+ circular_img_border_color_s;
		}
		circular_img_border_color = ColorParser
				.parseColor(circular_img_border_color_s);

		String simple_row_bg_color = IPConstants
				.getKeySafely("app_std_comments_row_bg_color");

		String simple_row_bg_alpha_s = IPConstants
				.getKeySafely("app_std_comments_row_bg_alpha");
		// An alpha value that cannot be parsed leaves 0, which is passed to ColorParser as it is.
		float simple_row_bg_alpha = 0;
		try {
			simple_row_bg_alpha = Float.parseFloat(simple_row_bg_alpha_s);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}

		simple_row_bg = ColorParser.parseColor(simple_row_bg_color,
				simple_row_bg_alpha);

		String simple_row_title_color_s = IPConstants
				.getKeySafely("app_std_comments_title_color");
		String simple_row_text_color_s = IPConstants
				.getKeySafely("app_std_comments_text_color");

		simple_row_title_color = ColorParser
				.parseColor(simple_row_title_color_s);
		simple_row_text_color = ColorParser.parseColor(simple_row_text_color_s);
		simple_row_title_color = ColorParser
				.parseColor(simple_row_title_color_s);
		simple_row_text_color = ColorParser.parseColor(simple_row_text_color_s);

		String simple_row_owned_text_color_s = IPConstants
				.getKeySafely("app_std_comments_owned_text_color");
		String simple_row_divider_color_s = IPConstants
				.getKeySafely("app_std_comments_separator_color");
		String simple_row_divider_color_alpha_s = IPConstants
				.getKeySafely("app_std_comments_separator_alpha");
		// Uses the same fallback to 0 as the row background alpha.
		float simple_row_divider_color_alpha = 0;
		try {
			simple_row_divider_color_alpha = Float
					.parseFloat(simple_row_divider_color_alpha_s);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		simple_row_owned_text_color = ColorParser
				.parseColor(simple_row_owned_text_color_s);

		simple_row_divider_color = ColorParser.parseColor(
				simple_row_divider_color_s, simple_row_divider_color_alpha);

		String comment_reply_color_s = IPConstants
				.getKeySafely("app_std_comments_replies_bgcolor");
		String comment_reply_alpha_s = IPConstants
				.getKeySafely("app_std_comments_replies_alpha");

		float comment_reply_alpha = 0;
		try {
			comment_reply_alpha = Float.parseFloat(comment_reply_alpha_s);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		comment_reply_color = ColorParser.parseColor(comment_reply_color_s,
				comment_reply_alpha);

		String comment_reply_title_color_s = IPConstants
				.getKeySafely("app_std_comments_replies_title_color");
		String comment_reply_text_color_s = IPConstants
				.getKeySafely("app_std_comments_replies_text_color");

		comment_reply_title_color = ColorParser
				.parseColor(comment_reply_title_color_s);

		comment_reply_text_color = ColorParser
				.parseColor(comment_reply_text_color_s);

		// Owned rows get their own background color and alpha. getView uses them, and so does the
		// task that restores the row after the tap highlight.
		String comment_owner_bg = IPConstants
				.getKeySafely("app_std_comments_owned_row_bg_color");
		String comment_owner_bg_alpha_s = IPConstants
				.getKeySafely("app_std_comments_owned_row_bg_alpha");
		float comment_owner_bg_alpha = 0;
		try {
			comment_owner_bg_alpha = Float.parseFloat(comment_owner_bg_alpha_s);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}

		simple_row_owned_bg = ColorParser.parseColor(comment_owner_bg,
				comment_owner_bg_alpha);

	}

	/**
	 * Fills the reply strip inside a row with the reply count, its label, and the last reply's
	 * picture, name and text. The caller has already checked that replies exist, and getLast_reply
	 * is expected to return a model whenever the count is positive.
	 */
	private void setUpReplyView(View convertView,
			final UserCommentWrapper.UserCommentModel userReply) {

		View replyViewHolder = convertView.findViewById(R.id.replyWrapper);
		// Tapping the strip reports the parent comment, not the last reply, to
		// onShowAllClickListener.
		replyViewHolder.setTag(userReply);
		replyViewHolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserCommentWrapper.UserCommentModel model = (UserCommentWrapper.UserCommentModel) v.getTag();
				onCommentsAdapterListener.onShowAllClickListener(model);
			}
		});

		replyViewHolder.setVisibility(View.VISIBLE);
		TextView number = (TextView) replyViewHolder.findViewById(R.id.number);
		TextView replyLabel = (TextView) replyViewHolder
				.findViewById(R.id.replyLabel);
		CircularImageView user_image = (CircularImageView) replyViewHolder
				.findViewById(R.id.user_image_rep);
		user_image.setBorderColor(circular_img_border_color);
		TextView name = (TextView) replyViewHolder.findViewById(R.id.name_rep);
		TextView comment = (TextView) replyViewHolder
				.findViewById(R.id.comment_rep);

		replyViewHolder.setBackgroundColor(comment_reply_color);

		number.setTextColor(comment_reply_title_color);
		replyLabel.setTextColor(comment_reply_title_color);
		name.setTextColor(comment_reply_title_color);
		comment.setTextColor(comment_reply_text_color);

		UserCommentWrapper.UserCommentModel last_reply = userReply.getReplies().getLast_reply();

		String usr_name = last_reply.getName();
		String usr_comment = last_reply.getText();

		number.setText(userReply.getReplies().getCountString());

		// Passes both the singular and the plural label resources to Utils.getLabelByCounts,
		// together with the reply count.
		replyLabel
				.setText(Utils.getLabelByCounts(context,
						R.string.user_reply_label,
						R.string.user_replies_label, userReply.getReplies()
								.getCount()));

		user_image.loadImage(last_reply.getPicture());
		name.setText(usr_name);
		comment.setText(usr_comment);

	}

	/**
	 * True only when both name and picture are non-null and non-empty, so a name without a picture
	 * still counts as missing user info.
	 */
	private boolean has_usr_info(UserCommentWrapper.UserCommentModel comment) {
		return comment.getName() != null && comment.getName().length() > 0
				&& comment.getPicture() != null
				&& comment.getPicture().length() > 0;
	}

	public UserCommentWrapper getComments() {
		return comments;
	}

	/**
	 * Only swaps the reference and does not notify observers, so the list shows the new data once
	 * notifyDataSetChanged runs or the rows are rebuilt.
	 */
	public void setComments(UserCommentWrapper comments) {
		this.comments = comments;
	}
	
	public OnCommentsAdapterListener getOnCommentsAdapterListener() {
		return onCommentsAdapterListener;
	}

	public void setOnCommentsAdapterListener(
			OnCommentsAdapterListener onCommentsAdapterListener) {
		this.onCommentsAdapterListener = onCommentsAdapterListener;
	}

	/**
	 * Callbacks for the two tap targets in each row; an implementation must be set before any row
	 * or reply strip is tapped.
	 */
	public interface OnCommentsAdapterListener {
		public void onCommentClickListener(UserCommentWrapper.UserCommentModel comment);
		public void onShowAllClickListener(UserCommentWrapper.UserCommentModel comment);		
	}

}
