/*
 * Single scanning phase used for logging a compare run.
 */
package com.qualatia.indelible.client.executor;

public enum CompareLoggerPhases
{
    kScanningPhase
}
