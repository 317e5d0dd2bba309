/*
 * Contract for components that can lay out their children and refresh their contents.
 */
package com.elviro.common.ui;

public interface Buildable {
	public void buildLayout();
	public void refresh();
}
