package com.qualatia.util;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * The key pair of an encrypted backup set. Backups are encrypted with the public key, which is
 * kept in the clear; the private key needed to restore is kept only encrypted under a key derived
 * from the user's pass phrase. The keys are stored as their standard encodings (X.509, PKCS#8),
 * so the serialized form does not depend on a provider's key classes.
 */
public class EncryptionKeys implements Serializable
{
	private static final long serialVersionUID = 6172839507516832091L;

	static final String kKeyAlgorithm = "RSA";
	static final int kKeySize = 2048;
	static final String kPBEProvider = "BC";
	static final String kPBEAlgorithm = "PBEWithSHA256And256BitAES-CBC-BC";
	static final int kSaltLen = 16;
	static final int kIterationCount = 10000;

	private byte [] encodedEncryptionKey;
	private byte [] encryptedDecryptionKey;
	private byte [] salt;
	private int iterationCount;
	private transient PublicKey encryptionKey;

	/**
	 * Generates a new key pair and encrypts its private key under passPhrase. If clearPassPhrase
	 * is true the password in passPhrase is cleared afterwards.
	 */
	public EncryptionKeys(PBEKeySpec passPhrase, boolean clearPassPhrase) throws NoSuchAlgorithmException,
		NoSuchProviderException, NoSuchPaddingException, InvalidKeySpecException, InvalidKeyException,
		IllegalBlockSizeException, BadPaddingException
	{
		SecureRandom random = new SecureRandom();
		KeyPairGenerator generator = KeyPairGenerator.getInstance(kKeyAlgorithm);
		generator.initialize(kKeySize, random);
		KeyPair keyPair = generator.generateKeyPair();
		encryptionKey = keyPair.getPublic();
		encodedEncryptionKey = encryptionKey.getEncoded();
		salt = new byte[kSaltLen];
		random.nextBytes(salt);
		iterationCount = kIterationCount;
		byte [] encodedDecryptionKey = keyPair.getPrivate().getEncoded();
		encryptedDecryptionKey = getPassPhraseCipher(Cipher.ENCRYPT_MODE, passPhrase).doFinal(encodedDecryptionKey);
		Arrays.fill(encodedDecryptionKey, (byte)0);
		if (clearPassPhrase)
			passPhrase.clearPassword();
	}

	public synchronized PublicKey getEncryptionKey()
	{
		if (encryptionKey == null)
		{
			try
			{
				encryptionKey = KeyFactory.getInstance(kKeyAlgorithm).generatePublic(new X509EncodedKeySpec(encodedEncryptionKey));
			}
			catch (GeneralSecurityException e)
			{
				throw new IllegalStateException("Stored encryption key cannot be decoded", e);
			}
		}
		return encryptionKey;
	}

	/**
	 * Decrypts the private key with passPhrase. A wrong pass phrase throws (usually
	 * BadPaddingException, otherwise InvalidKeySpecException or InvalidKeyException).
	 */
	public PrivateKey decryptDecryptionKey(PBEKeySpec passPhrase) throws GeneralSecurityException
	{
		byte [] encodedDecryptionKey = getPassPhraseCipher(Cipher.DECRYPT_MODE, passPhrase).doFinal(encryptedDecryptionKey);
		PrivateKey decryptionKey;
		try
		{
			decryptionKey = KeyFactory.getInstance(kKeyAlgorithm).generatePrivate(new PKCS8EncodedKeySpec(encodedDecryptionKey));
		}
		finally
		{
			Arrays.fill(encodedDecryptionKey, (byte)0);
		}
		if (!((RSAPrivateKey)decryptionKey).getModulus().equals(((RSAPublicKey)getEncryptionKey()).getModulus()))
			throw new InvalidKeyException("Decrypted key does not match the encryption key");
		return decryptionKey;
	}

	/**
	 * True if passPhrase decrypts the private key. Errors other than a wrong pass phrase (a
	 * missing provider, say) are thrown.
	 */
	public boolean checkPassPhrase(PBEKeySpec passPhrase) throws GeneralSecurityException
	{
		try
		{
			decryptDecryptionKey(passPhrase);
			return true;
		}
		catch (BadPaddingException e)
		{
			return false;
		}
		catch (InvalidKeySpecException e)
		{
			return false;
		}
		catch (InvalidKeyException e)
		{
			return false;
		}
	}

	/**
	 * Encrypts the private key under newPassPhrase instead of oldPassPhrase; the key pair stays, so
	 * backups already made restore with the new pass phrase. A wrong oldPassPhrase throws.
	 */
	public void changePassPhrase(PBEKeySpec oldPassPhrase, PBEKeySpec newPassPhrase) throws GeneralSecurityException
	{
		byte [] encodedDecryptionKey = decryptDecryptionKey(oldPassPhrase).getEncoded();
		encryptedDecryptionKey = getPassPhraseCipher(Cipher.ENCRYPT_MODE, newPassPhrase).doFinal(encodedDecryptionKey);
		Arrays.fill(encodedDecryptionKey, (byte)0);
	}

	private Cipher getPassPhraseCipher(int mode, PBEKeySpec passPhrase) throws NoSuchAlgorithmException,
		NoSuchProviderException, NoSuchPaddingException, InvalidKeySpecException, InvalidKeyException
	{
		char [] password = passPhrase.getPassword();
		SecretKey passPhraseKey;
		try
		{
			passPhraseKey = SecretKeyFactory.getInstance(kPBEAlgorithm, kPBEProvider).generateSecret(new PBEKeySpec(password));
		}
		finally
		{
			Arrays.fill(password, '\0');
		}
		Cipher cipher = Cipher.getInstance(kPBEAlgorithm, kPBEProvider);
		try
		{
			cipher.init(mode, passPhraseKey, new PBEParameterSpec(salt, iterationCount));
		}
		catch (InvalidAlgorithmParameterException e)
		{
			throw new InvalidKeyException(e);
		}
		return cipher;
	}
}
