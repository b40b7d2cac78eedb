/*
 * Manages CRAM-MD5 password data for the executor in a configured directory. The constructor makes
 * sure the directory and a shared password file exist, sets the system property that points the
 * SASL library at that file, and adds or resets a fixed RMI account entry. It then makes the file
 * owner-read-only. getUserPasswordFile gives each user a plain-text file holding their password,
 * creating the file as needed and adding unknown users to the shared file. Both getters rely on
 * fields that the constructor sets.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;

import cryptix.sasl.NoSuchUserException;
import cryptix.sasl.crammd5.PasswordFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.Random;

public class DefaultLocalPasswordStore extends LocalPasswordStore
{
	File passwordDir;
	PasswordFile crammd5File;
	private File crammd5PasswordFile;
	
	public DefaultLocalPasswordStore(Properties passwordStoreProperties) throws IOException 
	{
		// A missing directory property leaves getProperty returning null, and new File(null)
		// throws NullPointerException.
		passwordDir = new File(passwordStoreProperties.getProperty("com.qualatia.indelible.client.PasswordDirectory"));
		if (!passwordDir.exists())
		{
			// mkdir creates only the last directory level, so the parent must already exist.
			passwordDir.mkdir();
		}
		crammd5PasswordFile = new File(passwordDir, "executorPasswd.crammd5");
		// This property is JVM-wide, so building a second store with another directory points it
		// at the new file.
		System.setProperty("cryptix.sasl.crammd5.password.file", crammd5PasswordFile.getAbsolutePath());
		if (!crammd5PasswordFile.exists())
		{
			crammd5PasswordFile.createNewFile();
		}
		crammd5File = new PasswordFile(crammd5PasswordFile);
		String user = "indelibleRMI";
		String password = "YOUR_RMI_PASSWORD";
		// The fixed account is added with empty attributes if it is absent, and otherwise its
		// password is overwritten. Either way the file holds the in-code value after every
		// construction.
		if (!crammd5File.contains(user))
		{
			String[] attrStrings = new String[5];
			crammd5File.add(user, password, attrStrings);
		}
		else
		{
			crammd5File.changePasswd(user, password);
		}
		
		// Set the permissions to be owner read only
		ClientFile setPermFile = SystemInfo.getSystemInfo().getClientFileForPath(crammd5PasswordFile.getAbsolutePath());
		ClientFileMetaData md = setPermFile.getMetaData();
		md.setOwnerReadOnly();
		setPermFile.setMetaData(md);

	}

	@Override
	public PasswordFile getPasswordFile() 
	{
		return this.crammd5File;
	}

	@Override
	public File getUserPasswordFile(User userID) 
	{
		File passwordFile = new File(passwordDir, userID.toString());
		try
		{
			String [] entries;
			try
			{
				// lookup signals an unknown user by throwing; mapping that to null lets one branch
				// handle both missing cases.
				entries = crammd5File.lookup(userID.getUserName());
			} catch (NoSuchUserException e)
			{
				entries = null;
			}
			// Writes the file when the user is unknown or the file is missing; when both exist,
			// the existing file is returned untouched. A known user whose file was deleted gets it
			// rebuilt from the stored password at entries[1]. An unknown user gets a freshly
			// generated password.
			if (entries == null || !passwordFile.exists())
			{
				String password;
				if (entries != null)
					password = entries[1];
				else
					password = generatePassword();
				FileOutputStream plainTextStream = new FileOutputStream(passwordFile);
				PrintWriter plainTextWriter = new PrintWriter(plainTextStream);
				plainTextWriter.println(password);
				plainTextWriter.flush();
				plainTextWriter.close();
				plainTextStream.close();
				
				// Set the permissions to be owner read only
				ClientFile setPermFile = SystemInfo.getSystemInfo().getClientFileForPath(passwordFile.getAbsolutePath());
				ClientFileMetaData md = setPermFile.getMetaData();
				md.setOwner(userID);
				md.setOwnerReadOnly();
				setPermFile.setMetaData(md);

				String index = "1";
				byte	[]salt	= new byte[10];
				new Random().nextBytes(salt);
				String[] attrStrings = new String[5];
				// Only new users are added, and entries for known users are left unchanged.
				if (entries == null)
				{
					crammd5File.add(userID.getUserName(), password, attrStrings);
				}
			}
			return passwordFile;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

}
