/*
 * Base list adapter whose rows take their look from the app settings in IPConstants.app_settings.
 * Each constructor stores either a list of SectionListItem or a list of string maps, hands the
 * same list to ArrayAdapter, and then calls initialize, which loads row backgrounds, disclosure
 * icons, a distance background and the label, text and row colours. Rows alternate between two
 * view types by position parity, and the two-element colour arrays are indexed by that type.
 * Images go through manageBitmap, which tries the memory cache, then local storage, then the
 * database through getBitmapFormDB. getGPS reads the device's last known location into a shared
 * array.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Class CustomArrayAdapter.
 */
public abstract class CustomArrayAdapter extends ArrayAdapter implements IAdapter, ITable, IView{
    /** The m dev density. */
    protected float mDensity;
    /** The row backgrounds. */
    protected ArrayList<BitmapDrawable> rowBackgrounds=new ArrayList<BitmapDrawable>();
    /** The disclosure icons. */
    protected ArrayList<BitmapDrawable> disclosureIcons=new ArrayList<BitmapDrawable>();   
    /** The m obj data set. */
    protected CopyOnWriteArrayList<SectionListItem> mObjDataSet=new CopyOnWriteArrayList<SectionListItem>();
    /** The m layout id. */
    protected final int mRowLayout;
    /** The m context. */
    protected final Context mContext;
    /**
     * Row data as string maps, filled only by the map constructors; the SectionListItem
     * constructors leave it as an empty list.
     */
    protected CopyOnWriteArrayList<ConcurrentHashMap<String,String>> mDataSet=new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();
    protected LayoutInflater mInflater;
    protected int position=-1;
    protected AssetManager mAsset;
    /**
     * Set only by the two constructors that take GPS arguments; the other constructors leave it
     * false, gpsTracker null and hasNet false.
     */
    protected boolean wantGPS;
    protected GPSTracker gpsTracker;
    protected boolean hasNet;
    /**
     * True only when "app_has_has_image_icon" equals "yes", ignoring case.
     */
    protected boolean hasLabelImage;
    
    /**
     * Stays null when its setting is missing or when loading or casting the image throws.
     */
    protected BitmapDrawable distanceBg;
    /**
     * Holds zero, one or two colours in the order primary, alternate; if only the alternate is
     * set, it sits at index 0.
     */
    protected ArrayList<Integer> listLabelColors=new ArrayList<Integer>(2);
    /** Text and row colours indexed by view type (0 row, 1 alternate row); read from the settings in initialize. */
    protected int[] title_colors;
    protected int[] subtitle_colors;
    protected int[] subtitle_extra_colors;
    protected int[] label_colors;
    /**
     * Two drawables built from the row colours, indexed by view type like the colour arrays.
     */
    protected ColorDrawable[] colorDrawables;
    /** Alpha given to the row colour drawables; 255 keeps each colour's own alpha. */
    protected int alpha=255;
    /** Booking rows: their own colours, and row colours only when the settings give them (else empty). */
    protected int booking_title_color;
    protected int booking_subtitle_color;
    protected int booking_label_color;
    protected int[] bookingRowColors=new int[0];
    protected ColorDrawable[] bookingColorDrawables=new ColorDrawable[0];
    protected float bookingRowAlpha=1f;
    private Activity activity;
    
    /**
     * Returned by getGPS itself rather than as a copy, so callers share it; it starts at 0,0 and
     * keeps the last values found.
     */
    private double[] gps={0.0,0.0};
    
	public CustomArrayAdapter(final Context context, final int layoutId, final CopyOnWriteArrayList<SectionListItem> data) {
        super(context, layoutId, data);
        Logger.onChannel(Channel.DEBUG, "### instantiating CustomArrayAdapter 2");
        mContext = context;
        mObjDataSet=data;
        mRowLayout=layoutId;
        // Must come after mContext is assigned, because initialize reads assets, resources and
        // caches through it.
        initialize();
	}
	
	public CustomArrayAdapter(final Context context, final int layoutId,final CopyOnWriteArrayList<ConcurrentHashMap<String,String>> data, String tbname) {
        super(context, layoutId, data);
        Logger.onChannel(Channel.DEBUG, "### instantiating CustomArrayAdapter 4");
        mContext = context;
        mDataSet=data;
        mRowLayout=layoutId;
        initialize();
	}
	
