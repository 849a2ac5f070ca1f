/*
 * Parses a received data message body into a list of typed segments, or collects segments added
 * one by one and writes them back out in the same wire format. GetMessage then turns the segments
 * into one DataMessage by testing segment types in a fixed priority order; GetText and Get look up
 * the first segment of a type. A group status change reads affectedMember, so setAffectedMember
 * has to be called before GetMessage for it to count. Received media files are named and placed by
 * the nested MediaSegment class.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataFileMessage;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessage;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageAdvert;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageBinaryFile;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageCreditTransfer;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageIncomingEmail;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageMediaFile;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageMetaData;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageNewJoiner;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageProgressMedia;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageRecallMessage;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageScreenshot;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentBinary;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentFile;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentGPSCoords;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentMetaData;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentNewJoiner;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentProgressMedia;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentRecallMessage;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentScreenshot;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentTypingOrSeen;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentVoicemail;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageTypingOrSeen;
import com.peltadex.android.horizoncalllibrary.protocol.RawDataMessageSegment;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;

import android.os.Environment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * The body of a data message (the PutDataMessage body and the bytes after a 0x08 push header,
 * before obfuscation): segments back to back, each u8 DataMessageSegmentType, int32 LE payload
 * length, payload. Text-like payloads (Text, Sms, From, FileName, EmailTo/Subject/From,
 * GroupDetails) are UTF-8. A GroupDetails payload is "groupId;prettyName;dmCode;permissions", where a
 * non-empty dmCode (GroupAdminSubInstruction.getDmCode) makes the message a group status change.
 * A body is parsed up to the first incomplete segment.
 */
public class RawDataMessage_v2
{
	private static final String logTag = RawDataMessage_v2.class.getName();
	/**
	 * Used for every text payload and for sticker ids; decoding with a Charset replaces malformed
	 * bytes rather than throwing.
	 */
	private static final Charset Utf8 = Charset.forName("UTF-8");

	private final String number;
	/**
	 * Kept in wire order, which matters: GetBytes writes them in this order, and lookups return
	 * the first segment of a type, so any later duplicate is never seen.
	 */
	private final List<RawDataMessageSegment_v2> segments = new ArrayList<RawDataMessageSegment_v2>();
	/**
	 * Starts as "" so that GetGroupStatusText falls back to the sender until setAffectedMember is
	 * called.
	 */
	private String affectedMember = "";

	/**
	 * An empty message to add segments to before sending.
	 */
	public RawDataMessage_v2()
	{
		this.number = "";
	}

	/**
	 * A received body; number is the user ext of the sender.
	 */
	public RawDataMessage_v2(String number, byte[] bytes)
	{
		this.number = number;
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		// A segment needs 5 header bytes before its length can be read, so 1 to 4 trailing bytes
		// are ignored. Example: a 12-byte body holds one 5-byte header with a 3-byte payload (8
		// bytes), and the 4 bytes left stop the loop.
		while (buffer.remaining() >= RawDataMessageSegment_v2.HeaderLength)
		{
			byte type = buffer.get();
			// Read as a signed int32, so a length above 0x7FFFFFFF comes out negative and is
			// caught by the check below.
			int length = buffer.getInt();
			// Stops before a negative array size or a read past the end of the buffer; segments
			// parsed so far are kept. Example: with 10 bytes remaining and a length of 20, the
			// loop breaks.
			if (length < 0 || length > buffer.remaining())
			{
				Session.logMessage(logTag, "Segment " + type + " of " + length + " bytes exceeds the message; parsing stopped");
				break;
			}
			// The payload is copied into its own array, so each segment stays independent of the
			// input bytes.
			byte[] data = new byte[length];
			buffer.get(data);
			segments.add(new RawDataMessageSegment_v2(type, data));
		}
	}

	public void AddSegment(byte type, byte[] data)
	{
		// The array is stored as given, so changing it later changes what GetBytes writes.
		// Duplicate types are accepted.
		segments.add(new RawDataMessageSegment_v2(type, data));
	}

	/**
	 * The first segment of the given type, or null.
	 */
	public RawDataMessageSegment_v2 GetSegmentByType(byte type)
	{
		for (RawDataMessageSegment_v2 segment : segments)
		{
			if (segment.GetType() == type)
			{
				return segment;
			}
		}
		return null;
	}

