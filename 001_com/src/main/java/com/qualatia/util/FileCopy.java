/*
 * Copies file content between ClientFile, FileLike and split-file segment targets, optionally
 * gzipping, and encrypts or decrypts whole files under a public-key-wrapped AES session key. Each
 * public entry point passes its source through sourceStream, which counts bytes for the progress
 * indicator and may unzip; copyToFork or copyStream then moves 64 KiB buffers and checks the
 * pauser after each one. The private segment streams make a split file behave as one continuous
 * stream in either direction. Copies into a ClientFile track success with a flag and delete the
 * partial destination in a finally block, and metadata is applied only after the data has been
 * written without an exception.
 */
package com.qualatia.util;

import com.qualatia.util.exceptions.ForkNotFoundException;
import com.qualatia.util.formats.splitfile.SplitFileDescriptor;
import com.qualatia.util.formats.splitfile.SplitFileSegmentInfo;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Copies files with all their forks and, if asked, their metadata. Compression gzips the data
 * fork; decompression only unzips data that starts with the gzip signature, so plain files pass
 * through unchanged.
 * <p>
 * Encrypted files hold, in this order: the magic "QENC", a format version (int), a compressed
 * flag, the original file name, the key wrapping transformation, the session key algorithm, the
 * wrapped session key and the IV (each an int length and the bytes). The rest is the AES/CBC
 * encrypted (and, if flagged, gzipped) list of forks: per fork true, its name, chunks of an int
 * length and the bytes, and a 0 length; false ends the list. The data fork comes first.
 */
public class FileCopy
{
	/**
	 * Four-byte marker at the start of every encrypted file; decryptStream peeks at it to tell
	 * encrypted sources from plain ones.
	 */
	static final byte [] kEncryptedMagic = {'Q', 'E', 'N', 'C'};
	/**
	 * Written into the header, and decryptStream rejects any other value, so a change to the
	 * layout needs a new number.
	 */
	static final int kEncryptedVersion = 1;
	static final String kSessionKeyAlgorithm = "AES";
	static final String kSessionCipher = "AES/CBC/PKCS5Padding";
	/**
	 * Size of every copy buffer and the largest chunk writeForkRecord ever writes, which is why
	 * decryptStream treats a longer chunk as corruption.
	 */
	static final int kBufferSize = 64 * 1024;

	protected Logger logger = Logger.getLogger(FileCopy.class);
	/**
	 * Supplies the fresh 16-byte IV that encryptFile stores in each file's header.
	 */
	private SecureRandom random = new SecureRandom();

	public FileCopy()
	{
	}

	public void copyFile(FileLike source, boolean decompress, ClientFile dest, boolean compress, boolean copyMetaData,
			PauserControlleeIF pauser, FileCopyProgressIndicatorIF progress) throws IOException, AbortedException
	{
		// A null user makes setMetaData use the user-less setMetaData of dest.
		copyFile(null, source, decompress, dest, compress, copyMetaData, pauser, progress);
	}

	/**
	 * Copies source to dest. A directory source only creates dest. The metadata is set as user when
	 * one is given.
	 */
	public void copyFile(User user, FileLike source, boolean decompress, ClientFile dest, boolean compress, boolean copyMetaData,
			PauserControlleeIF pauser, FileCopyProgressIndicatorIF progress) throws IOException, AbortedException
	{
		// Read before the copy but applied only at the end, so an exception during the copy leaves
		// dest without metadata.
		ClientFileMetaData sourceMD = copyMetaData ? source.getMetaData() : null;
		if (source.isDirectory())
		{
			if (!dest.exists())
				dest.mkdirs();
		}
		else
		{
			String [] forkNames = source.getForkNames();
			String dataFork = dataForkName(forkNames);
			boolean copied = false;
			try
			{
				// A source without the chosen data fork still produces an empty data fork at dest;
				// a failure here is fatal, unlike the other forks below.
				InputStream dataIn = hasFork(forkNames, dataFork) ? openInput(source, dataFork) : new ByteArrayInputStream(new byte[0]);
				copyToFork(sourceStream(dataIn, decompress, progress), dest, dataFork, compress, pauser);
				// The other forks are copied raw: never unzipped or zipped, even when decompress
				// or compress is set.
				for (String curFork : forkNames)
				{
					if (curFork.equals(dataFork))
						continue;
					InputStream forkIn = openInput(source, curFork);
					try
					{
						copyToFork(sourceStream(forkIn, false, progress), dest, curFork, false, pauser);
					} catch (ForkNotFoundException e)
					{
						// Only a fork missing on the destination side is tolerated; any other
						// IOException ends the copy and removes the partial dest.
						logger.warn(new WarnLogMessage("Fork {0} of {1} could not be written to {2}", curFork, source.getAbsolutePath(), dest.getAbsolutePath()));
					}
				}
				copied = true;
			} finally
			{
				// copied becomes true only after every fork is written, so any IOException or
				// AbortedException deletes dest.
				if (!copied)
					removePartial(dest);
			}
		}
		if (sourceMD != null)
			setMetaData(user, dest, sourceMD);
	}

