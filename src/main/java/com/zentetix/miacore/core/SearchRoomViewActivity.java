/*
 * Lets the user pick a city from a list fetched from a remote service and returns the choice to
 * the activity that started it. onCreate sends a POST carrying the user id and the method name
 * getCities on a new thread. HttpBackgroundThread reports back through onJSONDownloadListener or
 * onError, which fill items and install the list adapter on the UI thread. Tapping a row returns
 * that row's "title" with result code 100 and closes the activity.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SearchRoomViewActivity extends ZenteTixActivity  implements  HttpBackgroundThread.OnDownloadListener
{

	private LayoutInflater inflater;
	private ArrayList<LinkedTreeMap<String,Object>> items;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.searchroomlayout, R.id.container);
		mListView=(ListView)findViewById(R.id.room_lists);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) 
			{
				// position indexes items, the same list the current adapter was built from.
				String title = (String)items.get(position).get("title");
				Intent data = new Intent();
				data.putExtra("title",title);
				data.putExtra("isChild", true);
				// Result code 100 is what SearchRoomActivity.onActivityResult checks before
				// reading "title".
				setResult(100, data);
				finish();
			}
			
		});
		String url = "https://api.builder.example/v2/bbliverate/";
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		HttpBackgroundThread http = new HttpBackgroundThread(activity, url, this);
		http.setReq_mode("POST");
		http.setResp_type(HttpBackgroundThread.RESP_TYPE_STRING);
		http.setCls(HashMap.class);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("userid", getResources().getString(R.string.user_id)));
		nameValuePairs.add(new BasicNameValuePair("method", "getCities"));
		http.setPostParams(nameValuePairs);
		// The request runs off the main thread; its results arrive only through the listener
		// methods below.
		new Thread(http).start();
		
	}


	@Override
	public void onCreateContentView() {
		
	}


	@SuppressWarnings("unchecked")
	@Override
	public void onJSONDownloadListener(ResponseObject responseObject, Class<?> cls,
			String url, String tag) {
		//inizializzo il JSON Parser
						JSONParser jsonParser = JSONParser.getInstance();		
						//tento il parsing
						Object obj = jsonParser.parse(responseObject.getInputStream(),cls);						
						// The "data" entry is read as a list of maps, each needing a "title" key
						// for the row tap; a parse result that is not a map yields an empty list.
						if(obj instanceof HashMap<?, ?>)
						{
							HashMap<String, Object> map = (HashMap<String, Object>) obj;
							items = (ArrayList<LinkedTreeMap<String, Object>>)map.get("data");
						}
						else
						{
							items = new ArrayList<LinkedTreeMap<String, Object>>();
						}
						
						
						
						// Android views may only be changed on the UI thread, so the adapter is
						// set there, and the progress dialog is hidden in the same step.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() 
							{
								SearchRoomViewAdapterActivity adapter = new SearchRoomViewAdapterActivity(items, inflater);
								mListView.setAdapter(adapter);
								hideProgressDialog();
								adapter.notifyDataSetChanged();
							}
						});
	}


	@Override
	public void onImageDownloadComplete(ResponseObject responseObject, int array_size,
			int actual_pos, Class<?> cls, String url, String tag) {
		
		
	}


	@Override
	public void onError(ResponseObject responseObject, Class<?> cls, String url) {
		// On failure the list is shown empty rather than left without an adapter, and the progress
		// dialog is still dismissed.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() 
			{
				items = new ArrayList<LinkedTreeMap<String, Object>>();
				mListView.setAdapter(new SearchRoomViewAdapterActivity(items, inflater));
				hideProgressDialog();
			}
		});
		
	}

}