	/**
	 * Same as the first constructor, but it also stores the GPS and network flags and the tracker
	 * before initializing.
	 */
	public CustomArrayAdapter(final Context context, final int layoutId, final CopyOnWriteArrayList<SectionListItem> data,boolean wantGPS,boolean hasNet,GPSTracker gpsTracker) {
        super(context, layoutId, data);
        Logger.onChannel(Channel.DEBUG, "### instantiating CustomArrayAdapter 1");
        mContext = context;
        mObjDataSet=data;
        mRowLayout=layoutId;
        this.wantGPS=wantGPS;
        this.gpsTracker=gpsTracker;
        this.hasNet=hasNet;
        if(wantGPS){
        	
        }
        initialize();
    }
	
	public CustomArrayAdapter(final Context context, final int layoutId,final CopyOnWriteArrayList<ConcurrentHashMap<String,String>> data,boolean wantGPS,boolean hasNet,GPSTracker gpsTracker,String nulldata) {
        super(context, layoutId, data);
        Logger.onChannel(Channel.DEBUG, "### instantiating CustomArrayAdapter 3");
        mContext = context;
        mDataSet=data;
        mRowLayout=layoutId;
        this.wantGPS=wantGPS;
        this.gpsTracker=gpsTracker;
        this.hasNet=hasNet;
        if(wantGPS){
        	
        }
        initialize();
    }
	
	public void setActivity(Activity act){
		this.activity=act;
	}
	
