/*
 * Collects non-empty string fields under unique keys and copies them into a JSON object on
 * request.
 */
package com.jalvafen.rpc.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LPFieldSet {

	private Map<String, String> data;

	// constructor
	
	public LPFieldSet() {
		
		this.data = new HashMap<String, String>();
		
	}
	
	// public
	
	public void addField(String key, String value) throws Exception {
			
			// A null key or value throws NullPointerException here instead, and a repeated key
			// replaces the earlier value.
			if (key.length() == 0 || value.length() == 0)
				throw new Exception("Failed to add field: Missing name or value");
			
			this.data.put(key, value);
		
	}
	
		// getters

	public Map<String, String> getData() {
		
		// Returns the live map, so changes a caller makes show up in later JSON output.
		return this.data;
		
	}
	
	public JSONObject getJSONData() throws JSONException {
		
		JSONObject obj = new JSONObject();
		
		for (String key : data.keySet()) {
			
			obj.put(key, data.get(key));
			
		}
		
		return obj;
		
	}
	
}
