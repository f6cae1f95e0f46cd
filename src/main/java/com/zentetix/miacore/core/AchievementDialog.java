/*
 * Shows an achievement popup whose layout is picked by ui_tmpl each time it is shown. Callers set
 * the template, message, points value and optional title through setters before show(). show()
 * runs init to inflate and fill the chosen layout, then makes the window background transparent
 * and sets a fade-in window animation. "award_box_view" uses a framed message with a star and a
 * close button. "award_full_view" uses a circular background image built by
 * getBitmapClippedCircle.
 */
package com.zentetix.miacore.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

public class AchievementDialog extends Dialog {
	public static final String ACHIEVEMENT_DIALOG_ON = "achievement_dialog_on";
	
	private MIACroppableLinearLayout messageContainer;
	private ImageView star;
	private Button close;
	private TextView message;
	private TextView points;	
	
	/**
	 * Matched case-insensitively in init. Any other value, including the empty default, sets no
	 * content view.
	 */
	private String ui_tmpl = "";
	private String msg = "";
	/**
	 * Points as text, parsed as a float when the points label is filled. It must hold a number for
	 * the full view, and for the box view unless a title is set.
	 */
	private String val = "";
	private String animation_tmpl = "zoom_animation";//by default
	private int topRoundCorners = 0;
	private String title = null;
	/**
	 * Window features must be requested before content is set. This flag keeps a second show()
	 * from requesting the no-title feature again after setContentView has run.
	 */
	private boolean noTitleRequested = false;
	
	public AchievementDialog(Context context) {
		super(context);
	}

	public AchievementDialog(Context context, int theme) {
		super(context, theme);
	}

	public AchievementDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	/**
	 * Layout and values are rebuilt on every call, so setter changes made between shows take
	 * effect.
	 */
	public void show(){

		init();
		super.show();
	}
	
	private void init(){
		
		topRoundCorners = this.getContext().getResources().getDimensionPixelOffset(R.dimen.default_margin);
		
		
		if(ui_tmpl.equalsIgnoreCase("award_box_view")){
			init_award_box();
		}else if(ui_tmpl.equalsIgnoreCase("award_full_view")){
			init_award_full();
		}

		// A transparent window background lets only the layout's own drawn content show, not the
		// default dialog frame.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setAnimation();
		
    }
	
	public void addNewDismissListener(OnDismissListener listener)
	{
		setOnDismissListener(listener);
	}
	
	private void init_award_box(){
		if (!noTitleRequested) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			noTitleRequested = true;
		}
	    setContentView(R.layout.achievement_dialog_layout);
		
	    messageContainer = (MIACroppableLinearLayout) findViewById(R.id.message_container);
		star             = (ImageView) findViewById(R.id.star);
		close            = (Button) findViewById(R.id.close);
		message          = (TextView) findViewById(R.id.message);
		points           = (TextView) findViewById(R.id.points);
		
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		message.setText(msg);
		// A non-empty title replaces the points text. Otherwise val is truncated, so "12.8" shows
		// as "12 " followed by the points string.
		if (title != null && title.length()>0) 
		{
			points.setText(title);
			
		}
		else 
		{
			float pointsValue = Float.parseFloat(val);
			points.setText( (int)pointsValue + " " + getContext().getResources().getString(R.string.points));
		}
		

		Drawable messageContainerBG = 	BitmapLoader.getImage(IPConstants.getKeySafely("app_std_beacon_pop_up_award_bg_image"), getContext());
	
					
		Drawable starBeamBitmap = 	BitmapLoader.getImage(IPConstants.getKeySafely("app_std_beacon_pop_up_award_beacon_star"), getContext());
		
		messageContainer.setBackgroundDrawable(messageContainerBG);
		star.setBackgroundDrawable(starBeamBitmap);
		// Raised in z-order so the star draws above the message container where they overlap.
		star.bringToFront();
		
		
		message.setTypeface(FontManager.getInstance(getContext()).getFont("HelveticaNeue"), Typeface.ITALIC);
		points.setTypeface(FontManager.getInstance(getContext()).getFont("HelveticaNeue"), Typeface.BOLD);
		close.setTypeface(FontManager.getInstance(getContext()).getFont("HelveticaNeue"), Typeface.ITALIC);
		close.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_award_pop_up_button_title_color")));
		
	}
	
	private void setAnimation(){
		WindowManager.LayoutParams lpDialog = getWindow().getAttributes();
		lpDialog.windowAnimations = android.R.anim.fade_in;
		getWindow().setAttributes(lpDialog);
		
	}
	
	private void init_award_full(){
		if (!noTitleRequested) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			noTitleRequested = true;
		}
	    setContentView(R.layout.achievement_dialog_random_layout);
		
		message = (TextView) findViewById(R.id.message);
		points = (TextView) findViewById(R.id.points);
		
		message.setText(msg);
		
		float pointsValue = Float.parseFloat(val);
		points.setText( (int)pointsValue + " " + getContext().getResources().getString(R.string.points));
		
		message.setTypeface(FontManager.getInstance(getContext()).getFont("HelveticaNeue"), Typeface.ITALIC);
		points.setTypeface(FontManager.getInstance(getContext()).getFont("HelveticaNeue"), Typeface.BOLD);
		
		ImageView circle = (ImageView)findViewById(R.id.background);

		Bitmap bgBitmap =  BitmapLoader.getImageBitmap(IPConstants.getKeySafely("app_std_beacon_pop_up_award_bg_image"), getContext());
		circle.setImageBitmap(getBitmapClippedCircle(bgBitmap));
		
		Logger.onChannel(Channel.DEBUG, "Ciao");
		
	}
	
	/**
	 * Draws the bitmap into a same-sized ARGB_8888 bitmap clipped to the largest centred circle.
	 * For example, 200x100 gives centre (100,50) and radius 50, and pixels outside the circle stay
	 * transparent.
	 */
	public static Bitmap getBitmapClippedCircle(Bitmap bitmap) {
        final int width =bitmap.getWidth();
        final int height=bitmap.getHeight();
        final Bitmap outputBitmap = Bitmap.createBitmap(width
                , height, Bitmap.Config.ARGB_8888);
        final Path path = new Path();
        path.addCircle(width / 2, height / 2,
               Math.min(width,height) / 2 , Path.Direction.CCW);
        final Canvas canvas = new Canvas(outputBitmap);
        canvas.clipPath(path);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return outputBitmap;
    }

	public String getUi_tmpl() {
		return ui_tmpl;
	}

	public void setUi_tmpl(String ui_tmpl) {
		this.ui_tmpl = ui_tmpl;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getVal() {
		return val;
	}
	
	public void setVal(String val) {
		this.val = val;
	}
	
	public String getAnimation_tmpl() {
		return animation_tmpl;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * Null or empty values are ignored, keeping the previous value, which is initially
	 * "zoom_animation".
	 */
	public void setAnimation_tmpl(String animation_tmpl) {
		if( animation_tmpl!=null && 
				animation_tmpl.length()>0){
			this.animation_tmpl = animation_tmpl;
		}
	}

}
