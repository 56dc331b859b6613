/*
 * StreamRecord with the package description; the packer writes it and the sender drops it.
 */
package com.selrenor.upgrade;

public class UpgradeDescription extends StreamRecord {
	public UpgradeDescription(String data) {
		super(data);
	}
}
