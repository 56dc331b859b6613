/*
 * Status record of another kind; the test leaves these out when rebuilding script output.
 */
package com.selrenor.upgrade;

public class UpgradeServerStatus extends Status {
	public UpgradeServerStatus(String data) {
		super(data);
	}
}
