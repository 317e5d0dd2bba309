/*
 * An entry with a key that can only be read and a value that can be read and replaced.
 */
package com.elviro.common;

public interface KeyValue{
	public String getKey();
	public void setValue(String value);
	public String getValue();
}
