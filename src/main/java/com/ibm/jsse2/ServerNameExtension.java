/*
 * Encodes hosts as server_name extension data: each host becomes name type 0, a 16-bit length and
 * its ASCII bytes, and the whole list goes under another 16-bit length.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The server_name extension (0): one host_name entry a host.
 */
final class ServerNameExtension extends HelloExtension {

	ServerNameExtension(List<String> hosts) throws IOException {
		super(0, encode(hosts));
	}

	private static byte[] encode(List<String> hosts) throws IOException {
		HandshakeOutputStream names = new HandshakeOutputStream();
		for ( String host : hosts ) {
			names.putInt8(0);
			names.putBytes16(host.getBytes(StandardCharsets.US_ASCII));
		}

		HandshakeOutputStream out = new HandshakeOutputStream();
		// For "localhost" this gives 00 0C, then 00, then 00 09 and the 9 name bytes: 14 bytes in
		// all.
		out.putBytes16(names.toByteArray());
		return out.toByteArray();
	}
}
