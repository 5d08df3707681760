/*
 * Parses a menu-configuration JSON object whose "button" array holds top-level menu entries. Each
 * entry is either a leaf with a type and key, or a parent whose "sub_button" array becomes one
 * level of child MenuItems. Items keep input order in a linked list that only parseButtons fills.
 * Any malformed entry discards the whole configuration, and null is returned.
 */
package com.baidu.hi.entity;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ButtonMenuConfig implements Serializable {
	
	private List<MenuItem> items = new LinkedList<MenuItem>();
	
	public ButtonMenuConfig() {	
	}
	
	public List<MenuItem> getItems() {
		return items;
	}
	
	private void addItem(MenuItem item) {
		items.add(item);
	}
	
	/**
	 * Returns null for null, empty or literal "null" input. Example:
	 * {"button":[{"name":"M","sub_button":[{"name":"S","type":"click","key":"k"}]}]} gives one
	 * item M whose single child S has key k.
	 */
	public static ButtonMenuConfig parseButtons(String content) {
		ButtonMenuConfig config = null;
		
		if (content == null || content.equals("null") || content.length() == 0) {
			return config;
		}
		
		JSONTokener jsonTokener = new JSONTokener(content);
		try {
             // A non-object top level throws ClassCastException, and a missing "button" array
             // throws JSONException; the catch below handles both.
             JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
             JSONArray  jsonArray = jsonObject.getJSONArray("button");
             config = new ButtonMenuConfig();
             
             for (int i = 0; i < jsonArray.length(); i++) {
            	 jsonObject = jsonArray.getJSONObject(i);            	
            	 MenuItem item = new MenuItem();
            	 
            	 item.setName(jsonObject.getString("name"));
    			 // A parent gets no type or key of its own; only its children carry them.
    			 if (jsonObject.has("sub_button")) {
    				 JSONArray subButtons = jsonObject.getJSONArray("sub_button");
    				 for (int j = 0; j < subButtons.length(); j++) {
    					 // jsonObject is reused for the child here; the parent's fields are all
    					 // read before this loop, and the next outer pass reloads the variable.
    					 jsonObject = subButtons.getJSONObject(j);
    					 MenuItem subItem = new MenuItem();
    					 subItem.setName(jsonObject.getString("name"));
    					 subItem.setType(jsonObject.getString("type"));
    					 // The key falls back to "url"; an entry with neither field throws and
    					 // voids the result.
    					 if (jsonObject.has("key")) {
    						 subItem.setKey(jsonObject.getString("key"));
    					 }
    					 else {
    						 subItem.setKey(jsonObject.getString("url"));
    					 }
    					
    					 item.addChild(subItem);
    				 }
    			 }
    			 else {
    				 item.setType(jsonObject.getString("type"));
    				 if (jsonObject.has("key")) {
						 item.setKey(jsonObject.getString("key"));
					 }
					 else {
						 item.setKey(jsonObject.getString("url"));
					 }
    			 }
    			 
            	 config.addItem(item);
             }
         } catch (JSONException | ClassCastException e) {
             e.printStackTrace();
             config = null;
         }		
		return config;
	}

}
