/*
 * Drives the account settings screen of the calling app. onCreateView inflates the layout, stores
 * its views in static fields and wires the click handlers. onResume triggers re-registration and
 * refreshes status and echo settings. onPause writes the echo settings back, unbinds the call
 * service and flags profile metadata for sending if anything changed. Profile picture and custom
 * progress media are chosen through system pickers whose results come back in onActivityResult,
 * keyed by request code, while static entry points such as UpdateScreen refresh the screen from
 * elsewhere once onCreateView has set the views and the instance field.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.BulkContactCheckerTask2;
import com.peltadex.android.horizoncalllibrary.asynctask.RegistrationThread_v2;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogEntrySetFriendlyName;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogError;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogMp3RecordCancel;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogRecordGreeting;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.network_v2.DbAdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.protocol.NodeUserInfo;
import com.peltadex.android.horizoncalllibrary.protocol_v2.DbAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RegistrationContext;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Most view references and loaded strings are static and reassigned on every onCreateView, so the
 * static refresh methods always act on the most recently created view hierarchy, and instance
 * points at that same fragment.
 */
public class SettingsFragment extends Fragment implements OnItemSelectedListener
{
    protected static String AccountPage;
    protected static int colourNewGiftHighlight;
    protected static int colourRegisteredGreen;
    protected static int colourRegisteredOrange;
    protected static int colourRegisteredRed;
    protected static int colourSettingsRow;
    /**
     * Both echo fields are filled from preferences by LoadSettings on resume and parsed back by
     * SaveSettings on pause.
     */
    protected static EditText editTextEchoDelayBufferSize;
    protected static EditText editTextEchoTailLength;

    /**
     * These fallbacks are written by SaveSettings when the matching echo field holds text that is
     * not an integer; a value of zero or below is ignored instead and leaves the stored preference
     * unchanged.
     */
    public static final int DefaultEchoDelayBufferSize = 24;
    public static final int DefaultEchoTailLength = 800;
    protected static String Error_Login;
    /**
     * Passed to Session.LoadProfilePhoto in onCreateView to load the user's own stored picture.
     */
    public static final int MY_PROFILE_PICTURE = -200;
    protected static String LinkPageDisplay;
    protected static String LinkPageUrl;
    private static final String logTag = SettingsFragment.class.getName();
    protected static final int LOCATION_SETTINGS_REQUEST = 12301;
    /**
     * Request codes handed to startActivityForResult; onActivityResult compares against them to
     * tell which picker returned.
     */
    protected static final int GET_PROFILE_PICTURE = 12302;
    protected static final int GET_CUSTOM_PROGRESS_MEDIA = 12303;
    protected static String Text_App_Number;
    protected static String Text_Country_Area_Code;
    protected static String Text_Country_Code;
    protected static String Text_Name_Too_Short;
    /**
     * File name of the recorded progress media inside the user voicemail inbox directory;
     * switching the toggle off deletes this file, and customProgressMediaPathDisplay shows a
     * recorded label in place of this name.
     */
    public static final String PROGRESS_MEDIA_SPX = "progress_media.spx";

    /**
     * Replaced with the bound service instance in onServiceConnected and set to null if the
     * connection drops.
     */
    protected static CallManager callManagerService = new CallManager();
    /**
     * Caller IDs shown in the spinner; rebuilt by LoadStatus and read by position by
     * CallerIDAdapter and both item-selected handlers, so its order must match the spinner
     * positions.
     */
    protected static List<String> callerIDList = new ArrayList<String>();
    /**
     * Set in onCreateView; LoadStatus needs it to construct the inner CallerIDAdapter, and the
     * progress media dialog receives it as its owner.
     */
    protected static SettingsFragment instance;
    protected static TextView textViewCustomProgressMedia;
    protected static TextView textViewChosenCustomProgressMedia;
    protected static TextView textViewNewMessages;
    protected static TextView textViewCreditBalance;
    protected static TextView textViewGiftBalance;
    protected static ToggleButton toggleButtonShowSponsors;
    protected static ToggleButton toggleButtonCustomProgressMedia;
    protected static ToggleButton toggleButtonVoicemailBox;

    protected static RelativeLayout tableRowVoicemailBox;
    protected static RelativeLayout tableRowCustomProgressMedia;
    protected static RelativeLayout tableRowMe;
    protected static RelativeLayout tableRowTopUp;
    protected static RelativeLayout tableRowRentNumber;
    protected static RelativeLayout tableRowRates;
    protected static RelativeLayout tableRowInvite;
    protected static RelativeLayout tableRowSettings;
    protected static RelativeLayout tableRowShare;
    protected static RelativeLayout tableRowGiftCentre;
    protected static RelativeLayout relativeLayoutCredit;
    protected static RelativeLayout relativeLayoutGiftCentre;
    protected static ImageView imageViewNewGift;
    protected static TextView textViewShare;
    protected static LinearLayout linearLayoutDivider;
    protected static LinearLayout linearLayoutDividerGiftCentre;
    protected static TextView editTextServerIP;
    protected static TextView textViewLink;
    protected static TextView textViewUserExtension;
    protected static TextView textViewUserStatus;
    protected static TextView textViewCountryCodeLabel;
    protected static TextView textViewUserExtensionLabel;
    protected static TextView textViewVersion;
    protected static TextView textViewFriendlyName;
    protected static TextView textViewDisplayFriendlyName;
    protected static String version;
    protected static Spinner spinnerCallerIDs;
    protected static RelativeLayout relativeLayoutOptions;
    protected RelativeLayout relativeLayoutProfilePicture;
    protected static RelativeLayout relativeLayoutFriendlyName;
    protected static RelativeLayout relativeLayoutRecordVoicemail;
    protected static RelativeLayout relativeLayoutListenToVoicemail;
    protected static RelativeLayout relativeLayoutRecordRingBackTune;
    protected static RelativeLayout relativeLayoutListenToRingBackTune;
    protected static TextView textViewVoicemailBox;
    protected static TextView textViewListenToVoicemail;
    protected static TextView textViewListenToRingBackTune;


    /**
     * Guards bindService and unbindService so the connection is bound at most once and is never
     * unbound while not bound, since unbinding a connection that is not bound throws.
     */
    protected boolean isBound;

    protected ImageView imageViewProfilePicture;
    protected ImageView imageViewProfilePictureBackground;

    /**
     * Collects which profile fields changed since the last pause; created in onCreateView, filled
     * by the friendly-name dialog and the picture picker, and cleared in onPause after deciding
     * whether metadata must be sent.
     */
    private EnumSet<ProfileInfo> changedProfileInfo;

    /**
     * Bound to the main looper so ShowToast can be called from any thread.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected int showMessageDuration = 2000;

    /**
     * Friendly-name entry dialog that, on confirm, checks the entered name and pushes it into both
     * name views, the preferences and the changed-profile set.
     */
    protected class SettingsAlertDialogEntrySetFriendlyName extends AlertDialogEntrySetFriendlyName
    {
        private final Activity dialogActivity;

        public SettingsAlertDialogEntrySetFriendlyName(Activity activity,
                String title, String message)
        {
            super(activity, title, message);
            dialogActivity = activity;
        }

