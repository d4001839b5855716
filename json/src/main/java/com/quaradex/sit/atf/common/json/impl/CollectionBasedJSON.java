/*
 * Wraps one plain Java collection, either a Map for a JSON object or a List for a JSON array, and
 * supplies the storage primitives that the path operations in AbstractJSON call. The isArray flag
 * picks which field is in use, and the other one stays null, so each primitive reads or writes
 * only the collection the flag names. When a nested Map or List is read or stored, convertObject
 * wraps it in a new instance that holds the same collection, so edits made through a returned
 * child change the parent's data. Serialization writes the bare collection, not the wrapper.
 */
package com.quaradex.sit.atf.common.json.impl;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.quaradex.sit.atf.common.json.JSONParseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON Implementation that uses Collection classes internally.
 */
public class CollectionBasedJSON extends AbstractJSON {
	
	/**
	 * When true only array is set, otherwise only map; no method changes the flag after
	 * construction.
	 */
	private boolean isArray = false;
	private List<Object> array = null;
	private Map<String, Object> map = null;
	
	/**
	 * Jackson reads into Object.class, so a JSON object becomes a Map and an array becomes a List,
	 * and both reach the package-private Object constructor below.
	 */
	public CollectionBasedJSON(InputStream is) {
		this(JacksonHelper.parseObjectFromJSON(is, Object.class));
	}
	
	public CollectionBasedJSON(Map<String, Object> json) {
		map = json;
		isArray = false;
	}
	
	public CollectionBasedJSON(List<Object> json) {
		array = json;
		isArray = true;
	}
	
	public CollectionBasedJSON(String json) {
		this(JacksonHelper.parseObjectFromJSON(json, Object.class));
	}
	
	public CollectionBasedJSON(byte[] json) {
		this(JacksonHelper.parseObjectFromJSON(json, Object.class));
	}
	
	public CollectionBasedJSON() {
		map = new HashMap<>();
		isArray = false;
	}
	
	/**
	 * A scalar or null fails here, so parsing the text 42 yields an Integer and ends in
	 * JSONParseException.
	 */
	CollectionBasedJSON(Object o) {
		if (o instanceof Map) {
			map = (Map<String,Object>) o;
			isArray = false;
		} else if (o instanceof List) {
			array = (List<Object>)o;
			isArray = true;
		} else {
			throw new JSONParseException("Can't instantiate CollectionBasedJSON with: " + (o == null ? null : o.getClass().getCanonicalName()));
		}
	}
	
	@Override
	public List<String> keys() {
		// An array's keys are its indexes as strings, so a 3-element array gives "0", "1" and "2",
		// which lets hasKey and findAll treat arrays like maps.
		List<String> keys = new ArrayList<>();
		
		if (isArray()) {
			for (int i=0; i<array.size(); i++) {
				keys.add(Integer.toString(i));
			}
		} else {
			for (String key : map.keySet()) {
				keys.add(key);
			}
		}
		
		return keys;
	}
	
	@Override
	public int size() {
		if (isArray()) {
			return array.size();
		} else {
			return map.size();
		}
	}
	
	@Override
	public boolean isArray() {
		return isArray;
	}
	
	@Override
	protected <T> T getAtIndex(int index) {
		// There is no range check here; getAt checks the index against size() before calling.
		return (T)array.get(index);
	}
	
	@Override
	protected <T> T getInMap(String key) {
		return (T)map.get(key);
	}
	
	@Override
	protected Object convertObject(Object value) {
		if (value instanceof List<?>) {
			return new CollectionBasedJSON((List<Object>)value);
		} else if (value instanceof Map<?,?>) {
			return new CollectionBasedJSON((Map<String, Object>)value);
		}
		
		return value;
	}
	
	@Override
	protected void putAtEndOfArray(Object value) {
		array.add(value);
	}
	
	@Override
	protected void putAtIndex(int index, Object value) {
		// This replaces the element at the index; it does not insert, so the size stays the same.
		array.set(index, value);
	}
	
	@Override
	protected void putInMap(String key, Object value) {
		map.put(key, value);
	}
	
	@Override
	protected void removeAtIndex(int index) {
		// The int overload of List.remove is chosen, so this removes by position, not by value.
		array.remove(index);
	}
	
	@Override
	protected void removeFromMap(String key) {
		map.remove(key);
	}
	
	@Override
	public String toString(int indent) {
		if (isArray) {
			return JacksonHelper.prettyString(array, indent);
		}
		return JacksonHelper.prettyString(map, indent);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void serialize(JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
		// Nested values that are JSON instances are written through the JSON serializer registered
		// in JacksonHelper.
		if (isArray()) {
			jgen.writeObject(array);
		} else {
			jgen.writeObject(map);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void serializeWithType(JsonGenerator jgen, SerializerProvider provider, TypeSerializer typeSer)
			throws IOException, JsonProcessingException {
		if (isArray()) {
			jgen.writeObject(array);
		} else {
			jgen.writeObject(map);
		}
	}
}
