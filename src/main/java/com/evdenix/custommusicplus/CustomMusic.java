package com.evdenix.custommusicplus;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common entry point for the mod; it only logs a startup line, and all music behavior is set up in
 * the client initializer.
 */
public class CustomMusic implements ModInitializer {
	public static final String MOD_ID = "custommusicplus";

	// This logger is used to write text to the console and the log file.
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		LOGGER.info("Hello Fabric world!");

	}
}
