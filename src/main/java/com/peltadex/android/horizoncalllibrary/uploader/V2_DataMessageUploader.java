/*
 * Builds one data message from the fields set before execution and sends it to a node as a
 * PutDataMessage in the background. doInBackground first checks that the device is online. It then
 * resolves the target with GetDestination and has AddSegments fill a RawDataMessage_v2 according
 * to the message type. A message over GetMaxUploadBytes is rejected; otherwise it is sent and the
 * node's status value is returned. Setters such as setGroupId, setEmailTo, AddSticker, SetMetaData
 * and AddDuration must be called before execution, since AddSegments reads them while building.
 * Numbers are written little-endian and text as UTF-8.
 */
package com.peltadex.android.horizoncalllibrary.uploader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeRequestHelper;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RawDataMessage_v2;
import com.peltadex.android.horizoncalllibrary.stickers.Sticker;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends one data message (text, picture, video, file, voicemail, sticker, location, profile
 * metadata, typing/seen, recall ...) to a user or group as a PutDataMessage node request. The
 * segments are built from the message's type and the options set before Execute. The result is
 * the node status byte, -2 when offline or on error, or the size-limit code.
 */
public class V2_DataMessageUploader extends AbstractFileUploader<Void, String, Integer>
{
	private static final String logTag = V2_DataMessageUploader.class.getName();
	protected static final Charset UTF8 = Charset.forName("UTF-8");

	/** Receipt flag asking the recipient to acknowledge (and report seen). */
	protected static final int RequestAck = 1;

	/**
	 * Zero or below means no group, since IsGroup tests groupId > 0.
	 */
	protected long groupId = -1;
	/**
	 * Sent in GroupDetails and used to look up the chat's stored permissions; setPrettyName never
	 * leaves it null.
	 */
	protected String prettyName = "";
	/**
	 * A non-empty address makes the destination 0 and adds EmailTo and, when set, EmailSubject
	 * segments.
	 */
	protected String emailTo = "";
	protected String emailSubject = "";
	/**
	 * Each sticker becomes its own Sticker segment, in the order it was added.
	 */
	protected final List<Sticker> stickers = new ArrayList<Sticker>();
	/**
	 * When non-zero, the MetaData segment carries the picture at filePath with this type byte; 0
	 * sends an empty picture.
	 */
	protected byte pictureMessageType = 0;
	/**
	 * When true, the MetaData name is sent empty instead of the FriendlyName preference.
	 */
	protected boolean isSendingGroupProfilePicture;
	protected long metaDataUserExt = -1;
	protected boolean typingAndSeen;
	protected long recallMessageId;
	/**
	 * -1 means no Duration segment is added; 0 and above are sent.
	 */
	protected int duration = -1;

	public V2_DataMessageUploader(Activity activity, long rowId, String destinationExt, String message, byte type, String reference, String from, long messageId)
	{
		super(activity, rowId, destinationExt, message, type, reference, from, messageId);
	}

	public V2_DataMessageUploader(Activity activity, long rowId, IDbMessage dbMessage, long messageId)
	{
		// A null Reference2 becomes empty text for from, and AddSegments adds no From segment for
		// empty text.
		this(activity, rowId, dbMessage.getNumber(), dbMessage.getMessage(), dbMessage.getType(), dbMessage.getReference(),
				dbMessage.getReference2() == null ? "" : dbMessage.getReference2(), messageId);
	}

	public void setGroupId(long groupId)
	{
		this.groupId = groupId;
	}

	public void setGroupId(String groupId)
	{
		try
		{
			// The text is cleaned with the Session helpers before parsing. Anything that still
			// fails to parse sets -1, meaning no group.
			this.groupId = Long.parseLong(Session.RemoveInvalidLongDigits(Session.ReplaceInvalidDigits(groupId)));
		}
		catch (Exception ex)
		{
			this.groupId = -1;
		}
	}

	public void setPrettyName(String prettyName)
	{
		this.prettyName = prettyName == null ? "" : prettyName;
	}

