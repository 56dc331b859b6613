/*
 * Holds the one fixed signature string that the packers and tests put into Signature records.
 */
package com.selrenor.upgrade;

/**
 * The signature that genuine upgrade packages carry.
 */
public class SignatureData {
	static final String SIGNATURE = "selrenor upgrade package";

	public static String getSignature() {
		return SIGNATURE;
	}
}
