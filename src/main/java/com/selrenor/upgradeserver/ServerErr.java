/*
 * Checked exception holding just a message, package-private to upgradeserver.
 */
package com.selrenor.upgradeserver;

class ServerErr extends Exception {
	ServerErr(String message) {
		super(message);
	}
}
