// Stand-in for cryptix.sasl.crammd5.PasswordFile (Cryptix SASL library, served by no registry): the
// CRAM-MD5 password file, one "user:password:attribute..." line per user. It is read afresh on every
// look-up, so other processes and other instances on the same file see changes at once.
package cryptix.sasl.crammd5;

import cryptix.sasl.NoSuchUserException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.util.ArrayList;
import java.util.List;

public class PasswordFile
{
	private final File file;

	public PasswordFile(File file)
	{
		this.file = file;
	}

	/**
	 * Returns the user's entry: [0] the user, [1] the password, then the attributes.
	 */
	public String[] lookup(String user) throws IOException
	{
		for (String curLine : readLines())
		{
			String[] fields = curLine.split(":", -1);
			if (fields[0].equals(user) && fields.length > 1)
				return fields;
		}
		throw new NoSuchUserException(user);
	}

	public boolean contains(String user) throws IOException
	{
		try
		{
			lookup(user);
			return true;
		}
		catch (NoSuchUserException e)
		{
			return false;
		}
	}

	public void add(String user, String password, String[] attributes) throws IOException
	{
		synchronized (PasswordFile.class)
		{
			if (contains(user))
				throw new IOException("User " + user + " already in " + file);
			StringBuilder entry = new StringBuilder(check(user)).append(':').append(check(password));
			if (attributes != null)
				for (String curAttribute : attributes)
					entry.append(':').append(curAttribute == null ? "" : check(curAttribute));
			List<String> lines = readLines();
			lines.add(entry.toString());
			writeLines(lines);
		}
	}

	public void changePasswd(String user, String password) throws IOException
	{
		synchronized (PasswordFile.class)
		{
			List<String> lines = readLines();
			for (int lineNum = 0; lineNum < lines.size(); lineNum++)
			{
				String[] fields = lines.get(lineNum).split(":", -1);
				if (fields[0].equals(user))
				{
					fields[1] = check(password);
					lines.set(lineNum, String.join(":", fields));
					writeLines(lines);
					return;
				}
			}
			throw new NoSuchUserException(user);
		}
	}

	private static String check(String field)
	{
		if (field.indexOf(':') >= 0 || field.indexOf('\n') >= 0)
			throw new IllegalArgumentException("':' and line breaks are not allowed in password file fields");
		return field;
	}

	private List<String> readLines() throws IOException
	{
		List<String> lines = new ArrayList<String>();
		if (file.exists())
			for (String curLine : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
				if (curLine.length() > 0)
					lines.add(curLine);
		return lines;
	}

	/**
	 * Written to a new file that then replaces the old one, keeping its permissions, so readers never
	 * see half a file and an owner-read-only file can still be updated.
	 */
	private void writeLines(List<String> lines) throws IOException
	{
		Path path = file.toPath().toAbsolutePath();
		Path tempPath = Files.createTempFile(path.getParent(), file.getName(), ".new");
		try
		{
			Files.write(tempPath, lines, StandardCharsets.UTF_8);
			if (Files.exists(path) && Files.getFileAttributeView(path, PosixFileAttributeView.class) != null)
				Files.setPosixFilePermissions(tempPath, Files.getPosixFilePermissions(path));
			Files.move(tempPath, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		finally
		{
			Files.deleteIfExists(tempPath);
		}
	}
}
