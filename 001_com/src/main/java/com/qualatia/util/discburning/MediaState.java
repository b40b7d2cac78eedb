/*
 * Whether a device holds media, is changing it, or is busy.
 */
package com.qualatia.util.discburning;

public enum MediaState
{
	kEmptyState,
	kTransitioningState,
	kPresentState,
	kDeviceInUseState
}