	/**
	 * The length of GetBytes.
	 */
	public int GetLength()
	{
		int length = 0;
		for (RawDataMessageSegment_v2 segment : segments)
		{
			// Each segment costs its 5 header bytes plus its payload. Example: a 2-byte Text
			// payload and a 100-byte Jpeg payload give 7 + 105 = 112.
			length += RawDataMessageSegment_v2.HeaderLength + segment.GetLength();
		}
		return length;
	}

	public byte[] GetBytes()
	{
		// The buffer is sized exactly from GetLength, so array() returns only the written bytes;
		// little-endian matches the parser.
		ByteBuffer buffer = ByteBuffer.allocate(GetLength()).order(ByteOrder.LITTLE_ENDIAN);
		for (RawDataMessageSegment_v2 segment : segments)
		{
			buffer.put(segment.GetType());
			// Only the payload length is written; it does not include the 5-byte header.
			buffer.putInt(segment.GetLength());
			buffer.put(segment.GetData());
		}
		return buffer.array();
	}

	/**
	 * The user ext a group status change is about (e.g. the member added); the sender when unset.
	 */
	public void setAffectedMember(String affectedMember)
	{
		this.affectedMember = affectedMember;
	}

	/**
	 * The display text: the Text segment, or "" without one.
	 */
	@Override
	public String toString()
	{
		return GetText(DataMessageSegmentType.Text);
	}

	/**
	 * Builds the message the segments describe, writing any file it carries. The first matching
	 * kind wins: typing/seen, recall, new joiner, meta data, progress media, screenshot, advert,
	 * e-mail, credit transfer, group status change, group management (an invite), voicemail, file,
	 * picture/video/audio, location, sticker, SMS, text.
	 */
	public DataMessage GetMessage(String number) throws IOException
	{
		// CreateMessage chooses the kind of message, and the From text is then applied to
		// whichever kind was built.
		DataMessage message = CreateMessage(number);
		String from = GetText(DataMessageSegmentType.From);
		// A From segment that is absent or empty leaves the message's sender as CreateMessage set
		// it.
		if (from.length() > 0)
		{
			message.SetFrom(from);
		}
		return message;
	}