	private void initialize(){
		mAsset=mContext.getAssets();
        mInflater = LayoutInflater.from(mContext);
        mDensity = mContext.getApplicationContext().getResources().getDisplayMetrics().density;
        // Sets up the shared bitmap cache before manageBitmap reads from it below.
        CacheManager.getLruCacheInstance(mContext);//caches initialized
        hasLabelImage=IPConstants.app_settings.containsKey("app_has_has_image_icon") && IPConstants.getKeySafely("app_has_has_image_icon").equalsIgnoreCase("yes");
        // Only "bg" and "bg2" are skipped for the value "clear"; "bg3" and "bg4" have no such
        // check. Only successful loads are added, so the list holds 0 to 4 entries and the indexes
        // shift when one is missing.
        if(IPConstants.app_settings.containsKey("app_std_table_row_image_bg") && !IPConstants.getKeySafely("app_std_table_row_image_bg").equalsIgnoreCase("clear"))
        {
        	BitmapDrawable bd = manageBitmap("app_std_table_row_image_bg",.7f);
        	if(bd!=null)
        	{
        		rowBackgrounds.add(bd);
        	}
        }
        if(IPConstants.app_settings.containsKey("app_std_table_row_image_bg2") && !IPConstants.getKeySafely("app_std_table_row_image_bg2").equalsIgnoreCase("clear"))
        {
        	BitmapDrawable bd = manageBitmap("app_std_table_row_image_bg2",.7f);
        	if(bd!=null)
        	{
        		rowBackgrounds.add(bd);
        	}
        }
        if(IPConstants.app_settings.containsKey("app_std_table_row_image_bg3"))
        {
        	BitmapDrawable bd = manageBitmap("app_std_table_row_image_bg3",.7f);
        	if(bd!=null)
        	{
        		rowBackgrounds.add(bd);
        	}
        }
        if(IPConstants.app_settings.containsKey("app_std_table_row_image_bg4"))
        {
        	BitmapDrawable bd = manageBitmap("app_std_table_row_image_bg4",.7f);
        	if(bd!=null)
        	{
        		rowBackgrounds.add(bd);
        	}
        }
        
        // DB images for disclosure icons are shrunk to 0.7 when the density value is below 240; at
        // 240 or above a scale of 0 makes getBitmapFormDB keep their size.
        float dpi=Utils.getDensity(mContext);
        float scale=.7f;
        if(dpi>=240)
        {
        	scale=0;
        }
        if(IPConstants.app_settings.containsKey("app_arrow_svc_ico")) 
        {
        	// manageBitmap returns null on failure and the result is added anyway, so entries here
        	// can be null.
        	disclosureIcons.add(manageBitmap("app_arrow_svc_ico",scale));
        }        

        if(IPConstants.app_settings.containsKey("app_arrow_svc_ico_alternate")) 
        {
        	disclosureIcons.add(manageBitmap("app_arrow_svc_ico_alternate",scale));
        }        
                
        if(IPConstants.app_settings.containsKey("app_std_distance_image_bg")) 
        {
        	try {
				distanceBg=(BitmapDrawable) BitmapLoader.getScaledImage(IPConstants.getKeySafely("app_std_distance_image_bg"),scale, mContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        // A colour is added only when its key is present and its value is not empty.
        if(Utils.isNotEmpty("list_label_color") && IPConstants.app_settings.containsKey("list_label_color") && Utils.isNotEmpty(IPConstants.getKeySafely("list_label_color")))
        {
        	listLabelColors.add(ColorParser.parseColor(IPConstants.getKeySafely("list_label_color")));
        }
        if(Utils.isNotEmpty("list_label_alternate_color") && IPConstants.app_settings.containsKey("list_label_alternate_color") && Utils.isNotEmpty(IPConstants.getKeySafely("list_label_alternate_color")))
        {
        	listLabelColors.add(ColorParser.parseColor(IPConstants.getKeySafely("list_label_alternate_color")));
        }
        
        title_colors=readTypeColors("app_std_title_table_color",Color.BLACK);
        subtitle_colors=readTypeColors("app_std_subtitle_table_color",Color.DKGRAY);
        // Its fallback is the type-0 subtitle colour, so subtitle_colors must be read first.
        subtitle_extra_colors=readTypeColors("app_std_subtitle_extra_table_color",subtitle_colors[0]);
        label_colors=readTypeColors("app_std_label_color",Color.DKGRAY);
        int[] rowColors=readTypeColors("app_std_row_table_color",Color.WHITE);
        colorDrawables=new ColorDrawable[]{new ColorDrawable(rowColors[0]),new ColorDrawable(rowColors[1])};
        
        // Only index 0 is kept. Each fallback is the standard type-0 colour, which is why these
        // lines come after the standard colours.
        booking_title_color=readTypeColors("app_std_booking_title_table_color",title_colors[0])[0];
        booking_subtitle_color=readTypeColors("app_std_booking_subtitle_table_color",subtitle_colors[0])[0];
        booking_label_color=readTypeColors("app_booking_label_color",label_colors[0])[0];
        // Without this setting both booking arrays stay empty, so code that reads them has to
        // check their length first.
        if(IPConstants.app_settings.containsKey("app_std_booking_row_table_color"))
        {
        	bookingRowColors=readTypeColors("app_std_booking_row_table_color",Color.WHITE);
        	bookingColorDrawables=new ColorDrawable[]{new ColorDrawable(bookingRowColors[0]),new ColorDrawable(bookingRowColors[1])};
        }
	}
	
	/**
	 * The colour of key for view type 0 and of key with "_alternate" before "_color" for type 1;
	 * a missing alternate repeats the first, a missing or unreadable key gives defaultColor.
	 */
	private int[] readTypeColors(String key,int defaultColor){
		int first=ColorParser.parseColor(IPConstants.getKeySafely(key),defaultColor);
		// For example, "app_std_title_table_color" becomes "app_std_title_table_alternate_color",
		// while a key not ending in "_color", such as "x", becomes "x_alternate".
		String alternate=key.endsWith("_color") ? key.substring(0,key.length()-"_color".length())+"_alternate_color" : key+"_alternate";
		int second=ColorParser.parseColor(IPConstants.getKeySafely(alternate),first);
		return new int[]{first,second};
	}
	
	 @Override
	public int getViewTypeCount() {
        // Must agree with getItemViewType, which returns only 0 or 1.
        return 2;
    }
	
	@Override
    public int getItemViewType(final int position) {
		int i=-1;
		// Parity decides the type: position 4 gives 0 and position 7 gives 1; a negative odd
		// position gives -1, which also falls into the else branch as 1.
		int pos=position%2;
		if(pos==0)
		{
			i=0;			
		}
		else{
			i=1;
		}
		return i; 
    }
	/**
	 * Gets the bitmap form db.
	 *
	 * @param imagename the image name
	 * @param scalingfactor the scaling factor, not applied when not positive
	 * @return the bitmap form db, or null if it cannot be loaded
	 */
	@Override
	public Bitmap getBitmapFormDB(String imagename,float scalingfactor) {
		SQLiteHelper mSQLiteHelper=SQLiteHelper.getInstance(mContext);
		byte[] arr=null;
		try {
			// If the lookup throws, arr stays null and the stream constructor below throws, which
			// is caught and yields null.
			arr= ImageUtils.getImageFromDB(mSQLiteHelper, imagename);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	    ByteArrayInputStream imageStream = null;
	    Bitmap theImage=null;
	    try{
	    	imageStream = new ByteArrayInputStream(arr);
	    	theImage = BitmapFactory.decodeStream(imageStream);
	    	// A 200×100 image at factor 0.7 becomes 140×70. If decoding returned null, getWidth
	    	// throws here and the catch turns the result into null.
	    	if(scalingfactor>0){
	    		theImage=Bitmap.createScaledBitmap(theImage, Math.round(theImage.getWidth()*scalingfactor), Math.round( theImage.getHeight()*scalingfactor), true);
	    	}
	    }catch (Exception e)
	    {
	      theImage=null;
	    }catch(OutOfMemoryError e){
	      theImage=null;
	    }finally{
	      // Runs on every path, including the failures caught above.
	      IoUtils.closeStream(imageStream);
	    }
	    return theImage;
	}
	
	/**
	 * Gets the image from the memory cache, local storage or db.
	 *
	 * @param key the settings key of the image
	 * @param scalingfactor the scaling factor for the db image
	 * @return the image, or null if none is found
	 */
	@Override
	public BitmapDrawable manageBitmap(String key,float scalingfactor)
	{
		BitmapDrawable bmp=null;
		try{
			// The cache is keyed by the settings key, not the image name, so the first bitmap
			// stored under a key is reused by later calls whatever scaling factor they pass.
			Bitmap btimap = CacheManager.getBitmapFromMemCache(key);  
			if(btimap==null){				
				if(IPConstants.app_settings.containsKey(key))
				{
					String imagename=IPConstants.getKeySafely(key);
					byte[] imageasbyte=ImageUtils.getImageFromLocal(mContext,imagename);
					// Local files of one byte or less are skipped and the lookup moves on to the
					// database.
					if(imageasbyte!=null && imageasbyte.length>1)
					{
						btimap = BitmapFactory.decodeByteArray(imageasbyte, 0, imageasbyte.length);
						if(btimap!=null)CacheManager.addBitmapToMemoryCache(key, btimap); 
					}
				}
			}
			// Only database images are scaled; a local image is decoded and cached at its own
			// size.
			if(btimap==null){
				if(scalingfactor>0)btimap=getBitmapFormDB(IPConstants.getKeySafely(key),scalingfactor);
				else btimap=getBitmapFormDB(IPConstants.getKeySafely(key),0);
				if(btimap!=null)CacheManager.addBitmapToMemoryCache(key, btimap); 
			}
			// Wrapping with the application resources gives the drawable the display density.
			if(btimap !=null)bmp= new BitmapDrawable(mContext.getApplicationContext().getResources(),btimap);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return bmp;
	}
	
	protected abstract View newView(ViewGroup parent);

	protected abstract void bindView(View convertView,Map<String,String> map);
	
	
	protected abstract void setCustomView(View convertView,int position,Map<String,String> map);
	
	
	/**
	 * Replaces only this field: the list passed to the ArrayAdapter constructor stays what the
	 * superclass counts and returns, and no change notification is sent.
	 */
	public void setmDataSet(CopyOnWriteArrayList<ConcurrentHashMap<String,String>> mDataSet
			) {
		this.mDataSet = mDataSet;
	}
	
	public CopyOnWriteArrayList<ConcurrentHashMap<String,String>> getmDataSet() {
		return mDataSet;
	}
	
	public double[] getGPS() {
	    LocationManager lm = (LocationManager) this.getContext().getSystemService(Context.LOCATION_SERVICE);
	    List<String> providers = lm.getProviders(true);
	    Location l = null;
	    // Enabled providers are tried from last to first, and the first non-null last known
	    // location wins.
	    for (int i=providers.size()-1; i>=0; i--) {
	      // Without location permission no provider is queried, l stays null, and the loop runs
	      // through without a result.
	      if(LocationProvider.hasLocationPermissions(this.getContext())){
	    	  l = lm.getLastKnownLocation(providers.get(i));
	      }
	      if (l != null) break;
	    }
	    // When no location is found, gps keeps its previous values, which are 0,0 until a location
	    // is first read.
	    if(l != null){
	      gps[0] = l.getLatitude();
	      gps[1] = l.getLongitude();
	    }
	    return gps;
	  }
}
