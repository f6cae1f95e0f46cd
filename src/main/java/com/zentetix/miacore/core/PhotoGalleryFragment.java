/*
 * Builds one page of a photo gallery: a centred spinner, a zoomable network photo loaded from a
 * URL, and a caption bar showing the caption and a position such as "3 of 10". newFragmentInstance
 * packs url, caption, position and count into the arguments Bundle, and onCreateView reads the
 * same keys back, so the two must stay in step. The views are stacked in one RelativeLayout in the
 * order spinner, photo, caption bar, so each later view draws over the earlier ones. The
 * list-related IList methods do no work here.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

public class PhotoGalleryFragment extends GenericFragment implements 
                  IList {
	
	/**
	 * Both stay empty until onCreateView copies them from the arguments.
	 */
	private String url = "";
	private String caption = "";
	private RelativeLayout captionLayout;
	private NetworkedCacheablePhotoView photoView;
	private AutofitTextView tvCaption,tvPhotoTracer;
	protected Bundle savedInstanceState;
	/**
	 * Zero-based as passed in; onCreateView increments it in place before it is shown.
	 */
	protected int position;
	protected int count;
	
	/**
	 * Values go into the arguments Bundle rather than fields, so the framework restores them if it
	 * recreates the fragment.
	 */
	public static PhotoGalleryFragment newFragmentInstance(String url,String caption,int position,int count){
		PhotoGalleryFragment pageFragment = new PhotoGalleryFragment();
	    Bundle bundle = new Bundle();
	    bundle.putString("url", url);
	    bundle.putString("caption", caption);
	    bundle.putInt("position", position);
	    bundle.putInt("count", count);
	    
	    pageFragment.setArguments(bundle);
	    return pageFragment;
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mActivity and the mContext and mLayoutInflater set below are shared fields inherited
        // from GenericFragment.
        mActivity = activity;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        this.savedInstanceState  = savedInstanceState;
        mLayoutInflater = inflater;
        
        mContext = mLayoutInflater.getContext();
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        View layout = mLayoutInflater.inflate(R.layout.photo_gallery_fragment_layout, container, false);
        url = getArguments().getString("url");
        caption = getArguments().getString("caption");
        position = getArguments().getInt("position");
        count = getArguments().getInt("count");
        boolean useDefaultSpinner = false;
        // With an empty or null url the bare inflated layout is returned, with no spinner, photo
        // or caption.
        if (!StringUtils.isEmpty(url)) {

            ProgressView pv = new ProgressView(mContext);
            int defaultSpinner = R.drawable.spinner_icon;
            float density = mContext.getApplicationContext().getResources().getDisplayMetrics().density;
            float scale = CustomProgressBar.getPBarScalingFactor("header");
            // The header scaling factor is converted to pixels with the screen density, e.g.
            // factor 1.5 on a density-2.0 screen gives 3.0.
            scale = scale*density;

            // A configured spinner icon is used only if the setting exists and its image loads;
            // otherwise the bundled spinner_icon is scaled the same way.
            if (IPConstants.app_settings.containsKey("centered_progressbar_spinner_icon")) {
               BitmapDrawable image = ((BitmapDrawable)BitmapLoader.getScaledImage(IPConstants.app_settings.get("centered_progressbar_spinner_icon"),scale,mContext));
               if (image != null) {
                   pv.setImageDrawable(image); 
               } else
                   useDefaultSpinner = true;
            }else 
               useDefaultSpinner = true;

            // Here useDefaultSpinner means the custom spinner was not used, either because the setting
            // is absent or because its image failed to load, so the default spinner is used
            // instead.
            if(useDefaultSpinner){
               pv.setImageDrawable(BitmapLoader.getScaledImageDrawable(defaultSpinner,scale,mContext));
            }
            RelativeLayout.LayoutParams scParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            scParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            pv.setLayoutParams(scParams);

            ((RelativeLayout)layout).addView(pv);
            // Added after the spinner and sized MATCH_PARENT, so once the image is drawn it covers
            // the spinner, which stays visible only while the photo is loading.
            photoView = new NetworkedCacheablePhotoView(mContext, null);
            photoView.loadImage(url, true, null);
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ((RelativeLayout)layout).addView(photoView);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, 0, 0);
            photoView.setLayoutParams(params);
            photoView.setPadding(0, 0, 0, 0);

            if(NetworkedCacheablePhotoView.isImageLoaded()){
                
            }

            
            // Inflated without a parent, so the layout params for its views are set in code below.
            View customLayout =mLayoutInflater.inflate(R.layout.photo_gallery_caption_layout, null);
            captionLayout = (RelativeLayout)customLayout.findViewById(R.id.caption_layout);
            tvCaption = (AutofitTextView) customLayout.findViewById(R.id.tv_caption);
            tvPhotoTracer = (AutofitTextView)customLayout.findViewById(R.id.tvPhotoTracer);
            // The tracer and caption text share a fixed 60 px row height, with the tracer on the
            // left and the caption filling the space to its right.
            RelativeLayout.LayoutParams tracerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 60);
            tracerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            tvPhotoTracer.setLayoutParams(tracerParams);
            tvPhotoTracer.setPadding(5, 0, 5, 0);

            
            RelativeLayout.LayoutParams captionTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 60);
            captionTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            captionTextParams.addRule(RelativeLayout.RIGHT_OF, R.id.tvPhotoTracer);
            tvCaption.setLayoutParams(captionTextParams);
            tvCaption.setPadding(5, 0, 5, 0);
            
            // A negative position or a count of zero leaves the tracer empty; otherwise position 2
            // with count 10 shows "3", the "of" string and "10".
            if (position > -1 && count > 0) {
            	++position;
				tvPhotoTracer.setText(position + " " + getActivity().getResources().getString(R.string.of) + " " + count);
			} 
            captionLayout.setVisibility(View.VISIBLE);
            tvCaption.setText(Utils.capitalizeFirstLetters(caption));

            GradientDrawable gd = new GradientDrawable();
            gd.setColor(ColorParser.parseColor("66000000")); // Use a single color instead of a gradient
            
            // The radii are x,y pairs for top-left, top-right, bottom-right and bottom-left, so
            // only the top two corners are rounded by 14.
            float[] cornerRadius = {14,14,14,14,0,0,0,0};
            gd.setCornerRadii(cornerRadius);
            gd.setStroke(2, ColorParser.parseColor("40000000")); //(width, color)  
            customLayout.setBackgroundDrawable(gd);

            // Taps on the whole caption bar go to onTouchListener.
            customLayout.setOnTouchListener(onTouchListener);
            
      		RelativeLayout.LayoutParams captionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 60);
      		captionParams.setMargins(0, 0, 0, 0);
            // Pins the 60 px caption bar to the bottom edge of the page.
            captionParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            captionLayout.setLayoutParams(captionParams);
            
            ((RelativeLayout)layout).addView(customLayout);
        }
        return layout;
    }
    
    private View.OnTouchListener onTouchListener =new View.OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Reacts only on finger lift, and returns false so the event is not consumed and
			// normal touch handling still runs.
			if(event.getAction()==MotionEvent.ACTION_UP){
				toggleCaptionVisibility(v);
			}
			return false;
		}
    	
    };
    
    /**
     * Method to hide the caption of the photo.
     */
    private void toggleCaptionVisibility(View v){

		LinearLayout layoutCaption = (LinearLayout) v.findViewById(R.id.layoutCaption);
		layoutCaption.setVisibility(View.VISIBLE);
		if(layoutCaption.getVisibility() == View.VISIBLE ){
			layoutCaption.setVisibility(View.GONE);
		} else {
			layoutCaption.setVisibility(View.VISIBLE);
		}
    }

	/**
	 * The photo page has no list, so the IList hooks below are empty, and the two that return
	 * values give null and 0.
	 */
	@Override
	public void resetParams() {
		
	}

	@Override
	public void setVariablesForDataSets() {
		
	}

	@Override
	public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> resultSet,
			String sectionKey) {
		return null;
	}

	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mJSONData) {
		
	}

	@Override
	public int getRowLayout() {
		return 0;
	}

	@Override
	public void offlineListView() {
		
	}
	
	public float getDensity(){
		 // Uses getActivity, so it only works while the fragment is attached.
		 return getActivity().getResources().getDisplayMetrics().density;
	}

	@Override
	public int getDeviceHeight(){
		return 400;
	}
	
	@Override
	public void Log(String msg) {
		// Routes messages to the DEBUG channel of Logger.
		Logger.onChannel(Channel.DEBUG, msg);
	}
	
	@Override
	public void removePushExtras() {}

	@Override
	public void startActivityByPush(Class cls) {}

}
