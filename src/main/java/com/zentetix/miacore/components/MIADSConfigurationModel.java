/*
 * Holds the settings for one data source request: target urls, HTTP method, post, path and header
 * parameters, the expected response type, a tag, a class for JSON parsing, loading dialog
 * visibility, a next value, static data, a uid and a load policy. It is a mutable holder with
 * getters and setters and does no validation. Only getUrls returns a copy; every other collection
 * getter hands out the live list or map, so changes made through it alter the model.
 */
package com.zentetix.miacore.components;

import com.zentetix.miacore.components.policies.MIADataSourceLoadBasePolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class MIADSConfigurationModel {

    /**
     * Expected values for connectionType; the model never checks that connectionType holds one of
     * them.
     */
    public static final String CONNECTION_TYPE_POST = "POST";
    public static final String CONNECTION_TYPE_GET = "GET";

    /**
     * Response type codes; DATA_TYPE_JSON matches HttpBackgroundThread.RESP_TYPE_JSON, which the
     * data sender passes to setResp_type.
     */
    public static final int DATA_TYPE_JSON = 11;
    /**
     * Code for image responses; setDataType accepts any int, not just these two codes.
     */
    public static final int DATA_TYPE_IMAGE = 22;

    private String connectionType;
    /**
     * The collections start empty, so addUrl and edits to headers work on a model built with the
     * no-argument constructor.
     */
    private ArrayList<String> urls = new ArrayList<>();
    private List<NameValuePair> post_params = new ArrayList<>();
    private ArrayList<NameValuePair> path_params = new ArrayList<>();
    private HashMap<String, String> headers = new HashMap<>();
    private int dataType;
    private String tag;
    private Class json_type;
    private boolean loading_dialog_visible = false;
    /**
     * next and uid default to the empty string, while tag, json_type, static_data and
     * connectionType default to null.
     */
    private String next = "";
    private JSONObject static_data;
    private String uid = "";
    private MIADataSourceLoadBasePolicy policy = null;

    /**
     * Leaves connectionType, tag, json_type and static_data null, dataType at 0 and every
     * collection empty.
     */
    public MIADSConfigurationModel(){
    }

    /**
     * headers and path_params are not parameters here and keep their empty defaults; the objects
     * passed in are stored as given, so passing a null urls makes addUrl and getUrls fail with a
     * NullPointerException.
     */
    public MIADSConfigurationModel(ArrayList<String> urls,
                                   List<NameValuePair> post_params,
                                   int dataType,
                                   String connectionType,
                                   String tag,
                                   Class json_type,
                                   boolean loading_dialog_visible,
                                   String next,
                                   String uid,
                                   JSONObject static_data,
                                   MIADataSourceLoadBasePolicy policy) {

        this.urls = urls;
        this.post_params = post_params;
        this.dataType = dataType;
        this.connectionType = connectionType;
        this.tag = tag;
        this.json_type = json_type;
        this.loading_dialog_visible = loading_dialog_visible;
        this.next = next;
        this.uid = uid;
        this.static_data = static_data;
        this.policy = policy;
    }

    public MIADataSourceLoadBasePolicy getPolicy() {
        return policy;
    }

    public void setPolicy(MIADataSourceLoadBasePolicy policy) {
        this.policy = policy;
    }

    public JSONObject getStatic_data() {
        return static_data;
    }

    public void setStatic_data(JSONObject static_data) {
        this.static_data = static_data;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public ArrayList<String> getUrls() {
        // Returns a shallow copy, so adding to the returned list leaves the model unchanged; use
        // addUrl to add one.
        return (ArrayList<String>) urls.clone();
    }

    public void setUrls(ArrayList<String> urls) {
        // Stores the list itself rather than a copy, so later changes the caller makes to it are
        // seen by the model.
        this.urls = urls;
    }

    public void addUrl(String url){
        urls.add(url);
    }

    /**
     * The live list is returned, so changes made by the caller alter the parameters that are sent.
     */
    public List<NameValuePair> getPost_params() {
        return post_params;
    }

    public void setPost_params(List<NameValuePair> post_params) {
        this.post_params = post_params;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getConnectionType(){
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Class getJson_type() {
        return json_type;
    }

    public void setJson_type(Class json_type) {
        this.json_type = json_type;
    }

    public boolean isLoading_dialog_visible() {
        return loading_dialog_visible;
    }

    public void setLoading_dialog_visible(boolean loading_dialog_visible) {
        this.loading_dialog_visible = loading_dialog_visible;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

    /**
     * The live map is returned, so a caller can add headers by putting entries into it.
     */
    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public void setPath_params(ArrayList<NameValuePair> path_params) {
        this.path_params = path_params;
    }

    public ArrayList<NameValuePair> getPath_params() {
        return path_params;
    }
}
