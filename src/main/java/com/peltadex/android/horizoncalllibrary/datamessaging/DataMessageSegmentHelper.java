/*
 * Classifies and handles incoming data messages by looking up typed segments in a
 * RawDataMessage_v2 and decoding their payloads. Binary segments (carbon copy, receipt, caller id)
 * are read as little-endian numbers. The group details segment is UTF-8 text split on ";" into
 * group id, pretty name, sub-instruction code and permissions. The handle methods act on already
 * parsed DataMessage subclasses, several of them record the push header's message id through
 * Session.pushRecentMessageId, and some return an IDbMessage for the caller to store.
 * determineResponseFromReceiptSegment picks the status byte sent back, using which conversation
 * MessagesActivity is showing and its typing state.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.IpPhone_v2;
import com.peltadex.android.horizoncalllibrary.groupmessaging.GroupStatusDataMessageUploader;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.MessageAdvert;
import com.peltadex.android.horizoncalllibrary.protocol.NodeProtocolStatus;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.protocol_v2.PushDataHeader;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RawDataMessageSegment_v2;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RawDataMessage_v2;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataMessageSegmentHelper {
	final private static String logTag = DataMessageSegmentHelper.class.getName();

	/**
	 * Group id value in the group details segment that marks a message as not belonging to a
	 * group; isNewGroupMessage compares the first field against it.
	 */
	private static final String NotAGroup = "-1";

	/**
	 * The message must be a DataMessageRecallMessage or the cast throws. It deletes the stored
	 * message whose id the recall segment carries, then records this push's own message id, not
	 * the recalled one.
	 */
	public void handleIncomingRecallMessage(DataMessage recallMessage, PushDataHeader pdh){
		long recallMessageId = ((DataMessageRecallMessage)recallMessage).getRecallMessageSegment().getRecallMessageId();

		Session.logMessage(logTag, "RecallMessage: Received. RecallMessage: " + recallMessageId);

		Session.DeleteMessageFromDbByMessageId(recallMessageId);
		Session.pushRecentMessageId(pdh.GetMessageId());
	}

	/**
	 * The push's message id is recorded at once on the calling thread, while the contact update
	 * and the notification run on a one-task background executor. shutdown right after execute
	 * still lets the queued task finish, but the executor accepts no further work.
	 */
	public void handleIncomingNewJoinerMessage(DataMessage newJoinerMessage, PushDataHeader pdh) {
		final long newJoinerUserExt = ((DataMessageNewJoiner)newJoinerMessage).getNewJoinerSegment().getNewJoinerUserExt();

		Session.logMessage(logTag, "New Joiner: Received. newJoinerUserExt: " + newJoinerUserExt);

		Session.pushRecentMessageId(pdh.GetMessageId());

		ExecutorService exec = Executors.newSingleThreadExecutor();
		exec.execute(new Runnable() {
			final long userExt = newJoinerUserExt;
			@Override
			public void run() {
				Session.AddNumberToAppUsers(String.valueOf(userExt));
				String friendlyName = Session.GetNameFromPhoneNumber(String.valueOf(userExt), true);

				// When no MainActivity instance exists, the number is still added to app users
				// above, but no notification is posted.
				if (MainActivity.instance == null){ return; }
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MainActivity.instance)
				.setSmallIcon(R.drawable.icon_app)
				.setContentTitle(String.format(AppStrings.Text_Number_Joined, friendlyName))
				.setContentText(String.format(AppStrings.Text_Number_Joined, friendlyName));
        		Context context = MainActivity.instance.getApplicationContext();
				Intent notificationIntent = new Intent(context, MainActivity.class);

				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_SINGLE_TOP);

				PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
				mBuilder.setContentIntent(intent);
				mBuilder.setAutoCancel(true);
				// An Android vibrate pattern alternates off and on durations in milliseconds,
				// starting with a delay: wait 1s, vibrate 1s, wait 1s, vibrate 1s, wait 1s.
				mBuilder.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000 });	
				// Green light, on for 3000 ms and off for 3000 ms.
				mBuilder.setLights(Color.GREEN, 3000, 3000);
				mBuilder.setSound(Uri.parse("android.resource://" + Session.PackageName + "/raw/voice_mail_receive"));

				NotificationManager mNotificationManager =
				(NotificationManager)MainActivity.instance.getSystemService(Context.NOTIFICATION_SERVICE);
				// Use a different number each time or the old notification gets erased
				Random rand = new Random();
				int id = rand.nextInt();
				mNotificationManager.notify(id, mBuilder.build());
			}
		});
		exec.shutdown();
	}

	/**
	 * Updates the sender's friendly name when one is present, then builds a placeholder
	 * GroupTextMessage for the conversation and returns it without writing it. Unlike the other
	 * handlers, it does not call pushRecentMessageId here.
	 */
	public IDbMessage handleIncomingMetaData(DataMessage metaDataMessage, PushDataHeader pdh) {
		Session.logMessage(logTag, "MetaData: Updating contact picture with newly receive contact picture. meta data is for conversation: " + ((DataMessageMetaData)metaDataMessage).getMetaDataSegment().getUserExt());

		String conversationWith = String.valueOf(((DataMessageMetaData)metaDataMessage).getMetaDataSegment().getUserExt());
		String sender = metaDataMessage.GetDestinationExt();
		String friendlyName = String.valueOf(((DataMessageMetaData)metaDataMessage).getMetaDataSegment().getFriendlyName());

		if (Strings.isNotNullAndNotEmpty(friendlyName)){
			Session.updateFriendlyName(sender, friendlyName);
		}

		// make a fake text message (Group Text Message) for this conversation
		Calendar c = Calendar.getInstance();
		String convertGMT = Convert.GetGMTString(c);

		long newMessageID = pdh.GetMessageId();
		
		// The conversation id gets a leading "+" if it lacks one, so user ext 12345 becomes
		// "+12345". The push header's message id is reused, so the stored row carries the same id
		// as the incoming message.
		IDbMessage dbCommand = new GroupTextMessage(conversationWith.startsWith("+") ? conversationWith : "+" + conversationWith,
			1,
			"",
			DataMessageSegmentType.GroupDetails.getProtocolValue(),
			convertGMT,
			convertGMT,
			255,
			true,
			"",
			"",
			newMessageID, 
			0, 
			false);

		return dbCommand;
	}

	/**
	 * Plays custom progress media only if a matching local file already exists and a call is in
	 * progress; this method never creates the file. It always returns null, recording the message
	 * id on both paths. For example, sender 12345 with name "ring.spx" looks for
	 * "12345_progress_media.spx" in the voicemail inbox directory.
	 */
	public IDbMessage handleIncomingProgressMedia(DataMessage progressMediaMessage, String receivedFromUserExt, PushDataHeader pdh) {
		Session.logMessage(logTag, "ProgressMedia: Custom progress media received for  " + receivedFromUserExt + ", original progress media file called " + ((DataMessageProgressMedia)progressMediaMessage).getProgressMediaFileName());

		String progressMediaFileName = String.valueOf(((DataMessageProgressMedia)progressMediaMessage).getProgressMediaSegment().getProgressMediaFileName());

		String localFileName = null;
		
		if (progressMediaFileName.endsWith(".mp3") || progressMediaFileName.endsWith(".spx")){
			// The name ends with "." so the extension can be appended when building the two
			// candidate files below.
			localFileName = receivedFromUserExt + "_progress_media.";
		} else {
			Session.logMessage(logTag, "Cannot play " + progressMediaFileName + ". It is not of a supported type. ");
			Session.pushRecentMessageId(pdh.GetMessageId());
			return null;
		}
		
		File progressMediaFile = null;
		
		File mp3ProgressMediaFile = new File(FileSystem.GetUserVoicemailInboxDir(), localFileName + "mp3");
		File spxProgressMediaFile = new File(FileSystem.GetUserVoicemailInboxDir(), localFileName + "spx");
		
		// The extension must match the received name, so an existing mp3 file is not played for an
		// .spx announcement and vice versa.
		if(mp3ProgressMediaFile.exists() && progressMediaFileName.endsWith(".mp3")) {
			progressMediaFile = mp3ProgressMediaFile;
			Session.logMessage(logTag, "MP3 Progress Media exists for " + receivedFromUserExt + ": " + progressMediaFile.getName());
		}
		else if(spxProgressMediaFile.exists() && progressMediaFileName.endsWith(".spx")) {
			progressMediaFile = spxProgressMediaFile;
			Session.logMessage(logTag, "SPX Progress Media exists for " + receivedFromUserExt + ": " + progressMediaFile.getName());
		} else {
			Session.logMessage(logTag, "NO Progress Media exists for " + receivedFromUserExt);
		}

		if(progressMediaFile != null) {
			if (Session.IsCallInProgress()){
				IpPhone_v2.PlayCustomCallTone(progressMediaFile.getAbsolutePath());
			}
		}

		Session.pushRecentMessageId(pdh.GetMessageId());

		return null;
	}

	/**
	 * True only when the destination equals this user's ext and the carbon copy segment's first
	 * eight bytes, read as a little-endian long, name a different user. With userExt 100:
	 * destination 100 and inner 200 gives true, destination 100 and inner 100 gives false, and
	 * destination 300 gives false without reading the segment. The segment must hold at least
	 * eight bytes, or getLong throws.
	 */
	public boolean determineIsCarbonCopyFromCarbonCopySegment(byte[] dataBuffer, long userExt, long userDestinationExt, RawDataMessage_v2 tempRawDataMessage) {
		boolean isCarbonCopy = userExt == userDestinationExt;
		if (isCarbonCopy){
			RawDataMessageSegment_v2 carbonCopySegment = tempRawDataMessage.GetSegmentByType(DataMessageSegmentType.CarbonCopy.getProtocolValue());
			if (carbonCopySegment == null){
				isCarbonCopy = false;
			} else {
				ByteBuffer bb = ByteBuffer.wrap(carbonCopySegment.GetData(), 0, carbonCopySegment.GetLength());
				bb.order(ByteOrder.LITTLE_ENDIAN);
				if (bb.getLong() != userExt) {
					// destination userext was the same as this userext. look at the innerdestination userext in the carbon copy segment. this is
					// the true carbon copy. this inner destination is where the carbon copy came from in the first place.
					isCarbonCopy = true;
				} else {
					// destination userext was the same as this userext but so was the inner destination userext so were dealing with a healty IM
					// from yourself to yourself.
					isCarbonCopy = false;
				}
			}
		}
		return isCarbonCopy;
	}
	
	/**
	 * Returns the inner destination from the carbon copy segment whatever the outer destinations
	 * are, or 0 when there is no such segment.
	 */
	public long determineCarbonCopyFromCarbonCopyNumber(byte[] dataBuffer, long userExt, long userDestinationExt, RawDataMessage_v2 tempRawDataMessage) {
		long carbonCopyFrom = 0;
		RawDataMessageSegment_v2 carbonCopySegment = tempRawDataMessage.GetSegmentByType(DataMessageSegmentType.CarbonCopy.getProtocolValue());
		if (carbonCopySegment != null){
			ByteBuffer bb = ByteBuffer.wrap(carbonCopySegment.GetData(), 0, carbonCopySegment.GetLength());
			bb.order(ByteOrder.LITTLE_ENDIAN);
			carbonCopyFrom = bb.getLong();
		}
		return carbonCopyFrom;
	}
	
	/**
	 * Carbon copies and messages to yourself always get Ok. Otherwise bit 0 of the receipt
	 * segment's little-endian int requests a receipt; with no receipt segment the value is 0 and
	 * the answer is Ok. When a receipt is requested, the answer depends on whether the
	 * conversation on screen matches the message's group id (for group messages) or its sender
	 * ext: a match gives AckTyping (typing) or AckSeen, and no match gives Ack. The typing flag in
	 * MessagesActivity is updated on every receipt path.
	 */
	public byte determineResponseFromReceiptSegment(byte[] dataBuffer, long userExt, long userDestinationExt, RawDataMessage_v2 tempRawDataMessage, boolean isCarbonCopy) {
		byte response;
		if (isCarbonCopy || userExt == userDestinationExt){ // don't drop carbon copies or imessages to yourself.
			response = NodeProtocolStatus.Ok.getProtocolValue();
		} else {
			RawDataMessageSegment_v2 receiptSegment = tempRawDataMessage.GetSegmentByType(DataMessageSegmentType.Receipt.getProtocolValue());
			int receiptByte = 0;
			if (receiptSegment != null){
				ByteBuffer bb = ByteBuffer.wrap(receiptSegment.GetData(), 0, receiptSegment.GetLength());
				bb.order(ByteOrder.LITTLE_ENDIAN);
				receiptByte = bb.getInt();
			}
			if ((receiptByte & 1) == 1) {
				String visibleConversation = "";
				if (Strings.isNullOrEmpty(MessagesActivity.GetContactUserext())){
					visibleConversation = "";
				} else {
					visibleConversation = Session.ReplaceInvalidDigits(MessagesActivity.GetContactUserext());
				}

				try {
					// Parsing and reprinting normalizes the text to the form String.valueOf gives
					// for a long, so "0123" becomes "123" and matches a sender ext of 123.
					// Unparsable or empty text becomes "".
					visibleConversation = String.valueOf(Long.parseLong(visibleConversation));
				} catch (Exception e){
					visibleConversation = "";
				}

				String messageConversation = "";
				if (isNewGroupMessage(tempRawDataMessage)){
					messageConversation = determineGroupId(tempRawDataMessage);

				} else {
					messageConversation = String.valueOf(userExt);
				}
				if (visibleConversation.equals(messageConversation)){
					// if the sender is on the screen currently, send a seen message back.
					if (MessagesActivity.isTyping()){
						response = NodeProtocolStatus.AckTyping.getProtocolValue();
						MessagesActivity.setCanSendTyping(false);
					} else {
						response = NodeProtocolStatus.AckSeen.getProtocolValue();
						MessagesActivity.setCanSendTyping(true);
					}
				} else {
					response = NodeProtocolStatus.Ack.getProtocolValue();
					MessagesActivity.setCanSendTyping(true);
				}
			} else {
				response = NodeProtocolStatus.Ok.getProtocolValue();
			}
		}
		return response;
	}
	
	/**
	 * Treats a message as a group message when the group details have at least two fields and the
	 * first is not "-1". For example, "42;Team" gives true, "-1;Alice" gives false, and "42" gives
	 * false. String.split drops trailing empty strings, so "42;" also has only one field and gives
	 * false.
	 */
	public boolean isNewGroupMessage(RawDataMessage_v2 tempRawDataMessage){
		boolean isGroupMessage = false;
		RawDataMessageSegment_v2 groupDetailsSegment = tempRawDataMessage.GetSegmentByType(DataMessageSegmentType.GroupDetails.getProtocolValue());
		if (groupDetailsSegment != null){
			try {
				String groupDetails = new String(groupDetailsSegment.GetData(), "UTF-8");
				String[] groupDetailsComponents = groupDetails.split(";");
				if (groupDetailsComponents.length > 1){
					String newGroupId = groupDetailsComponents[0];
					String prettyName = groupDetailsComponents[1];
					isGroupMessage = !newGroupId.equals(NotAGroup);
				}
			} catch (UnsupportedEncodingException e) {
				Session.logMessage(logTag, "Error converting group details payload to a string");
			}
		}

		return isGroupMessage;
	}

	/**
	 * Like the other presence checks that follow, this tests only whether a segment of that type
	 * exists and does not look at its payload.
	 */
	public boolean isMetaDataMessage(RawDataMessage_v2 tempRawDataMessage){
		RawDataMessageSegment_v2 metaDataSegment = tempRawDataMessage.GetSegmentByType(DataMessageSegmentType.MetaData.getProtocolValue());
		return metaDataSegment != null;
	}

	public boolean isProgressMediaMessage(RawDataMessage_v2 tempRawDataMessage){
		RawDataMessageSegment_v2 progressMediaSegment = tempRawDataMessage.GetSegmentByType(DataMessageSegmentType.ProgressMedia.getProtocolValue());
		return progressMediaSegment != null;
	}

	public boolean isNewJoinerMessage(RawDataMessage_v2 tempRawDataMessage){
		RawDataMessageSegment_v2 newJoinerSegment = tempRawDataMessage.GetSegmentByType(DataMessageSegmentType.NewJoiner.getProtocolValue());
		return newJoinerSegment != null;
	}

	public boolean isTypingOrSeenMessage(RawDataMessage_v2 tempRawDataMessage){
		RawDataMessageSegment_v2 typingOrSeenSegment = tempRawDataMessage.GetSegmentByType(DataMessageSegmentType.TypingOrSeen.getProtocolValue());
		return typingOrSeenSegment != null;
	}

	public boolean isScreenshotMessage(RawDataMessage_v2 tempRawDataMessage){
		RawDataMessageSegment_v2 screenshotSegment = tempRawDataMessage.GetSegmentByType(DataMessageSegmentType.Screenshot.getProtocolValue());
		return screenshotSegment != null;

	}

	public boolean isIncomingEmail(RawDataMessage_v2 tempRawDataMessage){
		RawDataMessageSegment_v2 emailFromSegment = tempRawDataMessage.GetSegmentByType(DataMessageSegmentType.EmailFrom.getProtocolValue());
		return emailFromSegment != null;
	}

	public boolean containsACallerIdSegment(RawDataMessage_v2 tempRawDataMessage){
		RawDataMessageSegment_v2 segment = tempRawDataMessage.GetSegmentByType(DataMessageSegmentType.CallerId.getProtocolValue());
		return segment != null;
	}

	public boolean isRecallMessage(RawDataMessage_v2 tempRawDataMessage){
		RawDataMessageSegment_v2 typingOrSeenSegment = tempRawDataMessage.GetSegmentByType(DataMessageSegmentType.RecallMessage.getProtocolValue());
		return typingOrSeenSegment != null;
	}

	/**
	 * Returns the first group details field, or "" when the segment is missing or has fewer than
	 * two fields. A non-group "-1" is returned as it is, so callers check isNewGroupMessage first.
	 */
	public String determineGroupId(RawDataMessage_v2 tempRawDataMessage){
		String newGroupId = "";
		RawDataMessageSegment_v2 groupDetailsSegment = tempRawDataMessage.GetSegmentByType(DataMessageSegmentType.GroupDetails.getProtocolValue());
		if (groupDetailsSegment != null){
			try {
				String groupDetails = new String(groupDetailsSegment.GetData(), "UTF-8");
				String[] groupDetailsComponents = groupDetails.split(";");
				if (groupDetailsComponents.length > 1){
					newGroupId = groupDetailsComponents[0];
					String prettyName = groupDetailsComponents[1];
				}
			} catch (UnsupportedEncodingException e) {
				Session.logMessage(logTag, "Error converting group details payload to a string");
			}
		}
		return newGroupId;
	}

	/**
	 * Returns the second group details field, with the same "" fallbacks as determineGroupId.
	 */
	public String determineGroupPrettyName(RawDataMessage_v2 tempRawDataMessage){
		String prettyName = "";
		RawDataMessageSegment_v2 groupDetailsSegment = tempRawDataMessage.GetSegmentByType(DataMessageSegmentType.GroupDetails.getProtocolValue());
		if (groupDetailsSegment != null){
			try {
				String groupDetails = new String(groupDetailsSegment.GetData(), "UTF-8");
				String[] groupDetailsComponents = groupDetails.split(";");
				if (groupDetailsComponents.length > 1){
					String newGroupId = groupDetailsComponents[0];
					prettyName = groupDetailsComponents[1];
				}
			} catch (UnsupportedEncodingException e) {
				Session.logMessage(logTag, "Error converting group details payload to a string");
			}
		}
		return prettyName;
	}

	/**
	 * The whole From segment payload is decoded as UTF-8 text; the result is "" when the segment
	 * is absent.
	 */
	public String determineFrom(RawDataMessage_v2 tempRawDataMessage){
		String from = "";
		RawDataMessageSegment_v2 fromSegment = tempRawDataMessage.GetSegmentByType(DataMessageSegmentType.From.getProtocolValue());
		if (fromSegment != null){
			try {
				from = new String(fromSegment.GetData(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Session.logMessage(logTag, "Error converting group from payload to a string");
			}
		}
		return from;
	}

	/**
	 * Rebuilds the message from the raw bytes and sets the header's caller id as a side effect. A
	 * non-negative caller id segment value is used directly and, if it has no alias yet, is mapped
	 * to the sender. For example, sender 500 with segment 900 adds alias 900 to 500 and returns
	 * 900. A negative value, including the -1 decode failure, falls back to the sender ext.
	 * Without a segment, the return value is the alias Session maps to the sender, while the
	 * header gets the sender ext, so the two can differ.
	 */
	public long determineCallerId(PushDataHeader pdh, byte[] data){
		long callerId;
		RawDataMessage_v2 tempRawDataMessage = new RawDataMessage_v2(Long.toString(pdh.GetSenderUserExt()), data);
		if (containsACallerIdSegment(tempRawDataMessage)){
			// use the caller id from the segment and map it to the sender if no alias exists yet
			callerId = determineCallerId(tempRawDataMessage);
			if (callerId < 0){
				callerId = pdh.GetSenderUserExt();
				pdh.setCallerId(pdh.GetSenderUserExt());
			} else {
				if (Session.isAliasNotExisting(callerId)){
					Session.addAlias(callerId, pdh.GetSenderUserExt());
				}
				pdh.setCallerId(callerId);
			}
		} else {
			callerId = Session.getAliasMappedToUserExt(pdh.GetSenderUserExt());
			pdh.setCallerId(pdh.GetSenderUserExt());
		}
		return callerId;
	}

	/**
	 * Reads the first eight bytes of the segment's whole data array as a little-endian long, not
	 * bounded by GetLength as the other readers are. Returns -1 when the segment is absent or too
	 * short, since the exception is caught.
	 */
	private long determineCallerId(RawDataMessage_v2 tempRawDataMessage){
		long callerId = -1;
		RawDataMessageSegment_v2 callerIdSegment = tempRawDataMessage.GetSegmentByType(DataMessageSegmentType.CallerId.getProtocolValue());
		if (callerIdSegment != null){
			try {
				ByteBuffer bb = ByteBuffer.wrap(callerIdSegment.GetData());
				bb.order(ByteOrder.LITTLE_ENDIAN);
				callerId = bb.getLong();
			} catch (Exception e) {
				Session.logMessage(logTag, "Error converting byte array to callerid (long)");
			}
		}
		return callerId;
	}

	/**
	 * Returns the fourth group details field, for example "perm" from "42;Team;x;perm", or "" when
	 * there are fewer than four fields or no segment.
	 */
	public String determineGroupPermissions(RawDataMessage_v2 tempRawDataMessage){
		String permissions = "";
		RawDataMessageSegment_v2 groupDetailsSegment = tempRawDataMessage.GetSegmentByType(DataMessageSegmentType.GroupDetails.getProtocolValue());
		if (groupDetailsSegment != null){
			try {
				String groupDetails = new String(groupDetailsSegment.GetData(), "UTF-8");
				String[] groupDetailsComponents = groupDetails.split(";");
				if (groupDetailsComponents.length > 1){
					String newGroupId = groupDetailsComponents[0];
					String prettyName = groupDetailsComponents[1];
				}
				if (groupDetailsComponents.length > 3){
					permissions = groupDetailsComponents[3];
				}
			} catch (UnsupportedEncodingException e) {
				Session.logMessage(logTag, "Error converting group details payload to a string");
			}
		}
		return permissions;
	}

	/**
	 * Needs at least three fields; the third is converted by
	 * GroupAdminSubInstruction.valueOfDmCode, and only CreateGroup gives true.
	 */
	public boolean isCreateGroup(RawDataMessage_v2 tempRawDataMessage){
		boolean isCreateGroup = false;
		RawDataMessageSegment_v2 groupDetailsSegment = tempRawDataMessage.GetSegmentByType(DataMessageSegmentType.GroupDetails.getProtocolValue());
		if (groupDetailsSegment != null){
			try {
				String groupDetails = new String(groupDetailsSegment.GetData(), "UTF-8");
				String[] groupDetailsComponents = groupDetails.split(";");
				if (groupDetailsComponents.length >= 3){
					GroupAdminSubInstruction groupStatus = GroupAdminSubInstruction.valueOfDmCode(groupDetails.split(";")[2]);
					isCreateGroup = groupStatus == GroupAdminSubInstruction.CreateGroup;
				}
			} catch (UnsupportedEncodingException e) {
				Session.logMessage(logTag, "Error converting group details payload to a string");
			}
		}
		return isCreateGroup;
	}
	
	/**
	 * Writes a local "you joined" message under the group id and pretty name, then sends a
	 * JoinGroup status with this user's ext and the permissions from the fourth field. Any
	 * exception is caught and logged: a missing segment, too few fields, or a non-numeric group
	 * id. When the failure comes after the database write, the written message stays in place and
	 * no status is sent.
	 */
	public void sendJoinedGroup(RawDataMessage_v2 tempRawDataMessage){
		RawDataMessageSegment_v2 groupDetails = tempRawDataMessage.GetSegmentByType(DataMessageSegmentType.GroupDetails.getProtocolValue());
		try {
			String[] groupDetailsStr = new String(groupDetails.GetData(), "UTF-8").split(";");
			
			Calendar c = Calendar.getInstance();
			String convertGMT = Convert.GetGMTString(c);
			// A freshly created token is used as the id, because this message is generated locally
			// rather than received.
			long newMessageId = DataMessageId.createToken();
			IDbMessage dbCommand = new GroupTextMessage(groupDetailsStr[0], 
				1, 
				AppStrings.Text_You_Joined_The_Group, 
				DataMessageSegmentType.GroupDetails.getProtocolValue(), 
				convertGMT, 
				convertGMT, 
				255, 
				false, "", "", newMessageId, 0, false);
			long groupMessageId = Session.WriteMessageToDb(dbCommand, groupDetailsStr[1], "");
			Map<Long, Integer> userExtPermissions = GroupAdminSubInstruction.mapFromUserPermissions(groupDetailsStr[3]);
			
			// send the joined group status out to the group
			GroupStatusDataMessageUploader ioMessageAdverter = new GroupStatusDataMessageUploader(MainActivity.getInstance(), groupMessageId, dbCommand, 
					newMessageId , Preferences.getLong(Preference.UserExt), GroupAdminSubInstruction.JoinGroup, userExtPermissions);
			// Long.valueOf throws NumberFormatException for a non-numeric group id, which the
			// catch below handles.
			ioMessageAdverter.setGroupId(Long.valueOf(groupDetailsStr[0]));
			ioMessageAdverter.setPrettyName(groupDetailsStr[1]);
			ioMessageAdverter.Execute();
			
		} catch (Exception ex){
			Session.logMessage(logTag, "Exception while sending joined group dm" + ex.toString());
		}
	}
	
	/**
	 * Messages that are not DataMessageAdvert are ignored without logging. The given id is stored
	 * next to the advert's own id in the MessageAdvert row.
	 */
	public void unpackAdvert(DataMessage message, long id)
	{
		if (message instanceof DataMessageAdvert )
		{
			DataMessageAdvert dataMessage = (DataMessageAdvert) message;
			String path = dataMessage.GetImageFilePath();
			long advertId = dataMessage.GetID();
			int price= dataMessage.GetCredit();
			int duration= dataMessage.GetDuration();
			String expirationDate = dataMessage.GetExpirationDate();
			String largePath = dataMessage.GetLargeImageFilePath();
			
			// write the advert to db
			MessageAdvert ad = new MessageAdvert(id,advertId, duration, price, path, expirationDate, largePath);
			Session.WriteAdvertToDb(ad);
		}

	}
	
	/**
	 * True when a MetaDataRequest segment is present; its payload is not read.
	 */
	public boolean containsMetaDataRequest(RawDataMessage_v2 tempRawDataMessage){
		RawDataMessageSegment_v2 requestMetaDataSegment = tempRawDataMessage.GetSegmentByType(DataMessageSegmentType.MetaDataRequest.getProtocolValue());
		return requestMetaDataSegment != null;
	}
}
