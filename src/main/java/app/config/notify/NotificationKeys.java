/*
 * Defines the surrogate keys for incoming calls, missed calls and SMS, and groups the call keys
 * and the SMS key into sets.
 */
package app.config.notify;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class NotificationKeys {
	
	public static String incomingCallKey = "ans_incoming_call";
	public static String missedCallKey = "ans_missed_call";
	/**
	 * The sets are built once, when the class initializes, from the field values at that time, so
	 * later assignments to the key fields do not change them.
	 */
	public static Set<String> callKeys = new HashSet(Arrays
		.asList(new String[] {
		NotificationKeys.incomingCallKey,
		NotificationKeys.missedCallKey
	}));
	public static String smsKey = "ans_sms";
	public static Set<String> smsKeys = new HashSet(Arrays
		.asList(new String[] {
		NotificationKeys.smsKey
	}));
	/**
	 * The same keys under the names the pairing screen uses.
	 */
	public static final String INCOMING_CALL = "ans_incoming_call";
	public static final String MISSED_CALL = "ans_missed_call";
	public static final String SMS = "ans_sms";
}
