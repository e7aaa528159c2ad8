package com.ibm.jsse2;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

/**
 * Debug output, switched on by the system property javax.net.debug: "all",
 * or a list of options separated by commas, colons or blanks.
 */
public final class Debug {
	private static final String options = System.getProperty("javax.net.debug");

	/*
	 * Returns a Debug for the option while it is on, else null.
	 */
	static Debug getInstance(String option) {
		return isOn(option) ? new Debug() : null;
	}

	static boolean isOn(String option) {
		if ( options == null ) {
			return false;
		}

		List<String> on = Arrays.asList(options.toLowerCase().split("[,:\\s]+"));
		return on.contains("all") || on.contains(option.toLowerCase());
	}

	static void println(PrintStream out, String label, byte[] data) {
		out.println(label + "{ " + HexFormat.ofDelimiter(", ").formatHex(data) + " }");
	}
}
