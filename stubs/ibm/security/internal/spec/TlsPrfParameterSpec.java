/*
 * Stand-in for the runtime's TLS PRF parameter class, which this JDK lacks:
 * it only holds the parameters that a TLS PRF key generator is initialised
 * with. Finished builds one before it asks for that generator.
 */
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

public class TlsPrfParameterSpec implements AlgorithmParameterSpec {
	private final SecretKey secret;
	private final String label;
	private final byte[] seed;
	private final int outputLength;
	private final String prfHashAlg;
	private final int prfHashLength;
	private final int prfBlockSize;

	public TlsPrfParameterSpec(SecretKey secret, String label, byte[] seed, int outputLength, String prfHashAlg, int prfHashLength, int prfBlockSize) {
		this.secret = secret;
		this.label = label;
		this.seed = seed.clone();
		this.outputLength = outputLength;
		this.prfHashAlg = prfHashAlg;
		this.prfHashLength = prfHashLength;
		this.prfBlockSize = prfBlockSize;
	}
}
