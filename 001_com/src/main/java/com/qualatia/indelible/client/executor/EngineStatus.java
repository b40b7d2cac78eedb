/*
 * Lists the states an execution engine can report, covering backup, restore, synchronize, disc,
 * inventory and compare phases plus idle, paused and not-running states.
 */
package com.qualatia.indelible.client.executor;

public enum EngineStatus 
{
	kIdle, 
    kBackupScanning, 
    kBackupCopying, 
    kBackupPaused,
    kBackupCopyingAndScanning, 
    kRestoreCopying, 
    kRestorePaused, 
    kRestoreScanning, 
    kRestoreCopyingAndScanning,
    kRemovingOldVersion,
    kSynchronizeScanning,
    kSynchronizing,
    kSynchronizePaused,
    kStartingOperation,
    kPreStagingDisc,
    kBurningDisc,
    kNotRegistered,
    kNotRunning,
    kRetrievingInventory,
    kFinalizingInventory,
    kSavingInventory,
    kComparing
}
