package com.zentetix.miacore.utils;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class HashMapUtils is util class which provides hash-map transformations for different kind of types
 */
public class HashMapUtils {

    /**
     * Print ConcurrentHashMap using Logger
     * @param map {ConcurrentHashMap<String, String>}
     */
    public static void printStringHashMap(ConcurrentHashMap<String, String> map){
        // A null or empty map logs a single notice instead of any entries.
        if(map!=null && map.size()!=0){
            printStringMap(map);
        }else{
            Logger.onChannel(Channel.DEBUG, "# HashMapUtils: hashMap is null or empty");
        }
    }

    /**
     * Print HashMap using Logger
     * @param map {HashMap<String, String>}
     */
    public static void printStringHashMap(HashMap<String, String> map){
        if(map!=null && map.size()!=0){
            printStringMap(map);
        }else{
            Logger.onChannel(Channel.DEBUG, "# HashMapUtils: hashMap is null or empty");
        }
    }

    /**
     * Print object HashMap using Logger
     * @param map {HashMap<String, Object>}
     */
    public static void printObjectHashMap(HashMap<String, Object> map){
        if(map!=null && map.size()!=0){
            printObjectMap(map);
        }else{
            Logger.onChannel(Channel.DEBUG, "# HashMapUtils: hashMap is null or empty");
        }
    }


    /**
     * Print string map using Logger
     * @param map {Map<String, String>}
     * @param key {String}
     */
    public static void printStringMap(Map<String, String> map, String... key){

        if(map!=null && map.size()!=0){
            // When a first key argument is passed, key[0] replaces every line, including the
            // per-entry lines. The map is then logged as key[0] repeated size() + 2 times.
            Logger.onChannel(Channel.DEBUG, (key!=null && key.length>0) ? key[0] : "# HashMapUtils: start ###");
            for(Map.Entry<String, String> el : map.entrySet()){
                String _key = el.getKey();
                // Null values are printed as an empty string.
                String _value = el.getValue()!=null ? el.getValue() : "";
                Logger.onChannel(Channel.DEBUG, (key!=null && key.length>0) ? key[0] : "# HashMapUtils: value {" + _key + ", " + _value + "}");
            }
            Logger.onChannel(Channel.DEBUG, (key!=null && key.length>0) ? key[0] : "# HashMapUtils: end ###");
        }else{
            Logger.onChannel(Channel.DEBUG, (key!=null && key.length>0) ? key[0] : "# HashMapUtils: map is null or empty");
        }

    }


    /**
     * Print object map using Logger
     * @param map {Map<String, Object>} object-valued hash map
     * @param key {String} key
     */
    public static void printObjectMap(Map<String, Object> map, String... key){

        if(map!=null && map.size()!=0){
            Logger.onChannel(Channel.DEBUG, (key!=null && key.length>0) ? key[0] : "# HashMapUtils: start ###");
            for(Map.Entry<String, Object> el : map.entrySet()){
                String _key = el.getKey();
                // Values are printed through toString, and null values as an empty string.
                String _value = el.getValue()!=null ?  el.getValue().toString() : "";
                Logger.onChannel(Channel.DEBUG, (key!=null && key.length>0) ? key[0] : "# HashMapUtils: value {" + _key + ", " + _value + "}");
            }
            Logger.onChannel(Channel.DEBUG, (key!=null && key.length>0) ? key[0] : "# HashMapUtils: end ###");
        }else{
            Logger.onChannel(Channel.DEBUG, (key!=null && key.length>0) ? key[0] : "# HashMapUtils: map is null or empty");
        }

    }

    /**
     * Converts LinkedTreeMap to Object-valued HashMap class
     *
     * @param map {LinkedTreeMap<String, Object>} linked tree map
     * @return {HashMap<String, Object>} object-valued hash map
     */
    public static HashMap<String, Object> linkedTreeMapToHashMap(LinkedTreeMap<String, Object> map){
        // The result is never null; null or empty input gives a new empty map. The copy is
        // shallow, so value objects are shared with the source.
        HashMap<String, Object> ret;
        if(map != null && map.size()!=0){
            ret = new HashMap<>();
            for(Map.Entry<String, Object> el : map.entrySet()){
                ret.put(el.getKey(), el.getValue());
            }
        }else{
            ret = new HashMap<>();
        }
        return ret;
    }

    /**
     * Converts HashMap (Object-valued) to LinkedTreeMap class
     *
     * @param map {HashMap<String, Object>} object-valued hash map
     * @return {LinkedTreeMap<String, Object>} linked tree map
     */
    public static LinkedTreeMap<String, Object> hashMapToLinkedTreeMap(HashMap<String, Object> map){
        // The result is never null. Entries are inserted in the HashMap's iteration order, which
        // is not defined, and LinkedTreeMap keeps that order.
        LinkedTreeMap<String, Object> ret;
        if(map != null && map.size()!=0){
            ret = new LinkedTreeMap<>();
            for(Map.Entry<String, Object> el : map.entrySet()){
                ret.put(el.getKey(), el.getValue());
            }
        }else{
            ret = new LinkedTreeMap<>();
        }
        return ret;
    }

    /**
     * Converts LinkedTreeMap to StringValued HashMap class
     *
     * @param map {LinkedTreeMap<String, String>} linked tree map
     * @return {HashMap<String, String>} hash map
     */
    public static HashMap<String, String> linkedTreeMapToHashMap_StringValued(LinkedTreeMap<String, String> map){
        HashMap<String, String> ret;
        if(map != null && map.size()!=0){
            ret = new HashMap<>();
            for(Map.Entry<String, String> el : map.entrySet()){
                ret.put(el.getKey(), el.getValue());
            }
        }else{
            ret = new HashMap<>();
        }
        return ret;
    }


    /**
     * Converts ConcurrentHashMap to Object-map class
     *
     * @param map {ConcurrentHashMap<String, Object>} concurrent hash map
     * @return {HashMap<String, Object>} hash map
     */
    public static HashMap<String, Object> concurrentHashMapToHashMap(ConcurrentHashMap<String, Object> map){
        HashMap<String, Object> ret;
        if(map != null && map.size()!=0){
            ret = new HashMap<>();
            for(Map.Entry<String, Object> el : map.entrySet()){
                // Every value is stored as its toString result even though the return type is
                // Object-valued. Entries with a null value are left out.
                if(el.getValue()!=null) {
                    ret.put(el.getKey(), el.getValue().toString());
                }
            }
        }else{
            ret = new HashMap<>();
        }
        return ret;
    }


    /**
     * Converts ConcurrentHashMap to String-valued Map class
     *
     * @param map {ConcurrentHashMap<String, String>} concurrent hash map
     * @return {HashMap<String, Object>} hash map
     */
    public static HashMap<String, Object> concurrentHashMapToHashMap_StringValued(ConcurrentHashMap<String, String> map){
        HashMap<String, Object> ret;
        if(map != null && map.size()!=0){
            ret = new HashMap<>();
            for(Map.Entry<String, String> el : map.entrySet()){
                // Entries with a null value are left out, and the String values are stored
                // unchanged.
                if(el.getValue()!=null) {
                    ret.put(el.getKey(), el.getValue());
                }
            }
        }else{
            ret = new HashMap<>();
        }
        return ret;
    }
}
