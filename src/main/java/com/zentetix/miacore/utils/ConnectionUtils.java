/*
 * Fetches a URL with HTTPConnection and parses the response body as a JSON object into a HashMap
 * with Gson, returning null when there is no body or parsing fails.
 */
package com.zentetix.miacore.utils;

import com.google.gson.Gson;
import com.zentetix.miacore.core.HTTPConnection;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class ConnectionUtils {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static HashMap<String, Object> get(String url){
		
		HTTPConnection connection = new HTTPConnection();
		InputStream inputStream = connection.doGet(url).getInputStream();
		
		if(inputStream == null){
			connection.closeGetConnection();
			return null;
		}
		
		Gson gson = new Gson();
		HashMap<String, Object> responseHashMap = null;
		
			
		InputStreamReader reader = new InputStreamReader(inputStream);
		try{
			// With a raw HashMap target, Gson returns JSON numbers as Double and nested objects as
			// maps.
			responseHashMap = gson.fromJson(reader, HashMap.class);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// Reader, stream and connection are closed in that order, each in its own try so that one
		// failure does not skip the rest.
		try{
			reader.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		try{
			inputStream.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		try{
			connection.closeGetConnection();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return responseHashMap;
		
	}
	

}
