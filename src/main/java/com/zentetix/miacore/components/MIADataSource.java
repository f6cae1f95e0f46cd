/*
 * A UI-less data source component that loads a JSON model over HTTP, or takes it from static
 * configuration, and publishes it to the components that target it. A load request reaches
 * onMessageReceived or reloadDS, collects filter pairs from targeting components through
 * getFilterParams, and goes to getData. getData rebuilds the configuration, builds the URL with
 * resolveBaseUrl, parseParamsFromPostToGet and resolvePathParams, and starts the HTTP task. The
 * download callbacks hand the bytes to dispatchData, or fall back to the cache policy in onError.
 * AsyncDataDispatcher then parses and merges the result into the shared dataModel and broadcasts
 * "dataChanged" plus signals. The locked flag, loadingPolicy and dataModel are shared across all
 * these paths.
 */
package com.zentetix.miacore.components;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.policies.MIADataSourceLoadBasePolicy;
import com.zentetix.miacore.core.AppPreference;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.HttpCode;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.core.policies.BasePolicy;
import com.zentetix.miacore.core.policies.BasePolicyCallbacks;
import com.zentetix.miacore.core.policies.HttpReadOnlyPolicy;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "data_source": { 
 * "gid": "XXXX", 
 * "type": "data",
 * "args": { 
 * 		"api": { 
 * 			"method": "GET", 
 * 			"end_point": "XXXXX",
 *	        "path_params": { 
	 *	 			"id": 1234
	 *	        },
	 *			"headers": { 
	 *	 			"x-access-token--": "YOUR_ACCESS_TOKEN",
	 *	 			"humm": "YOUR_ACCESS_TOKEN"
	 *	        },
	 *			"args": { 
	 *	 			"method": "GET",
	 *	 			"percentuale_geo": "1",
	 *	 			"percentuale_messaggio": "100"
	 *	        }
 * 		},
	 * 		"caching": {
	 * 			"provider": "httpReadOnly",
	 * 			"args": {
	 * 				"allowed_query_items": [ "full", "single" ],
	 * 				"languages": [ "it_IT" ],
	 * 				"path": "XXXXX"
	 * 			}
	 * 		}
 * 	} 
 * }
 * 
 *	<p>
 *	<b>Input Junction(s) :</b>
 *	<ul>
 *	<li>add_parameters</li>
 *	<p>
 *		This input can inject some parameters in the load api. <br>
 *		These parameters will override the ones specified in the api args of the component. <br>
 *	</p>
 *	<li>reset</li>
 *	<p>
 *		This input can reset the data_source component if you want a fresh reloading of data. <br>
 *	</p>
 *	</ul>
 *
 *	<p>
 *	<b>Output Junction(s) :</b>
 *	<ul>
 *	<li>reloaded</li>
 *	<li>loaded_first_time</li>
 *	<li>item</li>
 *	<li>selected_data</li>
 *	<li>error</li>
 *	<li>start_loading</li>
 *	<li>did_reload</li>
 *	<li>did_load_next</li>
 *	</ul>
 */
@Receptors ( { 
	// Each pair names an input junction and the private method of this class that handles it, for
	// example "data_source.reset" is handled by resetDS.
	@Receptor(value = { "data_source.add_parameters", "addParameters" }),
	@Receptor(value = { "data_source.select_data_from_button", "selectDataFromButton" }),
	@Receptor(value = { "data_source.reload", "reloadDS" }),
	@Receptor(value = { "data_source.ask_item_at", "askItemAt" }),
	@Receptor(value = { "data_source.item_at", "itemAt" }),
	@Receptor(value = { "data_source.selected_data_at_index", "selectDataAtIndex" }),
	@Receptor(value = { "data_source.reset", "resetDS" })
} )


@Signals ( { 
		// Each pair names an output junction and the name this class passes to fireSignal, for
		// example fireSignal("onDidReload", ...) emits "data_source.did_reload".
		@Signal(value = { "data_source.did_reload", "onDidReload" }),
		@Signal(value = { "data_source.did_load_next", "onDidLoadNext" }),
		@Signal(value = { "data_source.error", "onError" }),
		@Signal(value = { "data_source.start_loading", "onStartLoading" }),
		@Signal(value = { "data_source.loaded_first_time", "onLoadedFirstTime" }),
		@Signal(value = { "data_source.reloaded", "onReloaded" }),
		@Signal(value = { "data_source.reload_data", "onReloadData" }),
		@Signal(value = { "data_source.data", "onData" }),
		@Signal(value = { "data_source.added_parameters", "onParametersAdded" }),
		@Signal(value = { "data_source.item", "onItem" }),
		@Signal(value = { "data_source.selected_data", "onDataSelected" })
} )