	public void setEmailTo(String emailTo)
	{
		this.emailTo = emailTo;
	}

	public void setEmailSubject(String emailSubject)
	{
		this.emailSubject = emailSubject;
	}

	public void AddSticker(Sticker sticker)
	{
		stickers.add(sticker);
	}

	public void setPictureMessageType(byte pictureMessageType)
	{
		this.pictureMessageType = pictureMessageType;
	}

	public void setIsSendingGroupProfilePicture(boolean isSendingGroupProfilePicture)
	{
		this.isSendingGroupProfilePicture = isSendingGroupProfilePicture;
	}

	public void SetMetaData(long userExt)
	{
		this.metaDataUserExt = userExt;
	}

	public void SetTypingAndSeen(boolean typingAndSeen)
	{
		this.typingAndSeen = typingAndSeen;
	}

	public void setRecallMessageId(long recallMessageId)
	{
		this.recallMessageId = recallMessageId;
	}

	/**
	 * Length of the voicemail in seconds, sent in a Duration segment.
	 */
	public void AddDuration(int duration)
	{
		this.duration = duration;
	}

	protected boolean IsGroup()
	{
		return groupId > 0;
	}

	protected boolean IsSignal()
	{
		// Signal types carry control data rather than a conversation message. They never get
		// message as a Text segment and never ask for a Receipt.
		return type == DataMessageSegmentType.TypingOrSeen.getProtocolValue()
				|| type == DataMessageSegmentType.RecallMessage.getProtocolValue()
				|| type == DataMessageSegmentType.Screenshot.getProtocolValue()
				|| type == DataMessageSegmentType.MetaData.getProtocolValue()
				|| type == DataMessageSegmentType.ProgressMedia.getProtocolValue();
	}

	@Override
	protected Integer doInBackground(Void... params)
	{
		isRunning = true;
		// -2 is the result when offline, when there is no response, and for any unexpected
		// exception.
		int result = -2;
		try
		{
			if (!Session.IsOnline())
			{
				return result;
			}
			publishProgress(String.valueOf(rowId));

			long destination = GetDestination();
			RawDataMessage_v2 dataMessage = new RawDataMessage_v2();
			AddSegments(dataMessage);

			// This limit applies to the whole built message. It comes on top of the per-file check
			// in ReadUploadFile, so a text plus a file just under the limit can still be rejected.
			if (dataMessage.GetLength() > GetMaxUploadBytes())
			{
				return (int) ERROR_EXCEEDED_MAX_UPLOAD_FILE_SIZE;
			}

			nodeResponse = ServerHub_v2.V2_PutDataMessage(destination, dataMessage, type, messageId);
			if (nodeResponse == null)
			{
				// A null response has no status, so -2 is returned.
				return result;
			}
			result = nodeResponse.getStatus().getProtocolValue();
			// The conversation's last-active time is updated only after an OK or OK_ExtraCost send
			// for a stored row (rowId above 0).
			if ((result == NodeStatus.OK.getProtocolValue() || result == NodeStatus.OK_ExtraCost.getProtocolValue()) && rowId > 0)
			{
				UpdateConversationLastActive(destinationExt);
			}
		}
		catch (FileTooBigException ex)
		{
			// ReadUploadFile throws this before reading, so a file over the limit is never loaded
			// into memory.
			result = ERROR_EXCEEDED_MAX_UPLOAD_FILE_SIZE;
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Error sending data message to " + destinationExt, ex);
			result = -2;
		}
		finally
		{
			isRunning = false;
		}
		return result;
	}

	/**
	 * The user ext (or group id) the message goes to. An e-mail goes to 0; the node reads the
	 * address from the EmailTo segment.
	 */
	protected long GetDestination()
	{
		if (IsGroup())
		{
			// A group id takes precedence over both an e-mail address and the user ext.
			return groupId;
		}
		if (Strings.isNotNullAndNotEmpty(emailTo) || type == DataMessageSegmentType.EmailTo.getProtocolValue())
		{
			return 0L;
		}
		// The ext is cleaned before parsing. Text with no usable digits throws
		// NumberFormatException, which doInBackground turns into -2.
		return Long.parseLong(Session.RemoveLeadingZeroes(Session.RemoveInvalidLongDigits(Session.ReplaceInvalidDigits(destinationExt))));
	}

