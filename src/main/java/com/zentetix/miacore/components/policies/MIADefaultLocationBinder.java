/*
 * Turns the entry at a given index of the inherited JSON array into map-marker data: a coordinate,
 * a title, a subtitle and an image string. Each text getter tries one key and falls back to a
 * second when the first is absent or empty. Each getter returns null when the index holds no JSON
 * object: getLocation checks for this, and the text getters catch the resulting exception.
 */
package com.zentetix.miacore.components.policies;

import com.google.android.gms.maps.model.LatLng;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIADefaultLocationBinder extends MIABaseBindingLocation {

    public MIADefaultLocationBinder(JSONArray data) {
        super(data);
    }

    @Override
    public LatLng getLocation(int position) {
        LatLng ret = null;
        if(data.optJSONObject(position) != null)
        {
            JSONObject obj = data.optJSONObject(position);
            Object lat = obj.opt("lat");
            Object lng = obj.opt("lng");
            // Both values must be Double objects; a value held as Integer, or one Double and one
            // String, matches neither branch and gives null.
            if((lat instanceof Double) && (lng instanceof Double))
            {
                double inner_lat =(Double)lat;
                double inner_lng =(Double)lng;
                ret = new LatLng(inner_lat,inner_lng);
            }
            else
            if((lat instanceof String) && (lng instanceof String))
            {
                // A string that fails to parse leaves 0, so {"lat":"45.1","lng":"x"} yields a
                // point at 45.1, 0.0 rather than null.
                double inner_lat = 0d;
                try {
                    inner_lat = Double.parseDouble(lat.toString());
                }catch (Exception e){}
                double inner_lng = 0d;
                try {
                    inner_lng = Double.parseDouble(lng.toString());
                }catch (Exception e){}
                ret = new LatLng(inner_lat,inner_lng);
            }
        }
        return ret;
    }

    @Override
    public String getTitle(int position) {
        String ret = null;
        try
        {
            JSONObject obj = data.optJSONObject(position);
            // Starting from "" makes the first length test always pass, so "title" is read only
            // when "name" is missing or gives an empty string.
            ret = "";
            if(ret.length() == 0 && obj.has("name") && obj.opt("name") != null) {
                ret = obj.optString("name");
            }
            if(ret.length() == 0 && obj.has("title") && obj.opt("title") != null) {
                ret = obj.optString("title");
            }
            Logger.onChannel(Channel.DEBUG, "# for title, returning : " + ret);
        }catch(Exception e){e.printStackTrace(); ret = null;}
        return ret;
    }

    @Override
    public String getSubtitle(int position) {
        String ret = null;
        try
        {
            JSONObject obj = data.optJSONObject(position);
            ret = "";
            // "address" wins over "subtitle" by the same rule as the title keys.
            if(ret.length() == 0 && obj.has("address") && obj.opt("address") != null) {
                ret = obj.optString("address");
            }
            if(ret.length() == 0 && obj.has("subtitle") && obj.opt("subtitle") != null) {
                ret = obj.optString("subtitle");
            }
            Logger.onChannel(Channel.DEBUG, "# for description, returning : " + ret);
        }catch(Exception e){e.printStackTrace(); ret = null;}
        return ret;
    }

    @Override
    public String getImage(int position) {
        String ret = null;
        try
        {
            JSONObject obj = data.optJSONObject(position);
            ret = "";
            // "image" wins over "picture"; the value is returned as a plain string with no checks
            // on its form.
            if(ret.length() == 0 && obj.has("image") && obj.opt("image") != null) {
                ret = obj.optString("image");
            }
            if(ret.length() == 0 && obj.has("picture") && obj.opt("picture") != null) {
                ret = obj.optString("picture");
            }
            Logger.onChannel(Channel.DEBUG, "# for image, returning : " + ret);
        }catch(Exception e){e.printStackTrace(); ret = null;}
        return ret;
    }

}
