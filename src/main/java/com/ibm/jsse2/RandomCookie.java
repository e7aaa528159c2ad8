/*
 * Makes the 32 random bytes of a hello from a generator, or reads them from a message body; it
 * writes them unchanged and prints them.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * The 32 random bytes of a hello message: a 4-byte gmt_unix_time, then 28
 * random bytes.
 */
final class RandomCookie {
	byte[] randomBytes = new byte[32];

	RandomCookie(SecureRandom generator) {
		generator.nextBytes(this.randomBytes);
		// Writes the seconds since the epoch, big-endian, over the first 4 random bytes; the other
		// 28 stay random.
		ByteBuffer.wrap(this.randomBytes).putInt((int) (System.currentTimeMillis() / 1000));
	}

	RandomCookie(HandshakeInputStream in) throws IOException {
		in.read(this.randomBytes);
	}

	void send(HandshakeOutputStream out) throws IOException {
		out.write(this.randomBytes);
	}

	void print(PrintStream out) {
		// & 0xFFFFFFFFL reads the time as unsigned, so a value above 2^31 does not print as
		// negative.
		long gmtUnixTime = ByteBuffer.wrap(this.randomBytes).getInt() & 0xFFFFFFFFL;
		out.println("GMT: " + gmtUnixTime + " bytes = { " + HexFormat.ofDelimiter(", ").formatHex(this.randomBytes, 4, 32) + " }");
	}
}
