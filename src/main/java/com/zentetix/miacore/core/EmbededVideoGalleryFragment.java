/*
 * Builds one page of a video gallery: a thumbnail that opens the video URL in another app when
 * tapped, a spinner behind it, a title bar along the top and an "n of count" bar along the bottom.
 * The static factory stores the image URL, video URL, title, position and count in the argument
 * bundle. onCreateView reads them back and adds every view to the inflated RelativeLayout root.
 * The list interface methods at the end return fixed values or do nothing.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EmbededVideoGalleryFragment extends GenericFragment implements IList
{
    /**
     * position arrives zero-based in the arguments and is incremented in place while the bottom
     * caption text is built, so after onCreateView it holds the one-based page number.
     */
    protected int position, count;
    protected Activity mActivity;
    protected Context mContext;

    /**
     * After onCreateView these caption fields point at the bottom bar's views. The bottom bar's
     * lookups run last and overwrite those made for the top bar.
     */
    private FrameLayout captionLayout;
    private TextView tvCaption;
    private TextView tvPhotoTracer;
    private NetworkedCacheableImageView videoImageView;

    private String mVideoUrl = "";
    private String imageurl;
    private String title;
    protected Bundle savedInstanceState;

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            toggleCaptionVisibility(v);
        }
    };

    View.OnTouchListener onTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                toggleCaptionVisibility(v);
            }

            // Returning false leaves the touch unconsumed, so other handlers on the view still
            // receive it.
            return false;
        }
    };

    PhotoViewAttacher.OnPhotoTapListener onPhotoTapListener = new PhotoViewAttacher.OnPhotoTapListener()
    {
        @Override
        public void onPhotoTap(View view, float x, float y)
        {
            toggleCaptionVisibility(view);
        }
    };

    /**
     * The values travel in the argument bundle so the fragment manager can recreate the page with
     * the same data. The keys written here must match the ones read in onCreateView.
     */
    public static EmbededVideoGalleryFragment newFragmentInstance(String imageur, String videourl, String title,
                                                                  int position, int count)
    {
        EmbededVideoGalleryFragment pageFragment = new EmbededVideoGalleryFragment();

        Bundle bundle = new Bundle();

        bundle.putString("imageurl", imageur);
        bundle.putString("videourl", videourl);
        bundle.putString("title", title);
        bundle.putInt("position", position);
        bundle.putInt("count", count);

        pageFragment.setArguments(bundle);

        return pageFragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        this.mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.savedInstanceState = savedInstanceState;

        this.mLayoutInflater = inflater;
        this.mContext = mLayoutInflater.getContext();

        View v = mLayoutInflater.inflate(R.layout.photo_gallery_fragment_layout, container, false);

        // These reads expect the bundle filled by newFragmentInstance. A key that is missing comes
        // back as null for strings and 0 for ints.
        mVideoUrl = getArguments().getString("videourl");
        imageurl = getArguments().getString("imageurl");
        title = getArguments().getString("title");

        position = getArguments().getInt("position");
        count = getArguments().getInt("count");

        //start progressbar for video thumbnail
        ProgressView pv = new ProgressView(mContext);
        int defaultSpinner = R.drawable.spinner_icon;

        float density = mContext.getResources().getDisplayMetrics().density;
        // The spinner is sized by the "header" scaling factor times the screen density, so its
        // physical size stays alike across screens.
        float scale = CustomProgressBar.getPBarScalingFactor("header") * density;
        boolean isNullImage = false;
        // The configured spinner icon is used only when its settings key exists and the scaled
        // bitmap loads. In either other case isNullImage is set and the bundled spinner_icon is
        // used instead.
        if(IPConstants.app_settings.containsKey("centered_progressbar_spinner_icon"))
        {
            BitmapDrawable image = (BitmapDrawable) BitmapLoader.getScaledImage(IPConstants.app_settings.get("centered_progressbar_spinner_icon"), scale, mContext);
            if(image != null){
                pv.setImageDrawable(image);
            }
            else{
                isNullImage = true;
            }
        }
        else{
            isNullImage = true;
        }
        if(isNullImage){
            pv.setImageDrawable(BitmapLoader.getScaledImageDrawable(defaultSpinner, scale, mContext));
        }

        RelativeLayout.LayoutParams lpImg = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpImg.addRule(RelativeLayout.CENTER_IN_PARENT);
        pv.setLayoutParams(lpImg);
        ((RelativeLayout)v).addView(pv);

        //Thumbnail is added as ImageView
        videoImageView = new NetworkedCacheableImageView(mContext,null);
        videoImageView.loadImage(imageurl, true, null, true);
        videoImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        ((RelativeLayout)v).addView(videoImageView);
        videoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap passes the video URL through Utils.urlBuilder and hands it to whatever
                // activity handles a VIEW intent for it, so playback happens outside this
                // fragment.
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(Utils.urlBuilder(mVideoUrl))));
            }
        });

        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(0,0,0,0);
        videoImageView.setLayoutParams(lp);
        videoImageView.setPadding(0,0,0,0);

        if(NetworkedCacheablePhotoView.isImageLoaded()){
        }
        //end of progressbar for video thumbnail

        // top caption layout to show the video title
        View topTitleView = mLayoutInflater.inflate(R.layout.video_caption_layout, null);

        captionLayout = (FrameLayout) topTitleView.findViewById(R.id.caption_layout);

        tvCaption = (TextView) topTitleView.findViewById(R.id.tv_caption);
        tvPhotoTracer = (TextView) topTitleView.findViewById(R.id.tvPhotoTracer);
        // The top bar shows only the title, so its position text is hidden.
        tvPhotoTracer.setVisibility(View.GONE);

        // With an empty or missing title the whole top bar is hidden.
        if(Utils.isNotEmpty(title))
        {
            tvCaption.setText(Utils.capitalizeFirstLetters(title));
            captionLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            captionLayout.setVisibility(View.GONE);
        }

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(ColorParser.parseColor("00000066"));
        shape.setStroke(2, Color.BLACK);
        // GradientDrawable takes corner radii as x/y pairs for top-left, top-right, bottom-right
        // and bottom-left. These values round only the bottom corners of the top bar, by 6 px.
        shape.setCornerRadii(new float[]{0,0,0,0,6,6,6,6});
        topTitleView.setBackgroundDrawable(shape);
        topTitleView.setOnTouchListener(onTouchListener);

        RelativeLayout.LayoutParams topTitleViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 55);

        topTitleViewParams.setMargins(0, 0, 0, 0);
        topTitleViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        captionLayout.setLayoutParams(topTitleViewParams);

        ((RelativeLayout)v).addView(topTitleView);

        //    bottom caption layout to show the position tracer
        View bottomTitleView = mLayoutInflater.inflate(R.layout.video_caption_layout, null);

        captionLayout = (FrameLayout) bottomTitleView.findViewById(R.id.caption_layout);

        tvCaption = (TextView) bottomTitleView.findViewById(R.id.tv_caption);
        tvPhotoTracer = (TextView) bottomTitleView.findViewById(R.id.tvPhotoTracer);

        tvCaption.setVisibility(View.GONE);
        tvPhotoTracer.setGravity(Gravity.CENTER);

        // Example: position 0 and count 5 give "1", then the "of" string resource, then "5". A
        // negative position or a zero count leaves the text unset.
        if(position > -1 && count > 0)
        {
            tvPhotoTracer.setText(String.valueOf(++(position) + " " + this.getResources().getString(
                    R.string.of) + " " + count));
        }

        GradientDrawable bottomCaption = new GradientDrawable();
        bottomCaption.setColor(ColorParser.parseColor("#00000066"));
        bottomCaption.setStroke(2, Color.BLACK);
        // This mirrors the top bar by rounding only the top corners.
        bottomCaption.setCornerRadii(new float[]{6,6,6,6,0,0,0,0});
        bottomTitleView.setBackgroundDrawable(bottomCaption);

        RelativeLayout.LayoutParams bottomTitleViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 55);
        bottomTitleViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        captionLayout.setLayoutParams(bottomTitleViewParams);
        ((RelativeLayout)v).addView(bottomTitleView);

        return v;
    }

    //toggle caption layout in and out on click or tap
    private void toggleCaptionVisibility(View v)
    {
        // Looks up layoutCaption under the view that received the tap and flips it between VISIBLE
        // and GONE on each call.
        LinearLayout tv = (LinearLayout) v.findViewById(R.id.layoutCaption);
        if(tv.getVisibility()==View.VISIBLE)
        {
            tv.setVisibility(View.GONE);
        } else{
            tv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mJSONData, String sectionKey) {
        return null;
    }

    @Override
    public int getRowLayout() {
        return 0;
    }

    @Override
    public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {

    }

    @Override
    public void setVariablesForDataSets() {

    }

    @Override
    public void offlineListView() {

    }

    @Override
    public void Log(String message) {

    }

    @Override
    public void startActivityByPush(Class childClass) {

    }

    @Override
    public void resetParams() {

    }

    @Override
    public void removePushExtras() {

    }

    @Override
    public int getDeviceHeight()  {
        // Returns a fixed 400 instead of measuring the screen.
        return 400;
    }

    public float getDensity()
    {
        // Reads the density from the host activity, so the fragment must be attached;
        // getActivity() is null before attach and after detach.
        return getActivity().getResources().getDisplayMetrics().density;
    }
}
