/*
 * Holds one menu entry, with a name, type, key and checked flag, plus a linked list of child
 * MenuItems that addChild appends to in order.
 */
package com.baidu.hi.entity;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class MenuItem implements Serializable {
	
	private String name;
	private String type;
	private String key;
	private boolean checked = false;
	private List<MenuItem> children = new LinkedList<MenuItem>();
	
	public MenuItem(){}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Returns the length of the longest child name, or 0 when there are no children; every child
	 * must have a non-null name. Example: children "Ab" and "Hello" give 5.
	 */
	public int getMaxNameLength() {
		int count = 0;
		if (children != null) {			
			for (MenuItem item: children) {
				count = count < item.getName().length() ? item.getName().length(): count;
			}
		}
		return count;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public List<MenuItem> getChildren() {
		return children;
	}
	
	public void addChild(MenuItem item) {
		children.add(item);
	}
	
	public boolean hasChildren() {
		return children.size() > 0;
	}
	
	public boolean isChecked() {
		return checked;
	}
	
	public void setChecked(boolean value) {
		this.checked = value; 
	}
}
