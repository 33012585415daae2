/*
 * Looks up a message by its key constant, which serves directly as the index into the chosen
 * language's array.
 */
package com.elbelor.sdk.offerwall.innoclick.resource;

/**
 * The SDK's messages: Korean for the locale code "ko", English otherwise.
 */
public class StringResource {
	/**
	 * Each constant is its message's index in both KO and EN, so a new message needs a constant
	 * and an entry at the same position in both arrays.
	 */
	public static final int ANDROID_ID_FAILED = 0;
	public static final int AD_ID_FAILED = 1;
	public static final int MAC_ADDRESS_FAILED = 2;
	public static final int USER_DATA_LOAD_FAILED = 3;
	public static final int NETWORK_FAILED = 4;
	public static final int CLOSE = 5;
	public static final int REFRESH = 6;

	private static final String[] KO = {
			"안드로이드 ID를 가져올 수 없습니다.",
			"광고 ID를 가져올 수 없습니다.",
			"MAC 주소를 가져올 수 없습니다.",
			"사용자 정보를 불러올 수 없습니다.",
			"서버에 연결할 수 없습니다.",
			"닫기",
			"새로고침"};
	private static final String[] EN = {
			"Could not get the Android ID.",
			"Could not get the advertising ID.",
			"Could not get the MAC address.",
			"Could not load the user data.",
			"Could not reach the server.",
			"Close",
			"Refresh"};

	public static String getString(int key, String localeCode) {
		// A null locale code picks English; a key outside 0 to 6 throws
		// ArrayIndexOutOfBoundsException.
		return "ko".equals(localeCode) ? KO[key] : EN[key];
	}
}
