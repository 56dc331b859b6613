/*
 * StreamRecord holding the package version, joined to the name in the test's patch path.
 */
package com.selrenor.upgrade;

public class Version extends StreamRecord {
	public Version(String data) {
		super(data);
	}
}
