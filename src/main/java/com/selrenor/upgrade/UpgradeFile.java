/*
 * Collects one upgrade package on the receiving side. Each receive method reads the next record
 * from an InterProcessCom, casts it to the expected type and keeps it, so calls must follow the
 * order in which the sender writes the records, or a ClassCastException follows. receiveData
 * copies the byte-array payload of the next record straight into a file. After the patch runs,
 * setAppliedOK and setDateApplied record the outcome, and write serializes the whole object to a
 * file.
 */
package com.selrenor.upgrade;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

/**
 * An upgrade package as the server receives it; written out as the
 * record of an applied patch.
 */
public class UpgradeFile implements Serializable {
	UpgradeDate date;
	Signature signature;
	UpgradeName name;
	Version version;
	boolean appliedOK;
	Date dateApplied;

	public UpgradeDate receiveDate(InterProcessCom comm) throws IOException, ClassNotFoundException {
		date = (UpgradeDate)comm.receive();
		return date;
	}

	public Signature receiveSignature(InterProcessCom comm) throws IOException, ClassNotFoundException {
		signature = (Signature)comm.receive();
		return signature;
	}

	public UpgradeName receiveName(InterProcessCom comm) throws IOException, ClassNotFoundException {
		name = (UpgradeName)comm.receive();
		return name;
	}

	public Version receiveVersion(InterProcessCom comm) throws IOException, ClassNotFoundException {
		version = (Version)comm.receive();
		return version;
	}

	public void receiveData(String fileName, InterProcessCom comm) throws IOException, ClassNotFoundException {
		try (FileOutputStream out = new FileOutputStream(fileName)) {
			// FileOutputStream has already created or truncated the file, so a record whose data
			// is not a byte[] leaves it empty and throws ClassCastException.
			out.write((byte [])comm.receive().getData());
		}
	}

	public void setAppliedOK(boolean appliedOK) {
		this.appliedOK = appliedOK;
	}

	public void setDateApplied() {
		dateApplied = new Date();
	}

	public void write(String fileName) throws IOException {
		// Every field is written, including the received records; dateApplied stays null unless
		// setDateApplied ran first.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileName))) {
			out.writeObject(this);
		}
	}
}
