/*
 * Turns a JSON array string into a flat list of MenuItem entries, choosing which JSON field
 * becomes each item's key from the item's type. parseItems adds items only through the private
 * addItem, while setItems replaces the list wholesale. setItems and addItem both keep the field
 * non-null, so size() and callers can iterate it.
 */
package com.baidu.hi.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ActionItemList implements Serializable {
	
	private List<MenuItem> items = new ArrayList<MenuItem>();
	
	public ActionItemList() {	
	}
	
	public List<MenuItem> getItems() {
		return items;
	}
	
	/**
	 * A null argument is swapped for a fresh empty list, so getItems keeps returning a list.
	 */
	public void setItems(List<MenuItem> items) {
		this.items = items;
		
		if (this.items == null) {
			this.items = new ArrayList<MenuItem>();
		}
	}
	
	private void addItem(MenuItem item) {
		if (items == null) {
			items = new ArrayList<MenuItem>();
		}
		items.add(item);
	}
	
	public int size() {
		return items == null || items.size() == 0 ? 0: items.size();
	}
	
	/**
	 * Returns null for a null, empty or literal "null" string, or when any parse step fails; a
	 * failure discards the items already read instead of returning a partial list. Example:
	 * [{"name":"A","type":"text","value":"v"}] gives one item named A with key v.
	 */
	public static ActionItemList parseItems(String content) {
		ActionItemList actionList = null;
		
		if (content == null || content.equals("null") || content.length() == 0) {
			return actionList;
		}
		
		JSONTokener jsonTokener = new JSONTokener(content);
		try {
            
            // The top-level value must be a JSON array; an object or scalar makes this cast throw
            // ClassCastException, which the catch below turns into null.
            JSONArray jsonArray = (JSONArray) jsonTokener.nextValue();
            
            actionList = new ActionItemList();
            
            for (int i = 0; i < jsonArray.length(); i++) {
           	    JSONObject jsonObject = jsonArray.getJSONObject(i);
           	 
           	    MenuItem  item = new MenuItem();
           	    // name and type are required on every entry; a missing one throws JSONException
           	    // and voids the whole result.
           	    item.setName(jsonObject.getString("name"));
           	    item.setType(jsonObject.getString("type"));
           	    
       	        // Each known type reads its key from a different field; an unrecognised type
       	        // leaves the key null, but the item is still added.
       	        if ("button".equals(item.getType())) {
					item.setKey(jsonObject.getString("url"));
				}
				else if ("text".equals(item.getType())) {
					item.setKey(jsonObject.getString("value"));
				}
				else if ("checkbox".equals(item.getType())) {
					item.setKey(jsonObject.getString("key"));
					// checked is optional; when it is absent the item keeps MenuItem's default of
					// false.
					if (jsonObject.has("checked")) {
						item.setChecked(jsonObject.getBoolean("checked"));
					}
				}
       	        else if ("app".equals(item.getType())) {
					item.setKey(jsonObject.getString("android-scheme"));
				}

           	    actionList.addItem(item);           	    
            }
        } catch (JSONException | ClassCastException e) {
            e.printStackTrace();
            actionList = null;
        }		
		return actionList;
	}

}
