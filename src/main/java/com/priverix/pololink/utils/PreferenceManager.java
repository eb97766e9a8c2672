/*
 * Keeps the app's small persistent settings in one private SharedPreferences file, reached through
 * a single lazily created instance. The constructor opens that file and creates one editor that
 * every setter reuses. Each setter puts its value and calls commit, so the write is finished
 * before the setter returns. Getters read straight from the file and fall back to a fixed default
 * when a key is absent. The sync time is stored as epoch milliseconds and turned back into a Date
 * when read.
 */
package com.priverix.pololink.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class PreferenceManager {


	public static final String POLO_PREFERENCES = "poloPreferences";

	private static final String UPDATED_SERVER_WITH_DEVICE_ID = "updatedServerWithDeviceID";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String REGISTERED_USER_ID = "userId";
	public static final String LANGUAGE = "lang";
	public static final String USER_PASSCODE = "userPasscode";
	public static final String REGISTRATION_CHECK = "registrationCheck";
	public static final String PASSCODE_SCREEN_VISIBILITY = "passcodeScreenVisibility";
	public static final String AGENT_EMAIL = "agentEmail";
	public static final String SYNC_DATE = "syncDate";

	Context context;
	private static PreferenceManager preferenceManager;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor preferenceEditor;

	/**
	 * The first context passed in is kept for the life of the process; contexts passed on later
	 * calls are ignored.
	 */
	public static PreferenceManager getInstance(Context context) {
		if (preferenceManager==null){
			preferenceManager = new PreferenceManager(context);
		}
		return preferenceManager;
	}

	
	private PreferenceManager(Context context) {
		this.context = context;
		sharedPreferences = context.getSharedPreferences(
				POLO_PREFERENCES, Context.MODE_PRIVATE);
		// One editor is made here and shared by all setters, so every put is followed by its own
		// commit.
		preferenceEditor = sharedPreferences.edit();

	}

	/**
	 * Removes every key in the file, after which each getter returns its default: empty strings,
	 * false flags, zero version, and true for passcode screen visibility.
	 */
	public void clearData(){
		preferenceEditor.clear();
		preferenceEditor.commit();
	}

	public String getPassCode(){
		return sharedPreferences.getString(USER_PASSCODE, "");
	}

	public void setPassCode(String passcode){
		preferenceEditor.putString(USER_PASSCODE, passcode);
		preferenceEditor.commit();
	}

	public boolean isRegistered(){
		return sharedPreferences.getBoolean(REGISTRATION_CHECK, false);
	}

	public void setIsRegisteres(boolean registered){
		preferenceEditor.putBoolean(REGISTRATION_CHECK, registered);
		preferenceEditor.commit();
	}

	public String getUserId(){
		return sharedPreferences.getString(REGISTERED_USER_ID, "");
	}

	public void setUserId(String userId){
		preferenceEditor.putString(REGISTERED_USER_ID, userId);
		preferenceEditor.commit();
	}

	/**
	 * Defaults to true, so the passcode screen counts as visible until a value has been stored.
	 */
	public boolean getPasscodeScreenVisibility(){
		return sharedPreferences.getBoolean(PASSCODE_SCREEN_VISIBILITY, true);
	}

	public void setPasscodeScreenVisibility(boolean visible){
		preferenceEditor.putBoolean(PASSCODE_SCREEN_VISIBILITY, visible);
		preferenceEditor.commit();
	}

	public String getEmail(){
		return sharedPreferences.getString(AGENT_EMAIL, "");
	}

	public void setEmail(String email){
		preferenceEditor.putString(AGENT_EMAIL, email);
		preferenceEditor.commit();
	}

	public Date getSyncDate(){
		// With no stored value the default 0 gives a Date at the epoch, which callers can treat as
		// never synced.
		return new Date(sharedPreferences.getLong(SYNC_DATE, 0));
	}

	public void setSyncDate(Date date){
		// A null date throws NullPointerException here, before anything is written.
		preferenceEditor.putLong(SYNC_DATE, date.getTime());
		preferenceEditor.commit();
	}

	/**
	 * Gets the stored registration id.
	 * 
	 * @return registration id, or empty string if none is stored.
	 */
	public String getRegistrationId() {
		return sharedPreferences.getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Stores the registration id in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param regId
	 *            registration id
	 */
	public void setRegistrationId(String regId) {
		preferenceEditor.putString(PROPERTY_REG_ID, regId);
		preferenceEditor.commit();
	}

	public int getAppVersion() {
		return sharedPreferences.getInt(PROPERTY_APP_VERSION, 0);
	}

	public void setAppVersion(int version) {
		preferenceEditor.putInt(PROPERTY_APP_VERSION, version);
		preferenceEditor.commit();
	}
	
	public boolean getDeviceIdSendToServer() {
		return sharedPreferences.getBoolean(UPDATED_SERVER_WITH_DEVICE_ID, false);
	}
	
	public void setDeviceIdSendToServer(boolean set) {
		preferenceEditor.putBoolean(UPDATED_SERVER_WITH_DEVICE_ID, set);
		preferenceEditor.commit();
	}
}
