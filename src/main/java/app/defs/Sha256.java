package app.defs;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** A running SHA-256 whose state can be copied part way. */
public final class Sha256 {

	private final MessageDigest digest;

	public Sha256() {
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private Sha256(MessageDigest digest) {
		this.digest = digest;
	}

	public Sha256 update(byte[] data, int offset, int length) {
		digest.update(data, offset, length);
		return this;
	}

	/** A hasher with this one's state, to go on separately. */
	public Sha256 copy() {
		try {
			return new Sha256((MessageDigest) digest.clone());
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] digest() {
		return digest.digest();
	}
}