	/**
	 * Writes the data fork of source into the segments dest hands out, asking for the next segment
	 * only when there is more data than the current one takes. Other forks are not split.
	 */
	public void copyFile(FileLike source, boolean decompress, SplitFileDescriptor dest, boolean compress, boolean copyMetaData,
			PauserControlleeIF pauser, FileCopyProgressIndicatorIF progress) throws IOException, AbortedException
	{
		String [] forkNames = source.getForkNames();
		String dataFork = dataForkName(forkNames);
		if (forkNames.length > 1)
			logger.warn(new WarnLogMessage("Only the data fork of {0} is copied to the split file", source.getAbsolutePath()));
		// Same empty-stream fallback as the ClientFile copy when the source lacks its data fork.
		InputStream in = sourceStream(hasFork(forkNames, dataFork) ? openInput(source, dataFork) : new ByteArrayInputStream(new byte[0]), decompress, progress);
		SegmentOutputStream segmentOut = new SegmentOutputStream(dest, dataFork);
		try
		{
			// Gzip wraps the segment stream, so segment lengths count compressed bytes and
			// segments must be joined before unzipping.
			OutputStream out = compress ? new GZIPOutputStream(segmentOut, kBufferSize) : segmentOut;
			copyStream(in, out, pauser);
			// Closing the chain finishes the gzip trailer and closes segmentOut, which completes
			// and reports the last segment.
			out.close();
		} finally
		{
			in.close();
			// After a successful close this does nothing; after a failure it closes the open
			// segment without reporting it finished.
			segmentOut.abandon();
		}
	}

	/**
	 * Joins the segments of source into dest. The metadata applied is the one source reports after
	 * the last segment.
	 */
	public void copyFile(SplitFileDescriptor source, boolean decompress, ClientFile dest, boolean compress, boolean copyMetaData,
			PauserControlleeIF pauser, FileCopyProgressIndicatorIF progress) throws IOException, AbortedException
	{
		SegmentInputStream segmentIn = new SegmentInputStream(source);
		boolean copied = false;
		try
		{
			// The fork name is the one segmentIn picked from the first segment when it was
			// constructed.
			copyToFork(sourceStream(segmentIn, decompress, progress), dest, segmentIn.getForkName(), compress, pauser);
			copied = true;
		} finally
		{
			if (!copied)
				removePartial(dest);
		}
		ClientFileMetaData sourceMD = copyMetaData ? source.getMetaData() : null;
		if (sourceMD != null)
			setMetaData(null, dest, sourceMD);
	}

