/*
 * Lists the hotels that are available for a search made on the previous screen. onCreate posts the
 * search (city, network, dates and person count from the extras) on a plain worker thread. The
 * answer comes back through onJSONDownloadListener, which keeps the "data" array as items and
 * binds it to the list on the UI thread. A tap reads items by position and forwards the search
 * extras together with the hotel's id and title.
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

/**
 * The hotels of the city searched in SearchRoomActivity that have rooms for its dates and person
 * count; a tapped hotel opens RoomsListActivity with the search and the hotel's id and title.
 */
public class HotelListActivity extends ZenteTixActivity implements HttpBackgroundThread.OnDownloadListener
{
	private LayoutInflater inflater;
	private ArrayList<LinkedTreeMap<String,Object>> items;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.searchroomlayout, R.id.container);
		mListView = (ListView) findViewById(R.id.room_lists);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// items is the list the adapter was built from, so list positions index it
				// directly.
				LinkedTreeMap<String,Object> hotel = items.get(position);
				Intent intent = new Intent(HotelListActivity.this, RoomsListActivity.class);
				// Copies every search extra so the rooms screen gets the same city, dates and
				// person count.
				intent.putExtras(getIntent());
				// String.valueOf accepts an id of whatever type the parser produced.
				intent.putExtra("property_id", String.valueOf(hotel.get("id")));
				intent.putExtra("hotel_name", (String) hotel.get("title"));
				startActivity(intent);
			}
		});
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Bundle extras = getIntent().getExtras();
		HttpBackgroundThread http = new HttpBackgroundThread(activity, UrlsFactory.getRoomBaseUrl(), this);
		http.setReq_mode("POST");
		// A string response type routes the answer to onJSONDownloadListener and never to
		// onImageDownloadComplete.
		http.setResp_type(HttpBackgroundThread.RESP_TYPE_STRING);
		// The listener gets HashMap.class back as cls and parses the body into it.
		http.setCls(HashMap.class);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
		nameValuePairs.add(new BasicNameValuePair("userid", getResources().getString(R.string.user_id)));
		nameValuePairs.add(new BasicNameValuePair("method", "getAvailablePropertiesByCity"));
		nameValuePairs.add(new BasicNameValuePair("city", extras.getString("city")));
		nameValuePairs.add(new BasicNameValuePair("network", extras.getString("network")));
		nameValuePairs.add(new BasicNameValuePair("checkin_date", extras.getString("checkin_date")));
		nameValuePairs.add(new BasicNameValuePair("checkout_date", extras.getString("checkout_date")));
		nameValuePairs.add(new BasicNameValuePair("pax", extras.getString("pax")));
		http.setPostParams(nameValuePairs);
		// run() makes the request on this new thread and calls the listener there, which is why
		// both callbacks switch to the UI thread.
		new Thread(http).start();
	}

	@Override
	public void onCreateContentView() {

	}

	@SuppressWarnings("unchecked")
	@Override
	public void onJSONDownloadListener(ResponseObject responseObject, Class<?> cls, String url, String tag)
	{
		Object obj = JSONParser.getInstance().parse(responseObject.getInputStream(), cls);
		// Starts empty, so an answer without a "data" array shows an empty list instead of leaving
		// items null.
		items = new ArrayList<LinkedTreeMap<String, Object>>();
		if (obj instanceof HashMap<?, ?> && ((HashMap<String, Object>) obj).get("data") instanceof ArrayList)
			items = (ArrayList<LinkedTreeMap<String, Object>>) ((HashMap<String, Object>) obj).get("data");
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				mListView.setAdapter(new SearchRoomViewAdapterActivity(items, inflater));
				hideProgressDialog();
			}
		});
	}

	@Override
	public void onImageDownloadComplete(ResponseObject responseObject, int array_size, int actual_pos, Class<?> cls, String url, String tag) {

	}

	@Override
	public void onError(ResponseObject responseObject, Class<?> cls, String url) {
		// On a failed request only the progress dialog is hidden; no adapter is set and items is
		// not assigned.
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				hideProgressDialog();
			}
		});
	}
}
