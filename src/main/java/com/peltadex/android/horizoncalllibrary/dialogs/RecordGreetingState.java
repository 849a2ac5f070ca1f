package com.peltadex.android.horizoncalllibrary.dialogs;

/**
 * Steps of the record dialogs: waiting to record, recording, and waiting for the user to confirm
 * the recording.
 */
public enum RecordGreetingState
{
	PreRecord,
	Recording,
	Confirming
}
