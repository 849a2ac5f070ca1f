package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.stickers.ReadOneTask;
import com.peltadex.android.horizoncalllibrary.stickers.Sticker;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailEntry;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessagesActivity extends HorizonActivity
    implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener
{
	protected static String ContactUserext;
	
	protected static String Text_Video;
	protected static String Text_Image;
	protected static String Text_Undelivered;
	protected static String	Error_Not_Found;
	
	protected static AudioManager audioManager;

	protected static VoicemailPlayerMessaging player;
	
	private static final String logTag;

	protected static Bitmap appIcon;

	protected static Drawable DrawableNoSticker;
	
	public static boolean isGroupMessage;
	
	public static MessagesActivity activity;
	
	public static Bitmap defaultAvatar;
	
	public static String groupPrettyName;
	
	public static long ConversationId;
	
	public static class MessagesAdapter extends CursorAdapter implements Filterable
	{
		protected static Bitmap profilePicture = null;
		protected boolean isMediaType = false;
		
		protected LayoutInflater inflater = null;
		protected static int colourBlack;
		protected static int colourWhite;
		protected MessagesActivity activity = null;
		
		LinearLayout linearLayoutInfo;
		LinearLayout linearLayoutPlayMessage;
		LinearLayout linearLayoutSendMessage;
		LinearLayout linearLayoutMessage;
		TextView textViewDeliveryStatus;
		TextView textViewDetails;
		TextView textViewMessage;
		TextView textViewPlayTime;
		Button buttonLoudspeaker;
		ImageView imageViewLocation;
		ImageView imageViewContact;
		ImageView imageViewAttachment;
		
		ProgressBar progressBarSending;
		ProgressBar progressBarPlayback;
		VideoView videoViewVideo;
		ImageButton  imageButtonPicture;
		
		protected class MessagesActivityReadOneTask extends ReadOneTask
		{
			protected ProgressBar progressBar = null;
			
			public MessagesActivityReadOneTask(Activity activity, String stickerID, ProgressBar progressBar, boolean showProgress)
			{
				super(activity, stickerID, showProgress);
				this.progressBar   = progressBar;
			}
		    @Override
		    protected void onPreExecute()
		    {
		        super.onPreExecute();
		        
		        progressBar.setVisibility(View.VISIBLE);

		    }    	
		    @Override
		    protected void onPostExecute(Integer result)
		    {
		        super.onPostExecute(result);

		        progressBar.setVisibility(View.GONE);

		    }    	
			
		}
		
		private static String regexPhoneNumber = "[\\+\\d#]+[\\d() -#]{3,}[\\d]+";
		