	/**
	 * Encrypts all forks of source into the data fork of dest with fileKey (a new AES key if null),
	 * which is stored wrapped with publicKey.
	 */
	public void encryptFile(User user, String fileName, FileLike source, ClientFile dest, PublicKey publicKey, Key fileKey,
			boolean compress, boolean copyMetaData, PauserControlleeIF pauser, FileCopyProgressIndicatorIF progress)
			throws IOException, AbortedException
	{
		ClientFileMetaData sourceMD = copyMetaData ? source.getMetaData() : null;
		String [] forkNames = source.getForkNames();
		String dataFork = dataForkName(forkNames);
		boolean encrypted = false;
		OutputStream fileOut = new BufferedOutputStream(openOutput(dest, dataFork), kBufferSize);
		try
		{
			Key sessionKey;
			// A supplied key is used as an AES key built from its encoded bytes, whatever
			// algorithm the key itself reports.
			if (fileKey != null)
				sessionKey = new SecretKeySpec(fileKey.getEncoded(), kSessionKeyAlgorithm);
			else
			{
				KeyGenerator generator = KeyGenerator.getInstance(kSessionKeyAlgorithm);
				// With no supplied key, each file gets its own 128-bit AES key.
				generator.init(128);
				sessionKey = generator.generateKey();
			}
			// The transformation string is stored in the header so decryptStream can build the
			// same cipher for unwrapping.
			String wrapTransformation = wrapTransformation(publicKey);
			Cipher wrapCipher = Cipher.getInstance(wrapTransformation);
			wrapCipher.init(Cipher.WRAP_MODE, publicKey);
			byte [] wrappedKey = wrapCipher.wrap(sessionKey);
			byte [] iv = new byte[16];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(kSessionCipher);
			cipher.init(Cipher.ENCRYPT_MODE, sessionKey, new IvParameterSpec(iv));

			// The header is written in the clear; only what follows it passes through the cipher.
			DataOutputStream header = new DataOutputStream(fileOut);
			header.write(kEncryptedMagic);
			header.writeInt(kEncryptedVersion);
			header.writeBoolean(compress);
			// A null name is stored as an empty string; decryptStream reads this field and
			// discards it.
			header.writeUTF(fileName == null ? "" : fileName);
			header.writeUTF(wrapTransformation);
			header.writeUTF(kSessionKeyAlgorithm);
			header.writeInt(wrappedKey.length);
			header.write(wrappedKey);
			header.writeInt(iv.length);
			header.write(iv);
			header.flush();

			// On write, gzip runs before the cipher, so decryptStream must decrypt first and then
			// unzip.
			OutputStream payload = new CipherOutputStream(fileOut, cipher);
			if (compress)
				payload = new GZIPOutputStream(payload, kBufferSize);
			DataOutputStream records = new DataOutputStream(payload);
			// The data fork record always comes first; decryptStream relies on this to route the
			// first record into dest's data fork.
			writeForkRecord(records, hasFork(forkNames, dataFork) ? openInput(source, dataFork) : new ByteArrayInputStream(new byte[0]), dataFork, pauser, progress);
			for (String curFork : forkNames)
			{
				if (!curFork.equals(dataFork))
					writeForkRecord(records, openInput(source, curFork), curFork, pauser, progress);
			}
			// A false in place of a record start ends the fork list.
			records.writeBoolean(false);
			// Closing finishes the gzip trailer, then makes the cipher write its final padded
			// block, then closes fileOut; without it the file would be truncated and
			// undecryptable.
			records.close();
			encrypted = true;
		} catch (GeneralSecurityException e)
		{
			throw new IOException("Could not encrypt " + source.getAbsolutePath() + ": " + e.getMessage(), e);
		} finally
		{
			if (!encrypted)
			{
				closeQuietly(fileOut);
				removePartial(dest);
			}
		}
		if (sourceMD != null)
			setMetaData(user, dest, sourceMD);
	}

	public void decryptFile(FileLike source, boolean decompress, PrivateKey privateKey, ClientFile dest, boolean copyMetaData,
			PauserControlleeIF pauser, FileCopyProgressIndicatorIF progress) throws IOException, AbortedException
	{
		decryptFile(null, source, decompress, privateKey, dest, copyMetaData, pauser, progress);
	}

	/**
	 * Restores a file written by encryptFile. A source without the encrypted header is copied as
	 * it is (unzipped if decompress is set and it is gzipped).
	 */
	public void decryptFile(User user, FileLike source, boolean decompress, PrivateKey privateKey, ClientFile dest, boolean copyMetaData,
			PauserControlleeIF pauser, FileCopyProgressIndicatorIF progress) throws IOException, AbortedException
	{
		ClientFileMetaData sourceMD = copyMetaData ? source.getMetaData() : null;
		String dataFork = dataForkName(source.getForkNames());
		// Buffered so decryptStream can mark and reset; ProgressInputStream itself reports no mark
		// support.
		InputStream in = new BufferedInputStream(new ProgressInputStream(openInput(source, dataFork), progress), kBufferSize);
		decryptStream(in, decompress, privateKey, dest, dataFork, pauser);
		if (sourceMD != null)
			setMetaData(user, dest, sourceMD);
	}

