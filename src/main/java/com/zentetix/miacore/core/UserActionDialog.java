/*
 * A no-title dialog with a transparent window background that shows a vertical stack of full-width
 * buttons for acting on one comment. init builds the empty containers at construction, but the
 * buttons are built only on the first show(), because addButtons reads comment and canReply;
 * setComment, and setCanReply if needed, must therefore be called before that first show, and
 * comment must be non-null then. Each button except close forwards its ACTION_ code, the current
 * comment field and this dialog to the listener, if one is set. Close dismisses the dialog itself.
 */
package com.zentetix.miacore.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

public class UserActionDialog extends Dialog {
	
	public interface OnUserActionListener{
		/**
		 * option is one of the ACTION_ codes. comment is read from the field at click time, so a
		 * later setComment changes what is passed but not which buttons exist. The dialog is
		 * passed so the listener can dismiss it.
		 */
		public void onActionPressed(int option, UserCommentWrapper.UserCommentModel comment,UserActionDialog dialog);
	}
	
	public static final int ACTION_CLOSE		= 1;
	public static final int ACTION_REPLY		= 2;
	public static final int ACTION_SHOW_ALL		= 3;
	public static final int ACTION_REPORT_ABUSE = 4;
	public static final int ACTION_DELETE 		= 5;
	
	private UserCommentWrapper.UserCommentModel comment;
	private RelativeLayout dialog_container; 
	private LinearLayout buttons_container;
	
	private OnUserActionListener onUserActionListener;
	/**
	 * Defaults to true, so a comment not owned by the user gets a reply button unless this is set
	 * to false before the first show.
	 */
	private boolean canReply = true;
	
