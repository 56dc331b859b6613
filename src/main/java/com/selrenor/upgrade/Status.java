/*
 * Base record for progress text; the no-arg constructor leaves data null, so toString gives
 * "null".
 */
package com.selrenor.upgrade;

public class Status extends StreamRecord {
	public Status() {
	}

	public Status(String data) {
		super(data);
	}
}