        @Override
        public void Confirm()
        {
            HideKeyboard();
            super.Confirm();
            // Reads the inherited friendlyName after the base Confirm has run. A null or empty
            // name does nothing, a one-character name such as "A" only shows the too-short toast,
            // and a name of two or more characters such as "Al" is shown in both name views, saved
            // to preferences and recorded as a changed profile field.
            if (Strings.isNotNullAndNotEmpty(friendlyName))
            {
                if (friendlyName.length() < 2)
                {
                    ShowToast(Text_Name_Too_Short);
                }
                else
                {
                    textViewFriendlyName.setText(String.valueOf(friendlyName));
                    textViewDisplayFriendlyName.setText(friendlyName);
                    Preferences.setString(Preference.FriendlyName, friendlyName);
                    if (!changedProfileInfo.contains(ProfileInfo.FriendlyName))
                        changedProfileInfo.add(ProfileInfo.FriendlyName);
                }
            }
        }

        /**
         * Uses the activity passed to the constructor and the entry field's window token to close
         * the soft keyboard.
         */
        protected void HideKeyboard()
        {
            InputMethodManager inputManager = (InputMethodManager) dialogActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(editTextValue.getWindowToken(),
                    0);
        }

    }

    /**
     * Handles results from the two pickers, and ignores any other request code. For either picker
     * the file path is resolved in up to three steps, each later non-null answer overriding the
     * earlier one: the raw URI path, then Convert.GetFilePathFromURI, then on KitKat or later
     * Session.GetKitKatPathFromURI.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent dataIntent)
    {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        if (requestCode == GET_CUSTOM_PROGRESS_MEDIA)
        {
            // With no returned intent, the else branch below switches the progress media toggle
            // that opened the picker back off.
            if (dataIntent != null)
            {
                final Uri selectedMp3Uri = dataIntent.getData();
                String selectedMp3Path = selectedMp3Uri.getPath();
                String mp3Path = Convert.GetFilePathFromURI(getActivity(), selectedMp3Uri);
                if (mp3Path != null)
                    selectedMp3Path = mp3Path;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    String kitKatMp3Path = Session.GetKitKatPathFromURI(getActivity(), selectedMp3Uri);
                    if (kitKatMp3Path != null)
                        selectedMp3Path = kitKatMp3Path;

                }
                final File selectedMp3 = new File(selectedMp3Path);
                // A resolved path that is not an existing file is ignored, and the toggle keeps
                // its checked state.
                if (selectedMp3.exists())
                {
                    // Only names ending in lower-case .mp3 or .spx are accepted; a name such as
                    // track.MP3 fails this check, unchecks the toggle and shows the wrong-format
                    // error.
                    if (selectedMp3.getAbsolutePath().endsWith(".mp3") || selectedMp3.getAbsolutePath().endsWith(".spx"))
                    {
                        // The full path is stored in preferences, while the label shows only the
                        // shortened form from customProgressMediaPathDisplay.
                        Preferences.setString(Preference.ChosenCustomProgressMedia, selectedMp3Path);
                        textViewChosenCustomProgressMedia.setText(customProgressMediaPathDisplay(selectedMp3Path));
                    }
                    else
                    {
                        toggleButtonCustomProgressMedia.setChecked(false);
                        final AlertDialogError wrongFormat = new AlertDialogError(
                              getActivity(),
                              AppStrings.Error_Wrong_File_Format,
                              AppStrings.Text_Allowed_File_Formats_Custom_Progress);
                        wrongFormat.Show();
                    }
                }

            }
            else
            {
                    toggleButtonCustomProgressMedia.setChecked(false);
            }
        }
        else if (requestCode == GET_PROFILE_PICTURE)
        {
            if (dataIntent != null)
            {
                final Uri selectedImageUri = dataIntent.getData();
                String selectedImagePath = selectedImageUri.getPath();
                String filePath = Convert.GetFilePathFromURI(getActivity(), selectedImageUri);
                if (filePath != null)
                    selectedImagePath = filePath;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    String kitKatImagePath = Session.GetKitKatPathFromURI(getActivity(), selectedImageUri);
                    if (kitKatImagePath != null)
                        selectedImagePath = kitKatImagePath;

                }
                final File profilePic = new File(selectedImagePath);
                // The file size is checked against available memory before decoding; a picture
                // that does not fit only shows the maximum-size error and changes nothing.
                boolean sendPictureOk = MessagesActivity
                        .CheckArrayFitsInMemory(profilePic.length());
                if (!sendPictureOk)
                {
                    MainActivity.ShowMessageError(this,
                            AppStrings.Error_Exceeded_Max_Upload_File_Size);
                }
                else
                {
                    Bitmap sendPictureBig = null;
                    // Decodes the picture through DecodeBitmap with 200 as its second argument;
                    // that bitmap feeds the rotation, the saved PNG and the displayed views below.
                    sendPictureBig = V2_DataMessageUploader
                            .DecodeBitmap(selectedImagePath, 200);

                    // The last path segment serves as the MediaStore display name when looking up
                    // orientation; for /sdcard/DCIM/img1.jpg this is img1.jpg.
                    String[] pathParts = selectedImagePath.split("/");
                    String filename = pathParts[pathParts.length - 1];
                    sendPictureBig = CorrectRotatedBitmap(sendPictureBig,
                            filename);

                    // Any previous profile_picture.png is deleted before the new bytes are
                    // written, so a failed write leaves no old picture behind.
                    String imageFileName = "profile_picture.png";
                    File currentFile = new File(FileSystem.GetUserImagesDir(),
                            imageFileName);
                    if (currentFile.exists())
                        currentFile.delete();
                    // Encodes as PNG at quality 100. Any failure while encoding or writing is
                    // swallowed, and the views below are still updated.
                    try
                    {
                        ByteArrayOutputStream bytesMap = new ByteArrayOutputStream();
                        sendPictureBig.compress(Bitmap.CompressFormat.PNG, 100,
                                bytesMap);
                        byte[] bitmapData = bytesMap.toByteArray();
                        FileSystem.WriteBytesToFile(
                                FileSystem.GetUserImagesDir(), imageFileName,
                                bitmapData);
                    }
                    catch (Exception e)
                    {
                    }

                    // The rounded bitmap fills the picture view and a blurred copy of it fills the
                    // background view, the same pair onCreateView shows for a stored picture.
                    Bitmap sendPictureRoundedBig = Session
                            .createRoundedBitmap(sendPictureBig);
                    imageViewProfilePicture.setImageBitmap(sendPictureRoundedBig);
                    imageViewProfilePictureBackground
                            .setImageBitmap(Session.BlurRenderScript(
                                    getActivity(), sendPictureRoundedBig));

                    // Add "Profile Picture" to the changed profile info set
                    if (!changedProfileInfo.contains(ProfileInfo.ProfilePicture))
                        changedProfileInfo.add(ProfileInfo.ProfilePicture);
                }
            }
        }
    }

    protected Button buttonFindUsers;
    protected Button buttonSync;

    protected ToggleButton toggleButtonOptions;

    /**
     * Hides the top-up, gift, voicemail and ring-back rows only when the app runs in SMS-only
     * mode; it is called on every resume after LoadStatus and LoadSettings.
     */
    protected void HideSMSOnlyFeatures()
    {
        if (Session.isSMSOnlyApp)
        {
            relativeLayoutGiftCentre.setVisibility(View.GONE);
            tableRowTopUp.setVisibility(View.GONE);
            linearLayoutDividerGiftCentre.setVisibility(View.GONE);
            tableRowGiftCentre.setVisibility(View.GONE);
            linearLayoutDivider.setVisibility(View.GONE);
            relativeLayoutRecordVoicemail.setVisibility(View.GONE);
            relativeLayoutListenToVoicemail.setVisibility(View.GONE);
            relativeLayoutRecordRingBackTune.setVisibility(View.GONE);
            relativeLayoutListenToRingBackTune.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the settings layout, binds each view to its field, applies feature flags and wires
     * the handlers. All of this runs in one try block, so an exception is logged and the view is
     * returned with whatever was wired up to that point.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.settings, container, false);
        try
        {
            // A fresh set for each created view, so changes are tracked from this view's creation
            // until the next pause.
            changedProfileInfo = EnumSet.noneOf(ProfileInfo.class);

            // Must be set before LoadDetails at the end, since the status refresh reaches the
            // caller ID adapter through this field.
            instance = this;

            tableRowMe = (RelativeLayout) view.findViewById(R.id.tableRowMe);
            tableRowVoicemailBox = (RelativeLayout) view.findViewById(R.id.tableRowVoicemailBox);
            tableRowCustomProgressMedia = (RelativeLayout) view.findViewById(R.id.tableRowCustomProgressMedia);
            tableRowTopUp = (RelativeLayout) view
                    .findViewById(R.id.tableRowTopUp);

            // Rows for features that the stored preferences do not allow are hidden from the
            // start.
            final boolean voicemailBoxFeatureAllowed = Preferences.getBoolean(Preference.AllowVoicemailBoxFeature);
            if (!voicemailBoxFeatureAllowed)
                tableRowVoicemailBox.setVisibility(View.GONE);

            final boolean customProgressMediaAllowed = Preferences.getBoolean(Preference.AllowCustomProgressMedia);
            if (!customProgressMediaAllowed)
                tableRowCustomProgressMedia.setVisibility(View.GONE);

            tableRowRentNumber = (RelativeLayout) view
                    .findViewById(R.id.tableRowRentNumber);
            tableRowRates = (RelativeLayout) view
                    .findViewById(R.id.tableRowRates);
            tableRowInvite = (RelativeLayout) view
                    .findViewById(R.id.tableRowInvite);
            tableRowSettings = (RelativeLayout) view
                    .findViewById(R.id.tableRowSettings);
            tableRowShare = (RelativeLayout) view
                    .findViewById(R.id.tableRowShare);
            tableRowGiftCentre = (RelativeLayout) view
                    .findViewById(R.id.tableRowGiftCentre);
            textViewShare = (TextView) view.findViewById(R.id.textViewShare);
            linearLayoutDividerGiftCentre = (LinearLayout) view
                    .findViewById(R.id.linearLayoutDividerGiftCentre);
            relativeLayoutCredit = (RelativeLayout) view
                    .findViewById(R.id.relativeLayoutCredit);
            relativeLayoutGiftCentre = (RelativeLayout) view
                    .findViewById(R.id.relativeLayoutGiftCentre);
            toggleButtonOptions = (ToggleButton) view
                    .findViewById(R.id.toggleButtonOptions);
            relativeLayoutOptions = (RelativeLayout) view
                    .findViewById(R.id.relativeLayoutOptions);
            relativeLayoutFriendlyName = (RelativeLayout) view
                    .findViewById(R.id.relativeLayoutFriendlyName);
            relativeLayoutRecordVoicemail = (RelativeLayout) view
                    .findViewById(R.id.relativeLayoutRecordVoicemail);
            relativeLayoutListenToVoicemail = (RelativeLayout) view
                    .findViewById(R.id.relativeLayoutListenToVoicemail);
            relativeLayoutRecordRingBackTune = (RelativeLayout) view
                    .findViewById(R.id.relativeLayoutRecordRingBackTune);
            relativeLayoutListenToRingBackTune = (RelativeLayout) view
                    .findViewById(R.id.relativeLayoutListenToRingBackTune);
            linearLayoutDivider = (LinearLayout) view
                    .findViewById(R.id.linearLayoutDivider);
            textViewDisplayFriendlyName = (TextView) view
                    .findViewById(R.id.textViewDisplayFriendlyName);
            textViewFriendlyName = (TextView) view
                    .findViewById(R.id.textViewFriendlyName);
            textViewVoicemailBox = (TextView) view
                    .findViewById(R.id.textViewVoicemailBox);
            textViewListenToVoicemail = (TextView) view
                    .findViewById(R.id.textViewListenToVoicemail);
            textViewCustomProgressMedia = (TextView) view
                    .findViewById(R.id.textViewCustomProgressMedia);
            textViewListenToRingBackTune = (TextView) view
                    .findViewById(R.id.textViewListenToRingBackTune);
            textViewListenToRingBackTune = (TextView) view
                    .findViewById(R.id.textViewListenToRingBackTune);
            textViewListenToVoicemail = (TextView) view
                    .findViewById(R.id.textViewListenToVoicemail);

            // The options toggle swaps the options panel with the profile picture area. The
            // panel's own empty click handler consumes taps on it so they are not handled by views
            // behind it.
            toggleButtonOptions.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    ToggleShowOptions();
                }

            });

            relativeLayoutOptions.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Do nothing
                }

            });

            relativeLayoutFriendlyName.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    GetFriendlyName(v);
                }

            });

            // Tapping a record row acts as if the related toggle were tapped, so the toggle
            // handlers further down hold the actual logic.
            relativeLayoutRecordVoicemail.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    toggleButtonVoicemailBox.callOnClick();
                }

            });

            relativeLayoutListenToVoicemail
                    .setOnClickListener(new OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            PlayVoicemail();
                        }

                    });

            relativeLayoutRecordRingBackTune
                    .setOnClickListener(new OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            toggleButtonCustomProgressMedia.callOnClick();
                        }

                    });

            relativeLayoutListenToRingBackTune
                    .setOnClickListener(new OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            PlayRingBackTune();
                        }

                    });

            relativeLayoutProfilePicture = (RelativeLayout) view
                    .findViewById(R.id.relativeLayoutProfilePicture);
            imageViewProfilePicture = (ImageView) view
                    .findViewById(R.id.imageViewProfilePicture);
            imageViewProfilePictureBackground = (ImageView) view
                    .findViewById(R.id.imageViewProfilePictureBackground);

            // Get the friendly name from preferences
            textViewFriendlyName = (TextView) view
                    .findViewById(R.id.textViewFriendlyName);
            // A missing or empty stored name shows the change-name prompt in the editable name
            // view, while the display view shows the stored value as is.
            String friendlyName = Preferences.getString(Preference.FriendlyName);
            textViewFriendlyName
                    .setText((Strings.isNotNullAndNotEmpty(friendlyName)) ? friendlyName
                            : AppStrings.Text_Change_Friendly_Name);
            textViewDisplayFriendlyName.setText(friendlyName);
            imageViewProfilePicture.setOnClickListener(new OnClickListener()
            {

                @SuppressLint("NewApi")
                @Override
                public void onClick(View v)
                {
                    GetProfilePicture(v);
                }

            });

            // If a stored picture exists, it fills the picture view and a blurred copy fills the
            // background; otherwise the layout's default images stay.
            Bitmap myProfilePicture = Session.LoadProfilePhoto(getActivity(),
                    MY_PROFILE_PICTURE);
            if (myProfilePicture != null)
            {
                imageViewProfilePicture.setImageBitmap(myProfilePicture);
                imageViewProfilePictureBackground
                        .setImageBitmap(Session.BlurRenderScript(getActivity(),
                                myProfilePicture));
            }

            // Accounts that are not prepaid get no top-up or gift centre rows.
            boolean isPrepaid = ServerHub.userInfo.isPrepaid;
            if (!isPrepaid)
            {
                tableRowTopUp.setVisibility(View.GONE);
                tableRowGiftCentre.setVisibility(View.GONE);
            }

            String shareText = textViewShare.getText().toString();
            // The share label from the layout has the app name substituted by
            // Session.ReplaceAppName.
            textViewShare.setText(Session.ReplaceAppName(shareText));

            tableRowMe.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Uses the static instance rather than the enclosing fragment to find the
                    // activity.
                    MainActivity
                            .ShowMyAccount(SettingsFragment.instance.getActivity());
                }
            });

            tableRowTopUp.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    CreditTopUp(view);
                }

            });

            tableRowRentNumber.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    ShowRentNumberPage();
                }

            });

            tableRowRates.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    ShowRatesPage();
                }

            });

            tableRowInvite.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    ShowInvitePage();

                }

            });

            tableRowSettings.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    ShowMore(view);
                }

            });

            tableRowShare.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    ShowSharePage();
                }

            });

            tableRowGiftCentre.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    ShowSponsors();
                }
            });

            relativeLayoutCredit.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    CreditTopUp(view);
                }

            });

            relativeLayoutGiftCentre.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Do nothing
                }

            });

            buttonSync = (Button) view.findViewById(R.id.buttonSync);
            textViewCountryCodeLabel = (TextView) view
                    .findViewById(R.id.textViewCountryCodeLabel);
            editTextServerIP = (TextView) view
                    .findViewById(R.id.editTextServerIp);
            editTextEchoTailLength = (EditText) view
                    .findViewById(R.id.editTextEchoTailLength);
            editTextEchoDelayBufferSize = (EditText) view
                    .findViewById(R.id.editTextEchoDelayBufferSize);
            textViewUserExtension = (TextView) view
                    .findViewById(R.id.textViewUserExtension);
            textViewUserStatus = (TextView) view
                    .findViewById(R.id.textViewUserStatus);
            spinnerCallerIDs = (Spinner) view
                    .findViewById(R.id.spinnerCallerIDs);
            textViewNewMessages = (TextView) view
                    .findViewById(R.id.textViewNewMessages);
            textViewCreditBalance = (TextView) view
                    .findViewById(R.id.textViewCreditBalance);
            textViewGiftBalance = (TextView) view
                    .findViewById(R.id.textViewGiftBalance);
            imageViewNewGift = (ImageView) view
                    .findViewById(R.id.imageViewNewGift);

            // Colours and strings are read from resources into static fields so that the static
            // status methods can use them without a context.
            Resources resources = getResources();

            colourRegisteredGreen = resources
                    .getColor(R.color.RegisteredGreen);
            colourRegisteredOrange = resources
                    .getColor(R.color.RegisteredOrange);
            colourRegisteredRed = resources.getColor(R.color.RegisteredRed);
            colourSettingsRow = resources.getColor(R.color.SettingsRow);
            colourNewGiftHighlight = resources
                    .getColor(R.color.NewGiftHighlight);

            LinkPageDisplay = resources
                    .getString(R.string.link_page_display);
            LinkPageUrl = resources.getString(R.string.link_page_url);
            AccountPage = resources.getString(R.string.account_page);
            Text_Country_Code = resources.getString(R.string.Text_Country_Code);
            Text_Country_Area_Code = resources
                    .getString(R.string.Text_Country_Area_Code);
            Error_Login = getString(R.string.Error_Login);
            Text_Name_Too_Short = resources
                    .getString(R.string.Text_Name_Too_Short);

            buttonSync.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Forces a fresh registration: the refresh-completed flag is cleared and the
                    // context is set to Sync before re-registration is triggered, so both are in
                    // place when the registration runs.
                    Preferences.setBoolean(Preference.RegisterRefreshCompleted, false);
                    RegistrationThread_v2.setRegistrationContext(RegistrationContext.Sync);
                    MainActivity.triggerReregistration();
                }
            });

            buttonFindUsers = (Button) view.findViewById(R.id.buttonFindUsers);
            buttonFindUsers.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Runs the bulk contact check on the main activity with true for both flags.
                    BulkContactCheckerTask2 bulkChecker = new BulkContactCheckerTask2(
                            MainActivity.instance, true, true);
                    bulkChecker.Execute();
                }

            });

            // The server address view is display only.
            editTextServerIP.setEnabled(false);

            textViewVersion = (TextView) view.findViewById(R.id.textViewVersion);

            Text_App_Number = resources
                    .getString(R.string.Text_App_Number);
            // The app-number label passes through ReplaceAppName before it is shown.
            Text_App_Number = Session.ReplaceAppName(Text_App_Number);

            textViewLink = (TextView) view.findViewById(R.id.textViewLink);
            textViewUserExtensionLabel = (TextView) view
                    .findViewById(R.id.textViewUserExtensionLabel);
            textViewUserExtensionLabel.setText(Text_App_Number);
            textViewLink.setText(LinkPageDisplay);

            textViewLink.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    OpenBrowser(LinkPageUrl);
                }

            });

            toggleButtonShowSponsors = (ToggleButton) view.findViewById(R.id.toggleButtonShowSponsors);
            toggleButtonShowSponsors.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Flips the stored preference rather than reading the toggle state, so the two
                    // agree only because LoadSettings set the toggle from the preference.
                    boolean currentSetting = Preferences.getBoolean(Preference.ShowSponsorOffers);
                    Preferences.setBoolean(Preference.ShowSponsorOffers, !currentSetting);
                }
            });

            textViewChosenCustomProgressMedia = (TextView) view.findViewById(R.id.textViewChosenCustomProgressMedia);

            toggleButtonCustomProgressMedia = (ToggleButton) view
                    .findViewById(R.id.toggleButtonCustomProgressMedia);
            toggleButtonCustomProgressMedia
                    .setOnClickListener(new OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            // The checked state read here is the state after the tap. Switching on
                            // only opens the record-or-cancel dialog with this fragment as owner.
                            // Switching off deletes the recorded progress media file if present,
                            // and clears the stored choice and its label.
                            final boolean customProgressMediaEnabled = toggleButtonCustomProgressMedia.isChecked();
                            final String customProgressMediaSpeex = FileSystem.GetUserVoicemailInboxDir() + "/" + PROGRESS_MEDIA_SPX;
                            final String progressMediaMp3Path = FileSystem.GetUserVoicemailInboxDir() + "/progress_media.mp3";

                            if (customProgressMediaEnabled)
                            {
                                final AlertDialogMp3RecordCancel dialog = new AlertDialogMp3RecordCancel(
                                        instance,
                                        AppStrings.Text_CustomProgressMedia,
                                        AppStrings.Text_Record_New_Color_Ring);
                                dialog.Show();
                            }
                            else
                            {
                                final File spxFile = new File(customProgressMediaSpeex);
                                if (spxFile.exists())
                                    spxFile.delete();
                                Preferences.setString(Preference.ChosenCustomProgressMedia, "");
                                textViewChosenCustomProgressMedia.setText("");
                            }

                        }

                    });
            // Restores the toggle from the stored choice. A stored path whose file still exists
            // checks the toggle and shows its short name; a missing file or an empty preference
            // clears the preference and unchecks the toggle.
            final String chosenCustomProgressMedia = Preferences.getString(Preference.ChosenCustomProgressMedia);
            if (Strings.isNotNullAndNotEmpty(chosenCustomProgressMedia))
            {
                final File chosenCustomProgressMediaFile = new File(chosenCustomProgressMedia);
                if (!chosenCustomProgressMediaFile.exists())
                {
                    textViewChosenCustomProgressMedia.setText("");
                    Preferences.setString(Preference.ChosenCustomProgressMedia, "");
                    toggleButtonCustomProgressMedia.setChecked(false);
                }
                else
                {
                    textViewChosenCustomProgressMedia.setText(customProgressMediaPathDisplay(chosenCustomProgressMedia));
                    toggleButtonCustomProgressMedia.setChecked(true);
                }
            }
            else
            {
                textViewChosenCustomProgressMedia.setText("");
                Preferences.setString(Preference.ChosenCustomProgressMedia, "");
                toggleButtonCustomProgressMedia.setChecked(false);
            }

            toggleButtonVoicemailBox = (ToggleButton) view
                    .findViewById(R.id.toggleButtonVoicemailBox);
            toggleButtonVoicemailBox
                    .setOnClickListener(new OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            // The voicemail box preference is flipped first, and the server toggle
                            // request then runs on a single-thread executor while this click
                            // handler waits on the main thread. If the server gives no response or
                            // an Error status, the callable flips the preference back, so the
                            // toggle set below returns to its old state.
                            final boolean currentSetting = Preferences.getBoolean(Preference.VoicemailBoxFeatureEnabled);
                            Preferences.setBoolean(Preference.VoicemailBoxFeatureEnabled, !currentSetting);

                            final ExecutorService es = Executors.newSingleThreadScheduledExecutor();
                            final Future<NodeStatus> future = es.submit(new Callable<NodeStatus>()
                            {
                                @Override
                                public NodeStatus call() throws Exception
                                {
                                    final DbAdminNodeRequest enableVoicemailBoxRequest = new DbAdminNodeRequest(DbAdminSubInstruction.ToggleVoicemailBoxEnabled);
                                    enableVoicemailBoxRequest.SendRequest();

                                    NodeStatus status = null;
                                    if (enableVoicemailBoxRequest.getNodeResponse() == null
                                            || enableVoicemailBoxRequest.getNodeResponse().getStatus() == NodeStatus.Error)
                                    {
                                        final boolean currentSetting = Preferences.getBoolean(Preference.VoicemailBoxFeatureEnabled);
                                        Preferences.setBoolean(Preference.VoicemailBoxFeatureEnabled, !currentSetting);
                                        status = NodeStatus.Error;
                                    }
                                    else
                                        status = NodeStatus.OK;
                                    return status;
                                }
                            });
                            // shutdown lets the already submitted task finish while accepting no
                            // more, so the executor's thread ends after this one request.
                            es.shutdown();
                            try
                            {
                                // The handler waits up to TCPSocket.ReceiveTimeout milliseconds. A
                                // timeout or a failure lands in the catch block, which only logs,
                                // and the toggle is not refreshed in that case.
                                final NodeStatus result = future.get(TCPSocket.ReceiveTimeout, TimeUnit.MILLISECONDS);
                                if (result != null)
                                {
                                    if (result != NodeStatus.Error)
                                    {
                                        // On success the cached user status becomes 200, which
                                        // SetHumanReadableStatus maps to green with no text.
                                        ServerHub.userInfo.setUserStatus(200);
                                    }
                                    final boolean voicemailBoxEnabled = Preferences.getBoolean(Preference.VoicemailBoxFeatureEnabled);
                                    toggleButtonVoicemailBox.setChecked(voicemailBoxEnabled);
                                    // Enabling the box prompts to record a greeting straight away.
                                    if (voicemailBoxEnabled)
                                    {
                                        final AlertDialogRecordGreeting dialog = new AlertDialogRecordGreeting(
                                                getActivity(),
                                                AppStrings.Text_Record_Greeting,
                                                AppStrings.Text_Record_New_Greeting);
                                        dialog.Show();
                                    }
                                }
                            }
                            catch (final Exception ex)
                            {
                                Session.logMessage(logTag, "Exception enabling voicemail box. ", ex);
                            }

                        }

                    });
            final boolean voicemailBoxEnabled = Preferences.getBoolean(Preference.VoicemailBoxFeatureEnabled);
            toggleButtonVoicemailBox.setChecked(voicemailBoxEnabled);

            // The version name is cached statically and shown by LoadStatus.
            version = this.getActivity().getPackageManager()
                    .getPackageInfo(this.getActivity().getPackageName(), 0).versionName;
            // Queues the first status refresh through UpdateScreen and the throttling handler.
            LoadDetails();

        }
        catch (Exception ex)
        {
            Session.logMessage(logTag, "Error creating SettingsFragment", ex);
        }
        return view;

    }

    protected void PlayVoicemail()
    {
    }

    protected void PlayRingBackTune()
    {
    }

    protected void ToggleShowOptions()
    {
        // The visibility of the options panel decides the direction. Only GONE counts as hidden,
        // so a panel in any other state is hidden by this call.
        if (relativeLayoutOptions.getVisibility() == View.GONE)
            ShowOptions();
        else
            HideOptions();
    }

    protected void ShowOptions()
    {
        relativeLayoutOptions.setVisibility(View.VISIBLE);
        relativeLayoutProfilePicture.setVisibility(View.GONE);
    }

    protected void HideOptions()
    {
        relativeLayoutOptions.setVisibility(View.GONE);
        relativeLayoutProfilePicture.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a chooser for any image content, and the pick arrives in onActivityResult under
     * GET_PROFILE_PICTURE; nothing starts if no activity can handle the intent.
     */
    @SuppressLint("NewApi")
    public void GetProfilePicture(View view)
    {
        Intent getProfilePictureIntent = new Intent();
        getProfilePictureIntent.setType("image/*");
        getProfilePictureIntent.setAction(Intent.ACTION_GET_CONTENT);
        if (MainActivity.CanHandleIntent(getProfilePictureIntent))
            startActivityForResult(Intent.createChooser(getProfilePictureIntent,
                    AppStrings.Text_Profile_Picture), GET_PROFILE_PICTURE);
    }

    /**
     * Uses the same picker pattern for audio with MIME type audio/mpeg3; its result is handled
     * under GET_CUSTOM_PROGRESS_MEDIA, which also accepts .spx files.
     */
    @SuppressLint("NewApi")
    public void GetCustomProgressMedia()
    {
        Intent getCustomProgressMediaIntent = new Intent();
        getCustomProgressMediaIntent.setType("audio/mpeg3");
        getCustomProgressMediaIntent.setAction(Intent.ACTION_GET_CONTENT);
        if (CanHandleIntent(getCustomProgressMediaIntent))
            startActivityForResult(Intent.createChooser(getCustomProgressMediaIntent,
                    AppStrings.Text_CustomProgressMedia), GET_CUSTOM_PROGRESS_MEDIA);
    }

    /**
     * Resolves only default-category activities through the main activity's package manager; when
     * none matches, it shows the not-available message and returns false.
     */
    public static boolean CanHandleIntent(Intent intent)
    {
        PackageManager packageManager = MainActivity.instance.getPackageManager();
        int flags = PackageManager.MATCH_DEFAULT_ONLY;
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, flags);
        if (resolveInfo == null)
        {
            MainActivity.ShowMessageWithOk(AppStrings.Error_Not_Available);
            return false;
        }
        return true;
    }

    /**
     * Opens the friendly-name entry dialog with an empty message; checking and saving the name
     * happen in its Confirm.
     */
    @SuppressLint("NewApi")
    public void GetFriendlyName(View view)
    {
        SettingsAlertDialogEntrySetFriendlyName alertDialogEntry = new SettingsAlertDialogEntrySetFriendlyName(
                this.getActivity(), AppStrings.Text_Friendly_Name, "");
        alertDialogEntry.Show();
    }

    /**
     * True only when tracking is allowed in preferences and at least one of the network or GPS
     * location providers is enabled; a missing location service gives false.
     */
    protected boolean IsTrackingEnabled()
    {
        if (Preferences.getBoolean(Preference.TrackingAllowed))
        {
            LocationManager locationManager = (LocationManager) this
                    .getActivity().getSystemService(
                            Context.LOCATION_SERVICE);

            if (locationManager != null)
            {
                boolean NETWORK_PROVIDER_ENABLED = locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // getting GPS status
                boolean GPS_PROVIDER_ENABLED = locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (NETWORK_PROVIDER_ENABLED || GPS_PROVIDER_ENABLED)
                    return true;
            }
        }

        return false;
    }

    @Override
    public void onResume()
    {
        // Each resume binds the call service, clears the refresh flag and sets the registration
        // context to More before triggering re-registration. It then refreshes status and settings
        // views, with HideSMSOnlyFeatures running last.
        super.onResume();

        bindService();

        Preferences.setBoolean(Preference.RegisterRefreshCompleted, false);
        RegistrationThread_v2.setRegistrationContext(RegistrationContext.More);
        MainActivity.triggerReregistration();

        LoadStatus();
        LoadSettings();
        HideSMSOnlyFeatures();
    }

    @Override
    public void onPause()
    {
        try
        {
            // Echo settings are saved before the service is unbound.
            SaveSettings();

            unbindService();
            // If any profile field changed since creation or the last pause, Session is told
            // metadata must be sent, and the set is emptied so the next pause starts clean.
            boolean sendProfileInfo = (changedProfileInfo.size() > 0) ? true : false;
            if (sendProfileInfo)
                Session.markMetaDataNeedsToBeSent();
            changedProfileInfo.clear();
            super.onPause();
        }
        catch (Exception ex)
        {
            Session.logMessage(logTag, "Error Pausing Settings.", ex);
        }
    }

    // Handler that refreshes the chosen custom progress media text on the
    // UI's main thread
    @SuppressLint("HandlerLeak")
    protected static final Handler chosenCustomProgressMediaHandler = new Handler(Looper.getMainLooper())
    {
        // Ignores the message content and re-reads the stored choice, so any message simply
        // refreshes the label.
        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                final String status = (String) msg.obj;
                textViewChosenCustomProgressMedia.setText(customProgressMediaPathDisplay(Preferences.getString(Preference.ChosenCustomProgressMedia)));
            }
            catch (final Exception ex)
            {
                Session.logMessage(logTag,
                        "Update chosen custom progress media from text field from handler failed.", ex);
            }
        }

    };

    /**
     * Calls handleMessage directly instead of sending the message, so the label is set on the
     * calling thread; it does nothing until onCreateView has created the label.
     */
    public static void UpdateChosenCustomProgressMedia()
    {
        try
        {
            final Message msg = new Message();
            msg.obj = "";
            if (textViewChosenCustomProgressMedia != null)
                chosenCustomProgressMediaHandler
                    .handleMessage(msg);
        }
        catch (final Exception ex)
        {
            Session.logMessage(logTag, "Exception UpdatingStatus.", ex);
        }
    }

    /**
     * Throttles status refreshes. The first message ever sets nextUpdateTime just below now so it
     * runs at once, and after each refresh further messages within UPDATE_PERIOD are dropped: a
     * refresh at 0 ms ignores a message at 3000 ms and runs again for one at 5001 ms. While a node
     * request is in progress, the refresh is skipped without moving nextUpdateTime, so the next
     * message tries again.
     */
    static final Handler updateHandler = new Handler(Looper.getMainLooper())
    {

        private static final long UPDATE_PERIOD = 5000; //5 seconds
        private long nextUpdateTime = 0;

        @Override
        public void handleMessage(Message msg)
        {
            if (nextUpdateTime == 0L)
                nextUpdateTime = new Date().getTime() - 1;

            long now = new Date().getTime();
            if(now > nextUpdateTime)
            {
                if(NodeRequest.requestIsNotInProgress())
                {
                    LoadStatus();
                    nextUpdateTime = now + UPDATE_PERIOD;
                }
            }
        }

    };

    /**
     * Sends an empty message to the throttling handler once the status view exists, so a caller on
     * any thread ends with a refresh on the main thread.
     */
    public static void UpdateScreen()
    {
        try
        {
            if(textViewUserStatus != null && updateHandler != null)
            {
                final Message msg = new Message();
                updateHandler.sendMessage(msg);
            }
        }
        catch (final Exception ex)
        {
            Session.logMessage(logTag, "Exception updating screen.", ex);
        }
    }

    /**
     * Shows a long toast on the main activity; as with any Toast, the caller must be on a thread
     * with a looper.
     */
    public static void ShowMessageWithOk(String message)
    {
        Toast.makeText(MainActivity.instance, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Refreshes the gift highlight, extension, caller ID spinner, message count, balances and
     * version from ServerHub.userInfo and preferences. A user status of -99 stops after colouring
     * the status text red and leaves the rest as it was. Any exception, including one from views
     * that do not exist yet, is only logged.
     */
    @SuppressWarnings("deprecation")
    private static void LoadStatus()
    {
        try
        {
            boolean hasUnseenGifts = Preferences.getBoolean(Preference.HasUnseenGifts);
            if (hasUnseenGifts)
            {
                imageViewNewGift.setVisibility(View.GONE);
                tableRowGiftCentre.setBackgroundColor(colourNewGiftHighlight);
            }
            else
            {
                imageViewNewGift.setVisibility(View.GONE);
                tableRowGiftCentre.setBackgroundColor(colourSettingsRow);
            }

            if(ServerHub.userInfo.GetUserStatus() == -99)
            {
                textViewUserStatus.setTextColor(colourRegisteredRed);
                return;
            }

            textViewUserExtension.setText("+" + ServerHub.userInfo.GetUserExt());

            callerIDList.clear();
            String callerID = "";

            // The stored caller ID is a long turned into a string so it can be matched against the
            // DID list; with no match, the spinner starts at index 0.
            long callerIdLong = Preferences.getLong(Preference.UserCID);
            callerID = String.valueOf(callerIdLong);
            int callerIndex = 0;

            // Load callerIDs from NodeUserInfo
            List<String> cIDlist = NodeUserInfo.GetUserDIDList();

            // An empty DID list falls back to the user's extension as the only entry.
            if (cIDlist.size() > 0)
            {
                for(int i = 0; i < cIDlist.size(); i++)
                {
                    String cid = cIDlist.get(i);
                    callerIDList.add(cid);
                    if (callerID.equalsIgnoreCase(cid))
                        callerIndex = i;
                }
            }
            else
            {
                // Add user's extension by default
                callerIDList.add(String.valueOf(Preferences.getLong(Preference.UserExt)));
            }

            // The adapter is an inner class, so it is built through instance; a new adapter and a
            // new listener are set on every refresh.
            final CallerIDAdapter callerIDAdapter = instance
                    .new CallerIDAdapter();
            callerIDAdapter
                    .setDropDownViewResource(R.layout.spinner_caller_ids_textview);
            spinnerCallerIDs.setAdapter(callerIDAdapter);
            spinnerCallerIDs.setSelection(callerIndex);
            spinnerCallerIDs
                    .setOnItemSelectedListener(new OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(
                                AdapterView<?> parentView, View view,
                                int position, long id)
                        {
                            // Parses the selected entry as a long and stores it as the caller ID
                            // preference.
                            String callerIdString = callerIDList
                                    .get(position);
                            Long newCallerID = Long
                                    .parseLong(callerIdString);
                            Preferences.setLong(Preference.UserCID, newCallerID);
                        }

                        @Override
                        public void onNothingSelected(
                                AdapterView<?> parentView)
                        {
                        }
                    });

            textViewNewMessages.setText("" + ServerHub.userInfo.GetMessageCount());
            final String balance = ServerHub.userInfo.GetCreditDisplay();
            textViewCreditBalance.setText(balance);
            // The adverts balance is divided by 100 and shown with two decimals, so 1234 becomes
            // 12.34.
            final int giftBalanceInt = Session.GetAdvertsBalance();
            final float giftBalance = (float)giftBalanceInt / (float)100.0;
            textViewGiftBalance.setText(Convert.SetFLoatPrecision("" + giftBalance, 2));

            textViewVersion.setText(version);

        }
        catch (final Exception ex)
        {
            Session.logMessage(logTag, "Unable to update screen.", ex);
        }
    }

    /**
     * True when either the stored extension or the stored PIN is zero.
     */
    public static boolean HasNoSettings()
    {
        long lUserExt = Preferences.getLong(Preference.UserExt);
        long lUserPin = Preferences.getLong(Preference.UserPIN);

        if (lUserExt == 0 || lUserPin == 0)
            return true;

        return false;
    }

    protected void LoadSettings()
    {
        try
        {
            // Collapses the options toggle and fills the echo fields and sponsors toggle from
            // preferences; SaveSettings reads the field text back on pause.
            toggleButtonOptions.setChecked(false);
            editTextEchoTailLength.setText(""
                    + Preferences.getInt(Preference.EchoTailLength));
            editTextEchoDelayBufferSize.setText(""
                    + Preferences.getInt(Preference.EchoDelayBufferSize));

            final boolean showSponsors = Preferences.getBoolean(Preference.ShowSponsorOffers);
            toggleButtonShowSponsors.setChecked(showSponsors);
        }
        catch (Exception ex)
        {
            Session.logMessage(logTag,
                    "Exception loading advanced settings", ex);
        }
    }

    /**
     * Replaces the whole activity content with a JavaScript-enabled WebView that loads url.
     * Activity progress runs on a 0 to 10000 scale and WebView progress on 0 to 100, hence the
     * factor of 1000.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void OpenBrowser(String url)
    {
        final Activity activity = this.getActivity();
        WebView webview = new WebView(this.getActivity());
        this.getActivity().setContentView(webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                // Activities and WebViews measure progress with different
                // scales.
                activity.setProgress(progress * 1000);
            }
        });
        webview.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl)
            {
                // Load errors are reported as a short toast with the error code and description.
                Toast.makeText(activity, "Error " + errorCode + " : "
                        + description, Toast.LENGTH_SHORT).show();
            }
        });

        webview.loadUrl(url);
    }

    /**
     * Wraps UpdateScreen so that a failure is only logged.
     */
    public static void LoadDetails()
    {
        try
        {
            UpdateScreen();
        }
        catch (Exception ex)
        {
            Session.logMessage(logTag, "LoadDetails", ex);
        }
    }

    public void CreditTopUp(View view)
    {
        // Top-up opens only outside SMS-only mode.
        if (!Session.isSMSOnlyApp)
        {
            Intent topupIntent = new Intent(view.getContext(),
                    SelectTopUpActivity.class);
            startActivity(topupIntent);
        }
    }

    public void ShowMore(View view)
    {
        Intent moreIntent = new Intent(view.getContext(), MoreActivity.class);
        startActivity(moreIntent);
    }

    public void ShowRentNumberPage()
    {
        MainActivity.ShowRentNumberPage(getActivity());
    }

    public void ShowRatesPage()
    {
        MainActivity.ShowRatesPage(getActivity());
    }

    public void ShowInvitePage()
    {
        MainActivity.ShowInvitePage(getActivity());
    }

    public void ShowSharePage()
    {
        MainActivity.ShowSharePage(getActivity());
    }

    public void ShowSponsors()
    {
        Intent topupIntent = new Intent(this.getActivity(),
                GiftCentreActivity.class);
        startActivity(topupIntent);
    }

    protected boolean IsNullOrEmpty(String string)
    {
        return Strings.isNullOrEmpty(string);
    }

    /**
     * Maps the cached user status code to a colour on the status view and a description. Codes 200
     * and -56 give green with empty text, -99 green with the registered text, -6 the no-DNS text
     * in red, 1 the active text in red, and the other listed codes the not-registered text in red.
     * An unlisted code returns not-registered and leaves the colour unchanged.
     */
    @SuppressWarnings("deprecation")
    private static String SetHumanReadableStatus()
    {
        String description;

        int connectionStatus = ServerHub.userInfo.GetUserStatus();

        switch (connectionStatus)
        {
            case 0:
                textViewUserStatus.setTextColor(colourRegisteredRed);
                description = AppStrings.Text_Not_Registered;
                break;
            case -56:
            case 200:
                textViewUserStatus.setTextColor(colourRegisteredGreen);
                description = "";
                break;
            case 2:
                textViewUserStatus.setTextColor(colourRegisteredRed);
                description = AppStrings.Text_Not_Registered;
                break;
            case 1:
                textViewUserStatus.setTextColor(colourRegisteredRed);
                description = AppStrings.Text_Active;
                break;
            case -1:
                textViewUserStatus.setTextColor(colourRegisteredRed);
                description = AppStrings.Text_Not_Registered;
                break;

            case -2:
            case 3:
                textViewUserStatus.setTextColor(colourRegisteredRed);
                description = AppStrings.Text_Not_Registered;
                break;
            case -3:
                textViewUserStatus.setTextColor(colourRegisteredRed);
                description = AppStrings.Text_Not_Registered;
                break;
            case 255:
                textViewUserStatus.setTextColor(colourRegisteredRed);
                description = AppStrings.Text_Not_Registered;
                break;

            case -6:
                textViewUserStatus.setTextColor(colourRegisteredRed);
                description = AppStrings.Text_No_DNS;
                break;
            case -99:
                textViewUserStatus.setTextColor(colourRegisteredGreen);
                description = AppStrings.Text_Registered;
                break;
            default:
                description = AppStrings.Text_Not_Registered;
        }
        return description;
    }

    public void FindFriends(View view)
    {
        // Runs the bulk contact check with the fragment's activity and false as its second
        // argument, where the find-users button passes true.
        BulkContactCheckerTask2 bulkContactCheckerTask = new BulkContactCheckerTask2(
                this.getActivity(), false, true);
        bulkContactCheckerTask.Execute();
    }

    private void SaveSettings()
    {

        // Skipped while a call is in progress. Each echo field is parsed on its own: a positive
        // integer is stored, zero or a negative number keeps the stored value, and non-numeric
        // text such as an empty field stores the default, 800 for tail length and 24 for buffer
        // size.
        if (!Session.IsCallInProgress())
        {
            try
            {
                String echoTailLengthString = editTextEchoTailLength.getText()
                        .toString();
                int echoTailLength = Integer.parseInt(echoTailLengthString);
                if (echoTailLength > 0)
                    Preferences.setInt(Preference.EchoTailLength, echoTailLength);
            }
            catch (NumberFormatException ex)
            {
                Preferences.setInt(Preference.EchoTailLength, DefaultEchoTailLength);
            }

            try
            {
                String echoDelayBufferSizeString = editTextEchoDelayBufferSize
                        .getText().toString();
                int echoDelayBufferSize = Integer
                        .parseInt(echoDelayBufferSizeString);
                if (echoDelayBufferSize > 0)
                {
                    Preferences.setInt(Preference.EchoDelayBufferSize, echoDelayBufferSize);
                }
            }
            catch (NumberFormatException ex)
            {
                Preferences.setInt(Preference.EchoDelayBufferSize, DefaultEchoDelayBufferSize);
            }
        }
    }

    public void ShowToast(final String message)
    {
        // Posts to the main looper so callers such as the dialog's Confirm may run on any thread;
        // the activity is looked up when the toast runs.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(SettingsFragment.this.getActivity(), message,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The binder is cast to CallManager.LocalBinder, which works only for a service running in
     * this same process.
     */
    ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binderService)
        {
            // Called when the connection with the service has been
            // established; the local binder gives direct access to the
            // service.
            callManagerService = ((CallManager.LocalBinder) binderService)
                    .getService();
            Session.logMessage(logTag, "Call Service Connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Called when the connection with the service has been
            // unexpectedly lost.
            callManagerService = null;
            Session.logMessage(logTag, "Call Service has Crashed.");
        }
    };

    void bindService()
    {
        if (isBound)
            return;

        // Binds with BIND_AUTO_CREATE, so the call service is created if it is not running; paired
        // with unbindService in onPause.
        getActivity().bindService(new Intent(getActivity(), CallManager.class),
                connection, Context.BIND_AUTO_CREATE);
        isBound = true;
    }

    void unbindService()
    {
        if (!isBound)
            return;
        getActivity().unbindService(connection);
        isBound = false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id)
    {
        // Parses the selected entry as a long and stores it as the caller ID; a non-numeric entry
        // is ignored.
        try
        {
            String callerIdString = callerIDList.get(position);
            Long newCallerID = Long.parseLong(callerIdString);
            Preferences.setLong(Preference.UserCID, newCallerID);
        }
        catch (NumberFormatException ex)
        {
            return;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    /**
     * Spinner adapter backed by the static callerIDList rather than its own storage, so LoadStatus
     * fills the list before setting the adapter, and the count always follows the list.
     */
    public class CallerIDAdapter extends ArrayAdapter<String> implements
            SpinnerAdapter
    {

        protected Activity activity = MainActivity.instance;

        public CallerIDAdapter()
        {
            super(MainActivity.instance,
                    R.layout.spinner_caller_ids_textview);
        }

        @Override
        public int getCount()
        {
            return callerIDList.size();
        }

        @Override
        public String getItem(int position)
        {
            return callerIDList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Item ids are simply positions.
            return position;
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent)
        {
            final View view;
            // Reuses the recycled row when one is given, otherwise inflates spinner_caller_ids,
            // then sets the caller ID text for this position.
            if (rowView == null)
            {
                LayoutInflater inflater = activity.getLayoutInflater();
                view = inflater.inflate(R.layout.spinner_caller_ids,
                        parent, false);
            }
            else
            {
                view = rowView;
            }

            TextView textViewCallerID = (TextView) view
                    .findViewById(R.id.textViewCallerId);

            String item = callerIDList.get(position);
            textViewCallerID.setText(item);

            return view;
        }
    }

    /**
     * Builds the short label for a progress media path from the part after the last slash, or
     * after the last backslash if there is no slash. The recorded file name becomes the recorded
     * label. Other names longer than 20 characters keep their first 19, so a 25-character name
     * shows 19 while a 20-character one shows whole. A path with no separator is returned
     * unchanged.
     */
    public static String customProgressMediaPathDisplay(String selectedMp3Path)
    {
        int lastSlash = selectedMp3Path.lastIndexOf("/");
        if (lastSlash == -1)
            lastSlash = selectedMp3Path.lastIndexOf("\\");

        if (lastSlash != -1)
        {
            String selectedMp3PathFile = selectedMp3Path.substring(lastSlash + 1,
                    selectedMp3Path.length());
            if (selectedMp3PathFile.equals(PROGRESS_MEDIA_SPX))
                selectedMp3Path = "  [ " + AppStrings.Text_Recorded + " ]";
            else
            {
                if ((selectedMp3PathFile.length() > 20))
                {
                    selectedMp3PathFile = selectedMp3PathFile.substring(0, 19);
                }
                selectedMp3Path = "  [" + selectedMp3PathFile + "]";
            }
        }
        return selectedMp3Path;
    }

    /**
     * Works like customProgressMediaPathDisplay but without the recorded label or truncation:
     * /music/song.mp3 becomes "  [song.mp3]".
     */
    public static String customProgressMediaPathFile(String selectedMp3Path)
    {
        int lastSlash = selectedMp3Path.lastIndexOf("/");
        if (lastSlash == -1)
            lastSlash = selectedMp3Path.lastIndexOf("\\");

        if (lastSlash != -1)
        {
            String selectedMp3PathFile = selectedMp3Path.substring(lastSlash + 1,
                    selectedMp3Path.length());
            selectedMp3Path = "  [" + selectedMp3PathFile + "]";
        }
        return selectedMp3Path;
    }

    /**
     * setChecked does not run the toggle's click handler, so the stored choice and any files are
     * left as they are.
     */
    public void turnOffCustomProgressMedia()
    {
        toggleButtonCustomProgressMedia.setChecked(false);
    }

    /**
     * Looks up the orientation of the newest MediaStore image with this display name, after a
     * one-second sleep on the calling thread. It returns the first positive orientation found, -1
     * when no row matches or none is positive, and -2 for a null name.
     */
    protected int GetImageRotation(String filename)
    {
        if (filename == null)
        {
            Session.logMessage(logTag,
                    "No filename returned from the camera!");
            return -2;
        }
        else
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException ex)
            {
                Session.logMessage(logTag, "Sleep error", ex);
            }
            int rotation = -1;
            String[] columns = { MediaStore.Images.Media.ORIENTATION,
                    MediaStore.Images.Media.DISPLAY_NAME };
            String where = MediaStore.Images.Media.DISPLAY_NAME + "=?";
            String sort = MediaStore.Images.Media.DATE_ADDED + " desc";
            Activity parent = this.getActivity();
            Cursor c = parent
                    .getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            columns, where, new String[] { filename }, sort);
            if (c != null && c.getCount() != 0)
            {
                while (c.moveToNext())
                {
                    rotation = c.getInt(0);
                    if (rotation > 0)
                    {
                        return rotation;
                    }
                }
            }
            return -1;
        }
    }

    protected Bitmap CorrectRotatedBitmap(Bitmap sourceBitmap, String filename)
    {
        // When the looked-up orientation is positive, the bitmap is rotated by that many degrees
        // and written as a JPEG to DCIM/filename; a rotation of 90 swaps width and height.
        // Otherwise the bitmap is returned unchanged. Write failures are only logged.
        int rotation = GetImageRotation(filename);
        if (rotation > 0)
        {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(),
                    sourceBitmap.getHeight(), matrix, true);

            String imagePath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).toString()
                    + "/" + filename;

            try
            {
                FileOutputStream stream = new FileOutputStream(imagePath);
                sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            }
            catch (Exception ex)
            {
                Session.logMessage(logTag, "Saving Bitmap Error", ex);
            }
        }
        return sourceBitmap;
    }
}
