/*
 * Turns a Bundle and a destination into one outgoing message. The message is written to the local
 * store with Session.WriteMessageToDb, and an uploader is then started with the returned row id.
 * The constructor replaces missing or empty bundle entries with "". send() picks only the first
 * kind present, in this order: text, image, video, voicemail. Text goes out as SMS or as a data
 * message depending on Session.isSMSOnlyApp. Each path builds a DbMessage with a fresh
 * DataMessageId token.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.SmsManager;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.DataMessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.MessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.V2_SMSUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class QuickMessageSender 
{
	public final static String logTag = QuickMessageSender.class.getName();
	private final Activity activity;
	private final String messageText;
	private final String newImageSaveFileName;
	private final String newVideoSaveFileName;
	private final String voicemailFile;
	/**
	 * Already passed through ApplyDiallingRules in the constructor. The voicemail, picture and
	 * video paths apply the rules to it again.
	 */
	private final String destinationUserExt;

	public QuickMessageSender(final Bundle bundle, final String destinationUserExt, final Activity activity)
	{
		this.activity = activity;
		this.destinationUserExt = ServerHub.callDetails.ApplyDiallingRules(destinationUserExt);
		
		// Bundle.getString returns null for a missing key, so each field ends up holding either ""
		// or real content.
		if(Strings.isNullOrEmpty(bundle.getString("messageText")))
		{
			this.messageText = "";
		}
		else
		{
			this.messageText = bundle.getString("messageText");
		}
		
		if(Strings.isNullOrEmpty(bundle.getString("newImageSaveFileName")))
		{
			this.newImageSaveFileName = "";
		}
		else
		{
			this.newImageSaveFileName = bundle.getString("newImageSaveFileName");
		}

		if(Strings.isNullOrEmpty(bundle.getString("newVideoSaveFileName")))
		{
			this.newVideoSaveFileName = "";
		}
		else
		{
			this.newVideoSaveFileName = bundle.getString("newVideoSaveFileName");
		}

		if(Strings.isNullOrEmpty(bundle.getString("voicemailFile")))
		{
			this.voicemailFile = "";
		}
		else
		{
			this.voicemailFile = bundle.getString("voicemailFile");
		}
	}
	
	/**
	 * For example, a bundle with both messageText and newImageSaveFileName sends only the text.
	 * When all four fields are empty, nothing is sent.
	 */
	public void send()
	{
		if(Strings.isNotNullAndNotEmpty(messageText))
		{
			if(Session.isSMSOnlyApp){
				UploadSMS();
			}
			else{
				UploadMessage();
			}
		}
		else if(Strings.isNotNullAndNotEmpty(newImageSaveFileName))
		{
			UploadPicture();
		}
		else if(Strings.isNotNullAndNotEmpty(newVideoSaveFileName))
		{
			UploadVideo();
		}
		else if(Strings.isNotNullAndNotEmpty(voicemailFile))
		{
			UploadVoicemail();
		}
	}
	
	private void UploadVoicemail()
	{
		// This uses the default time zone, whereas the text and SMS paths build their timestamp
		// from a UTC calendar.
		Calendar calendar = GregorianCalendar.getInstance();
		String gmtTime = Convert.GetGMTString(calendar);

		// The outbox name is derived from the destination, and the DB row and the uploader both
		// reference it.
		String newVoicemailFilename = FileSystem.GenerateVoicemailFilename(ServerHub.callDetails.ApplyDiallingRules(destinationUserExt));

		File newVoicemailFile = new File(FileSystem.GetUserVoicemailOutboxDir() +newVoicemailFilename);

		File temporaryVoicemailFile = new File(voicemailFile);
		// Moves the recorded temporary file into the user voicemail outbox under the generated
		// name.
		temporaryVoicemailFile.renameTo(newVoicemailFile);

		// The text is empty and the file name is stored. The returned row id ties the uploader to
		// this stored row.
		IDbMessage message = new DbMessage(ServerHub.callDetails.ApplyDiallingRules(destinationUserExt), 1, "", DataMessageSegmentType.VoiceMail.getProtocolValue(), gmtTime, 5, false, newVoicemailFilename, "", DataMessageId.createToken(), 0, false);
		long rowId = Session.WriteMessageToDb(message);
		// The group branch takes its activity, groupId and pretty name from MessagesActivity
		// statics instead of the activity passed to this sender.
		if (MessagesActivity.isGroupMessage) {
            V2_DataMessageUploader dataMessageUploader = new DataMessageUploaderMessaging(
                    MessagesActivity.activity,
                    null,
                    rowId, 
                    message.getNumber(),
                    AppStrings.Text_Voicemail,
                    DataMessageSegmentType.VoiceMail.getProtocolValue(),
                    FileSystem.GetUserVoicemailOutboxDir()+newVoicemailFilename,
                    "",
                    message.getMessageId()
            );
            dataMessageUploader.setGroupId(MessagesActivity.groupId);
            dataMessageUploader.setPrettyName(MessagesActivity.groupPrettyName);
            dataMessageUploader.Execute();
        } else {
            V2_DataMessageUploader uploader = new DataMessageUploaderMessaging(activity, null,
                    rowId,
                    message.getNumber(),
                    AppStrings.Text_Voicemail,
                    DataMessageSegmentType.VoiceMail.getProtocolValue(),
                    FileSystem.GetUserVoicemailOutboxDir() + newVoicemailFilename,
                    "",
                    message.getMessageId());
            uploader.Execute();
        }
	}

	private void UploadMessage()
	{
		// Repeats the check send() already made, so a direct call with empty text does nothing.
		if(Strings.isNotNullAndNotEmpty(messageText))
		{
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			String gmtTime = Convert.GetGMTString(calendar);
			
			IDbMessage message = new DbMessage(destinationUserExt, 1, messageText, DataMessageSegmentType.Text.getProtocolValue(), gmtTime, 5, true, "", "", DataMessageId.createToken(), 0, false);
			long rowId = Session.WriteMessageToDb(message);
			
			MessageUploaderMessaging messageUploader = new MessageUploaderMessaging(activity, null,
					rowId,
					message.getNumber(), 
					messageText,
					"",
					message.getMessageId());
			
			messageUploader.Execute();
		}
	}


	private void UploadSMS()
	{
		if(Strings.isNotNullAndNotEmpty(messageText))
		{
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			String gmtTime = Convert.GetGMTString(calendar);
		
			IDbMessage message = new DbMessage(destinationUserExt, 1, messageText, DataMessageSegmentType.Sms.getProtocolValue(), gmtTime, 5, true, "", "", DataMessageId.createToken(), 0, false);
			long rowId = Session.WriteMessageToDb(message);
			
			// divideMessage splits the text by SMS size limits. A short text gives 1 part, and a
			// longer one gives several; the count goes to the uploader.
			int smsParts = GetSMSPartsCount(messageText);
			
			V2_SMSUploaderMessaging messageUploader = new V2_SMSUploaderMessaging(activity, null,
					rowId,
					message.getNumber(), 
					messageText,
					"",
					smsParts);
			
			messageUploader.Execute();
		}
	}

	
	private void UploadPicture()
	{
		String path = newImageSaveFileName;
		
		// A path with no '.' makes lastIndexOf return -1, and substring(-1) throws
		// StringIndexOutOfBoundsException.
		String extension = path.substring(
				path.lastIndexOf('.'));
		
		// Any extension other than jpg, jpeg or png keeps the Unknown type and an empty text.
		byte messageType = DataMessageSegmentType.Unknown.getProtocolValue();
		String messageText = "";
		
		// For example, "photo.JPG" yields ".JPG", which matches case-insensitively and selects
		// Jpeg.
		if(extension.equalsIgnoreCase(".jpg")
				|| extension.equalsIgnoreCase(".jpeg") 
		) {
			messageType = DataMessageSegmentType.Jpeg.getProtocolValue();
			messageText = Convert.EncloseInSquareBrackets(AppStrings.TEXT_IMAGE);
		}
		else if (extension.equalsIgnoreCase(".png"))
		{
			messageType = DataMessageSegmentType.Png.getProtocolValue();
			messageText = Convert.EncloseInSquareBrackets(AppStrings.TEXT_IMAGE);
		}

		Calendar calendar = GregorianCalendar.getInstance();
		String gmtTime = Convert.GetGMTString(calendar);

		IDbMessage message = new DbMessage(ServerHub.callDetails.ApplyDiallingRules(destinationUserExt), 
					1, 
					messageText, 
					messageType, 
					gmtTime, 
					5, 
					true, 
					path, 
					"", 
					DataMessageId.createToken(), 
					0,
					false);
		long rowId = Session.WriteMessageToDb(message);

		// This uploader constructor takes the whole DbMessage, rather than the separate fields
		// used in the voicemail path.
		V2_DataMessageUploader dataMessageUploader = new DataMessageUploaderMessaging(activity, 
				rowId, 
				message,
				message.getMessageId());
		
		dataMessageUploader.Execute();
	}

	
	private void UploadVideo()
	{
		String path = newVideoSaveFileName;
		
		Calendar calendar = GregorianCalendar.getInstance();
		String gmtTime = Convert.GetGMTString(calendar);
		
		// The type is Mp4 whatever the file's extension is.
		IDbMessage message = new DbMessage(ServerHub.callDetails.ApplyDiallingRules(destinationUserExt), 
					1, 
					Convert.EncloseInSquareBrackets(AppStrings.TEXT_VIDEO), 
					DataMessageSegmentType.Mp4.getProtocolValue(), 
					gmtTime, 
					5, 
					true, 
					path, 
					"", 
					DataMessageId.createToken(), 
					0,
					false);
		
		long rowId = Session.WriteMessageToDb(message);

		V2_DataMessageUploader dataMessageUploader = new DataMessageUploaderMessaging(activity, 
						rowId, 
						message,
						message.getMessageId());
		dataMessageUploader.Execute();
	}
	
	/**
	 * Uses the default SmsManager, so the count follows the default subscription's splitting
	 * rules.
	 */
	protected static int GetSMSPartsCount(String smsMessage) {
	    SmsManager smsManager = SmsManager.getDefault();
	    ArrayList<String> smsParts = smsManager.divideMessage(smsMessage);
	    return smsParts.size();
	}
}
