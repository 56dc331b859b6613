/*
 * Status record for install script output; the test joins these to rebuild the output.
 */
package com.selrenor.upgrade;

public class UpgradeScriptStatus extends Status {
	public UpgradeScriptStatus() {
	}

	public UpgradeScriptStatus(String data) {
		super(data);
	}
}
