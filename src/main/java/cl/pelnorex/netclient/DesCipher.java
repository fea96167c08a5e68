/*
 * Holds two DES/ECB ciphers, one for encrypting and one for decrypting, which setKey always
 * initializes with the same key. Both start uninitialized, so setKey must run before encrypt or
 * decrypt. With NoPadding, input lengths must be multiples of the block size, and getPadding gives
 * the fill needed.
 */
package cl.pelnorex.netclient;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * DesCipher.
 * 
 * The DES cipher.
 * 
 */

final class DesCipher {

	private final Cipher encryptCipher, decryptCipher;

	DesCipher() {

		super();
		try {
			this.encryptCipher = Cipher.getInstance("DES/ECB/NoPadding");
			this.decryptCipher = Cipher.getInstance("DES/ECB/NoPadding");
		} catch (GeneralSecurityException e) {
			throw new NetException(e);
		}
	}

	/**
	 * With 8-byte blocks, a length of 13 needs 3 bytes and 16 needs 0. A non-positive block size
	 * yields 0.
	 */
	final int getPadding(int plaintextLength) {

		if (plaintextLength < 0) {
			throw new IllegalArgumentException("size is negative");
		}
		final int padding;
		final int blockSize, x;
		padding = 0;
		blockSize = encryptCipher.getBlockSize();
		if (blockSize > 0) {
			x = plaintextLength % blockSize;
			if (x > 0) {
				return (blockSize - x);
			}
		}
		return padding;
	}

	final void setKey(byte[] key) {

		final SecretKeySpec keySpec;
		keySpec = new SecretKeySpec(key, "DES");
		try {
			// Both locks are held, encrypt first, so no encrypt or decrypt runs while the key is
			// half changed.
			synchronized (encryptCipher) {
				synchronized (decryptCipher) {
					encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec);
					decryptCipher.init(Cipher.DECRYPT_MODE, keySpec);
				}
			}
		} catch (GeneralSecurityException e) {
			throw new NetException(e);
		}
	}

	final byte[] encrypt(byte[] plaintextBytes, int plaintextLength) {

		if (plaintextBytes == null) {
			throw new NullPointerException("bytes is null");
		}
		try {
			synchronized (encryptCipher) {
				return encryptCipher.doFinal(plaintextBytes, 0,
						plaintextLength);
			}
		} catch (GeneralSecurityException e) {
			throw new NetException(e);
		}
	}

	/**
	 * A length that is not a block multiple makes doFinal fail; that failure is rethrown as a
	 * NetException.
	 */
	final byte[] decrypt(byte[] ciphertextBytes, int ciphertextLength) {

		if (ciphertextBytes == null) {
			throw new NullPointerException("bytes is null");
		}
		try {
			synchronized (decryptCipher) {
				return decryptCipher.doFinal(ciphertextBytes, 0,
						ciphertextLength);
			}
		} catch (GeneralSecurityException e) {
			throw new NetException(e);
		}
	}

}
