/*
 * StreamRecord carrying the package date as free text, such as Date.toString().
 */
package com.selrenor.upgrade;

public class UpgradeDate extends StreamRecord {
	public UpgradeDate(String data) {
		super(data);
	}
}
