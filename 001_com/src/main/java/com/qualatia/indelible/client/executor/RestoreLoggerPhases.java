/*
 * Lists four restore phases: preflight, scanning, copying and postflight.
 */
package com.qualatia.indelible.client.executor;

public enum RestoreLoggerPhases
{
    kPreflightPhase,
    kScanningPhase,
    kCopyingPhase,
    kPostflightPhase
}
