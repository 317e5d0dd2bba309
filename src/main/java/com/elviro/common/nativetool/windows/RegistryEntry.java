/*
 * Pairs a registry value name with a type code; RegistryOperator.enumKeys creates one whenever the
 * native call reports a positive type.
 */
package com.elviro.common.nativetool.windows;

/**
 * Representation of the registry entry.
 */
public class RegistryEntry {

	public static int TYPE_STRING = 1;

	public static int TYPE_DWORD = 2;

	public static int TYPE_BINARY = 3;

	public static int TYPE_UNKNOWN = 100;

	private int type;

	private String name;

	public RegistryEntry(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

}