	private DataMessage CreateMessage(String number) throws IOException
	{
		RawDataMessageSegment_v2 segment;
		// The order of these checks decides the result. A body holding both TypingOrSeen and Text
		// becomes typing/seen, and Text is used only when nothing else matches.
		if ((segment = Get(DataMessageSegmentType.TypingOrSeen)) != null)
		{
			return new DataMessageTypingOrSeen(number, new DataMessageSegmentTypingOrSeen(segment.GetData()));
		}
		if ((segment = Get(DataMessageSegmentType.RecallMessage)) != null)
		{
			return new DataMessageRecallMessage(number, new DataMessageSegmentRecallMessage(segment.GetData()));
		}
		if ((segment = Get(DataMessageSegmentType.NewJoiner)) != null)
		{
			DataMessageSegmentNewJoiner newJoiner = new DataMessageSegmentNewJoiner(segment.GetData());
			return new DataMessageNewJoiner(number, newJoiner, newJoiner.getNewJoinerUserExt());
		}
		if ((segment = Get(DataMessageSegmentType.MetaData)) != null)
		{
			return new DataMessageMetaData(number, new DataMessageSegmentMetaData(segment.GetData()));
		}
		if ((segment = Get(DataMessageSegmentType.ProgressMedia)) != null)
		{
			return new DataMessageProgressMedia(number, new DataMessageSegmentProgressMedia(segment.GetData()));
		}
		if ((segment = Get(DataMessageSegmentType.Screenshot)) != null)
		{
			return new DataMessageScreenshot(number, new DataMessageSegmentScreenshot(segment.GetData()));
		}
		if ((segment = Get(DataMessageSegmentType.Advert)) != null)
		{
			return new DataMessageAdvert(number, segment.GetData());
		}
		// Only the presence of EmailFrom decides this case; a missing subject or text becomes "".
		if (Get(DataMessageSegmentType.EmailFrom) != null)
		{
			return new DataMessageIncomingEmail(number, GetText(DataMessageSegmentType.EmailFrom),
					GetText(DataMessageSegmentType.EmailSubject), GetText(DataMessageSegmentType.Text));
		}
		if ((segment = Get(DataMessageSegmentType.CreditTransfer)) != null)
		{
			// The payload needs at least 12 bytes; its first int64 is skipped and the following
			// int32 is the amount. A shorter payload throws BufferUnderflowException.
			ByteBuffer credit = ByteBuffer.wrap(segment.GetData()).order(ByteOrder.LITTLE_ENDIAN);
			credit.getLong();
			return new DataMessageCreditTransfer(number, credit.getInt());
		}
		// A limit of -1 keeps trailing empty fields. Example: "12;Team;AM;123=3" gives field 2
		// "AM" (AddMember), "12;Team;;" gives an empty field 2 (not a status change), and a
		// missing segment gives one field "".
		String[] groupDetails = GetText(DataMessageSegmentType.GroupDetails).split(";", -1);
		if (groupDetails.length > 2 && groupDetails[2].length() > 0)
		{
			// A dmCode that no constant carries gives null, and GetGroupStatusText then falls back
			// to the Text segment.
			return new DataMessage(number, DataMessageSegmentType.GroupDetails.getProtocolValue(),
					GetGroupStatusText(number, GroupAdminSubInstruction.valueOfDmCode(groupDetails[2])), null);
		}
		if (Get(DataMessageSegmentType.GroupManagement) != null)
		{
			return new DataMessage(number, DataMessageSegmentType.GroupManagement.getProtocolValue(), toString(), null);
		}
		// VoiceMail is tested before VoiceMailGreeting; segment holds whichever was found, and its
		// type is passed on to the message.
		if ((segment = Get(DataMessageSegmentType.VoiceMail)) != null || (segment = Get(DataMessageSegmentType.VoiceMailGreeting)) != null)
		{
			DataMessageSegmentVoicemail voicemail = new DataMessageSegmentVoicemail(segment.GetData(), FileSystem.GetUserVoicemailInboxDir());
			RawDataMessageSegment_v2 duration = Get(DataMessageSegmentType.Duration);
			// The Duration payload is read as an int32 LE; without a Duration segment the overload
			// without a duration is used.
			String fileName = duration == null ? voicemail.WriteFile(number)
					: voicemail.WriteFile(number, ByteBuffer.wrap(duration.GetData()).order(ByteOrder.LITTLE_ENDIAN).getInt());
			return new DataMessage(number, segment.GetType(), toString(), fileName);
		}
		if ((segment = Get(DataMessageSegmentType.Binary)) != null)
		{
			String fileName = GetText(DataMessageSegmentType.FileName);
			// An absent FileName gives "", which has no dot either, so both cases get a generated
			// "<date>_<own ext>.bin" name.
			if (!fileName.contains("."))
			{
				fileName = RawDataMessageSegment.GenerateImageFilename(".bin");
			}
			return new DataMessageBinaryFile(number, new DataMessageSegmentBinary(segment.GetData(), fileName));
		}
		// GetMedia returns the first Jpeg, Png, Mp4 or Mp3 segment in wire order, not by a
		// priority among the four types.
		if ((segment = GetMedia()) != null)
		{
			return new DataMessageMediaFile(number, new MediaSegment(segment.GetType(), segment.GetData())) { };
		}
		if ((segment = Get(DataMessageSegmentType.GpsCoords)) != null)
		{
			DataMessageSegmentGPSCoords gps = new DataMessageSegmentGPSCoords(segment.GetData());
			return new DataMessage(number, segment.GetType(), gps.getDescription(), gps.toString());
		}
		if ((segment = Get(DataMessageSegmentType.Sticker)) != null)
		{
			String stickerId = new String(segment.GetData(), Utf8);
			// An id longer than 6 characters is split after the sixth into the two arguments of
			// GetStickerDir, e.g. "abcdef12" gives "abcdef" and "12"; a shorter id is used as the
			// path unchanged.
			String path = stickerId.length() > 6 ? FileSystem.GetStickerDir(stickerId.substring(0, 6), stickerId.substring(6)) : stickerId;
			return new DataMessage(number, segment.GetType(), toString(), path);
		}
		if (Get(DataMessageSegmentType.Sms) != null)
		{
			// The displayed text comes from the Sms segment, not from Text.
			return new DataMessage(number, DataMessageSegmentType.Sms.getProtocolValue(), GetText(DataMessageSegmentType.Sms), null);
		}
		return new DataMessage(number, DataMessageSegmentType.Text.getProtocolValue(), toString(), null);
	}

