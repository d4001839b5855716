package com.quaradex.sit.atf.common.json.impl;

import com.fasterxml.jackson.databind.JsonSerializable;
import com.quaradex.sit.atf.common.json.JSON;
import com.quaradex.sit.atf.common.json.JSONTraversalException;

import java.util.LinkedList;
import java.util.List;

/**
 * Abstract implementation of JSON that handles most operations. The
 * implementation only needs to supply a few retrieval and manipulation
 * operations based on it's internal data structures.
 */
public abstract class AbstractJSON implements JSON, JsonSerializable {
	/**
	 * Resolves the first part here and hands the rest to the child. When a part yields a list
	 * (from "#"), the remaining path is applied to every element. For example, get("items", "#",
	 * "id") over three objects gives a list of three ids. Non-JSON elements give null, so
	 * positions line up with the array.
	 */
	@Override
	public <T> T get(Object ... pathParts) {
		checkPath(pathParts);
		Object firstPart = pathParts[0];
		
		if (pathParts.length == 1) {
			return getAt(firstPart);
		} else {
			Object o = getAt(firstPart);
			Object[] subPath = sub(pathParts, 1, pathParts.length - 1);
			
			if (o instanceof List<?>) {
				List<Object> results = new LinkedList<>();
				List<Object> list = (List<Object>)o;
				
				for (int i=0; i < list.size(); i++) {
					if (list.get(i) instanceof JSON) {
						results.add(((JSON)list.get(i)).get(subPath));
					} else {
						results.add(null);
					}
				}
				@SuppressWarnings("unchecked")
				T results2 = (T)results;
				return results2;
			} else if (o instanceof JSON) {
				JSON json = (JSON)o;
				return json.get(subPath);
			}
		}
		
		// Reached when an intermediate value is a scalar or is missing.
		return null;
	}
	
	/**
	 * Gets an item at the specified key
	 * 
	 * @param key The key to retrieve. If the json is an array, the 
	 *            string "#" may be passed to retrieve the entire array.
	 * @return The item at the key or the whole array if "#"
	 */
	private <T> T getAt(Object key) {
		if (isArray()) {
			// Special case, return entire array
			if (key.equals("#")) {
				List<Object> objs = new LinkedList<Object>();
				
				for (int i=0; i<size(); i++) {
					objs.add(convertObject(getAtIndex(i)));
				}
				
				@SuppressWarnings("unchecked")
				T objs2 = (T)objs;
				return objs2;
			}
			
			// String and Integer keys are treated alike, so "2" and 2 both index an array. A
			// negative or out-of-range index falls through to null.
			if (isInteger(key.toString())) {
				int index = key instanceof Integer ? 
						(Integer)key : Integer.parseInt(key.toString());
				
				if (index < size() && index >= 0) {
					return (T)convertObject(getAtIndex(index));
				}
			}
		} else {
			// Integer keys on a map are looked up by their text, so 3 finds key "3".
			String keyStr = key.toString();
			// convertObject wraps raw List or Map values so the result can be traversed further.
			return (T)convertObject(getInMap(keyStr));
		}
		
		return null;
	}
	
	@Override
	public <T> List<T> findAll(String path) {
		return findAll(this, path, "");
	}
	
	/**
	 * The path is split on dots, the parent is resolved with get, and the last part names the
	 * slot. On an array parent, "#" appends and an in-range index replaces; any other last part is
	 * ignored. A parent that resolves to a list or a scalar receives nothing.
	 */
	@Override
	public void put(String xpath, Object value) {
		Object newValue = convertObject(value);
		
		if (xpath == null) {
			throw new JSONTraversalException("The path cannot be null");
		}
		
		// A key containing a dot cannot be addressed here, since every dot separates parts.
		String[] parts = xpath.split("\\.");
		String lastPart = parts[parts.length - 1];
		Object o = null;
		
		if (parts.length > 1) {
			// String[] passes as Object[]; numeric parts index arrays through getAt.
			o = get(sub(parts, 0, parts.length - 1));
		} else {
			o = this;
		}
		
		if (o instanceof AbstractJSON) {
			AbstractJSON json = (AbstractJSON)o;
			
			if (json.isArray()) {
				if (lastPart.equals("#")) {
					json.put(newValue);
					return;
				} else {
					if (isInteger(lastPart)) {
						int index = Integer.parseInt(lastPart);
						
						if (index < json.size() && index >= 0) {
							json.putAtIndex(index, newValue);
							return;
						}
					}
				}
			} else {
				json.putInMap(lastPart, newValue);
			}
		}
	}
	
