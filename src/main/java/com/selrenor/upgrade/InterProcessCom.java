/*
 * Wraps one socket in a pair of Java object streams so both ends exchange StreamRecord objects.
 * setSocket must run before send or receive, which otherwise find null streams.
 */
package com.selrenor.upgrade;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * Sends and receives records as serialized objects over a socket.
 */
public class InterProcessCom {
	ObjectOutputStream out;
	ObjectInputStream in;

	public void setSocket(Socket socket) throws IOException {
		// The output stream is built and flushed first because the ObjectInputStream constructor
		// blocks until it reads the peer's stream header; if both ends built their input first,
		// both would wait forever.
		out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		in = new ObjectInputStream(socket.getInputStream());
	}

	public StreamRecord receive() throws IOException, ClassNotFoundException {
		// An object that is not a StreamRecord fails here with ClassCastException.
		return (StreamRecord)in.readObject();
	}

	public void send(Object obj) throws IOException {
		out.writeObject(obj);
		// a record sent again must arrive with its new data
		out.reset();
		out.flush();
	}
}