	private RawDataMessageSegment_v2 GetMedia()
	{
		for (RawDataMessageSegment_v2 segment : segments)
		{
			if (MediaSegment.Extension(segment.GetType()) != null)
			{
				return segment;
			}
		}
		return null;
	}

	/**
	 * The text shown for a group status change; the subject is the affected member (or the sender)
	 * and "you" when that is this user.
	 */
	private String GetGroupStatusText(String sender, GroupAdminSubInstruction instruction)
	{
		// A non-empty affectedMember takes precedence over the sender.
		String subject = Strings.isNotNullAndNotEmpty(affectedMember) ? affectedMember : sender;
		// Compares decimal strings; for example, a subject of "123" with a stored own ext of 123
		// counts as this user.
		boolean isMe = subject.equals(String.valueOf(Preferences.getLong(Preference.UserExt)));
		String name = Session.GetNameFromPhoneNumber(subject, true);
		if (instruction == null)
		{
			return toString();
		}
		switch (instruction)
		{
		case CreateGroup:
			// Always names the sender, whatever the affected member is.
			return String.format(AppStrings.Text_Number_Created_A_Group, Session.GetNameFromPhoneNumber(sender, true));
		case AddMember:
			return isMe ? AppStrings.Text_You_Were_Added_To_The_Group : String.format(AppStrings.Text_Number_Was_Added_To_The_Group, name);
		case JoinGroup:
			return isMe ? AppStrings.Text_You_Joined_The_Group : String.format(AppStrings.Text_Number_Joined_The_Group, name);
		case LeaveGroup:
			return isMe ? AppStrings.Text_You_Have_Left_The_Group : String.format(AppStrings.Text_Number_Has_Left_The_Group, name);
		case RemoveGroupMembers:
			return isMe ? AppStrings.Text_You_Have_Been_Removed : String.format(AppStrings.Text_Number_Has_Been_Removed, name);
		case DeleteGroup:
			return isMe ? AppStrings.Text_You_Have_Deleted_The_Group : String.format(AppStrings.Text_Number_Has_Deleted_The_Group, name);
		// Adding and setting permissions show the same text.
		case AddPermissions:
		case SetPermissions:
			return isMe ? AppStrings.Text_You_Have_Been_Made_An_Admin : String.format(AppStrings.Text_Number_Has_Been_Made_An_Admin, name);
		case RemovePermissions:
			return isMe ? AppStrings.Text_You_Are_No_Longer_An_Admin : String.format(AppStrings.Text_Number_Is_No_Longer_An_Admin, name);
		// Reached by GetGroupDetails and GetGroups, which show the Text segment.
		default:
			return toString();
		}
	}

	private RawDataMessageSegment_v2 Get(DataMessageSegmentType type)
	{
		// Segments are matched on the protocol byte value of the type.
		return GetSegmentByType(type.getProtocolValue());
	}

	private String GetText(DataMessageSegmentType type)
	{
		RawDataMessageSegment_v2 segment = Get(type);
		// A missing segment gives "" instead of null, so callers can test the length or split the
		// result directly.
		return segment == null ? "" : new String(segment.GetData(), Utf8);
	}

	/**
	 * A received picture, video or audio file; it is written to DCIM under a new name.
	 */
	private static class MediaSegment extends DataMessageSegmentFile
	{
		MediaSegment(byte type, byte[] data)
		{
			// Received media is placed under the absolute path of the shared public DCIM
			// directory.
			super(type, data, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
		}

		/**
		 * Returns null for any type that is not a picture, video or audio type; GetMedia uses this
		 * as its media test.
		 */
		static String Extension(byte type)
		{
			if (type == DataMessageSegmentType.Jpeg.getProtocolValue())
				return ".jpeg";
			if (type == DataMessageSegmentType.Png.getProtocolValue())
				return ".png";
			if (type == DataMessageSegmentType.Mp4.getProtocolValue())
				return ".mp4";
			if (type == DataMessageSegmentType.Mp3.getProtocolValue())
				return ".mp3";
			return null;
		}

		@Override
		protected String GenerateFileName(String destinationUserExt)
		{
			// The name is built from the current time, this user's own ext and the extension;
			// destinationUserExt is not used.
			return RawDataMessageSegment.GenerateImageFilename(GetFileExtension());
		}

		@Override
		protected String GetFileExtension()
		{
			return Extension(GetType());
		}

		@Override
		public String GetTypeString()
		{
			return DataMessageSegmentType.valueOf(GetType()).name();
		}
	}
}