	@Override
	public void put(Object value) {
		// On a map this does nothing.
		if (isArray()) {
			Object newValue = convertObject(value);
			putAtEndOfArray(newValue);
		}
	}
	
	/**
	 * When the parent resolves to a list from "#", the last part is removed from every element in
	 * it. Index removal goes through remove(int), which ignores out-of-range indexes.
	 */
	@Override
	public void remove(String xpath) {
		if (xpath == null) {
			throw new JSONTraversalException("The path cannot be null");
		}
			
		String[] parts = xpath.split("\\.");
		String lastPart = parts[parts.length - 1];
		Object o = null;
		
		if (parts.length > 1) {
			o = get(sub(parts, 0, parts.length - 1));
		} else {
			o = this;
		}
		
		if (o instanceof AbstractJSON) {
			AbstractJSON json = (AbstractJSON)o;
			
			if (!json.isArray()) {
				json.removeFromMap(lastPart);
				return;
			} else {
				if (isInteger(lastPart)) {
					json.remove(Integer.parseInt(lastPart));
					return;
				}
			}
		} else if (o instanceof List<?>) {
			List<Object> list = (List<Object>)o;
			
			for (int i=0; i<list.size(); i++) {
				if (list.get(i) instanceof AbstractJSON) {
					AbstractJSON json = (AbstractJSON)list.get(i);
					
					if (json.isArray()) {
						if (isInteger(lastPart)) {
							json.remove(Integer.parseInt(lastPart));
						}
					} else {
						json.removeFromMap(lastPart);
					}
				}
			}
		}
	}
	
	@Override
	public void remove(int index) {
		if (isArray() && index < size() && index >= 0) {
			removeAtIndex(index);
		}
	}
	
	@Override
	public boolean hasKey(Object ... keyPath) {
		checkPath(keyPath);
		Object firstPart = keyPath[0];
		
		if (keyPath.length == 1) {
			// Keys are strings, so an Integer key or index is looked up by its text, as getAt does.
			return keys().contains(firstPart.toString());
		} else {
			Object o = getAt(firstPart);
			Object[] subPath = sub(keyPath, 1, keyPath.length - 1);
			
			if (o instanceof List<?>) {
				// Elements that are not JSON are skipped, so an empty list, or one holding only
				// scalars, yields true.
				boolean result = true;
				List<Object> list = (List<Object>)o;
				
				for (int i=0; i<list.size(); i++) {
					if (list.get(i) instanceof JSON) {
						if (!((JSON)list.get(i)).hasKey(subPath)) {
							result = false;
							break;
						}
					}
				}
				
				return result;
			} else if (o instanceof JSON) {
				JSON json = (JSON)o;
				return json.hasKey(subPath);
			}
		}
		
		return false;
	}
	
	@Override
	public String toString() {
		return JacksonHelper.toString(this);
	}
	
	/**
	 * Implementation specific way of retrieving items from an array
	 * @param index The index to retrieve
	 * @param <T> The type to cast the object to
	 * @return The item at the index
	 */
	protected abstract <T> T getAtIndex(int index);
	
	/**
	 * Implementation specific way of retrieving items from a map
	 * @param key The key to retrieve
	 * @param <T> The type to cast the object to
	 * @return The item at the index
	 */
	protected abstract <T> T getInMap(String key);
	
	/**
	 * Converts any JSON objects to support the internal data structures
	 * of the implementation.
	 * 
	 * @param value The JSON object to convert
	 * @return An object that is supported by the implementation
	 */
	protected abstract Object convertObject(Object value);
	
	/**
	 * Appends an item to the end of the array
	 * @param value The item to append
	 */
	protected abstract void putAtEndOfArray(Object value);
	