public class MIADataSource extends MIABaseComponent implements
		HttpBackgroundThread.OnDownloadListener {

	// CONFIG
	private BasePolicy basePolicy;

	// Rebuilt from the component JSON on every fresh load by initConfiguration, so a policy URL
	// rewrite or a rebuilt parameter list only lasts until the next load.
	private MIADSConfigurationModel conf;

	// The HTTP task of the last load; getData starts no new request while its status is RUNNING.
	private HttpBackgroundThread thread;

	// DATA
	private JSONObject dataModel;
	// True until the first dispatched result is handled in onPostExecute, which clears it either
	// because args.auto_load is "false" or after firing onLoadedFirstTime once.
	private boolean auto_load = true;

	// Read once in onCreate from api.args.force_view_all and returned as-is to
	// "isForceViewAllEnabled" queries.
	private boolean force_view_all = false;

	// Pairs accumulated by addParameters and appended to every non-paged load until resetDS sets
	// it back to null; repeated calls append rather than replace.
	private ArrayList<NameValuePair> loadingPolicy = null;

	/** Initialisation functions */
	private void initConfiguration() {
		// Runs at the start of each load that is allowed to proceed, so parameter values and
		// headers are resolved again against the current state each time.
		this.conf = getDataSourceConfiguration(getActivity(), getComponent());
	}

	/* (non-Javadoc)
	* @see com.zentetix.miacore.components.base.MIABaseComponent#hasUI()
	*/
	@Override
	public boolean hasUI() {
		// No view is created for this component.
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The lock is reset here so a recreated component never starts out refusing load requests.
		super.onCreate(savedInstanceState);
		locked = false;

		// The instance is retained, so dataModel, loadingPolicy and the lock carry over when the
		// host activity is recreated.
		setRetainInstance(true);

		try {
			// The nested try blocks let a failure in the force_view_all parsing and a failure in
			// the caching setup each fall back on their own, without stopping componentIsReady.
			try {
				// True only when args.api.args has force_view_all with a non-null value that
				// parses as a float above zero: "1" gives true, "0" gives false, and "yes" throws
				// NumberFormatException and ends in the catch below. A missing args or api object
				// makes the chained calls throw a NullPointerException, which also ends in false.
				this.force_view_all = (getComponent().optJSONObject("args")
						.optJSONObject("api").optJSONObject("args")
						.has("force_view_all")) ? (getComponent()
						.optJSONObject("args").optJSONObject("api")
						.optJSONObject("args").opt("force_view_all") != null ? ((Float
						.parseFloat(getComponent().optJSONObject("args")
								.optJSONObject("api")
								.optJSONObject("args")
								.optString("force_view_all")) > 0) ? true
						: false)
						: false)
						: false;
			} catch (Exception e) {
				this.force_view_all = false;
			}
			try {
				// Only provider "httpReadOnly" creates a policy; any other provider, or a missing
				// caching.args (NullPointerException, caught below), leaves basePolicy null, and
				// then onError has no cache to fall back on.
				JSONObject caching = getComponent().optJSONObject("args")
						.optJSONObject("caching");
				if (caching != null) {
					String provider = caching.optString("provider");
					// The arrays default to empty so the policy always receives non-null arrays
					// when a key is absent.
					JSONArray allowed_query_items = new JSONArray();
					JSONArray languages = new JSONArray();
					JSONArray filters_on_fields = new JSONArray();
					if(caching.optJSONObject("args").optJSONArray("allowed_query_items")!=null){
						allowed_query_items = caching.optJSONObject("args").optJSONArray("allowed_query_items");
					}
					if(caching.optJSONObject("args").optJSONArray("languages")!=null){
						languages = caching.optJSONObject("args").optJSONArray("languages");
					}
					if(caching.optJSONObject("args").optJSONArray("filters_on_fields")!=null){
						filters_on_fields = caching.optJSONObject("args").optJSONArray("filters_on_fields");
					}
					String cache = caching.optJSONObject("args").optString("path");
					// optBoolean yields false when apply_filtering is missing or not a boolean.
					boolean apply_filtering = caching.optJSONObject("args").optBoolean("apply_filtering");
					if (provider.equalsIgnoreCase("httpReadOnly")) {
						this.basePolicy = new HttpReadOnlyPolicy(this.getContext(), 
								allowed_query_items, 
								languages,
								cache,
								apply_filtering,
								filters_on_fields);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reported ready whether or not the parsing above succeeded.
		componentIsReady();
	}

	// Builds a fresh configuration from args.api (method, end_point, args, path_params, headers)
	// plus args.static_data. Each lookup has its own try because a missing intermediate object
	// makes the chained optJSONObject calls throw a NullPointerException, and each value then
	// takes its own default.
	private MIADSConfigurationModel getDataSourceConfiguration(Activity activity,
			JSONObject dataSource) {
		MIADSConfigurationModel conf = new MIADSConfigurationModel();

		String method = "";
		try {
			// A missing args or api object leaves method as "", which later matches neither GET
			// nor GET_HTTPS in resolveBaseUrl.
			method = dataSource.optJSONObject("args").optJSONObject("api")
					.optString("method");
		} catch (Exception e) {
		}

		JSONObject args = null;
		try {
			// A missing args or api object gives an empty object here, while a missing api.args
			// gives null without an exception; both are skipped by the length check further down.
			args = dataSource.optJSONObject("args").optJSONObject("api")
					.optJSONObject("args");
		} catch (Exception e) {
			args = new JSONObject();
		}
		
		JSONObject path_params = null;
		try {
			path_params = dataSource.optJSONObject("args").optJSONObject("api")
					.optJSONObject("path_params");
		} catch (Exception e) {
			path_params = new JSONObject();
		}

		JSONObject static_data = null;
		try {
			static_data = dataSource.optJSONObject("args").optJSONObject(
					"static_data");
		} catch (Exception e) {
		}

		String endPoint = "";
		try {
			endPoint = dataSource.optJSONObject("args").optJSONObject("api")
					.optString("end_point");
		} catch (Exception e) {
		}

		JSONObject headers = null;
		try {
			headers = dataSource.optJSONObject("args").optJSONObject("api")
					.optJSONObject("headers");
		} catch (Exception e) {
			headers = new JSONObject();
		}

		conf.setConnectionType(method);
		conf.setDataType(MIADSConfigurationModel.DATA_TYPE_JSON);
		conf.setStatic_data(static_data);
		conf.setUid(dataSource.optString("uid"));
		// String.class makes JSONParser return the raw text, which AsyncDataDispatcher then turns
		// into a JSONObject itself.
		conf.setJson_type(String.class);

		// Each value that MIASquid.isSquid accepts is resolved in up to three steps. First
		// MIASquid.get on the activity; if that yields null or the unchanged text,
		// MIASquid.getContext on the activity; and if that still yields null, a squid, "null" or
		// "", MIASquid.getContext on the component container using the original text. A failure in
		// any step is logged and leaves the value from the last step that succeeded.
		if (args != null && args.length() > 0) {
			ArrayList<NameValuePair> post_params = new ArrayList<NameValuePair>();

			for (Iterator<String> iter = args.keys(); iter.hasNext();) {
				String par_key = iter.next();
				String par_value = args.optString(par_key);
				try {
					if (MIASquid.isSquid(par_value)) {
						par_value = MIASquid.get(activity, par_value);
						if (par_value == null || par_value.equalsIgnoreCase(args.optString(par_key))) {
							par_value = MIASquid.getContext(activity, par_value);
							if (par_value == null || 
									MIASquid.isSquid(par_value) ||
									par_value.equalsIgnoreCase("null") ||
									par_value.length() == 0 ) {
								par_value = MIASquid.getContext(this.getMiaBaseComponentContainer(), 
										args.optString(par_key));
							}								
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Booleans are normalised case-insensitively, so "TRUE" is sent as "1" and "false"
				// as "0".
				if (par_value!=null && par_value.equalsIgnoreCase("true")){
					par_value = "1";
				}
				else if(par_value!=null &&par_value.equalsIgnoreCase("false")){
					par_value = "0";
				}
				post_params.add(new BasicNameValuePair(par_key, par_value));
			}

			conf.setPost_params(post_params);
		}
		
		// Path parameters go through the same resolution and normalisation; resolvePathParams
		// later substitutes them into the {name} placeholders of the URL.
		if (path_params != null && path_params.length() > 0) {
			ArrayList<NameValuePair> path_params_list = new ArrayList<NameValuePair>();

			for (Iterator<String> iter = path_params.keys(); iter.hasNext();) {
				String par_key = iter.next();
				String par_value = path_params.optString(par_key);
				try {
					if (MIASquid.isSquid(par_value)) {
						par_value = MIASquid.get(activity, par_value);
						if (par_value == null || par_value.equalsIgnoreCase(path_params.optString(par_key))) {
							par_value = MIASquid.getContext(activity, par_value);
							if (par_value == null || 
									MIASquid.isSquid(par_value) ||
									par_value.equalsIgnoreCase("null") ||
									par_value.length() == 0 ) {
								par_value = MIASquid.getContext(this.getMiaBaseComponentContainer(), 
										path_params.optString(par_key));
							}								
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (par_value!=null && par_value.equalsIgnoreCase("true")){
					par_value = "1";
				}
				else if(par_value!=null &&par_value.equalsIgnoreCase("false")){
					par_value = "0";
				}
				path_params_list.add(new BasicNameValuePair(par_key, par_value));
			}

			conf.setPath_params(path_params_list);
		}

		// Header values are resolved the same way; because JSON object keys are unique, each
		// header name appears once in the map.
		if (headers != null && headers.length() > 0) {
			HashMap<String, String> headersMap = new HashMap<String, String>();

			for (Iterator<String> iter = headers.keys(); iter.hasNext();) {
				String par_key = iter.next();
				String par_value = headers.optString(par_key);
				try {
					if (MIASquid.isSquid(par_value)) {
						par_value = MIASquid.get(activity, par_value);
						if (par_value == null || par_value.equalsIgnoreCase(headers.optString(par_key))) {
							par_value = MIASquid.getContext(activity, par_value);
							if (par_value == null || 
									MIASquid.isSquid(par_value) ||
									par_value.equalsIgnoreCase("null") ||
									par_value.length() == 0 ) {
								par_value = MIASquid.getContext(this.getMiaBaseComponentContainer(), 
										headers.optString(par_key));
							}								
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					
				}
				if (par_value!=null && par_value.equalsIgnoreCase("true")){
					par_value = "1";
				}
				else if(par_value!=null &&par_value.equalsIgnoreCase("false")){
					par_value = "0";
				}
				headersMap.put(par_key, par_value);
			}

			conf.setHeaders(headersMap);
		}

		// set endpoint as universal url
		conf.addUrl(endPoint);

		return conf;
	}

	// Sends "getFilters" to every component targeting this uid and turns each JSONObject reply
	// into name/value pairs; other replies are ignored. A value that is an object with exactly one
	// key equal to the outer key is unwrapped, so {"city":{"city":"x"}} gives city=x, while
	// {"city":{"a":1}} gives city={"a":1}.
	private List<NameValuePair> getFilterParams(){
		List<NameValuePair> filterParams = new ArrayList<NameValuePair>();

		// request msg to dispatcher and then to all targeted components
		MessageModel getFilters = new MessageModel();
		getFilters.setTrigger_event("getFilters");
		@SuppressWarnings("unchecked")
		ArrayList<Object> set = (ArrayList<Object>) this.getDispatcher().dispatchMessageToAllTargeting(
				getComponent().optString("uid"), getFilters);
		if (set != null && set.size() > 0) {
			for (Object ret : set) {

				if (ret != null && ret instanceof JSONObject) {

					try {
						JSONObject filterSet = (JSONObject) ret;
						for (Iterator<String> iter = filterSet.keys(); iter.hasNext();) {
							final String key = iter.next();
							Object filterValue = filterSet.opt(key);
							Object val = null;
							if(filterValue !=null && filterValue instanceof JSONObject &&
									((JSONObject)filterValue).length() == 1 &&
									((JSONObject)filterValue).has(key)){
								val = ((JSONObject)filterValue).opt(key);
							}
							else {
								val = filterValue;
							}
							try {
								final Object o = val;
								// The value is converted with toString each time getValue is
								// called, so nested objects and arrays are sent as their JSON
								// text.
								NameValuePair nameValuePair = new NameValuePair() {

									@Override
									public String getValue() {
										return o.toString();
									}

									@Override
									public String getName() {
										return key;
									}
								};
								filterParams.add(nameValuePair);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		}
		return filterParams;
	}

	// Signals onLoadedFirstTime and onStartLoading on every call, then loads unless a request is
	// running. HTTP is used when the first URL is longer than one character or there is no static
	// data: end_point "" with static_data present dispatches the static object, while end_point ""
	// without static_data still takes the HTTP branch.
	private void getData(boolean next, List<NameValuePair> params) {

		fireSignal("onLoadedFirstTime", null);
		fireSignal("onStartLoading", null);
		try {
			// do not load again while thread is running
			if ((thread == null || thread.getStatus() != AsyncTask.Status.RUNNING) ) {
				initConfiguration();

				JSONObject object = new JSONObject();
				try {
					object.put("loading", "loading");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				if (( (conf.getUrls() != null) && 
						(conf.getUrls().size() != 0) && 
						(conf.getUrls().get(0).length() > 1)) ||
						(conf.getStatic_data() == null) ) {
					// A paged load uses dataModel's "next" value verbatim, without query or path
					// parameters; the "next" tag makes AsyncDataDispatcher append the page instead
					// of replacing the model.
					if (next) {
						// the next page url comes from the last loaded data
						thread = new HttpBackgroundThread(getActivity(),
								dataModel.optString("next"), this);
						thread.setTag("next");
					} else {
						// Caller pairs come first and loadingPolicy pairs last.
						// parseParamsFromPostToGet keys every pair by name in a JSONObject, so a
						// later pair with the same name wins: loadingPolicy overrides filter
						// pairs, and both override the configured args.
						ArrayList<NameValuePair> mergedParams = new ArrayList<NameValuePair>();
						if(params!=null && params.size()> 0){
							mergedParams.addAll(params);
						}
						if(loadingPolicy!=null && loadingPolicy.size()>0){
							mergedParams.addAll(loadingPolicy);
						}
						String url = resolveBaseUrl(false, mergedParams);
						// path params are intended to be tought as path argument of the url, not HTTP
						url = resolvePathParams(conf.getPath_params(), url);
						thread = new HttpBackgroundThread(getActivity(), url, this);
						thread.setTag(conf.getTag());
						// For GET, when args were configured, this is the same list
						// parseParamsFromPostToGet rebuilt, so it also holds the merged pairs plus
						// platform and ccode.
						thread.setPostParams(conf.getPost_params());

					}
					// making http request (if available)
					if (Utils.haveNetConnection(getActivity())) {

						thread.setCls(conf.getJson_type());
						thread.setReq_mode(conf.getConnectionType());
						thread.setResp_type(conf.getDataType());
						thread.setShowDialog(conf.isLoading_dialog_visible());
						thread.setHeaders(conf.getHeaders());
						
						// override headers from the policy only if a policy is set
						if (conf.getPolicy() != null){
							thread.setHeaders(conf.getPolicy().getHttpHeaders());
						}

						if (thread.getUrls() != null && thread.getUrls().size() > 0) {
							thread.run();
						} else {
							onError(new ResponseObject(null, null, new HttpCode(
									HttpCode.Code.HTTP_NOT_CONNECTED)),
									conf.getJson_type(), thread.getUrls().get(0));
						}
						
					} else {
						onError(new ResponseObject(null, null, new HttpCode(
								HttpCode.Code.HTTP_NOT_CONNECTED)),
								conf.getJson_type(), thread.getUrls().get(0));
					}

				} else {
					// The static path starts no download, so no callback would release the lock;
					// it is released here.
					locked = false;
					try {
						dispatchData(conf.getStatic_data(), JSONObject.class, null, false, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} else {
				// A request is already in flight, so this call loads nothing and only drops the
				// lock.
				locked = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure releases the lock so later load requests are not refused forever.
			locked = false;
		}
	}

	// extract from configuration the URL that will be loaded
	private String resolveBaseUrl(boolean next, List<NameValuePair> params) {
		String url = null;
		if (!((conf.getUrls() != null) && (conf.getUrls().size() != 0) && (conf
				.getUrls().get(0).length() != 0))
				&& conf.getStatic_data() != null) {
			return null;
		}

		// if there's a policy set on this DS
		MIADataSourceLoadBasePolicy policy = conf.getPolicy();
		// Probing with "" tells whether the policy rewrites URLs at all; when it does, the
		// rewritten URL replaces the configured one in conf.
		if(policy !=null && policy.ovverrideUrl("") != null) {
			String oldUrl = conf.getUrls().get(0);
			ArrayList<String> ovverridedUrls = new ArrayList<String>();
			String ovveridedUrl = policy.ovverrideUrl(oldUrl);
			ovverridedUrls.add(ovveridedUrl);
			conf.setUrls(ovverridedUrls);
		}
		if (policy!=null){
			conf.setConnectionType(policy.ovverrideConnectionType(conf.getConnectionType()));
		}

		// extract base url
		ArrayList<String> urls = conf.getUrls();
		if (urls != null && urls.size() > 0) {
			url = urls.get(0);
			// append all the strings in a row
			if (!next) {
				// Other methods keep the bare URL; their parameters travel as post parameters on
				// the thread instead.
				if (conf.getConnectionType().compareToIgnoreCase("GET") == 0 ||
						conf.getConnectionType().compareToIgnoreCase("GET_HTTPS") == 0) {
					url = urls.get(0) + parseParamsFromPostToGet(urls.get(0)!= null ? urls.get(0) : "", conf,
							getActivity(), params);
				} 

			} else {
				String nextUrl = null;
				if(dataModel!=null){
					nextUrl = dataModel.optString("next");
				}
				if (nextUrl == null || 
						nextUrl.length() == 0 ||
						nextUrl.compareToIgnoreCase("EOF")==0) {
					url = null;
				}
				if (conf.getConnectionType().compareToIgnoreCase("GET") == 0 ||
						conf.getConnectionType().compareToIgnoreCase("GET_HTTPS") == 0) {
					
					if(nextUrl!=null && nextUrl.startsWith("http:")){
						url = nextUrl + parseParamsFromPostToGet(nextUrl, conf, getActivity(), params);
						if (policy!=null){
							url = policy.ovverrideUrl(url);
						}
					}
					
				}
			}
		}
		return url;
	}

	/**
	 * Resolve path placeholders in URL.
	 * Path placeholder are all in the form {keyName}.
	 */
	private String resolvePathParams(ArrayList<NameValuePair> path_params, String url){
		// rare case in which url was not set
		if (url == null) {
			return null;
		}
		if (path_params == null || path_params.size() == 0)
			return url;
		String resolved = url;
		
		// clear those {}
		url = url.replace("{}", "");
		
		// Splitting on "{" and then on "}" isolates each placeholder name; text outside braces
		// yields tokens without "}" and is passed over.
		StringTokenizer outer = new StringTokenizer(url, "{");

		while(outer.hasMoreTokens()){
			String occurrence = null;
			String token = outer.nextToken();
			if(token!=null && token.contains("}")){
				StringTokenizer inner = new StringTokenizer(token, "}");
				if(inner.hasMoreTokens()){
					occurrence = inner.nextToken();
					// occurrence is now the name associated to the path parameter
				}
				String sequence = "{"+occurrence+"}";
				for (int i = 0; i < path_params.size(); i++) {
					if(occurrence!=null && occurrence.equalsIgnoreCase(path_params.get(i).getName())){
						resolved = resolved.replace(sequence, path_params.get(i).getValue());
					}
				}
			}
		}
		return resolved;
	}

	private String parseParamsFromPostToGet(String current_url, MIADSConfigurationModel conf, Activity activity, List<NameValuePair> params) {

		String ret = "";

		JSONObject pars = new JSONObject();

		List<NameValuePair> get_params = conf.getPost_params();

		// in GET, params are setted before the doPost is initiated. <- so in
		// post_params, you can find all params
		if (get_params == null) {
			get_params = new ArrayList<NameValuePair>(1);
		}

		for (NameValuePair nameValuePair : get_params) {
			try {
				pars.put(nameValuePair.getName(), nameValuePair);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if(params!=null && params.size() >0){
			for (NameValuePair nameValuePair : params) {
				try {
					pars.put(nameValuePair.getName(), nameValuePair);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// normalizing data to not duplicate them
		if (pars.length() > 0) {
			// When there were pairs, the list, which is conf's own post parameter list when args
			// were configured, is emptied and refilled with one pair per name.
			get_params.clear();
			for (Iterator<String> iter = pars.keys(); iter.hasNext();) {
				String key = iter.next();
				NameValuePair val = (NameValuePair) pars.opt(key);
				get_params.add(val);
			}
		}
		
		get_params.add(new BasicNameValuePair("platform", "android"));
		get_params.add(new BasicNameValuePair("ccode", LocaleUtils.getInstance().getLocale(activity).getLanguage()));

		if (get_params.size() > 0) {

			if(!current_url.contains("?")){
				ret += "?";
			}
			int addedCorrectly = 0;
			for (int i = 0; i < get_params.size(); i++) {
				NameValuePair par = get_params.get(i);
				// A pair with a null or empty raw value is dropped entirely, before any
				// resolution.
				if (par.getValue() == null || par.getValue().length() <= 0) {
					continue;
				}
				String par_key = par.getName();
				String par_value = par.getValue();
				// if par_value refers to a squid we extract its clear value
				if (MIASquid.isSquid(par_value)) {
					par_value = MIASquid.get(activity, par_value);
					if (par_value == null || par_value.equalsIgnoreCase(par.getValue())) {
						par_value = MIASquid.getContext(activity, par_value);
						if (par_value == null || 
								MIASquid.isSquid(par_value) ||
								par_value.equalsIgnoreCase("null") ||
								par_value.length() == 0 ) {
							par_value = MIASquid.getContext(this.getMiaBaseComponentContainer(), 
									par.getValue());
						}								
					}
				}
				// in case that does not have a value, we leave it blank
				if (par_value == null || 
						MIASquid.isSquid(par_value) ||
						par_value.equalsIgnoreCase("null") ||
						par_value.length() == 0 ) {
					// A value that cannot be resolved is still sent as an empty "key=" pair.
					par_value = "";
				}
				if (par_value!=null && par_value.equalsIgnoreCase("true")){
					par_value = "1";
				}
				else if(par_value!=null &&par_value.equalsIgnoreCase("false")){
					par_value = "0";
				}
				if(!current_url.contains(par_key)){
					if (addedCorrectly > 0) {
						ret += "&";
					} else if (!ret.endsWith("?") &&
							!ret.endsWith("&")) {
						ret += "&";
					}
					ret += par_key + "=" + Uri.encode(par_value.trim());
					addedCorrectly++;
				}

			}
		}
		return ret;
	}

	// LISTENERS
	private boolean locked = false;
	// Image downloads only release the lock and log; no data is dispatched.
	@Override
	public void onImageDownloadComplete(ResponseObject responseObject, int array_size,
			int actual_pos, Class<?> cls, String url, String tag) {
		locked = false;
		printWithMethodName(responseObject, "onImageDownloadComplete : tag : "+tag);

	}

	// Reads the whole response into memory, dispatches it, then stores the same bytes in the cache
	// policy keyed by the request URL. If reading or starting the dispatch throws, the request is
	// treated as failed and onError may serve the cached copy.
	@Override
	public void onJSONDownloadListener(ResponseObject responseObject, Class<?> cls,
			String url, String tag) {
		locked = false;
		printWithMethodName(responseObject, "onJSONDownloadListener : tag : "+tag);
		
		try {
			byte[] bytes = Utils.wrapToByteArray(responseObject.getInputStream());
			dispatchData(bytes, cls, tag, false, url);
			if (this.basePolicy!=null)
				this.basePolicy.write(bytes, url);
		} catch (Exception e) {
			e.printStackTrace();
			onError(responseObject, cls, url);
		}
	}
	
	// Releases the lock, then asks the cache policy for data stored under url and dispatches it
	// flagged as cached. Without a policy, or when the read throws, the error is broadcast.
	@Override
	public void onError(final ResponseObject responseObject, final Class<?> cls,
			final String url) {
		
		locked = false;
		printWithMethodName(responseObject, "onError : tag : "+null);
		
		// first of all try to extract data from the cache policy
		try{
			// if I have a cache policy I use it
			if(this.basePolicy != null){
				this.basePolicy.read(url, 
				new BasePolicyCallbacks.Reader(){

					@Override
					public void onDataReaded(byte[] data) {
						
						try {
							// Passing true here means a null cache result goes to dispatchError
							// instead of coming back into onError.
							dispatchData(data, cls, null, true, url);
						} catch (Exception e) {
							e.printStackTrace();
							dispatchError(responseObject);
						}
					}
					
				});
			 }
			else // go throw the exception
				throw new Exception();
		}
		catch (Exception e){
			e.printStackTrace();
			dispatchError(responseObject);
		}
	}

	// The most recent dispatcher; a running one is cancelled when newer data arrives.
	private AsyncDataDispatcher asyncDataDispatcher = null;

	// Parses a downloaded or static payload in the background and updates the outer dataModel
	// field, then on the main thread broadcasts the model and fires the load signals.
	private class AsyncDataDispatcher extends AsyncTask<Void, Void, JSONObject> {

		private Object object;

		private String tag;
		/**
		 * Set in doInBackground and read in onPostExecute to decide whether onDidLoadNext fires
		 * and which flag "dataChanged" carries.
		 */
		private boolean next;

		private Class<?> cls;
		
		/**
		 * Only cached results are searched locally; url is kept so its "q" parameter can drive
		 * that search.
		 */
		private boolean retrievedFromCache;
		private String url;

		AsyncDataDispatcher(Object object, Class<?> cls, String tag, boolean retrievedFromCache, String url) {
			super();
			this.object = object;
			this.cls = cls;
			this.tag = tag;
			this.retrievedFromCache = retrievedFromCache;
			this.url = url;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Making sure a "data" array exists lets the paged branch of doInBackground append
			// without a null check.
			if (dataModel == null) {
				dataModel = new JSONObject();
			}
			if (dataModel.optJSONArray("data") == null) {
				try {
					dataModel.put("data", new JSONArray());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			
			if (Debug.isDebuggerConnected()) Debug.waitForDebugger();

			if (object instanceof byte[]) {
				// GET JSON FROM SERVER
				ByteArrayInputStream inputStream = new ByteArrayInputStream((byte[]) object);
				// With cls set to String.class the parser returns the raw text; any other result
				// makes the model an empty object further down.
				Object parsed = JSONParser.getInstance().parse(inputStream, cls);

				if (parsed instanceof String ) {
					final String data_s = (String) parsed;
					try {
						JSONObject data = new JSONObject(data_s);
						// A "next" page appends its items and replaces the cursor, so 20 held
						// items plus a page of 10 gives 30; any other response replaces the whole
						// model.
						if (tag != null && tag.equalsIgnoreCase("next")) {
							JSONArray toAdd = data.optJSONArray("data");
							if (toAdd != null) {
								for (int i = 0; i < toAdd.length(); i++) {
									dataModel.optJSONArray("data").put(
											toAdd.opt(i));
								}
							}
							try {
								dataModel.put("next", data.optString("next"));
							} catch (JSONException e1) {
								dataModel.remove("next");
							}
						} else {
							dataModel = data;
						}
					} catch (JSONException e) {
						// Text that is not valid JSON is handed to the load policy, if one is set,
						// to convert; its result follows the same append-or-replace rule, and in
						// the paged case the cursor only advances when the page has a "data"
						// array.
						e.printStackTrace();
						if (conf.getPolicy() != null) {
							MIADataSourceLoadBasePolicy policy = conf.getPolicy();

							JSONObject policyData = policy.getData(getContext(),
									data_s);
							if (policyData != null) {
								if (tag != null && tag.compareToIgnoreCase("next") == 0){
									JSONArray toAdd = policyData
											.optJSONArray("data");
									if (toAdd != null) {
										for (int i = 0; i < toAdd.length(); i++) {
											dataModel.optJSONArray("data").put(
													toAdd.opt(i));
										}
										
										if (Debug.isDebuggerConnected()) Debug.waitForDebugger();
										
										try {
											dataModel.put("next",
													policyData.optString("next"));
										} catch (JSONException e1) {
											e1.printStackTrace();
										}
										
									}
								} else {
									dataModel = policyData;
								}
							}
						}
					}

					// STORING JSON SETTINGS INTO APP PREFERENCE
					if (dataModel != null && dataModel.optJSONObject("settings") != null
							&& dataModel.optJSONObject("settings").has("detail_settings")) {
						AppPreference.getInstance(getContext()).putString("last_settings_json", data_s);
					}
					
					// If this dataSource is searchable (has parameters) and the 
					// data are loaded from cache, I come here and filter them depending 
					// on the configured filter fields
					HashMap<String, String> parameters = Utils.deserializeUrl(this.url);
					boolean retrievedFromSearch = (parameters == null || parameters.containsKey("q") == false) ? false : true;
					if(this.retrievedFromCache && retrievedFromSearch && 
							basePolicy.isFilteringActive() && 
							basePolicy.getFiltersOnFields() != null &&
							basePolicy.getFiltersOnFields().length() > 0 &&
							dataModel != null && 
							dataModel.optJSONArray("data") != null &&
							dataModel.optJSONArray("data").length() > 0){
						this.value = Uri.decode(parameters.get("q"));
						
						// if value is not the empty string
						if(!this.value.equalsIgnoreCase("")){
							// Walking backwards keeps the indices of unvisited items stable while
							// items are removed. An item that is not an object throws inside the
							// try and is kept. With q "ro" and fields ["title"], {"title":"Rome"}
							// is kept and {"title":"Paris"} removed.
							for (int i = dataModel.optJSONArray("data").length() - 1; i >= 0 ; i--) {
								try {
									HashMap<String, Object> map = new HashMap<String, Object>();
									for (Iterator<String> iter = dataModel.optJSONArray("data").optJSONObject(i).keys(); iter.hasNext();) {
										String key = iter.next();
										Object val = dataModel.optJSONArray("data").optJSONObject(i).opt(key);
							           map.put(key, val);
									}
									if(!allowed.evaluate(map)){
										dataModel.put("data", JSONUtils.removeFromJSONArray(dataModel.optJSONArray("data"), i));
									}
								} catch (Exception e) {
								}
							}
						}

					}
					
					// Cached pages are reported as plain reloads; only a live "next" page counts
					// as a paged load.
					next = (this.tag instanceof String) && this.tag.equalsIgnoreCase("next") && !this.retrievedFromCache? true : false;

				} else {
					dataModel = new JSONObject();
					next = false;
				}

			} else if (object instanceof JSONObject) {
				dataModel = (JSONObject) object;
				next = false;
			}
			return dataModel;

		}
		
		/**
		 * True when the item's keys include at least one configured filter field.
		 */
		private final Predicate<Collection<String>> including = new Predicate<Collection<String>>() {

			@Override
			public boolean evaluate(Collection<String> keys) {
				Collection<String> filterFields = new ArrayList<String>();
				for (int i = 0; i < basePolicy.getFiltersOnFields().length(); i++) {
					filterFields.add(basePolicy.getFiltersOnFields().optString(i));
				}
				return CollectionUtils.containsAny(keys, filterFields); 
			}
		};
		
		/**
		 * Only String values can match, so numeric or nested fields never pass the search.
		 */
		private final Predicate<Object> existing = new Predicate<Object>() {
			@Override
			public boolean evaluate(Object object) {
				return (object != null && object instanceof String);
			}
		};

		private String value;
		
		/**
		 * Case-insensitive substring test against the decoded q value set in doInBackground.
		 */
		private final Predicate<String> containing = new Predicate<String>() {
			@Override
			public boolean evaluate(String string) {
				return string.toLowerCase().contains(value.toLowerCase());
			}
		};

		/**
		 * Keeps an item only when some filter field holds a String containing the search value;
		 * items lacking every filter field are removed.
		 */
		private final Predicate<HashMap<String, Object>> allowed = new Predicate<HashMap<String, Object>>() {
			@Override
			public boolean evaluate(HashMap<String, Object> map) {
				if (including.evaluate(map.keySet())) {
					Collection<String> filterFields = new ArrayList<String>();
					for (int i = 0; i < basePolicy.getFiltersOnFields().length(); i++) {
						filterFields.add(basePolicy.getFiltersOnFields().optString(i));
					}
					for(String filter : filterFields) {
						if(existing.evaluate(map.get(filter)) && 
								containing.evaluate(map.get(filter).toString())) {
							// When a field passes the filter we allow to show it
							return true;
						}
					}
					// When the data does not pass the filter we deny the show of the data
					return false;
				}
				else{
					// When the data has none of the filtered fields we deny it too
					return false;
				}
			}
		};

		/**
		 * Runs on the main thread and only for a dispatcher that was not cancelled, although a
		 * cancelled one may already have changed dataModel. Every completed dispatch broadcasts
		 * "dataChanged" with the model and the next flag, then fires onDidReload and onReloaded.
		 */
		@Override
		protected void onPostExecute(JSONObject dataModel) {
			super.onPostExecute(dataModel);

			JSONObject object = new JSONObject();
			try {
				object.put("dismiss", "dismiss");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			MessageModel dataChanged = new MessageModel(dataModel, next,
					"dataChanged");
			getDispatcher().dispatchMessageToAllTargeting(
					getComponent().optString("uid"), dataChanged);
			Logger.onChannel(Channel.DEBUG, "#REC : dataRequested END");

			// args.auto_load set to "false" suppresses the first-load signal here; either way
			// auto_load is false afterwards, so this block fires onLoadedFirstTime at most once
			// per instance.
			if (auto_load && 
					getComponent() != null && 
					getComponent().has("args")&&
					getComponent().optJSONObject("args")!=null &&
					getComponent().optJSONObject("args").has("auto_load") &&
					getComponent().optJSONObject("args").optString("auto_load")!=null&&
					getComponent().optJSONObject("args").optString("auto_load").equalsIgnoreCase("false")
					) {
				auto_load = false;
			}
			if (auto_load) {
				auto_load = false;
				fireSignal("onLoadedFirstTime", null);
			}
			if (next) {
				fireSignal("onDidLoadNext", dataModel);
			}
			fireSignal("onDidReload", dataModel);
			fireSignal("onReloaded", null);
		}
	}

	
	// A null payload from a live request goes through onError so the cache can still answer, while
	// a null payload from the cache ends in dispatchError, which prevents a loop. Otherwise a
	// running dispatcher is cancelled and a new one started, so the newest payload is the one
	// delivered.
	private void dispatchData(Object object, Class<?> cls, String tag, boolean retrievedFromCache, String url) throws Exception{
		if(object == null){
			if(!retrievedFromCache){
				onError(new ResponseObject(null, null, new HttpCode(
						HttpCode.Code.HTTP_NOT_CONNECTED)),
						cls, url);
			} else {
				dispatchError(new ResponseObject(null, null, new HttpCode(
						HttpCode.Code.HTTP_NOT_CONNECTED)));
			}
			return;
		}
		// Only one dispatcher runs at a time. If one is running, it is cancelled and this (newer)
		// data is dispatched instead.
		if (asyncDataDispatcher != null &&
				asyncDataDispatcher.getStatus() == AsyncTask.Status.RUNNING) {
			asyncDataDispatcher.cancel(true);
		}
		asyncDataDispatcher = new AsyncDataDispatcher(object, 
				cls, 
				tag,
				retrievedFromCache,
				url);
		asyncDataDispatcher.execute();
	}

	// Sends "errorCodeReceived" carrying the response to every targeting component, then fires the
	// onError signal.
	private void dispatchError(ResponseObject responseObject) {
		JSONObject object = new JSONObject();
		try {
			object.put("dismiss", "dismiss");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// error management
		MessageModel errorCodeReceived = new MessageModel();
		errorCodeReceived.setTrigger_event("errorCodeReceived");
		errorCodeReceived.setExtra_info(responseObject);

		getDispatcher().dispatchMessageToAllTargeting(
				getComponent().optString("uid"),
				errorCodeReceived);
		fireSignal("onError", null);
	}

	// Logs lines such as "# MIADataSource.onError : tag : null : HttpCode.Code.NULL" when no HTTP
	// code is present.
	private void printWithMethodName(ResponseObject responseObject, String methodName) {
		Logger.onChannel(Channel.DEBUG, 
				"# MIADataSource." + (methodName != null ? methodName : "<no-method>") + " : " + 
				((responseObject != null && responseObject.getHttpCode() != null) ? responseObject.getHttpCode().toString() : "HttpCode.Code.NULL"));
	}

	// Becoming the active page requests a fresh, not paged, load by sending "dataRequested" with
	// extra info "false".
	@Override
	public void onActiveFromPager() {
		super.onActiveFromPager();

		MessageModel dataRequested = new MessageModel();
		dataRequested.setTrigger_event("dataRequested");
		dataRequested.setExtra_info(Boolean.toString(false));
		try {
			getDispatcher().dispatchMessage(onUidRequested(), dataRequested);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Routes messages by trigger event. It returns true when a load was started, null when the
	// lock refused one or the event is otherwise handled, and the force_view_all flag for
	// "isForceViewAllEnabled". A message that is not a MessageModel is replaced by an empty one.
	@Override
	public Object onMessageReceived(String componentId, String componentName,
			Object message) {

		Object ret = null;
		MessageModel request = new MessageModel();
		if (message instanceof MessageModel) {
			request = (MessageModel) message;
		}
		String trigger_event = request.getTrigger_event();
		// locked blocks a second load request until a download or error callback, or a load that
		// starts no request, clears it. While
		// locked, this returns null instead of true, so the caller can tell the request was
		// dropped.
		if (trigger_event.equalsIgnoreCase("dataRequested") || trigger_event.equalsIgnoreCase("getValue")) {
			if (this.locked){
				return null;
			}
			this.locked = true;
			boolean next = false;
			try {
				// Extra info whose text is "true" in any case requests the next page; anything
				// else, or a null extra that throws here, means a fresh load.
				next = Boolean.valueOf(request.getExtra_info().toString());
			} catch (Exception e) {
			}
			Logger.onChannel(Channel.DEBUG, "#REC : dataRequested START, next ? "
					+ next);
			String messageString = null;
			if (request.getMessage() != null) {
				messageString = request.getMessage().toString();
			}
			// A paged request whose message is null, empty or "EOF" is turned into a fresh load;
			// the page URL itself comes from dataModel, not from the message.
			if(next && (messageString==null ||
					messageString.equalsIgnoreCase("") ||
					messageString.equalsIgnoreCase("EOF"))) {
				// whoops we added the last page
				next = false;
			}
			// Filter pairs are collected anew for every request, so they reflect the current state
			// of the targeting components.
			getData(next, getFilterParams());
			ret = true;
		} else if (trigger_event.equalsIgnoreCase("dispatch_segue")) {
			// The request is forwarded unchanged, then the item at the Integer in extra info is
			// signalled; a non-Integer or a missing model is ignored silently.
			getDispatcher().dispatchMessageToAllTargeting(onUidRequested(),
					request);
			try {
				int position = (Integer) request.getExtra_info();
				fireSignal("onDataSelected", dataModel.optJSONArray("data")
						.optJSONObject(position));
			} catch (Exception e1) {
			}
		} else if (trigger_event.equalsIgnoreCase("dispatch_category")) {
			// The request is forwarded under the event name "dataSourceSelectedData".
			request.setTrigger_event("dataSourceSelectedData");
			getDispatcher().dispatchMessageToAllTargeting(onUidRequested(),
					request);
		} else if (trigger_event.equalsIgnoreCase("filterDataWithArgs")) {
			// Loads like "dataRequested" but neither checks nor sets the lock, and appends the
			// message's pairs after the filter pairs. loadingPolicy pairs still come last and
			// override both.
			boolean next = false;
			try {
				next = Boolean.valueOf(request.getExtra_info().toString());
			} catch (Exception e) {
				next = false;
			}
			List<NameValuePair> params = getFilterParams();
			if(request.getMessage()!=null && request.getMessage() instanceof ArrayList){
				ArrayList<BasicNameValuePair> filterParams = (ArrayList<BasicNameValuePair>) request.getMessage();
				params.addAll(filterParams);
			}
			
			String messageString = null;
			if (request.getMessage() != null) {
				// An ArrayList message gives its list text here, never null, empty or "EOF", so a
				// paged request is kept as paged.
				messageString = request.getMessage().toString();
			}
			if(next && (messageString==null ||
					messageString.equalsIgnoreCase("") ||
					messageString.equalsIgnoreCase("EOF"))) {
				// whoops we added the last page
				next = false;
			}
			getData(next, params);
			ret = true;
		} else if(trigger_event.equalsIgnoreCase("isForceViewAllEnabled")){
			// tells the asking targets whether force_view_all is enabled
			return this.force_view_all;
		} else {
			// A "reloadData" message with a JSONObject in extra info is rebroadcast as
			// "dataChanged" without being stored in dataModel; its next flag is true only when the
			// object's "next" is the text "false".
			String messageString = Utils.parseObjectToString(request
					.getMessage());
			Object extraInfo = request.getExtra_info();
			if (messageString.compareToIgnoreCase("reloadData") == 0
					&& (extraInfo instanceof JSONObject)) {
				JSONObject dm = (JSONObject) extraInfo; 
				MessageModel dataChanged = new MessageModel(dm, dm.optString("next").equalsIgnoreCase("false") ? true : false, "dataChanged");
				getDispatcher().dispatchMessageToAllTargeting(
						getComponent().optString("uid"), dataChanged);
			}
		}

		return ret;
	}

	// No work is needed once the other components are ready.
	@Override
	public void onComponentsReady() {
	}

	/* (non-Javadoc)
	* @see com.zentetix.miacore.components.base.MIABaseComponent#shouldDisableJunctions()
	*/
	@Override
	public boolean shouldDisableJunctions() {
		// Junctions stay enabled so the receptors and signals above remain active.
		return false;
	}

	/**
	 * loading policies is json like { "param1" : "value1" , "param2" : "value2"
	 * , "param3" : "value3" }
	 * 
	 * @param object
	 */
	private void addParameters(Object object) {
		// Each value is stored as its text and an absent value as "". Because pairs append,
		// {"page":2} then {"page":3} leaves both in the list, and page=3 is sent since later pairs
		// win in parseParamsFromPostToGet. The signal fires even when nothing was added.
		if (object != null && object instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) object;
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			for (Iterator<String> iter = jsonObject.keys(); iter.hasNext();) {
				String key = iter.next();
				Object val = jsonObject.opt(key);
				params.add(new BasicNameValuePair(key,
						val != null ? val.toString() : ""));
			}
			if (loadingPolicy == null) {
				loadingPolicy = new ArrayList<NameValuePair>();
			}
			loadingPolicy.addAll(params);
		}
		fireSignal("onParametersAdded", null);
	}

	/**
	 * input is json {indexPath : n}
	 * 
	 * @param object
	 */
	private void selectDataFromButton(Object object) {
		if (object != null && object instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) object;
			// optString returns "" rather than null for a missing key, so parsing decides: an
			// unparsable index stays at Integer.MAX_VALUE, fails the length check, and nothing is
			// fired.
			if (jsonObject.optString("indexPath") != null) {
				int index = Integer.MAX_VALUE;
				try {
					index = Integer.parseInt(jsonObject.optString("indexPath"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (dataModel != null && dataModel.optJSONArray("data") != null
						&& dataModel.optJSONArray("data").length() > index) {
					fireSignal("onDataSelected", dataModel.optJSONArray("data")
							.optJSONObject(index));
				}
			}
		}
	}

	// Public entry point for a reload started from outside the junction system.
	public void reloadDSExternally() {
		this.reloadDS(null);
	}

	// Always a fresh load with current filter pairs; it neither checks nor sets the lock.
	private void reloadDS(Object object) {
		fireSignal("onReloadData", null);
		getData(false, this.getFilterParams());
	}

	// An index that cannot be parsed ends the call; for "3" the item is signalled on onData only
	// when the array holds at least four entries.
	private void askItemAt(Object object) {
		if (object != null) {
			int index = 0;
			try {
				index = Integer.parseInt((object + ""));
			} catch (Exception e) {
				return;
			}

			if (dataModel != null && dataModel.optJSONArray("data") != null
					&& dataModel.optJSONArray("data").length() > index) {
				fireSignal("onData", dataModel.optJSONArray("data")
						.optJSONObject(index));
			}
		}
	}

	// Same lookup as askItemAt but signals onItem, and an unparsable index falls back to
	// Integer.MAX_VALUE so nothing fires.
	private void itemAt(Object object) {
		if (object != null) {
			int index = Integer.MAX_VALUE;
			try {
				index = Integer.parseInt((object + ""));
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (dataModel != null && dataModel.optJSONArray("data") != null
					&& dataModel.optJSONArray("data").length() > index) {
				fireSignal("onItem", dataModel.optJSONArray("data")
						.optJSONObject(index));
			}
		}
	}

	// Same lookup as itemAt but signals onDataSelected.
	private void selectDataAtIndex(Object object) {
		if (object != null) {
			int index = Integer.MAX_VALUE;
			try {
				index = Integer.parseInt((object + ""));
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (dataModel != null && dataModel.optJSONArray("data") != null
					&& dataModel.optJSONArray("data").length() > index) {
				fireSignal("onDataSelected", dataModel.optJSONArray("data")
						.optJSONObject(index));
			}
		}
	}

	// Only the injected parameters are dropped; dataModel is kept until the next load replaces it.
	private void resetDS(Object object) {
		if (this.loadingPolicy != null) {
			this.loadingPolicy.clear();
			this.loadingPolicy = null;
		}
	}

}
