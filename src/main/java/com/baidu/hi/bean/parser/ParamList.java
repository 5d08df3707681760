/*
 * Collects objects in the order they are added and returns one by position, or null when the index
 * is at or past the end.
 */
package com.baidu.hi.bean.parser;

import java.util.Vector;

public class ParamList{
    private int paramCount = 0;
    private Vector<Object> params = new Vector<Object>();

    public void addParam(final Object p) {
    	params.add(p);
    }
    
    public Object getParam(final int index) {
    	if (index < params.size()) {
        return params.elementAt(index);
    	} 
    	return null;
    }
}
