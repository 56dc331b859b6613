/*
 * StreamRecord holding the string a client sends before any other record.
 */
package com.selrenor.upgrade;

public class MagicNumber extends StreamRecord {
	public MagicNumber(String data) {
		super(data);
	}
}
