package com.peltadex.android.horizoncalllibrary;

/**
 * Where a refresh of the conversation's message list comes from.
 */
public enum MessageUpdateContext
{
	Updating_From_Within_Conversation,
	Updating_From_Conversation_List
}
