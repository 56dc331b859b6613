/*
 * Message-only checked exception, usable only within the upgradeserver package.
 */
package com.selrenor.upgradeserver;

class StatusErr extends Exception {
	StatusErr(String message) {
		super(message);
	}
}
