/*
 * StreamRecord holding the package name, which names the patch record file in the test.
 */
package com.selrenor.upgrade;

public class UpgradeName extends StreamRecord {
	public UpgradeName(String data) {
		super(data);
	}
}
