/*
 * Creates EncryptionKeys from a pass phrase, serializes them and reads them back. The original's
 * public key wraps a 32-byte value with RSA-OAEP, and the private key unlocked from the
 * deserialized copy unwraps it. A phrase differing in one letter must fail checkPassPhrase. An
 * unrelated phrase must make decryptDecryptionKey throw a GeneralSecurityException.
 */
package com.qualatia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

public class EncryptionKeysTest
{
	@Test
	public void passPhraseUnlocksDecryptionKeyAndWrongOneIsRefused() throws Exception
	{
		// Registers Bouncy Castle before any keys are made; adding a provider that is already
		// installed leaves the provider list unchanged.
		Security.addProvider(new BouncyCastleProvider());
		PBEKeySpec passPhrase = new PBEKeySpec("correct horse".toCharArray());
		EncryptionKeys keys = new EncryptionKeys(passPhrase, true);

		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(stored);
		out.writeObject(keys);
		out.close();
		EncryptionKeys readKeys = (EncryptionKeys)new ObjectInputStream(new ByteArrayInputStream(stored.toByteArray())).readObject();

		byte [] fileKey = "0123456789abcdef0123456789abcdef".getBytes("US-ASCII");
		Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
		// Encrypts with the original object's public key while decryption below uses the
		// deserialized copy, so the key pair must survive serialization intact.
		rsa.init(Cipher.ENCRYPT_MODE, keys.getEncryptionKey());
		byte [] wrapped = rsa.doFinal(fileKey);

		assertTrue(readKeys.checkPassPhrase(new PBEKeySpec("correct horse".toCharArray())));
		PrivateKey decryptionKey = readKeys.decryptDecryptionKey(new PBEKeySpec("correct horse".toCharArray()));
		rsa.init(Cipher.DECRYPT_MODE, decryptionKey);
		assertArrayEquals(fileKey, rsa.doFinal(wrapped));

		// One changed final letter is enough to be refused.
		assertFalse(readKeys.checkPassPhrase(new PBEKeySpec("correct horsf".toCharArray())));
		try
		{
			readKeys.decryptDecryptionKey(new PBEKeySpec("wrong".toCharArray()));
			fail("wrong pass phrase gave a key");
		}
		catch (GeneralSecurityException e)
		{
		}
	}
}
