/*
 * Carries three lists together, of strings, string maps and integers. It keeps the references
 * passed to the constructor without copying them and offers no setters.
 */
package com.veltavo.android.model;

import java.util.List;
import java.util.Map;

public class ListBundle {

	private List<String> strings;
	private List<Map<String, String>> maps;
	private List<Integer> integers;
	
	public ListBundle(List<String> strings, List<Map<String, String>> maps, List<Integer> integers) {
		
		this.strings = strings;
		this.maps = maps;
		this.integers = integers;
	}
	
	public List<String> getStrings() {
		return strings;
	}
	
	public List<Map<String, String>> getMaps() {
		return maps;
	}
	
	public List<Integer> getIntegers() {
		return integers;
	}
}
