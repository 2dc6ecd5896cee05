package com.prirotra.gloo;

import com.prirotra.gloo.debug.Log;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

// Properties backed by a LinkedHashMap so keys keep their insertion order

public class OrderedProperties extends Properties {

	private static final long serialVersionUID = 1L;

	/**
	 * All overridden methods use linkMap. size() is not overridden and reports the inherited
	 * table, so use objectCount().
	 */
	private Map<Object,Object> linkMap = new LinkedHashMap<Object,Object>();

	public int objectCount() {
		synchronized(linkMap) {
			return linkMap.size();
		}
	}
	
	public Object put(Object key, Object Val) {
		synchronized(linkMap) {
			// A null key stores nothing and returns the map itself instead of a previous value.
			if(key == null) return linkMap;
			// Re-putting an existing key keeps its original position in the order.
			return linkMap.put(key, Val);
		}
	}
	
	public Object get(Object Key) {
		synchronized(linkMap) {
			return linkMap.get(Key);
		}	
	}
	
	public Object remove(Object Key) {
		synchronized(linkMap) {
			return linkMap.remove(Key);
		}	
	}
	
	public boolean contains(Object value) {
		synchronized(linkMap) {
			return linkMap.containsValue(value);
		}	
	}
	
	public boolean containsValue(Object value) {
		synchronized(linkMap) {
			return linkMap.containsValue(value);
		}	
	}
	
	public Enumeration<Object> elements() {
		throw new UnsupportedOperationException("Enumerations are so old-school, don't use them, use keySet() or entrySet() instead");
	}
	
	public Set<Map.Entry<Object,Object>> entrySet() {
		synchronized(linkMap) {
			// This is a live view. Iterating it is not covered by this lock.
			return linkMap.entrySet();
		}	
	}
	
	public void clear() {
		synchronized(linkMap) {
			Log.d("ORDEREDPROPS", "clearing pair list");
			linkMap.clear();
		}	
	}
	
	public boolean containsKey(Object key){
		
		synchronized(linkMap) {
			return linkMap.containsKey(key);
		}	
	}
	
	/**
	 * Zero-based insertion order. A negative or out-of-range index returns null. This method does
	 * not take the lock.
	 */
	public String getKeyByIndex(int posn){
		int i = 0;
		String val = null;
		Set<Object> keys = linkMap.keySet();
		for (Object key: keys) {
			if(posn == i++) 
				return (String)key;
		}
		return val;
	}
	
	public Enumeration<Object> keys(){
		
		synchronized(linkMap) {
			Set<Object> keys = linkMap.keySet();
			
			// Copied so later changes do not affect the returned enumeration.
			Vector<Object> temp = new Vector<Object>(keys);
			
			return temp.elements();
		}	
	}
	
	// Sets are not indexable, but they do keep their order istends of getting sorted - so use them as they are assured not to change order for the lifetime of this object and after its been initialized from another collection
	public Set<Object> getListOfNames() {
		synchronized(linkMap) {
			return linkMap.keySet();
		}
	}
    // returns an interator that goes from high to low. getListOfNames returns the same ordering, from low to high 
	public Iterator getReverseListOfName() {
		// Insertion order reversed on a copy, e.g. keys put as a, b, c come out as c, b, a.
		LinkedList<Object> list = new LinkedList<Object>(linkMap.keySet());
		return list.descendingIterator();
	}

}