	public UserActionDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init();
	}
	
	public UserActionDialog(Context context, int theme) {
		super(context, theme);
		init();
	}
	
	public UserActionDialog(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		// Window features must be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Clears the default window background so only the white rounded button shapes are
		// visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		int container_padding = Utils.pxToDP(10, getContext());
		
		dialog_container = new RelativeLayout(getContext());
		dialog_container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		dialog_container.setPadding(0, container_padding, 0, container_padding);
		
		buttons_container = new LinearLayout(getContext());
		RelativeLayout.LayoutParams bcParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Pins the button column to the bottom of the relative layout.
		bcParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		buttons_container.setLayoutParams(bcParams);
		buttons_container.setOrientation(LinearLayout.VERTICAL);
		
		dialog_container.addView(buttons_container);
		setContentView(dialog_container);
	}
	
	/**
	 * RoundRectShape takes eight radii as x,y pairs going clockwise from top-left, so the pairs
	 * run top-left, top-right, bottom-right, bottom-left, not in parameter order. For example, (0,
	 * 0, 7, 7) rounds only the two bottom corners, with radius 7.
	 */
	private StateListDrawable getButtonsBackground(float corner_top_left, float corner_top_right, float corner_bottom_left, float corner_bottom_right){
		StateListDrawable sld = new StateListDrawable();
		float corners[] = {corner_top_left, corner_top_left,
                corner_top_right,   corner_top_right, 
                corner_bottom_right, corner_bottom_right,
                corner_bottom_left,  corner_bottom_left};
		RoundRectShape rrs = new RoundRectShape(corners,
                null, null);
		ShapeDrawable shape_def = new ShapeDrawable(rrs);
		shape_def.getPaint().setColor(Color.WHITE);
		
		ShapeDrawable shape_pressed = new ShapeDrawable(rrs);
		shape_pressed.getPaint().setColor(Color.DKGRAY);
		
		sld.addState(new int[] { android.R.attr.state_pressed }, shape_pressed);
		// An empty state set matches every state, so it must be added after the pressed entry or
		// it would hide the dark-gray pressed look.
		sld.addState(new int[] {  }, shape_def);
		
		return sld;
	}
	
	/**
	 * Builds all four buttons every time but adds only those that apply, top to bottom: close,
	 * show all, delete or reply, report abuse.
	 */
	private void addButtons(LinearLayout container){
		Button report_abuse = new Button(getContext());
		report_abuse.setId(1000);
		report_abuse.setLayoutParams(getButtonParams());
		// Report abuse is always added last, so only its bottom corners are rounded.
		report_abuse.setBackgroundDrawable(getButtonsBackground(0, 0, 7, 7));
		report_abuse.setText(getContext().getString(R.string.user_action_report_abuse));
		report_abuse.setTextColor(getContext().getApplicationContext().getResources().getColor(android.R.color.black));
		report_abuse.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (onUserActionListener != null){
					onUserActionListener.onActionPressed(ACTION_REPORT_ABUSE, comment, UserActionDialog.this);
				}
			}
		});
		
		
		Button show_all_replies = new Button(getContext());
		show_all_replies.setId(2000);
		show_all_replies.setLayoutParams(getButtonParams());
		show_all_replies.setBackgroundDrawable(getButtonsBackground(0, 0, 0, 0));
		show_all_replies.setText(getContext().getString(R.string.user_action_show_all));
		show_all_replies.setTextColor(getContext().getApplicationContext().getResources().getColor(android.R.color.black));
		
		show_all_replies.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (onUserActionListener != null){
					onUserActionListener.onActionPressed(ACTION_SHOW_ALL, comment, UserActionDialog.this);
				}
			}
		});
		
		Button reply = new Button(getContext());
		reply.setId(3000);
		reply.setLayoutParams(getButtonParams());
		reply.setBackgroundDrawable(getButtonsBackground(0, 0, 0, 0));
		reply.setText(getContext().getString(R.string.user_action_reply));
		reply.setTextColor(getContext().getApplicationContext().getResources().getColor(android.R.color.black));
		
		Button delete = new Button(getContext());
		delete.setId(5000);
		delete.setLayoutParams(getButtonParams());
		delete.setBackgroundDrawable(getButtonsBackground(0, 0, 0, 0));
		delete.setText(getContext().getString(R.string.user_action_delete));
		delete.setTextColor(getContext().getApplicationContext().getResources().getColor(android.R.color.black));
		
		delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (onUserActionListener != null){
					onUserActionListener.onActionPressed(ACTION_DELETE, comment, UserActionDialog.this);
				}
			}
		});
		
		reply.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (onUserActionListener != null){
					onUserActionListener.onActionPressed(ACTION_REPLY, comment, UserActionDialog.this);
				}
				
			}
		});
		
		Button close = new Button(getContext());
		close.setId(4000);
		close.setLayoutParams(getButtonParams());
		// Close is always added first, so only its top corners are rounded, matching the
		// bottom-rounded report abuse button.
		close.setBackgroundDrawable(getButtonsBackground(7, 7, 0, 0));
		close.setText(getContext().getString(R.string.user_action_close));
		close.setTextColor(getContext().getApplicationContext().getResources().getColor(android.R.color.black));
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dismiss();
			}
		});
		
		container.addView(close);
		// Show all appears only when the comment has replies with a non-empty url.
		if(comment.getReplies() != null && comment.getReplies().getUrl() != null && comment.getReplies().getUrl().length() > 0){
			container.addView(show_all_replies);
		}
		
		// An owned value of 1 offers delete instead of reply. Otherwise reply is shown only while
		// canReply is true, so a comment can end up with neither.
		if (comment.getOwned() == 1){
			container.addView(delete);
		}else if (canReply){
			container.addView(reply);
		}
		
		container.addView(report_abuse);
	}
	
	@Override
	public void show() {
		// Buttons are built only while the container is empty, so repeat shows reuse them, and
		// later changes to comment or canReply do not change which buttons appear.
		if (buttons_container.getChildCount() == 0){
			addButtons(buttons_container);
		}
		super.show();
	}
	
	private LinearLayout.LayoutParams getButtonParams(){
		// Each call returns a new params object, so each button gets its own instance.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = Utils.pxToDP(10, getContext());
		params.rightMargin = Utils.pxToDP(10, getContext());
		
		return params;
	}

	public UserCommentWrapper.UserCommentModel getComment() {
		return comment;
	}

	public void setComment(UserCommentWrapper.UserCommentModel comment) {
		this.comment = comment;
	}

	public OnUserActionListener getOnUserActionListener() {
		return onUserActionListener;
	}

	public void setOnUserActionListener(OnUserActionListener onUserActionListener) {
		this.onUserActionListener = onUserActionListener;
	}

	public boolean isCanReply() {
		return canReply;
	}

	public void setCanReply(boolean canReply) {
		this.canReply = canReply;
	}
	
}
