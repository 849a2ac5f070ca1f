package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogConfirmCancel;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogEntrySetCountryCode;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogError;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.notifications.UserNotification;
import com.peltadex.android.horizoncalllibrary.statistics.MainStatistical;
import com.peltadex.android.horizoncalllibrary.support.StartType;

/**
 * The app's home: a tab host (dial pad 0, conversations 1, contacts 2, settings 3; the classes come
 * from SetTabClasses) with missed call, unread message and new gift badges and a connection
 * warning bar. On each resume it walks the start-up steps in order: welcome, registration,
 * tutorial, then re-registration with the node. Its statics are the shared entry points other
 * screens use to show dialogs, open screens and pages, and place calls.
 */
public class MainActivity extends HorizonActivity
{
	private static final String logTag = MainActivity.class.getName();
	private static final String SAVE_CURRENT_TAB = "SAVE_CURRENT_TAB";
	private static final String EXTRA_CONTACT_USEREXT = "EXTRA_CONTACT_USEREXT";

	public static final int TabDialpad = 0;
	public static final int TabMessages = 1;
	public static final int TabContacts = 2;
	public static final int TabSettings = 3;

	/**
	 * Answer to ShowMessageAskForCountryCode that dials the number kept on ServerHub.callDetails once
	 * the code is stored; any other value only stores the code.
	 */
	protected static final int AskForCountryCodeThenCall = 1;

	{
		activityType = "S";
	}

	public static MainActivity instance;
	public static ContactsFragment.ContactsAdapter contactsAdapter;
	public static boolean IsDialpadMinimzed = false;
	public static final WrongVersionHandler wrongVersionHandler = new WrongVersionHandler();

	public static String Text_OK = "OK";
	public static String Text_Yes = "Yes";
	public static String Text_No = "No";
	public static String Text_Delete = "Delete";
	public static String Text_Search = "Search";
	public static String Text_Mark_All_As_Read = "Mark all as read";
	public static String Text_Delete_All_Conversations = "Delete all conversations";
	public static String Text_Delete_All_Conversations_Confirm = "Delete all conversations?";
	public static String Text_Erase_Call_History = "Erase call history";
	public static String Error_Login = "";

	protected static int currentTab = TabDialpad;
	protected static boolean connectionWarningShown = false;
	protected static boolean registrationSoundPlayed = false;
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	protected Class<? extends Fragment> dialpadTabClass;
	protected Class<? extends Fragment> messageConversationsTabClass;
	protected Class<? extends Fragment> contactsTabClass;
	protected Class<? extends Fragment> settingsTabClass;

	protected LinearLayout linearLayoutTabs;
	protected TextView textViewConnectionWarning;
	protected Button[] tabButtons;
	protected TextView textViewBadgeMissedCalls;
	protected TextView textViewBadgeUnreadMessages;
	protected TextView textViewBadgeNewGifts;