	/**
	 * Puts a new value into the array at the given index
	 * @param index The index to put the object at
	 * @param value The value to put into the array
	 */
	protected abstract void putAtIndex(int index, Object value);
	
	/**
	 * Puts a new value into the map at the given key. If the key exists then it
	 * will replace the old value.
	 * 
	 * @param key The key to put the new value at
	 * @param value The new value to set
	 */
	protected abstract void putInMap(String key, Object value);
	
	/**
	 * Removes an item from the array at the given index
	 * @param index The index to remove
	 */
	protected abstract void removeAtIndex(int index);
	
	/**
	 * Removes an item from the map
	 * @param key The key to remove
	 */
	protected abstract void removeFromMap(String key);
	
	/**
	 * Helper method that creates a sub array of paths
	 * 
	 * @param parts The full path of elements
	 * @param startIndex The start of the new path
	 * @param length The length of the subarray
	 * @return A new list of path elements
	 */
	private static Object[] sub(Object[] parts, int startIndex, int length) {
		// Copies length items starting at startIndex; for example, sub([a,b,c], 1, 2) gives [b,c].
		Object[] subArray = new Object[length];
		
		for (int i=startIndex; i < startIndex + length; i++) {
			subArray[i-startIndex] = parts[i];
		}
		
		return subArray;
	}
	
	/**
     * Test whether the value of the node represents an integer number.
     */
	private static boolean isInteger(String str) { 
		if (str == null) {
			return false;
		}
		int length = str.length();
		if (length == 0) {
			return false;
		}
		int i = 0;
		if (str.charAt(0) == '-') {
			if (length == 1) {
				return false;
			}
			i = 1;
		}
		for (; i < length; i++) {
			char c = str.charAt(i);
			// '/' and ':' sit just either side of '0'..'9', so only ASCII digits pass. Length is
			// not bounded, so a digit string beyond int range passes here and the Integer.parseInt
			// that follows throws NumberFormatException.
			if (c <= '/' || c >= ':') {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Performs a search and returns a list of all occurances of a
	 * particular key path.
	 *
	 * @param currentJSON The current object to search
	 * @param namePath The name path to search for
	 * @param currentPath The xpath to the current object being evaluated
	 * @param <T> Find a specific type of JSON object
	 * @return A list of objects that matched the search
	 */
	private static <T> List<T> findAll(JSON currentJSON, String namePath, String currentPath) {
		List<T> values = new LinkedList<>();

		// Paths are built as "." plus each map key, so {"a":{"b":1}} gives ".a.b", which a
		// namePath of "b" or "a.b" matches by suffix. Array indexes are not appended, so elements
		// share their array's path. The match is on text, so "b" also matches ".ab".
		for (String key : currentJSON.keys()) {
			String tempPath = currentPath;

			if (!currentJSON.isArray()) {
				tempPath = tempPath.concat(".").concat(key);
			}

			// For arrays the key is the index text, which getAt parses back.
			Object o = currentJSON.get(key);

			if (o instanceof JSON) {
				JSON j = (JSON) o;

				// if we find the path, add the object
				if (tempPath.endsWith(namePath) && !j.isArray()) {
					values.add((T)j);
				}

				// recursively search for paths
				List<T> moreValues = findAll(j, namePath, tempPath);
				values.addAll(moreValues);

			} else {
				if (tempPath.endsWith(namePath)) {
					values.add((T)o);
				}
			}
		}

		return values;
	}

	/**
	 * Checks the path items to ensure there are no null parts and
	 * they are only String or Integer based
	 *
	 * @param pathParts The path parts to check
	 */
	private static void checkPath(Object ... pathParts) {
		// An empty path reports the same message as a null one.
		if (pathParts == null || pathParts.length == 0) {
			throw new JSONTraversalException("The path cannot be null");
		}
		
		for (int i=0; i<pathParts.length; i++) {
			if (pathParts[i] == null) {
				throw new JSONTraversalException("No parts of the path can be null");
			} else if (!(pathParts[i] instanceof String) && !(pathParts[i] instanceof Integer)) {
				throw new JSONTraversalException("Path parts can only be made of objects of type "
						+ "String and Integer, not " + pathParts[i].getClass());
			}
		}
	}
}
