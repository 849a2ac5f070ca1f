package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Context;
import android.database.Cursor;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.InviteUserTask;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.protocol.GroupMemberStatus;
import com.peltadex.android.horizoncalllibrary.protocol.NodeUserInfo;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RouteCategory;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.support.GroupMember;
import com.peltadex.android.horizoncalllibrary.support.GroupMembersAdapter;
import com.peltadex.android.horizoncalllibrary.support.PatchedExpandableListView;
import com.peltadex.android.horizoncalllibrary.support.StartType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessagesActivity extends HorizonActivity 
		implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener
{
	
	protected static EditTextWithDelete editTextMessage = null;
	protected static LinearLayout linearLayoutFilter = null;
	protected static ScrollView linearLayoutMessagingOptions = null;
	protected static Button buttonShowMenu = null;
	protected static Button buttonShowStickersMenu = null;
	protected static LinearLayout linearLayoutOptionSendMyPicture = null;
	protected static LinearLayout linearLayoutOptionSendGroupPicture = null;
	protected static LinearLayout linearLayoutOptionTransfer = null;
	protected static LinearLayout linearLayoutOptionNotifications = null;
	protected static TextView textViewLastSeen = null;
	protected static TextView textViewTyping = null;
	public static LinearLayout linearLayoutGroupMenu = null;
	protected static PatchedExpandableListView expandableListGroupMembers = null;
	public static MessagesActivity activity = null;
	private static final  String logTag;
	protected static final  String from = "";
	protected static GroupMembersAdapter groupMembersAdapter = null;
	protected static List<GroupMember> groupMembers = null;
	protected static StartType startType;
	protected static String ContactUserext;
	public static String groupId;
	public static String groupPrettyName;
	protected static final String ScreenshotDir;
	protected static FileObserver fileObserver1;
	protected static FileObserver fileObserver2;
    protected ImageButton buttonOptionSMS;

	
	protected  String prettyName;

	String newImageSaveFileName = null;

	/**
	 * Assumes a current activity has been set.
	 */
	public static void close()
	{
		
		activity.finish();
	}
	
	/**
	 * True only when the message field exists and holds non-empty text.
	 */
	public static boolean isTyping()
	{
		boolean result = false;
		if (editTextMessage == null)
		{
			result = false;
		}
		else
		{
			if (editTextMessage.getText() == null)
			{
				result = false;
			}
			else
			{
				String textMessage = editTextMessage.getText().toString();
				if (Strings.isNotNullAndNotEmpty(textMessage))
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}
		}
		
		return result;
	}
	

	public ImageButton getButtonOptionSMS()
    {
        return buttonOptionSMS;
    }

    public void setPrettyName(String prettyName) {
		this.prettyName = prettyName;
	}

	public String getPrettyName() {
		return prettyName;
	}

	public static void SetContactUserext(String userext) throws IllegalArgumentException
	{
		if ((userext == null))
		{
			throw new IllegalArgumentException("Userext cannot be null.");
			
		}
		
		// An empty value or "00" clears the contact to "".
		if ((Strings.isNullOrEmpty(userext)) || (userext.equals("00")))
		{
			ContactUserext = "";
		}
		else
		{
		    // A single leading "#" becomes "+", so "#44123" is stored as "+44123". Numbers
		    // starting with "##" are left as they are.
		    if (userext.startsWith("#") && (!userext.startsWith("##")))
            {
                userext = userext.replaceFirst("#", "+");
            }
			// Email addresses are stored unchanged. Anything else goes through the dialling rules.
			ContactUserext = ViewContactActivity.isAnEmailAddress(userext) ? userext :
                    ServerHub.callDetails.ApplyDiallingRules(userext);
		}
	}
	
		
	
