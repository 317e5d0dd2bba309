/*
 * Lets an object answer, with one boolean, whether it is ready.
 */
package com.elviro.common;

public interface Checkable {
	boolean isReady();
}
