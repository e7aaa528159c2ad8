package com.ibm.jsse2;

import java.util.HexFormat;

/**
 * The session id of a hello message, 0 to 32 bytes.
 */
final class SessionId {
	private final byte[] sessionId;

	SessionId(byte[] sessionId) {
		this.sessionId = sessionId;
	}

	int length() {
		return this.sessionId.length;
	}

	byte[] getId() {
		return this.sessionId.clone();
	}

	@Override
	public String toString() {
		return "{" + HexFormat.ofDelimiter(", ").formatHex(this.sessionId) + "}";
	}
}