	/**
	 * An observer is created only for each screenshot directory that already exists. Both roots
	 * are checked because they can differ.
	 */
	protected void MonitorScreenshotFolder()
	{
		String extStore2 = Environment.getExternalStorageDirectory() + ScreenshotDir;
		File extStoreDir2 = new File(extStore2);
		
		if (extStoreDir2.exists())
		{
			
			fileObserver2 = new FileObserver(extStore2, FileObserver.ALL_EVENTS) 
			{
				
				@Override
				  public void onEvent(int event, String path) 
				  {
				        
				        // Exact comparison, so the upload notification fires only for a bare
				        // CREATE event.
				        if (event == CREATE )
				        {
				        	UploadScreenshotNotification(true);
				        }
				    }					
			};
		}
		

		String extStore1 = System.getenv("EXTERNAL_STORAGE") + ScreenshotDir;
        File extStoreDir1 = new File(extStore1);
		
		if (extStoreDir1.exists())
		{
			
			fileObserver1 = new FileObserver(extStore1, FileObserver.ALL_EVENTS) 
			{
				
				@Override
				  public void onEvent(int event, String path) 
				  {
				        
				        if (event == CREATE )
				        {
				        	UploadScreenshotNotification(true);
				        }
				    }					
			};
		}	
	}
	
	
	/**
	 * Assumes all these views have already been assigned, otherwise setVisibility throws.
	 */
	protected void HideSMSOnlyFeatures()
	{
		if  (Session.isSMSOnlyApp)
		{
			
			buttonShowMenu.setVisibility(View.GONE);
			buttonShowStickersMenu.setVisibility(View.GONE);
			
			linearLayoutOptionSendMyPicture.setVisibility(View.GONE);
			linearLayoutOptionSendGroupPicture.setVisibility(View.GONE);
			linearLayoutOptionTransfer.setVisibility(View.GONE);
			linearLayoutOptionNotifications.setVisibility(View.GONE);
			
			textViewLastSeen.setVisibility(View.GONE);
			textViewTyping.setVisibility(View.GONE);
				
		}
	}
	