	/**
	 * Adds the segments of this message, by its type.
	 */
	protected void AddSegments(RawDataMessage_v2 dataMessage) throws IOException
	{
		// Non-signal types send a non-empty message as Text, even next to a file or a location.
		if (Strings.isNotNullAndNotEmpty(message) && !IsSignal())
		{
			AddText(dataMessage, DataMessageSegmentType.Text, message);
		}
		if (Strings.isNotNullAndNotEmpty(from))
		{
			AddText(dataMessage, DataMessageSegmentType.From, from);
		}

		if (type == DataMessageSegmentType.Text.getProtocolValue() || type == DataMessageSegmentType.EmailTo.getProtocolValue())
		{
			// the text segment above is the whole message
		}
		else if (type == DataMessageSegmentType.Jpeg.getProtocolValue() || type == DataMessageSegmentType.Png.getProtocolValue()
				|| type == DataMessageSegmentType.Mp4.getProtocolValue() || type == DataMessageSegmentType.Mp3.getProtocolValue())
		{
			// The media file goes whole into one segment of the message's own type.
			dataMessage.AddSegment(type, ReadUploadFile(filePath));
		}
		else if (type == DataMessageSegmentType.Binary.getProtocolValue())
		{
			dataMessage.AddSegment(type, ReadUploadFile(filePath));
			// Only the last path element is sent as FileName, not the local folders.
			AddText(dataMessage, DataMessageSegmentType.FileName, new File(filePath).getName());
		}
		else if (type == DataMessageSegmentType.VoiceMail.getProtocolValue() || type == DataMessageSegmentType.VoiceMailGreeting.getProtocolValue())
		{
			// A relative reference is taken as a name inside the user's voicemail outbox
			// directory.
			String path = new File(filePath).isAbsolute() ? filePath : FileSystem.GetUserVoicemailOutboxDir() + filePath;
			dataMessage.AddSegment(type, ReadUploadFile(path));
			if (duration >= 0)
			{
				// Example: a 12-second voicemail adds a Duration segment with the bytes 0C 00 00
				// 00.
				dataMessage.AddSegment(DataMessageSegmentType.Duration.getProtocolValue(), IntBytes(duration));
			}
		}
		else if (type == DataMessageSegmentType.GpsCoords.getProtocolValue())
		{
			// reference holds "latitude;longitude;zoom", and message becomes the place label in
			// the payload.
			dataMessage.AddSegment(type, GpsBytes(reference, message));
		}
		else if (type == DataMessageSegmentType.Sticker.getProtocolValue())
		{
			// With no stickers added, no Sticker segment is written.
			for (Sticker sticker : stickers)
			{
				dataMessage.AddSegment(type, sticker.GetSendBytes());
			}
		}
		else if (type == DataMessageSegmentType.MetaData.getProtocolValue())
		{
			// Example: with picture type 0 the payload is the 8-byte ext, one length byte, the
			// name and a single 0 type byte.
			byte[] picture = pictureMessageType != 0 ? ReadUploadFile(filePath) : new byte[0];
			String name = isSendingGroupProfilePicture ? "" : Preferences.getString(Preference.FriendlyName);
			dataMessage.AddSegment(type, MetaDataBytes(metaDataUserExt, name, pictureMessageType, picture));
		}
		else if (type == DataMessageSegmentType.CreditTransfer.getProtocolValue())
		{
			// int64 recipient, int32 amount
			ByteBuffer buffer = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
			// The 12 bytes are the 8-byte target and the 4-byte amount. The amount must be plain
			// integer text: "abc" throws NumberFormatException and the send ends with -2.
			buffer.putLong(GetDestination()).putInt(Integer.parseInt(message.trim()));
			dataMessage.AddSegment(type, buffer.array());
		}
		else if (type == DataMessageSegmentType.TypingOrSeen.getProtocolValue())
		{
			// The payload is one byte: 1 when typingAndSeen is set, otherwise 0.
			dataMessage.AddSegment(type, new byte[] { (byte) (typingAndSeen ? 1 : 0) });
		}
		else if (type == DataMessageSegmentType.RecallMessage.getProtocolValue())
		{
			// The payload is the 8-byte little-endian id of the message being recalled.
			dataMessage.AddSegment(type, LongBytes(recallMessageId));
		}
		else if (type == DataMessageSegmentType.Screenshot.getProtocolValue())
		{
			// The payload is the type byte itself, one byte long.
			dataMessage.AddSegment(type, new byte[] { type });
		}
		else if (type == DataMessageSegmentType.ProgressMedia.getProtocolValue())
		{
			String name = new File(filePath).getName();
			byte[] nameBytes = name.getBytes(UTF8);
			byte[] file = ReadUploadFile(filePath);
			// The layout is one byte of name length, then the UTF-8 name, then the file bytes.
			ByteBuffer buffer = ByteBuffer.allocate(1 + nameBytes.length + file.length).order(ByteOrder.LITTLE_ENDIAN);
			buffer.put((byte) nameBytes.length).put(nameBytes).put(file);
			dataMessage.AddSegment(type, buffer.array());
		}

		// E-mail segments follow the content segments, and a subject is sent only together with an
		// address.
		if (Strings.isNotNullAndNotEmpty(emailTo))
		{
			AddText(dataMessage, DataMessageSegmentType.EmailTo, emailTo);
			if (Strings.isNotNullAndNotEmpty(emailSubject))
			{
				AddText(dataMessage, DataMessageSegmentType.EmailSubject, emailSubject);
			}
		}

		if (IsGroup())
		{
			AddText(dataMessage, DataMessageSegmentType.GroupDetails, BuildGroupDetails());
		}

		// GetCallerId resolves the destination again. A failure there only means no CallerId
		// segment; the send still goes ahead.
		long callerId = GetCallerId();
		if (callerId > 0)
		{
			dataMessage.AddSegment(DataMessageSegmentType.CallerId.getProtocolValue(), LongBytes(callerId));
		}

		if (!IsSignal())
		{
			// Every non-signal message asks for acknowledgement with flag 1, written as a 4-byte
			// little-endian int.
			dataMessage.AddSegment(DataMessageSegmentType.Receipt.getProtocolValue(), IntBytes(RequestAck));
		}
	}