	public void decryptFile(SplitFileDescriptor source, boolean decompress, PrivateKey privateKey, ClientFile dest, boolean copyMetaData,
			PauserControlleeIF pauser, FileCopyProgressIndicatorIF progress) throws IOException, AbortedException
	{
		SegmentInputStream segmentIn = new SegmentInputStream(source);
		InputStream in = new BufferedInputStream(new ProgressInputStream(segmentIn, progress), kBufferSize);
		decryptStream(in, decompress, privateKey, dest, segmentIn.getForkName(), pauser);
		ClientFileMetaData sourceMD = copyMetaData ? source.getMetaData() : null;
		if (sourceMD != null)
			setMetaData(null, dest, sourceMD);
	}

	private void decryptStream(InputStream in, boolean decompress, PrivateKey privateKey, ClientFile dest, String dataFork,
			PauserControlleeIF pauser) throws IOException, AbortedException
	{
		boolean decrypted = false;
		try
		{
			// Peeks at up to four bytes and rewinds, so a plain source is copied from its first
			// byte; for example a 3-byte file reads only 3 bytes, fails the length check and is
			// copied as is.
			in.mark(kEncryptedMagic.length);
			byte [] magic = new byte[kEncryptedMagic.length];
			int magicLength = readUpTo(in, magic);
			in.reset();
			if (magicLength < magic.length || !Arrays.equals(magic, kEncryptedMagic))
			{
				// A plain source goes to dest's data fork, unzipped only when decompress is set
				// and it starts with the gzip signature.
				copyToFork(decompress ? gunzipIfCompressed(in) : in, dest, dataFork, false, pauser);
				decrypted = true;
				return;
			}
			DataInputStream header = new DataInputStream(in);
			header.readFully(magic);
			int version = header.readInt();
			if (version != kEncryptedVersion)
				throw new IOException("Unsupported encrypted file version " + version);
			boolean compressed = header.readBoolean();
			header.readUTF();	// Original file name
			String wrapTransformation = header.readUTF();
			String sessionKeyAlgorithm = header.readUTF();
			byte [] wrappedKey = readBlock(header);
			byte [] iv = readBlock(header);
			Cipher unwrapCipher = Cipher.getInstance(wrapTransformation);
			unwrapCipher.init(Cipher.UNWRAP_MODE, privateKey);
			// The session key algorithm read from the header also builds the CBC transformation
			// below, which matches kSessionCipher when it is AES.
			Key sessionKey = unwrapCipher.unwrap(wrappedKey, sessionKeyAlgorithm, Cipher.SECRET_KEY);
			Cipher cipher = Cipher.getInstance(sessionKeyAlgorithm + "/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, sessionKey, new IvParameterSpec(iv));
			InputStream payload = new CipherInputStream(in, cipher);
			if (compressed)
				payload = new GZIPInputStream(payload, kBufferSize);
			DataInputStream records = new DataInputStream(payload);
			byte [] buffer = new byte[kBufferSize];
			boolean firstFork = true;
			// Each true starts a fork record; the first is written to the data fork the caller
			// named, whatever name it was stored under.
			while (records.readBoolean())
			{
				String forkName = records.readUTF();
				OutputStream out = null;
				try
				{
					out = new BufferedOutputStream(openOutput(dest, firstFork ? dataFork : forkName), kBufferSize);
				} catch (ForkNotFoundException e)
				{
					// A missing fork on dest is fatal only for the first record; for later ones
					// out stays null and their chunks are still read, so the stream stays aligned
					// for the next record.
					if (firstFork)
						throw e;
					logger.warn(new WarnLogMessage("Fork {0} could not be written to {1}", forkName, dest.getAbsolutePath()));
				}
				try
				{
					int chunkLength;
					// A 0 length ends the fork; a negative length also ends it, since the loop
					// continues only on positive values.
					while ((chunkLength = records.readInt()) > 0)
					{
						if (chunkLength > buffer.length)
							throw new IOException("Corrupted encrypted file, chunk of " + chunkLength + " bytes");
						records.readFully(buffer, 0, chunkLength);
						if (out != null)
							out.write(buffer, 0, chunkLength);
						checkPause(pauser);
					}
				} finally
				{
					if (out != null)
						out.close();
				}
				firstFork = false;
			}
			decrypted = true;
		} catch (GeneralSecurityException e)
		{
			throw new IOException("Could not decrypt into " + dest.getAbsolutePath() + ": " + e.getMessage(), e);
		} finally
		{
			// in is closed on every path, and dest is removed unless every record and the end
			// marker were read.
			in.close();
			if (!decrypted)
				removePartial(dest);
		}
	}

	/**
	 * Writes one fork as true, its name, length-prefixed chunks of at most kBufferSize bytes and a
	 * 0 terminator; a zero-byte read writes no chunk, because a 0 length would end the fork early.
	 */
	private void writeForkRecord(DataOutputStream records, InputStream forkIn, String forkName, PauserControlleeIF pauser,
			FileCopyProgressIndicatorIF progress) throws IOException, AbortedException
	{
		InputStream in = new ProgressInputStream(forkIn, progress);
		try
		{
			records.writeBoolean(true);
			records.writeUTF(forkName);
			byte [] buffer = new byte[kBufferSize];
			int bytesRead;
			while ((bytesRead = in.read(buffer)) >= 0)
			{
				if (bytesRead > 0)
				{
					records.writeInt(bytesRead);
					records.write(buffer, 0, bytesRead);
				}
				checkPause(pauser);
			}
			records.writeInt(0);
		} finally
		{
			in.close();
		}
	}

	/**
	 * RSA keys get an explicit padding mode; any other key algorithm name is used as the whole
	 * transformation, leaving mode and padding to the provider's defaults.
	 */
	private static String wrapTransformation(PublicKey publicKey)
	{
		if ("RSA".equals(publicKey.getAlgorithm()))
			return "RSA/ECB/PKCS1Padding";
		return publicKey.getAlgorithm();
	}

	/**
	 * Lengths outside 0 to 65536 are rejected before allocating, so a corrupted header fails as an
	 * IOException rather than as an oversized array.
	 */
	private static byte [] readBlock(DataInputStream in) throws IOException
	{
		int length = in.readInt();
		if (length < 0 || length > 65536)
			throw new IOException("Corrupted encrypted file header");
		byte [] block = new byte[length];
		in.readFully(block);
		return block;
	}

	/**
	 * Loops because read may return fewer bytes than asked; the result is below the buffer length
	 * only when the stream ended first.
	 */
	private static int readUpTo(InputStream in, byte [] buffer) throws IOException
	{
		int total = 0;
		while (total < buffer.length)
		{
			int bytesRead = in.read(buffer, total, buffer.length - total);
			if (bytesRead < 0)
				break;
			total += bytesRead;
		}
		return total;
	}

	/**
	 * The data fork is "data" when the file has one by that name, otherwise its first fork.
	 */
	protected String dataForkName(String [] forkNames)
	{
		// For example, forks {"rsrc", "info"} give "rsrc", while any list containing
		// kDataForkName, and a null or empty list, give kDataForkName.
		if (forkNames == null || forkNames.length == 0 || hasFork(forkNames, ClientFile.kDataForkName))
			return ClientFile.kDataForkName;
		return forkNames[0];
	}

	private static boolean hasFork(String [] forkNames, String forkName)
	{
		return forkNames != null && Arrays.asList(forkNames).contains(forkName);
	}

	/**
	 * Progress counts the source bytes before any unzipping, so it tracks how much of the source
	 * has been read.
	 */
	private InputStream sourceStream(InputStream in, boolean decompress, FileCopyProgressIndicatorIF progress) throws IOException
	{
		InputStream countedIn = new ProgressInputStream(in, progress);
		if (decompress)
			return gunzipIfCompressed(countedIn);
		return countedIn;
	}

	private static InputStream gunzipIfCompressed(InputStream in) throws IOException
	{
		// Streams without mark support, ProgressInputStream included, are buffered first so the
		// two peeked bytes can be pushed back.
		InputStream markableIn = in.markSupported() ? in : new BufferedInputStream(in, kBufferSize);
		markableIn.mark(2);
		int first = markableIn.read();
		int second = markableIn.read();
		markableIn.reset();
		// 0x1f 0x8b is the gzip signature; an empty stream reads -1 twice and is returned
		// unchanged.
		if (first == 0x1f && second == 0x8b)
			return new GZIPInputStream(markableIn, kBufferSize);
		return markableIn;
	}

	/**
	 * Copies in to the named fork of dest and closes both.
	 */
	private void copyToFork(InputStream in, ClientFile dest, String forkName, boolean compress, PauserControlleeIF pauser)
			throws IOException, AbortedException
	{
		// The outer try closes in even when opening or wrapping the output fails.
		try
		{
			OutputStream out = new BufferedOutputStream(openOutput(dest, forkName), kBufferSize);
			if (compress)
				out = new GZIPOutputStream(out, kBufferSize);
			try
			{
				copyStream(in, out, pauser);
			} finally
			{
				out.close();
			}
		} finally
		{
			in.close();
		}
	}

	private void copyStream(InputStream in, OutputStream out, PauserControlleeIF pauser) throws IOException, AbortedException
	{
		byte [] buffer = new byte[kBufferSize];
		int bytesRead;
		// The pauser is checked after every buffer, so a pause or abort takes effect within one 64
		// KiB chunk.
		while ((bytesRead = in.read(buffer)) >= 0)
		{
			out.write(buffer, 0, bytesRead);
			checkPause(pauser);
		}
	}

	private static void checkPause(PauserControlleeIF pauser) throws AbortedException
	{
		if (pauser != null)
			pauser.checkPauseAndAbort();
	}

	/**
	 * Every fork read in this class goes through here, segment files included, so a subclass can
	 * redirect all of them.
	 */
	protected InputStream openInput(FileLike file, String forkName) throws IOException
	{
		return file.getForkInputStream(forkName);
	}

	/**
	 * Every fork write, including those into split-file segments, goes through this method.
	 */
	protected OutputStream openOutput(ClientFile file, String forkName) throws IOException
	{
		return file.getForkOutputStream(forkName);
	}

	protected void setMetaData(User user, ClientFile dest, ClientFileMetaData metaData) throws IOException
	{
		if (user != null)
			dest.setMetaData(user, metaData);
		else
			dest.setMetaData(metaData);
	}

	private void removePartial(ClientFile dest)
	{
		try
		{
			// Failures are logged and swallowed so the exception that triggered the cleanup is the
			// one the caller sees.
			if (dest.exists() && !dest.delete())
				logger.error(new ErrorLogMessage("Could not remove partial copy {0}", dest.getAbsolutePath()));
		} catch (Exception e)
		{
			logger.error(new ErrorLogMessage("Could not remove partial copy {0}", dest.getAbsolutePath()), e);
		}
	}

	private static void closeQuietly(OutputStream out)
	{
		try
		{
			out.close();
		} catch (Exception e)
		{
			// The copy already failed; that failure is the one reported
		}
	}

	/**
	 * Reports every byte read to the progress indicator.
	 */
	private static class ProgressInputStream extends FilterInputStream
	{
		private FileCopyProgressIndicatorIF progress;

		ProgressInputStream(InputStream in, FileCopyProgressIndicatorIF progress)
		{
			super(in);
			this.progress = progress;
		}

		@Override
		public int read() throws IOException
		{
			int readByte = super.read();
			if (readByte >= 0 && progress != null)
				progress.updateProgress(1);
			return readByte;
		}

		@Override
		public int read(byte [] buffer, int offset, int length) throws IOException
		{
			// FilterInputStream.read(byte[]) delegates to this overload, so reads through either
			// method are counted once.
			int bytesRead = super.read(buffer, offset, length);
			if (bytesRead > 0 && progress != null)
				progress.updateProgress(bytesRead);
			return bytesRead;
		}

		@Override
		public boolean markSupported()
		{
			// Reporting no mark support makes gunzipIfCompressed buffer the stream before peeking,
			// even if the wrapped stream could mark.
			return false;
		}
	}

	/**
	 * Writes into the segments of a split file, each up to its segment length.
	 */
	private class SegmentOutputStream extends OutputStream
	{
		private SplitFileDescriptor descriptor;
		private String forkName;
		private SplitFileSegmentInfo curSegment;
		private OutputStream curOut;
		/**
		 * Bytes still allowed in the current segment; zero or less makes the next write open a new
		 * segment.
		 */
		private long roomLeft;
		private boolean closed;

		SegmentOutputStream(SplitFileDescriptor descriptor, String forkName)
		{
			this.descriptor = descriptor;
			this.forkName = forkName;
		}

		@Override
		public void write(int writeByte) throws IOException
		{
			write(new byte[] {(byte)writeByte}, 0, 1);
		}

		@Override
		public void write(byte [] buffer, int offset, int length) throws IOException
		{
			// With 100-byte segments, a 250-byte write puts 100, 100 and 50 bytes in three
			// segments; a segment opens only when a byte needs it, so data ending exactly on a
			// boundary leaves no empty trailing segment.
			while (length > 0)
			{
				if (curOut == null || roomLeft <= 0)
					nextSegment();
				int writeLength = (int)Math.min(length, roomLeft);
				curOut.write(buffer, offset, writeLength);
				offset += writeLength;
				length -= writeLength;
				roomLeft -= writeLength;
			}
		}

		private void nextSegment() throws IOException
		{
			finishSegment();
			if (!descriptor.hasNext())
				throw new IOException("No more segments for split file");
			curSegment = descriptor.next();
			roomLeft = curSegment.getSegmentLength();
			// A segment without room is rejected because the write loop would then copy zero bytes
			// forever.
			if (roomLeft <= 0)
				throw new IOException("Split file segment has no room");
			curOut = new BufferedOutputStream(openOutput(curSegment.getSegmentFile(), forkName), kBufferSize);
		}

		private void finishSegment() throws IOException
		{
			if (curOut != null)
			{
				curOut.close();
				curOut = null;
				// A segment is reported finished only after its stream has closed without error.
				descriptor.segmentFinished(curSegment);
			}
		}

		@Override
		public void flush() throws IOException
		{
			if (curOut != null)
				curOut.flush();
		}

		@Override
		public void close() throws IOException
		{
			if (closed)
				return;
			closed = true;
			// Without this an empty source would produce no segment at all.
			if (curSegment == null)
				nextSegment();	// An empty file still gets one segment
			finishSegment();
		}

		/**
		 * Used after a failure: closes the open segment quietly, never reports it finished and
		 * makes a later close do nothing.
		 */
		void abandon()
		{
			if (curOut != null)
				closeQuietly(curOut);
			curOut = null;
			closed = true;
		}
	}

	/**
	 * Reads the segments of a split file one after the other. The first segment is opened at once
	 * so that its data fork name is known.
	 */
	private class SegmentInputStream extends InputStream
	{
		private SplitFileDescriptor descriptor;
		private SplitFileSegmentInfo curSegment;
		private InputStream curIn;
		private String forkName;

		SegmentInputStream(SplitFileDescriptor descriptor) throws IOException
		{
			this.descriptor = descriptor;
			// With no segments the stream is empty from the start, and the data fork name is
			// assumed.
			if (descriptor.hasNext())
				openNext();
			else
				forkName = ClientFile.kDataForkName;
		}

		private void openNext() throws IOException
		{
			curSegment = descriptor.next();
			ClientFile segmentFile = curSegment.getSegmentFile();
			// The fork name is fixed by the first segment and used for every later one.
			if (forkName == null)
				forkName = dataForkName(segmentFile.getForkNames());
			curIn = openInput(segmentFile, forkName);
		}

		String getForkName()
		{
			return forkName;
		}

		@Override
		public int read() throws IOException
		{
			byte [] oneByte = new byte[1];
			return read(oneByte, 0, 1) <= 0 ? -1 : (oneByte[0] & 0xff);
		}

		@Override
		public int read(byte [] buffer, int offset, int length) throws IOException
		{
			// Steps past exhausted segments, reporting each finished, so callers see one stream;
			// -1 comes only after the last segment ends.
			while (true)
			{
				if (curIn == null)
				{
					if (!descriptor.hasNext())
						return -1;
					openNext();
				}
				int bytesRead = curIn.read(buffer, offset, length);
				if (bytesRead >= 0)
					return bytesRead;
				curIn.close();
				curIn = null;
				descriptor.segmentFinished(curSegment);
			}
		}

		@Override
		public void close() throws IOException
		{
			// Closing early does not report the open segment finished.
			if (curIn != null)
				curIn.close();
			curIn = null;
		}
	}
}
