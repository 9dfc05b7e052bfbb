/*
 * Wraps a map payload and an optional data row in an Envelope, converts it to JSON with Gson, and
 * reads fields back out of such JSON.
 */
package com.lanleto.tms.data;

import com.google.gson.Gson;

import java.util.HashMap;

public class JSONHelper {
	private Gson gson;
	
	public JSONHelper() {	
		gson = new Gson();
	}
	
	public String createJSONString(HashMap<String, Object> map) {
		// An empty map yields null instead of JSON, while the two-argument overload always
		// serializes.
		if (map.size() > 0) {
			Envelope env = new Envelope(map, null);
			return gson.toJson(env);
		} else {
			return null;
		}
	}
	
	public String createJSONString(HashMap<String, Object> map, HashMap<String, String> dr) {
		Envelope env = new Envelope(map, dr);
		return gson.toJson(env);
	}
	
	public String getValue(String key, String data) throws Exception {
		Envelope env = gson.fromJson(data, Envelope.class);
		HashMap<String, Object> payload = env.payload;
		Object value = payload.get(key);
		// A key missing from the payload makes value null, so toString throws
		// NullPointerException. Gson reads JSON numbers into Object fields as Double, so a stored
		// 5 comes back as "5.0".
		return value.toString();
	}
	
	public HashMap<String, String> getDataRowFromEnvelope(String data) throws Exception {
		Envelope env = gson.fromJson(data, Envelope.class);
		return env.dr;
	}
	
	public class Envelope {
		HashMap<String, Object> payload;
		HashMap<String, String> dr;
		
		public Envelope(HashMap<String, Object> map, HashMap<String, String> dataRow) {
			payload = map;
			dr = dataRow;
		}
	}

}
