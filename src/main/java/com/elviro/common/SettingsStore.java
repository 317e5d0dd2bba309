/*
 * Contract for settings handlers: options, item Vectors and Properties go in, and each operation
 * reports SUCCESS, FAILURE or INVALID as a byte.
 */
package com.elviro.common;

import java.util.Properties;
import java.util.Vector;

/**
 * Interface used while loading properties.
 */
public interface SettingsStore {

	byte SUCCESS = 0;

	byte FAILURE = -1;

	byte INVALID = -2;

	byte setOption(String key, String val);

	byte validateItems(Vector items);

	byte loadItems(Vector items);

	Object getValue();

	byte applyProperties(Properties proprs);

	Object findValue(Integer integer);
}
