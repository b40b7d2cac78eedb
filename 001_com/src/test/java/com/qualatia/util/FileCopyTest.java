/*
 * Runs the platform FileCopy from SystemInfo on a 200,000-byte patterned file. A plain copy must
 * carry over the bytes, the modification time and the rw-r----- mode. Encrypting to an RSA public
 * key with a fresh 128-bit AES key, then decrypting with the private key, must give back the
 * original bytes.
 */
package com.qualatia.util;

import com.qualatia.util.pauseabort.PauseAbort;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import javax.crypto.KeyGenerator;

import org.junit.Assert;
import org.junit.Test;

public class FileCopyTest
{
	private static byte [] testData()
	{
		// Rebuilt on every call, so each comparison gets a fresh array with the same contents.
		byte [] data = new byte[200000];
		for (int curByte = 0; curByte < data.length; curByte++)
			data[curByte] = (byte)(curByte * 31 + curByte / 1000);
		return data;
	}

	@Test
	public void copiesDataAndMetaData() throws Exception
	{
		File dir = Files.createTempDirectory("filecopy").toFile();
		File source = new File(dir, "source");
		Files.write(source.toPath(), testData());
		Files.setPosixFilePermissions(source.toPath(), PosixFilePermissions.fromString("rw-r-----"));
		// A whole number of seconds, so the equality check holds even where file times are kept
		// only to the second.
		source.setLastModified(1300000000000L);
		File dest = new File(dir, "dest");
		SystemInfo systemInfo = SystemInfo.getSystemInfo();
		// dest does not exist beforehand and must be created by the copy.
		systemInfo.getFileCopy().copyFile(systemInfo.getClientFileForFile(source), false, systemInfo.getClientFileForFile(dest), false, true, new PauseAbort(null), null);
		Assert.assertArrayEquals(testData(), Files.readAllBytes(dest.toPath()));
		Assert.assertEquals(1300000000000L, dest.lastModified());
		Assert.assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(dest.toPath())));
	}

	@Test
	public void encryptThenDecryptRoundTrips() throws Exception
	{
		File dir = Files.createTempDirectory("filecopy").toFile();
		File source = new File(dir, "source");
		Files.write(source.toPath(), testData());
		File encrypted = new File(dir, "encrypted");
		File restored = new File(dir, "restored");
		KeyPairGenerator pairGenerator = KeyPairGenerator.getInstance("RSA");
		pairGenerator.initialize(2048);
		KeyPair keyPair = pairGenerator.generateKeyPair();
		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
		keyGenerator.init(128);
		SystemInfo systemInfo = SystemInfo.getSystemInfo();
		FileCopy copier = systemInfo.getFileCopy();
		copier.encryptFile(null, "source", systemInfo.getClientFileForFile(source), systemInfo.getClientFileForFile(encrypted), keyPair.getPublic(),
				keyGenerator.generateKey(), true, true, new PauseAbort(null), null);
		// Shows only that the output differs from the plaintext, not how it is laid out.
		Assert.assertFalse(Arrays.equals(testData(), Files.readAllBytes(encrypted.toPath())));
		copier.decryptFile(systemInfo.getClientFileForFile(encrypted), true, keyPair.getPrivate(), systemInfo.getClientFileForFile(restored), true, new PauseAbort(null), null);
		Assert.assertArrayEquals(testData(), Files.readAllBytes(restored.toPath()));
	}
}
