/*
 * Reads one named field from a JSONObject, returning 0 or "" when the field is missing or JSON
 * null, or when conversion throws; the exception is printed, never passed on.
 */
package com.velsalio.ecardkeyb.libs;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonGet {
	public static int getInt(JSONObject data,String name){
		int cod=0;
		try {
			if(!data.isNull(name))
				cod=data.getInt(name);
		} catch (JSONException e) {
			System.out.print(e.toString());
			e.printStackTrace();
		}
		
		return cod;
	}
	
	public static String getStr(JSONObject data,String name){
		String cod="";
		try {
			if(!data.isNull(name))
				cod=data.getString(name);

		} catch (JSONException e) {
			System.out.print(e.toString());
			e.printStackTrace();
		}
		return cod;
	}

	public static String getUStr(JSONObject data,String name){
		String cod="";
		try {
			if(!data.isNull(name)) {
				cod=data.getString(name);
				// The raw value is passed through ComUtils.unicodeToString before being returned.
				cod= ComUtils.unicodeToString(cod);
			}
		} catch (JSONException e) {
			System.out.print(e.toString());
			e.printStackTrace();
		}
		return cod;
	}
}
