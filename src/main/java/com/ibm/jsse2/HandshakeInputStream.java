package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

/**
 * The bytes of received handshake messages: big-endian integers and byte
 * vectors with a 1, 2 or 3 byte length in front. Reading past the end is a
 * protocol error.
 */
final class HandshakeInputStream extends ByteArrayInputStream {

	HandshakeInputStream(byte[] data) {
		super(data);
	}

	int getInt8() throws IOException {
		int i = this.read();
		if ( i < 0 ) {
			throw new SSLProtocolException("Handshake message is too short");
		}

		return i;
	}

	int getInt16() throws IOException {
		return (this.getInt8() << 8) | this.getInt8();
	}

	int getInt24() throws IOException {
		return (this.getInt8() << 16) | this.getInt16();
	}

	byte[] getBytes8() throws IOException {
		return this.getBytes(this.getInt8());
	}

	byte[] getBytes16() throws IOException {
		return this.getBytes(this.getInt16());
	}

	byte[] getBytes24() throws IOException {
		return this.getBytes(this.getInt24());
	}

	private byte[] getBytes(int len) throws IOException {
		if ( len > this.available() ) {
			throw new SSLProtocolException("Handshake message is too short");
		}

		byte[] b = new byte[len];
		this.read(b, 0, len);
		return b;
	}
}
