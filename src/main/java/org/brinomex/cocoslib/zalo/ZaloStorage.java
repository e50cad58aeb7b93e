/*
 * Keeps the Zalo login state under fixed string keys: OAuth codes and their login channel, a code
 * verifier and timeout, user and Zalo ids, display name, access and refresh tokens, social id and
 * language. It reads and writes them through the string and long accessors inherited from Storage.
 * Each getter reads the same key that its setter writes, and the class adds no logic beyond that
 * mapping. One shared instance is reached through getInstance.
 */
package org.brinomex.cocoslib.zalo;

import android.content.Context;

public class ZaloStorage extends Storage {

	/**
	 * Created on the first getInstance call and then reused, so the Context passed to later calls
	 * is ignored.
	 */
	private static ZaloStorage INSTANCE;

	public static synchronized ZaloStorage getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new ZaloStorage(context);
		}

		return INSTANCE;
	}

	/**
	 * These strings are the stored names, so renaming one means values written under the old
	 * string are no longer returned by its getter.
	 */
	private final String APP_OAUTH_CODE = "APP_ZALO_SDK_OAUTH_CODE"; // store OAuth Code
	private final String APP_ZPLUGIN_OAUTH_CODE = "APP_ZALO_SDK_ZPLUGIN_OAUTH_CODE"; // store OAuth Code
	private final String APP_ZPLUGIN_USERID = "APP_ZALO_SDK_ZPLUGIN_USERID"; // store User ID
	private final String APP_OAUTH_CODE_CHANNEL = "APP_ZALO_SDK_OAUTH_CODE_CHANNEL"; // store OAuth Code channel login
	private final String APP_ZALO_ID = "APP_ZALO_SDK_ZALO_ID"; // store Zalo ID
	private final String APP_SOCIAL_ID = "APP_SOCIAL_ID"; // store Social Id
	private final String APP_ZALO_DISPLAY_NAME = "APP_ZALO_SDK_ZALO_DISPLAY_NAME"; // store Zalo Display Name
	private final String APP_GCM_TOKEN = "APP_GCM_TOKEN";// push message GCM
	private final String APP_APP_VERSION_NOTI = "APP_APP_VERSION_NOTI";// push message
	private final String APP_OSV = "APP_APP_VERSION";// push message
	private final String APP_ZALO_ID_NOTI = "APP_ZALO_SDK_ZALO_ID_NOTI";

	private final String APP_ACESS_TOKEN_NEW_API = "APP_NEW_API_ACCESSTOKEN";
	private final String APP_REFRESH_TOKEN = "APP_GUEST_REFRESH_TOKEN";

	private final String APP_OAUTH_CODE_TIMEOUT = "APP_OAUTH_CODE_TIMEOUT";

	private final String APP_CODE_VERIFIER = "APP_CODE_VERIFIER";

	private final String APP_LANGUAGE = "APP_LANGUAGE";

	public ZaloStorage(Context context) {
		super(context);
	}

	public String getSocialId() {
		return getString(APP_SOCIAL_ID);
	}

	public void setSocialId(String socialId) {
		setString(APP_SOCIAL_ID, socialId);
	}

	public String getOAuthCode() {
		return getString(APP_OAUTH_CODE);
	}

	public String getLastestLoginChannel() {
		return getString(APP_OAUTH_CODE_CHANNEL);
	}

	/**
	 * Writes the channel and the code as two separate entries, so getLastestLoginChannel reports
	 * the channel given with the most recent code.
	 */
	public void setOAuthCode(String channel, String code) {
		setString(APP_OAUTH_CODE_CHANNEL, channel);
		setString(APP_OAUTH_CODE, code);
	}

	public void setLanguage(String language) {
		setString(APP_LANGUAGE, language);
	}

	public String getLanguage() {
		return getString(APP_LANGUAGE);
	}

	/**
	 * The timeout and the ids go through the long accessors, so they must be read back with
	 * getLong and not as strings.
	 */
	public long getOAuthCodeTimeout() {
		return getLong(APP_OAUTH_CODE_TIMEOUT);
	}

	public void setOAuthCodeTimeout(long time) {
		setLong(APP_OAUTH_CODE_TIMEOUT, time);
	}

	public String getCodeVerifier() {
		return getString(APP_CODE_VERIFIER);
	}

	public void setCodeVerifier(String codeVerifier) {
		setString(APP_CODE_VERIFIER, codeVerifier);
	}

	public String getZaloPluginOAuthCode() {
		return getString(APP_ZPLUGIN_OAUTH_CODE);
	}

	public void setZaloPluginOAuthCode(String code) {
		setString(APP_ZPLUGIN_OAUTH_CODE, code);
	}

	public long getZaloPluginUserId() {
		return getLong(APP_ZPLUGIN_USERID);
	}

	public void setZaloPluginUserId(long userId) {
		setLong(APP_ZPLUGIN_USERID, userId);
	}

	public long getZaloId() {
		return getLong(APP_ZALO_ID);
	}

	public void setZaloId(long id) {
		setLong(APP_ZALO_ID, id);
	}

	public String getZaloDisplayName() {
		return getString(APP_ZALO_DISPLAY_NAME);
	}

	public void setZaloDisplayName(String displayName) {
		setString(APP_ZALO_DISPLAY_NAME, displayName);
	}

	public String getAccessTokenNewAPI() {
		return getString(APP_ACESS_TOKEN_NEW_API);
	}

	public void setAccessTokenNewAPI(String token) {
		setString(APP_ACESS_TOKEN_NEW_API, token);
	}

	public String getRefreshToken() {
		return getString(APP_REFRESH_TOKEN);
	}

	public void setRefreshToken(String refreshToken) {
		setString(APP_REFRESH_TOKEN, refreshToken);
	}
}
