/*
 * Reads the serialized header objects of an upgrade file in a fixed order (version, date,
 * signature, name, description, then a Long byte count) and copies the next count bytes into a
 * second file. The header is read through an ObjectInputStream and the data through a buffered
 * stream over the same file stream, so the copy starts wherever the header reads left the
 * underlying file.
 */
package com.selrenor.upgrade;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;

/**
 * Test function for reading an upgrade file and extracting
 * the gzip data.
 *
 */
class extractUpgradeFile {
    public static void main(String [] args) {

	ObjectInputStream in;	
	BufferedInputStream zipStream;
	BufferedOutputStream fileStream;
	int cnt =0;
	byte [] readbuffer = new byte[1024];
	int num_bytes_read;

	// Both the input and output paths are required; with fewer arguments the usage line is printed
	// and the program exits with status 0.
	if (args.length < 2) {
	    System.err.println("usage: extractUpgradeFile <infile> <outfile>");
	    System.exit(0);
	}
	try {
	    FileInputStream stream = new FileInputStream(args[0]);
	    in = new ObjectInputStream(stream);
	    zipStream = new BufferedInputStream(stream);
	    
	    fileStream = new BufferedOutputStream( new FileOutputStream(args[1]));

	    // read upgrade header from stream
	    Version version = (Version)in.readObject();
	    UpgradeDate upgradeDate = (UpgradeDate)in.readObject();
	    Signature signature = (Signature)in.readObject();
	    UpgradeName upgradeName = (UpgradeName)in.readObject();
	    UpgradeDescription upgradeDescription = (UpgradeDescription)in.readObject();
	    Long dataSize = (Long)in.readObject();
	    System.out.println("DATA SIZE: " + dataSize);

	    // copy the compressed data
	    while (cnt < dataSize) {
		num_bytes_read = zipStream.read(readbuffer, 0, readbuffer.length);
		if (num_bytes_read < 0)
		    throw new EOFException("the data ends after " + cnt + " of " + dataSize + " bytes");
		cnt += num_bytes_read;
		fileStream.write(readbuffer, 0, num_bytes_read);
	    }
	    fileStream.flush();
	    System.out.println("Finished extracting .gz file!");

	    zipStream.close();
	    fileStream.close();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
}