	/**
	 * toggleSoftInputFromWindow toggles, so it can also hide a keyboard that is already showing.
	 * The messaging options are hidden either way.
	 */
	protected static void ShowKeyboard()
	{
		
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInputFromWindow(editTextMessage.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
			
			
		
		HideMessagingOptions();
	}
	
	protected void HideKeyboard()
	{
		 InputMethodManager manager = (InputMethodManager) getSystemService(
				  INPUT_METHOD_SERVICE);
		 manager.hideSoftInputFromWindow(editTextMessage
				  .getWindowToken(), 0);
	}
	
	/**
	 * The unread count for the conversation is reset on every back press, even when the press only
	 * closes a panel.
	 */
	protected void BackPressed()
	{
		Session.UpdateChatNewTextMessages(Session.GetConversationId(ContactUserext), 0);
		
		// Each press closes only one layer, in this order: search filter, messaging options, group
		// menu. Only when none of them is open does the activity finish.
		if( linearLayoutFilter.getVisibility() != View.VISIBLE || ToggleShowSearch())
		{		
			if (linearLayoutMessagingOptions.getVisibility() == View.VISIBLE)
			{
				
				linearLayoutMessagingOptions.setVisibility(View.GONE);
				
			}
			else if (linearLayoutGroupMenu.getVisibility() == View.VISIBLE)
			{
				
				linearLayoutGroupMenu.setVisibility(View.GONE);
				
			}
			
			else
			{
				HideKeyboard();
				
				finish(); 
			}
		}
	}
	
	@Override
	public void onBackPressed() 
	{	
		BackPressed();
	}

	
	public static String GetContactUserext()
	{
		return ContactUserext;
	}
	
	public static void SetStartType(StartType type)
	{
		startType = type;
	}
	
	/**
	 * One-shot read: after the stored type is returned, it falls back to MESSAGE.
	 */
	public static StartType GetAndResetStartType()
	{
		StartType temp = startType;
		startType = StartType.MESSAGE;
		
		return temp;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		// Saves the contact and the pending image file name so they can be restored after
		// recreation.
		savedInstanceState.putString("EXTRA_CONTACT_USEREXT", ContactUserext);
		savedInstanceState.putString("SAVE_FILENAME", newImageSaveFileName);
		super.onSaveInstanceState(savedInstanceState);
	}

	
	/**
	 * Shows a non-cancelable dialog offering to invite the destination or resend the message as
	 * SMS. Returns false only when there is no activity, otherwise true once the dialog is shown.
	 */
	public static boolean ShowMessageSendAsSms(final MessagesActivity activity, final long rowId, final String destinationExt, final String message, final long messageId)
	{
		if ((activity == null))
		{
			return false;
		}
			LayoutInflater inflater = (LayoutInflater)LayoutInflater.from(activity);
			View layout = inflater.inflate(R.layout.popup_invite,
			  null,       false);

			final Dialog dialog = new Dialog(activity);
			dialog.setContentView(layout);
			
			dialog.setCancelable(false);
			dialog.setTitle(AppStrings.Error_Invalid_Voicemail_Title);
		
			
			TextView textViewNumber = (TextView)layout.findViewById(R.id.textViewNumber);
			TextView textViewMessage = (TextView)layout.findViewById(R.id.textViewMessage);
			Button buttonSendAsSms = (Button)layout.findViewById(R.id.buttonSendSMS);
			Button buttonInvite = (Button)layout.findViewById(R.id.buttonInvite);
			
			// Only the first "00" is replaced, so "0044123" is displayed as "+44123".
			String destinationExtWithPlus = destinationExt.replaceFirst("00", "+");
			textViewNumber.setText(destinationExtWithPlus);
			textViewMessage.setText(AppStrings.Text_Invalid_Number);
			
			
			buttonInvite.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{	
                    InviteUserTask inviteUser = new InviteUserTask(activity, destinationExt);
					inviteUser.Execute(new String[0]);
					Session.UpdateMessageStatus(rowId, 9);
					UpdateScreen();
					dialog.dismiss();
				
				}
			});

