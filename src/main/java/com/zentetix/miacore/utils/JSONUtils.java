package com.zentetix.miacore.utils;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Util for JSON transformations
 */
public class JSONUtils {

    /**
     * Defines new {JSONArray} with given object inserted at the given index.
     * If the position is outside the existing indices, the base array is returned unchanged.
     *
     * @param position {int} position for insertion
     * @param baseArray {JSONArray} base array
     * @param object {Object} object for insertion
     *
     * @return {JSONArray}
     */
    public static JSONArray insertIntoJSONArrayAt(int position, JSONArray baseArray, Object object){
        JSONArray ret ;
        if(baseArray == null){
            ret = null;
        }else{
            // Only an existing index 0..length-1 is accepted, so appending at position == length
            // is refused. In that case the same instance is returned, not a copy.
            if(position<0 || position>baseArray.length()-1){
                ret = baseArray;
            }else{
                // Example: [a, b, c] at 1 with x gives [a, x, b, c]. Elements are copied by
                // reference, so nested objects are shared with baseArray.
                ret = new JSONArray();
                for (int i=0; i<position; i++){
                    ret.put(baseArray.opt(i));
                }
                ret.put(object);
                for(int i=position; i<baseArray.length();i++){
                    ret.put(baseArray.opt(i));
                }
            }
        }
        return ret;
    }

    /**
     * Give new array without specified object at position 'at'
     *
     * @param objectsOnCanvas {JSONArray} array of objects on canvas
     * @param at {int} position for removal
     * @return {JSONArray} objects on canvas (without object with ID index )
     */
    public static JSONArray removeFromJSONArray(JSONArray objectsOnCanvas, int at){

        JSONArray ret;

        if(objectsOnCanvas == null){
            ret  = null;
        }else{
            // Always builds a new array. If at is outside 0..length-1, the result is a full copy.
            ret = new JSONArray();
            int size = objectsOnCanvas.length();
            for(int i=0; i<size;i++){
                if(i!=at){
                    ret.put(objectsOnCanvas.opt(i));
                }
            }
        }

        return ret;
    }

    /**
     * Converts JSONObject to HashMap object
     * @param jsonObject {JSONObject} json to be processed
     * @return {HashMap<String, Object>} hash map (object-valued)
     */
    public static HashMap<String, Object> JSONObjectToHashMap(JSONObject jsonObject){
        HashMap<String, Object> ret;

        if(jsonObject==null){

            ret = null;

        }else if(jsonObject.length()==0){

            ret = new HashMap<String, Object>();

        }else{

            // This is a shallow conversion: nested JSONObject and JSONArray values stay as they
            // are, and JSON null stays as JSONObject.NULL rather than Java null.
            ret = new HashMap<String, Object>();
            Iterator iter = jsonObject.keys();

            while (iter.hasNext()) {
                String key = (String)iter.next();
                Object val = jsonObject.opt(key);
                ret.put(key, val);
            }
        }

        return ret;

    }

    /**
     * Converts JSONObject to LinkedTreeMap (Object-valued) object
     * @param jsonObject {JSONObject} json to be processed
     * @return {LinkedTreeMap<String, Object>} linked tree map
     */
    public static LinkedTreeMap<String, Object> JSONObjectToLinkedTreeMap(JSONObject jsonObject){
        LinkedTreeMap<String, Object> linkedTreeMap;

        if(jsonObject==null){

            linkedTreeMap = null;

        }else if(jsonObject.length()==0){

            linkedTreeMap = new LinkedTreeMap<String, Object>();

        }else{

            // LinkedTreeMap keeps insertion order, so entries follow the order in which keys()
            // returned them.
            linkedTreeMap = new LinkedTreeMap<String, Object>();
            Iterator iter = jsonObject.keys();

            while (iter.hasNext()) {
                String key = (String)iter.next();
                Object val = jsonObject.opt(key);
                linkedTreeMap.put(key, val);
            }
        }

        return linkedTreeMap;
    }


