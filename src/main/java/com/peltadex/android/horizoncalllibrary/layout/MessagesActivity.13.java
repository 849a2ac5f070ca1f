package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.DataMessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.MessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.V2_SMSUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.groupmessaging.GroupMessageInvite;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.stickers.Sticker;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.uploader.AbstractUploader;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailEntry;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailType;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conversation state is kept in static fields. It is shared by every instance and read directly by
 * the static nested adapter.
 */
public class MessagesActivity extends HorizonActivity implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener {
	private static final String logTag;

	
	protected static String ContactUserext;
	protected static ListView listViewMessages;
	protected static VoicemailPlayerMessaging player = null;
	protected static AbstractUploader<Void, String, Integer> uploader = null;

	public static long ConversationId;
	public static MessagesActivity activity = null;
	public static boolean isGroupMessage = false;
	public static String groupPrettyName;
	public static String groupId;
	protected static String Text_Delete_Message;
	protected static String Text_Copy_Text;
	protected static String Text_Delete;
	protected static String Text_Cancel;
	
	protected static AppDb appDb = null;
	
	protected static AudioManager audioManager = null;
	protected static int ColourOrange;

	public static class MessagesAdapter extends CursorAdapter implements Filterable {
		Button buttonLoudspeaker;
		LinearLayout linearLayoutPlayMessage;
		LinearLayout linearLayoutSendMessage;
		ProgressBar progressBarPlayback;
		TextView textViewDeliveryStatus;
		TextView textViewMessage;
		TextView textViewPlayTime;
		protected MessagesActivity activity = null;

		// Only outgoing messages (direction 1 or 3) show a delivery status
		private void calculateDeliveryStatus(int direction, int ackCount, boolean whenToShowSent) {
			if (textViewDeliveryStatus != null && (direction == 1 || direction == 3)) {
				if (ackCount > 0) {
					// A positive ack count wins over every other status. A count of 3 shows
					// "Delivered (3) " and a count of 1 shows plain "Delivered".
					textViewDeliveryStatus.setText(ackCount > 1 ? AppStrings.Text_Delivered + " (" + ackCount + ") "
							: AppStrings.Text_Delivered);
				} else if (whenToShowSent) {
					textViewDeliveryStatus.setText(AppStrings.Text_Status_Sent);
				} else if (ackCount == -1) {
					// Recalled is reached only when ackCount is -1 and whenToShowSent is false,
					// because the sent check comes first.
					textViewDeliveryStatus.setText(AppStrings.Text_Recalled);
					textViewDeliveryStatus.setTextColor(MessagesActivity.ColourOrange);
				}
			}
		}

