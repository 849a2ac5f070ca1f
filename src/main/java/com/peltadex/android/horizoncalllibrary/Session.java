/*
 * Extends the application class. On creation it loads branding, device and server settings into
 * static fields and builds the ServerHub, then serves the rest of the app as a hub of static
 * helpers. Those helpers keep call, ringing, billing and last-dialled state in plain static fields
 * with no locking, normalise phone numbers, and resolve display names from device contacts,
 * aliases and friendly names. Most of the class is a data layer over AppDb's writable database:
 * Groups rows are keyed by conversation number, and Chats and Messages rows point at them through
 * GroupID, while adverts, stickers, aliases, contacts and header IDs have their own tables.
 * getContext() and anything using ServerHub need onCreate to have run first. Most database helpers
 * catch exceptions, log them through logMessage only while DEBUG is set, and return a default such
 * as -1, false, "" or null.
 */
package com.peltadex.android.horizoncalllibrary;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.peltadex.android.horizoncalllibrary.asynctask.GroupMembershipsCheckerTask;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.layout.CountryCodeHelper;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.SettingsFragment;
import com.peltadex.android.horizoncalllibrary.layout.ViewContactActivity;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.MessageAdvert;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network_v2.DNSHelper;
import com.peltadex.android.horizoncalllibrary.network_v2.GroupAdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RouteCategory;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.support.GroupMember;
import com.peltadex.android.horizoncalllibrary.support.RecentCall;
import com.peltadex.android.horizoncalllibrary.support.UserLastSeen;
import com.peltadex.android.horizoncalllibrary.uploader.AbstractUploader;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;
import com.peltadex.android.horizoncalllibrary.uploader.V2_SMSUploader;
import com.peltadex.android.horizoncalllibrary.uploader.VoicemailUploader;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailEntry;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailType;
import com.peltadex.android.horizoncalllibrary.widget.HorizonBadgeNotifications;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Session extends MultiDexApplication
{
    private final static String logTag = Session.class.getName();
    /**
     * Set to the running application at the start of onCreate, and getContext() returns it. Every
     * static helper that reaches a content resolver or a system service therefore needs onCreate
     * to have run first.
     */
    public static Session instance;
    /**
     * Gates all three logMessage overloads. While it is false, nothing is written to logcat or to
     * the SD-card log.
     */
    public static boolean DEBUG = false;
    public static float lowCoef;
    public static float mediumCoef;
    public static float highCoef;
    public static float mediumMTCoef;
    public static float lowMTCoef;
    public static float highMTCoef;
    public static final String DayFormat = "yyyy-MM-dd";
    public static final String StickerDateFormat = "dd/MM/yyyy HH:mm:ss.SSS";
    public static final String VoicemailsDateFormat = "dd-MM-yyyy HH-mm-ss";
    /**
     * This pattern uses hyphens in the time part. DeleteExpiredAdsFromDb parses advert expiry
     * strings with it, and GetUserLastSeen uses the same literal pattern.
     */
    public static final String iso8601Format = "yyyy-MM-dd HH-mm-ss";
    public static String AppVersion;
    public static String BrandName;
    public static String PackageName;
    public static Boolean isFailedOver = false;
    /**
     * These caches are read by GetCachedName and GetCachedID, and both return null for a number
     * that has no entry. ClearContactIdCache empties only the ID map.
     */
    public static Map<String, String> NumberNameMap = new HashMap<String, String>();
    public static Map<String, Long> NumberIDMap = new HashMap<String, Long>();
    public static boolean nameNumberMapInvalid = false;
    public static ServerHub Server;
    public static AppStrings appStrings;
    public static String PushConnectionKey = "HorizonCallTest_SandBox";
    public static String AppName;
    /**
     * The placeholder that ReplaceAppName swaps for AppName wherever it appears.
     */
    public static String AppNameReplaceValue = "$AppName$";
    public static double credit;
    public static int LicenceStatus;
    public static String LicenceTimeStamp;
    public static String SimNumber;
    public static String IMEI;
    public static String DefaultIPAddress;
    public static String DefaultCountryLocale;
    public static String StorePlatform;
    public static boolean isSatelliteApp;
    public static boolean isSMSOnlyApp;
    public static String MainClassName;
    private static boolean callInProgress = false;
    protected static boolean isRinging = false;
    protected static boolean callEnded = true;
	public static boolean CallRejected = false;
    public static boolean contactsChanged = true;
    public static boolean SupportsSamsungBadges = false;
    public static String messageReceivedDate;
    /**
     * Equals 86,400,000 ms. The product is computed in int arithmetic, and the value fits.
     */
    protected static final long dayInMillis = 24*60*60*1000;
    public static final int MaxStreams = 5;
    protected static boolean isSynching = false;
    public static final int MinFriendlyNameLength = 2;
    public static final int MaxFriendlyNameLength = 20;
    /**
     * Equals 10,000,000,000 ns, which is 10 seconds, compared against System.nanoTime differences
     * in PastMinBillingTime. The l suffix keeps the literal a long, since it is beyond int range.
     */
    public static final long MIN_BILLING_INTERVAL_NANO_SECONDS = 10000000000l;
    public static boolean isCallMode = true;
    /**
     * These hold the last dialled number and its type byte. SetLastNumberDialled writes both, and
     * GetLastNumberDialled can strip the stored prefix in place. Type 0 marks a number that began
     * with a single '#', type 1 everything else.
     */
    protected static String LastNumberDialled = "";
    protected static byte LastNumberType = 1;
    public static final long TypingWait = 333;
    public static int typingSignal = -1;
    public static int callerAppPermissions = -1;
    public static int PICK_CONTACT_CODE = 10001;
    public static final String PROFILE_PICTURE_JPG = "profile_picture.jpg";
    public static final String PROFILE_PICTURE_PNG = "profile_picture.png";
    public static final int FILTER_TEXT_CHANGED = 30001;
	public static final int DefaultQuality = 0;
	/**
	 * Equals 512 KiB, which is 524,288 bytes.
	 */
	public static final int DEFAULT_MAX_UPLOAD_MESSAGE_BYTES = 512 * 1024;
	/**
	 * A bounded memory of message IDs that isMessageIdExistingIncoming checks before it queries
	 * the database. pushRecentMessageId drops the oldest entry once the queue passes 1000, so from
	 * a single thread it holds at most 1001 IDs.
	 */
	private final static ConcurrentLinkedQueue<Long> recentMessageIds = new ConcurrentLinkedQueue<Long>();
	/**
	 * GetNameFromPhoneNumber shows the voicemail-box label for any number that ends with this
	 * value.
	 */
	private static final String VOICEMAILBOX_USEREXT = "9991864236245269";
	/**
	 * A System.nanoTime reading, not wall-clock time. It can only be compared with other nanoTime
	 * values taken in the same process.
	 */
	protected static long LastBillableTimestamp;

    /**
     * MultiDex.install runs after the base context is attached, because it needs the application's
     * context to find the secondary dex files. On platforms with native multidex support it does
     * nothing.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Writes the unread count to the badge content provider, but only when onCreate found that
     * provider and the application context exists. A positive count inserts a row keyed by package
     * and launcher class. Zero or a negative count instead updates the count in the existing row
     * for this package, so clearing a badge needs no class name.
     */
    public static void UpdateSamsungBadgeNotifications(int unreadMessages)
    {
    	if (SupportsSamsungBadges && getContext() != null)
    	{
	    	if(unreadMessages > 0) {
	    	    ContentValues contentValues = new ContentValues();
	    	    contentValues.put("package",     PackageName);
	    	    contentValues.put("class",       MainClassName);
	    	    contentValues.put("badgecount",  unreadMessages);
	    	    getContext().getContentResolver().insert(Uri.parse("content://com.sec.badge/apps"), contentValues);
	    	} else {
	    	    ContentValues cv = new ContentValues();
	    	    cv.put("badgecount", unreadMessages);
	    	    getContext().getContentResolver().update(Uri.parse("content://com.sec.badge/apps"), cv, "package=?", new String[]{PackageName});
	    	}
    	}
    }

    /**
     * Probes the badge provider; onCreate stores the result once in the static
     * SupportsSamsungBadges field. A null cursor means the provider is absent, and an empty result
     * also counts as unsupported because moveToFirst then returns false. The cursor is closed in
     * finally even if moveToFirst throws.
     */
    public boolean SupportsSamsungBadges()
    {
        boolean canSetBadge = false;

        Uri uri = Uri.parse("content://com.sec.badge/apps");
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);

        if (cursor == null) {
           canSetBadge = false;
        } else {
            try {
               canSetBadge = cursor.moveToFirst();
            } finally {
               cursor.close();
            }
        }
        return canSetBadge;
    }

    /**
     * Pushes the count to the home-screen widget in two ways. It first stores the count on
     * HorizonBadgeNotifications directly, then broadcasts ACTION_APPWIDGET_UPDATE to every widget
     * instance of that provider, with the count as the UnreadMessages extra. With no widgets
     * placed, the ID array is empty and the broadcast is still sent.
     */
    public static void UpdateWidget(int unreadMessages)
    {
        if (getContext() != null)
    	{
            HorizonBadgeNotifications.SetUnreadMessages(unreadMessages);

    		Intent intent = new Intent(getContext(), HorizonBadgeNotifications.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int[] ids = AppWidgetManager.getInstance(getContext()).getAppWidgetIds(new ComponentName(getContext(), HorizonBadgeNotifications.class));

            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            intent.putExtra("UnreadMessages", unreadMessages);

            getContext().sendBroadcast(intent);
    	}
    }
	
	/**
	 * Checks, then adds: when the queue holds more than 1000 entries, the oldest is removed first.
	 * Starting empty, the queue grows to 1001 and then stays there, with each new ID evicting the
	 * oldest. Concurrent callers can interleave between size and poll, so under contention the cap
	 * is approximate. On a ConcurrentLinkedQueue, size() walks the whole queue.
	 */
	public static void pushRecentMessageId(Long messageId) {
		if (recentMessageIds.size() > 1000) {
			recentMessageIds.poll();
		}
		
		recentMessageIds.add(messageId);
	}
	
	/**
	 * A linear contains over roughly a thousand IDs. It compares with equals, so a boxed Long
	 * matches by value.
	 */
	public static boolean containsRecentMessageId(Long messageId) {
		return recentMessageIds.contains(messageId);
	}
    
    /**
     * isSynching is a plain static field, not volatile, so a reader on another thread may see a
     * stale value.
     */
    public static boolean IsSynching() {
    	return isSynching;
    }
    
    public static void SetSynching(boolean value) {
    	isSynching = value;
    }

	/**
	 * Stores the country code taken from the leading digits of number, plus the area code for
	 * numbers starting with "1". The number is expected without "+" or "00". A code that is not
	 * a number, or a number too short for its digits, is logged and returns false. The "1" and
	 * "7" branches write the preference and still reach the final return false.
	 */
	public static boolean SetCountryCodeFromNumber(Activity activity, String number) {
		try {
			// North American numbers get country code 1, and the next three digits become the area
			// code. For example, "12125550100" stores CountryCode 1 and AreaCode 212.
			if (number.startsWith("1")) {
				Preferences.setInt(Preference.CountryCode, 1);
				String areaString = number.substring(1,4);
				int areaCode = Integer.valueOf(areaString);
				Preferences.setInt(Preference.AreaCode, areaCode);
			}
			else if (number.startsWith("7")) {
				// Numbers starting with 7 get CountryCode 7 and no area code.
				Preferences.setInt(Preference.CountryCode, 7);
			}
			else {
				// ReadCountryCodes fills countryCodesList. The other two lists passed to it are
				// discarded here.
				CountryCodeHelper cch = new CountryCodeHelper();
				List<String> countryCodesList = new ArrayList<String>();
				cch.ReadCountryCodes(activity, countryCodesList, new ArrayList<String>(), new ArrayList<String>());
				// Sorts the codes by length, shortest first. Each of the three passes below
				// compares against a prefix of one fixed length, tried 3, then 2, then 1, so a
				// longer listed code wins over a shorter one. For a number beginning 353, a listed
				// "353" matches in the first pass, before "3" could match in the third.
				Collections.sort(countryCodesList, new Comparator<String>(){
					@Override
					public int compare(String lhs, String rhs) {
						return lhs.length() == rhs.length() ? 0 : lhs.length() > rhs.length() ? 1 : -1 ;
					}
				});
				String countryCode, startingOfNumber;
				startingOfNumber = number.substring(0, 3);	//grab 3 digits
				for (String code : countryCodesList) {	//test the 3 digit codes in the list
					// equalsIgnoreCase acts like equals here because both sides are digits.
					// Integer.valueOf then stores the code without any leading zero.
					if (startingOfNumber.equalsIgnoreCase(code)) {
						countryCode = number.substring(0, 3);
						int countryCodeInt = Integer.valueOf(countryCode);
						Preferences.setInt(Preference.CountryCode, countryCodeInt);
						return true;
					}
				}
				startingOfNumber = number.substring(0, 2); //didn't get a match on the 3 digits so check 2
				for (String code : countryCodesList) {
					if (startingOfNumber.equalsIgnoreCase(code)) {
						countryCode = number.substring(0, 2);
						int countryCodeInt = Integer.valueOf(countryCode);
						Preferences.setInt(Preference.CountryCode, countryCodeInt);
						return true;
					}
				}
				startingOfNumber = number.substring(0, 1); //didn't get a match on the 2 digits either so check 1
				for (String code : countryCodesList) {
					if (startingOfNumber.equalsIgnoreCase(code)) {
						countryCode = number.substring(0, 1);
						int countryCodeInt = Integer.valueOf(countryCode);
						Preferences.setInt(Preference.CountryCode, countryCodeInt);
						return true;
					}
				}
				return false;
			}
		}
		catch (NumberFormatException | StringIndexOutOfBoundsException ex) {
			logMessage(logTag, "Invalid country/area code", ex);
		}

		return false;
	}

	/**
	 * Chooses the type byte from the prefix: "#123" gives 0, while "##123" and "123" both give 1.
	 */
	public static void SetLastNumberDialled(String number) {
		byte type;
		if (number.startsWith("#") && !number.startsWith("##")) {
			type = 0;
		}
		else {
			type = 1;
		}
		SetLastNumberDialled(number, type);
	}
	/**
	 * Numbers starting "##" are stored verbatim, with no dialling rules applied. Numbers starting
	 * "+9999" are ignored and leave the previous value in place. Anything else goes through
	 * ServerHub.callDetails.ApplyDiallingRules before storage, so ServerHub must already exist.
	 */
	public static void SetLastNumberDialled(String number, byte type) {
		if (number.startsWith("##")) {
			LastNumberDialled = number;
			LastNumberType = type;
		}
		else if (!number.startsWith("+9999")) {
			logMessage(logTag, "LastNumberDialled set to " + number + " with type " + type);
			LastNumberDialled = ServerHub.callDetails.ApplyDiallingRules(number);
			LastNumberType = type;
		}
	}
	/**
	 * Returns "" when nothing is stored, and returns "##" numbers unchanged. Otherwise one leading
	 * "00", "+" or "#" is removed from the stored field itself, so the stripping persists for
	 * later calls. Types 0 and 1 then get a "+" prefix: a stored "0044123" of type 1 becomes
	 * "44123" in the field, and "+44123" is returned. Any other type returns the bare digits.
	 */
	public static String GetLastNumberDialled() {
		logMessage(logTag, "Getting LastNumberDialled " + LastNumberDialled + " of type " + LastNumberType);
		if (Strings.isNullOrEmpty(LastNumberDialled))
			return "";
		else if (LastNumberDialled.startsWith("##")) {
			return LastNumberDialled;
		}
		else
		{
			if (LastNumberDialled.startsWith("00")) {
				LastNumberDialled = LastNumberDialled.replaceFirst("00", "");
			}
			else if (LastNumberDialled.startsWith("+")) {
				// The plus is escaped because replaceFirst takes a regular expression.
				LastNumberDialled = LastNumberDialled.replaceFirst("\\+", "");
			}
			else if (LastNumberDialled.startsWith("#")) {
				LastNumberDialled = LastNumberDialled.replaceFirst("#", "");
			}
			if (LastNumberType == 1) {
				return "+" + LastNumberDialled;
			}
			else if (LastNumberType == 0) {
				return "+" + LastNumberDialled;
			}
			else {
				return LastNumberDialled;
			}
		}
	}
    
    /**
     * callEnded starts true, so IsCallEnded reports an ended call before any call has begun.
     */
    public static void SetCallEnded(boolean callEnded) {
		Session.callEnded = callEnded;
	}
    
    public static boolean IsCallEnded() {
		return callEnded;
	}

    public static long GetLastBillable()
    {
    	return Session.LastBillableTimestamp;
    }
    
    /**
     * Records the billable moment as a monotonic nanoTime reading, so changes to the device clock
     * do not affect it.
     */
    public static void UpdateLastBillable()
    {
    	logMessage("UPDATE", "Updating last billable action");
    	Session.LastBillableTimestamp = System.nanoTime();

    }

    /**
     * Returns true once more than 10 seconds of nanoTime have passed since UpdateLastBillable. For
     * a stamp taken 12.5 s ago, diff is 12,500,000,000 ns, which is above the 10,000,000,000
     * limit, so canBill is true; the log shows 12s because the division truncates. Exactly 10 s is
     * not enough, because the test is strictly greater.
     */
    public static boolean PastMinBillingTime()
    {
    	logMessage(logTag, "lastTimestamp: " + LastBillableTimestamp);
    	logMessage(logTag, "currentTimestamp: " + System.nanoTime());
    	
    	// nanoTime is read again here, so this value can differ slightly from the one logged just
    	// above.
    	long currentTime = System.nanoTime();
    	long diff = currentTime - LastBillableTimestamp;
    	boolean canBill = diff > MIN_BILLING_INTERVAL_NANO_SECONDS;
    	logMessage("Session", 
    			"Can bill? (Last timestamp is more than 10 seconds old): " + canBill + 
    			" time diff was " + (diff/(long)1e9) + "s");
        return canBill;
    }

    /**
     * Returns null for a number with no cached entry. The key must match the stored string
     * exactly.
     */
    public static String GetCachedName(String number)
    {
    	String name = NumberNameMap.get(number);
		return name;
    }

    public static Long GetCachedID(String number)
    {
    	Long contactId = NumberIDMap.get(number);
		return contactId;
    }
    
    public static void ClearContactIdCache() {
    	NumberIDMap.clear();
    }
    
    /**
     * Looks the number up in the device contacts through the PhoneLookup filter URI, which uses
     * the platform's phone-number matching rather than exact string comparison. Returns -1 for a
     * null number, a null cursor or no match; otherwise it returns the _ID of the first row. It
     * uses getContext(), so onCreate must have run.
     */
    public static long GetContactIdFromPhoneNumber(String phoneNumber) {
        long contactId = -1l;
        if (phoneNumber != null) {
	        ContentResolver contentResolver = getContext().getContentResolver();
	        Cursor contactLookupCursor = contentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
	                Uri.encode(phoneNumber)),
	                new String[] {PhoneLookup.DISPLAY_NAME, PhoneLookup._ID },
	                null, null, null);
	        try {
	            if (contactLookupCursor != null && contactLookupCursor.moveToFirst()) {
	            	contactId = contactLookupCursor.getLong(contactLookupCursor.getColumnIndexOrThrow(PhoneLookup._ID));
	            }
	        }
	        finally {
	            if(contactLookupCursor != null && !contactLookupCursor.isClosed())
	                contactLookupCursor.close();
	        }
        }
        return contactId;
    }
    
    /**
     * The startup order matters. instance is set before super.onCreate, so getContext() works from
     * the first line. Resources and device identifiers are then read into the static fields, and
     * ServerHub is built last from the stored server addresses and the port resource. A node_port
     * resource that is not an integer makes parseInt throw and aborts startup.
     */
    @Override
    public void onCreate()
    {
		instance = this;
		super.onCreate();
		
		String serverDomainSuffix = getString(R.string.server_domain_suffix);
		DNSHelper.setDomainSuffix(serverDomainSuffix);

		// The stored server address is read and written back unchanged. Only BasePort is refreshed
		// from resources on each start.
		String serverIp = Preferences.getString(Preference.ServerIP);
		String failoverServerIp =  Preferences.getString(Preference.ServerIPFailover);
		int basePort = Integer.parseInt(getString(R.string.node_port));
		Preferences.setInt(Preference.BasePort, basePort);
		Preferences.setString(Preference.ServerIP, serverIp);

		AppName = getString(R.string.app_name);
		BrandName = getString(R.string.brand_name);
		PackageName = getString(R.string.package_name);
		DefaultIPAddress = getString(R.string.default_ip_address);
		DefaultCountryLocale = getResources().getString(R.string.Preference_Default_Country_Locale);
		StorePlatform = getResources().getString(R.string.Preference_Store_Platform);
		isSatelliteApp = getResources().getBoolean(R.bool.Preference_Is_Satellite_App);
		isSMSOnlyApp = getResources().getBoolean(R.bool.Preference_Is_SMS_Only_App);
		// The badge probe runs once per process. UpdateSamsungBadgeNotifications reads only this
		// cached result.
		SupportsSamsungBadges = SupportsSamsungBadges();
		MainClassName = getResources().getString(R.string.Preference_Main_Class_Name);
		// getDeviceId and getLine1Number need the phone-state permission. getLine1Number can
		// return null or an empty string when the SIM does not expose its number.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    IMEI = telephonyManager.getDeviceId();
	    SimNumber = telephonyManager.getLine1Number();
	    
	    PackageManager manager = getPackageManager();
	    PackageInfo info;
		// If the package lookup fails, AppVersion stays null and startup continues.
		try {
			info = manager.getPackageInfo(getPackageName(), 0);
			AppVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			logMessage(logTag, "Couldn't get App Version", e);
		}
	    
	    appStrings = new AppStrings(this);
    	// Created last, after the resources and appStrings have been read.
    	Server = new ServerHub(serverIp, failoverServerIp, basePort);
    }
    
    public static Context getContext() {
        return instance;
    }
    
	/**
	 * Replaces every occurrence of the $AppName$ placeholder. AppName is set in onCreate; called
	 * earlier, String.replace gets a null replacement and throws.
	 */
	public static String ReplaceAppName(String string) {
		String returnString = string.replace(AppNameReplaceValue, AppName);
		return returnString;
	}

    /**
     * When offline, it shows the no-connection message on the given activity and returns false, so
     * a caller can stop there.
     */
    public static boolean CheckConnectivity(Activity activity) {
        if (!Session.IsOnline()) {
            MainActivity.ShowMessageWithOk(activity, AppStrings.Text_No_Internet_Connection);
            return false;
        }

        return true;
    }
    
    /**
     * The device counts as online only when an active network exists and reports both available
     * and connected. With no active network, getActiveNetworkInfo returns null and the result is
     * false.
     */
    public static boolean IsOnline() {
        ConnectivityManager cm =
                (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
 
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

	/**
	 * Treats the account as not yet activated when the terminal ID is empty, or the billing ID or
	 * the user extension is 0. In that case it also resets the user status to 0 and refreshes the
	 * settings screen, so each true result has those side effects.
	 */
	public static boolean IsPreActivation() {
		String terminalId = Preferences.getString(Preference.TerminalID);
		long billingId = Preferences.getLong(Preference.BillingID);
		long userExt = Preferences.getLong(Preference.UserExt);
		if (Strings.isNullOrEmpty(terminalId) || billingId == 0 || userExt == 0) {
			ServerHub.userInfo.setUserStatus(0);
			SettingsFragment.UpdateScreen();
			return true;
		}
		return false;
	}
	
	public static boolean IsCallInProgress() {
		return callInProgress;
	}
	
	public static void SetCallInProgress(boolean value) {
		callInProgress = value;
	}
	
	public static void SetIsRinging(boolean value) {
		isRinging = value;
	}
	
	public static boolean IsRinging() {
		return isRinging;
	}

    /**
     * Reads the user status from ServerHub.userInfo. -99, and any value other than 200 or 1, count
     * as logged out. ServerHub.userInfo must exist before this runs.
     */
    public static boolean IsLoggedIn() {
        boolean isLoggedIn = false;
        logMessage(logTag, "Checking if we're logged in...");
        if (ServerHub.userInfo.GetUserStatus() == -99) {
            logMessage(logTag, "Userinfo was null. Not logged in.");
        }
        else
        {
            if (ServerHub.userInfo.GetUserStatus() == 200 || ServerHub.userInfo.GetUserStatus() == 1) {
                isLoggedIn = true;
                logMessage(logTag, "Still logged in. UserStatus=" + ServerHub.userInfo.GetUserStatus());
            }
            else {
                logMessage(logTag, "Not logged in. UserStatus=" + ServerHub.userInfo.GetUserStatus());
            }
        }
        return isLoggedIn;
    }
    
    /**
     * Maps a message to the UserID of its conversation through a three-way join, in which
     * Messages.GroupID, Chats.GroupID and Groups._id must all agree. The value is read with
     * getInt, so it is limited to 32 bits. Returns -1 when no row matches or the query fails.
     */
    public static long GetNumberFromMessage(long messageId) {
    	long userExt = -1;
		try {
			AppDb messagesDb = AppDb.getInstance();
			SQLiteDatabase db = messagesDb.getWritableDatabase();
			String selectNumber = "SELECT " + AppDb.GetTableColumn("Chats", "UserID") + " FROM Messages, Groups, Chats" +
					" WHERE " + AppDb.GetTableColumn("Messages", "GroupID") + "=" + AppDb.GetTableColumn("Groups", "_id") +
					" AND " + AppDb.GetTableColumn("Chats", "GroupID") + "=" + AppDb.GetTableColumn("Groups", "_id") +
					" AND " + AppDb.GetTableColumn("Chats", "GroupID") + "=" + AppDb.GetTableColumn("Messages", "GroupID") +
					" AND " + AppDb.GetTableColumn("Messages", "MessageId") + "=" + messageId;
			Cursor numberCursor = db.rawQuery(selectNumber, null);
			if (numberCursor.moveToFirst()) {
				userExt = numberCursor.getInt(0);
				numberCursor.close();
			}
			else {
				logMessage(logTag, "StyleID not found");
			}
		} catch (Exception ex) {
			logMessage(logTag, "Get Number from MessageId Exception", ex);
		}
		return userExt;
    }
    
    /**
     * Reads the StyleID of the Chats row whose _id equals the given value, using the caller's
     * database handle as it is. Returns -1 when no such chat exists.
     */
    public static long GetStyleId(SQLiteDatabase sqlDb, long groupId) {
    	long styleId = -1;
		String selectStyleId = "SELECT StyleID FROM Chats WHERE _id="+groupId;
		Cursor styleIdCursor = sqlDb.rawQuery(selectStyleId, null);
		if (styleIdCursor.moveToFirst()) {
			styleId = styleIdCursor.getInt(0);
			styleIdCursor.close();
		}
		else {
			logMessage(logTag, "StyleID not found");
		}
		return styleId;
    }
    
    /**
     * True when a Style row with that _id exists. A StyleID of -1 from GetStyleId therefore gives
     * false.
     */
    public static boolean StyleExists(SQLiteDatabase sqlDb, long styleId) {
    	String selectStyle = "SELECT * FROM Style WHERE _id="+styleId;
		Cursor styleCursor = sqlDb.rawQuery(selectStyle, null);
		return styleCursor.moveToFirst();
    }
    
    /**
     * Sets one Style column, named by type, for the conversation of userExt. If the conversation
     * already points at a Style row, that row is updated. Otherwise a new Style row is inserted
     * and its id is written to the chat's StyleID. With no chat at all, groupId is -1, the insert
     * still happens, and the Chats update matches nothing. Failures are logged, and true is
     * returned in every case.
     */
    public static boolean AddStyle(String userExt, String type, String value) {
		try {
			AppDb messagesDb = AppDb.getInstance();
			SQLiteDatabase db = messagesDb.getWritableDatabase();
			long groupId = GetConversationId(userExt);
			long styleId = GetStyleId(db, groupId);
			ContentValues styleValues = new ContentValues();
			styleValues.put(type, value);
			if (StyleExists(db, styleId)) {
				String[] whereArgs = new String[1];
				whereArgs[0] = String.valueOf(styleId);
				db.update("Style", styleValues, "_id=?" , whereArgs);
			}
			else {
				long newStyleId = db.insert("Style", null, styleValues);
				String[] whereArgs = new String[1];
				whereArgs[0] = String.valueOf(groupId);
				ContentValues chatValues = new ContentValues();
				chatValues.put("StyleID", newStyleId);
				db.update("Chats", chatValues, "_id=?" , whereArgs);
			}
		} catch (Exception ex) {
			logMessage(logTag, "AddStyle Exception", ex);
		}
		return true;
    }
    
    /**
     * Returns the message's AckCount, or -1 when the MessageId is unknown or the query fails. A
     * recalled message also reads -1, because setRecallAckCount stores that value.
     */
    public static int getAckCount(long messageId) {
    	int ackCount = -1;
    	String selectAckCount = "SELECT AckCount FROM Messages WHERE MessageId="+messageId;
		try {
			AppDb messagesDb = AppDb.getInstance();
			SQLiteDatabase db = messagesDb.getWritableDatabase();
			Cursor ackCountCursor = db.rawQuery(selectAckCount, null);
			if (ackCountCursor.moveToFirst()) {
				ackCount = ackCountCursor.getInt(0);
				ackCountCursor.close();
			}
			else {
				logMessage(logTag, "Message id " + messageId + " not found");
			}
		} catch (Exception ex) {
			logMessage(logTag, "AddStyle Exception", ex);
		}
        
		return ackCount;
    }
    
    /**
     * A read-modify-write with no transaction: the current count comes from getAckCount and
     * count+1 is written back. A count of -1, whether unknown or recalled, is never incremented,
     * so a recall stays in place. Returns true only when the update touched at least one row.
     */
    public static boolean incrementAckCount(long messageId) {
    	boolean messageAckWasIncremented = false;
		try {
			AppDb messagesDb = AppDb.getInstance();
			SQLiteDatabase db = messagesDb.getWritableDatabase();
			int ackCount = getAckCount(messageId);
			if (ackCount >= 0) {
				ContentValues messageRow = new ContentValues();
				messageRow.put("AckCount", ackCount+1);
				String[] whereArgs = new String[1];
				whereArgs[0] = String.valueOf(messageId);
				int rows = db.update("Messages", messageRow, "MessageId=?" , whereArgs);
				if (rows > 0) {
					messageAckWasIncremented = true;
				}
			}
		} catch (Exception ex) {
			logMessage(logTag, "IncrementAckCount Exception for messageId "+messageId, ex);
		}
		return messageAckWasIncremented;
    }

    /**
     * Marks the message as recalled by storing -1 in AckCount, which also stops incrementAckCount
     * from raising it again. Returns true when at least one row matched.
     */
    public static boolean setRecallAckCount(long messageId) {
    	boolean messageAckWasIncremented = false;
		try {
			AppDb messagesDb = AppDb.getInstance();
			SQLiteDatabase db = messagesDb.getWritableDatabase();
			ContentValues messageRow = new ContentValues();
			messageRow.put("AckCount", -1);
			String[] whereArgs = new String[1];
			whereArgs[0] = String.valueOf(messageId);
			int rows = db.update("Messages", messageRow, "MessageId=?" , whereArgs);
			if (rows > 0) {
				messageAckWasIncremented = true;
			}
		} catch (Exception ex) {
			logMessage(logTag, "IncrementAckCount Exception for messageId "+messageId, ex);
		}
		return messageAckWasIncremented;
    }
    
    /**
     * First flags the matching device contact as an app user. It then stores the number in
     * Horizon_Users after normalising it: ReplaceInvalidDigits removes separators, then
     * CompleteInboundPhoneNumber completes it. The number is bound twice, so the insert runs only
     * when that exact Number is absent, which keeps duplicates out. Returns true even when a step
     * fails; the failure is only logged.
     */
    public static boolean AddNumberToAppUsers(String number) {
    	try {
    		UpdateContactIsAppUserByPhoneNumber(number, true);
	    	String cleanNumber = Session.ReplaceInvalidDigits(number);
	    	String completeNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(cleanNumber);

			AppDb messagesDb = AppDb.getInstance();
	    	SQLiteDatabase db = messagesDb.getWritableDatabase();
    		String insertIntoAppUsersTable = "INSERT INTO Horizon_Users (Number) SELECT * FROM (SELECT ?) " +
	                "WHERE NOT EXISTS (SELECT Number FROM Horizon_Users WHERE Number = ?) LIMIT 1;)";
	    	db.execSQL(insertIntoAppUsersTable, new Object[] { completeNumber, completeNumber });
    	}
		catch (Exception ex) {
			logMessage(logTag, "AddNumberToAppUsers Exception", ex);
		}
        return true;
    }

    public static Bitmap LoadContactPhoto(Activity activity, long contactId, boolean createRoundedImage) {
    	return LoadContactPhoto(activity, contactId, "", createRoundedImage);
    }

	/**
	 * Returns null when the activity is null, the contact ID is negative, no photo stream is
	 * found, or decoding fails. The high-resolution contact photo is tried first. Only when there
	 * is none, and emailAddress passes isAnEmailAddress, is a contact found by email tried
	 * instead. When rounding is requested, a failed decode passes a null bitmap to
	 * createRoundedBitmap, which turns it into null.
	 */
	public static Bitmap LoadContactPhoto(Activity activity, long contactId, String emailAddress, boolean createRoundedImage) {
		Bitmap bitmap = null;
		if (activity != null && contactId >= 0) {
			try {
				Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
				InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(activity.getContentResolver(), uri, true);
				if (input == null && ViewContactActivity.isAnEmailAddress(emailAddress)) {
					input = getPhotoInputStreamFromEmail(activity, emailAddress);
				}
				if (input != null) {
					bitmap = BitmapFactory.decodeStream(input);
					if(createRoundedImage) {
						bitmap = createRoundedBitmap(bitmap);
					}
				}
			} catch (Exception ex) {
				logMessage(logTag, "Exception loading profile picture.", ex);
			}
		}
		return bitmap;
	}

	/**
	 * Finds contacts whose email data equals the address and uses only the first one. It calls the
	 * two-argument openContactPhotoInputStream, which has no high-resolution preference. Returns
	 * null when a contact is found but has no photo.
	 */
	private static InputStream getPhotoInputStreamFromEmail(Activity activity, String emailAddress) {
		InputStream input = null;
		String[] projection = new String[] {Email.CONTACT_ID};
		ContentResolver cr = activity.getContentResolver();
		Cursor emailCur = cr.query(
				Email.CONTENT_URI,
				projection,
				Email.DATA1+" = ?",
				new String[]{emailAddress},
				null);
		while (emailCur.moveToNext()) {
			int columnIndex = emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
			long contactId = emailCur.getLong(columnIndex);
			Uri u = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			input = ContactsContract.Contacts.openContactPhotoInputStream(cr, u);

			break;
		}
		return input;
	}

	/**
	 * Looks for the user's saved profile picture in the user-images directory. A userExt of -200
	 * reads the unprefixed profile_picture.png. For any other extension,
	 * <userExt>_profile_picture.jpg is preferred over the .png of the same name. Returns null for
	 * a null activity, an extension of 0, no file, or any exception; otherwise the decoded image
	 * is made round.
	 */
	public static Bitmap LoadProfilePhoto(Activity activity, long userExt) {
    	if (activity == null || userExt == 0) {
    		return null;
    	}
    	Bitmap bitmap = null;
    	try {
    		//The profile picture may be stored as either a jpg or a png.
    		String imageFileNameJpg = userExt + "_" + PROFILE_PICTURE_JPG;
    		String imageFileNamePng = userExt + "_" + PROFILE_PICTURE_PNG;

    		File imageFileJpg = new File(FileSystem.GetUserImagesDir(), imageFileNameJpg);
    		File imageFilePng = new File(FileSystem.GetUserImagesDir(), imageFileNamePng);

			String userImageFileName = null;
			if (userExt == -200L) {
				userImageFileName = PROFILE_PICTURE_PNG;
			}
    		else if (imageFileJpg.exists()) {
    			userImageFileName = imageFileNameJpg;
    		}
    		else if (imageFilePng.exists()) {
    			userImageFileName = imageFileNamePng;
    		}
    		if (userImageFileName != null) {
				// DecodeBitmap receives the full path and the value 200. Its result goes straight
				// to createRoundedBitmap, which returns null if given null.
				bitmap = V2_DataMessageUploader.DecodeBitmap(FileSystem.GetUserImagesDir() + "/" + userImageFileName, 200);
				bitmap = createRoundedBitmap(bitmap);
    		}
    	} catch (Exception ex) {
    		logMessage(logTag, "Exception loading profile picture.", ex);
    	}
		return bitmap;
	}

    /**
     * Crops to a square whose side is the smaller dimension, then masks it to a circle. For a
     * 300x200 source the side is 200, and the top-left 200x200 region is used, because the same
     * rect serves as both source and destination. The input bitmap is recycled, so callers must
     * not draw it afterwards. Any failure, including a null input, gives null.
     */
    public static Bitmap createRoundedBitmap(Bitmap bitmap)
    {
    	Bitmap roundedBitmap = null;
    	try
    	{
			int size = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getHeight() : bitmap.getWidth();
			roundedBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(roundedBitmap);

			// Only this colour's alpha matters. Under SRC_IN, the bitmap drawn next keeps its
			// pixels only where the opaque oval was painted.
			final int color = 0xffff0000;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, size, size);
			final RectF rectF = new RectF(rect);

			paint.setAntiAlias(true);
			// Clears the new canvas to fully transparent, so the corners outside the oval stay
			// transparent.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawOval(rectF, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
			bitmap.recycle();
    	}
    	//on failure show no profile picture
    	catch (Exception ex)
    	{
    		roundedBitmap = null;
    	}
		return roundedBitmap;
    }
    

    /**
     * Returns true as soon as any phone number of the device contact with this ID is in
     * Horizon_Users, as checked by IsAppUser. A null cursor counts as no numbers, and an exception
     * gives false. The cursor is closed in finally, including on the early return.
     */
    public static boolean IsAppUserByContactID(Activity activity, long id) {
    	Cursor phones = null;
    	try {
			AppDb messagesDb = AppDb.getInstance();
			messagesDb.getWritableDatabase();
			phones = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
			int phonesCounted = 0;
			phonesCounted = phones == null ? 0 : phones.getCount();
		    if (phonesCounted > 0) {
		       while (phones.moveToNext()) {
		           String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		           if (IsAppUser(number)) {
		           	return true;
		           }
		       }
		    }
		} catch (Exception ex) {
			logMessage(logTag, "IsAppUserByContactID Exception", ex);
		}
    	finally {
            if(phones != null && !phones.isClosed())
            	phones.close();
        }
    	return false;
    }
    
    /**
     * Clears NewMetaDataSent on every chat, so the next isNewMetaDataSent call for each
     * conversation reports false. Returns false only if the update throws.
     */
    public static boolean markMetaDataNeedsToBeSent() {
    	boolean shouldResendMetaData;
    	try {
    		AppDb messagesDb = AppDb.getInstance();
            SQLiteDatabase db = messagesDb.getWritableDatabase();
            db.execSQL("UPDATE Chats SET NewMetaDataSent=0");
    		shouldResendMetaData = true;
		} catch (Exception ex) {
			shouldResendMetaData = false;
			logMessage(logTag, "MarkMetaDataNeedsToBeSent Exception", ex);
		}
    	return shouldResendMetaData;
    }
    
    /**
     * Resets NewMetaDataSent for the chats of the one group whose Number equals the completed
     * extension. When no group matches, nothing changes and the method still returns true; only an
     * exception gives false.
     */
    public static boolean markMetaDataNeedsToBeSentForUserExt(long senderUserExt) {
    	boolean shouldResendMetaData = false;
    	
    	String userExt = String.valueOf(senderUserExt);
    	userExt = ServerHub.callDetails.CompleteInboundPhoneNumber(userExt);
    	try {
    		AppDb messagesDb = AppDb.getInstance();
            SQLiteDatabase db = messagesDb.getWritableDatabase();
            String selectGroup = "SELECT * FROM Groups WHERE Number=?";
            Cursor groupCursor = db.rawQuery(selectGroup, new String[] { userExt });
            if (groupCursor.moveToFirst()) {
            	int idColumn = groupCursor.getColumnIndex("_id");
            	long groupId = groupCursor.getInt(idColumn);
            	if (groupId > 0) {
            		db.execSQL("UPDATE Chats SET NewMetaDataSent=0 WHERE GroupID="+String.valueOf(groupId));
            	}
            	else {
            		logMessage(logTag, "Did not mark flag for conversation with "+userExt);
            	}
            }
    		shouldResendMetaData = true;
		} catch (Exception ex) {
			shouldResendMetaData = false;
			logMessage(logTag, "MarkMetaDataNeedsToBeSentForUserExt("+userExt+" Exception", ex);
		}
    	return shouldResendMetaData;
    }
    
    /**
     * Updates the Date and Status of an existing Horizon_Users row. It never inserts, so an
     * unknown number is left unchanged while true is still returned. The number is normalised with
     * ReplaceInvalidDigits and then CompleteInboundPhoneNumber, and is stamped with the current
     * time through Convert.GetGMTString. A null number makes ReplaceInvalidDigits throw, which
     * gives false.
     */
    public static boolean UpdateUserLastSeen(String number, int status) {
    	boolean userWasUpdated = false;
    	try {
    		AppDb messagesDb = AppDb.getInstance();
            SQLiteDatabase db = messagesDb.getWritableDatabase();
            number = ReplaceInvalidDigits(number);
            number = ServerHub.callDetails.CompleteInboundPhoneNumber(number);
            Calendar calendar = Calendar.getInstance();
            String date = Convert.GetGMTString(calendar);
            ContentValues latestMessageUpdate = new ContentValues();
            latestMessageUpdate.put("Date", date);
            latestMessageUpdate.put("Status", status);
            String[] whereArgs = new String[1];
            whereArgs[0] = number;
            db.update("Horizon_Users", latestMessageUpdate, "Number=?", whereArgs);
            userWasUpdated = true;
    	} catch (Exception ex) {
            logMessage(logTag, "UpdateMessageStatus Exception", ex);
    	}
        return userWasUpdated;    	
    }

	/**
	 * Returns the user last seen information for the first number in the numbersAttempted array
	 * that has a last seen date, otherwise the result for the last number tried.
	 */
	public static UserLastSeen GetUserLastSeen(String[] numbersAttempted) {
		// An empty array returns null. A null element becomes the string "null" through
		// String.valueOf and is looked up like any other value.
		UserLastSeen userLastSeen = null;

		for(int i = 0; i < numbersAttempted.length; i++) {
			String number = String.valueOf(numbersAttempted[i]);
			userLastSeen = GetUserLastSeen(number);
			if(userLastSeen != null && userLastSeen.getDate() != null) {
				break;
			}
		}

		return userLastSeen;
	}

    /**
     * Returns null for the number "0". Otherwise the number is cleaned by ReplaceInvalidDigits and
     * ApplyDiallingRules and matched exactly. A missing row, a null Date, or any failure,
     * including a date that does not fit the pattern, gives a UserLastSeen with a null date and
     * status 0, which the array overload treats as a miss.
     */
    public static UserLastSeen GetUserLastSeen(String number) {
    	UserLastSeen userLastSeen = null;
    	if(!number.equalsIgnoreCase("0")) {
        	Cursor userCursor = null;
        	try {
        		AppDb usersDb = AppDb.getInstance();
        		SQLiteDatabase db = usersDb.getWritableDatabase();
        		number = ReplaceInvalidDigits(number);
        		number = ServerHub.callDetails.ApplyDiallingRules(number);
        		String checkAppUsersTable = "SELECT Date, Status FROM Horizon_Users WHERE Number=?";
        		userCursor = db.rawQuery(checkAppUsersTable, new String[] { number });
        		if (userCursor.moveToFirst()) {
        			String date = userCursor.getString(0);
        			if (date != null) {
        				int status = userCursor.getInt(1);
        				// The pattern is the same as iso8601Format, and parsing uses the device's
        				// default time zone.
        				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
        				try {
        					Date unparsedDate = dateFormat.parse(date);
        					Calendar calendarDate = Calendar.getInstance();
        					calendarDate.setTime(unparsedDate);
        					userLastSeen = new UserLastSeen(calendarDate, status);
        				}
        				catch (ParseException ex)
        				{
        					logMessage(logTag, "Value stored was not a valid date", ex);
        					return new UserLastSeen(null, 0);
        				}
        			}
        			else {
        				return new UserLastSeen(null, 0);
        			}
        		}
        		else {
        			return new UserLastSeen(null, 0);
        		}
    		} catch (Exception ex) {
    			logMessage(logTag, "Exception thrown when getting LastSeen for user", ex);
    			userLastSeen = new UserLastSeen(null, 0);
    		} finally {
    			if(userCursor != null && !userCursor.isClosed())
    				userCursor.close();
    		}
    	}
		return userLastSeen;
    }

    /**
     * Matches exactly on the dialling-rules form of the number. Any failure counts as not an app
     * user.
     */
    public static boolean IsAppUser(String number) {
    	boolean isAppUser = false;
    	Cursor userCursor = null;
    	try {
    		AppDb usersDb = AppDb.getInstance();
    		SQLiteDatabase db = usersDb.getWritableDatabase();
    		String checkAppUsersTable = "SELECT Number FROM Horizon_Users WHERE Number=?";
    		userCursor = db.rawQuery(checkAppUsersTable, new String[] { ServerHub.callDetails.ApplyDiallingRules(number) });
    		if (userCursor.moveToFirst()) {
    			isAppUser = true;
    		}
		} catch (Exception ex) {
			logMessage(logTag, "IsAppUser Exception", ex);
		} finally {
			if(userCursor != null && !userCursor.isClosed())
				userCursor.close();
		}
    	return isAppUser;
    }

    /**
     * Gets all the Horizon users that are currently in the Horizon_Users table.
     * @return A list of strings, each representing a user ext of one of the horizon users.
     */
    public static List<String> GetAppUsers() {
    	Cursor userCursor = null;
    	try {
    		List<String> appUsersNumbers;

    		AppDb usersDb = AppDb.getInstance();
    		SQLiteDatabase db = usersDb.getWritableDatabase();

    		String checkAppUsersTable =
                    "SELECT Number " +
                    "FROM Horizon_Users";

    		userCursor = db.rawQuery(checkAppUsersTable, null);
    		appUsersNumbers = new ArrayList<String>();
    		while (userCursor.moveToNext()) {
    			appUsersNumbers.add(userCursor.getString(0));
    		}

			return appUsersNumbers;
		} catch (Exception ex) {
			logMessage(logTag, "GetAppUsers() Exception", ex);
		} finally {
			if(userCursor != null && !userCursor.isClosed()) {
				userCursor.close();
            }
		}

		// Each failure path returns a new empty list, never null.
		return new ArrayList<String>();
	}

	/**
	 * Lists app users, without duplicates, whose group has at least one stored message.
	 * Horizon_Users.Number must equal Groups.Number, and a Messages row must point at that group.
	 * Returns an empty list on failure.
	 */
	public static List<String> GetAppUsersYouHaveChatsWith() {
		Cursor userCursor = null;
		try {
			List<String> appUsersNumbers;

			AppDb usersDb = AppDb.getInstance();
			SQLiteDatabase db = usersDb.getWritableDatabase();

			String checkAppUsersTable =
                    "SELECT DISTINCT " + AppDb.GetTableColumn("Horizon_Users", "Number") +
                    " FROM Groups, Messages, Horizon_Users" +
                    " WHERE " + AppDb.GetTableColumn("Horizon_Users", "Number") +
                            "=" + AppDb.GetTableColumn("Groups", "Number") +
                    " AND " + AppDb.GetTableColumn("Messages", "GroupID") +
                            "=" + AppDb.GetTableColumn("Groups", "_id");

			userCursor = db.rawQuery(checkAppUsersTable, null);
			appUsersNumbers = new ArrayList<String>();
			while (userCursor.moveToNext()) {
				appUsersNumbers.add(userCursor.getString(0));
			}

			return appUsersNumbers;
		} catch (Exception ex) {
			logMessage(logTag, "GetAppUsersYouHaveChatsWith Exception", ex);
		} finally {
			if(userCursor != null && !userCursor.isClosed()) {
				userCursor.close();
			}
		}

		return new ArrayList<String>();
	}

    /**
     * Marks the number as last seen with status 1, then appends a Recent_Calls row. The VALUES
     * list is positional: a null _id so SQLite assigns one, then the type string, the
     * dialling-rules number, datetime('now') (which SQLite evaluates in UTC), and duration, units
     * and data used as strings. Any change to the table's column order must be mirrored here.
     * Returns false for a null call or number, or when the insert throws.
     */
    public static boolean SaveNumberToDb(RecentCall call) {
		boolean numberWasWritten = false;
		if (call != null && call.GetNumber() != null)
		{
	    	try {
				AppDb missedCallsDb = AppDb.getInstance();
		    	SQLiteDatabase db = missedCallsDb.getWritableDatabase();
		    	UpdateUserLastSeen(call.GetNumber(), 1);
		    	String completeNumber = ServerHub.callDetails.ApplyDiallingRules(call.GetNumber());
		    	logMessage("SaveNumberToDb", completeNumber);
		    	String sql = "INSERT INTO Recent_Calls VALUES (null, ?, ?, datetime('now'), ?, ?, ?)";
		    	db.execSQL(sql, new Object[] {
		    			String.valueOf(call.GetTypeString()),
		    			completeNumber,
		    			String.valueOf(call.GetDuration()),
		    			String.valueOf(call.GetUnits()),
		    			String.valueOf(call.GetDataUsed()) });
		    	numberWasWritten = true;
			} catch (Exception ex) {
				logMessage(logTag, "SaveNumberToDb Exception", ex);
			}
		}
        return numberWasWritten;
	}

    /**
     * Requires a logged-in user and returns false otherwise. After that, the delete's outcome is
     * only logged and true is returned, including when no row had that _id.
     */
    public static boolean DeleteCallFromDb(String id) {
		boolean databaseUpdated = true;
    	try {
    		if (!Session.IsLoggedIn()) {
				return false;
			}
			AppDb messagesDb = AppDb.getInstance();
	    	SQLiteDatabase db = messagesDb.getWritableDatabase();
	    	String deleteEntry =
	    			"DELETE FROM Recent_Calls" +
    				" WHERE _id=?";
			db.execSQL(deleteEntry, new Object[] { id });
		} catch (Exception ex) {
			logMessage(logTag, "DeleteCallFromDb Exception", ex);
		}
        return databaseUpdated;
	}
    
    /**
     * Deletes by the row _id. DeleteMessageFromDbByMessageId matches the separate MessageId column
     * instead. Both return true whatever the delete did.
     */
    public static boolean DeleteMessageFromDb(long id) {
		boolean databaseUpdated = true;
    	try {
			AppDb messagesDb = AppDb.getInstance();
	    	SQLiteDatabase db = messagesDb.getWritableDatabase();
	    	String deleteEntry =
	    			"DELETE FROM Messages" +
    				" WHERE _id=" + id;
			db.execSQL(deleteEntry);
		} catch (Exception ex) {
			logMessage(logTag, "DeleteMessageFromDb Exception", ex);
		}
        return databaseUpdated;
	}
    
    public static boolean DeleteMessageFromDbByMessageId(long messageId) {
		boolean databaseUpdated = true;
    	try {
			AppDb messagesDb = AppDb.getInstance();
	    	SQLiteDatabase db = messagesDb.getWritableDatabase();
	    	String deleteEntry =
	    			"DELETE FROM Messages" +
    				" WHERE MessageId=" + messageId;
			db.execSQL(deleteEntry);
		} catch (Exception ex) {
			logMessage(logTag, "DeleteMessageFromDbByMessageId Exception", ex);
		}
        return databaseUpdated;
	}

    /**
     * Reads Number from the Users table, not Chats, for the given _id. Returns null when the row
     * is absent or the query fails.
     */
    public static String GetChatPhoneNumber(long id) {
		final String NAME = "Number";
		String chatNumber = null;
    	try {
			AppDb messagesDb = AppDb.getInstance();
	    	SQLiteDatabase db = messagesDb.getWritableDatabase();
	    	String phoneNumberQuery =
	    			"SELECT " + NAME +
    				" FROM Users"
    				+ " WHERE _id='" + id + "'";
	    	Cursor phoneNumberCursor = db.rawQuery(phoneNumberQuery, null);
	    	if (phoneNumberCursor.moveToFirst()) {
	    		int phoneNumberIndex = phoneNumberCursor.getColumnIndex(NAME);
	    		chatNumber = phoneNumberCursor.getString(phoneNumberIndex);
	    	}
		} catch (Exception ex) {
			logMessage(logTag, "GetChatPhoneNumber Exception", ex);
		}
		return chatNumber;
	}
    
    /**
     * Passes each Groups _id to DeleteConversationFromDb in turn. The cursor over Groups stays
     * open while those rows are deleted and is closed in finally. Returns true even if a deletion
     * fails.
     */
    public static boolean DeleteAllConversationsFromDb() {
		boolean databaseUpdated = true;
		Cursor conversationsCursor = null;
    	try {
			AppDb messagesDb = AppDb.getInstance();
	    	SQLiteDatabase db = messagesDb.getWritableDatabase();
	        String selectIds = "SELECT " + AppDb.GetTableColumn("Groups", "_id") + " FROM Groups";
	        conversationsCursor = db.rawQuery(selectIds, null);
	        int groupIdIndex = conversationsCursor.getColumnIndex("_id");
	        while (conversationsCursor.moveToNext()) {
	    		long groupId = conversationsCursor.getInt(groupIdIndex);
	    		DeleteConversationFromDb(groupId);
	    	}
		} catch (Exception ex) {
			logMessage(logTag, "DeleteChatFromDb Exception", ex);
		}
		finally {
        	if(conversationsCursor != null && !conversationsCursor.isClosed())
        		conversationsCursor.close();
        }
		
        return databaseUpdated;
	}
    
    /**
     * 
     * @param id The _id of the chat row.
     * @return false if the chat was not found.
     */
    public static boolean DeleteConversationFromDb(long id) {
		boolean databaseUpdated = true;
		// A non-empty UserPermissions on the chat marks it as a group chat. Its Groups.Number is
		// read before any deletion, because the Groups row is removed below. That number is sent
		// to the server as a DeleteGroup request on a background thread, and local deletion
		// continues without waiting for it.
		try {
			AppDb messagesDb = AppDb.getInstance();
	    	SQLiteDatabase db = messagesDb.getWritableDatabase();
	    	String isAGroupChatQuery =
	    			"SELECT UserPermissions, GroupID " +
    				"FROM Chats " +
    				"WHERE _id='" + id + "'";
	    	Cursor isAGroupChatCursor = db.rawQuery(isAGroupChatQuery, null);
	    	if (isAGroupChatCursor.moveToFirst()) {
	    		int userPermissionsIndex = isAGroupChatCursor.getColumnIndex("UserPermissions");
	    		int groupIdIndex = isAGroupChatCursor.getColumnIndex("GroupID");
	    		String userPermissions = isAGroupChatCursor.getString(userPermissionsIndex);
	    		String groupIdNumber = isAGroupChatCursor.getString(groupIdIndex);
	    		if (Strings.isNotNullAndNotEmpty(userPermissions)) {
	    			String getGroupIdQuery = "SELECT Number FROM Groups WHERE _id=?";
	    			Cursor groupIdNumberCursor = db.rawQuery(getGroupIdQuery, new String[] { groupIdNumber });
	    			if (groupIdNumberCursor.moveToFirst()) {
	    				int groupIdNumberIndex = groupIdNumberCursor.getColumnIndex("Number");
	        			String groupIdNumber2 = groupIdNumberCursor.getString(groupIdNumberIndex);
	        			DeleteGroupOnTheServer(groupIdNumber2);
	    			}
	    		}
	    	}
	    	
	    	// Deletes in this order: the Groups row, then that group's Messages, then the Chats
	    	// row itself. If the chat is not found, the method returns false with nothing deleted.
	    	// No transaction wraps the steps, so an exception partway through leaves the earlier
	    	// deletes in place and still returns true.
	    	String getMessageId =
	    			"SELECT GroupID" +
    				" FROM Chats"
    				+ " WHERE _id='" + id + "'";
	    	Cursor messageCursor = db.rawQuery(getMessageId, null);
	    	if (messageCursor.moveToFirst()) {
	    		int groupIdIndex = messageCursor.getColumnIndex("GroupID");
	    		int groupId = messageCursor.getInt(groupIdIndex);
	    		String deleteGroup =
	            			"DELETE FROM Groups" +
	        				" WHERE _id=" + groupId;
	    		db.execSQL(deleteGroup);
	    	}
	    	else {
	    		return false;
	    	}
	    	String deleteMessages =
	    			"DELETE FROM Messages" +
    				" WHERE GroupID=" + messageCursor.getInt(0);
			db.execSQL(deleteMessages);
			
			String deleteEntry =
	    			"DELETE FROM Chats" +
    				" WHERE _id='" + id + "'";
			db.execSQL(deleteEntry);
		} catch (Exception ex) {
			logMessage(logTag, "DeleteChatFromDb Exception", ex);
		}
        return databaseUpdated;
	}

	/**
	 * Runs the request on a new single-thread executor. shutdown lets the submitted task finish
	 * but accepts no more tasks, so the thread ends after one request and this method returns at
	 * once. The returned Future is not kept, so the status set on the request (the node's reply,
	 * or Error after an exception) is not read here.
	 */
	private static void DeleteGroupOnTheServer(final String groupId)
	{
		final GroupAdminNodeRequest makeAdmin = new GroupAdminNodeRequest(GroupAdminSubInstruction.DeleteGroup, groupId, new ArrayList<Long>(), String.valueOf(RouteCategory.GroupAdmin.getRouteCategoryBit()));
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Callable<GroupAdminNodeRequest> callable = new Callable<GroupAdminNodeRequest>() {

			private GroupAdminNodeRequest request = makeAdmin;

		    public GroupAdminNodeRequest call() throws Exception {
		    	try
		    	{
		    		NodeStatus status = request.SendRequest();
		    		request.setStatus(status);
		    	}
		    	catch (Exception ex)
		    	{
		    		request.setStatus(NodeStatus.Error);
		    	}
		        return request;
		    }
		};
		executor.submit(callable);
		executor.shutdown();
	}

    /**
     * Returns the Reference of the message with that row _id. Returns null for a negative ID, a
     * missing row or a failure.
     */
    public static String GetMessageReference(long rowId) {
		String reference = null;
		if (rowId >= 0) {
	    	try {
				AppDb messagesDb = AppDb.getInstance();
		    	SQLiteDatabase db = messagesDb.getWritableDatabase();
		    	Cursor c = db.rawQuery("SELECT Reference FROM Messages WHERE _id='" + rowId + "'", null);
		        if (c.moveToFirst()) {
		        	reference = c.getString(0);
		        }
			}
	    	catch (Exception ex) {
            	logMessage(logTag, "GetMessageReference Exception", ex);
			}
		}
		return reference;
	}
    
    public static long WriteMessageToDb(IDbMessage messageObject) {
		// The convenience overloads pass an empty pretty name and empty permissions, with
		// group-permission checks on.
		return WriteMessageToDb(messageObject, "");
    }
    
    public static long WriteMessageToDb(IDbMessage messageObject, String groupPrettyName) {
    	return WriteMessageToDb(messageObject, groupPrettyName, "");
    }

    /**
     *
     * @param messageObject The object that contains the database information.
     * @param groupPrettyName The pretty name of the conversation.
     * @param userPermissions The permissions of the group.
     * @return The row id of the inserted message, or -1.
     */
    public static long WriteMessageToDb(IDbMessage messageObject, String groupPrettyName, String userPermissions) {
    	return WriteMessageToDb(messageObject, groupPrettyName, userPermissions, true);
    }
	
    /**
     * Stores one message and the conversation it belongs to. Messages with direction 0 or 2 update
     * the sender's last-seen time. The local user's extension is added to Users if absent, and its
     * _id becomes the new chat's UserID. Adverts skip all group handling and are stored with
     * GroupID -1. Other messages find or create a Groups row keyed by the message number, plus its
     * Chats row, may start a GroupMembershipsCheckerTask, and can raise the unread count. Returns
     * the new Messages row id, or -1 on any failure.
     */
    public static long WriteMessageToDb(IDbMessage messageObject, String groupPrettyName, String userPermissions, boolean checkGroupPermissions) {
    	long rowId = -1;
		try {
			AppDb messagesDb = AppDb.getInstance();
	    	SQLiteDatabase db = messagesDb.getWritableDatabase();

	    	if (messageObject.getDirection() == 0 ||
					messageObject.getDirection() == 2) {
	    		UpdateUserLastSeen(messageObject.getNumber(), 1);
	    	}

			long userExt = Preferences.getLong(Preference.UserExt);
	        // The extension is inlined as a quoted literal. NOT EXISTS with LIMIT 1 makes the
	        // insert do nothing when the Number is already in Users.
	        String insertIntoUsersTable =
					"INSERT INTO Users (Number)" +
							" SELECT * FROM (SELECT '" + userExt + "')" +
							" WHERE NOT EXISTS (" +
							"SELECT Number" +
							" FROM Users" +
							" WHERE Number = '" + userExt + "'" +
							") LIMIT 1;)";
	        db.execSQL(insertIntoUsersTable);
	        String selectId = "SELECT _id FROM Users WHERE Number=" + userExt;
	        Cursor cursor = db.rawQuery(selectId, null);
	        // userId stays -1 if the select finds nothing; getInt limits it to 32 bits.
	        long userId = -1;
	        if (cursor.moveToFirst()) {
	        	userId = cursor.getInt(0);
	        }
	        cursor.close();

			long groupId = -1;
	        if (messageObject.getType() != DataMessageSegmentType.Advert.getProtocolValue()) {
		        String selectGroup = "SELECT * FROM Groups WHERE Number=?";
		        Cursor groupCursor = db.rawQuery(selectGroup, new String[] { messageObject.getNumber() });
		        if (groupCursor.moveToFirst()) {
		        	int idColumn = groupCursor.getColumnIndex("_id");
		        	groupId = (int)groupCursor.getInt(idColumn);
		        	// For an existing group, non-empty permissions overwrite UserPermissions on
		        	// every chat with this GroupID.
		        	if (Strings.isNotNullAndNotEmpty(userPermissions) && groupId > 0) {
		        		ContentValues chatRow = new ContentValues();
		        		chatRow.put("UserPermissions", userPermissions);
		        		String[] whereArgs = new String[1];
		        		whereArgs[0] = String.valueOf(groupId);
		        		db.update("Chats", chatRow, "GroupID=?" , whereArgs);
		        	}
					// With a pretty name and checks enabled, a chat whose permissions are still
					// empty triggers a membership check, but only while MainActivity has an
					// instance. The message number is parsed as a long, so a non-numeric number
					// throws here; the outer catch logs it and no message row is written.
					if (groupPrettyName != null && !groupPrettyName.equals("") && checkGroupPermissions) {
			        	String selectPermissions = "SELECT UserPermissions FROM Chats WHERE GroupID='" + String.valueOf(groupId) + "'";
			        	Cursor permissionsExistCursor = db.rawQuery(selectPermissions, null);
			        	if (permissionsExistCursor.moveToFirst()) {
			        		String permissions = permissionsExistCursor.getString(0);
			        		if (Strings.isNullOrEmpty(permissions) && MainActivity.getInstance() != null) {
			        			GroupMembershipsCheckerTask checker = new GroupMembershipsCheckerTask(MainActivity.getInstance(), (Long.valueOf(messageObject.getNumber()).longValue()), groupPrettyName);
				        		checker.Execute();
			        		}
			        	}
			        	permissionsExistCursor.close();
		        	}
		        }
		        else {
		        	// For a new conversation, a Groups row is inserted and its id links a new
		        	// Chats row. NewMetaDataSent starts at 1 when profile_picture.png exists in
		        	// the user-images directory, and 0 otherwise. Permissions are kept only if
		        	// they contain "="; otherwise "" is stored.
		        	String number = messageObject.getNumber();
		        	ContentValues groupRow = new ContentValues();
		        	groupRow.put("Number", number);
		    		groupId = db.insert("Groups", null, groupRow);
		        	ContentValues chatRow = new ContentValues();
		    		chatRow.put("UserID", userId);
		    		chatRow.put("GroupID", groupId);
		    		chatRow.put("PrettyName", groupPrettyName);
		    		String dirName = FileSystem.GetUserImagesDir() + "/";
		    		String profilePictureName = dirName + Session.PROFILE_PICTURE_PNG;
		    		File profilePicture = new File(profilePictureName);
		    		int shouldSentMetaData = profilePicture.exists() ? 1 : 0;
	            	chatRow.put("NewMetaDataSent", shouldSentMetaData);
		    		if (Strings.isNotNullAndNotEmpty(userPermissions) && userPermissions.contains("=")) {
		    			chatRow.put("UserPermissions", userPermissions);
		    		}
		    		else {
		    			chatRow.put("UserPermissions", "");
		    		}
		        	db.insert("Chats", null, chatRow);
		        	// A new group that has a pretty name but no permissions starts the membership
		        	// check straight away.
		        	if ((userPermissions == null || userPermissions.equals("")) && groupPrettyName != null && !groupPrettyName.equals("") && checkGroupPermissions) {
		        		GroupMembershipsCheckerTask checker = new GroupMembershipsCheckerTask(MainActivity.getInstance(), (Long.valueOf(messageObject.getNumber()).longValue()), groupPrettyName);
		        		checker.Execute();
		        	}
		        }
		        groupCursor.close();
		        // Only new messages with direction 0 or 2 add one to the unread count.
		        // UpdateChatNewTextMessages matches Chats.GroupID, the same id used here.
		        if (messageObject.isNew() && (messageObject.getDirection() == 0 || messageObject.getDirection() == 2)) {
		        	Session.UpdateChatNewTextMessages(groupId, 1);
		        }
	        }
			String date = messageObject.getDate();
			logMessage(logTag, "Date: " + date);
			ContentValues messageRow = new ContentValues();
			messageRow.put("GroupID", groupId);
			messageRow.put("Direction", messageObject.getDirection());
			messageRow.put("Message", messageObject.getMessage());
			messageRow.put("Type", messageObject.getType());
			messageRow.put("Date", messageObject.getDate());
			messageRow.put("Data2", messageObject.getDate2());
			messageRow.put("Status", messageObject.getStatus());
			messageRow.put("Is_New", Convert.BooleanToInt(messageObject.isNew()));
			messageRow.put("Reference", messageObject.getReference());
			messageRow.put("Reference2", messageObject.getReference2());
			messageRow.put("MessageId", messageObject.getMessageId());
			messageRow.put("HeaderId", messageObject.getHeaderId());
			messageRow.put("Is_CarbonCopy", messageObject.isCarbonCopy());
			// Every message starts with AckCount 0. incrementAckCount raises it, and
			// setRecallAckCount sets it to -1.
			messageRow.put("AckCount", 0);
	    	// SQLiteDatabase.insert returns -1 on failure instead of throwing, and that value is
	    	// returned unchanged.
	    	rowId = db.insert("Messages", null, messageRow);
	    	Long messageIdAsLong = Long.valueOf(messageObject.getMessageId());
	    	// GroupDetails messages, and messages with direction 0 or 2, are remembered in memory,
	    	// so isMessageIdExistingIncoming can answer without a query.
	    	if(messageObject.getType() == DataMessageSegmentType.GroupDetails.getProtocolValue()
					|| (messageObject.getDirection() == 0
						|| messageObject.getDirection() == 2)) {
	    		pushRecentMessageId(messageIdAsLong);
	    	}
		}  catch (Exception ex) {
			logMessage(logTag, "WriteMessageToDb Exception", ex);
		}
        return rowId;
	}
    
    /**
     * Scans every advert, parses its ExpirationDate with iso8601Format in UTC, and deletes each
     * advert whose expiry time is earlier than now. For an expiry one minute in the past,
     * currentTime exceeds endTime by 60,000 ms and the row is deleted; equal times are kept. One
     * unparsable date ends the scan through the outer catch, leaving later rows unchecked, and
     * returns false.
     */
    public static boolean DeleteExpiredAdsFromDb() {
    	boolean adsWereDeleted = false;
    	Cursor advertsCursor = null;
    	try {
			AppDb messagesDb = AppDb.getInstance();
	    	SQLiteDatabase db = messagesDb.getWritableDatabase();
	    	String getAdvertCredit =
    				"SELECT fMessageID, ExpirationDate" +
    				" FROM Adverts";
	    	advertsCursor = db.rawQuery(getAdvertCredit, null);

	        int idColumn = advertsCursor.getColumnIndex("fMessageID");
	        int expirationColumn = advertsCursor.getColumnIndex("ExpirationDate");

	        while (advertsCursor.moveToNext()) {
	    		long id = advertsCursor.getLong(idColumn);
	    		String expiryString = advertsCursor.getString(expirationColumn);
	            Calendar current = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	            SimpleDateFormat WithoutSeconds = new SimpleDateFormat(iso8601Format, Locale.getDefault());
	            WithoutSeconds.setTimeZone(TimeZone.getTimeZone("UTC"));
	            Calendar expiry = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	            expiry.setTime(WithoutSeconds.parse(expiryString));
	            String currentdate = WithoutSeconds.format(current.getTime());
	            long currentTime = current.getTimeInMillis();
	            long endTime = expiry.getTimeInMillis();

	            
	            if (currentTime > endTime) {
	            	DeleteAdvertFromDb(id);
	            }
	    	}
	    	adsWereDeleted = true;
		} catch (Exception ex) {
			logMessage(logTag, "DeleteExpiredAdverts Exception", ex);
		}
    	finally {
        	if(advertsCursor != null && !advertsCursor.isClosed())
        		advertsCursor.close();
        }
        return adsWereDeleted;
	}
    
    /**
     * Removes adverts whose fMessageID matches, which is the Messages row id the advert was linked
     * to in WriteMessageAndAdvertToDb; the Messages row itself stays. Returns true even on
     * failure.
     */
    public static boolean DeleteAdvertFromDb(long id) {
		boolean databaseUpdated = true;
    	try {
			AppDb messagesDb = AppDb.getInstance();
	    	SQLiteDatabase db = messagesDb.getWritableDatabase();
	    	String deleteAdvert =
	    			"DELETE FROM Adverts" +
    				" WHERE fMessageID=" + id;
			db.execSQL(deleteAdvert);
		} catch (Exception ex) {
			logMessage(logTag, "DeleteMessageFromDb Exception", ex);
		}
        return databaseUpdated;
	}
    
    /**
     * Rejects negative advert IDs with false. Matches on AdvertID, not fMessageID, and stamps
     * BalanceUpdateTimestamp with epoch milliseconds. True means the update ran, even if no row
     * matched.
     */
    public static boolean UpdateAdvertCredit(long advertId, int updatedCredit) {
		boolean balanceUpdated = false;
		if (advertId >= 0) {
	    	try {
				AppDb messagesDb = AppDb.getInstance();
		    	SQLiteDatabase db = messagesDb.getWritableDatabase();
		    	long timeStamp = Calendar.getInstance().getTimeInMillis();
		    	ContentValues balanceValues = new ContentValues();
		    	balanceValues.put("CurrentBalance", updatedCredit);
		    	balanceValues.put("BalanceUpdateTimestamp", timeStamp);
		        String[] whereArgs = new String[1];
		        whereArgs[0] = advertId + "";
		        db.update("Adverts", balanceValues, "AdvertID=?" , whereArgs);
		        balanceUpdated = true;
			} catch (Exception ex) {
				logMessage(logTag, "UpdateMessageStatus Exception", ex);
			}
		}
        return balanceUpdated;
	}
    
    /**
     * Sums CurrentBalance over advert messages joined to an Adverts row with a positive balance.
     * LIKE lower('%%') matches any non-null text, so it drops only rows whose Message is NULL. On
     * failure, the partial sum gathered so far is returned.
     */
    public static int GetAdvertsBalance() {
		int totalCredit = 0;
    	Cursor advertsCursor = null;
    	try {
			AppDb messagesDb = AppDb.getInstance();
	    	SQLiteDatabase db = messagesDb.getWritableDatabase();
	    	String getMessages =
					"SELECT * FROM Messages, Adverts" +
					" WHERE " + AppDb.GetTableColumn("Messages", "Type") +
									"=" + DataMessageSegmentType.Advert.getProtocolValue() +
					" AND " + AppDb.GetTableColumn("Messages", "_id") +
									"=" + AppDb.GetTableColumn("Adverts", "fMessageID") +
					" AND " + AppDb.GetTableColumn("Adverts", "CurrentBalance") +
									" > 0 " +
						" AND lower(Message) LIKE lower('%%')";

	    	advertsCursor = db.rawQuery(getMessages, null);

	        int currentCreditColumn = advertsCursor.getColumnIndex("CurrentBalance");

	        while (advertsCursor.moveToNext()) {
	    		int credit = advertsCursor.getInt(currentCreditColumn);
	    		totalCredit += credit;
	    	}
		} catch (Exception ex) {
			logMessage(logTag, "UpdateMessageStatus Exception", ex);
		}
    	finally {
        	if(advertsCursor != null && !advertsCursor.isClosed())
        		advertsCursor.close();
        }
        return totalCredit;
	}
    
    /**
     * Counts the same rows that GetAdvertsBalance sums. -1 means the query failed, and 0 means
     * there are no active adverts.
     */
    public static int GetActiveAdverts() {
    	int activeAdverts = 0;
    	Cursor advertsCursor = null;
    	try {
			AppDb messagesDb = AppDb.getInstance();
	    	SQLiteDatabase db = messagesDb.getWritableDatabase();
	    	String getMessages =
					"SELECT * FROM Messages, Adverts" +
					" WHERE " + AppDb.GetTableColumn("Messages", "Type") +
									"=" + DataMessageSegmentType.Advert.getProtocolValue() +
					" AND " + AppDb.GetTableColumn("Messages", "_id") + "=" + AppDb.GetTableColumn("Adverts", "fMessageID") +
					" AND " + AppDb.GetTableColumn("Adverts", "CurrentBalance") +
									" > 0 " +
					" AND lower(Message) LIKE lower('%%')";

	    	advertsCursor = db.rawQuery(getMessages, null);

	    	activeAdverts = advertsCursor.getCount();
		} catch (Exception ex) {
			activeAdverts = -1;
			logMessage(logTag, "UpdateMessageStatus Exception", ex);
		}
    	finally {
        	if(advertsCursor != null && !advertsCursor.isClosed())
        		advertsCursor.close();
        }
        return activeAdverts;
	}


    /**
     * Returns CurrentBalance for one AdvertID: 0 when no row matches and -1 when the query fails,
     * so the two cases can be told apart.
     */
    public static int GetAdvertCredit(long advertID) {
        int credit = 0;

        try {
            AppDb db = AppDb.getInstance();
            SQLiteDatabase sqliteDB = db.getWritableDatabase();
            String getAdvertCredit = "SELECT CurrentBalance" +
                    " FROM Adverts" +
                    " WHERE " + AppDb.GetTableColumn("Adverts", "AdvertID") + "=" + advertID;

            Cursor messagesCursor = sqliteDB.rawQuery(getAdvertCredit, null);

            if (messagesCursor.moveToFirst()) {
                credit = messagesCursor.getInt(0);
            }
        } catch (Exception ex) {
            credit = -1;
            logMessage(logTag, "UpdateMessageStatus Exception", ex);
        }
        return credit;
    }
    
    /**
     * Maps the advert's fields onto Adverts columns. fMessageID must already hold the Messages row
     * id, which WriteMessageAndAdvertToDb sets before calling.
     */
    public static long WriteAdvertToDb(MessageAdvert advert) {
    	long rowId = -1;
		try {
			AppDb messagesDb = AppDb.getInstance();
	    	SQLiteDatabase db = messagesDb.getWritableDatabase();
	        ContentValues insertValues = new ContentValues();
	        insertValues.put("fMessageID", advert.GetMessgaeId());
	        insertValues.put("AdvertID", advert.GetAdvertId());
	        insertValues.put("Duration", advert.GetDuration());
	        insertValues.put("TotalBalance", advert.GetStartingCredit());
	        insertValues.put("CurrentBalance", advert.GetCurrentCredit());
	        insertValues.put("BalanceUpdateTimestamp" , advert.GetBalanceUpdateTimestamp());
	        insertValues.put("AdvertBanner", advert.GetBannerFilePath());
	        insertValues.put("ExpirationDate", advert.GetDisplayExpirationDate());
	        insertValues.put("LargeAdvertImage", advert.GetLargeImageFilePath());
	        db.insert("Adverts", null, insertValues);
		}  catch (Exception ex) {
			logMessage(logTag, "WriteMessageToDb Exception", ex);
		}
        return rowId;
	}
    
    /**
     * The message is written first, so its row id can be stored on the advert as fMessageID. If
     * the message write fails, -1 is set on the advert and written as its link.
     */
    public static long WriteMessageAndAdvertToDb(DbMessage message, MessageAdvert advert) {
    	long newMessageId = WriteMessageToDb(message);
    	advert.SetMessageId(newMessageId);
    	WriteAdvertToDb(advert);
		return newMessageId;
    }
    
    /**
     * Negative IDs give false without touching the database. Matches on the row _id, and true
     * means the update executed, not that a row changed.
     */
    public static boolean UpdateMessageCharge(long id, int cost) {
		boolean messageWasUpdated = false;
		if (id >= 0) {
	    	try {
				AppDb messagesDb = AppDb.getInstance();
		    	SQLiteDatabase db = messagesDb.getWritableDatabase();
		    	ContentValues messageRow = new ContentValues();
		    	messageRow.put("Cost", cost);
		        String[] whereArgs = new String[1];
		        whereArgs[0] = id + "";
		        db.update("Messages", messageRow, "_id=?" , whereArgs);
		        messageWasUpdated = true;
			} catch (Exception ex) {
				logMessage(logTag, "UpdateMessageStatus Exception", ex);
			}
		}
        return messageWasUpdated;
	}
    
    /**
     * Same contract as UpdateMessageCharge, but writes Status instead of Cost.
     * AutoSendUnsentMessages later selects the rows whose Status is 4.
     */
    public static boolean UpdateMessageStatus(long id, int status) {
		boolean messageWasUpdated = false;
		if (id >= 0) {
	    	try {
				AppDb messagesDb = AppDb.getInstance();
		    	SQLiteDatabase db = messagesDb.getWritableDatabase();
		    	ContentValues messageRow = new ContentValues();
		    	messageRow.put("Status", status);
		        String[] whereArgs = new String[1];
		        whereArgs[0] = String.valueOf(id);
		        db.update("Messages", messageRow, "_id=?" , whereArgs);
		        messageWasUpdated = true;
			} catch (Exception ex) {
				logMessage(logTag, "UpdateMessageStatus Exception", ex);
			}
		}
        return messageWasUpdated;
	}
    
    /**
     * Has no check for a negative id; such an update simply matches nothing and true is returned.
     */
    public static boolean UpdateMessageIsNew(long id, boolean isNew) {
		boolean messageWasUpdated = false;
    	try {
			AppDb messagesDb = AppDb.getInstance();
	    	SQLiteDatabase db = messagesDb.getWritableDatabase();
	    	ContentValues messageRow = new ContentValues();
	    	messageRow.put("Is_New", Convert.BooleanToInt(isNew));
	        String[] whereArgs = new String[1];
	        whereArgs[0] = String.valueOf(id);
	        db.update("Messages", messageRow, "_id=?" , whereArgs);
	        messageWasUpdated = true;
		} catch (Exception ex) {
			logMessage(logTag, "UpdateMessageIsNew Exception", ex);
		}
        return messageWasUpdated;
	}
    
    /**
     * Stores the given string as the row's Reference. Returns true unless the update throws.
     */
    public static boolean UpdateMessageReference(long id, String format) {
		boolean messageWasUpdated = false;
    	try {
			AppDb messagesDb = AppDb.getInstance();
	    	SQLiteDatabase db = messagesDb.getWritableDatabase();
	    	ContentValues messageRow = new ContentValues();
	    	messageRow.put("Reference", format);
	        String[] whereArgs = new String[1];
	        whereArgs[0] = String.valueOf(id);
	        db.update("Messages", messageRow, "_id=?" , whereArgs);
	        messageWasUpdated = true;
		} catch (Exception ex) {
			logMessage(logTag, "WriteMessageToDb Exception", ex);
		}
        return messageWasUpdated;
	}

    /**
     * Attempts to send unsent messages
     * @return Whether or not we attempted to send unsent messages
     */
    public static boolean AutoSendUnsentMessages() {
    	Cursor chatsCursor = null;
		try
    	{
			boolean sendingMessages = false;
			// Does nothing and returns false unless the AutoUploadVoicemails preference is on and
			// IsOnline reports a connection. That one preference gates every message type below.
			if(Preferences.getBoolean(Preference.AutoUploadVoicemails) && Session.IsOnline())
			{
				AppDb messagesDb = AppDb.getInstance();
		    	SQLiteDatabase db = messagesDb.getWritableDatabase();

		    	String chatsQuery = 		"SELECT * FROM Chats " +
						    				"WHERE UnsentMessages > 0";

		    	// Chats with a positive UnsentMessages counter are the candidates;
		    	// UpdateChatUnsentMessages maintains that column.
		    	chatsCursor = db.rawQuery(chatsQuery, null);

				int unsentMessagesCount = chatsCursor.getCount();
				if (unsentMessagesCount <= 0) {
					return false;
				}
		    	int groupIdColumn = chatsCursor.getColumnIndex("GroupID");

				while(chatsCursor.moveToNext()) {
					long groupId = chatsCursor.getLong(groupIdColumn);

					// Within each candidate chat, only messages with Status 4 are resent.
					String messagesQuery = 	"SELECT " + AppDb.GetTableColumn("Messages", "_id") +
								", Number, Message, Type, Reference, Reference2, MessageId" +
							" FROM Messages, Groups" +
							" WHERE " + AppDb.GetTableColumn("Messages", "GroupID") + "=" + AppDb.GetTableColumn("Groups", "_id") +
								" AND GroupID=" + groupId +
								" AND Status=4";

					Cursor messagesCursor = db.rawQuery(messagesQuery, null);
					while (messagesCursor.moveToNext()) {

						int idColumn = messagesCursor.getColumnIndex("_id");
						int numberColumn = messagesCursor.getColumnIndex("Number");
						int messageColumn = messagesCursor.getColumnIndex("Message");
						int typeColumn = messagesCursor.getColumnIndex("Type");
						int referenceColumn = messagesCursor.getColumnIndex("Reference");
						int reference2Column = messagesCursor.getColumnIndex("Reference2");
						int messageIdColumn = messagesCursor.getColumnIndex("MessageId");

						long id = messagesCursor.getInt(idColumn);
						String number = messagesCursor.getString(numberColumn);
						String message = messagesCursor.getString(messageColumn);
						byte type = (byte)messagesCursor.getInt(typeColumn);
						String reference = messagesCursor.getString(referenceColumn);
						String reference2 = messagesCursor.getString(reference2Column);
						long messageId = messagesCursor.getLong(messageIdColumn);

						//These are the types that are resent once we are back online.
						AbstractUploader<?, ?, ?> uploader = null;

						// Each supported type gets its own uploader. Text and media go through
						// V2_DataMessageUploader, with AppStrings placeholder text in place of the
						// body for images, video and files. Voicemail uses an outbound
						// VoicemailEntry built from Reference, and SMS uses V2_SMSUploader. Any
						// other type is skipped.
						if (type == DataMessageSegmentType.Text.getProtocolValue()) {
							uploader = new V2_DataMessageUploader(MainActivity.getInstance(), id, number, message, type, reference, reference2, messageId);
						}
						else if (type == DataMessageSegmentType.VoiceMail.getProtocolValue()) {
							uploader = new VoicemailUploader(MainActivity.getInstance(), id, new VoicemailEntry(reference, VoicemailType.OUTBOUND), reference2, messageId);
						}
						else if (type == DataMessageSegmentType.Sms.getProtocolValue()) {
							uploader = new V2_SMSUploader(MainActivity.getInstance(), id, number, message, reference2);
						}
						else if (type == DataMessageSegmentType.Jpeg.getProtocolValue() || type == DataMessageSegmentType.Png.getProtocolValue()) {
							uploader = new V2_DataMessageUploader(MainActivity.getInstance(), id, number, AppStrings.TEXT_IMAGE, type, reference, reference2, messageId);
						}
						else if (type == DataMessageSegmentType.Mp4.getProtocolValue()) {
							uploader = new V2_DataMessageUploader(MainActivity.getInstance(), id, number, AppStrings.TEXT_VIDEO, type, reference, reference2, messageId);
						}
						else if (type == DataMessageSegmentType.Binary.getProtocolValue()) {
							uploader = new V2_DataMessageUploader(MainActivity.getInstance(), id, number, AppStrings.TEXT_FILE, type, reference, reference2, messageId);
						}
						if(uploader != null){
							uploader.Execute();
						}
	        		}
				}
				// True means the scan ran, not that any upload succeeded; each upload runs through
				// its uploader's Execute.
				sendingMessages = true;
			}
    		return sendingMessages;
    	}
    	catch (Exception ex) {
			logMessage(logTag, "GetUnsentMessages Exception", ex);
		}
        return false;
    }

	/**
	 * Gets greatest headerId from the HeaderId table.
	 */
	public static long getGreatestHeaderId() {
		// Reads the single HeaderId row. On an empty table a 0 row is inserted, but the count came
		// from a cursor that was already filled, so this call returns -1 and later calls read 0. A
		// query failure also returns -1.
		AppDb messagesDb = AppDb.getInstance();
		SQLiteDatabase db = messagesDb.getWritableDatabase();
		Cursor greatestHeaderIdCursor = null;
		try {
			String getGreatestHeaderId = "SELECT HeaderId.HeaderId FROM HeaderId";
			greatestHeaderIdCursor = db.rawQuery(getGreatestHeaderId, null);
			if (greatestHeaderIdCursor.getCount() == 0) { //Insert a starting value of 0 if the table is empty.
				ContentValues headerIdValues = new ContentValues();
				headerIdValues.put("HeaderId", 0L);
				db.insert("HeaderId", null, headerIdValues);
			}
			if (greatestHeaderIdCursor.moveToFirst()) {
				long headerId = greatestHeaderIdCursor.getLong(0);
				greatestHeaderIdCursor.close();
				return headerId;
			} else {
				logMessage(logTag, "greatestHeaderId not found");
			}
		} catch (Exception ex) {
			logMessage(logTag, "greatestHeaderId Table error!", ex);
			return -1;
		} finally {
			if (greatestHeaderIdCursor != null) {
				greatestHeaderIdCursor.close();
			}
		}

		return -1;
	}

	/**
	 * Get the latest user info from the LastUserUnfo table.
	 */
	public static String getLatestUserInfo() {
		// Returns "" for an empty table or a failure; otherwise it returns the UserInfo of the
		// first row. UpdateLatestUserInfo keeps at most one row there.
		AppDb messageDb = AppDb.getInstance();
		SQLiteDatabase db = messageDb.getWritableDatabase();
		Cursor latestUserInfoCursor = null;
		try {
			String getLatestUserInfo = "SELECT LastUserUnfo.UserInfo FROM LastUserUnfo";
			latestUserInfoCursor = db.rawQuery(getLatestUserInfo, null);
			if(latestUserInfoCursor.getCount() == 0) {
				return ""; //If there is no user info we set this to an empty string
			}
			if(latestUserInfoCursor.moveToFirst()) {
				String latestUserInfo = latestUserInfoCursor.getString(0);
				latestUserInfoCursor.close();
				return latestUserInfo;
			} else {
				logMessage(logTag, "latestUserInfo not found");
			}
		} catch (Exception ex) {
			logMessage(logTag, "latestUserInfo Table error!", ex);
			return "";
		} finally {
			if(latestUserInfoCursor != null) {
				latestUserInfoCursor.close();
			}
		}

		return "";
	}
    
    /**
     * Only ever raises the stored value: with 10 stored, a headerId of 7 changes nothing and 12
     * replaces it. A -1 from getGreatestHeaderId lets any non-negative value through. The update
     * has no WHERE clause, so every HeaderId row gets the value. Also returns true when nothing
     * needed to change.
     */
    public static boolean UpdateGreatestHeaderId(long headerId) {
		boolean greatestHeaderIdWasUpdated = true;
		long currentHeaderId = Session.getGreatestHeaderId();
		if(currentHeaderId < headerId) {
			try
			{
				AppDb messagesDb = AppDb.getInstance();
		    	SQLiteDatabase db = messagesDb.getWritableDatabase();
		    	
		    	ContentValues headerIdValues = new ContentValues();
		    	headerIdValues.put("HeaderId", headerId);
		    	db.update("HeaderId", headerIdValues, null, null);
			} catch (Exception ex) {
				greatestHeaderIdWasUpdated = false;
				logMessage(logTag, "UpdateGreatestHeaderId Exception", ex);
			}
		}
        return greatestHeaderIdWasUpdated;
	}
    
    /**
     * Replaces the table's contents with one row by deleting everything and then inserting. There
     * is no transaction, so a failed insert leaves the table empty, and getLatestUserInfo then
     * returns "".
     */
    public static boolean UpdateLatestUserInfo(String userInfo) {
        boolean latestUserInfoWasWritten = false;
		try
		{
			AppDb messagesDb = AppDb.getInstance();
	    	SQLiteDatabase db = messagesDb.getWritableDatabase();
	    	
	    	ContentValues userInfoValues = new ContentValues();
	    	userInfoValues.put("UserInfo", userInfo);
	    	db.delete("LastUserUnfo", null, null);
	    	db.insert("LastUserUnfo", null, userInfoValues);
	    	latestUserInfoWasWritten = true;
		} catch (Exception ex) {
			logMessage(logTag, "UpdateLatestUserInfo Exception", ex);
		}
        return latestUserInfoWasWritten;
	}
    
    /**
     * Checks the in-memory recent IDs first, then Messages rows with Direction 0 and this
     * MessageId. A query failure is logged and counts as not existing.
     */
    public static boolean isMessageIdExistingIncoming(long messageId) {
		boolean messageIdExists = false;
		if (containsRecentMessageId(Long.valueOf(messageId))) {
			return true;
		}
		AppDb messagesDb = AppDb.getInstance();
		SQLiteDatabase db = messagesDb.getWritableDatabase();
		Cursor messageIdExistsCursor = null;
		try
		{
			String messageIdExistsQuery = "SELECT Messages.MessageId FROM Messages WHERE Messages.MessageId="+messageId+" AND Messages.Direction=0"; 
			messageIdExistsCursor = db.rawQuery(messageIdExistsQuery, null);
			if (messageIdExistsCursor.getCount() > 0) {
				messageIdExists = true;
				messageIdExistsCursor.close();
				return true;
			}
			else {
				logMessage(logTag, "messageId not found");
			}
		} catch (Exception ex) {
			logMessage(logTag, "messageId Table error!", ex);
		} finally {
			if (messageIdExistsCursor != null) {
				messageIdExistsCursor.close();
			}
		}
        return messageIdExists;
	}
    
    /**
     * Inserts a new Alias/UserExt pair with no duplicate check. The lookups below take the first
     * matching row.
     */
    public static boolean addAlias(long currentAlias, long userExt) {
    	boolean aliasWasWritten = false;
        try
        {
            AppDb messagesDb = AppDb.getInstance();
            SQLiteDatabase db = messagesDb.getWritableDatabase();

            ContentValues aliasValues = new ContentValues();
            aliasValues.put("Alias", currentAlias);
            aliasValues.put("UserExt", userExt);
            db.insert("Aliass", null, aliasValues);
            aliasWasWritten = true;
        } catch (Exception ex) {
            logMessage(logTag, "addAlias Exception", ex);
        }
        return aliasWasWritten;
    }
    
    public static boolean isAliasNotExisting(long alias) {
		boolean aliasExists = isAliasExisting(alias);
        return !aliasExists;
	}
    
    /**
     * True when at least one Aliass row has this Alias. A query failure counts as false.
     */
    public static boolean isAliasExisting(long alias) {
		AppDb messagesDb = AppDb.getInstance();
		SQLiteDatabase db = messagesDb.getWritableDatabase();
		Cursor aliasExistsCursor = null;
		try
		{
			String aliasExistsQuery = "SELECT Aliass.Alias FROM Aliass WHERE Aliass.Alias="+alias;
			aliasExistsCursor = db.rawQuery(aliasExistsQuery, null);
			if (aliasExistsCursor.getCount() > 0) {
				aliasExistsCursor.close();
				return true;
			}
			else {
				logMessage(logTag, "alias not found");
			}
		} catch (Exception ex) {
			logMessage(logTag, "alias Table error!", ex);
		} finally {
			if (aliasExistsCursor != null) {
				aliasExistsCursor.close();
			}
		}
        return false;
	}

	/**
	 * Gets the userExt mapped to the given alias, or the alias itself if there is none.
	 */
    public static long getUserExtMappedToAlias(long alias) {
		AppDb messagesDb = AppDb.getInstance();
		SQLiteDatabase db = messagesDb.getWritableDatabase();
		Cursor aliasToUserExtCursor = null;
		try
		{
			// A query failure also falls back to returning the alias.
			String aliasToUserExt = "SELECT Aliass.UserExt FROM Aliass WHERE Aliass.Alias=" + alias;
			aliasToUserExtCursor = db.rawQuery(aliasToUserExt, null);
			if (aliasToUserExtCursor.moveToFirst()) {
				return aliasToUserExtCursor.getLong(0);
			}
			else
			{
				return alias;
			}
		} catch (Exception ex) {
			logMessage(logTag, "alias Table error!", ex);
			return alias;
		} finally {
			if (aliasToUserExtCursor != null) {
				aliasToUserExtCursor.close();
			}
		}
	}

	/**
	 * Gets the alias associated with a userExt from the database.
	 * @return The alias if it is found, then the userExt if no alias is found.
	 */
	public static String GetAlias(String userExt) {
		try
		{
			// "#", "*" and "+" are dropped before parsing, so "+4412" is looked up as 4412. The
			// alias found, or the extension itself, is completed by CompleteInboundPhoneNumber,
			// and a leading "00" is turned into "+". A value that still does not parse, such as
			// one with letters, is returned unchanged.
			long originalUserExt = Long.valueOf(Session.RemoveInvalidLongDigits(userExt));
			long originalAlias = getAliasMappedToUserExt(originalUserExt);
			String alias = String.valueOf(originalAlias);
			alias = ServerHub.callDetails.CompleteInboundPhoneNumber(alias);
			if (alias != null && alias.startsWith("00")) {
				alias = alias.replaceFirst("00", "+");
			}
			return alias;
		}
		catch (NumberFormatException ex) {
			//If we can't convert the userExt to a long for whatever reason we just return the userExt.
			return userExt;
		}
	}

	/**
	 * Gets the alias associated with the passed in userExt, returns the userExt back if there is no alias.
	 */
	public static long getAliasMappedToUserExt(long userExt) {
		AppDb messagesDb = AppDb.getInstance();
		SQLiteDatabase db = messagesDb.getWritableDatabase();
		Cursor aliasToUserExtCursor = null;
		try
		{
			// The reverse of getUserExtMappedToAlias: the first row whose UserExt matches gives
			// its Alias.
			String aliasToUserExt = "SELECT Aliass.Alias FROM Aliass WHERE Aliass.UserExt=" + userExt;
			aliasToUserExtCursor = db.rawQuery(aliasToUserExt, null);
			if (aliasToUserExtCursor.moveToFirst()) {
				long alias = aliasToUserExtCursor.getLong(0);
				return alias;
			}
			else {
				logMessage(logTag, "userExt not found returning the userExt as the alias by default");
			}
		} catch (Exception ex) {
			logMessage(logTag, "alias Table error!", ex);
			return userExt;
		} finally {
			if (aliasToUserExtCursor != null) {
				aliasToUserExtCursor.close();
			}
		}
		return userExt;
	}

    /**
     * Numeric input is first replaced by its alias, so the device-contact lookup uses the alias
     * form; non-numeric input is looked up as given. With no matching contact the ID is -1, and
     * the update then matches a Contacts row only if one has ContactID -1.
     */
    public static void UpdateContactIsAppUserByPhoneNumber(String phoneNumber, boolean isAppUser) {
		String stringAlias = phoneNumber;
    	try {
			long alias = getAliasMappedToUserExt(Long.parseLong(phoneNumber));
			stringAlias = String.valueOf(alias);
    	}
    	catch (NumberFormatException ex) {
    		//Not a numeric user ext, so the number is looked up as given.
    	}
		long contactID = Session.GetContactIdFromPhoneNumber(stringAlias);
    	Session.UpdateContactIsAppUserByContactID(contactID, isAppUser);
    }
    
    /**
     * Gets the display name from the app's own Contacts table, not the device contacts. Returns ""
     * when the contact is absent or on failure.
     */
    public static String GetNameFromContactID(long id) {
    	String name = "";
    	try {
			AppDb messagesDb = AppDb.getInstance();
	    	SQLiteDatabase db = messagesDb.getWritableDatabase();
	    	
	    	String selectContact = "SELECT DisplayName FROM Contacts WHERE ContactID='" + id + "';";
	    	Cursor contactCursor = db.rawQuery(selectContact, null);
	    	if (contactCursor.moveToFirst()) { // only move forward if contact exists
	    		String chatName = contactCursor.getString(0);
	    		name = chatName;
	    	}
		} catch (Exception ex) {
			logMessage(logTag, "AddContact Exception", ex);
		}
    	
		return name;
    }
    
    /**
     * Changes IsAppUser only on an existing Contacts row; a contact missing from the table is not
     * added.
     */
    public static void UpdateContactIsAppUserByContactID(long id, boolean isAppUser) {
    	try {
			AppDb messagesDb = AppDb.getInstance();
	    	SQLiteDatabase db = messagesDb.getWritableDatabase();
	    	
	    	ContentValues contactRow = new ContentValues();
	    	contactRow.put("ContactID", id);
	    	contactRow.put("IsAppUser", isAppUser);
	        String[] whereArgs = new String[1];
	        whereArgs[0] = String.valueOf(id);
	        db.update("Contacts", contactRow, "ContactID=?" , whereArgs);
		} catch (Exception ex) {
			logMessage(logTag, "Cannot update contact", ex);
		}
    }

    /**
     * True when the app's Contacts table has a row for this ID. Failures count as false.
     */
    public static boolean ContactExists(long id)
	{
    	boolean contactExists = false;
    	try {
			AppDb messagesDb = AppDb.getInstance();
	    	SQLiteDatabase db = messagesDb.getWritableDatabase();
	    	
	    	String selectContact = "SELECT * FROM Contacts WHERE ContactID='" + id + "';";
	    	Cursor contactCursor = db.rawQuery(selectContact, null);
	    	contactExists = contactCursor.moveToFirst(); // only move forward if contact exists
		} catch (Exception ex) {
			logMessage(logTag, "AddContact Exception", ex);
		}
    	
		return contactExists;
	}
    
    /**
     * Routes to UpdateContact when a row exists and to AddContact otherwise, returning that
     * method's result.
     */
    public static boolean AddOrUpdateContact(long id, String displayName, String sortName, boolean isAppUser) {
		if (ContactExists(id)) {
			return UpdateContact(id, displayName, sortName, isAppUser);
		}
		else {
			return AddContact(id, displayName, sortName, isAppUser);
		}
	}

    /**
     * Returns true unless the update throws, even when no row matched the ID; the row count is
     * only logged.
     */
    public static boolean UpdateContact(long id, String displayName, String sortName, boolean isAppUser) {
    	boolean contactAdded = true;
    	try {
			AppDb messagesDb = AppDb.getInstance();
	    	SQLiteDatabase db = messagesDb.getWritableDatabase();
	    	ContentValues contactRow = new ContentValues();

	    	contactRow.put("DisplayName", displayName);
	    	contactRow.put("SortName", sortName);
	    	contactRow.put("IsAppUser", isAppUser);
	        String[] whereArgs = new String[1];
	        whereArgs[0] = String.valueOf(id);
	        int rowsAffected = db.update("Contacts", contactRow, "ContactID=?" , whereArgs);
	        logMessage("UPDATE", "ROWS CHANGED: " + rowsAffected);
		} catch (Exception ex) {
			contactAdded = false;
			logMessage(logTag, "AddContact Exception", ex);
		}

		return contactAdded;
	}

    /**
     * Inserts without checking for an existing row; AddOrUpdateContact does that check.
     * SQLiteDatabase.insert reports a failed insert by returning -1 instead of throwing, so true
     * is returned in that case too.
     */
    public static boolean AddContact(long id, String displayName, String sortName, boolean isAppUser) {
		boolean contactAdded = false;
    	try
		{
			AppDb messagesDb = AppDb.getInstance();
	    	SQLiteDatabase db = messagesDb.getWritableDatabase();
	    	ContentValues contactRow = new ContentValues();
	    	contactRow.put("ContactID", id);
	    	contactRow.put("DisplayName", displayName);
	    	contactRow.put("SortName", sortName);
	    	contactRow.put("IsAppUser", isAppUser);
	    	db.insert("Contacts", null, contactRow);
		    contactAdded = true;
		} catch (Exception ex) {
			logMessage(logTag, "AddContact Exception", ex);
		}

		return contactAdded;
	}
	
	/**
	 * Requires a logged-in user, and returns false otherwise. The ContactID is bound as a string,
	 * and the delete's outcome is not checked.
	 */
	public static boolean DeleteContact(String id) {
		boolean databaseUpdated = true;
    	try {
    		if (!Session.IsLoggedIn()) {
				return false;
			}
			AppDb messagesDb = AppDb.getInstance();
	    	SQLiteDatabase db = messagesDb.getWritableDatabase();
	    	String deleteEntry =
	    			"DELETE FROM Contacts" +
    				" WHERE ContactID=?";
			db.execSQL(deleteEntry, new Object[] { id });
		} catch (Exception ex) {
			logMessage(logTag, "DeleteContact Exception", ex);
		}
        return databaseUpdated;
	}

    /**
     *
     * @param userExt The conversation name. Either a user ext or a group id.
     * @return The _id of the chat row in the database.
     */
    public static long GetConversationId(String userExt) {
		long groupId = -1;
		AppDb messagesDb = AppDb.getInstance();
		SQLiteDatabase db = messagesDb.getWritableDatabase();
		Cursor groupIdCursor = null;
		try {
			// Email addresses are matched as given; anything else is first completed by
			// CompleteInboundPhoneNumber. The join returns the chat's _id, not its GroupID, and -1
			// when nothing matches or the query fails.
			if (!ViewContactActivity.isAnEmailAddress(userExt)) {
				userExt = ServerHub.callDetails.CompleteInboundPhoneNumber(userExt);
			}
			String getGroupId = "SELECT Chats._id FROM Chats, Groups WHERE Groups.Number=?" + " AND Chats.GroupID=Groups._id";
			groupIdCursor = db.rawQuery(getGroupId, new String[] { userExt });
			if (groupIdCursor.moveToFirst())
			{
				groupId = groupIdCursor.getInt(0);
				groupIdCursor.close();
				return groupId;
			}
			else {
				logMessage(logTag, "GroupID not found");
			}
		} catch (Exception ex) {
			logMessage(logTag, "Messages Table error!", ex);
			return -1;
		} finally {
			if (groupIdCursor != null) {
				groupIdCursor.close();
			}
		}
		return -1;
	}

	/**
	 * Gets the name of the conversation from the database.
	 * @param conversationName The name of the conversation designated as the user ext or group id.
	 * @return The designated name of the conversation stored in the database.
	 */
	public static String GetConversationFrom(String conversationName) {
		String conversationFrom = null;
		// Resolves the conversation first, then reads that chat's FromLabel. With no conversation
		// the id is -1 and the result is null.
		long conversationID = GetConversationId(conversationName);
		AppDb messagesDb = AppDb.getInstance();
		SQLiteDatabase db = messagesDb.getWritableDatabase();
		Cursor fromCursor = null;
		try
		{
			conversationName = ServerHub.callDetails.CompleteInboundPhoneNumber(conversationName);
			String getFrom = "SELECT Chats.FromLabel FROM Chats WHERE Chats._id="+conversationID;
			fromCursor = db.rawQuery(getFrom, null);
			if (fromCursor.moveToFirst())
			{
				conversationFrom = fromCursor.getString(0);
			}
			else {
				logMessage(logTag, "GroupID not found");
			}
		} catch (Exception ex) {
			logMessage(logTag, "Messages Table error!", ex);
			return conversationFrom;
		} finally {
			if (fromCursor != null && !fromCursor.isClosed()) {
				fromCursor.close();
			}
		}
		return conversationFrom;
	}

	/**
	 * Matches on the SticketSetID column, the spelling the table uses.
	 */
	public static boolean StickerSetExists(SQLiteDatabase sqlDb, String stickerSetId) {
		String selectStickerSet = "SELECT * FROM StickerSet WHERE SticketSetID=?;";
		Cursor stickerSetCursor = sqlDb.rawQuery(selectStickerSet, new String[] { stickerSetId });
		return stickerSetCursor.moveToFirst();
	}

	/**
	 * A null db falls back to the shared writable database; otherwise the caller's handle is used.
	 * Inserts or updates the set's JSON keyed by SticketSetID, and returns true even when a step
	 * throws.
	 */
	public static boolean AddOrUpdateStickerSet(String stickerSetId, String json, SQLiteDatabase db) {
		try
        {
            AppDb messagesDb = AppDb.getInstance();
            if (db == null) {
            	db = messagesDb.getWritableDatabase();
            }

            ContentValues stickerSetValues = new ContentValues();
            stickerSetValues.put("SticketSetID", stickerSetId);
			stickerSetValues.put("JSON", json);
			if (StickerSetExists(db, stickerSetId)) {
				String[] whereArgs = new String[1];
		        whereArgs[0] = String.valueOf(stickerSetId);
		        db.update("StickerSet", stickerSetValues, "SticketSetID=?" , whereArgs);
			}
			else {
				db.insert("StickerSet", null, stickerSetValues);
			}
        }
        catch (Exception ex) {
        	logMessage(logTag, "AddOrUpdateStickerSet Exception", ex);
        }
        return true;
	}

	/**
	 * Updates the Downloaded flag, 1 or 0, only for a set that is already stored; an unknown set
	 * stays absent.
	 */
	public static boolean SetStickerSetDownloaded(String stickerSetId, boolean stickersDownloaded, SQLiteDatabase db) {
		try
        {
            AppDb messagesDb = AppDb.getInstance();
            if (db == null) {
            	db = messagesDb.getWritableDatabase();
            }
            int intStickersDownloadedValue = stickersDownloaded ? 1 : 0;
            ContentValues stickerSetValues = new ContentValues();
            stickerSetValues.put("SticketSetID", stickerSetId);
			stickerSetValues.put("Downloaded", intStickersDownloadedValue);
			if (StickerSetExists(db, stickerSetId)) {
				String[] whereArgs = new String[1];
		        whereArgs[0] = String.valueOf(stickerSetId);
		        db.update("StickerSet", stickerSetValues, "SticketSetID=?" , whereArgs);
			}
        }
        catch (Exception ex) {
        	logMessage(logTag, "AddOrUpdateStickerSet Exception", ex);
        }
        return true;
	}

	/**
	 * Maps a sticker's in-set ID to the set it belongs to. When several sets hold the same in-set
	 * ID, the first row wins. Returns null when not found or on failure.
	 */
	public static String GetStickerSetID(String stickerId) {
		String stickerId_result = null;
		AppDb appDb = AppDb.getInstance();
		SQLiteDatabase db = appDb.getWritableDatabase();
		Cursor stickerCursor = null;
		try {
			String sticker = "SELECT fStickerSetID FROM Stickers WHERE StickerIDinSet=?;";
			stickerCursor = db.rawQuery(sticker, new String[] { stickerId });
			if (stickerCursor.moveToFirst()) {
				stickerId_result = stickerCursor.getString(0);
			}
			else {
				logMessage(logTag, "Sticker ID not found");
				return stickerId_result;
			}
		}
		catch (Exception ex) {
			logMessage(logTag, "Sticker table error", ex);
			return stickerId_result;
		}
		finally {
			if (stickerCursor != null && !stickerCursor.isClosed()) {
				stickerCursor.close();
			}
		}
		return stickerId_result;
	}

	/**
	 * Looks the set up by its row _id and returns column index 1 of SELECT *, so the result
	 * depends on StickerSet's column order rather than on a column name.
	 */
	public static String GetStickerSetById(String id) {
		String jsonStickerSet = null;
		AppDb appDb = AppDb.getInstance();
		SQLiteDatabase db = appDb.getWritableDatabase();
		Cursor stickerCursor = null;
		try {
			String sticker = "SELECT * FROM StickerSet WHERE StickerSet._id=?;";
			stickerCursor = db.rawQuery(sticker, new String[] { id });
			if (stickerCursor.moveToFirst()) {
				jsonStickerSet = stickerCursor.getString(1);
			}
			else {
				logMessage(logTag, "Sticker Set ID not found");
				return jsonStickerSet;
			}
		}
		catch (Exception ex) {
			logMessage(logTag, "Sticker Set table error!", ex);
			return jsonStickerSet;
		}
		finally {
			if (stickerCursor != null && !stickerCursor.isClosed()) {
				stickerCursor.close();
			}
		}
		return jsonStickerSet;
	}

	/**
	 * A sticker is identified by the pair of in-set ID and set ID. The parameter order differs
	 * from the bind order in the query.
	 */
	public static boolean StickerExists(SQLiteDatabase sqlDb, String stickerSetId, String stickerId) {
		String selectSticker = "SELECT * FROM Stickers WHERE StickerIDinSet=? AND fStickerSetID=?;";
		Cursor stickerSetCursor = sqlDb.rawQuery(selectSticker, new String[] { stickerId, stickerSetId });
		logMessage(logTag, "Query: " + selectSticker);
		return stickerSetCursor.moveToFirst();
	}


	/**
	 * Requires a logged-in user. After that, true is returned whatever the delete did.
	 */
	public static boolean DeleteSticker(String stickerSetId, String stickerId) {
		boolean databaseUpdated = true;
    	try {
    		if (!Session.IsLoggedIn()) {
				return false;
			}
			AppDb messagesDb = AppDb.getInstance();
	    	SQLiteDatabase db = messagesDb.getWritableDatabase();
	    	String deleteEntry = "DELETE FROM Stickers WHERE StickerIDinSet=? AND fStickerSetID=?;";
			db.execSQL(deleteEntry, new Object[] { stickerId, stickerSetId });
		} catch (Exception ex) {
			logMessage(logTag, "DeleteCallFromDb Exception", ex);
		}
        return databaseUpdated;
	}

	/**
	 * Inserts or updates on the same key pair that StickerExists checks. A null db falls back to
	 * the shared writable database, and true is returned in every case.
	 */
	public static boolean AddOrUpdateSticker(String stickerSetId, String stickerId, String json, SQLiteDatabase db) {
        try
        {
            AppDb messagesDb = AppDb.getInstance();
            if (db == null) {
            	db = messagesDb.getWritableDatabase();
            }

            ContentValues stickerSetValues = new ContentValues();
            stickerSetValues.put("StickerIDinSet", stickerId);
			stickerSetValues.put("JSON", json);
			stickerSetValues.put("fStickerSetID", stickerSetId);
			if (StickerExists(db, stickerSetId, stickerId)) {
				String[] whereArgs = new String[2];
		        whereArgs[0] = stickerId;
		        whereArgs[1] = stickerSetId;
		        db.update("Stickers", stickerSetValues, "StickerIDinSet=? AND fStickerSetID=?" , whereArgs);
			}
			else {
				db.insert("Stickers", null, stickerSetValues);
			}
        }
        catch (Exception ex) {
        	logMessage(logTag, "AddOrUpdateSticker Exception", ex);
        }
        return true;
	}
    
    /**
     * Reads and then sets the flag. It reads NewMetaDataSent for the conversation, then marks it
     * sent. The first call after markMetaDataNeedsToBeSent reset it to 0 returns false and stores
     * 1; the next call returns true. A conversation with no chat row returns true, and
     * MarkMetaDataSent is not called.
     */
    public static boolean isNewMetaDataSent(String userExt) {
    	boolean newMetaData = true;
    	long conversationID = GetConversationId(userExt);
    	AppDb messagesDb = AppDb.getInstance();
		SQLiteDatabase db = messagesDb.getWritableDatabase();
		Cursor newMetaDataSentCursor = null;
		try {
			
			String getNewMetaDataSent = "SELECT Chats.NewMetaDataSent FROM Chats WHERE Chats._id="+conversationID;
			newMetaDataSentCursor = db.rawQuery(getNewMetaDataSent, null);
			if (newMetaDataSentCursor.moveToFirst()) {
				int newMetaDataSent = newMetaDataSentCursor.getInt(0);
				MarkMetaDataSent(userExt);
				logMessage(logTag, "NewMetaDataSent " + newMetaDataSent + ", for userExt: "+userExt);
				if (newMetaDataSent > 0) {
					newMetaData = true;
				}
				else {
					newMetaData = false;
				}
			}
			else {
					logMessage(logTag, "GroupID not found");
			}
		} catch (Exception ex) {
			logMessage(logTag, "Chats Table error!", ex);
		} finally {
			if (newMetaDataSentCursor != null && !newMetaDataSentCursor.isClosed()) {
				newMetaDataSentCursor.close();
			}
		}
		return newMetaData;
    }
    
    /**
     * Sets NewMetaDataSent to 1 on the conversation's chat. When the conversation is unknown the
     * id is -1 and no row changes.
     */
    public static void MarkMetaDataSent(String userExt) {
    	long conversationID = GetConversationId(userExt);
    	AppDb messagesDb = AppDb.getInstance();
		SQLiteDatabase db = messagesDb.getWritableDatabase();
		Cursor fromCursor = null;
		try {
			String updateMetaDataSent = "UPDATE Chats SET NewMetaDataSent=1 WHERE Chats._id="+conversationID;
			db.execSQL(updateMetaDataSent);
		} catch (Exception ex) {
			logMessage(logTag, "Chats Table error!", ex);
		} finally {
			if (fromCursor != null &&  !fromCursor.isClosed()) {
				fromCursor.close();
			}
		}
    }

	/**
	 *
	 * @param number The phone number of the conversation
	 * @return The date the chat was last updated
	 */
	public static String GetChatLastUpdated(String number) {
		String lastUpdated = null;
		// Reads Chats.Date for the conversation, which UpdateChatLatestMessageDate writes. Returns
		// null when not found or on failure.
		long conversationID = GetConversationId(number);
		AppDb messagesDb = AppDb.getInstance();
		SQLiteDatabase db = messagesDb.getWritableDatabase();
		Cursor lastUpdatedCursor = null;
		try
		{
			number = ServerHub.callDetails.CompleteInboundPhoneNumber(number);
			String getFrom = "SELECT Chats.Date FROM Chats WHERE Chats._id="+conversationID;
			lastUpdatedCursor = db.rawQuery(getFrom, null);
			if (lastUpdatedCursor.moveToFirst())
			{
				lastUpdated = lastUpdatedCursor.getString(0);
				return lastUpdated;
			}
			else {
				logMessage(logTag, "GroupID not found");
			}
		} catch (Exception ex) {
			logMessage(logTag, "Messages Table error!", ex);
			return lastUpdated;
		} finally {
			if (lastUpdatedCursor != null && !lastUpdatedCursor.isClosed()) {
				lastUpdatedCursor.close();
			}
		}
		return lastUpdated;
	}

	/**
	 * Writes FromLabel, which GetConversationFrom reads back, on the chat row with this _id.
	 */
	public static boolean UpdateChatFromField(long conversationId, String from) {
		boolean fromUpdated = true;

		try
		{
			AppDb messagesDb = AppDb.getInstance();
            SQLiteDatabase db = messagesDb.getWritableDatabase();
            ContentValues chatRow = new ContentValues();
            chatRow.put("FromLabel", from);
            String[] whereArgs = new String[1];
            whereArgs[0] = conversationId + "";
            db.update("Chats", chatRow, "_id=?" , whereArgs);
        }
        catch (Exception ex)
        {
            fromUpdated = false;
            logMessage(logTag, "UpdateChatUnsentMessages Exception", ex);
        }
        return fromUpdated;
	}

    /**
     * Sets the chat's unsent counter and UseSMS flag. AutoSendUnsentMessages visits only chats
     * whose counter is above 0.
     */
    public static boolean UpdateChatUnsentMessages(long id, int unsentMessages, boolean useSMS) {
		boolean messageWasUpdated = true;

		try
		{
			AppDb messagesDb = AppDb.getInstance();
            SQLiteDatabase db = messagesDb.getWritableDatabase();
            ContentValues chatRow = new ContentValues();
            chatRow.put("UnsentMessages", unsentMessages);
            chatRow.put("UseSMS", useSMS);
            String[] whereArgs = new String[1];
            whereArgs[0] = id + "";
            db.update("Chats", chatRow, "_id=?" , whereArgs);
        }
        catch (Exception ex)
        {
            messageWasUpdated = false;
            logMessage(logTag, "UpdateChatUnsentMessages Exception", ex);
        }
        return messageWasUpdated;
	}

	/**
	 * Marks all conversations as read. Calls Session.UpdateChatNewTextMessages().
	 */
	public static boolean MarkAllConversationsAsRead() {
		boolean databaseUpdated = true;
		Cursor conversationsCursor = null;
		// Passes each Groups _id to UpdateChatNewTextMessages with 0, which resets NewTextMessages
		// on the chats with that GroupID. Returns true even if a step fails.
		try {
			AppDb messagesDb = AppDb.getInstance();
			SQLiteDatabase db = messagesDb.getWritableDatabase();
			String selectIds = "SELECT " + AppDb.GetTableColumn("Groups", "_id") + " FROM Groups";
			conversationsCursor = db.rawQuery(selectIds, null);
			int groupIdIndex = conversationsCursor.getColumnIndex("_id");
			while (conversationsCursor.moveToNext()) {
				long groupId = conversationsCursor.getInt(groupIdIndex);
				UpdateChatNewTextMessages(groupId, 0);
			}
		} catch (Exception ex) {
			logMessage(logTag, "DeleteChatFromDb Exception", ex);
		}
		finally {
			if(conversationsCursor != null && !conversationsCursor.isClosed())
				conversationsCursor.close();
		}

		return databaseUpdated;
	}

	/**
	 * Gets the count of all unread messages.
	 * @return The count of unread messages as an int.
	 */
	public static int GetUnreadMessageCount() {
		int count = 0;
		try
		{
			AppDb messagesDb = AppDb.getInstance();
			SQLiteDatabase db = messagesDb.getWritableDatabase();

			// The bare WHERE GroupID keeps rows whose GroupID is non-null and non-zero, so chats
			// without a group are not counted. A failure gives 0.
			String query  = "SELECT NewTextMessages FROM Chats WHERE GroupID";
			Cursor cursor = db.rawQuery(query, null);

			while (cursor.moveToNext()) {
				int unreadMessageCount = cursor.getInt(cursor.getColumnIndex("NewTextMessages"));
				count += unreadMessageCount;
			}
		} catch (Exception ex) {
			count = 0;
			logMessage(logTag, "UpdateChatNewTextMessages Exception", ex);
		}

		return count;
	}

    /**
     * An offset of 0 resets the unread count, and any other offset is added with no lower bound: 3
     * plus 1 gives 4, and 3 plus -5 gives -2. The current value comes from the first chat with
     * this GroupID, and the result is written to all of them. Returns false when no chat has that
     * GroupID.
     */
    public static boolean UpdateChatNewTextMessages(long id, int newTextMessages) {
		boolean messageWasUpdated = false;
		
		try {
			AppDb messagesDb = AppDb.getInstance();
            SQLiteDatabase db = messagesDb.getWritableDatabase();
            
            String query  = "SELECT * FROM Chats WHERE GroupID=" + id;
        	Cursor cursor = db.rawQuery(query, null);
        	
            if(cursor.moveToFirst()) {
            	if(cursor != null) {
            		int previousNewTextMessages = cursor.getInt(cursor.getColumnIndex("NewTextMessages"));
            		if (newTextMessages == 0) {
            			previousNewTextMessages = 0;
            		}
            		else {
            			previousNewTextMessages += newTextMessages;
            		}
            		
            		ContentValues chatRow = new ContentValues();
            		chatRow.put("NewTextMessages", previousNewTextMessages);
            		String[] whereArgs = new String[1];
            		whereArgs[0] = id + "";
            		db.update("Chats", chatRow, "GroupID=?" , whereArgs);
            	}
            	messageWasUpdated = true;
            }
        }
        catch (Exception ex) {
            logMessage(logTag, "UpdateChatNewTextMessages Exception", ex);
        }
        return messageWasUpdated;
	}
    
    /**
     * Follows the same scheme for NewVoicemails, but clamps the count: a stored 2 with an offset
     * of -3 gives -1, which is stored as 0.
     */
    public static boolean UpdateChatNewVoicemails(long id, int newVoicemails) {
        boolean messageWasUpdated = false;
        try
        {
			AppDb messagesDb = AppDb.getInstance();
            SQLiteDatabase db = messagesDb.getWritableDatabase();
            
            String query = "SELECT NewVoicemails FROM Chats WHERE GroupID=" + id;
            Cursor cursor = db.rawQuery(query, null);
            if(cursor.moveToFirst())
            {
            	if(cursor != null)
            	{
            		int previousVoiceMails = cursor.getInt(cursor.getColumnIndex("NewVoicemails"));
            		if (newVoicemails == 0) {
            			previousVoiceMails = 0; //An offset of 0 resets the count of unread voicemails.
            		}
            		else {
            			previousVoiceMails += newVoicemails;
            			if (previousVoiceMails < 0) {
            				previousVoiceMails = 0; //Don't let the count go below 0.
            			}
            		}

            		ContentValues chatRow = new ContentValues();
            		chatRow.put("NewVoicemails", previousVoiceMails);
            		String[] whereArgs = new String[1];
            		whereArgs[0] = id + "";
            		db.update("Chats", chatRow, "GroupID=?" , whereArgs);
            	}
            	messageWasUpdated = true;
            }
        }
        catch (Exception ex) {
            messageWasUpdated = false;
            logMessage(logTag, "UpdateChatNewVoicemails Exception", ex);
        }
        return messageWasUpdated;
	}
    
    /**
     * Writes Chats.Date on the row with this _id; GetChatLastUpdated reads it back.
     */
    public static boolean UpdateChatLatestMessageDate(long id, String date) {
    	boolean messageWasUpdated = true;

		try
    	{
			AppDb messagesDb = AppDb.getInstance();
            SQLiteDatabase db = messagesDb.getWritableDatabase();
            ContentValues chatRow = new ContentValues();
            chatRow.put("Date", date);

            String[] whereArgs = new String[1];
            whereArgs[0] = id + "";
            db.update("Chats", chatRow, "_id=?" , whereArgs);
    	}
    	catch (Exception ex) {
    		messageWasUpdated = false;
    		logMessage(logTag, "UpdateChatLatestMessageDate Exception", ex);
		}
		return messageWasUpdated;
	}
	

	public static void UpdateGroupMembers(List<GroupMember> members) {
		
	}

    /**
     * Starts Bluetooth SCO audio only when an AudioManager is given and the default adapter exists
     * and is enabled. A device without Bluetooth has a null adapter, and nothing happens.
     */
    public static void ActivateBluetooth(AudioManager am)
    {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(am != null && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            try {
                am.startBluetoothSco();
            } catch (NullPointerException ex) {
                //SKIP don't care we are acting on a null object
            }
        }
	}

    /**
     * Stops SCO whenever an AudioManager is given, without checking the adapter state.
     */
    public static void DeactivateBluetooth(AudioManager am)
    {
        if(am != null) {
            try {
                am.stopBluetoothSco();
            } catch (NullPointerException ex) {
                //SKIP don't care we are acting on a null object
            }
        } else {
        	logMessage(logTag, "Bluetooth was not enabled when trying to disable?");
        }
	}
    
    /**
     * Stores today's UTC date as yyyy-MM-dd, the string that SetShouldPopUpAdvert compares
     * against.
     */
    public static void UpdateLastAdvertPopUpDate() {
    	Calendar currentCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat dayFormattedDate = new SimpleDateFormat(DayFormat, Locale.getDefault());
        dayFormattedDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currentdate = dayFormattedDate.format(currentCal.getTime());
		Preferences.setString(Preference.LastGiftPopUpTimestamp, currentdate);
	}
    
    /**
     * Sets ShouldPopUpAdvert when the stored day differs from today's UTC day, including when
     * nothing is stored yet. It never clears the flag; on the recorded day the flag is left as it
     * was.
     */
    public static void SetShouldPopUpAdvert() {
    	Calendar currentCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat dayFormattedDate = new SimpleDateFormat(DayFormat, Locale.getDefault());
        dayFormattedDate.setTimeZone(TimeZone.getTimeZone("UTC"));
		String currentdate = dayFormattedDate.format(currentCal.getTime());
		String lastPopUpDate = Preferences.getString(Preference.LastGiftPopUpTimestamp);
		
		if (currentdate.equals(lastPopUpDate))
		{
			logMessage(logTag, "User has already seen ad today");
		}
		else
		{
			Preferences.setBoolean(Preference.ShouldPopUpAdvert, true);
		}
    }

	/**
	 * Maps quality levels 0, 1 and 2 to the CallQuality1, CallQuality2 and CallQuality3
	 * preferences. Any other value, such as 5, is returned unchanged.
	 */
	public static int GetRelativeQuality(int quality) {
		int speexQuality = quality;
		switch (quality) {
			case 0:
				speexQuality = Preferences.getInt(Preference.CallQuality1);
				break;
			case 1:
				speexQuality = Preferences.getInt(Preference.CallQuality2);
				break;
			case 2:
				speexQuality = Preferences.getInt(Preference.CallQuality3);
				break;
		}
		return speexQuality;
	}

	/**
	 * Removes every '#', '*' and '+' anywhere in the string, so "+44#12" becomes "4412". A null
	 * input throws NullPointerException.
	 */
	public static String RemoveInvalidLongDigits(String number) {
		String returnString = number;
		returnString = returnString.replace("#", "");
		returnString = returnString.replace("*", "");
		returnString = returnString.replace("+", "");

		return returnString;
	}

	/**
	 * Normalises a phone number for storage and lookup. A leading '+' becomes "00" unless the
	 * number already starts with "00", and every '+' in the string is replaced, not only the
	 * first. Separators, brackets, and URL-encoded semicolon, hash, comma, space and plus are
	 * removed, then any run of letters or dots. For example, "+1 (555) 010-9999" gives
	 * "0015550109999".
	 */
	public static String ReplaceInvalidDigits(String number) throws IllegalArgumentException
	{
		if(number == null) {
			throw new IllegalArgumentException("Phone number cannot be null.");
		}
		String returnString = number;
		if (!returnString.startsWith("00"))
		{
			if (returnString.startsWith("+"))
				returnString = returnString.replace("+", "00");
		}
		returnString = returnString.replace("-", "");
		returnString = returnString.replace(" ", "");
		returnString = returnString.replace(",", "");
		returnString = returnString.replace("/", "");
		returnString = returnString.replace("N", "");
		returnString = returnString.replace("(", "");
		returnString = returnString.replace(")", "");
		returnString = returnString.replace(";", "");
		// The encoded sequences are removed before the letter pass; removing letters first would
		// leave fragments such as "%2" behind.
		returnString = returnString.replace("%3B", "");
		returnString = returnString.replace("%23", "");
		returnString = returnString.replace("%2C", "");
		returnString = returnString.replace("%20", "");
		returnString = returnString.replace("%2B", "");
		returnString = returnString.replaceAll("[A-Za-z.]+", "");

		return returnString;
	}

    /**
     * Strips leading zeros but keeps one digit: "0012" gives "12", and "000" gives "0", because
     * the lookahead will not let the match reach the end of the string.
     */
    public static String RemoveLeadingZeroes(String number) {
		String regexLeadingZeros = "^0+(?!$)";
		return number.replaceFirst(regexLeadingZeros, "");
    }

	/**
	 * True when the device contacts hold a match for the number through PhoneLookup. Returns false
	 * for a null number.
	 */
	public static boolean ContactExists(Activity activity, String number) {
		if (number != null) {
	        Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
	        String[] mPhoneNumberProjection = { PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME };
	        Cursor cursor = activity.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
	        try {
	            if (cursor.moveToFirst()) {
	            	return true;
	            }
	        }
	        finally {
	            if(cursor != null && !cursor.isClosed())
	            	cursor.close();
	        }
	    }
		return false;
	}
    
    /**
     * Resolves a display name in this order: the device contact name, trimmed to 18 characters
     * plus "..."; the app's FriendlyNames entry; the voicemail-box label for numbers ending in
     * VOICEMAILBOX_USEREXT; otherwise the number itself, with a leading "00" shown as "+". Numeric
     * input is first mapped from alias to extension, if requested, and completed. An empty or null
     * number gives "".
     */
    public static String GetNameFromPhoneNumber(String number, boolean mapTheNumberIfAlias) {
		if(Strings.isNullOrEmpty(number)) {
			return "";
		}

    	try {
    		long userExt = Long.valueOf(number);
    		if(mapTheNumberIfAlias) {
				userExt = Session.getAliasMappedToUserExt(userExt);
			}
			number = ServerHub.callDetails.CompleteInboundPhoneNumber(String.valueOf(userExt));
    	}
    	catch (NumberFormatException ex)
    	{
    		//Not a numeric user ext, so the number is looked up as given.
    	}
		
        ContentResolver cr = getContext().getContentResolver();

        Cursor cursor = null;
        try {
            cursor = cr.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number)),
                    new String[] {PhoneLookup.DISPLAY_NAME, PhoneLookup._ID },
                    null, null, null);
            if (cursor.moveToNext()) {
            	String name = cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
                return 	TrimToFit(name, 18);
            }
        }
        catch ( Exception ex ) {
            logMessage("Name Lookup", "Exception:", ex);
        }
        finally {
        	if(cursor != null && !cursor.isClosed())
        		cursor.close();
        }
        // findFriendlyName receives the completed number and drops its leading zeros when it
        // parses it.
        String name = findFriendlyName(number);
        if (Strings.isNotNullAndNotEmpty(name)) {
        	return name;
        }
        else if (number.endsWith(VOICEMAILBOX_USEREXT)) {
        	number = AppStrings.Text_VoicemailBox;
        }
        else if (number.startsWith("00"))
        {
        	return number.replaceFirst("00", "+");
        }
        return number;
	}

	/**
	 * Keys on the numeric value of the cleaned number, so leading zeros are lost: "0044123" is
	 * looked up as "44123". Input that does not parse as a long, such as an email address, returns
	 * "" without a query, as does a missing entry or a failure.
	 */
	public static String findFriendlyName(String phoneNumber) {
		Cursor cursor = null;
		try
		{
			AppDb messagesDb = AppDb.getInstance();
			SQLiteDatabase db = messagesDb.getWritableDatabase();
			String userExt = "";
			try {
				userExt = String.valueOf(Long.valueOf(Session.ReplaceInvalidDigits(phoneNumber)));
			} catch (Exception e) {
				return "";
			}
			try
			{
				String getFriendlyName = "SELECT FriendlyNames.FriendlyName FROM FriendlyNames" +
						" WHERE FriendlyNames.UserExt='" + userExt + "';";

				cursor = db.rawQuery(getFriendlyName, null);
				if (cursor.moveToFirst())
				{
					String friendlyName = cursor.getString(0);
					cursor.close();
					return friendlyName;
				}
				else {
					logMessage(logTag, "Friendly Name not found");
				}
			} catch (Exception ex) {
				logMessage(logTag, "FriendlyNames Table error!", ex);
			}
		}
		finally {
        	if(cursor != null)
        		cursor.close();
        }
		return "";
	}
    
	/**
	 * Writes at error level to logcat and to the SD-card log, but only while DEBUG is true. A null
	 * message logs a fixed notice to logcat only.
	 */
	public static void logMessage(String className, String message) {
		if(DEBUG) {
			if (message == null) {
				Log.e(className, "Logger message was null.");
			}
			else {
				Log.e(className, message);
				FileSystem.LogMessageToSDCard(className, message);
			}
		}
	}
	
	/**
	 * Cuts to count characters and appends "...", so the result can be count+3 long. With 18, the
	 * 22-character "ABCDEFGHIJKLMNOPQRSTUV" becomes "ABCDEFGHIJKLMNOPQR...".
	 */
	public static String TrimToFit(String string, int count) {
    	if(string.length() > count)
    		string = string.substring(0, count) + "...";
    	return string;
    }

	/**
	 * Works like the two-argument form, with the exception attached. Only when both the message
	 * and the exception's message are null does it log the fixed notice instead.
	 */
	public static void logMessage(String className, String message, Exception ex) {
	    if(DEBUG) {
	        if(message == null && ex.getMessage() == null) {
	            Log.e(className, "Logger exception message was null");
	        }
	        else {
	            Log.e(className, message, ex);
	            FileSystem.LogMessageToSDCard(className, message, ex);
	        }
	    }
	}
	
	/**
	 * The Throwable variant, following the same DEBUG and null-message rules.
	 */
	public static void logMessage(String className, String message, Throwable th) {
	    if(DEBUG) {
	        if(message == null && th.getMessage() == null) {
	            Log.e(className, "Logger exception message was null");
	        }
	        else {
	            Log.e(className, message, th);
	            FileSystem.LogMessageToSDCard(className, message, th);
	        }
	    }
	}
	
	/**
	 * The tag a class passes to logMessage: its full class name, as the X.class.getName() tags elsewhere.
	 */
	public static String CreateLogTag(Class<?> cls) {
		return cls.getName();
	}
	
	/**
	 * Returns the MessageId of the row with this _id, or -1 when not found or on failure.
	 */
	public static long GetMessageIdFromRowId(int id) {
		String selectMessageId = "SELECT MessageId FROM Messages WHERE _id=" + id;
		try {
			AppDb messagesDb = AppDb.getInstance();
			SQLiteDatabase db = messagesDb.getWritableDatabase();
			long messageId = -1;
			Cursor messageIdCursor = db.rawQuery(selectMessageId, null);
			if (messageIdCursor.moveToFirst()) {
				messageId = messageIdCursor.getLong(0);
				messageIdCursor.close();
			}
			else {
				logMessage(logTag, "MessageId not found for rowId " + id);
			}
			return messageId;
		} catch (Exception ex) {
			logMessage(logTag, "GetMessageIdFromRowId Exception", ex);
		}
		return -1;
	}
	
	/**
	 * Gets the permissions stored for the chat with the given pretty name.
	 * @param groupPrettyName The pretty name of the group.
	 * @return The UserPermissions of the chat, or an empty string if not found.
	 */
	public static String GetPermissionStringFromGroupPrettyName(String groupPrettyName) {
		// A matching row whose UserPermissions is NULL gives null rather than "". When several
		// chats share a pretty name, the first row is used.
		String selectPermissions = "SELECT UserPermissions FROM Chats WHERE PrettyName=?";
		try {
			AppDb messagesDb = AppDb.getInstance();
			SQLiteDatabase db = messagesDb.getWritableDatabase();
			String permissions = "";
			Cursor permissionsCursor = db.rawQuery(selectPermissions, new String[] { groupPrettyName });
			if (permissionsCursor.moveToFirst()) {
				permissions = permissionsCursor.getString(0);
				permissionsCursor.close();
			}
			else {
				logMessage(logTag, "Permissions not found for groupId " + groupPrettyName);
			}
			return permissions;
		} catch (Exception ex) {
			logMessage(logTag, "GetPermissionStringFromGroupId Exception", ex);
		}
		return "";
	}
	
	/**
	 * Opens the page built from the account_page and expired_page resources, with the user's
	 * extension and PIN as query parameters, then finishes MainActivity if it has an instance.
	 */
	public static void BlockUser() {
        long number = Preferences.getLong(Preference.UserExt);
        long pin = Preferences.getLong(Preference.UserPIN);

		String title = getContext().getResources().getString(R.string.Text_Top_Up);
		String AccountPage = getContext().getResources().getString(R.string.account_page);
		String ExpiredPage = getContext().getResources().getString(R.string.expired_page);
        MainActivity.OpenBrowser(MainActivity.getInstance(), title, AccountPage + ExpiredPage + "?cli=" + number + "&pin=" + pin);
        if (MainActivity.getInstance() != null) {
        	MainActivity.getInstance().finish();
        }
    }
	
	/**
	 * Replaces the friendly name for an extension. The delete of any old row may fail without
	 * stopping the insert that follows. The INSERT is positional, UserExt then FriendlyName, so it
	 * depends on the table's column order; findFriendlyName reads these rows back.
	 */
	public static void updateFriendlyName(String userExt, String friendlyName) {
		try
		{
			AppDb messagesDb = AppDb.getInstance();
	    	SQLiteDatabase db = messagesDb.getWritableDatabase();
	    	try
	    	{
	            String deleteQuery = "DELETE FROM FriendlyNames WHERE UserExt=?;";
	            db.execSQL(deleteQuery, new Object[] { userExt });
	    	}
	    	catch (Exception ex) { //An old friendly name may not have existed.
	    		logMessage(logTag, "updateFriendlyName Exception.  An old friendly name may not have existed", ex);
	    	}
	    	String query = "INSERT INTO FriendlyNames VALUES ( ? , ? );";
	    	db.execSQL(query, new Object[] { userExt, friendlyName });
		}
		catch (Exception ex) {
			logMessage(logTag, "updateFriendlyName Exception", ex);
		}
	}
	
	//Any exception while resolving the path results in null.
	@SuppressWarnings("deprecation")
	@TargetApi(19)
	public static String GetKitKatPathFromURI(Activity activity, Uri uri) {
		Cursor cursor1 = null;
		Cursor cursor2 = null;
		try
		{
		  // A document ID of the form type:number is split on ':', and the part after it (such as
		  // "42" from "image:42") is the MediaStore _ID. External storage is searched before
		  // internal. A document ID without ':' throws and gives null.
		  final String DOCUMENT_ID = DocumentsContract.getDocumentId(uri);
		  final String id = DOCUMENT_ID.split(":")[1];
		  final String mDataString = MediaStore.Images.ImageColumns.DATA;
		  final String imgSelect = MediaStore.Images.Media._ID + "=?";

		  final String[] column = {mDataString};

		  cursor1 = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, imgSelect, new String[]{ id }, null);
		  cursor2 = activity.getContentResolver().query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, column, imgSelect, new String[]{ id }, null);

		  if(cursor1.moveToFirst()) {
		    int columnIndex = cursor1.getColumnIndex(column[0]);
		    return cursor1.getString(columnIndex);
		  }
		  else if (cursor2.moveToFirst()) {
		    int columnIndex = cursor2.getColumnIndex(column[0]);
		    return cursor2.getString(columnIndex);
		  }
		  else {
		    return null;
		  }
		}
		catch (Exception ex) {
			return null;
		}
		finally
		{
			if ( cursor1 != null && !cursor1.isClosed()) {
				cursor1.close();
			}
			if ( cursor2 != null && !cursor2.isClosed()) {
				cursor2.close();
			}
		}
	}
	
	@SuppressLint("NewApi")
	public static Bitmap BlurRenderScript(Activity activity, Bitmap smallBitmap) {
		// Returns null for a null activity or bitmap, and the input unchanged below API 19.
		// Otherwise it blurs into a new bitmap of the same size and config with radius 10;
		// ScriptIntrinsicBlur accepts radii up to 25. Element U8_4 describes four 8-bit channels,
		// matching ARGB_8888 input. The RenderScript context is destroyed before returning.
		int SDK_INT = Integer.valueOf(Build.VERSION.SDK_INT);
		if (activity == null || smallBitmap == null) {
			return null;
		}
		else if (SDK_INT >= 19) {
			Bitmap outBitmap = Bitmap.createBitmap(smallBitmap.getWidth(), smallBitmap.getHeight(), smallBitmap.getConfig());
			RenderScript rs = RenderScript.create(activity);
			ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
			Allocation tmpIn = Allocation.createFromBitmap(rs, smallBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_GRAPHICS_TEXTURE);
			Allocation tmpOut = Allocation.createFromBitmap(rs, outBitmap);
			theIntrinsic.setRadius(10.0f);
			theIntrinsic.setInput(tmpIn);
			theIntrinsic.forEach(tmpOut);
			tmpOut.copyTo(outBitmap);
			rs.destroy();
			return outBitmap;
		}
		else {
			return smallBitmap; //The blur is only applied on KitKat or greater.
		}
	}
}
