package com.ibm.jsse2;

import java.util.HexFormat;

/**
 * One extension of a hello message: its type and its data. Extensions that
 * are read stay in this raw form.
 */
class HelloExtension {
	final int type;
	final byte[] data;

	HelloExtension(int type, byte[] data) {
		this.type = type;
		this.data = data;
	}

	@Override
	public String toString() {
		return "Extension type " + this.type + ", data: {" + HexFormat.ofDelimiter(", ").formatHex(this.data) + "}";
	}
}