		@SuppressLint("NewApi")
		protected void DisplayAdvert(View convertView, final int id, final String number, final String message, final int type,
				final int status, final int direction, final boolean isNew, final String reference, final String reference2,
				Spannable stringBuilder) {

			// Get the correct advert from the Advert table or if voicemail do
			// the old thing
			SQLiteDatabase adb = appDb.getWritableDatabase();

			Cursor c = null;
			String getadverts = null;

			// Get only the highest advert content
			try {
				// Rows are sorted by CurrentBalance descending, and only the first row is read
				// below, so the advert with the most remaining balance is the one shown.
				getadverts = "SELECT * FROM Adverts WHERE fMessageID=" + id + " ORDER BY CurrentBalance DESC";
				c = adb.rawQuery(getadverts, null);

				if (c != null) {
					if (c.moveToFirst()) {
						View view = convertView;
						TextView textViewAdvertMessage = (TextView) view.findViewById(R.id.textViewAdvertMessage);
						TextView textViewSponsor = (TextView) view.findViewById(R.id.textViewSponsor);
						TextView textViewUnitsValue = (TextView) view.findViewById(R.id.textViewUnitsValue);
						TextView textViewExpirationDate = (TextView) view.findViewById(R.id.textViewExpirationDate);
						ImageView imageViewBanner = (ImageView) view.findViewById(R.id.imageViewBanner);

						// Get the column indexes
						int colAdvertID = c.getColumnIndex("AdvertID");
						int colDuration = c.getColumnIndex("Duration");
						int colTotalBalance = c.getColumnIndex("TotalBalance");
						int colCurrentBalance = c.getColumnIndex("CurrentBalance");
						int colBanner = c.getColumnIndex("AdvertBanner");
						int colExpirationDate = c.getColumnIndex("ExpirationDate");

						// Get the column contents
						c.getLong(colAdvertID);
						c.getInt(colDuration);
						int totalBalance = c.getInt(colTotalBalance);
						int currentBalance = c.getInt(colCurrentBalance);
						String banner = c.getString(colBanner);
						String expirationDate = c.getString(colExpirationDate);

						// Balances are stored in hundredths. A current balance of 250 and a total
						// of 1000 show as "2.5/10.0".
						float creditRemaining = currentBalance / 100F;
						float creditStarting = totalBalance / 100F;
						String credits = creditRemaining + "/" + creditStarting;

						// The banner column holds a file path. If the file is missing, the image
						// view is left with whatever it already showed.
						File imgFile = new File(banner);
						if (imgFile.exists()) {
							Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
							imageViewBanner.setImageBitmap(myBitmap);
						}

						// Set the values on the view
						// Must tell the text view to make the links clickable
						// !!!
						textViewAdvertMessage.setVisibility(View.VISIBLE);
						textViewAdvertMessage.setMovementMethod(LinkMovementMethod.getInstance());
						textViewAdvertMessage.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
						// hide the textViewMessage
						textViewMessage.setVisibility(View.GONE);
						textViewSponsor.setText("");
						textViewUnitsValue.setText(credits);

						textViewAdvertMessage.setText(stringBuilder);

						// Keeps only the text before the first space, dropping any time part. A
						// null expiration date throws here, and the catch below logs it, leaving
						// the advert partly filled.
						String expDate = expirationDate.split(" ")[0];

						textViewExpirationDate.setText(expDate);

						// Listen to click just on the advert message
						textViewAdvertMessage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								OnRowClick(convertView, id, number, type, status, direction, isNew);
							}
						});
						
						// Listen to click just on the banner
						imageViewBanner.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								OnRowClick(convertView, id, number, type, status, direction, isNew);
							}
						});
						
						// Listen to long click just on the advert message
						textViewAdvertMessage.setOnLongClickListener(new View.OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								ShowMessageOptions(id, message, isNew, type, direction, "");
								// Returning false leaves the long press unconsumed.
								return false;
							}
						});
						
						// Listen to long click just on the banner
						imageViewBanner.setOnLongClickListener(new View.OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								ShowMessageOptions(id, message, isNew, type, direction, "");
								return false;
							}
						});
					}
				}
			} catch (Exception e) {
				// Any failure in the advert lookup is only logged. The recording and playback part
				// of the row is still set up below.
				Session.logMessage(logTag, "Error getting advert information", e);
			} finally {
				// Runs on every path, including after an exception, so the cursor is always
				// released.
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}

			LinearLayout linearLayoutRecording = (LinearLayout) convertView.findViewById(R.id.linearLayoutRecording);
			if (linearLayoutRecording != null) {
				linearLayoutRecording.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OnButtonClick(v, id, number, message, type, status, direction, isNew, reference2);
					}
				});
			}

			// Only direction 0 counts as inbound. Every other direction is treated as outbound.
			VoicemailType vt = VoicemailType.OUTBOUND;
			if (direction == 0) {
				vt = VoicemailType.INBOUND;
			}

			// With no stored reference the duration stays 0, and that is what the play time shows.
			String fName = Session.GetMessageReference(id);
			int duration = 0;

			// Get the voicemail information
			if (fName != null) {
				VoicemailEntry ve = new VoicemailEntry(fName, vt);
				duration = ve.getDuration();
			}

			// Set some visibilities for playback mode
			textViewMessage.setVisibility(View.VISIBLE);
			textViewPlayTime.setText(MessagesActivity.DisplayDuration(duration));
			
			buttonLoudspeaker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Does nothing while no player exists. The icon and the speakerphone follow
                	// whatever the toggle returns.
                	if (player != null) {
                		if (player.ToggleLoudspeaker()) {
                			if (buttonLoudspeaker != null)
                				buttonLoudspeaker.setBackgroundResource(R.drawable.message_loudspeaker_on);
                			if (audioManager != null)
                				audioManager.setSpeakerphoneOn(true);
                		} else {
                			if (buttonLoudspeaker != null)
                				buttonLoudspeaker.setBackgroundResource(R.drawable.message_loudspeaker_off);
                			if (audioManager != null)
                				audioManager.setSpeakerphoneOn(false);
                		}
                	}
                }
            });

			// Work out what to show in each "cell"
            // Based on the status as this determines whether the message can be played or sent
			if (status == 0) {
				// We can play this
				linearLayoutRecording.setVisibility(View.GONE);
				// Status 0 offers play only. Statuses other than 0, 4 and 6 change none of these
				// views, so the row keeps the state it already had.
				textViewPlayTime.setVisibility(View.VISIBLE);
				textViewPlayTime.setText(MessagesActivity.DisplayDuration(duration));
				linearLayoutPlayMessage.setBackgroundResource(R.drawable.play);
				linearLayoutPlayMessage.setVisibility(View.VISIBLE);
				linearLayoutSendMessage.setVisibility(View.GONE);
				progressBarPlayback.setVisibility(View.VISIBLE);
                buttonLoudspeaker.setVisibility(View.GONE);
			} else if (status == 4 || status == 6) {
				// We can send this
				linearLayoutRecording.setVisibility(View.GONE);
				textViewPlayTime.setVisibility(View.VISIBLE);
				textViewPlayTime.setText(MessagesActivity.DisplayDuration(duration));
				linearLayoutPlayMessage.setBackgroundResource(R.drawable.play);
				linearLayoutPlayMessage.setVisibility(View.VISIBLE);

				// Statuses 4 and 6 offer both play and send.
				linearLayoutSendMessage.setBackgroundResource(R.drawable.send);
				linearLayoutSendMessage.setVisibility(View.VISIBLE);
				progressBarPlayback.setVisibility(View.VISIBLE);
                buttonLoudspeaker.setVisibility(View.GONE);
			}
		}

		/**
		 * Opens the attached file with a matching viewer, chosen by its file extension.
		 */
		protected void OpenAttachment(String reference) {
			try {
				File file = new File(reference);
				MimeTypeMap map = MimeTypeMap.getSingleton();
				// With no dot, lastIndexOf gives -1, so the whole name is used as the extension.
				// "photo.jpg" gives "jpg".
				String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1);
				String type = map.getMimeTypeFromExtension(ext);

				// An unknown extension falls back to a wildcard type, so any installed viewer may
				// be offered.
				if (type == null)
					type = "*/*";

				Intent intent = new Intent(Intent.ACTION_VIEW);

				Uri data = Uri.fromFile(file);
				intent.setDataAndType(data, type);
				activity.startActivity(intent);
			} catch (ActivityNotFoundException activityNotFoundException) {
				// Only a missing viewer is caught. The method then just logs and returns.
				Session.logMessage(logTag, "No activity to open the file.", activityNotFoundException);
			}
		}

		protected void ViewEmail(final View view, String from, String subject, String body) {

			Intent callIntent = new Intent(view.getContext(),ViewEmailActivity.class);
			callIntent.putExtra("ExtraTitle", from);
			callIntent.putExtra("ExtraSubject", subject);
			callIntent.putExtra("ExtraBody", body);
			activity.startActivity(callIntent);
		}

		/**
		 * Shows the delete dialog for a message; text and SMS messages also get a copy option.
		 */
		protected void ShowMessageOptions(final DialogInterface.OnClickListener deleteMessageClickListener,
				final int itype) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			// The int is narrowed to a byte before comparing with protocol values. For example,
			// 200 becomes -56.
			byte type = (byte) itype;

			// One listener serves all three buttons, so it must tell them apart by the button id
			// it receives.
			builder.setMessage(Text_Delete_Message)
                    .setPositiveButton(Text_Delete, deleteMessageClickListener)
                    .setNegativeButton(Text_Cancel, deleteMessageClickListener);

			if (type == DataMessageSegmentType.Sms.getProtocolValue() || type == DataMessageSegmentType.Text.getProtocolValue()) {
				builder.setNeutralButton(Text_Copy_Text, deleteMessageClickListener);
			}

			builder.show();
		}
		
		protected SpannableStringBuilder PatternReplace(SpannableStringBuilder text, String regex, int resource) {

			// Smileys
			Pattern pattern = Pattern.compile(regex);

			// Image spans leave the characters unchanged, so match positions stay valid while
			// matching. The builder is changed in place and returned.
			Matcher matcher = pattern.matcher(text);

			// Check all occurrences
			while (matcher.find()) {

				int start = matcher.start();
				int end = matcher.end();

				int flags = text.getSpanFlags(matcher);
				ImageSpan span = new ImageSpan((activity), resource);

				text.setSpan(span, start, end, flags);
			}
			
			return text;
		}

		protected void OnRowClick(View view, final int id, final String number, final int itype, final int status, final int direction, final boolean isNew) {
			byte type = (byte) itype;

			// A touch that cancels the current action does nothing more, and nothing happens while
			// a call is in progress.
			if (!MessagesActivity.CancelCurrentOnTouch()) {
				if (!Session.IsCallInProgress()) {

					String fName = Session.GetMessageReference(id);
					VoicemailType vt = VoicemailType.OUTBOUND;

					// Play voicemail or advert
					if (type == DataMessageSegmentType.VoiceMail.getProtocolValue() || type == DataMessageSegmentType.Advert.getProtocolValue()) {
						String filepath = "";
						if (direction == 1) {
							filepath = FileSystem.GetUserVoicemailOutboxDir();
							if (status == 4 || status == 6) {
								// An unsent outgoing voicemail is sent instead of played
								VoicemailEntry voicemailToSend = new VoicemailEntry(fName, vt);
								long messageID = Session.GetMessageIdFromRowId(id);
								SendVoicemail(id, fName, voicemailToSend, messageID);
								return;
							}
						} else if (direction == 0) { // Inbox
							filepath = FileSystem.GetUserVoicemailInboxDir();
							// Opening a new inbound voicemail lowers the conversation's
							// new-voicemail count by one.
							if (isNew) {
								Session.UpdateChatNewVoicemails(MessagesActivity.ConversationId, -1);
							}
						}
						// For directions other than 0 and 1 the folder is empty, so the path is
						// the bare reference.
						PlayVoicemail(activity, id, direction, isNew, status, filepath + fName);
                    }
				}
			}

		}
		
		private void OnButtonClick(View view, final int id, final String number, final String message, final int type, final int status, final int direction, final boolean isNew, String reference) {
			if (!Session.IsCallInProgress()) {
				// CancelCurrentOnTouch is the left operand, so it is always called. For voicemail
				// rows its result is ignored and the voicemail branch below still runs.
				if (MessagesActivity.CancelCurrentOnTouch() && type != DataMessageSegmentType.VoiceMail.getProtocolValue()) {
					// A current action was cancelled; nothing more to do
				} else if (type == DataMessageSegmentType.Text.getProtocolValue() || type == DataMessageSegmentType.EmailTo.getProtocolValue()) {
					// then it must be a text				
					if (status == 4) {
						MessagesActivity.UpdateScreen();
						long messageID = Session.GetMessageIdFromRowId(id);
						// Spin up the message uploader task
						final MessageUploaderMessaging uploader = new MessageUploaderMessaging(activity, listViewMessages, id, number, message, "", messageID);
						if (isGroupMessage) {
							// A null or empty group id becomes -1. A non-numeric id throws
							// NumberFormatException, which is not caught here.
							uploader.setGroupId(Strings.isNotNullAndNotEmpty(groupId) ? Long.parseLong(groupId) : -1);
							uploader.setPrettyName(groupPrettyName);
						} else if (ViewContactActivity.isAnEmailAddress(ContactUserext)) {
							uploader.setEmailTo(ContactUserext);
							// The subject is the first line of the message. "Hi\nmore" gives "Hi",
							// and a message without a newline becomes the whole subject.
							String subject = message.split("\n")[0];
							uploader.setEmailSubject(subject);
						}
						// Send the message
						uploader.Execute();
					}
				} else if (type == DataMessageSegmentType.Sms.getProtocolValue()) {
					// then must be an sms
					if (status == 4) {
						MessagesActivity.UpdateScreen();
						V2_SMSUploaderMessaging uploader = new V2_SMSUploaderMessaging(activity, listViewMessages, id, number, message, "");
						// Send the sms message
						uploader.Execute();
					}
				} else if (type == DataMessageSegmentType.VoiceMail.getProtocolValue()) {
					// hold up the thread for a moment before finishing the current action
					try {
						// This runs inside a click handler, so the wait happens on the thread
						// delivering the click. An interrupt is not swallowed: the flag is set
						// again.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					MessagesActivity.CancelCurrentOnTouch();
					// Only outbound voicemails with status 4 are sent from here. Status 6 is sent
					// only from OnRowClick.
					if (direction == 1 && status == 4) {
						// will need to send this voicemail
						String fName = Session.GetMessageReference(id);
						long messageID = Session.GetMessageIdFromRowId(id);
						VoicemailEntry voicemailToSend = new VoicemailEntry(fName, VoicemailType.OUTBOUND);
						SendVoicemail(id, fName, voicemailToSend, messageID);
					}
				} else if (type == DataMessageSegmentType.Sticker.getProtocolValue()) {
					if (status == 4) {
						MessagesActivity.UpdateScreen();
						long messageID = Session.GetMessageIdFromRowId(id);
						AbstractUploader<Void, String, Integer> uploader = new DataMessageUploaderMessaging(activity, listViewMessages, id, number, message, (byte) type, reference, "", messageID); // Spin up the message uploader task
						if (isGroupMessage) {
							((V2_DataMessageUploader) uploader).setGroupId(Strings.isNotNullAndNotEmpty(groupId) ? Long.parseLong(groupId) : -1);
							((V2_DataMessageUploader) uploader).setPrettyName(groupPrettyName);
						}
						// The last two path segments are the pack and the sticker. "a/b/12/34"
						// gives shop id "1234". A reference with fewer than two segments throws
						// ArrayIndexOutOfBoundsException.
						String[] divided = reference.split("/");
						String stickerID = divided[divided.length - 1];
						String packID = divided[divided.length - 2];
						String shopID = packID + stickerID;
						Sticker s = new Sticker(shopID);
						((V2_DataMessageUploader) uploader).AddSticker(s);
						// Send the message
						uploader.Execute();
					}
				} else if (type == DataMessageSegmentType.Jpeg.getProtocolValue() || type == DataMessageSegmentType.Png.getProtocolValue() || type == DataMessageSegmentType.Mp4.getProtocolValue() || type == DataMessageSegmentType.Binary.getProtocolValue() || type == DataMessageSegmentType.GpsCoords.getProtocolValue()) {
					if (status == 4) {
						MessagesActivity.UpdateScreen();
						long messageID = Session.GetMessageIdFromRowId(id);
						AbstractUploader<Void, String, Integer> uploader = new DataMessageUploaderMessaging(activity, listViewMessages, id, number, message, (byte) type, reference, "", messageID); // Spin up the message uploader task
						if (isGroupMessage) {
							((V2_DataMessageUploader) uploader).setGroupId(Strings.isNotNullAndNotEmpty(groupId) ? Long.parseLong(groupId) : -1);
							((V2_DataMessageUploader) uploader).setPrettyName(groupPrettyName);
						}
						// Send the message
						uploader.Execute();
					}
				}
			}
		}
		
		protected void AcceptGroupInvite(final long id) {
			try {
				new GroupMessageInvite((byte) 2, (byte) 1);
				new DbMessage(ContactUserext, 1, "", DataMessageSegmentType.GroupManagement.getProtocolValue(), null, 255, false, null, null, DataMessageId.createToken(), 0, false);
				// Also need to set IsNew status of DbMessage
				Session.UpdateMessageIsNew(id, false);
			} catch (Exception e) {
				Session.logMessage("AlertDialogEntryInviteToGroup", "Error adding members", e);
			}
		}
		
		protected void RejectGroupInvite(final long id) {
			try {
				new GroupMessageInvite((byte) 2, (byte) 0); // reject
				new DbMessage(ContactUserext, 1, "", DataMessageSegmentType.GroupManagement.getProtocolValue(), null, 255, false, null, null, DataMessageId.createToken(), 0, false);
				// Also need to set IsNew status of DbMessage
				Session.UpdateMessageIsNew(id, false);
			} catch (Exception e) {
				Session.logMessage("AlertDialogEntryInviteToGroup", "Error adding members", e);
			}
		}

		/**
		 * Statuses 2 and 3 share the recording icon. Any status not listed, such as 5, returns 0,
		 * meaning no icon resource.
		 */
		public int SetIcon(int status, boolean isNew) {
			int icon = 0;
			if (status == 0) {
				icon = R.drawable.play;
			} else if (status == 1) {
				icon = R.drawable.delete;
			} else if (status == 2) {
				icon = R.drawable.recording;
			} else if (status == 3) {
				icon = R.drawable.recording;
			} else if (status == 4 || status == 6) {
				icon = R.drawable.send;
			}

			return icon;
		}

	}
	
}