    /**
     * Converts HashMap<String,Object> to JSONObject object
     * @param hashMap {HashMap<String,Object>} {@link String} tree map to be processed
     * @return {JSONObject}
     */
    public static JSONObject HashMapToJSONObject(HashMap<String, Object> hashMap){

        JSONObject ret;
        if(hashMap==null){

            ret = null;

        }else if(hashMap.size()==0){

            ret = new JSONObject();

        }else{

            ret = new JSONObject();
            for(Map.Entry<String, Object> el : hashMap.entrySet()){
                try{
                    // org.json drops a key whose value is null. A value put rejects with
                    // JSONException, such as a NaN number, is skipped, and the other entries are
                    // still copied.
                    ret.put(el.getKey(), el.getValue());
                }catch (JSONException je){
                    je.printStackTrace();
                }
            }
        }

        return ret;
    }


    /**
     * Converts HashMap<String,String> to JSONObject object
     * @param hashMap {HashMap<String,String>} {@link String} tree map to be processed
     * @return {JSONObject}
     */
    public static JSONObject HashMapToJSONObject_StringValued(HashMap<String, String> hashMap){

        JSONObject ret;
        if(hashMap==null){

            ret = null;

        }else if(hashMap.size()==0){

            ret = new JSONObject();

        }else{

            ret = new JSONObject();
            for(Map.Entry<String, String> el : hashMap.entrySet()){
                try{
                    ret.put(el.getKey(), el.getValue());
                }catch (JSONException je){
                    je.printStackTrace();
                }
            }
        }

        return ret;
    }


    /**
     * Converts LinkerTreeMap<String, Object> to JSONObject object
     * @param linkedTreeMap {LinkedTreeMap<String,Object>} {@link String} tree map to be processed
     * @return {JSONObject}
     */
    public static JSONObject LinkedTreeMapToJSONObject(LinkedTreeMap<String, Object> linkedTreeMap){

        JSONObject ret;
        if(linkedTreeMap==null){

            ret = null;

        }else if(linkedTreeMap.size()==0){

            ret = new JSONObject();

        }else{

            ret = new JSONObject();
            for(Map.Entry<String, Object> el : linkedTreeMap.entrySet()){
                try{
                    ret.put(el.getKey(), el.getValue());
                }catch (JSONException je){
                    je.printStackTrace();
                }
            }
        }

        return ret;
    }


    /**
     * Converts array list of {HashMap<String,Object>} to JSONArray object
     * @param arrayList {ArrayList<HashMap<String,Object>>} {@link String} array to be processed
     * @return {JSONArray}
     */
    public static JSONArray  ArrayListToJSONArray(ArrayList<HashMap<String, Object>> arrayList){

        JSONArray ret;

        if(arrayList == null){

             ret = null;

        }else if (arrayList.size()==0){

            ret = new JSONArray();

        }else{

            ret = new JSONArray();
            // Each map becomes one element, in list order, using the same conversion rules as
            // HashMapToJSONObject.
            for(HashMap<String, Object> el : arrayList){
                try{
                    ret.put(HashMapToJSONObject(el));
                }catch (Exception je){
                    je.printStackTrace();
                }
            }
        }

        return ret;

    }


    /**
     * Converts JSONArray object to {ArrayList<HashMap<String,Object>} array
     * @param jsonArray {JSONArray}
     * @return {ArrayList<HashMap<String,Object>>} {@link String} array
     */
    public static ArrayList<HashMap<String, Object>> JSONArrayToArrayList(JSONArray jsonArray){
        ArrayList<HashMap<String, Object>> ret;
        if(jsonArray == null){
            ret = null;
        }else if(jsonArray.length()==0){
            ret = new ArrayList<HashMap<String, Object>>();
        }else{
            ret = new ArrayList<HashMap<String, Object>>();
            for(int i=0;i<jsonArray.length();i++){
                // An element that is not a JSON object turns into a null entry, so the list length
                // always equals the array length.
                ret.add(JSONObjectToHashMap(jsonArray.optJSONObject(i)));
            }
        }
        return ret;
    }


    /**
     * Converts JSONArray object to {ArrayList<LinkedTreeMap<String,Object>} array
     * @param jsonArray {JSONArray}
     * @return {ArrayList<LinkedTreeMap<String,Object>>} {@link String} array
     */
    public static ArrayList<LinkedTreeMap<String, Object>> JSONArrayToLinkedArrayList(JSONArray jsonArray){
        ArrayList<LinkedTreeMap<String, Object>> ret;
        if(jsonArray == null){
            ret = null;
        }else if(jsonArray.length()==0){
            ret = new ArrayList<LinkedTreeMap<String, Object>>();
        }else{
            ret = new ArrayList<LinkedTreeMap<String, Object>>();
            for(int i=0;i<jsonArray.length();i++){
                // Non-object elements become null entries, as in JSONArrayToArrayList.
                ret.add(JSONObjectToLinkedTreeMap(jsonArray.optJSONObject(i)));
            }
        }
        return ret;
    }


