/*
 * StreamRecord holding a package signature; the test expects a mismatch to be rejected.
 */
package com.selrenor.upgrade;

public class Signature extends StreamRecord {
	public Signature(String data) {
		super(data);
	}
}
