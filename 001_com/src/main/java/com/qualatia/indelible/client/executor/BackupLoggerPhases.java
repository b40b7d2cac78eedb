/*
 * Names four backup phases: preflight, scanning, copying and postflight.
 */
package com.qualatia.indelible.client.executor;

public enum BackupLoggerPhases
{
    kPreflightPhase,
    kScanningPhase,
    kCopyingPhase,
    kPostflightPhase,
}
