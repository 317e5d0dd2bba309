/*
 * A single callback that hands an object of any type to the implementer.
 */
package com.elviro.common;

public interface Receiver {
	public void receive(Object object);
}