			// The SMS option is clicked before the text is set and uploaded, so the upload goes
			// out as SMS. The original row is deleted afterwards.
			buttonSendAsSms.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{	
					activity.getButtonOptionSMS().performClick();
					editTextMessage.setText(message);
					UploadMessage();

                    Session.DeleteMessageFromDb(rowId);
					dialog.dismiss();
				}
			});
			
			
			// The send-as-SMS button is made visible here only when the last sent text is null or
			// whitespace.
			if( Strings.isNullOrWhitespace( activity.getLastSentText()))
			{
				buttonSendAsSms.setVisibility( View.VISIBLE);
			}
			
			dialog.show();
			
		
		
		return true;
	}
	
	protected void GetGroupMembers(Button buttonInviteToGroup, TextView textViewInviteToGroup)
	{
		try
		{

			// With no group name or an empty permission string, the invite controls and member
			// list are left untouched.
			if (Strings.isNotNullAndNotEmpty(groupPrettyName))
			{
				String permissionString = Session.GetPermissionStringFromGroupPrettyName(groupPrettyName);
				
				if (Strings.isNotNullAndNotEmpty(permissionString))
				{
					Map<Long, Integer> permissions = GroupAdminSubInstruction.mapFromUserPermissions(permissionString);
					
			        List<String> userDIDs = NodeUserInfo.GetUserDIDList();
	                
	                // The invite controls are shown as soon as one of the user's own numbers is privileged
	                for (String userDID: userDIDs)
		            {
	                    // A non-numeric DID, or one missing from the permission map (unboxing
	                    // null), lands in the catch and hides the invite controls. The loop then
	                    // tries the next DID.
	                    try
	                    {
				            long me = Long.valueOf(userDID);
				            int myPermissions = permissions.get(me);
									            
				            // Every unprivileged DID hides the controls. They stay visible only if
				            // a later DID is privileged and breaks the loop, so with no privileged
				            // DID they end hidden.
				            if (!RouteCategory.isPriviliged(myPermissions))
		                    {
			                    buttonInviteToGroup.setVisibility(View.GONE);
			                    textViewInviteToGroup.setVisibility(View.GONE);
		                    }
				            else
	                        {
				                buttonInviteToGroup.setVisibility(View.VISIBLE);
	                            textViewInviteToGroup.setVisibility(View.VISIBLE);
	                            break;
	                        }
	                    }
	                    catch (Exception ex)
	                    {
	                        buttonInviteToGroup.setVisibility(View.GONE);
	                        textViewInviteToGroup.setVisibility(View.GONE);
	                    }
				        
		            }
	                
					// Each member is classed as Owner, Admin (privileged but not owner) or a plain
					// member.
					List<GroupMember> members = new ArrayList<GroupMember>(permissions.keySet().size());
					
					for (long userExt : permissions.keySet())
					{
						int permission = permissions.get(userExt);
						if (RouteCategory.isPriviliged(permission))
						{
							if (RouteCategory.isOwner(permission))
							{
								members.add(new GroupMember(String.valueOf(userExt), GroupMemberStatus.Owner));
							}
							else
							{
								members.add(new GroupMember(String.valueOf(userExt), GroupMemberStatus.Admin));
							}
						}
						else
						{
							members.add(new GroupMember(String.valueOf(userExt)));
						}
					}
					SetGroupMembers(groupId, members);
				}
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Error getting group members.", ex);
		}
	}
	

	/**
	 * The group number gets a "00" prefix for comparison, so "123" is matched against the contact
	 * "00123".
	 */
	public static void SetGroupMembers(String groupNumber, List<GroupMember> groupMembersUpdate)
	{
		String groupUserext = "00" + groupNumber;
		
		// The list is accepted if it belongs to the open conversation, or whenever a group name is
		// set.
		if ((groupUserext.equalsIgnoreCase(ContactUserext)) 
				|| (Strings.isNotNullAndNotEmpty(groupPrettyName)))
		{
			groupMembers = groupMembersUpdate;
			
		 
	        // The list is rendered on the UI thread, so this method may be called from any thread.
	        activity.runOnUiThread(
	        		new Runnable() 
	        		{
	                    public void run() 
	                    {                     
	                    	DisplayGroupMembers();
	                    }
	        		}
	        );
		}
	}

	
	protected static void DisplayGroupMembers()
	{
		try
		{
			groupMembersAdapter = new GroupMembersAdapter(activity, groupMembers);

			expandableListGroupMembers.setAdapter(groupMembersAdapter);
			
			// Keeps at most one group expanded: expanding a new group collapses the one expanded
			// before it.
			expandableListGroupMembers.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener ()
		    {
		        
				int previousGroup = -1;
				
				 @Override	        
				 public void onGroupExpand(int groupPosition) 
		        {	            
		            if(previousGroup != groupPosition)
		            { 	            	
		            	expandableListGroupMembers.collapseGroup(previousGroup);
		            }	            
		            previousGroup = groupPosition;
		        } 
		        
		    });
			
			if (groupMembersAdapter != null)
			{
				groupMembersAdapter.notifyDataSetChanged();
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Exception showing group members", ex);
		}
		
	}
	




	/**
	 * Multiplies by the density and rounds half up, e.g. 10 at density 1.5 gives (int)(15 + 0.5) =
	 * 15, and 3 at 1.5 gives (int)(4.5 + 0.5) = 5.
	 */
	public int GetDipsFromPixel(float pixels)
	{
	    // Get the screen's density scale
	    final float scale = getResources().getDisplayMetrics().density;
	    // Convert the dps to pixels, based on density scale
	    return (int) (pixels * scale + 0.5f);
	}




}
