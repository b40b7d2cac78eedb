package com.qualatia.util.discburning;

/**
 * State of a burn device, from idle (empty or media mounted) through the phases of a burn.
 */
public enum BurnState
{
	kEmptyState,
	kBlankMediaMounted,
	kBurntMediaMounted,
	kPreparing,
	kErasing,
	kOpeningSession,
	kOpeningTrack,
	kBurning,
	kClosingTrack,
	kClosingSession,
	kVerifying,
	kFinishing,
	kAborting,
	kBurnFailed
}
