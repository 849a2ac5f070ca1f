/*
 * Loads the app's user-facing text, plus one notification color, from Android resources into
 * public static fields so other code can read them without holding a Context. Constructing an
 * AppStrings is what fills the fields: the constructor reads each value from the Context it is
 * given and assigns it to a static, so the instance itself carries no state and this code does not
 * keep it. Until a constructor has run, every String field is null and the color is 0. Each later
 * construction overwrites the fields with values resolved through the new Context's resources, so
 * the last Context used decides the language and configuration of the strings.
 */
package com.peltadex.android.horizoncalllibrary;

import android.content.Context;

/**
 * Declares no instance fields. Every member is static and is set by the constructor below, but all
 * are public and non-final, so other code may also reassign them, and a later read sees whichever
 * write came last.
 */
public class AppStrings
{
	/**
	 * Read from the resource named app_protocol_link, the only resource here with a lowercase
	 * name. The text is stored as returned and is not parsed or checked in this class.
	 */
	public static String          AppProtocolLink;
	public static String          Text_Return_To_App;
	public static String          Error_Accept_Terms_And_Conditions;
	public static String          Text_Ongoing_Call_Notification;
	public static String          Text_Connecting;
	public static String          Text_Calling;
	public static String          Text_Ringing;
	/**
	 * Missed-call and new-message texts come in separate singular and plural fields, each read
	 * from its own resource. This class does not choose between them for a given count.
	 */
	public static String          Text_Missed_Call;
	public static String          Text_Missed_Call_Text;
	public static String          Text_New_Message;
	public static String          Text_New_Message_Text;
	public static String          Text_New_Messages;
	public static String          Text_Missed_Calls_Text;
	public static String          Error_Sync_Failed;
	public static String          Text_You_Have;
	public static String          Text_Received_New_Message;
	public static String          Menu_New_Message;
	public static String          Menu_Recall_Message;
	public static String          Text_Received_New_Messages;
	public static String          Text_New_Advert;
	public static String          Text_Information;
	public static String          Text_Voicemail;
	/**
	 * These three upper-case fields, and TEXT_NOT_SUPPORTED below them, are filled from resources
	 * with mixed-case names such as Text_Image, so searching for the field name will not find its
	 * resource.
	 */
	public static String          TEXT_IMAGE;
    public static String          TEXT_VIDEO;
	public static String          TEXT_FILE;
	public static String          TEXT_NOT_SUPPORTED;
	public static String          Text_Prompt_Send_SMS;
	public static String          Text_No_Route_SMS;
	public static String          Text_GPS_Unavailable;
	public static String          Text_Turn_On_GPS;
	public static String          Text_Amount;
	/**
	 * Holds the same text as Text_PreActivation further down, because both read
	 * R.string.Text_PreActivation. Editing that one resource changes both fields.
	 */
	public static String          Text_Preactivation;
	public static String          Text_Please_Wait;
	public static String          Text_Get_Location;
	public static String          Text_Map;
	public static String          Text_My_Location;
	public static String          Error_Error;
	public static String          Error_Login;
	public static String          Error_Download_Failed;
	public static String          Error_SD_Card;
	public static String          Error_Recording_Voicemail;
	public static String          Error_Playback;
	public static String          Error_Invalid_Voicemail_Title;
	/**
	 * The constructor fills this field in two steps, so unlike its neighbours its stored value can
	 * differ from its resource text.
	 */
	public static String          Text_Invalid_Number;
	public static String          Text_No_Internet_Connection;
	public static String          Error_No_Connection;
	public static String          Error_Upload_Failed;
	public static String          Error_Out_Of_Credit;
	public static String          Error_Out_Of_Credit_Message;
	public static String          Error_Credit_Expired;
	public static String          Error_Credit_Expired_Message;
	public static String          Error_Not_Allowed;
	public static String          Error_Not_Available;
	public static String          Error_No_Answer;
	public static String          Error_Exceeded_Max_Upload_File_Size;
	public static String          Error_Audio_Error;
	public static String          Error_Account_In_Use;
	public static String          Text_Enable_Tracking_Message;
	public static String          Text_Enable;
	public static String          Text_Cancel;
	public static String          Text_Free;
	public static String          Text_Now;
	/**
	 * Relative-time words come in plural and singular pairs, alongside Text_Now and Text_Secs. Any
	 * arithmetic that picks among them happens outside this class.
	 */
	public static String          Text_Minutes_Ago;
	public static String          Text_Minute_Ago;
	public static String          Text_Hours_Ago;
	public static String          Text_Hour_Ago;
	public static String          Text_Days_Ago;
	public static String          Text_Day_Ago;
	public static String          Text_Secs;
	/**
	 * Both crash-report values come straight from resources, so they follow the build's resource
	 * set rather than any code here.
	 */
	public static String          Crash_Report_Email_Subject;
	public static String          Crash_Report_Email_Address;
	public static String          Text_Never;
	/**
	 * Registration and connection status words, each read from a resource of matching name. The
	 * mapping from a state to one of these strings is not made in this class.
	 */
	public static String          Text_Registering;
	public static String          Text_No_Connection;
	public static String          Text_Not_Connected;
	public static String          Text_Invalid_Session;
	public static String          Text_PreActivation;
	public static String          Text_Active;
	public static String          Text_Registered;
	public static String          Text_Not_Registered;
	public static String          Text_No_DNS;
	public static String          Text_Wrong_PIN;
	/**
	 * Despite the Text_ prefix, this field is loaded from R.string.Error_Wrong_Version, the same
	 * resource that Error_Wrong_Version reads.
	 */
	public static String          Text_Wrong_Version;
	public static String          Text_Expired;
	public static String          Text_Delete_Contact;
	public static String          Text_Message;
	public static String          Text_SMS;
	public static String          Text_Select_Image;
	public static String          Text_Select_Video;
	public static String          Text_Take_Picture;
	public static String          Text_Record_Video;
	public static String          Text_Select_File;
	public static String          Text_Location;
	public static String          Text_Favourites;
	public static String          Text_All_Contacts;
	public static String          Text_Country_Code;
	public static String          Text_Area_Code;
	public static String          Text_Enter_Number;
	public static String          Text_Invite_To_Group;
	public static String          Text_Leave_Group;
	public static String          Text_Choose_Background;
	public static String          Text_Complete_Call_Using;
	public static String          Text_Add_To_Group;
	public static String          Error_Wrong_Version;
	public static String          Error_Invalid_Country_Code;
	public static String          Text_Credit_Transfer_Dialog;
	public static String          Text_Added_To_Group;
	public static String          Text_You_Joined_The_Group;
	public static String          Text_Group_Created;
	public static String          Text_Promoted_To_Admin;
	public static String          Text_Promoted_To_Owner;
	public static String          Text_Demoting_From_Admin;
	public static String          Text_Has_Left_The_Group;
	public static String          Text_Has_Credited_Your_Account;
	public static String          Text_You_Have_Credited;
	public static String          Text_Prompt_Top_Up;
	public static String          Text_Joined_The_Group;
	public static String          Text_Number_Created_A_Group;
	public static String          Text_You_Were_Added_To_The_Group;
	public static String          Text_Number_Was_Added_To_The_Group;
	public static String          Text_Number_Joined_The_Group;
	public static String          Text_Number_Joined;
	public static String          Text_You_Have_Left_The_Group;
	public static String          Text_Number_Has_Left_The_Group;
	public static String          Text_You_Have_Been_Removed;
	public static String          Text_Number_Has_Been_Removed;
	public static String          Text_You_Have_Deleted_The_Group;
	public static String          Text_Number_Has_Deleted_The_Group;
	public static String          Text_You_Have_Been_Made_An_Admin;
	public static String          Text_Number_Has_Been_Made_An_Admin;
	public static String          Text_You_Are_No_Longer_An_Admin;
	public static String          Text_Number_Is_No_Longer_An_Admin;
	public static String          Text_Group_Owner;
	public static String          Text_Group_Admin;
	public static String          Text_Send_My_Picture;
	public static String          Text_Send_Group_Picture;
	public static String          Text_Please_Select_A_Number;
	/**
	 * Message delivery states, from sent through read and seen, plus the typing indicator. Each is
	 * read from a separate resource.
	 */
	public static String          Text_Sent;
	public static String          Text_Received;
	public static String          Text_Sent_Received;
	public static String          Text_Status_Sent;
	public static String          Text_Delivered;
	public static String          Text_Recalled;
	public static String          Text_Read;
	public static String          Text_Seen;
	public static String          Text_Typing;
	public static String          Text_Send_Invite_To;
	public static String          Error_Insufficient_Credit;
	public static String          Error_Insufficient_Credit_Expired;
	/**
	 * Kept apart from Text_Invalid_Number and filled from its own resource, without the
	 * Session.ReplaceAppName step that field goes through.
	 */
	public static String          Error_Invalid_Number;
	/**
	 * Read from R.string.Error_WrongVersion, which is a different resource from the one behind
	 * Error_Wrong_Version and Text_Wrong_Version, so this version message can differ from those
	 * two.
	 */
	public static String          Error_WrongVersion;
	public static String          Text_Profile_Picture;
	public static String          Text_Friendly_Name;
	public static String          Text_Share_Online_Status;
	public static String          Text_Top_Up;
	public static String          Text_Subject;
	public static String          Text_Units;
	public static String          Text_Enter_A_Value;
	public static String          Text_Record_New_Greeting;
	public static String          Text_Record_New_Color_Ring;
	public static String          Text_Record_Greeting;
	public static String          Text_Record;
	public static String          Text_Stop_Recording;
	public static String          Text_Recording;
	public static String          Text_Uploading;
	public static String          Text_OK;
	public static String          Text_Upload;
	public static String          Text_Please_Confirm;
	public static String          Text_VoicemailBox;
	public static String          Text_Allowed_File_Formats_Custom_Progress;
	public static String          Text_Change_Friendly_Name;
	public static String          Text_Saving;
	public static String          Text_Recorded;
	public static String          Error_Wrong_File_Format;
	public static String          Text_Screenshot_Taken;
	public static String          Text_CustomProgressMedia;
	/**
	 * Nineteen sticker strings: the unnumbered default plus numbers 1 to 18, each read from the
	 * resource of the same name at the end of the constructor.
	 */
	public static String          Text_Default_Sticker;
	public static String          Text_Default_Sticker_1;
	public static String          Text_Default_Sticker_2;
	public static String          Text_Default_Sticker_3;
	public static String          Text_Default_Sticker_4;
	public static String          Text_Default_Sticker_5;
	public static String          Text_Default_Sticker_6;
	public static String          Text_Default_Sticker_7;
	public static String          Text_Default_Sticker_8;
	public static String          Text_Default_Sticker_9;
	public static String          Text_Default_Sticker_10;
	public static String          Text_Default_Sticker_11;
	public static String          Text_Default_Sticker_12;
	public static String          Text_Default_Sticker_13;
	public static String          Text_Default_Sticker_14;
	public static String          Text_Default_Sticker_15;
	public static String          Text_Default_Sticker_16;
	public static String          Text_Default_Sticker_17;
	public static String          Text_Default_Sticker_18;
	