	/**
	 * The GroupDetails text of a group message: "groupId;prettyName;dmCode;permissions". An
	 * ordinary message has no change code and carries the chat's stored member permissions.
	 */
	protected String BuildGroupDetails()
	{
		String permissions = Session.GetPermissionStringFromGroupPrettyName(prettyName);
		// Example: group 42 named Team with permissions P gives "42;Team;;P". The third field is
		// left empty, and missing permissions leave the last field empty.
		return groupId + ";" + prettyName + ";;" + (permissions == null ? "" : permissions);
	}

	/**
	 * The caller id this user shows to the destination, or 0 when there is none.
	 */
	protected long GetCallerId()
	{
		try
		{
			String callerId = new NodeRequestHelper().GetCallerId(GetDestination());
			// Blank or missing text gives 0, and text that does not parse also ends as 0 through
			// the catch.
			return Strings.isNotNullAndNotWhitespace(callerId) ? Long.parseLong(callerId.trim()) : 0L;
		}
		catch (Exception ex)
		{
			return 0L;
		}
	}

	protected byte[] ReadUploadFile(String path) throws IOException
	{
		File file = new File(path);
		// The length is checked before anything is read. A missing file has length 0 here and then
		// fails when ReadFile opens it.
		if (file.length() > GetMaxUploadBytes())
		{
			throw new FileTooBigException();
		}
		return ReadFile(path);
	}

