/*
 * Keeps hello extensions in order. The reading constructor splits a block with a 16-bit length
 * into type and data pairs, and send writes them back with the same framing. length returns
 * exactly the number of bytes send writes.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The extensions of a hello message; none at all when empty.
 */
final class HelloExtensions {
	final List<HelloExtension> list = new ArrayList<HelloExtension>();

	HelloExtensions() {
	}

	HelloExtensions(HandshakeInputStream in) throws IOException {
		HandshakeInputStream extensions = new HandshakeInputStream(in.getBytes16());
		// Reads until the block is used up; a truncated entry makes the stream throw
		// SSLProtocolException.
		while ( extensions.available() > 0 ) {
			this.list.add(new HelloExtension(extensions.getInt16(), extensions.getBytes16()));
		}
	}

	void add(HelloExtension extension) {
		this.list.add(extension);
	}

	int length() {
		if ( this.list.isEmpty() ) {
			return 0;
		}

		// 2 bytes for the overall length, then 4 per extension for its type and data length: a
		// server_name of "localhost" with 14 data bytes gives 2 + 4 + 14 = 20.
		int len = 2;
		for ( HelloExtension extension : this.list ) {
			len += 4 + extension.data.length;
		}

		return len;
	}

	void send(HandshakeOutputStream out) throws IOException {
		// With no extensions not even the length is written, so the message simply ends there.
		if ( this.list.isEmpty() ) {
			return;
		}

		out.putInt16(this.length() - 2);
		for ( HelloExtension extension : this.list ) {
			out.putInt16(extension.type);
			out.putBytes16(extension.data);
		}
	}

	void print(PrintStream out) {
		for ( HelloExtension extension : this.list ) {
			out.println(extension);
		}
	}
}
