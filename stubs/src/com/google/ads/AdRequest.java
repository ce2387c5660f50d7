// Stand-in for the Google AdMob Ads SDK, which can't be had here: the targeting of one ad request.
package com.google.ads;

import java.util.Set;

public class AdRequest {
	public enum Gender {
		MALE, FEMALE
	}

	/**
	 * This stub has only two codes, while the SDK's ErrorCode also has NETWORK_ERROR and
	 * INTERNAL_ERROR.
	 */
	public enum ErrorCode {
		INVALID_REQUEST, NO_FILL
	}

	boolean testing;
	Gender gender;
	String birthday;
	Set<String> keywords;

	public void setTesting(boolean testing) {
		this.testing = testing;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setKeywords(Set<String> keywords) {
		this.keywords = keywords;
	}
}