		@SuppressLint("NewApi")
		protected View DrawView(Cursor cursor, View view, ViewGroup parent)
		{
            int			id;
            int			direction;
            String		message;
            byte		type;
            String		date;
            String		dateFromHeader;
			int			status;
			boolean		isNew;
			String      reference;
			String      reference2 = "";
			long		headerId   = 0;
			boolean     isCarbonCopy = false;
			int         ackCount;
			
			int idColumn = cursor.getColumnIndex("_id");
			int directionColumn = cursor.getColumnIndex("Direction");
			int messageColumn = cursor.getColumnIndex("Message");
			int typeColumn = cursor.getColumnIndex("Type");
			int dateColumn = cursor.getColumnIndex("Date");
			int date2Column = cursor.getColumnIndex("Data2");
			int statusColumn = cursor.getColumnIndex("Status");
			int isNewColumn = cursor.getColumnIndex("Is_New");
			int referenceColumn = cursor.getColumnIndex("Reference");
			int headerIdColumn = cursor.getColumnIndex("HeaderId");
			int messageIdColumn = cursor.getColumnIndex("MessageId");
			int isCarbonCopyColumn = cursor.getColumnIndex("Is_CarbonCopy");
			int ackCountColumn = cursor.getColumnIndex("AckCount");
			
			// Older cursors may not carry the Reference2 column
			int reference2Column = -1;
			try
			{
				reference2Column = cursor.getColumnIndexOrThrow("Reference2");
			}
			catch (IllegalArgumentException ex)
			{
				
			}
			
			id = cursor.getInt(idColumn);
			direction = cursor.getInt(directionColumn);
			message = cursor.getString(messageColumn);
			type = (byte) cursor.getInt(typeColumn);
			date = cursor.getString(dateColumn);
			dateFromHeader = cursor.getString(date2Column);
			status = cursor.getInt(statusColumn);
			isNew = Convert.IntToBoolean(cursor.getInt(isNewColumn));
			reference = cursor.getString(referenceColumn);
			cursor.getLong(messageIdColumn);
			headerId = cursor.getLong(headerIdColumn);
			isCarbonCopy = (cursor.getInt(isCarbonCopyColumn) == 0) ? false : true;
			ackCount = cursor.getInt(ackCountColumn);
			
			if (reference2Column > -1)
			{
			    reference2 = cursor.getString(reference2Column);
			}

			isMediaType = (type == DataMessageSegmentType.Jpeg.getProtocolValue()) || (type == DataMessageSegmentType.Png.getProtocolValue()) || (type == DataMessageSegmentType.Mp4.getProtocolValue());
			
			switch (direction)
			{
				case 0:
					if (isMediaType)
					{
						if (isCarbonCopy)
						{
						    view = inflater.inflate(R.layout.message_picture_to_listitem, parent, false);
						}
						else
						{
		                    view = inflater.inflate(R.layout.message_picture_from_listitem, parent, false);
						}
					}
					else if (type == DataMessageSegmentType.VoiceMail.getProtocolValue())
					{
						if (isCarbonCopy)
						{
						    view = inflater.inflate(R.layout.voicemail_to_listitem, parent, false);
						}
						else
						{
		                    view = inflater.inflate(R.layout.voicemail_from_listitem, parent, false);
						}
					}
					else if (type == DataMessageSegmentType.GroupManagement.getProtocolValue())
					{
						view = inflater.inflate(R.layout.message_invite_listitem, parent, false);						
					} 
					else if (type == DataMessageSegmentType.Sticker.getProtocolValue())
					{
					    view = inflater.inflate(R.layout.message_sticker_from_listitem, parent, false);
					}
					else if (type == DataMessageSegmentType.Advert.getProtocolValue())
					{
						view = inflater.inflate(R.layout.advert_messaging, parent, false);						
					}
                    else if ((type == DataMessageSegmentType.GroupDetails.getProtocolValue()) || (type == DataMessageSegmentType.Screenshot.getProtocolValue()))
                    {
                        view = inflater.inflate(R.layout.message_group_admin_listitem, parent, false);
                    }
					else if (type == DataMessageSegmentType.EmailFrom.getProtocolValue())
					{
						view = inflater.inflate(R.layout.message_email_from_listitem, parent, false);						
					} 
					else
					{
						if (isCarbonCopy)
						{
		                    view = inflater.inflate(R.layout.message_to_listitem, parent, false);
						}
						else
						{
		                    view = inflater.inflate(R.layout.message_from_listitem, parent, false);
						}
					}
					break;
					
				case 1:
					if (isMediaType)
					{
	                    view = inflater.inflate(R.layout.message_picture_to_listitem, parent, false);
					}
					else if (type == DataMessageSegmentType.Sticker.getProtocolValue())
					{
					    view = inflater.inflate(R.layout.message_sticker_to_listitem, parent, false);
					}
					else if (type == DataMessageSegmentType.VoiceMail.getProtocolValue())
					{
	                    view = inflater.inflate(R.layout.voicemail_to_listitem, parent, false);
					}
					else if (type == DataMessageSegmentType.GroupDetails.getProtocolValue())
					{
	                    view = inflater.inflate(R.layout.message_group_admin_listitem, parent, false);
					}
					else if (type == DataMessageSegmentType.EmailTo.getProtocolValue())
					{
	                    view = inflater.inflate(R.layout.message_email_to_listitem, parent, false);
					}
					else if (type == DataMessageSegmentType.Sms.getProtocolValue())
					{
						view = inflater.inflate(R.layout.message_sms_to_listitem, parent, false);
					}
					else
					{
	                    view = inflater.inflate(R.layout.message_to_listitem, parent, false);
					}
					break;
					
				case 2:
					if (isCarbonCopy)
					{
						view = inflater.inflate(R.layout.message_sms_to_listitem, parent, false);
					}
					else
					{
						view = inflater.inflate(R.layout.message_sms_from_listitem, parent, false);
					}
					break;
					
				case 3:
					view = inflater.inflate(R.layout.message_sms_to_listitem, parent, false);
					break;
			}
			
		    linearLayoutMessage = (LinearLayout) view.findViewById(R.id.linearLayoutMessage);
		    linearLayoutSendMessage = (LinearLayout) view.findViewById(R.id.linearLayoutSendMessage);
		    linearLayoutPlayMessage = (LinearLayout) view.findViewById(R.id.linearLayoutPlayMessage);
		    linearLayoutInfo = (LinearLayout) view.findViewById(R.id.linearLayoutInfo);
		    textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
		    textViewDeliveryStatus = (view.findViewById(R.id.textViewDeliveryStatus) == null) ? null : (TextView) view.findViewById(R.id.textViewDeliveryStatus);
		    progressBarSending = (ProgressBar) view.findViewById(R.id.progressBarSending);
		    progressBarPlayback = (ProgressBar) view.findViewById(R.id.progressBarPlayback);
		    textViewDetails = (TextView) view.findViewById(R.id.textViewDetails);
		    imageViewContact = (ImageView) view.findViewById(R.id.imageViewContact);
		    imageButtonPicture = (ImageButton) view.findViewById(R.id.imageButtonPicture);
		    videoViewVideo = (VideoView) view.findViewById(R.id.videoViewVideo);
		    textViewPlayTime = (TextView) view.findViewById(R.id.textViewPlayTime);
		    imageViewAttachment = (ImageView) view.findViewById(R.id.imageViewAttachment);
		    imageViewLocation = (ImageView) view.findViewById(R.id.imageViewLocation);
		    buttonLoudspeaker = (Button) view.findViewById(R.id.buttonLoudspeaker);
		    
		    progressBarPlayback.setMax(100);
		    
		    final Spannable stringBuilder;
		    String number = ContactUserext;

			progressBarSending.setVisibility(View.GONE);

			if ((message == null) || (type == DataMessageSegmentType.Binary.getProtocolValue()))
			{
				stringBuilder = new SpannableStringBuilder("");
			}
			else
			{
				stringBuilder = GetSmiledText(activity, message);
				
				Pattern phoneNumberPattern = Pattern.compile(regexPhoneNumber);
				
				Matcher phoneNumbermatcher = phoneNumberPattern.matcher(message);
				int start;
				int end;
				
				// Make every phone number in the text start a call when tapped
				while (phoneNumbermatcher.find())
				{
					start = phoneNumbermatcher.start();
					end = phoneNumbermatcher.end();
					int flags = stringBuilder.getSpanFlags(phoneNumbermatcher);
					
					final String numberFound = message.substring(start, end);
					
	            	ClickableSpan clickToCall = new ClickableSpan()
	            	{
	            	    @Override
	            	    public void onClick(View view)
	            	    {
            	    		Intent callIntent = new Intent(view.getContext(), CallActivity.class);
        	    			callIntent.putExtra("PhoneNumber", numberFound);
        	    			callIntent.putExtra("CreateCall", true);
        	    			activity.startActivity(callIntent);
	            	    }
	            	    
	            	};
	            	
	            	stringBuilder.setSpan(clickToCall, start, end, flags);
				}
				
				
				textViewMessage.setMovementMethod(LinkMovementMethod.getInstance());
				textViewMessage.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
			}

			Date receivedTime = new Date();
			Date sentTime = new Date();

			String receivedDate = MessagesActivity.FormatDate(date, dateFromHeader, receivedTime);
			String sentDate = (headerId == 0L) ? receivedDate : MessagesActivity.FormatDateFromHeaderId(headerId, sentTime);

			int delta = Preferences.getInt(Preference.SendReceivedDelta);
			
			boolean sentSmallerThanReceived = receivedTime.getTime() < sentTime.getTime();
			boolean oneMinuteDiff = MessagesActivity.isOneMinuteDiff(receivedTime, sentTime);
			boolean whenToShowSent = !oneMinuteDiff;
			
			if ((receivedTime.getTime() - sentTime.getTime() <= delta) && (!sentSmallerThanReceived))
			{
				whenToShowSent = whenToShowSent && true;
			}
			
			String detailsText = receivedDate;

			switch (direction)
			{
				case 0:
					if (whenToShowSent)
					{
						detailsText = sentDate;
					}
					else 
					{
						detailsText = receivedDate + " (" + sentDate + ")";
					}
					break;
					
				default:
					detailsText = " " + receivedDate;
					break;
			}

			if (textViewDetails != null)
			{
			    textViewDetails.setText(detailsText);
			}

			if ((direction == 0) || (direction == 2))
			{
				String contactId;
				long id_ = -1;
				Bitmap profilePicture = null;

			    if (isGroupMessage)
			    {
			    	if (Strings.isNotNullAndNotEmpty(reference2))
			    	{
				    	if (ContactUserext.startsWith("009991"))
				    	{
						    textViewDetails.setText(MessagesActivity.groupPrettyName + " - " + detailsText);
				    	}
				    	else
				    	{
				    		String numText = Session.GetNameFromPhoneNumber(reference2, false);
							if (numText.startsWith("999") || numText.startsWith("+999"))
							{
							    textViewDetails.setText(detailsText);
							}
							else
							{
							    textViewDetails.setText(Session.GetNameFromPhoneNumber(reference2, false) + " - " + detailsText);
							}
				    	}
				    	
						if (( type == DataMessageSegmentType.GroupDetails.getProtocolValue()) || (type == DataMessageSegmentType.Screenshot.getProtocolValue()))
						{
							
						}
						else
						{
							contactId = MessagesActivity.GetContactIdFromPhoneNumber(activity, reference2);
							try
							{
							    id_ = Long.parseLong(contactId);
							}
							catch (NumberFormatException ex)
							{
								Session.logMessage(logTag, "Invalid Contact ID", ex);
							}
							    
							if (Strings.isNotNullAndNotEmpty(reference2))
							{
						        try
						        {
						        	profilePicture = Session.LoadProfilePhoto(activity, Long.parseLong(Session.ReplaceInvalidDigits(reference2)));
						        }
						        catch (Exception e)
						        {
							        Session.logMessage(logTag, "Error loading contacts picture for " + Session.ReplaceInvalidDigits(reference2));
						        }
							}
					        
					        if (profilePicture == null)
					        {
					            profilePicture = Session.LoadContactPhoto(activity, id_, true);
					        }
					        
							if (ContactUserext.startsWith("009991"))
							{
								if (appIcon == null)
					            {
	                                appIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_app_user);
	                                appIcon = Session.createRoundedBitmap(appIcon);
					            }
	                            SetSenderPicture(appIcon);
							}
							else if (profilePicture != null)
							{
								SetSenderPicture(profilePicture);
							}
							else
							{
								Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_avatar);
								bitmap = Session.createRoundedBitmap(bitmap);
								SetSenderPicture(bitmap);
							}
							imageViewContact.setVisibility(View.VISIBLE);
						}
			    	}
			    }
			    else
			    {
					contactId = MessagesActivity.GetContactIdFromPhoneNumber(activity, ContactUserext);
					try
					{
					    id_ = Long.parseLong(contactId);
					}
					catch (NumberFormatException ex)
					{
						Session.logMessage(logTag, "Invalid Contact ID", ex);
					}

			        if (Strings.isNotNullAndNotEmpty(ContactUserext))
			        {
				        try
				        {
				        	profilePicture = Session.LoadProfilePhoto(activity, Long.parseLong(ContactUserext));
				        }
				        catch (Exception e)
				        {
					        Session.logMessage(logTag, "Error loading contacts picture for " + Session.ReplaceInvalidDigits(ContactUserext));
				        }
			        }
			        
			        if (profilePicture == null)
			        {
			            profilePicture = Session.LoadContactPhoto(activity, id_, true);
			        }

			        if (profilePicture != null)
					{
						SetSenderPicture(profilePicture);
					}
					else
					{
			            if (defaultAvatar == null)
			            {
				            defaultAvatar = BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_avatar);
				            defaultAvatar = Session.createRoundedBitmap(defaultAvatar);
			            }
			            SetSenderPicture(defaultAvatar);
					}
			        imageViewContact.setVisibility(View.VISIBLE);
			    }
			}

			linearLayoutMessage.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					OnRowClick(view, id, number, type, status, direction, isNew);
				}
			});
			
			final int _id = id;
			final String _message = message;
			final byte _type = type;
			final String _number = number;
			final int _status = status;
			final int _direction = direction;
			final boolean _isNew = isNew;
			final String _reference = reference;

			DialogInterface.OnClickListener deleteMessageClickListener = new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int itype)
			    {
			        switch (itype)
			        {
			            case DialogInterface.BUTTON_POSITIVE:
			                if (Session.DeleteMessageFromDb(_id))
			                {
				                if (_isNew)
				                {
				                	Session.UpdateChatNewVoicemails(ConversationId, -1);
				                }
			                	
			                    UpdateScreen();
			                }
	                        break;
	
			            case DialogInterface.BUTTON_NEUTRAL:
						    ClipboardManager clipboard = (ClipboardManager) Session.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
						    clipboard.setText(_message);
	                        break;
			            case DialogInterface.BUTTON_NEGATIVE:
			                break;
			        }
			    }
			};

			linearLayoutSendMessage.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					View parent = (View) view.getParent().getParent();

					OnButtonClick(parent, _id, _number, _message, _type, _status, _direction, _isNew, _reference);
				}
			});

			textViewMessage.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					OnButtonClick(view, _id, _number, _message, _type, _status, _direction, _isNew, _reference);
				}
			});

			final String numberAsString = reference2;
			
			linearLayoutMessage.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View view)
				{
					ShowMessageOptions(id, message, isNew, type, direction, numberAsString);
					return false;
				}
			});
			
			textViewMessage.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View view)
				{
					ShowMessageOptions(id, message, isNew, type, direction, numberAsString);
					return true;
				}
			});

			
			
			linearLayoutSendMessage.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View view)
				{
					ShowMessageOptions(id, message, isNew, type, direction, numberAsString);
					return true;
				}
			});

			linearLayoutPlayMessage.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					 if (!CancelCurrentOnTouch())
					 {
						String voicemailDirectory = "";
						
						if (direction == 0)
						{
							voicemailDirectory = FileSystem.GetUserVoicemailInboxDir();
						}
						else if (direction == 1)
						{
							voicemailDirectory = FileSystem.GetUserVoicemailOutboxDir();
						}

						String fileName = Session.GetMessageReference(id);

                        PlayVoicemail(activity, id, direction, isNew, status, voicemailDirectory + fileName);
					 }
				}
			});

			linearLayoutPlayMessage.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View view)
				{
					ShowMessageOptions(id, message, isNew, type, direction, numberAsString);
					return true;
				}
			});

            imageButtonPicture.setOnLongClickListener(new View.OnLongClickListener()
            {
                public boolean onLongClick(View v)
                {
                    ShowMessageOptions(id, message, isNew, type, direction, numberAsString);
                    return true;
                }
            });

            videoViewVideo.setOnLongClickListener(new View.OnLongClickListener()
            {
                public boolean onLongClick(View v)
                {
                    ShowMessageOptions(id, message, isNew, type, direction, numberAsString);
                    return true;
                }
            });
            
			imageViewAttachment.setVisibility(View.GONE);
			
			if ((type == DataMessageSegmentType.Text.getProtocolValue()) ||
				(type == DataMessageSegmentType.Sms.getProtocolValue()))
			{
				imageButtonPicture.setVisibility(View.GONE);
				videoViewVideo.setVisibility(View.GONE);

				linearLayoutSendMessage.setVisibility(View.GONE);
				linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));
				
				textViewMessage.setText(Html.fromHtml(TextUtils.htmlEncode(stringBuilder.toString()).replace("\n", "<br/>")));

				whenToShowSent = (ackCount == 0 && status == 0);
                calculateDeliveryStatus(direction, ackCount, whenToShowSent);
				
				if (status == 5)
				{
				    progressBarSending.setVisibility(View.VISIBLE);
				}
				else if (((status != 4) && (status != 6)) || (ackCount != 0))
				{
					if (status == 9)
					{
						textViewDeliveryStatus.setText(Text_Undelivered);
					}
					else
					{
						linearLayoutSendMessage.setVisibility(View.GONE);
					}
				}
				else
				{
				    linearLayoutSendMessage.setVisibility(View.VISIBLE);
				}
			}
			else if (type == DataMessageSegmentType.VoiceMail.getProtocolValue())
			{
				imageViewContact.setVisibility(View.GONE);
				
				final String reference2final = reference2;
                LinearLayout linearLayoutRecording = (LinearLayout) view.findViewById(R.id.linearLayoutRecording);
                LinearLayout linearLayoutFullWidthMessageItem = (LinearLayout) view.findViewById(R.id.linearLayoutFullWidthMessageItem);
                LinearLayout linearLayoutLine = (LinearLayout) view.findViewById(R.id.linearLayoutLine);

                linearLayoutFullWidthMessageItem.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        OnButtonClick(view, _id, _number, _message, _type, _status, _direction, _isNew, reference2final);
                    }
                });

                VoicemailType vDirection = VoicemailType.OUTBOUND;
	            
	            if (direction == 0)
                {
                    vDirection = VoicemailType.INBOUND;
                }
	            
				String fileName = Session.GetMessageReference(id);
	            VoicemailEntry voicemail = new VoicemailEntry(fileName, vDirection);
	            
				textViewMessage.setVisibility(View.GONE);
                
                whenToShowSent = (ackCount == 0 && status == 7);
                calculateDeliveryStatus(direction, ackCount, whenToShowSent);

                textViewPlayTime.setText(DisplayDuration(voicemail.getDuration()));
                if (direction == 0)
                {
	                textViewPlayTime.setTextColor(colourWhite);
                }
                else
                {
	                textViewPlayTime.setTextColor(colourBlack);
                }
                
                buttonLoudspeaker.setOnClickListener(new View.OnClickListener()
                {
					public void onClick(View view)
					{
				        if (player != null)
				        {
							if (player.ToggleLoudspeaker())
							{
								if (buttonLoudspeaker != null)
								{
								    buttonLoudspeaker.setBackgroundResource(R.drawable.message_loudspeaker_on);
								}
							    if (audioManager != null)
							    {
							        audioManager.setSpeakerphoneOn(true);
							    }
							}
							else
							{
								if (buttonLoudspeaker != null)
								{
								    buttonLoudspeaker.setBackgroundResource(R.drawable.message_loudspeaker_off);
								}
							    if (audioManager != null)
							    {
							        audioManager.setSpeakerphoneOn(false);
							    }
							}
				        }
					}
                });

                if (status == 0)
                {
                    linearLayoutRecording.setVisibility(View.GONE);

                    textViewPlayTime.setVisibility(View.VISIBLE);
                    textViewPlayTime.setText(DisplayDuration(voicemail.getDuration()));
                    linearLayoutPlayMessage.setBackgroundResource(R.drawable.play);
                    linearLayoutPlayMessage.setVisibility(View.VISIBLE);
                    linearLayoutSendMessage.setVisibility(View.GONE);
                    progressBarPlayback.setVisibility(View.VISIBLE);
                    buttonLoudspeaker.setVisibility(View.GONE);
                    textViewDetails.setVisibility(View.VISIBLE);
                }
                else if (status == 4)
                {
                    linearLayoutRecording.setVisibility(View.GONE);

                    textViewPlayTime.setVisibility(View.VISIBLE);
                    textViewPlayTime.setText(DisplayDuration(voicemail.getDuration()));
                    linearLayoutPlayMessage.setBackgroundResource(R.drawable.play);
                    linearLayoutPlayMessage.setVisibility(View.VISIBLE);
                    linearLayoutSendMessage.setBackgroundResource(R.drawable.send);
                    linearLayoutSendMessage.setVisibility(View.VISIBLE);
                    progressBarPlayback.setVisibility(View.VISIBLE);
                    buttonLoudspeaker.setVisibility(View.GONE);
                }
                else if (status == 5)
                {
                    linearLayoutRecording.setVisibility(View.GONE);
                    
                    progressBarSending.setVisibility(View.VISIBLE);
                }
				
                textViewMessage.setText(Html.fromHtml(TextUtils.htmlEncode(stringBuilder.toString()).replace("\n", "<br/>")));
			}
			else if (type == DataMessageSegmentType.Sticker.getProtocolValue())
			{
				linearLayoutSendMessage.setVisibility(View.GONE);

				whenToShowSent = (ackCount == 0 && (status == 7 || status == 0));
				calculateDeliveryStatus(direction, ackCount, whenToShowSent);
				
				if (reference == null)
				{
					imageButtonPicture.setBackground(DrawableNoSticker);
				}
				else
				{
					File image = new File(reference);

					if (!image.exists())
					{
					    // Show the placeholder and fetch the missing sticker
					    imageButtonPicture.setBackground(DrawableNoSticker);
					    try
					    {
					    	String stickerID = Sticker.GetIDFromFilePath(reference);

					    	MessagesActivityReadOneTask readOne = new MessagesActivityReadOneTask(activity, stickerID, progressBarSending, false);
					    	readOne.Execute();
					    }
					    catch (Exception ex)
					    {
					    	Session.logMessage(logTag, "Unable to retrieve sticker", ex);
					    }
					}
					else
					{

						try
						{
							int scale = 1;
							
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeStream(new FileInputStream(image), null, options);
							
							// Halve the size until either side would drop below 320 pixels
							while ((options.outWidth / scale / 2 >= 320) &&
								   (options.outHeight / scale / 2 >= 320))
							{
								scale *= 2;
							}
							
							int imageWidth = options.outWidth / scale;
							int imageHeight = options.outHeight / scale;
							
	                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageHeight);
	                        imageButtonPicture.setLayoutParams(params);
						}
						catch (FileNotFoundException ex)
						{
						}
						
						imageButtonPicture.setVisibility(View.VISIBLE);
						linearLayoutSendMessage.setVisibility(View.GONE);
						videoViewVideo.setVisibility(View.GONE);

						imageButtonPicture.setTag("R" + new Random(System.currentTimeMillis()));
						
						BitmapLoaderTask imageLoader = new BitmapLoaderTask(imageButtonPicture);
						imageLoader.Execute(reference);
						
						linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));
						
						if (status == 5)
						{
						    progressBarSending.setVisibility(View.VISIBLE);
						}
						else if ((status == 4) || (status == 6))
						{
							linearLayoutSendMessage.setVisibility(View.VISIBLE);
						}
						else
						{
							linearLayoutSendMessage.setVisibility(View.GONE);
						}
					}
				}
			}
			else if ((type == DataMessageSegmentType.Jpeg.getProtocolValue()) ||
					 (type == DataMessageSegmentType.Png.getProtocolValue()))
			{
				linearLayoutSendMessage.setVisibility(View.GONE);

				whenToShowSent = (ackCount == 0 && (status == 7 || status == 0));
				calculateDeliveryStatus(direction, ackCount, whenToShowSent);
				
				if (reference == null)
				{
					textViewMessage.setText(Text_Image + " " + reference + " " + Error_Not_Found);
				}
				else
				{
					File image = new File(reference);

					if (!image.exists())
					{
						textViewMessage.setText(Text_Image + " " + reference + " " + Error_Not_Found);
					}
					else
					{

						try
						{
							int scale = 1;
							
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeStream(new FileInputStream(image), null, options);
							
							while ((options.outWidth / scale / 2 >= 320) &&
								   (options.outHeight / scale / 2 >= 320))
							{
								scale *= 2;
							}
							
							int imageWidth = options.outWidth / scale;
							int imageHeight = options.outHeight / scale;
							
	                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageHeight);
	                        imageButtonPicture.setLayoutParams(params);
						}
						catch (FileNotFoundException ex)
						{
						}
						
						imageButtonPicture.setVisibility(View.VISIBLE);
						linearLayoutSendMessage.setVisibility(View.GONE);
						videoViewVideo.setVisibility(View.GONE);

						imageButtonPicture.setTag("R" + new Random(System.currentTimeMillis()));
						
						BitmapLoaderTask imageLoader = new BitmapLoaderTask(imageButtonPicture);
						imageLoader.Execute(reference);
						
						imageButtonPicture.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.parse("file://" + reference), "image/*");
								activity.startActivity(intent);
							}
						});
						
						linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));
						
						if (status == 5)
						{
						    progressBarSending.setVisibility(View.VISIBLE);
						}
						else if ((status == 4) || (status == 6))
						{
							linearLayoutSendMessage.setVisibility(View.VISIBLE);
						}
						else
						{
							linearLayoutSendMessage.setVisibility(View.GONE);
						}
					}
				}
			}
			else if (type == DataMessageSegmentType.Mp4.getProtocolValue())
			{
			    linearLayoutSendMessage.setVisibility(View.GONE);
			    
				whenToShowSent = (ackCount == 0 && status == 7);
				calculateDeliveryStatus(direction, ackCount, whenToShowSent);
			    
			    if (reference == null)
			    {
			        textViewMessage.setText(Text_Image + " " + reference + " " + Error_Not_Found);
			    }
			    else
			    {
			        File video = new File(reference);
			    
			        if (!video.exists())
			        {
			            textViewMessage.setText(Text_Video + " " + reference + " " + Error_Not_Found);
			            videoViewVideo.setVisibility(View.GONE);
			            imageButtonPicture.setVisibility(View.GONE);
			        }
			        else
			        {
    			            videoViewVideo.setVisibility(View.GONE);
                            imageButtonPicture.setVisibility(View.VISIBLE);

    			            Bitmap b = ThumbnailUtils.createVideoThumbnail(reference, MediaStore.Images.Thumbnails.MINI_KIND);
    			            
    			            if (b != null)
    			            {
    			                int scale = 1;
    			                
                                while ((b.getWidth() / scale / 2 >= 320) &&
                                        (b.getHeight() / scale / 2 >= 320))
                                {
                                    scale *= 2;
                                }
                                
			                    int imageWidth = b.getWidth() / scale;
			                    int imageHeight = b.getHeight() / scale;
                                
    			                imageButtonPicture.setImageBitmap((Bitmap.createScaledBitmap(b, imageWidth, imageHeight, false)));
    			            }

    			            imageButtonPicture.setOnClickListener(new View.OnClickListener()
		                    {
                                public void onClick(View view)
			                    {
    								Intent intent = new Intent(Intent.ACTION_VIEW);
    								intent.setDataAndType(Uri.parse("file://" + reference), "video/*");
    								activity.startActivity(intent);
			                    }
		                    });
						    
						    if (direction == 0)
						    {
                    			linearLayoutPlayMessage.setVisibility(View.VISIBLE);
                    			linearLayoutPlayMessage.setOnClickListener(new View.OnClickListener()
                    			{
                                    public void onClick(View view)
                                    {
        								Intent intent = new Intent(Intent.ACTION_VIEW);
        								intent.setDataAndType(Uri.parse("file://" + reference), "video/*");
        								activity.startActivity(intent);
                                    }
                    			});
						    }
    
    						linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));
    						
    						if (status == 5)
    						{
    						    progressBarSending.setVisibility(View.VISIBLE);
    						}
    						else if ((status == 4) || (status == 6))
    						{
    							linearLayoutSendMessage.setVisibility(View.VISIBLE);
    						}
    						else if (status == 0)
    						{
    							linearLayoutSendMessage.setVisibility(View.VISIBLE);
    							linearLayoutSendMessage.setOnClickListener(new View.OnClickListener()
    							{
                                    public void onClick(View view)
                                    {
        								Intent intent = new Intent(Intent.ACTION_VIEW);
        								intent.setDataAndType(Uri.parse("file://" + reference), "video/*");
        								activity.startActivity(intent);
                                    }
    							});
    						}
    						else
    						{
    							linearLayoutSendMessage.setVisibility(View.GONE);
    						}
			            }
			    }
			}
			else if (type == DataMessageSegmentType.Binary.getProtocolValue())
			{
				imageButtonPicture.setVisibility(View.GONE);
				videoViewVideo.setVisibility(View.GONE);

				whenToShowSent = (ackCount == 0 && status == 7);
				calculateDeliveryStatus(direction, ackCount, whenToShowSent);
				
				linearLayoutSendMessage.setVisibility(View.GONE);
				linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));
				
				File file = new File(reference);
				
				if (!file.exists())
				{
					textViewMessage.setText(AppStrings.TEXT_FILE + " " + reference + " " + Error_Not_Found);
					videoViewVideo.setVisibility(View.GONE);
					imageButtonPicture.setVisibility(View.GONE);
				}
				else
				{
                    imageViewAttachment.setVisibility(View.VISIBLE);
                    imageViewAttachment.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View view)
                        {
                            OpenAttachment(reference);
                        }
                    });
    				String fileName = file.getName();
    				SpannableString link = new SpannableString(fileName);
    				link.setSpan(new UnderlineSpan(), 0, fileName.length(), 0);
    				textViewMessage.setText(link);
    				textViewMessage.setOnClickListener(new View.OnClickListener()
    				{
                        public void onClick(View view)
                        {
                            OpenAttachment(reference);
                        }
    				});
    				
    				if (status == 5)
                    {
                        linearLayoutSendMessage.setVisibility(View.VISIBLE);
                    }
    				else if ((status == 4) || (status == 6))
    				{
    					linearLayoutSendMessage.setVisibility(View.VISIBLE);
    				}
				}
			}
			
			else if (type == DataMessageSegmentType.GpsCoords.getProtocolValue())
			{
				if (imageViewLocation != null)
				{
                	imageViewLocation.setVisibility(View.VISIBLE);
                	imageViewLocation.setOnClickListener(new View.OnClickListener()
                	{
                	    public void onClick(View view)
                	    {
                	    	if ((reference == null) || reference.equals(""))
                	    	{
                	    		return;
                	    	}

                			// Reference holds "latitude;longitude;zoom"
                			String geoCoordsRecv[] = reference.split(";");

                			if (geoCoordsRecv.length == 3)
                			{
                				String latitudeR  = geoCoordsRecv[0];
                				String longitudeR = geoCoordsRecv[1];
                				String zoomR      = geoCoordsRecv[2];
                				
	                    	    String map = "https://maps.google.com/maps?q=%s,%s&z=%s %s";
	                    	    
	                    	    map = String.format(Locale.getDefault(), map, latitudeR, longitudeR, zoomR, message);

	                            Intent mapsIntent = new Intent (Intent.ACTION_VIEW, Uri.parse(map));
	                            activity.startActivity(mapsIntent);
                        	}
                	    }
                	});
				}
					
                videoViewVideo.setVisibility(View.GONE);

                linearLayoutSendMessage.setVisibility(View.GONE);
                linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));

                if (status == 5)
                {
                    linearLayoutSendMessage.setVisibility(View.VISIBLE);
                }
                else if ((status == 4) || (status == 6))
                {
                    linearLayoutSendMessage.setVisibility(View.VISIBLE);
                }
                
    			textViewMessage.setOnClickListener(new View.OnClickListener()
    			{
                    public void onClick(View view)
                    {
                	    if ((reference == null) || reference.equals(""))
                	    {
                	    	return;
                	    }

            			String geoCoordsRecv[] = reference.split(";");

            			if (geoCoordsRecv.length == 3)
            			{
            				String latitudeR  = geoCoordsRecv[0];
            				String longitudeR = geoCoordsRecv[1];
            				String zoomR      = geoCoordsRecv[2];
            				
                	    	String map = "https://maps.google.com/maps?q=%s,%s&z=%s %s";
                	    	
                	    	map = String.format(Locale.getDefault(), map, latitudeR, longitudeR, zoomR, message);

                            Intent mapsIntent = new Intent (Intent.ACTION_VIEW, Uri.parse(map));
                            activity.startActivity(mapsIntent);
                    	}
                    }
    			});
    			
				whenToShowSent = (ackCount == 0 && (status == 7 || status == 0));
				calculateDeliveryStatus(direction, ackCount, whenToShowSent);
			}
			
			else if (type == DataMessageSegmentType.GroupManagement.getProtocolValue())
			{
				imageButtonPicture.setVisibility(View.GONE);
				videoViewVideo.setVisibility(View.GONE);
				linearLayoutSendMessage.setVisibility(View.GONE);

				LinearLayout linearLayoutButtons = (LinearLayout) view.findViewById(R.id.linearLayoutButtons);
				Button buttonAcceptInvite = (Button) view.findViewById(R.id.buttonAcceptInvite);
				Button buttonRejectInvite = (Button) view.findViewById(R.id.buttonRejectInvite);
				TextView textViewReplySent = (TextView) view.findViewById(R.id.textViewReplySent);
				
				// Offer accept and reject only while the invite is unanswered
				if (isNew)
				{
					linearLayoutButtons.setVisibility(View.VISIBLE);
					textViewReplySent.setVisibility(View.GONE);
				}
				else
				{
					linearLayoutButtons.setVisibility(View.GONE);
					textViewReplySent.setVisibility(View.VISIBLE);
				}
				
				buttonAcceptInvite.setOnClickListener(new View.OnClickListener()
				{
                    @Override
                    public void onClick(View v)
                    {
                	    AcceptGroupInvite(id);
                    }
				});
				
				buttonRejectInvite.setOnClickListener(new View.OnClickListener()
				{
                    @Override
                    public void onClick(View v)
                    {
                		RejectGroupInvite(id);
                    }
				});
			}
			
			else if ((type == DataMessageSegmentType.GroupDetails.getProtocolValue()) || (type == DataMessageSegmentType.Screenshot.getProtocolValue()))
			{
				imageButtonPicture.setVisibility(View.GONE);
				videoViewVideo.setVisibility(View.GONE);
				linearLayoutSendMessage.setVisibility(View.GONE);

				linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));
				
                textViewMessage.setPadding(5, 1, 5, 1);
                textViewMessage.setText(stringBuilder);
			}
			
			else if (type == DataMessageSegmentType.Advert.getProtocolValue())
			{
				int advertStatus = 0;
				DisplayAdvert(view, id, number, message, type, advertStatus, direction, isNew, reference, reference2, stringBuilder);
			}
			
			else if ((type == DataMessageSegmentType.EmailFrom.getProtocolValue()) || (type == DataMessageSegmentType.EmailTo.getProtocolValue()))
			{
				TextView textViewSubject = (TextView)view.findViewById(R.id.textViewSubject);
				LinearLayout linearLayoutRow = (LinearLayout) view.findViewById(R.id.linearLayoutRow);
				
				String subject = "";
				String emailBody = stringBuilder.toString();
				String sentUser = ContactUserext;
				
				imageViewContact.setVisibility(View.GONE);
				if (type == DataMessageSegmentType.EmailFrom.getProtocolValue())
				{
				    subject = reference2;
				}
				else if (type == DataMessageSegmentType.EmailTo.getProtocolValue())
				{
				    subject = reference;
				}
				
				textViewSubject.setText(subject);
				textViewMessage.setText(Html.fromHtml(emailBody.replace("\n", "<br/>")));
				
				final String title = sentUser;
				final String s = subject;
				final String _emailBody = emailBody;
				
				textViewSubject.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						ViewEmail(v, title, s, _emailBody);
					}
				});
				
				textViewMessage.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						ViewEmail(v, title, s, _emailBody);
					}
				});
				
				linearLayoutRow.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						ViewEmail(v, title, s, _emailBody);
					}
				});
				
				whenToShowSent = (ackCount == 0 && (status == 7 || status == 0));
				calculateDeliveryStatus(direction, ackCount, whenToShowSent);

			    if (status == 5)
	            {
	                progressBarSending.setVisibility(View.VISIBLE);
	            }
	            else if ((status == 4) || (status == 6))
	            {
	                linearLayoutSendMessage.setVisibility(View.VISIBLE);
	            }
	            else
	            {
	                linearLayoutSendMessage.setVisibility(View.GONE);
	            }
				
			}
			else
			{
				imageButtonPicture.setVisibility(View.GONE);
				videoViewVideo.setVisibility(View.GONE);

				linearLayoutSendMessage.setVisibility(View.GONE);
				linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));
				
				textViewMessage.setText(AppStrings.TEXT_NOT_SUPPORTED);

				if (status == 5)
				{
				    progressBarSending.setVisibility(View.VISIBLE);
				}
				else if ((status == 4) || (status == 6))
				{
					linearLayoutSendMessage.setVisibility(View.VISIBLE);
				}
				else
				{
					linearLayoutSendMessage.setVisibility(View.GONE);
				}
					
			}
				
			return view;
		}
	}
}
