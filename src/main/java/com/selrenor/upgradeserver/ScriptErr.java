/*
 * Checked exception carrying only a message, visible only inside the upgradeserver package.
 */
package com.selrenor.upgradeserver;

class ScriptErr extends Exception {
	ScriptErr(String message) {
		super(message);
	}
}