	protected static void AddText(RawDataMessage_v2 dataMessage, DataMessageSegmentType segmentType, String text)
	{
		// The UTF-8 bytes are passed as they are, with no length or terminator added here.
		dataMessage.AddSegment(segmentType.getProtocolValue(), text.getBytes(UTF8));
	}

	protected static byte[] IntBytes(int value)
	{
		// Little-endian, so 1 becomes 01 00 00 00.
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	protected static byte[] LongBytes(long value)
	{
		// Little-endian, so 42 becomes 2A followed by seven zero bytes.
		return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array();
	}

	/**
	 * GpsCoords payload from "latitude;longitude;zoom": float, float, int32 zoom, int32 length and
	 * the UTF-8 label.
	 */
	protected static byte[] GpsBytes(String coordinates, String label)
	{
		// Example: "51.5;-0.12;15" with label "Home" gives 16 + 4 = 20 bytes. A missing zoom is
		// written as 0, and fewer than two parts throws ArrayIndexOutOfBoundsException.
		String[] parts = coordinates.split(";");
		float latitude = Float.parseFloat(parts[0]);
		float longitude = Float.parseFloat(parts[1]);
		// The zoom may have decimals; "15.0" is truncated to 15.
		int zoom = parts.length > 2 ? (int) Float.parseFloat(parts[2]) : 0;
		byte[] labelBytes = (label == null ? "" : label).getBytes(UTF8);
		ByteBuffer buffer = ByteBuffer.allocate(16 + labelBytes.length).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putFloat(latitude).putFloat(longitude).putInt(zoom).putInt(labelBytes.length).put(labelBytes);
		return buffer.array();
	}

	/**
	 * MetaData payload: int64 user ext, u8 name length, UTF-8 name, u8 picture type, picture bytes.
	 */
	protected static byte[] MetaDataBytes(long userExt, String friendlyName, byte pictureType, byte[] picture)
	{
		byte[] name = (friendlyName == null ? "" : friendlyName).getBytes(UTF8);
		// Names are cut to 255 bytes so that their length fits the single length byte.
		if (name.length > 255)
		{
			byte[] shortName = new byte[255];
			System.arraycopy(name, 0, shortName, 0, 255);
			name = shortName;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(LongBytes(userExt), 0, 8);
		// write(int) keeps only the low 8 bits, so a length from 0 to 255 becomes one byte.
		out.write(name.length);
		out.write(name, 0, name.length);
		out.write(pictureType);
		out.write(picture, 0, picture.length);
		return out.toByteArray();
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		// Typing and seen signals are sent all the time; a lost one is not worth telling the user.
		if (type == DataMessageSegmentType.TypingOrSeen.getProtocolValue() && rowId <= 0)
		{
			// Returning here skips super.onPostExecute and all its handling for this result.
			return;
		}
		super.onPostExecute(result);
	}

	/**
	 * Decodes the picture at path scaled down (by a power of two) to about requiredWidth pixels
	 * wide. Null when the file cannot be decoded.
	 */
	public static Bitmap DecodeBitmap(String path, int requiredWidth)
	{
		try
		{
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// This first pass reads only the picture's dimensions and allocates no pixels.
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, bounds);
			int sampleSize = 1;
			// This guard is needed because with requiredWidth 0 the loop condition always holds
			// and the loop would never end.
			if (requiredWidth > 0)
			{
				// The sample size doubles while the halved width is still at least requiredWidth.
				// Example: outWidth 4000 and requiredWidth 900 give 2, then 4 (1000 ≥ 900), then
				// stop, because 500 < 900.
				while (bounds.outWidth / (sampleSize * 2) >= requiredWidth)
				{
					sampleSize *= 2;
				}
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			return BitmapFactory.decodeFile(path, options);
		}
		catch (OutOfMemoryError error)
		{
			// A picture too large for memory gives null instead of ending the task.
			Session.logMessage(logTag, "Not enough memory to decode " + path, error);
			return null;
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Could not decode " + path, ex);
			return null;
		}
	}

	/** A file to send is over the upload size limit. */
	protected static class FileTooBigException extends IOException
	{
		private static final long serialVersionUID = 1L;
	}
}