    /**
     * Converts array list of {LinkedTreeMap<String,Object>} to JSONArray object
     * @param arrayList {ArrayList<LinkedTreeMap<String,Object>>} {@link String} array to be processed
     * @return {JSONArray}
     */
    public static JSONArray  LinkedArrayListToJSONArray(ArrayList<LinkedTreeMap<String, Object>> arrayList){

        JSONArray ret;

        if(arrayList == null){

            ret = null;

        }else if (arrayList.size()==0){

            ret = new JSONArray();

        }else{

            ret = new JSONArray();
            for(LinkedTreeMap<String, Object> el : arrayList){
                try{
                    ret.put(LinkedTreeMapToJSONObject(el));
                }catch (Exception je){
                    je.printStackTrace();
                }
            }
        }

        return ret;

    }


    /**
     * Gets {JSONObject} style by given name, null otherwise
     * @param name {@link String}
     * @return {JSONObject} style
     */
    public static JSONObject getStyleByName(JSONArray styles, String name){
        JSONObject ret = null;
        if(name!=null && styles!=null) {
            try {
                for (int i = 0; i < styles.length(); i++) {
                    // Names are compared case-insensitively and the first match wins. Any
                    // exception, such as an element that is not an object, ends the search and
                    // null is returned.
                    if (styles.optJSONObject(i).optString("name").equalsIgnoreCase(name)) {
                        return styles.optJSONObject(i);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;

    }


    /**
     * Gets {JSONObject} item by given id, null otherwise
     * @param id {@link String}
     * @return {JSONObject} item
     */
    public static JSONObject getItemById(JSONArray styles, String id){
        JSONObject ret = null;
        if(id!=null && styles!=null) {
            try {

                for (int i = 0; i < styles.length(); i++) {
                    // Expects each style to have an "items" array of objects with an "id". Ids are
                    // compared case-insensitively and the first match across all styles wins. An
                    // exception from any style ends the whole search with null.
                    for(int j=0; j<styles.optJSONObject(i).optJSONArray("items").length(); j++) {
                        if (styles.optJSONObject(i).optJSONArray("items").optJSONObject(j).optString("id").equalsIgnoreCase(id)){
                            return styles.optJSONObject(i).optJSONArray("items").optJSONObject(j);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;

    }


    /**
     * Gets {JSONObject} rules by given tag, null otherwise
     * @param tag {@link String}
     * @return {JSONObject} rules
     */
    public static JSONObject getRulesByTag(JSONArray styles, String tag){
        JSONObject ret = null;
        if(tag!=null && styles!=null) {
            try {

                for (int i = 0; i < styles.length(); i++) {
                    for(int j=0; j<styles.optJSONObject(i).optJSONArray("items").length(); j++) {
                        Iterator<?> keys = styles.optJSONObject(i).optJSONArray("items").optJSONObject(j).optJSONObject("rules").keys();
                        while(keys.hasNext() ){
                            String key = (String)keys.next();
                            // Tags are compared case-insensitively against the keys of each item's
                            // "rules" object. The first matching key returns at once, giving null
                            // if its value is not a JSON object.
                            if ( key.equalsIgnoreCase(tag)){
                                return styles.optJSONObject(i).optJSONArray("items").optJSONObject(j).optJSONObject("rules").optJSONObject(key);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;

    }


    /**
     * Check if {JSONArray} contains given object inside
     * @param jsonArray {JSONArray}
     * @param object {Object}
     * @return {boolean} contains or not
     */
    public static boolean JSONArrayContains(JSONArray jsonArray, Object object){
        boolean ret = false;
        if(jsonArray != null){
            for(int i=0; i<jsonArray.length(); i++){
                // The reference check lets a null argument match a Java null element. Otherwise
                // equals decides, called on the argument.
                if(jsonArray.opt(i) == object || (object != null && object.equals(jsonArray.opt(i)))){
                    return true;
                }
            }
        }
        return ret;
    }

}
