package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The bytes of handshake messages as they are written: big-endian integers
 * and byte vectors with a 1, 2 or 3 byte length in front.
 */
final class HandshakeOutputStream extends ByteArrayOutputStream {

	void putInt8(int i) {
		this.write(i);
	}

	void putInt16(int i) {
		this.write(i >> 8);
		this.write(i);
	}

	void putInt24(int i) {
		this.write(i >> 16);
		this.putInt16(i);
	}

	void putBytes8(byte[] b) throws IOException {
		this.putInt8(b.length);
		this.write(b);
	}

	void putBytes16(byte[] b) throws IOException {
		this.putInt16(b.length);
		this.write(b);
	}

	void putBytes24(byte[] b) throws IOException {
		this.putInt24(b.length);
		this.write(b);
	}
}