	/**
	 * The only member that is not a String. It holds a resolved color packed as an ARGB int, not a
	 * resource id, so it can be passed directly to APIs that take a color value. It stays 0, which
	 * is fully transparent black, until the constructor runs.
	 */
	public static int        	  Color_Notification_Orange;

	/**
	 * Populates the static fields from the given context in one pass. Strings are resolved through
	 * context.getString, which uses that context's current configuration, so building this from a
	 * context with another locale replaces the texts with that locale's. The context is only read
	 * and is never stored. If a lookup throws, the constructor stops at that line: earlier fields
	 * hold new values, and later ones keep what they held before, which is null on a first run.
	 */
	public AppStrings(Context context)
	{
		// The order of assignments matters only for Text_Invalid_Number, whose second step reads
		// the value set on the line just before it.
		AppProtocolLink                       = context.getString(R.string.app_protocol_link);
		Text_Return_To_App                    = context.getString(R.string.Text_Return_To_App);
		Error_Accept_Terms_And_Conditions     = context.getString(R.string.Error_Accept_Terms_And_Conditions);
		Text_Ongoing_Call_Notification        = context.getString(R.string.Text_Ongoing_Call_Notification);
		Text_Connecting                       = context.getString(R.string.Text_Connecting);
		Text_Calling                          = context.getString(R.string.Text_Calling);
		Text_Ringing                          = context.getString(R.string.Text_Ringing);
		Text_Missed_Call                      = context.getString(R.string.Text_Missed_Call);
		Text_Missed_Call_Text                 = context.getString(R.string.Text_Missed_Call_Text);
		Text_New_Message                      = context.getString(R.string.Text_New_Message);
		Text_New_Message_Text                 = context.getString(R.string.Text_New_Message_Text);
		Text_New_Messages                     = context.getString(R.string.Text_New_Messages);
		Text_Missed_Calls_Text                = context.getString(R.string.Text_Missed_Calls_Text);
		Error_Sync_Failed                     = context.getString(R.string.Error_Sync_Failed);
		Text_You_Have                         = context.getString(R.string.Text_You_Have);
		Text_Received_New_Message             = context.getString(R.string.Text_Received_New_Message);
		Menu_New_Message                      = context.getString(R.string.Menu_New_Message);
		Menu_Recall_Message                   = context.getString(R.string.Menu_Recall_Message);
		Text_Received_New_Messages            = context.getString(R.string.Text_Received_New_Messages);
		Text_New_Advert                       = context.getString(R.string.Text_New_Advert);
		Text_Information                      = context.getString(R.string.Text_Information);
		Text_Voicemail                        = context.getString(R.string.Text_Voicemail);
		// Generated R constants keep each resource's exact name, so the mixed-case name on the
		// right is the one that must exist in the resource files, not the upper-case field name.
		TEXT_IMAGE                            = context.getString(R.string.Text_Image);
		TEXT_VIDEO                            = context.getString(R.string.Text_Video);
		TEXT_FILE                             = context.getString(R.string.Text_File);
		TEXT_NOT_SUPPORTED                    = context.getString(R.string.Text_Not_Supported);
		Text_Prompt_Send_SMS                  = context.getString(R.string.Text_Prompt_Send_SMS);
		Text_No_Route_SMS                     = context.getString(R.string.Text_No_Route_SMS);
		Text_GPS_Unavailable                  = context.getString(R.string.Text_GPS_Unavailable);
		Text_Turn_On_GPS                      = context.getString(R.string.Text_Turn_On_GPS);
		Text_Amount                           = context.getString(R.string.Text_Amount);
		// Uses R.string.Text_PreActivation, the same id that Text_PreActivation reads further
		// down.
		Text_Preactivation                    = context.getString(R.string.Text_PreActivation);
		Text_Please_Wait                      = context.getString(R.string.Text_Please_Wait);
		Text_Get_Location                     = context.getString(R.string.Text_Get_Location);
		Text_Map                              = context.getString(R.string.Text_Map);
		Text_My_Location                      = context.getString(R.string.Text_My_Location);
		Error_Error                           = context.getString(R.string.Error_Error);
		Error_Login                           = context.getString(R.string.Error_Login);
		Error_Download_Failed                 = context.getString(R.string.Error_Download_Failed);
		Error_SD_Card                         = context.getString(R.string.Error_SD_Card);
		Error_Recording_Voicemail             = context.getString(R.string.Error_Recording_Voicemail);
		Error_Playback                        = context.getString(R.string.Error_Playback);
		Error_Invalid_Voicemail_Title         = context.getString(R.string.Error_Invalid_Voicemail_Title);
		// First of two steps. The raw resource text is stored here so the next line can pass it to
		// Session.ReplaceAppName. If the two lines were swapped, that call would receive null on a
		// first run, or the previously processed value on later runs.
		Text_Invalid_Number                   = context.getString(R.string.Text_Invalid_Number);
		// Replaces the raw text with the result of Session.ReplaceAppName. This is the only field
		// whose stored value is not taken directly from a lookup.
		Text_Invalid_Number                   = Session.ReplaceAppName(Text_Invalid_Number);
		Text_No_Internet_Connection           = context.getString(R.string.Text_No_Internet_Connection);
		Error_No_Connection                   = context.getString(R.string.Error_No_Connection);
		Error_Upload_Failed                   = context.getString(R.string.Error_Upload_Failed);
		Error_Out_Of_Credit                   = context.getString(R.string.Error_Out_Of_Credit);
		Error_Out_Of_Credit_Message           = context.getString(R.string.Error_Out_Of_Credit_Message);
		Error_Credit_Expired                  = context.getString(R.string.Error_Credit_Expired);
		Error_Credit_Expired_Message          = context.getString(R.string.Error_Credit_Expired_Message);
		Error_Not_Allowed                     = context.getString(R.string.Error_Not_Allowed);
		Error_Not_Available                   = context.getString(R.string.Error_Not_Available);
		Error_No_Answer                       = context.getString(R.string.Error_No_Answer);
		Error_Exceeded_Max_Upload_File_Size   = context.getString(R.string.Error_Exceeded_Max_Upload_File_Size);
		Error_Audio_Error                     = context.getString(R.string.Error_Audio_Error);
		Error_Account_In_Use                  = context.getString(R.string.Error_Account_In_Use);
		// The field has a _Message suffix that its resource lacks, so renaming either side means
		// keeping this mapping up to date by hand.
		Text_Enable_Tracking_Message          = context.getString(R.string.Text_Enable_Tracking);
		Text_Enable                           = context.getString(R.string.Text_Enable);
		Text_Cancel                           = context.getString(R.string.Text_Cancel);
		// The resource name Text_FREE is in capitals while the field is Text_Free. Android
		// resource names are case-sensitive, so the id here must match the capitals in the
		// resource file.
		Text_Free                             = context.getString(R.string.Text_FREE);
		Text_Now                              = context.getString(R.string.Text_Now);
		Text_Minutes_Ago                      = context.getString(R.string.Text_Minutes_Ago);
		Text_Minute_Ago                       = context.getString(R.string.Text_Minute_Ago);
		Text_Hours_Ago                        = context.getString(R.string.Text_Hours_Ago);
		Text_Hour_Ago                         = context.getString(R.string.Text_Hour_Ago);
		Text_Days_Ago                         = context.getString(R.string.Text_Days_Ago);
		Text_Day_Ago                          = context.getString(R.string.Text_Day_Ago);
		Text_Secs                             = context.getString(R.string.Text_Secs);
		Crash_Report_Email_Subject            = context.getString(R.string.Crash_Report_Email_Subject);
		Crash_Report_Email_Address            = context.getString(R.string.Crash_Report_Email_Address);
		Text_Never                            = context.getString(R.string.Text_Never);
		Text_Registering                      = context.getString(R.string.Text_Registering);
		Text_No_Connection                    = context.getString(R.string.Text_No_Connection);
		Text_Not_Connected                    = context.getString(R.string.Text_Not_Connected);
		Text_Invalid_Session                  = context.getString(R.string.Text_Invalid_Session);
		// Second field loaded from R.string.Text_PreActivation. It and Text_Preactivation hold the
		// same text unless other code reassigns one of them.
		Text_PreActivation                    = context.getString(R.string.Text_PreActivation);
		Text_Active                           = context.getString(R.string.Text_Active);
		Text_Registered                       = context.getString(R.string.Text_Registered);
		Text_Not_Registered                   = context.getString(R.string.Text_Not_Registered);
		Text_No_DNS                           = context.getString(R.string.Text_No_DNS);
		Text_Wrong_PIN                        = context.getString(R.string.Text_Wrong_PIN);
		// Reads an Error_ resource into a Text_ field. Error_Wrong_Version, assigned further on,
		// gets the same string from the same id.
		Text_Wrong_Version                    = context.getString(R.string.Error_Wrong_Version);
		Text_Expired                          = context.getString(R.string.Text_Expired);
		Text_Delete_Contact                   = context.getString(R.string.Text_Delete_Contact);
		Text_Message                          = context.getString(R.string.Text_Message);
		Text_SMS                              = context.getString(R.string.Text_SMS);
		// The field and resource names use different words, Image and Picture, which matters when
		// searching the resource files for this text.
		Text_Select_Image                     = context.getString(R.string.Text_Select_Picture);
		Text_Select_Video                     = context.getString(R.string.Text_Select_Video);
		Text_Take_Picture                     = context.getString(R.string.Text_Take_Picture);
		Text_Record_Video                     = context.getString(R.string.Text_Record_Video);
		Text_Select_File                      = context.getString(R.string.Text_Select_File);
		Text_Location                         = context.getString(R.string.Text_Location);
		Text_Favourites                       = context.getString(R.string.Text_Favourites);
		Text_All_Contacts                     = context.getString(R.string.Text_All_Contacts);
		Text_Country_Code                     = context.getString(R.string.Text_Country_Code);
		Text_Area_Code                        = context.getString(R.string.Text_Area_Code);
		Text_Enter_Number                     = context.getString(R.string.Text_Enter_Number);
		Text_Invite_To_Group                  = context.getString(R.string.Text_Invite_To_Group);
		Text_Leave_Group                      = context.getString(R.string.Text_Leave_Group);
		Text_Choose_Background                = context.getString(R.string.Text_Choose_Background);
		Text_Complete_Call_Using              = context.getString(R.string.Text_Complete_Call_Using);
		Text_Add_To_Group                     = context.getString(R.string.Text_Add_To_Group);
		// Second read of R.string.Error_Wrong_Version, which gives the same text as
		// Text_Wrong_Version.
		Error_Wrong_Version                   = context.getString(R.string.Error_Wrong_Version);
		Error_Invalid_Country_Code            = context.getString(R.string.Error_Invalid_Country_Code);
		Text_Credit_Transfer_Dialog           = context.getString(R.string.Text_Credit_Transfer_Dialog);
		Text_Added_To_Group                   = context.getString(R.string.Text_Added_To_Group);
		Text_You_Joined_The_Group             = context.getString(R.string.Text_You_Joined_The_Group);
		Text_Group_Created                    = context.getString(R.string.Text_Group_Created);
		Text_Promoted_To_Admin                = context.getString(R.string.Text_Promoted_To_Admin);
		Text_Promoted_To_Owner                = context.getString(R.string.Text_Promoted_To_Owner);
		Text_Demoting_From_Admin              = context.getString(R.string.Text_Demoting_From_Admin);
		Text_Has_Left_The_Group               = context.getString(R.string.Text_Has_Left_The_Group);
		Text_Has_Credited_Your_Account        = context.getString(R.string.Text_Has_Credited_Your_Account);
		Text_You_Have_Credited                = context.getString(R.string.Text_You_Have_Credited);
		Text_Prompt_Top_Up                    = context.getString(R.string.Text_Prompt_Top_Up);
		Text_Joined_The_Group                 = context.getString(R.string.Text_Joined_The_Group);
		Text_Number_Created_A_Group           = context.getString(R.string.Text_Number_Created_A_Group);
		Text_You_Were_Added_To_The_Group      = context.getString(R.string.Text_You_Were_Added_To_The_Group);
		Text_Number_Was_Added_To_The_Group    = context.getString(R.string.Text_Number_Was_Added_To_The_Group);
		Text_Number_Joined_The_Group          = context.getString(R.string.Text_Number_Joined_The_Group);
		Text_Number_Joined                    = context.getString(R.string.Text_Number_Joined);
		Text_You_Have_Left_The_Group          = context.getString(R.string.Text_You_Have_Left_The_Group);
		Text_Number_Has_Left_The_Group        = context.getString(R.string.Text_Number_Has_Left_The_Group);
		Text_You_Have_Been_Removed            = context.getString(R.string.Text_You_Have_Been_Removed);
		Text_Number_Has_Been_Removed          = context.getString(R.string.Text_Number_Has_Been_Removed);
		Text_You_Have_Deleted_The_Group       = context.getString(R.string.Text_You_Have_Deleted_The_Group);
		Text_Number_Has_Deleted_The_Group     = context.getString(R.string.Text_Number_Has_Deleted_The_Group);
		Text_You_Have_Been_Made_An_Admin      = context.getString(R.string.Text_You_Have_Been_Made_An_Admin);
		Text_Number_Has_Been_Made_An_Admin    = context.getString(R.string.Text_Number_Has_Been_Made_An_Admin);
		Text_You_Are_No_Longer_An_Admin       = context.getString(R.string.Text_You_Are_No_Longer_An_Admin);
		Text_Number_Is_No_Longer_An_Admin     = context.getString(R.string.Text_Number_Is_No_Longer_An_Admin);
		Text_Group_Owner                      = context.getString(R.string.Text_Group_Owner);
		Text_Group_Admin                      = context.getString(R.string.Text_Group_Admin);
		Text_Send_My_Picture                  = context.getString(R.string.Text_Send_My_Picture);
		Text_Send_Group_Picture               = context.getString(R.string.Text_Send_Group_Picture);
		Text_Please_Select_A_Number           = context.getString(R.string.Text_Please_Select_A_Number);
		Text_Sent                             = context.getString(R.string.Text_Sent);
		Text_Received                         = context.getString(R.string.Text_Received);
		Text_Sent_Received                    = context.getString(R.string.Text_Sent_Received);
		Text_Status_Sent                      = context.getString(R.string.Text_Status_Sent);
		Text_Delivered                        = context.getString(R.string.Text_Delivered);
		Text_Recalled                         = context.getString(R.string.Text_Recalled);
		Text_Read                             = context.getString(R.string.Text_Read);
		Text_Seen                             = context.getString(R.string.Text_Seen);
		Text_Typing                           = context.getString(R.string.Text_Typing);
		Text_Send_Invite_To                   = context.getString(R.string.Text_Send_Invite_To);
		Error_Insufficient_Credit             = context.getString(R.string.Error_Insufficient_Credit);
		Error_Insufficient_Credit_Expired     = context.getString(R.string.Error_Insufficient_Credit_Expired);
		// Stored as plain resource text. The app-name replacement applied to Text_Invalid_Number
		// is not applied here.
		Error_Invalid_Number                  = context.getString(R.string.Error_Invalid_Number);
		// The id Error_WrongVersion differs from Error_Wrong_Version only by an underscore, and
		// the two ids name separate resources, so they are easy to confuse when editing.
		Error_WrongVersion                    = context.getString(R.string.Error_WrongVersion);
		Text_Profile_Picture                  = context.getString(R.string.Text_Profile_Picture);
		Text_Friendly_Name               	  = context.getString(R.string.Text_Friendly_Name);

		// Loading continues with the profile, top-up and recording texts. None of these
		// assignments reads an earlier field, so their order has no effect.
		Text_Share_Online_Status              = context.getString(R.string.Text_Share_Online_Status);
		Text_Top_Up                           = context.getString(R.string.Text_Top_Up);
		Text_Subject                          = context.getString(R.string.Text_Subject);
		Text_Units             		          = context.getString(R.string.Text_Units);
		Text_Enter_A_Value                    = context.getString(R.string.Text_Enter_A_Value);
		Text_Record_New_Greeting              = context.getString(R.string.Text_Record_New_Greeting);
		Text_Record_New_Color_Ring            = context.getString(R.string.Text_Record_New_Color_Ring);
		// Text_Record is assigned before Text_Record_Greeting, the reverse of their declaration
		// order. Neither reads the other, so nothing depends on this order.
		Text_Record 		    		      = context.getString(R.string.Text_Record);
		Text_Record_Greeting     		      = context.getString(R.string.Text_Record_Greeting);
		Text_Stop_Recording                   = context.getString(R.string.Text_Stop_Recording);
		Text_Recording                        = context.getString(R.string.Text_Recording);
		Text_Uploading			              = context.getString(R.string.Text_Uploading);
		Text_OK			                      = context.getString(R.string.Text_OK);
		Text_Upload                           = context.getString(R.string.Text_Upload);
		Text_Please_Confirm                   = context.getString(R.string.Text_Please_Confirm);
		Text_VoicemailBox                     = context.getString(R.string.Text_VoicemailBox);
		// getString is called with only the id, here and for every other string field, so any
		// format specifiers in the resource text are stored unfilled and left to whoever reads the
		// field.
		Text_Allowed_File_Formats_Custom_Progress = context.getString(R.string.Text_Allowed_File_Formats_Custom_Progress);
		Text_Change_Friendly_Name             = context.getString(R.string.Text_Change_Friendly_Name);
		Text_Saving                           = context.getString(R.string.Text_Saving);
		Text_Recorded                         = context.getString(R.string.Text_Recorded);
		Error_Wrong_File_Format               = context.getString(R.string.Error_Wrong_File_Format);
		Text_Screenshot_Taken                 = context.getString(R.string.Text_Screenshot_Taken);	
		Text_CustomProgressMedia              = context.getString(R.string.Text_CustomProgressMedia);
		
		// The only lookup not done through getString. It calls getResources().getColor with no
		// theme argument, so the value comes from the color resource alone. It sits among the
		// string loads, and because nothing in this class reads it, moving it would change only
		// which fields are already set if a lookup throws.
		Color_Notification_Orange             = context.getResources().getColor(R.color.Color_Notification_Orange);
		// The sticker strings are loaded last, the default first and then 1 to 18 in order, so an
		// exception in any earlier lookup leaves all of them at their previous values.
		Text_Default_Sticker				  = context.getString(R.string.Text_Default_Sticker);
		Text_Default_Sticker_1				  = context.getString(R.string.Text_Default_Sticker_1);
		Text_Default_Sticker_2				  = context.getString(R.string.Text_Default_Sticker_2);
		Text_Default_Sticker_3				  = context.getString(R.string.Text_Default_Sticker_3);
		Text_Default_Sticker_4				  = context.getString(R.string.Text_Default_Sticker_4);
		Text_Default_Sticker_5				  = context.getString(R.string.Text_Default_Sticker_5);
		Text_Default_Sticker_6				  = context.getString(R.string.Text_Default_Sticker_6);
		Text_Default_Sticker_7				  = context.getString(R.string.Text_Default_Sticker_7);
		Text_Default_Sticker_8				  = context.getString(R.string.Text_Default_Sticker_8);
		Text_Default_Sticker_9				  = context.getString(R.string.Text_Default_Sticker_9);
		Text_Default_Sticker_10				  = context.getString(R.string.Text_Default_Sticker_10);
		Text_Default_Sticker_11				  = context.getString(R.string.Text_Default_Sticker_11);
		Text_Default_Sticker_12				  = context.getString(R.string.Text_Default_Sticker_12);
		Text_Default_Sticker_13				  = context.getString(R.string.Text_Default_Sticker_13);
		Text_Default_Sticker_14				  = context.getString(R.string.Text_Default_Sticker_14);
		Text_Default_Sticker_15				  = context.getString(R.string.Text_Default_Sticker_15);
		Text_Default_Sticker_16				  = context.getString(R.string.Text_Default_Sticker_16);
		Text_Default_Sticker_17				  = context.getString(R.string.Text_Default_Sticker_17);
		// Final assignment. When the constructor returns normally, this run has written every
		// declared field.
		Text_Default_Sticker_18				  = context.getString(R.string.Text_Default_Sticker_18);
	}
}
