/*
 * Serializable base of every message on the upgrade stream, carrying a payload of any type and an
 * error flag. Subclasses add only constructors, so a record's class tells which item it is. A set
 * error flag ends the reading loops in the test and the client. data must itself be serializable,
 * or sending the record fails with NotSerializableException.
 */
package com.selrenor.upgrade;

import java.io.Serializable;

/**
 * One record of the upgrade stream: its data and whether it reports an error.
 */
public class StreamRecord implements Serializable {
	Object data;
	boolean error;

	public StreamRecord() {
	}

	public StreamRecord(Object data) {
		this.data = data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public boolean isError() {
		return error;
	}

	public String toString() {
		return String.valueOf(data);
	}
}
