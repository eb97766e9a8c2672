package com.priverix.pololink.utils;

public class PoloConstants {

	/**
	 * Sender id of the agency's push project, given to GoogleCloudMessaging.register.
	 */
	public static final String PROJECT_NUMBER = "418297505612";
}