	public static MainActivity getInstance()
	{
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		instance = this;
		// The tab fragments and recents reach their host through this static.
		MessageConversationsFragment.activity = this;

		// Sends the pages visited (see HorizonActivity) to the node now and every pendingCycle ms.
		if (getResources().getBoolean(R.bool.Preference_Is_Report_To_Node))
		{
			MainStatistical.pendingToNode();
		}

		Text_OK = getString(R.string.Text_OK);
		Text_Delete = getString(R.string.Text_Delete);
		Text_Erase_Call_History = getString(R.string.Text_Erase_Call_History);
		Error_Login = getString(R.string.Error_Login);

		SetTabClasses();

		setContentView(R.layout.main);

		linearLayoutTabs = (LinearLayout) findViewById(R.id.linearLayoutTabs);
		textViewConnectionWarning = (TextView) findViewById(R.id.textViewConnectionWarning);
		textViewBadgeMissedCalls = (TextView) findViewById(R.id.textViewBadgeMissedCalls);
		textViewBadgeUnreadMessages = (TextView) findViewById(R.id.textViewBadgeUnreadMessages);
		textViewBadgeNewGifts = (TextView) findViewById(R.id.textViewBadgeNewGifts);
		tabButtons = new Button[] {
				(Button) findViewById(R.id.buttonTabDialpad),
				(Button) findViewById(R.id.buttonTabMessages),
				(Button) findViewById(R.id.buttonTabContacts),
				(Button) findViewById(R.id.buttonTabSettings) };

		for (int i = 0; i < tabButtons.length; i++)
		{
			final int tab = i;
			tabButtons[i].setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ShowTab(tab);
				}
			});
		}

		if (savedInstanceState != null)
		{
			currentTab = savedInstanceState.getInt(SAVE_CURRENT_TAB, currentTab);
		}
		ShowTab(currentTab);

		textViewConnectionWarning.setVisibility(connectionWarningShown ? View.VISIBLE : View.GONE);

		// The starting intent (a notification, a deep link) is handled as a new one would be.
		if (savedInstanceState == null)
		{
			onNewIntent(getIntent());
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		UpdateUnreadMessagesBadge();
		UpdateMissedCallsBadge();
		UpdateNewGiftsBadge();

		// One start-up step per resume: each screen returns here when it closes.
		if (!Preferences.getBoolean(Preference.HasSeenWelcomeScreen))
		{
			ShowWelcome();
		}
		else if (!Preferences.getBoolean(Preference.AlreadyConfigured))
		{
			startActivity(new Intent(this, NewRegisterActivity.class));
		}
		else
		{
			if (!Preferences.getBoolean(Preference.HasSeenMainTutorial)
					&& getResources().getBoolean(R.bool.Preference_Should_Show_Tutorial))
			{
				startActivity(new Intent(this, TutorialActivity.class));
				Preferences.setBoolean(Preference.HasSeenMainTutorial, true);
			}
			// A running registration thread is already registered or retrying.
			if (CallManager.registrationThread == null)
			{
				triggerReregistration();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(SAVE_CURRENT_TAB, currentTab);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		HandleIntent(intent);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		MainStatistical.Close();
		if (instance == this)
		{
			instance = null;
		}
	}

	/**
	 * Sets the fragment class of each tab. Apps replace this to show their own tab screens.
	 */
	protected void SetTabClasses()
	{
		dialpadTabClass = DialpadFragment.class;
		messageConversationsTabClass = MessageConversationsFragment.class;
		contactsTabClass = ContactsFragment.class;
		settingsTabClass = SettingsFragment.class;
	}

	public void ShowWelcome()
	{
		startActivity(new Intent(this, WelcomeActivity.class));
	}

	protected void CreditTopUp()
	{
		startActivity(new Intent(this, SelectTopUpActivity.class));
	}

	public void ShowBilling()
	{
		startActivity(new Intent(this, GoogleInAppPurchasesActivity.class));
	}

	/**
	 * Opens the screen a notification (see UserNotification) or a caller asked for. The
	 * notifications carry the contact in EXTRA_CONTACT_USEREXT.
	 */
	protected void HandleIntent(Intent intent)
	{
		if (intent == null || intent.getAction() == null)
		{
			return;
		}

		String action = intent.getAction();
		String userExt = intent.getStringExtra(EXTRA_CONTACT_USEREXT);

		if (UserNotification.OngoingCallNotification.equals(action))
		{
			if (Session.IsCallInProgress())
			{
				startActivity(new Intent(this, CallActivity.class));
			}
		}
		else if (UserNotification.MissedCallNotification.equals(action))
		{
			ShowTab(TabDialpad);
		}
		else if (UserNotification.NewVoicemailNotification.equals(action)
				|| UserNotification.NewTextMessageNotification.equals(action)
				|| UserNotification.NewPictureMessageNotification.equals(action))
		{
			ShowTab(TabMessages);
			if (Strings.isNotNullAndNotEmpty(userExt))
			{
				ShowMessageActivity(userExt, StartType.MESSAGE, null, null);
			}
		}
		else if (UserNotification.NewAdvertNotification.equals(action))
		{
			startActivity(new Intent(this, GiftCentreActivity.class));
		}
	}

	/**
	 * Replaces the shown tab's fragment with a new one of that tab's class.
	 */
	protected void ShowTab(int tab)
	{
		Class<? extends Fragment> tabClass;
		switch (tab)
		{
			case TabMessages:
				tabClass = messageConversationsTabClass;
				break;
			case TabContacts:
				tabClass = contactsTabClass;
				break;
			case TabSettings:
				tabClass = settingsTabClass;
				break;
			default:
				tab = TabDialpad;
				tabClass = dialpadTabClass;
				break;
		}

		Fragment fragment;
		try
		{
			fragment = tabClass.getDeclaredConstructor().newInstance();
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Unable to create tab " + tab, ex);
			return;
		}

		currentTab = tab;
		getFragmentManager().beginTransaction()
				.replace(R.id.frameLayoutTabContent, fragment, "Tab" + tab)
				.commitAllowingStateLoss();

		for (int i = 0; i < tabButtons.length; i++)
		{
			tabButtons[i].setSelected(i == tab);
		}
	}

	public static void SetCurrentTab(final int tab)
	{
		RunOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (instance != null)
				{
					instance.ShowTab(tab);
				}
			}
		});
	}

	public static void ShowTabs()
	{
		SetTabsVisibility(View.VISIBLE);
	}

	public static void HideTabs()
	{
		SetTabsVisibility(View.GONE);
	}

	private static void SetTabsVisibility(final int visibility)
	{
		RunOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (instance != null && instance.linearLayoutTabs != null)
				{
					instance.linearLayoutTabs.setVisibility(visibility);
				}
			}
		});
	}

	/**
	 * Slides a screen's settings strip in over its title.
	 */
	public static void AnimateShowSettings(ToggleButton toggleButtonSettings, LinearLayout linearLayoutOptions, TextView textViewTitle)
	{
		if (linearLayoutOptions == null)
		{
			return;
		}
		if (toggleButtonSettings != null)
		{
			toggleButtonSettings.setChecked(true);
		}
		if (textViewTitle != null)
		{
			textViewTitle.setVisibility(View.GONE);
		}
		linearLayoutOptions.setVisibility(View.VISIBLE);
		Animation slideDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
		slideDown.setDuration(250);
		linearLayoutOptions.startAnimation(slideDown);
	}

	/**
	 * Fades the settings strip out and brings the title back.
	 */
	public static void AnimateHideSettings(ToggleButton toggleButtonSettings, LinearLayout linearLayoutOptions, TextView textViewTitle)
	{
		if (toggleButtonSettings != null)
		{
			toggleButtonSettings.setChecked(false);
		}
		if (linearLayoutOptions != null)
		{
			Animation fadeOut = new AlphaAnimation(1f, 0f);
			fadeOut.setDuration(250);
			linearLayoutOptions.startAnimation(fadeOut);
			linearLayoutOptions.setVisibility(View.GONE);
		}
		if (textViewTitle != null)
		{
			textViewTitle.setVisibility(View.VISIBLE);
		}
	}

	public static void UpdateUnreadMessagesBadge()
	{
		final int unread = Session.GetUnreadMessageCount();
		Session.UpdateWidget(unread);
		Session.UpdateSamsungBadgeNotifications(unread);
		RunOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (instance != null)
				{
					SetBadge(instance.textViewBadgeUnreadMessages, unread);
				}
			}
		});
	}

	public static void UpdateMissedCallsBadge()
	{
		final int missed = UserNotification.GetMissedCallCount();
		RunOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (instance != null)
				{
					SetBadge(instance.textViewBadgeMissedCalls, missed);
				}
			}
		});
	}

	/**
	 * While there are unseen gifts the settings tab shows how many adverts are active.
	 */
	public static void UpdateNewGiftsBadge()
	{
		final int gifts = Preferences.getBoolean(Preference.HasUnseenGifts) ? Session.GetActiveAdverts() : 0;
		RunOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (instance != null)
				{
					SetBadge(instance.textViewBadgeNewGifts, gifts);
				}
			}
		});
	}

	private static void SetBadge(TextView badge, int count)
	{
		if (badge != null)
		{
			badge.setText(String.valueOf(count));
			badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}
	}

	public static void ShowConnectionWarning(final boolean show)
	{
		connectionWarningShown = show;
		RunOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (instance != null && instance.textViewConnectionWarning != null)
				{
					instance.textViewConnectionWarning.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			}
		});
	}

	/**
	 * Starts the CallManager service, which owns the registration thread, or makes the running
	 * thread reconnect and register again.
	 */
	public static void triggerReregistration()
	{
		if (CallManager.registrationThread != null)
		{
			CallManager.registrationThread.SetShouldReconnect(true);
			return;
		}

		Context context = instance != null ? instance : Session.getContext();
		if (context != null)
		{
			context.startService(new Intent(context, CallManager.class));
		}
	}

	/**
	 * Asks the licence server; a refusal is recorded for the node's phone data and the check stays
	 * unsuccessful.
	 */
	public static void CheckLicence()
	{
		new LicenseChecker().checkAccess(new LicenseCheckerCallback()
		{
			@Override
			public void dontAllow(int reason)
			{
				Session.LicenceStatus = reason;
				Session.LicenceTimeStamp = String.valueOf(System.currentTimeMillis());
			}
		});
	}

	/**
	 * Beeps when the app first registers in this process and when registration comes back after
	 * the connection warning was shown. Called from the registration thread.
	 */
	public static void PlayRegistrationSound()
	{
		if (registrationSoundPlayed && !connectionWarningShown)
		{
			return;
		}
		registrationSoundPlayed = true;

		try
		{
			final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME / 2);
			toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 200);
			mainHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					toneGenerator.release();
				}
			}, 400);
		}
		catch (RuntimeException ex)
		{
			Session.logMessage(logTag, "Unable to play registration sound", ex);
		}
	}

	public static boolean CanHandleIntent(Intent intent)
	{
		Context context = instance != null ? instance : Session.getContext();
		if (context == null)
		{
			return false;
		}
		PackageManager packageManager = context.getPackageManager();
		return !packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public static void ShowToast(Context context, int resourceId)
	{
		Toast.makeText(context, resourceId, Toast.LENGTH_SHORT).show();
	}

	public static void ShowMessageWithOk(String message)
	{
		ShowMessageWithOk(instance, "", message);
	}

	public static void ShowMessageWithOk(Activity activity, String message)
	{
		ShowMessageWithOk(activity, "", message);
	}

	public static void ShowMessageWithOk(Activity activity, final String title, final String message)
	{
		ShowDialog(activity, message, new DialogShower()
		{
			@Override
			public void Show(Activity target)
			{
				new AlertDialogOk(target, title, message).Show();
			}
		});
	}

	public static void ShowMessageError(Fragment fragment, String message)
	{
		ShowMessageError(fragment.getActivity(), message);
	}

	public static void ShowMessageError(Activity activity, String message)
	{
		ShowErrorDialog(activity, AppStrings.Error_Error, message);
	}

	public static void ShowErrorDialog(Activity activity, final String title, final String message)
	{
		ShowDialog(activity, message, new DialogShower()
		{
			@Override
			public void Show(Activity target)
			{
				new AlertDialogError(target, title, message).Show();
			}
		});
	}

	public static void ShowMessageOutOfCredit(Activity activity, String message)
	{
		ShowTopUpPrompt(activity, AppStrings.Error_Out_Of_Credit, message);
	}

	public static void ShowMessageCreditExpired(Activity activity)
	{
		ShowTopUpPrompt(activity, AppStrings.Error_Credit_Expired, AppStrings.Error_Credit_Expired_Message);
	}

	/**
	 * A dialog whose confirm button, labelled top up, runs CreditTopUp.
	 */
	protected static void ShowTopUpPrompt(Activity activity, final String title, final String message)
	{
		ShowDialog(activity, message, new DialogShower()
		{
			@Override
			public void Show(Activity target)
			{
				AlertDialogConfirmCancel dialog = new AlertDialogConfirmCancel(target, title, message)
				{
					{
						if (buttonOk != null)
						{
							buttonOk.setText(AppStrings.Text_Top_Up);
						}
					}

					@Override
					public void Confirm()
					{
						super.Confirm();
						if (instance != null)
						{
							instance.CreditTopUp();
						}
					}
				};
				dialog.Show();
			}
		});
	}

	/** Shows one dialog on a live screen. */
	protected interface DialogShower
	{
		void Show(Activity target);
	}

	/**
	 * Runs the shower on the UI thread of a live screen (the given one, else the main screen); with
	 * none, the message is only logged.
	 */
	protected static void ShowDialog(Activity activity, String message, final DialogShower shower)
	{
		final Activity target = GetLiveActivity(activity);
		if (target == null)
		{
			Session.logMessage(logTag, "No screen to show: " + message);
			return;
		}
		target.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				shower.Show(target);
			}
		});
	}

	/**
	 * True when the user is out of call credit and no active advert (gift) can sponsor the call;
	 * the out-of-credit prompt is then shown over the activity, or the fragment's activity.
	 */
	public static boolean AlertNoCredit(Activity activity, Fragment fragment, String number)
	{
		if (!ServerHub.userInfo.IsOutOfCallCredit() || Session.GetActiveAdverts() > 0)
		{
			return false;
		}

		Session.logMessage(logTag, "Out of credit, not contacting " + number);
		if (activity == null && fragment != null)
		{
			activity = fragment.getActivity();
		}
		ShowMessageOutOfCredit(activity, AppStrings.Error_Out_Of_Credit_Message);
		return true;
	}

	/**
	 * Asks for the user's country code. With AskForCountryCodeThenCall the number kept on
	 * ServerHub.callDetails is dialled once a valid code is stored.
	 */
	public static void ShowMessageAskForCountryCode(Activity activity, final int requestType)
	{
		final Activity target = GetLiveActivity(activity);
		if (target == null)
		{
			return;
		}
		AlertDialogEntrySetCountryCode dialog = new AlertDialogEntrySetCountryCode(target, AppStrings.Text_Country_Code, "")
		{
			@Override
			public void Confirm()
			{
				super.Confirm();
				if (countryCode != 0 && requestType == AskForCountryCodeThenCall)
				{
					CreateCall(target, ServerHub.callDetails.GetPhoneNumber(), true);
				}
			}
		};
		dialog.Show();
	}

	/**
	 * Starts the call screen for number. While the user has active adverts and either has no call
	 * credit or wants sponsor offers, the advert screen comes first: it can sponsor the call and
	 * starts CallActivity itself.
	 */
	public static void CreateCall(Activity activity, String number, boolean allowTransmutation)
	{
		Context context = activity != null ? activity : instance;
		if (context == null)
		{
			return;
		}

		boolean offerAdverts = ServerHub.userInfo.IsOutOfCallCredit() || Preferences.getBoolean(Preference.ShowSponsorOffers);
		Intent intent;
		if (offerAdverts && Session.GetActiveAdverts() > 0)
		{
			intent = new Intent(context, AdvertActivity.class);
			intent.putExtra(AdvertActivity.ExtraPhoneNumber, number);
			intent.putExtra(AdvertActivity.ExtraAllowTransmutation, allowTransmutation);
		}
		else
		{
			intent = new Intent(context, CallActivity.class);
			intent.putExtra(CallActivity.ExtraPhoneNumber, number);
			intent.putExtra(CallActivity.ExtraAllowTransmutation, allowTransmutation);
			CallActivity.createCall = true;
		}
		context.startActivity(intent);
	}

	/**
	 * Opens a conversation. A shared text goes in both as the message and as the shared item
	 * (ARG_FILENAME), which SHARED_MESSAGE reads.
	 */
	public static void ShowMessageActivity(String number, StartType startType, String message, String search)
	{
		MessagesActivity.SetStartType(startType);

		Intent intent = NewIntent(MessagesActivity.class);
		if (intent == null)
		{
			return;
		}
		if (number != null)
		{
			intent.putExtra(MessagesActivity.ARG_USEREXT, number);
		}
		if (message != null)
		{
			intent.putExtra(MessagesActivity.ARG_MESSAGE, message);
			if (startType == StartType.SHARED_MESSAGE)
			{
				intent.putExtra(MessagesActivity.ARG_FILENAME, message);
			}
		}
		if (search != null)
		{
			intent.putExtra(MessagesActivity.ARG_SEARCH_STRING, search);
		}
		StartActivity(intent);
	}

	public static void ShowQuickMessageActivity(String text)
	{
		Intent intent = NewIntent(QuickMessageActivity.class);
		if (intent == null)
		{
			return;
		}
		if (text != null)
		{
			intent.putExtra(QuickMessageActivity.EXTRA_TEXT, text);
		}
		StartActivity(intent);
	}

	public static void ShowQuickVoicemailActivity(Activity activity, boolean chooseContact)
	{
		Intent intent = new Intent(activity, QuickVoicemailActivity.class);
		intent.putExtra(QuickVoicemailActivity.EXTRA_CHOOSE_CONTACT, chooseContact);
		activity.startActivity(intent);
	}

	/**
	 * Picks a contact for a quick picture, video or message; a null quickType lets the user choose.
	 */
	public static void ShowQuickContactChoosterActivity(String quickType, String filepath)
	{
		Intent intent = NewIntent(QuickContactChooserActivity.class);
		if (intent == null)
		{
			return;
		}
		intent.putExtra(QuickContactChooserActivity.QUICK_TYPE_KEY,
				quickType != null ? quickType : QuickContactChooserActivity.QUICK_TYPE_NONE);
		if (filepath != null)
		{
			intent.putExtra(QuickContactChooserActivity.EXTRA_FILEPATH, filepath);
		}
		StartActivity(intent);
	}

	/**
	 * Opens the activation screen with a web token, e.g. one received by SMS.
	 */
	public static void ShowProvisioningIntent(String token)
	{
		Intent intent = NewIntent(ProvisioningActivity.class);
		if (intent == null)
		{
			return;
		}
		intent.putExtra("EXTRA_TOKEN", token);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		StartActivity(intent);
	}

	/**
	 * After a call the caller placed: the post-call screen, with the number, why the call ended and
	 * the advert that sponsored it (0 for none).
	 */
	public static void ShowPostCallScreen(Activity activity, String dialledNumber, String callEndReason, long advertId)
	{
		Context context = activity != null ? activity : Session.getContext();
		Intent intent = new Intent(context, PostCallActivity.class);
		intent.putExtra("PhoneNumber", dialledNumber);
		intent.putExtra("CallEndReason", callEndReason);
		intent.putExtra("AdvertID", advertId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Opens url in the browser. The title is not shown: the browser titles its own page.
	 */
	public static void OpenBrowser(Activity activity, String title, String url)
	{
		Context context = activity != null ? activity : Session.getContext();
		if (context == null)
		{
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException ex)
		{
			Session.logMessage(logTag, "No browser for " + url, ex);
		}
	}

	public static void ShowMyAccount(Activity activity)
	{
		OpenBrowser(activity, "", WithCredentials(activity.getString(R.string.me_page)));
	}

	public static void ShowHistoryPage(Activity activity)
	{
		OpenBrowser(activity, "", WithCredentials(activity.getString(R.string.history_page)));
	}

	public static void ShowRatesPage(Activity activity)
	{
		OpenBrowser(activity, activity.getString(R.string.Text_Rates), AccountUrl(activity, activity.getString(R.string.rates_page)));
	}

	public static void ShowRentNumberPage(Activity activity)
	{
		OpenBrowser(activity, AppStrings.Text_Top_Up, AccountUrl(activity, activity.getString(R.string.purchase_did_page)));
	}

	public static void ShowEULAPage(Activity activity)
	{
		OpenBrowser(activity, "", activity.getString(R.string.eula_page));
	}

	public static void ShowAboutPage(Activity activity)
	{
		OpenBrowser(activity, "", activity.getString(R.string.about_page));
	}

	public static void ShowFeedbackPage(Activity activity)
	{
		OpenBrowser(activity, "", activity.getString(R.string.feedback_page));
	}

	/**
	 * The invite page names the inviting user.
	 */
	public static void ShowInvitePage(Activity activity)
	{
		OpenBrowser(activity, "", activity.getString(R.string.invite_page) + "?cli=" + Preferences.getLong(Preference.UserExt));
	}

	public static void ShowSharePage(Activity activity)
	{
		OpenBrowser(activity, "", activity.getString(R.string.share_page));
	}

	/**
	 * A page under account_page, signed in with the user's extension and PIN.
	 */
	protected static String AccountUrl(Activity activity, String page)
	{
		return WithCredentials(activity.getString(R.string.account_page) + page);
	}

	protected static String WithCredentials(String url)
	{
		return url + "?cli=" + Preferences.getLong(Preference.UserExt)
				+ "&pin=" + Preferences.getLong(Preference.UserPIN);
	}

	/**
	 * An intent for the class, started from this activity or, without it, from the application
	 * in a new task.
	 */
	private static Intent NewIntent(Class<?> activityClass)
	{
		Context context = instance != null ? instance : Session.getContext();
		if (context == null)
		{
			return null;
		}
		Intent intent = new Intent(context, activityClass);
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	private static void StartActivity(Intent intent)
	{
		Context context = instance != null ? instance : Session.getContext();
		context.startActivity(intent);
	}

	private static Activity GetLiveActivity(Activity activity)
	{
		if (activity != null && !activity.isFinishing())
		{
			return activity;
		}
		return instance;
	}

	private static void RunOnUiThread(Runnable runnable)
	{
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			runnable.run();
		}
		else
		{
			mainHandler.post(runnable);
		}
	}

	/**
	 * Tells the user the app is out of date, with the message and store link the node sent
	 * (kept on ServerHub.userInfo); the link opens in the browser.
	 */
	public static class WrongVersionHandler extends Handler
	{
		public Activity currentActivity;

		public WrongVersionHandler()
		{
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg)
		{
			final Activity activity = GetLiveActivity(currentActivity);
			if (activity == null)
			{
				return;
			}
			String message = ServerHub.userInfo.getOutOfDateMessage();
			final String appLink = ServerHub.userInfo.getAppLink();

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(AppStrings.Text_Wrong_Version);
			builder.setMessage(Strings.isNotNullAndNotEmpty(message) ? message : AppStrings.Error_Wrong_Version);
			if (Strings.isNotNullAndNotEmpty(appLink))
			{
				builder.setPositiveButton(AppStrings.Text_OK, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						OpenBrowser(activity, "", appLink);
					}
				});
				builder.setNegativeButton(AppStrings.Text_Cancel, null);
			}
			else
			{
				builder.setPositiveButton(AppStrings.Text_OK, null);
			}
			builder.show();
		}
	}
}
