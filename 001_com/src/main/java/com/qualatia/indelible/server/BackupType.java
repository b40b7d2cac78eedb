/*
 * Fixed set of backup kinds, each a shared instance wrapping its own number from 1 to 5. The
 * constructor is private and equals is not overridden, so no other instances exist and two values
 * are equal only when they are the same constant.
 */
package com.qualatia.indelible.server;

public class BackupType 
{
	private int backupType;
	private static final int kEvolutiveBackupNum = 1;
	private static final int kMirrorBackupNum = 2;
	private static final int kIncrementalBackupNum = 3;
	private static final int kSynchronizeBackupNum = 4;
	private static final int kCompressionBackupNum = 5;
	
	public static final BackupType kEvolutiveBackupType = new BackupType(kEvolutiveBackupNum);
	public static final BackupType kMirrorBackupType = new BackupType(kMirrorBackupNum);
	public static final BackupType kIncrementalBackupType = new BackupType(kIncrementalBackupNum);
	public static final BackupType kSynchronizedBackupType = new BackupType(kSynchronizeBackupNum);
	public static final BackupType kCompressionBackupType = new BackupType(kCompressionBackupNum);

	private BackupType(int inBackupType)
	{
		backupType = inBackupType;
	}
}
