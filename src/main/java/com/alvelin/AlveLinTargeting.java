/*
 * Keeps targeting values in static fields that every layout and adapter reads, so one setting
 * applies to the whole process. The calendar and set are stored as given, and the tests reset
 * gender and birth date after each case.
 */
package com.alvelin;

import java.util.Calendar;
import java.util.Set;

/**
 * What the app knows of its user, handed on to the ad networks, and the country it asks for.
 */
public class AlveLinTargeting {
	public enum Gender {
		UNKNOWN, MALE, FEMALE
	}

	/** "cn" for mainland China, any other code for abroad; empty takes the device's. */
	public static String countryCode = "";

	private static Gender gender = Gender.UNKNOWN;
	private static Calendar birthDate;
	private static Set<String> keywordSet;

	public static Gender getGender() {
		return gender;
	}

	public static void setGender(Gender gender) {
		// Null turns into UNKNOWN, so getGender() never returns null.
		AlveLinTargeting.gender = gender == null ? Gender.UNKNOWN : gender;
	}

	public static Calendar getBirthDate() {
		return birthDate;
	}

	public static void setBirthDate(Calendar birthDate) {
		AlveLinTargeting.birthDate = birthDate;
	}

	public static Set<String> getKeywordSet() {
		return keywordSet;
	}

	public static void setKeywordSet(Set<String> keywordSet) {
		AlveLinTargeting.keywordSet = keywordSet;
	}
}
