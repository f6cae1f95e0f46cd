/*
 * Builds the web addresses the app requests. Base addresses are kept as constants, and static
 * helpers either return one of them or append caller-supplied values as name=value query pairs
 * joined by ampersands. The helpers keep no state of their own and can be called in any order. The
 * CDN helper also reads outside state: it takes the user id from the app's string resources
 * through MIABundle's application context and the base address from IPConstants, so that context
 * must be available before it runs.
 */
package com.zentetix.miacore.core;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.io.File;

public class UrlsFactory {
	
	public static final String ZENTETIX_BASE_URL = "http://appman.appbuilder.example";
	public static final String TILES_URL =  "https://api.appbuilder.example/v2/gettileboard.php";
	public static final String ROOMS_BASE_URL = "http://api.appbuilder.example/v2/bbliverate/";
	public static final String LOYALTY_MANAGER_URL = "http://api.appbuilder.example/v2/loyalty/loyaltymanager.php";
	public static final String ROOMS_RESERVE_URL = "https://bbliverate.com/apibe/bookReservation.php";
	public static final String SERVER_LOG_URL = "http://api.appbuilder.example/v2/storelog.php";
        public static final String USER_GET_COMMENTS_URL = "http://api.appbuilder.example/v2/comments/getcomments.php";
        public static final String USER_POST_COMMENTS_URL = "http://api.appbuilder.example/v2/comments//postcomment.php";
        public static final String USER_ACTIONS_BASE_URL = "http://api.appbuilder.example/v2/comments/";
	public static final String BASE_SETTINGS_URL = "http://api.appbuilder.example/v2/getsettings.php";


	public static final String NEWS_BASE_LOCATION_URL = "http://api.appbuilder.example/v2/getnews.php";
	public static final String FONTS_URL = "http://appman.appbuilder.example/fonts_android.zip";


	public static String getZentetixBaseUrl() {
		return ZENTETIX_BASE_URL;
	}
	
	// Tiles url
	public static String getTilesUrl(String user_id, String token, String ccode) {
		StringBuilder b = new StringBuilder(TILES_URL);
		b.append("?userid=").append(user_id);
         
		b.append("&token=").append(token);
                
		b.append("&ccode=").append(ccode);
                
		return b.toString();
	}
	
	// Rooms url
        public static String getRoomBaseUrl() {
                    return ROOMS_BASE_URL;
        }
        
        public static String getLoyaltyManagerUrl() {
                    return LOYALTY_MANAGER_URL;
        }
		
	// Rooms reserve url
		public static String getRoomReserveUrl() {
			return ROOMS_RESERVE_URL;
		}
		
		// Log push url
        public static String getServerLog() {
                    return SERVER_LOG_URL;
        }
        
    /**
     * Builds base + userId/WxH/fileName. A zero side takes the other side's value, and two zeros
     * become 1024 each, so (300, 0) gives 300x300 and (0, 0) gives 1024x1024. Only an exact zero
     * triggers this, so a negative size such as -5 is kept as written.
     */
    public static String getCdnUrl(String media_file_name, int width_d, int height_d) {

        String userId = MIABundle.getInstance().getApplicationContext().getResources().getString(R.string.user_id);
        String cdnUrl = null;
        String width_src = "0";

        try {
            width_src = String.valueOf(width_d);
        } catch (Exception e) {
        }

        String heigth_src = "0";

        try {
            heigth_src = String.valueOf(height_d);
        } catch (Exception e) {
        }

        if (!width_src.equalsIgnoreCase("0") && heigth_src.equalsIgnoreCase("0")) {
            heigth_src = width_src;
        }

        if (width_src.equalsIgnoreCase("0") && !heigth_src.equalsIgnoreCase("0")) {
            width_src = heigth_src;
        }

        if (width_src.equalsIgnoreCase("0") && heigth_src.equalsIgnoreCase("0")) {
            width_src = "1024";
            heigth_src = "1024";
        }

        // The CDN base is looked up by key and concatenated directly before the user id, so any
        // separator between the two has to come from the stored value itself.
        String base_url = IPConstants.getKeySafely("base_cdn");

        // File.separator joins the user id, size and file name segments, and on Android it is a
        // forward slash.
        cdnUrl = base_url + userId + File.separator + width_src + "x" + heigth_src + File.separator + media_file_name;
        
        Logger.onChannel(Channel.DEBUG, "# CDN URL : " + cdnUrl);

        return cdnUrl;
    }
    
     public static String getRegisterPoints(String token,String userid,String message,String channel_id,String value) {
     
          String loyalty_manager_url = "";
  
         
          // Points registration uses the loyalty manager address with task fixed to trackshare.
          // The message, channel and value are appended exactly as passed.
          loyalty_manager_url =  getLoyaltyManagerUrl() + "?" +
         "token=" + token + "&userid=" + userid + "&message="+message +
         "&channel=" + channel_id + "&value=" + value + "&task=trackshare";
         
         
        return loyalty_manager_url;
     }
 
     public static String getUserComments(String userid,String domain_uid,String parent_param,String uniq_id,String token,String cursor_id){
         
         String user_comments_url = USER_GET_COMMENTS_URL;
         user_comments_url += "?userid=" + userid + "&" +"section=" + domain_uid + "&"+"instance=" + parent_param + "&"+"contentid=" + uniq_id + "&"+ "token=" + token;
         
         // An empty cursor leaves the limit parameter out entirely, while a null cursor throws
         // here, so callers without a cursor must pass an empty string.
         if(cursor_id.length()>0){
             user_comments_url += "&limit=" + cursor_id;
         }
         
         return user_comments_url;
      }

    public static String getPostUserComments() {
        return USER_POST_COMMENTS_URL;
    }
    
    public static String getUserRecipient(String user_id,String token,String section_id,String content_id,String unique_id){
        
        // Recipients are requested from the post-comment address rather than the get-comments one,
        // and task=get_recipient selects that operation.
        String  user_recipients_url = USER_POST_COMMENTS_URL;
        user_recipients_url +=  "?userid=" + user_id + "&"+"section=" + section_id + "&" +"task=get_recipient" + "&" +"token=" + token + "&" + "uniqid=" + unique_id + "&" + "contentid=" + content_id;

        return user_recipients_url;
    }
     
     
     public static String getNewsLocationUrl(String user_id){

         // The location id and filter type are fixed, so only the user id varies between calls.
         String url = NEWS_BASE_LOCATION_URL + "?userid=" + user_id + "&"+"location_id=" + "4fd89b7901855" + "&"+"filter_type=" + "locations";

   
         return url;
     }
     
     /**
      * Returns the settings update url.
      */
     public static String getSettingsUpdateUrl(String user_id,long timestamp,String density,String versionCode) {
         // Platform and app_version are constant strings, while dbtimestamp is written as the
         // caller's long in decimal digits, so 0 becomes dbtimestamp=0.
         return BASE_SETTINGS_URL + "?" + "userid=" + user_id + "&" + "dbtimestamp=" + timestamp + "&" + "platform=" + "Android" + "&" + "app_version=" + "3" +"&" +"density=" + density +"&" + "version_code=" +versionCode;
     }

     /**
      * Returns the fonts archive url.
      */
     public static String getFontsUrl() {
         return FONTS_URL;
     }

 }
