/*
 * Groups marked items first by type and then by service name. For each Types value, the
 * constructor reads the section under the lower-cased type name, walks its "items" array of
 * per-service entries, and stores each entry's own "items" array under its "service_name". A type
 * whose section is missing or malformed is skipped with a logged stack trace, so getType returns
 * null for it.
 */
package com.elrenia.photofeed.models;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkedItems {

	private static final String JSON_SERVICE_NAME = "service_name";
	private static final String JSON_ITEMS = "items";
	public enum Types{
		CURATIONS,FAVORITES
	}
	/**
	 * The outer key is the type, the inner key is the service name, and the value is that
	 * service's raw JSON item array.
	 */
	private HashMap<Types,HashMap<String, JSONArray>> aMarkedItems;
	
	public MarkedItems(JSONObject jAttributes) throws JSONException {
		aMarkedItems = new HashMap<Types, HashMap<String, JSONArray>>();
		
		for(Types t:Types.values()){
			addType(t,jAttributes);
		}
	}
	
	public HashMap<Types,HashMap<String,JSONArray>> getItems(){
		return aMarkedItems;
	}
	
	public HashMap<String,JSONArray> getType(Types eType){
		HashMap<String,JSONArray> aReturn = null;
		if(aMarkedItems.containsKey(eType)){
			aReturn = aMarkedItems.get(eType);
		}
		return aReturn;
	}
	
	private void addType(Types eType,JSONObject jAttributes){
		try {
			JSONArray jType = jAttributes.getJSONObject(typeToString(eType)).getJSONArray(JSON_ITEMS);
			
			HashMap<String,JSONArray> aItems = new HashMap<String, JSONArray>();
			for(int i=0;i<jType.length();i++){
				JSONObject jService = (JSONObject) jType.get(i);
				JSONArray jContent = jService.getJSONArray(JSON_ITEMS);
				// If a service name appears twice, the later entry replaces the earlier one.
				aItems.put(jService.getString(JSON_SERVICE_NAME), jContent);
			}
			// The type is added only after its whole array has parsed, so a failure partway leaves
			// it absent rather than half filled.
			aMarkedItems.put(eType, aItems);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private String typeToString(Types eT){
		return eT.toString().toLowerCase();
	}
	
	public static String getListAllTypes(){
		String sReturn = "";
		for(Types t:Types.values()){
			sReturn+=t.toString().toLowerCase()+" ";
		}
		// With CURATIONS and FAVORITES, the loop builds "curations favorites ", which becomes
		// "curations,favorites".
		return sReturn.trim().replace(" ", ",");
	}
}
