/*
 * Holds only string constants, one per setting, that callers pass to the typed getters and setters
 * of Preferences, and its private constructor stops anyone making an instance. A key has no type
 * of its own: it is fixed by the getter and setter callers use, and reading a stored value with
 * the wrong type makes SharedPreferences throw. Because each setting is stored under the
 * constant's string value, changing that value leaves anything saved under the old string
 * unreachable, so it reads as the default.
 */
package com.peltadex.android.horizoncalllibrary;

/**
 * The keys of the app's settings in {@link Preferences}. Each key is its own name.
 */
public final class Preference
{
	/**
	 * Read by CallManager.NetworkChanged: only when true does the network coming back during a
	 * call schedule a rejoin. An unset key reads as false, so rejoining stays off until something
	 * stores true.
	 */
	public static final String AllowCallRejoining = "AllowCallRejoining";
	public static final String AllowCustomProgressMedia = "AllowCustomProgressMedia";
	public static final String AllowFailover = "AllowFailover";
	public static final String AllowVoicemailBoxFeature = "AllowVoicemailBoxFeature";
	public static final String AlreadyConfigured = "AlreadyConfigured";
	public static final String AreaCode = "AreaCode";
	public static final String AudioProfile = "AudioProfile";
	public static final String AutoUploadVoicemails = "AutoUploadVoicemails";
	public static final String BasePort = "BasePort";
	public static final String BillingID = "BillingID";
	public static final String CallQuality = "CallQuality";
	public static final String CallQuality1 = "CallQuality1";
	public static final String CallQuality2 = "CallQuality2";
	public static final String CallQuality3 = "CallQuality3";
	public static final String CaptureSMS = "CaptureSMS";
	public static final String CaptureSMSSet = "CaptureSMSSet";
	public static final String ChosenCustomProgressMedia = "ChosenCustomProgressMedia";
	public static final String ConferencingEnabled = "ConferencingEnabled";
	public static final String ContactUserext = "ContactUserext";
	public static final String CountryCode = "CountryCode";
	public static final String DayLastBroughtToFront = "DayLastBroughtToFront";
	public static final String DeviceID = "DeviceID";
	public static final String DoNotDisturb = "DoNotDisturb";
	public static final String DownloadToken = "DownloadToken";
	public static final String DtxSkip = "DtxSkip";
	public static final String EchoCancel = "EchoCancel";
	public static final String EchoDelayBufferSize = "EchoDelayBufferSize";
	public static final String EchoTailLength = "EchoTailLength";
	/**
	 * Set to true by CallManager.RegisterTrackers and to false by UnregisterTrackers.
	 * CallManager.onCreate starts the location trackers again only when this reads true, so the
	 * choice survives a restart of the service.
	 */
	public static final String EnableTracking = "EnableTracking";
	public static final String ForceUnmutedMic = "ForceUnmutedMic";
	public static final String FriendlyName = "FriendlyName";
	/**
	 * This key and the other GPS keys except GPSProvider hold floats that CallManager's
	 * TrackerListener writes on each fix. Latitude, longitude and altitude come as doubles and are
	 * narrowed to float, so read them with Preferences.getFloat.
	 */
	public static final String GPSAccuracy = "GPSAccuracy";
	public static final String GPSAltitude = "GPSAltitude";
	public static final String GPSBearing = "GPSBearing";
	public static final String GPSLatitude = "GPSLatitude";
	public static final String GPSLongitude = "GPSLongitude";
	/**
	 * An int that TrackerListener writes: 1 for a GPS fix, 2 for a network fix, 0 for any other
	 * provider. Before the first fix it also reads as 0.
	 */
	public static final String GPSProvider = "GPSProvider";
	public static final String GPSSpeed = "GPSSpeed";
	public static final String GatherStatistics = "GatherStatistics";
	public static final String GoogleItemIDs = "GoogleItemIDs";
	public static final String HasEnteredDetails = "HasEnteredDetails";
	public static final String HasPendingGooglePurchases = "HasPendingGooglePurchases";
	public static final String HasSeenGiftCentreTutorial = "HasSeenGiftCentreTutorial";
	public static final String HasSeenMainTutorial = "HasSeenMainTutorial";
	public static final String HasSeenWelcomeScreen = "HasSeenWelcomeScreen";
	public static final String HasUnseenGifts = "HasUnseenGifts";
	public static final String HideKeyboardOnSendMessage = "HideKeyboardOnSendMessage";
	public static final String IsContactDbAvailable = "IsContactDbAvailable";
	public static final String IsRecording = "IsRecording";
	public static final String IsV2 = "IsV2";
	public static final String LastGiftPopUpTimestamp = "LastGiftPopUpTimestamp";
	public static final String LicenceCheckSuccessful = "LicenceCheckSuccessful";
	public static final String MaxUploadMessageBytes = "MaxUploadMessageBytes";
	public static final String NodeID = "NodeID";
	public static final String PhoneNumber = "PhoneNumber";
	public static final String PushNotificationToken = "PushNotificationToken";
	public static final String PushNotificationTokenSent = "PushNotificationTokenSent";
	public static final String PushNotificationsEnabled = "PushNotificationsEnabled";
	public static final String RealTimeVoicemail = "RealTimeVoicemail";
	public static final String RecordingEnabled = "RecordingEnabled";
	public static final String RegisterInProgress = "RegisterInProgress";
	public static final String RegisterRefreshCompleted = "RegisterRefreshCompleted";
	/**
	 * A count of seconds, read as an int and multiplied by 1000L to give the delay before
	 * IpPhone_v2.triggerRejoin. For example, 3 gives a delay of 3000 ms, and an unset key gives 0,
	 * so the rejoin is posted with no delay.
	 */
	public static final String RejoinPause = "RejoinPause";
	public static final String RingingTimeout = "RingingTimeout";
	public static final String SendReceivedDelta = "SendReceivedDelta";
	public static final String SendSyncPacket = "SendSyncPacket";
	public static final String SendTypingAndSeen = "SendTypingAndSeen";
	public static final String SendTypingAndSeenSet = "SendTypingAndSeenSet";
	public static final String ServerIP = "ServerIP";
	public static final String ServerIPFailover = "ServerIPFailover";
	public static final String ShareOnlineStatus = "ShareOnlineStatus";
	public static final String ShareOnlineStatusSet = "ShareOnlineStatusSet";
	public static final String ShouldPopUpAdvert = "ShouldPopUpAdvert";
	public static final String ShowSponsorOffers = "ShowSponsorOffers";
	public static final String StatisticsPublishingInterval = "StatisticsPublishingInterval";
	public static final String TerminalID = "TerminalID";
	public static final String TerminalPin1 = "TerminalPin1";
	public static final String TerminalPin2 = "TerminalPin2";
	public static final String TerminalPin3 = "TerminalPin3";
	public static final String TrackingAllowed = "TrackingAllowed";
	public static final String UserCID = "UserCID";
	public static final String UserDIDList = "UserDIDList";
	public static final String UserExt = "UserExt";
	public static final String UserPIN = "UserPIN";
	public static final String UsesGlobalPhoneCredit = "UsesGlobalPhoneCredit";
	public static final String VirtualSIM = "VirtualSIM";
	public static final String VoicemailBoxFeatureEnabled = "VoicemailBoxFeatureEnabled";

	private Preference()
	{
	}
}
