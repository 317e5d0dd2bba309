package com.elviro.common;

import org.apache.log4j.Logger;

import app.logging.LogConfig;

/**
 * Values are distinct bits, so FLAG_FIRST | FLAG_EIGHTH gives 0x09.
 */
public interface ModeFlags {
	// No flags set.
	int FLAG_NONE = 0x00;

	// First bit defined.
	int FLAG_FIRST = 0x01;

	// Second bit defined.
	int FLAG_SECOND = 0x02;
	
	// Eighth bit defined.
	int FLAG_EIGHTH = 0x08;

	Logger log = LogConfig.getLogger(ModeFlags.class);
}
