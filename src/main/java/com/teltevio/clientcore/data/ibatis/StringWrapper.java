/*
 * Wraps one string, set once in the constructor and only read afterwards.
 */
package com.teltevio.clientcore.data.ibatis;

public class StringWrapper {
	private String value;
	
	public StringWrapper(String value) {
		this.value = value;
	}
	
	public String 	getValue()									{ return value; }
}
