/*
 * Keeps a client registered with its assigned node over one long-lived TCP socket and handles
 * everything the node pushes down it. doInBackground loops: it registers through
 * ProcessRegistration, then polls the shared static v2Socket every 100 ms and passes each frame to
 * ProcessData. ProcessData routes by instruction byte to admin replies, acks, data messages
 * (through DownloadMessage) or incoming calls. On a failure, or every ten minutes, the loop closes
 * the socket, backs off and registers again. Long data messages are fetched on one executor per
 * header id, and their futures are queued for run(), which a second single-thread executor runs
 * beside the main loop to notify the user when each download ends. UI work is requested by
 * publishing instruction codes that onProgressUpdate dispatches, while the setters, Shutdown and
 * SwapSocket change the volatile flags, the socket and the back-off from outside.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.os.PowerManager;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.DataCoefType;
import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessage;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageIncomingEmail;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageScreenshot;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentHelper;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageTypingOrSeen;
import com.peltadex.android.horizoncalllibrary.layout.GoogleInAppPurchasesActivity;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.MessageConversationsFragment;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.layout.RingingActivity;
import com.peltadex.android.horizoncalllibrary.layout.SettingsFragment;
import com.peltadex.android.horizoncalllibrary.layout.ViewContactActivity;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.network_v2.DNSHelper;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.notifications.UserNotification;
import com.peltadex.android.horizoncalllibrary.protocol.MiniHeader;
import com.peltadex.android.horizoncalllibrary.protocol.NodeProtocolStatus;
import com.peltadex.android.horizoncalllibrary.protocol.RequestClientUnregister;
import com.peltadex.android.horizoncalllibrary.protocol_v2.DataMessageObfuscator;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.protocol_v2.PollingSocketRequest;
import com.peltadex.android.horizoncalllibrary.protocol_v2.PushAck;
import com.peltadex.android.horizoncalllibrary.protocol_v2.PushDataHeader;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RawDataMessage_v2;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RegistrationContext;
import com.peltadex.android.horizoncalllibrary.support.CallType;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.support.RecentCall;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RegistrationThread_v2 extends AbstractAsyncTask<Void, String, Integer> implements Runnable {

	
	/**
	 * Cap on the doubling of backOffMultiplier. Doubling stops once the multiplier is at least
	 * 120, so from 1 it goes 1, 2, 4, ..., 128, and the short back-off wait tops out at 500 × 128
	 * = 64000 ms.
	 */
	public static final int MAXIMUM_BACK_OFF_MULTIPLIER_RESULT = 120;
	/**
	 * Base sleep step in milliseconds. A backOffPause equal to this value selects the doubling
	 * back-off; any larger value selects a single fixed wait.
	 */
	public static final int DEFAULT_BACK_OFF_PAUSE = 500;
	public static final int DEFAULT_BACK_OFF_MULTIPLIER = 1;
	private static final int NO_CARBON_COPY_NUMBER = 0;
	/**
	 * Instruction codes are passed as the first value to publishProgress and compared
	 * case-insensitively in onProgressUpdate.
	 */
	protected static final String InstructionUpdateStatus = "1005";
	protected static final String InstructionErrorSDCard = "1001";
	public static final String InstructionUpdateConversations = "1002";
	protected static final String InstructionShowMessages = "1003";
	protected static final String InstructionRinging = "1004";
	protected static final String InstructionPromptAutoRegister = "1006";
	protected static final String InstructionWrongVersion = "1007";
	public static final String InstructionNotifyUser = "1008";
	protected static final String InstructionShowWarning = "10009";
	protected static final String InstructionHideWarning = "10010";
	protected static final String InstructionNotifyAdvert = "10011";
	/**
	 * Ping interval in nanoseconds, compared against System.nanoTime(): 600000 × 1000000 = 6×10^11
	 * ns, which is 600 seconds.
	 */
	protected static final long PingInterval = 600000 * 1000000L;
	private static final String logTag = RegistrationThread_v2.class.getName();
	
	protected static final Object Lock = new Object();
	/**
	 * These flags are written by the setters and Shutdown from other threads and read by both the
	 * registration loop and run(). They are volatile so each loop turn sees the latest value.
	 */
	protected volatile boolean shouldWork = false;
	protected volatile boolean networkAvailable = false;
	protected volatile boolean shouldRegister = false;
	protected volatile boolean shouldReconnect = false;
	protected long lastSentPing = 0;
	/**
	 * Socket to the current node. It is static so SwapSocket can replace it, and doInBackground
	 * closes it before each registration attempt.
	 */
	protected static TCPSocket v2Socket = null;
	protected static boolean ShouldPing = false;
	
	/**
	 * Header ids of acks already answered, newest first. handleIncomingAck uses them to answer
	 * repeats without counting them twice.
	 */
	private final DiscardingList<Long> recentAcks = new DiscardingList<Long>(100); 		// 100 most recently received ACKs
	/**
	 * Futures of long messages that were still downloading when handleIncomingMessage saw them;
	 * run() drains this queue.
	 */
	private final BlockingQueue<Future<IDbMessage>> longDownloadNotificationQueue;
	private final DataMessageSegmentHelper dataMessageSegmentHelper;
	
	/**
	 * How long registration may fail after the last success before the random long back-off
	 * replaces the doubling one.
	 */
	private static final int MILLISECONDS_BEFORE_BACKOFF = 1000 * 60;
	private static final int MIN_BACK_OFF = 1000 * 5; 	// 5 secs
	private static final int MAX_BACK_OFF = 1000 * 60 * 10;	// 10 mins
	
	/**
	 * One single-thread executor per header id of a long message download. A repeated push for the
	 * same header id can then see whether the earlier download is still running.
	 */
	private static final Map<Long, ExecutorService> getDataMessageThreads = new ConcurrentHashMap<Long, ExecutorService>();
	private static PowerManager.WakeLock wakeLock;
	private static WifiManager.WifiLock wifiLock;

	/**
	 * Node address, resolved from the saved node id before each registration. Empty means no node
	 * is assigned, which sets user status -6 and shows the connection warning.
	 */
	public static String V2ServerIP = "";
	public static int V2Port = 3010;

	/**
	 * Back-off state shared with SwapSocket. It is reset to the defaults after any successful
	 * registration or socket swap.
	 */
	public static int backOffPause = DEFAULT_BACK_OFF_PAUSE;
	public static int backOffMultiplier = DEFAULT_BACK_OFF_MULTIPLIER;
	
	/**
	 * Context for the next registration request only. ProcessRegistration sends it once and then
	 * sets it back to None.
	 */
	private static RegistrationContext registrationContext = RegistrationContext.None;
	public static void setRegistrationContext(RegistrationContext newRegistrationContext){
		registrationContext = newRegistrationContext;
	}
	
	/**
	 * Registration starts enabled unless Do Not Disturb is saved, and network state comes from
	 * Session.IsOnline(). The ping clock starts now.
	 */
	public RegistrationThread_v2() {
		super();
		shouldWork = true;
		networkAvailable = Session.IsOnline();
		shouldRegister = !Preferences.getBoolean(Preference.DoNotDisturb);
		shouldReconnect = false;
		lastSentPing = System.nanoTime();
		longDownloadNotificationQueue = new LinkedBlockingQueue<Future<IDbMessage>>();
		dataMessageSegmentHelper = new DataMessageSegmentHelper();
	}
	
	/**
	 * True only while the loop runs, the network is up and registration is wanted. The socket
	 * itself is not checked.
	 */
	public boolean IsConnected() {
		return networkAvailable && shouldWork && shouldRegister;
	}

	/**
	 * Runs the registration loop until Shutdown clears shouldWork, then releases the locks, shows
	 * the connection warning and returns -1. Each turn registers and reads frames while that is
	 * possible, then updates the user status and waits according to the back-off before the next
	 * turn.
	 */
	@Override
	protected Integer doInBackground(Void... params) {
		
		Thread.currentThread().setName("RegistrationThread");
		
		// The poller runs run() on its own thread, so it must start before this loop, which only
		// returns on shutdown.
		startLongMessageDownloadablePoller();
		
		long timeToRegister;
		// Starting at now means the first minute of failures uses the doubling back-off before the
		// random one can take over.
		long lastSuccessfulConnectTime = System.currentTimeMillis();
		
		// Attempt to keep the wifi alive
		acquireWifiAndWakeLocks();
		
		// The back-off fields are static, so they are reset here in case an earlier instance left
		// other values.
		backOffPause = DEFAULT_BACK_OFF_PAUSE;
		backOffMultiplier = DEFAULT_BACK_OFF_MULTIPLIER;
		
		while (shouldWork) {
			try {
				if (networkAvailable && shouldRegister) {
					// The inner loop only runs while v2Socket is non-null, so a successful
					// registration has to leave a fresh socket there.
					if (v2Socket != null) {
						v2Socket.Close();
						v2Socket = null;
					}
					
					// 10 mins
					timeToRegister = System.currentTimeMillis() + (600 * 1000);
					
					//Connect to node from last registration
					V2Port = Preferences.getInt(Preference.BasePort);
					// Both the port and the node address are re-read on every attempt, so a node
					// change saved by a previous registration takes effect here.
					V2ServerIP = DNSHelper.ipFromNodeId(Preferences.getLong(Preference.NodeID));
       					
					shouldReconnect = false;
						
					// A refresh registration is requested until one has succeeded;
					// ProcessRegistration then saves RegisterRefreshCompleted.
					boolean isRefresh = !Preferences.getBoolean(Preference.RegisterRefreshCompleted);
					
					if ( ProcessRegistration(isRefresh, false) ) {
						
						// register successful, reset the last successful connect time
						lastSuccessfulConnectTime = System.currentTimeMillis();
						// set the back off to default since we have now successfully registered
						backOffPause = DEFAULT_BACK_OFF_PAUSE;
						backOffMultiplier = DEFAULT_BACK_OFF_MULTIPLIER;
						Session.logMessage(logTag, "backOffPause: reset the back off pause now that we have successfully registered: " + backOffPause);
						
						shouldReconnect = false;
						
						publishProgress(InstructionHideWarning);
						
						StartSync();
						
						// Every flag is rechecked on each 100 ms turn. Shutdown, a network loss, a
						// server cancel (which clears shouldRegister) or a null socket therefore
						// ends the inner loop.
						while ( shouldWork && networkAvailable && shouldRegister && v2Socket != null ) {
							
							// IsAvailable is read here as: positive means bytes are waiting, zero
							// means idle, negative means a broken socket.
							int socketAvailable = v2Socket.IsAvailable();
							
							if (socketAvailable > 0) {
								// A false return (a timeout, a server cancel or a failed call)
								// drops the connection and leads to the back-off and a new
								// registration.
								if (!ProcessData(v2Socket)) {
									Session.logMessage(logTag, "ProcessData() failed. Breaking inner loop...");
									break;
								}
							} else {
								if (socketAvailable == 0) {
									// When idle, the settings screen is refreshed on every 100 ms
									// turn.
									SettingsFragment.UpdateScreen();
								} else { // socketAvailable < 0
									Session.logMessage(logTag, "IsAvailable() detected broken socket. Reconnecting...");
									break;
								}
							}
							
							if (ShouldPing) {
								ShouldPing = false;
							}

							// Registration period expired, break out to reconnect.
							if (shouldReconnect || timeToRegister < System.currentTimeMillis()
									 )
							{
								Session.logMessage(logTag, "ShouldReconnect / Registration period expired has been set. Breaking inner loop...");
								break;
							}

							// Loop every 100ms
							try {
								Thread.sleep(100);
							} catch (InterruptedException ex) {
								Session.logMessage(logTag, "100ms Sleep failed in RegistrationThread.", ex);
							}
						}
					} else {
						// A failed registration marks a reconnect. After more than a minute
						// without success, it switches once to a random long pause.
						shouldReconnect = true;
						Session.logMessage(logTag, "ProcessRegistration() failed.");
						
						// Example: last success at t=0 and a failure at t=70000 ms with
						// backOffPause still 500 makes backOffPause a random value in
						// 5000..600000. Because that value then exceeds 500, later failures keep
						// it until a success resets it.
						if (System.currentTimeMillis() - lastSuccessfulConnectTime > MILLISECONDS_BEFORE_BACKOFF && backOffPause == DEFAULT_BACK_OFF_PAUSE) {
							backOffPause = randomIntInRange(MIN_BACK_OFF, MAX_BACK_OFF);
							backOffMultiplier = DEFAULT_BACK_OFF_MULTIPLIER;
							Session.logMessage(logTag, "Registration has been failing for longer than " + MILLISECONDS_BEFORE_BACKOFF + ", setting backOffPause to " + backOffPause);
						}
					}
					

				}
				// This block runs on every turn, including when the network or registration is
				// off, so the loop always waits before the next attempt.
				try {
					// if there is no node address, treat it as a disconnected state.. need to connect to network to get node assignment
					if (Strings.isNullOrEmpty(V2ServerIP)){ 
						ServerHub.userInfo.setUserStatus(-6);
						publishProgress(InstructionShowWarning);
					} else { 
						if (Session.IsOnline()) {
							ServerHub.userInfo.setUserStatus(200);
						} else {
							ServerHub.userInfo.setUserStatus(1);
							publishProgress(InstructionShowWarning);
						}
					}
		
					// Screen update should cover global clients and remote users.
					SettingsFragment.UpdateScreen();
	            	
					// Long pause: sleep in 500 ms steps until the chosen pause has elapsed. For
					// example, 7300 ms takes 15 sleeps, about 7500 ms.
					if (backOffPause > DEFAULT_BACK_OFF_PAUSE){
						long startTime = System.currentTimeMillis();
						long pauseTime = 0;
						while (pauseTime < backOffPause) {
							Thread.sleep(DEFAULT_BACK_OFF_PAUSE);
							pauseTime = System.currentTimeMillis() - startTime;
						}
					} else {
						long startTime = System.currentTimeMillis();
						long pauseTime = 0;
						
						// double the multiplier each time until it reaches the maximum
						while (pauseTime < (backOffPause * backOffMultiplier)) {
							Thread.sleep(backOffPause);
							pauseTime = System.currentTimeMillis() - startTime;
						}
						if (backOffMultiplier < MAXIMUM_BACK_OFF_MULTIPLIER_RESULT) {
							backOffMultiplier *= 2;
						}
					}
					
				} catch (InterruptedException ex) {
					Session.logMessage(logTag, backOffPause + "ms Sleep failed in RegistrationThread.", ex);
				}
			} catch (IOException e) {

			} catch (Exception ex) {
				Session.logMessage(logTag, "Generic Exception in RegistrationThread", ex);
			}
			
		}

		Session.logMessage(logTag, "Releasing wifi and wake locks");
		// These are the static locks taken by acquireWifiAndWakeLocks at the start of this run.
		wifiLock.release();
		wakeLock.release();
		
		publishProgress(InstructionShowWarning);
		Session.logMessage(logTag, "+++ Leaving the loop! +++");
		return -1;
	}

	/**
	 * Returns a value in [min, max] inclusive. nextInt(max - min + 1) gives 0..max-min, so
	 * 5000..600000 becomes nextInt(595001) + 5000. Requires max ≥ min.
	 */
	public int randomIntInRange(int min, int max){
		Random rand = new Random();
		int randomNum = rand.nextInt((max - min) + 1) + min;
		return randomNum;
	}


	/**
	 * A partial wake lock keeps the CPU running and a high-performance Wi-Fi lock keeps Wi-Fi up
	 * while the loop runs. Neither is reference counted, so one release frees each however often
	 * acquire ran.
	 */
	private void acquireWifiAndWakeLocks() {
		PowerManager powerManager = (PowerManager)Session.getContext().getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RegistrationThreadWakeLock");
		wakeLock.setReferenceCounted(false);
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		WifiManager wifiManager = (WifiManager)Session.getContext().getSystemService(Context.WIFI_SERVICE); 
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "RegistrationThreadWifiLock");
		wifiLock.setReferenceCounted(false);
		if (!wifiLock.isHeld()) {
			wifiLock.acquire();
		}
	}
	
	/**
	 * The executor's single thread runs this object's run() poller, which ends once shouldWork
	 * turns false.
	 */
	private void startLongMessageDownloadablePoller() {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(this);
	}
	
	/**
	 * Dispatches on values[0]. For NotifyUser the later positions hold the contact number at 1,
	 * the message text at 2 and an optional recipient at 3; for NotifyAdvert the contact number is
	 * at 1.
	 */
	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		
		if (values.length >= 1) {
			String instruction = values[0];

			if (instruction.equalsIgnoreCase(InstructionUpdateStatus)) {
				SettingsFragment.UpdateScreen();
			} else if (instruction.equalsIgnoreCase(InstructionErrorSDCard)) {
				MainActivity.ShowMessageWithOk(AppStrings.Error_SD_Card);
			} else if (instruction.equalsIgnoreCase(InstructionUpdateConversations)) {
				MessageConversationsFragment.UpdateScreen();
			} else if (instruction.equalsIgnoreCase(InstructionShowWarning)) {
				MainActivity.ShowConnectionWarning(true);
			} else if (instruction.equalsIgnoreCase(InstructionHideWarning)) {
				MainActivity.ShowConnectionWarning(false);
			} else if (instruction.equalsIgnoreCase(InstructionNotifyAdvert)) { 
				String contactNumber = values[1];
				UserNotification.NotifyAdvertMessage(Session.getContext(), contactNumber);
				
			} else if (instruction.equalsIgnoreCase(InstructionNotifyUser)) {
				
				final int RECIPIENT_POSITION = 3;
				final int PAYLOAD_POSITION = 2;
				final int CONTACT_NUMBER_POSITION = 1;
				// At least the instruction, contact number and message are needed; shorter arrays
				// are ignored.
				if (values.length > PAYLOAD_POSITION) {
					String contactNumber = values[CONTACT_NUMBER_POSITION];
					String message = values[PAYLOAD_POSITION];
					String recipient = "";
					if (values.length > RECIPIENT_POSITION) {
						// Only a recipient starting with 00999 or 999 is kept, and it is then
						// treated as a group id. Any other value, such as an email address, leaves
						// recipient empty.
						if (values[RECIPIENT_POSITION].startsWith("00999") || values[RECIPIENT_POSITION].startsWith("999")) {
							recipient = values[RECIPIENT_POSITION];
						} else {
							recipient = "";
						}
					}
					
					// Per-conversation switch keyed by the group id or else the contact number.
					// For example, contact "4412" with no group gives the key
					// "NotificationsEnabled4412".
					String notificationsPreferencesSettingName = new StringBuilder().
							append("NotificationsEnabled").
							append(Strings.isNullOrEmpty(recipient) ? contactNumber : recipient).toString(); 
					boolean notificationsEnabledForConversation = Preferences.getBoolean(notificationsPreferencesSettingName);
					boolean noticiationsDisabledForConversation = !notificationsEnabledForConversation;
					boolean screenNotHidden = !MessagesActivity.IsHidden;
					// An empty open conversation or group becomes "0", so the comparisons below
					// never parse an empty string.
					String currentContactUserExt = Strings.isNullOrWhitespace(MessagesActivity.GetContactUserext()) ? "0" : MessagesActivity.GetContactUserext();
					long currentGroupId = Long.parseLong(Strings.isNullOrWhitespace(MessagesActivity.groupId) ? "0" : MessagesActivity.groupId);
					
					boolean recipientIsGroup = Strings.isNotNullAndNotEmpty(recipient);
					
					// A group matches by numeric value, so recipient "00999123" equals an open
					// group "999123". A contact matches after ReplaceInvalidDigits.
					boolean currentlyInMessageWithThisRecipient =
							(recipientIsGroup && Long.parseLong(recipient) == currentGroupId) ||
							(!recipientIsGroup && Session.ReplaceInvalidDigits(contactNumber).equals(currentContactUserExt))
							;
					
					// no notification while the conversation with this recipient is on screen
					boolean showNoNotification = screenNotHidden && currentlyInMessageWithThisRecipient;
					
					showNoNotification |= noticiationsDisabledForConversation;
		
					if (!showNoNotification) {
						// Rich messages drop their first line and turn <BR/> into line breaks, so
						// "<B>Subject: Hi\nLine1<BR/>Line2" becomes "Line1\nLine2".
						if (message != null && message.startsWith("<B>")) {
							message = message.substring(message.indexOf('\n') + 1).replace("<BR/>", "\n");
						}
						
						// An email address in the recipient slot replaces the contact number as
						// the notification sender. The recipient variable stays empty in that
						// case, so the email is what gets shown.
						if (values.length > RECIPIENT_POSITION) {
							if (ViewContactActivity.isAnEmailAddress(values[RECIPIENT_POSITION])) {
								contactNumber = values[RECIPIENT_POSITION];
							}
						}
						
						UserNotification.NotifyTextMessage(Session.getContext(), Strings.isNullOrEmpty(recipient) ? contactNumber : recipient, message);

						// The conversation list and the open message screen refresh whether or not
						// a notification is shown.
						UpdateGUIForNewMessage();
					} else {
						UpdateGUIForNewMessage();
					}
				}
			}
			else if (instruction.equalsIgnoreCase(InstructionShowMessages)) {
				UpdateGUIForNewMessage();
			}

		}
	}

	
	protected void UpdateGUIForNewMessage() {
		MessageConversationsFragment.UpdateScreen();
		MessagesActivity.UpdateScreen();
	}

	@Override
	protected void onPostExecute(Integer result) {
		Session.logMessage(logTag, "onPostExecute() Called with " + result);
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		Session.logMessage(logTag, "onCancelled() Called");
		super.onCancelled();
	}

	@Override
	protected void onCancelled(Integer result) {
		Session.logMessage(logTag, "onCancelled(result) Called with " + result);
		super.onCancelled(result);
	}


	/**
	 * Reads one frame and handles it by the instruction byte at offset 5 of the mini header. Byte
	 * 0 equal to 5 is a server cancel, 0x3C an admin command, 0x08/0x0A a data message, 0x09 an
	 * ack, and anything else is taken as an incoming call. Returns true when the frame was
	 * handled; false makes the caller drop the connection.
	 */
	protected boolean ProcessData(TCPSocket socket) {
		boolean processed = false;

		// 2048 bytes covers the longest fixed header read here, which is 56 bytes.
		byte[] socketData = new byte[2048];

		try {
			int instruction = -1;
			int read = socket.Receive(socketData, MiniHeader.Length, 0);
			instruction = socketData[5];
			
			if (socketData[0] == 5) {
				// Cancel received from server. Disable Auto-register. Update Preferences.
				Session.logMessage(logTag, "Cancel received from server. Disable Auto-register.");
				// Saving Do Not Disturb keeps a restarted thread from registering, and clearing
				// shouldRegister ends the inner loop and stops further attempts. processed stays
				// false.
				Preferences.setBoolean(Preference.DoNotDisturb, true);
				shouldRegister = false;
				Session.logMessage("CancelReceived", "Bytes Out: " + socket.GetByteCountOut() );
				Session.logMessage("CancelReceived", "Bytes In : " + socket.GetByteCountIn() );
			} else if (instruction == 0x3C) {
				
				byte AdminCommand = socket.ReadByte();
				
				byte[] genericDataSizeBytes = new byte[2];
				// Two-byte length, read big-endian by ByteBuffer's default order, so bytes 0x01
				// 0x2C give 300.
				socket.Receive(genericDataSizeBytes, 2, TCPSocket.ReceiveTimeout);
				
				ByteBuffer buff = ByteBuffer.wrap(genericDataSizeBytes);
				short genericDataSize = buff.getShort();
				if (genericDataSize > 0){
					byte[] genericData = new byte[genericDataSize];
					
					v2Socket.Receive ( genericData, genericDataSize, TCPSocket.ReceiveTimeout);
					
					DataMessageObfuscator dataMessageObfuscator = new DataMessageObfuscator();
					
					byte[] deObfuscatedData = dataMessageObfuscator.deObfuscateByteArray(genericData);
					String genericDataString = new String(deObfuscatedData, "UTF-8");
					
					PollingSocketRequest pollingSocketRequest = new PollingSocketRequest();
					pollingSocketRequest.parseJson(genericDataString, false);
					ServerHub.PrintDataUsage("AdminCommand (CheckIfRegistered)", socket, MinUnitsType.Tcp, DataCoefType.Default);
				}
				// Command 0x12 asks whether the client shares its online status; the reply is 0x12
				// for yes and 0x17 for no.
				if (AdminCommand == 0x12){
					boolean sendBoolean = Preferences.getBoolean(Preference.ShareOnlineStatus);
					if (sendBoolean) {
						socket.Send((byte) 0x12);
					} else {
						socket.Send((byte) 0x17);
					}
				}
				Session.logMessage("AdminCommand", "Bytes Out: " + socket.GetByteCountOut() );
				Session.logMessage("AdminCommand", "Bytes In : " + socket.GetByteCountIn() );
				
				processed = true;
			} else if (instruction == 0x08 || instruction == 0x0A) {
				Session.logMessage(logTag, "Incoming Data Message.  Instruction: " + instruction);
				
				// read the rest of the push data header
				while (read < 56) {
					read += socket.Receive(socketData, read, 56 - read, TCPSocket.ReceiveTimeout);
				}
				handleIncomingMessage(socketData, instruction);
		
				processed = true;
			} else if (instruction == 0x09) { 
				Session.logMessage(logTag, "Incoming Data Message Ack.");

				// read the rest of the push ack
				while (read < 44) {
					read += socket.Receive(socketData, read, 44 - read, TCPSocket.ReceiveTimeout);
				}
				handleIncomingAck(socketData);
		
				processed = true;
			} else {

				Session.logMessage(logTag, "(1) Incoming Call!");

				// read the rest of the call header
				while (read < 53) {
					try {
						Session.logMessage(logTag, "(2) Read call bytes");
						read += socket.Receive(socketData, read, 53 - read, TCPSocket.ReceiveTimeout);
					} catch (Exception ex) {
						Session.logMessage(logTag, "Error processing incoming call ... may not even have been a call.  instruction was " + instruction, ex);
						return false;
					}
				}

				int reply = handleIncomingCall(socketData, instruction).getProtocolValue();

				Session.logMessage(logTag, "Call handled with reply " + reply);
				
				// Reply value 6 drops the connection. Value 4 records and notifies a missed call
				// under the caller's alias-mapped number.
				if (reply == 6) {
					return false;
				}
				
				if (reply == 4) {
					// should use alias instead of Phone Number.
					long callerNode = Session.getAliasMappedToUserExt( Long.valueOf(ServerHub.callDetails.GetPhoneNumber()) );
					String inboundNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(String.valueOf((callerNode))) ;
					Session.SaveNumberToDb(new RecentCall(CallType.MISSED, inboundNumber, 0, 0, 0));
					UserNotification.NotifyMissedCall(Session.getContext(), inboundNumber);
				}

				ServerHub.PrintDataUsage("IncomingCall", socket, MinUnitsType.Tcp, DataCoefType.RealTime);
				
				processed = true;
			}
		} catch (SocketTimeoutException ex) {
			Session.logMessage(logTag, "Timout during ProcessData() receive.", ex);
			processed = false;
		} catch (IOException ex) {
			Session.logMessage(logTag, "Timout during ProcessData() receive.", ex);
			processed = false;
		}
		
	  return processed;
	}
	
	/**
	 * Handles a 44-byte push ack. It reads any extra payload, replies on v2Socket, refreshes
	 * conversations, and drives the typing and seen indicators from Session.typingSignal.
	 */
	protected void handleIncomingAck(byte[] pollingSocketData) throws IOException {
		
		PushAck pushAck = new PushAck(pollingSocketData);
		short genericDataSize = pushAck.getGenericDataSize();
		
		// The ack header gives the size of an optional payload that follows on the socket; it is
		// read in full before replying.
		if (genericDataSize > 0){
			byte[] genericData = new byte[genericDataSize];
			
			v2Socket.Receive ( genericData, genericDataSize, TCPSocket.ReceiveTimeout);
			
			DataMessageObfuscator dataMessageObfuscator = new DataMessageObfuscator();
			
			byte[] deObfuscatedData = dataMessageObfuscator.deObfuscateByteArray(genericData);
			String genericDataString = new String(deObfuscatedData, "UTF-8");
			
			pushAck.parseGenericData(genericDataString);
		}
		
		Session.logMessage(logTag, pushAck.toString());
		
		CallManager.UpdateLastActive();

		// Without SD card storage, the client reports an error to the UI and answers 0x05 instead
		// of counting the ack.
		if (!FileSystem.IsSDCardAvailable()) {
			publishProgress(InstructionErrorSDCard);
			v2Socket.Send((byte) 0x05);
		} else {
			// A header id already in recentAcks is answered Ok without counting it again. Either
			// reply records the header id, so a repeat of an ack that got Error is later answered
			// Ok without a second count.
			boolean ackAlreadyProcessed = recentAcks.contains(pushAck.getHeaderId());
			boolean updatedAck=false;
			if (!ackAlreadyProcessed){
				updatedAck = Session.incrementAckCount(pushAck.getMessageId());
			}
			// tell the server "ok" if the ack was counted now or was already handled,
			// otherwise report an error
			if (updatedAck || ackAlreadyProcessed) {
				v2Socket.Send( NodeProtocolStatus.Ok.getProtocolValue());
				recentAcks.add(pushAck.getHeaderId());
			} else {
				v2Socket.Send(NodeProtocolStatus.Error.getProtocolValue());
				recentAcks.add(pushAck.getHeaderId());
			}
			
			// update message status in the UI
			publishProgress(InstructionUpdateConversations);
			publishProgress(InstructionShowMessages);
			// A typingSignal of 1 means typing. Any other non-negative value is handled as seen.
			boolean containsTypingSignal = Session.typingSignal >= 0;
			if (containsTypingSignal) {
				String jsonReceivedTime = Session.messageReceivedDate;
				Date receivedTime = new Date();
				Date sentTime = new Date();
				// Header id 0 gives no sent time, so sentTime stays at now.
				MessagesActivity.FormatDate(jsonReceivedTime, jsonReceivedTime, receivedTime);
				if (pushAck.getHeaderId() != NO_CARBON_COPY_NUMBER){
					MessagesActivity.FormatDateFromHeaderId(pushAck.getHeaderId(), sentTime);
				}
				// The signal counts as fresh if it was received under 5 s after sending, or if the
				// clocks show it received before it was sent. For example, sent 12:00:00 and
				// received 12:00:03 gives 3000 ms, which is fresh.
				boolean sentAndReceivedTheSame = receivedTime.getTime() - sentTime.getTime() < 5000 || receivedTime.getTime() < sentTime.getTime();
				boolean typingAndSeen = Session.typingSignal == 1;
				
				String userExtRecipient = String.valueOf(pushAck.getRecipientUserExt());
				String currentConversation;
				if (Strings.isNullOrEmpty(MessagesActivity.GetContactUserext())){
					currentConversation = "";
				} else { 
					currentConversation = Session.ReplaceInvalidDigits(MessagesActivity.GetContactUserext());
				}
				// Parsing as a long strips leading zeros, so "0044123" compares equal to "44123".
				// Non-numeric values become "" and match no recipient.
				try{
					 
					currentConversation = String.valueOf(Long.parseLong(currentConversation));
				} catch (Exception e){
					currentConversation = "";
				}
				
				// Typing is shown for an open group conversation or the matching one-to-one chat,
				// and only when the signal is typing and fresh.
				if ((GroupTextMessage.IsGroupMessage(MessagesActivity.GetContactUserext()) || currentConversation.equals(userExtRecipient)) && typingAndSeen && sentAndReceivedTheSame){
					MessagesActivity.typingHandler.sendMessage(Message.obtain());
				}
				// The recipient's chat gets the ack's received date as its latest message date.
				long groupId = Session.GetConversationId(userExtRecipient);
				Session.UpdateChatLatestMessageDate(groupId, Convert.GetGMTString(pushAck.getReceivedDate()));
				// Seen is signalled only for the matching one-to-one conversation, without the
				// freshness check.
				if (currentConversation.equals(userExtRecipient) && !typingAndSeen){
					MessagesActivity.seenHandler.sendMessage(Message.obtain());
				}
			}

			
			
			ServerHub.PrintDataUsage("PushAck", v2Socket, MinUnitsType.Tcp, DataCoefType.Default);
		}
	}
	
	/**
	 * Posts a locally generated message as if it were received. Conversations are refreshed, then
	 * a NotifyUser with an empty recipient goes through the thread held in
	 * CallManager.registrationThread.
	 */
	public void handleGeneratedMessage(String contactNumber, String message){

		publishProgress(InstructionUpdateConversations);
		CallManager.registrationThread.publishProgress(InstructionNotifyUser, contactNumber, message, "");
	}
	
	
	/**
	 * Reads the optional payload after the 56-byte push header, stores the message or starts its
	 * download through DownloadMessage, then publishes a conversation refresh and a user or advert
	 * notification. A message whose download is still running is queued for run() instead.
	 */
	protected void handleIncomingMessage(byte[] pollingSocketData, int instruction) throws IOException {
		PushDataHeader pushData = new PushDataHeader(pollingSocketData);
		
		short genericDataSize = pushData.getGenericDataSize();
		
		if (genericDataSize > 0){
			byte[] genericData = new byte[genericDataSize];
			
			v2Socket.Receive ( genericData, genericDataSize, TCPSocket.ReceiveTimeout);
			
			DataMessageObfuscator dataMessageObfuscator = new DataMessageObfuscator();
			
			byte[] deObfuscatedData = dataMessageObfuscator.deObfuscateByteArray(genericData);
			String genericDataString = new String(deObfuscatedData, "UTF-8");
			
			pushData.parseGenericData(genericDataString);
		}
		
		CallManager.UpdateLastActive();

		if (!FileSystem.IsSDCardAvailable()) {
			publishProgress(InstructionErrorSDCard);
			v2Socket.Send((byte) 0x05);
		} else {

			// The caller id is completed to a full inbound number for use as the notification
			// sender.
			IDbMessage newMessage = DownloadMessage(pushData);
			String contactNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(String.valueOf(pushData.getCallerId()));
			
			if (newMessage != null) {
				// Marker objects and messages already stored (no future) notify at once. A
				// download placeholder carries a future instead.
				if (newMessage == DbMessage.NEW_JOINER_MESSAGE || newMessage == DbMessage.RECALL_MESSAGE || newMessage == DbMessage.TYPING_MESSAGE || newMessage.getFutureMessageResult() == null) { // we want to check if this is the Downloader Placeholder object
					publishProgress(InstructionUpdateConversations);
					
					if (newMessage.getType() != DataMessageSegmentType.Advert.getProtocolValue()) {
						publishProgress(InstructionNotifyUser, emailOrContactNumber(contactNumber, newMessage), newMessage.getMessage(), newMessage.getNumber());
					} else {
						publishProgress(InstructionNotifyAdvert, emailOrContactNumber(contactNumber, newMessage), newMessage.getMessage(), newMessage.getNumber());
					}
				} else  { 
					try {
							// A finished download is notified here. When a group name is on
							// screen, the notification uses the open group's id.
							if (newMessage.getFutureMessageResult().isDone()) {
							
						IDbMessage newMessageFinishedDownloading = newMessage.getFutureMessageResult().get();
						if (newMessageFinishedDownloading != null){
							publishProgress(InstructionUpdateConversations); 
							if (newMessage.getType() != DataMessageSegmentType.Advert.getProtocolValue()) {
									publishProgress(InstructionNotifyUser, 
											Strings.isNotNullAndNotEmpty(MessagesActivity.groupPrettyName) ? MessagesActivity.groupId : emailOrContactNumber(contactNumber, newMessage), 
													newMessageFinishedDownloading.getMessage(), newMessage.getNumber());
							} else { 
								publishProgress(InstructionNotifyAdvert, 
										Strings.isNotNullAndNotEmpty(MessagesActivity.groupPrettyName) ? MessagesActivity.groupId : emailOrContactNumber(contactNumber, newMessage), 
										newMessageFinishedDownloading.getMessage(), newMessage.getNumber());
							}
						}
							} else { 
								// still downloading; queue it so the user is notified once the download is done
								longDownloadNotificationQueue.put(newMessage.getFutureMessageResult()); 
							}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					} catch (Exception ex) {
						Session.logMessage(logTag, "Exception while fetching future result for GetDataMessage s", ex);
					}
				}
			}
		}
	}
	
	/**
	 * Messages whose text starts with "<B>Subject" are notified under the message's own number
	 * instead of the caller's number.
	 */
	private String emailOrContactNumber(String contactNumber, IDbMessage newMessage) {	
		return newMessage.getMessage().startsWith("<B>Subject") ? newMessage.getNumber() : contactNumber;
	}

	/**
	 * Poller started by startLongMessageDownloadablePoller. It waits up to
	 * TCPSocket.ReceiveTimeout ms for a queued download so shouldWork is rechecked, then blocks on
	 * get() until the message is ready and publishes a refresh and a notification, using the
	 * message's number for both the sender and recipient slots. Null results are skipped.
	 */
	@Override
	public void run() {
		while (shouldWork){
			try {
				Future<IDbMessage> downloadingMessage = longDownloadNotificationQueue.poll(TCPSocket.ReceiveTimeout, TimeUnit.MILLISECONDS);
				if (downloadingMessage != null) {
					IDbMessage newMessage = downloadingMessage.get();
					if (newMessage != null) {
						publishProgress(InstructionUpdateConversations); 
						if (newMessage.getType() != DataMessageSegmentType.Advert.getProtocolValue()) {
							publishProgress(InstructionNotifyUser, newMessage.getNumber(), newMessage.getMessage(), newMessage.getNumber());
						} else {
							publishProgress(InstructionNotifyAdvert, newMessage.getNumber(), newMessage.getMessage(), newMessage.getNumber());	
						}
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (Exception ex) {
				Session.logMessage(logTag, "Exception while polling progress for GetDataMessage s", ex);
			}	
		}
	}
	
	/**
	 * Handles a push data header and returns what handleIncomingMessage should report: null when
	 * nothing is to be notified, a marker object, a stored message, or a placeholder DbMessage
	 * wrapping the future of a long download. Instruction 0x08 carries the body inline on
	 * v2Socket; 0x0A means the body is fetched from the sender's node on a separate socket.
	 */
	protected IDbMessage DownloadMessage(PushDataHeader pushData) throws IOException {
		IDbMessage dbMessage = null;

		try {
			int totalBytesRead = 0;
			int bytesRead = 0;
			int bytesToRead = pushData.GetFileSize();
			
			long greatestHeaderId = Session.getGreatestHeaderId();
			boolean messageIdExists = Session.isMessageIdExistingIncoming(pushData.GetMessageId());

			// An inline message is accepted only if its header id is newer than any seen and its
			// message id is not yet stored. Otherwise the server gets No and the body is not read.
			if (bytesToRead > 0 && pushData.GetInstruction() == 0x08) {
				
				if (pushData.GetHeaderId() > greatestHeaderId && !messageIdExists) {
					// The greatest header id is raised before reading, so a repeat of this push is
					// refused even if processing below fails.
					Session.UpdateGreatestHeaderId(pushData.GetHeaderId());
					
					// Ok tells the node to send the body. Exactly bytesToRead bytes follow and are
					// read in a loop until complete.
					v2Socket.Send( NodeProtocolStatus.Ok.getProtocolValue());
	
					byte[] messageBytes = new byte[(int) bytesToRead];
					DataMessageSegmentType.Unknown.getProtocolValue();
					while (totalBytesRead < bytesToRead) {
						bytesRead = v2Socket.Receive(messageBytes, totalBytesRead, bytesToRead - totalBytesRead, TCPSocket.ReceiveTimeout);
						totalBytesRead += bytesRead;
					}
					
					DataMessageObfuscator obfuscator = new DataMessageObfuscator();
					
					messageBytes = obfuscator.deObfuscateByteArray(messageBytes);
					
					Calendar calendar = pushData.getReceivedDate();
					String date = Convert.GetGMTString(calendar);
					
					// The caller id is taken from the header and body together; it is the number
					// the message is filed under unless a branch below chooses another.
					long number = dataMessageSegmentHelper.determineCallerId(pushData, messageBytes);
					String number2 = Long.toString(number);
					
					RawDataMessage_v2 rawDataMsg = new RawDataMessage_v2(number2, messageBytes);
					
					DataMessage dataMsg = rawDataMsg.GetMessage (number2);
					
					// Carbon-copy status and number come from the body's segments, and the receipt
					// segment decides the response byte. That byte is sent after the body is read
					// but before anything is stored.
					boolean isCarboncopy = dataMessageSegmentHelper.determineIsCarbonCopyFromCarbonCopySegment(messageBytes, number, pushData.GetRecipientUserExt(), rawDataMsg);
					final long carbonCopyNumber = isCarboncopy ? dataMessageSegmentHelper.determineCarbonCopyFromCarbonCopyNumber(messageBytes, number, pushData.GetRecipientUserExt(), rawDataMsg) : NO_CARBON_COPY_NUMBER;
					final byte responseByte = dataMessageSegmentHelper.determineResponseFromReceiptSegment(messageBytes, number, pushData.GetRecipientUserExt(), rawDataMsg, isCarboncopy);
					
					v2Socket.Send(responseByte);
					
					if (dataMsg != null){
						String msg = dataMsg.toString();
						byte messageType = dataMsg.GetType();
	
						int status = 0;
						String path = dataMsg.GetPath();
						String from = dataMsg.GetFrom();
						long groupMemberUserext = number;
						IDbMessage text = null;
			
						long rowID = -1;
						
						// a message that contains a metaData request marks that the next sent
						// message to this member should include metadata
						if (dataMessageSegmentHelper.containsMetaDataRequest(rawDataMsg)){
							Session.markMetaDataNeedsToBeSentForUserExt(number);
						} 
						
						boolean isIncomingEmail = dataMessageSegmentHelper.isIncomingEmail(rawDataMsg);
						String conversationNumber = number2;
						
						// An email is stored under the sender address with its subject, and carbon
						// copy is forced off.
						if (isIncomingEmail) {
							isCarboncopy = false;
							messageType = DataMessageSegmentType.EmailFrom.getProtocolValue();
							DataMessageIncomingEmail dataMessageEmail = (DataMessageIncomingEmail)dataMsg;
							text = new DbMessage(dataMessageEmail.getEmailFrom(), 0, msg, messageType, date, status, true, path, dataMessageEmail.getEmailSubject(), pushData.GetMessageId(), pushData.GetHeaderId(), isCarboncopy);
							rowID = Session.WriteMessageToDb(text);
							long chatid = Session.GetConversationId(dataMessageEmail.GetDestinationExt());
							// Update the Chats table with the best from field
							if (from != null)
							{
								Session.UpdateChatFromField(chatid, from);
							}

							Session.UpdateChatLatestMessageDate(chatid, date);
						} else if (dataMessageSegmentHelper.isRecallMessage(rawDataMsg)) {
							dataMessageSegmentHelper.handleIncomingRecallMessage(dataMsg, pushData);
							dbMessage = DbMessage.RECALL_MESSAGE;
							return dbMessage;
						} else if (dataMessageSegmentHelper.isTypingOrSeenMessage(rawDataMsg)) {
							DataMessageTypingOrSeen dataMessageTypingAndSeen = (DataMessageTypingOrSeen)dataMsg;
							Session.logMessage(logTag, "TypingOrSeen: Received. TypingAndSeen: " + dataMessageTypingAndSeen.getTypingOrSeenSegment().getTypingAndSeen());
							Date receivedTime = new Date();
							Date sentTime = new Date();
							MessagesActivity.FormatDate(date, date, receivedTime);
							if (pushData.GetHeaderId() != NO_CARBON_COPY_NUMBER){
								MessagesActivity.FormatDateFromHeaderId(pushData.GetHeaderId(), sentTime);
							}
							boolean sentAndReceivedTheSame = receivedTime.getTime() - sentTime.getTime() < 5000 || receivedTime.getTime() < sentTime.getTime();
							boolean typingAndSeen = dataMessageTypingAndSeen.getTypingOrSeenSegment().getTypingAndSeen();
							
		                    String userExtRecipient = dataMessageSegmentHelper.isNewGroupMessage(rawDataMsg) ? dataMessageSegmentHelper.determineGroupId(rawDataMsg) : dataMsg.GetDestinationExt();
							
							String currentConversation;
							if (Strings.isNullOrEmpty(MessagesActivity.GetContactUserext())){
								currentConversation = "";
							} else { 
								currentConversation = Session.ReplaceInvalidDigits(MessagesActivity.GetContactUserext());
							}
							try{
								 
								currentConversation = String.valueOf(Long.parseLong(currentConversation));
							} catch (Exception e){
								currentConversation = "";
							}
							
							if (currentConversation.equals(userExtRecipient) && typingAndSeen && sentAndReceivedTheSame){
								MessagesActivity.typingHandler.sendMessage(Message.obtain());
							}
							long groupId = Session.GetConversationId(userExtRecipient);
							Session.UpdateChatLatestMessageDate(groupId, Convert.GetGMTString(pushData.getReceivedDate()));
							if (currentConversation.equals(userExtRecipient) && !typingAndSeen){
								MessagesActivity.seenHandler.sendMessage(Message.obtain());
							}
							Session.pushRecentMessageId(pushData.GetMessageId());
							return null;
						} else if (dataMessageSegmentHelper.isScreenshotMessage(rawDataMsg)) {
							messageType = DataMessageSegmentType.Screenshot.getProtocolValue();
							DataMessageScreenshot dataMessageScreenshot = (DataMessageScreenshot)dataMsg;
							dataMessageScreenshot.getScreenshotSegmentSegment().getType();
		                    String userExtRecipient = dataMessageSegmentHelper.isNewGroupMessage(rawDataMsg) ? dataMessageSegmentHelper.determineGroupId(rawDataMsg) : dataMsg.GetDestinationExt();
							final String currentConversation;
							if (Strings.isNullOrEmpty(MessagesActivity.GetContactUserext())){
								currentConversation = "";
							} else { 
								currentConversation = Session.ReplaceInvalidDigits(MessagesActivity.GetContactUserext());
							}
							try{
								 
								String.valueOf(Long.parseLong(currentConversation));
							} catch (Exception e){
							}
							msg = Session.GetNameFromPhoneNumber(dataMsg.GetDestinationExt(), true) + " " + AppStrings.Text_Screenshot_Taken;
							text = new DbMessage(userExtRecipient, 0, msg, messageType, date, status, true, path, dataMessageScreenshot.GetPath(), pushData.GetMessageId(), pushData.GetHeaderId(), isCarboncopy);
							rowID = Session.WriteMessageToDb(text);
							long chatid = Session.GetConversationId(dataMessageScreenshot.GetDestinationExt());
							// Update the Chats table with the best from field
							if (from != null)
							{
								Session.UpdateChatFromField(chatid, from);
							}
							Session.UpdateChatLatestMessageDate(chatid, date);
							long groupId = Session.GetConversationId(userExtRecipient);
							Session.UpdateChatLatestMessageDate(groupId, Convert.GetGMTString(pushData.getReceivedDate()));
						} else if (dataMessageSegmentHelper.isMetaDataMessage(rawDataMsg)) {
							dbMessage = dataMessageSegmentHelper.handleIncomingMetaData(dataMsg, pushData);
							return dbMessage;
						} else if (dataMessageSegmentHelper.isProgressMediaMessage(rawDataMsg)) {
							dbMessage = dataMessageSegmentHelper.handleIncomingProgressMedia(dataMsg, number2, pushData);
							return dbMessage;
						} else if (dataMessageSegmentHelper.isNewJoinerMessage(rawDataMsg)) {
							dataMessageSegmentHelper.handleIncomingNewJoinerMessage(dataMsg, pushData);
							return null;
						} else if (dataMessageSegmentHelper.isNewGroupMessage(rawDataMsg)) {
							// For a group details change that is not a group creation, the
							// affected member is found by comparing the saved and new permissions,
							// and the message text is rebuilt to name that member.
							if (!dataMessageSegmentHelper.isCreateGroup(rawDataMsg) && messageType == DataMessageSegmentType.GroupDetails.getProtocolValue()){
								// handle admin group segments here:
								// determine the affected member from the current and the new group permissions
								Map<Long, Integer> currentPermissions = GroupAdminSubInstruction.mapFromUserPermissions(Session.GetPermissionStringFromGroupPrettyName(dataMessageSegmentHelper.determineGroupPrettyName(rawDataMsg)));
								Map<Long, Integer> newPermissions = GroupAdminSubInstruction.mapFromUserPermissions(dataMessageSegmentHelper.determineGroupPermissions(rawDataMsg));
								String overrideMember = GroupAdminSubInstruction.findAffectedMember(currentPermissions, newPermissions);
								rawDataMsg.setAffectedMember(overrideMember);
								dataMsg = rawDataMsg.GetMessage(number2);
								msg = dataMsg.toString();
							}
							// Group segment messages are filed under the group id with the
							// sender's number as member. The permission string is only stored for
							// group details.
							text = new GroupTextMessage(dataMessageSegmentHelper.determineGroupId(rawDataMsg), 0, msg, messageType, date, date, status, true, path, String.valueOf(number), pushData.GetMessageId(), pushData.GetHeaderId(), isCarboncopy);
							Session.WriteMessageToDb(text, dataMessageSegmentHelper.determineGroupPrettyName(rawDataMsg), messageType == DataMessageSegmentType.GroupDetails.getProtocolValue() ? dataMessageSegmentHelper.determineGroupPermissions(rawDataMsg) : "");

							// Creating a group is answered by announcing that this client joined
							// it.
							if (dataMessageSegmentHelper.isCreateGroup(rawDataMsg)){
								dataMessageSegmentHelper.sendJoinedGroup(rawDataMsg);
							}

						} else if (GroupTextMessage.IsGroupMessage(number2)) {
							// A message sent to a group number is stored with the sender as group
							// member and the from value found in the body.
							text = new GroupTextMessage(number2, groupMemberUserext, msg, messageType, date, status, true, path, pushData.GetMessageId(), pushData.GetHeaderId(), isCarboncopy);
							rowID = Session.WriteMessageToDb(text, dataMessageSegmentHelper.determineFrom(rawDataMsg));
						} else {
							// A carbon copy is filed under the carbon-copy number instead of the
							// sender's number.
							final long effectiveNumber = isCarboncopy ? carbonCopyNumber : number; 
							conversationNumber = String.valueOf(effectiveNumber);
							text = new DbMessage(String.valueOf(effectiveNumber), 0, msg, messageType, date, status, true, path, "", pushData.GetMessageId(), pushData.GetHeaderId(), isCarboncopy);
							rowID = Session.WriteMessageToDb(text);
						}
						
						// Any advert in the message is unpacked against the stored row; rowID
						// stays -1 for branches that do not write one.
						dataMessageSegmentHelper.unpackAdvert(dataMsg, rowID);
						
						// Update the Chats table with the best from field
						String userExtSender = dataMessageSegmentHelper.isNewGroupMessage(rawDataMsg) ? dataMessageSegmentHelper.determineGroupId(rawDataMsg) : conversationNumber;
						long chatid = Session.GetConversationId(userExtSender);
						if (from != null && conversationNumber.equals(number2))
						{
							Session.UpdateChatFromField(chatid, from);
						}
						Session.UpdateChatLatestMessageDate(chatid, date);
						
						dbMessage = text;
					}
				} else { 
					v2Socket.Send(NodeProtocolStatus.No.getProtocolValue());
				}
				
			} else if (pushData.GetInstruction() == 0x0A){
				
				// The same header id may be pushed again while its download runs. The executor map
				// decides whether to start a download, wait or refuse.
				long headerId = pushData.GetHeaderId();
				Session.logMessage(logTag, "PushDataHeader for headerId: " + headerId);

				ExecutorService existingExecutor = getDataMessageThreads.get(headerId);
				boolean wasFinished = false;
				
				if (existingExecutor != null) {
					try {
						// Waits up to one second for an earlier download of this header id. If it
						// has finished, its entry is dropped and the stored state is read again,
						// since that download may have saved the message.
						wasFinished = existingExecutor.awaitTermination(1, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						wasFinished = true; // might as well try to kick it off again
						Thread.currentThread().interrupt();
					}
					if (wasFinished) {
						getDataMessageThreads.remove(headerId);
					}
					
					greatestHeaderId = Session.getGreatestHeaderId();
					messageIdExists = Session.isMessageIdExistingIncoming(pushData.GetMessageId());
				}
				
				byte instruction = NodeProtocolStatus.Ok.getProtocolValue();
			
				// RetryLater is sent when an earlier download is still running (then nothing more
				// is done), when the header id is new and the message unknown, or when there was
				// no earlier download and the message is not stored. For example, header id 40
				// with greatest 50, message unknown and no executor gives RetryLater and a new
				// download. All other cases get No.
				if ((existingExecutor != null && !wasFinished) || (headerId > greatestHeaderId && !messageIdExists) || (existingExecutor == null && !messageIdExists)) {
					v2Socket.Send(NodeProtocolStatus.RetryLater.getProtocolValue());
					if (existingExecutor != null && !wasFinished) {
						// already working on downloading these bytes
						return null;
					}
				} else {
					Session.logMessage(logTag, "REPLYING NO TO MESSAGE: existingExecutor != null ? " + (existingExecutor != null) + ", wasFinished: " + wasFinished + ", headerId (" + headerId + ")> greatestHeaderId (" + greatestHeaderId + "): " + (headerId > greatestHeaderId) + ", !messageIdExists" + (!messageIdExists));
					instruction = NodeProtocolStatus.No.getProtocolValue();
					v2Socket.Send(NodeProtocolStatus.No.getProtocolValue());
				}
				
				long nodeId = pushData.GetSenderNodeId();
				String getDataMessageNodeIp = DNSHelper.ipFromNodeId(nodeId);
				// Socket to the sender's node, found from its node id, on the saved base port.
				TCPSocket getDataMessageSocket = new TCPSocket(getDataMessageNodeIp, Preferences.getInt(Preference.BasePort));
				
				ExecutorService executor = Executors.newSingleThreadExecutor();
				
				// only download when a socket to the sender's node could be created
				if (getDataMessageSocket.IsConnected() && instruction != NodeProtocolStatus.No.getProtocolValue()){
					LongMessageDownloadCallable longMessageDownloadCallable = new LongMessageDownloadCallable(getDataMessageSocket, pushData, instruction);
					Future<IDbMessage> downloadingMessage = executor.submit(longMessageDownloadCallable);
					getDataMessageThreads.put(headerId, executor);
					dbMessage =  new DbMessage(downloadingMessage);
				} else {
					getDataMessageSocket.Close();
				}
				// shutdown lets the submitted download finish while letting awaitTermination on a
				// later push report completion.
				executor.shutdown();
			} else if (bytesToRead == 0 && pushData.GetInstruction() == 0x08) {
				v2Socket.Send(NodeProtocolStatus.No.getProtocolValue());
			}
		} catch (IOException ex) {
			Session.logMessage(logTag, "Exception Auto-Downloading Voicemail", ex);
			throw ex;
		} finally {
			// Data usage is logged on every path, including early returns and rethrown exceptions.
			ServerHub.PrintMTDataUsage("PushDataMessage", v2Socket);
		}
		return dbMessage;
	}
	
	/**
	 * Routes the call, then rings, stopping at the first status other than OK and returning it;
	 * ProcessData maps its protocol value to a reconnect (6) or a missed call (4). After ringing,
	 * it completes the caller number, marks local calls (instruction 0x0B or 0x0C) and starts
	 * RingingActivity with FLAG_ACTIVITY_NEW_TASK, which is needed because the context is not an
	 * activity.
	 */
	protected NodeStatus handleIncomingCall(byte[] pollingSocketData, int instruction) {
		
		NodeStatus replyCode = Session.Server.ServerRouting(v2Socket, pollingSocketData);

		Session.logMessage(logTag, "(6) Routing completed with " + replyCode);

		if (replyCode != NodeStatus.OK) {
			Session.logMessage(logTag, "(6) ServerRouting Failed - Error Code: " + replyCode);
			return replyCode;
		}

		replyCode = Session.Server.Ringing();

		if (replyCode != NodeStatus.OK) {
			Session.logMessage(logTag, "(13) Ringing Failed - Error Code: " + replyCode);
			return replyCode;
		}
		
		Session.logMessage(logTag, "(13) Ringing finished with " + replyCode);

		// The completed number is stored back into callDetails, so the ringing screen and later
		// call handling use the full form.
		String phonenumber = ServerHub.callDetails.CompleteInboundPhoneNumber(ServerHub.callDetails.GetPhoneNumber());
		ServerHub.callDetails.SetPhoneNumber(phonenumber);

		ServerHub.callDetails.isLocalCall = (instruction == 0x0B || instruction == 0x0C);

		Context context = Session.getContext();

		Session.logMessage(logTag, "(14) Showing ringing screen");

		Intent callIntent = new Intent(context, RingingActivity.class);
		callIntent.putExtra("PhoneNumber", phonenumber);
		callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(callIntent);

		return replyCode;
	}

	/**
	 * Returns true at most once per 600 s interval. When more than PingInterval nanoseconds have
	 * passed since lastSentPing, the timestamp moves to now.
	 */
	protected boolean TimeToPing() {

		boolean shouldPing = false;
		long currentTime = System.nanoTime();

		if( currentTime > lastSentPing + PingInterval )
		{
			Session.logMessage(logTag, "Sending Ping...");
			lastSentPing =  currentTime;
			shouldPing = true;
		}

		return shouldPing;
	}

	public static void SetShouldPing()

	{
		ShouldPing = true;
	}
	
	/**
	 * Sends two ping bytes one second apart and returns false only if a send throws.
	 */
	protected boolean SendPing() {

		boolean pingSent = false;
		try
		{

			Session.logMessage(logTag, "Sending Ping...");

			v2Socket.SendPingByte();

			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				Session.logMessage(logTag, "Thread failed to sleep during SendPing()", ex);
			}

			v2Socket.SendPingByte();

			pingSent = true;
		}
		catch (IOException ex)
		{
			Session.logMessage(logTag, "Exception sending ping to server.", ex);
		}

		return pingSent;
	}

	
	/**
	 * Unsent messages are resent after registration only when the SendSyncPacket preference is on.
	 */
	protected void StartSync() {
		if (Preferences.getBoolean(Preference.SendSyncPacket)) {
			Session.AutoSendUnsentMessages();
		}
	}

	//  Initiate a graceful unregister request to the server.
	public int Unregister( ) {
		// Returns the server's reply byte as an int, or -1 when there is no node socket or
		// anything fails. The request goes to the router on a separate socket, using the failover
		// address too when AllowFailover is set. shouldRegister is cleared in every case, so the
		// loop stops registering even if the server did not answer 200.
		int replyCodeInt = -1;
		TCPSocket socket = null;

		try {
			if (v2Socket != null) {

				String terminalID = Preferences.getString(Preference.TerminalID);
				long billingID = Preferences.getLong(Preference.BillingID);

				RequestClientUnregister unregister = new RequestClientUnregister(ServerHub.userInfo.sessionId, ServerHub.userInfo.GetUserExt(), terminalID, billingID);

				boolean allowFailOver = Preferences.getBoolean(Preference.AllowFailover);

				if (allowFailOver) {
					socket = new TCPSocket(ServerHub.ServerIP, ServerHub.ServerIPFailover, ServerHub.GetVoipRouterPort());
				} else {
					socket = new TCPSocket(ServerHub.ServerIP, ServerHub.GetVoipRouterPort());
				}

				socket.Send(unregister.data);

				// Only one reply byte is read; Convert.ByteToInt turns it into the code checked
				// against 200.
				byte replyCode = socket.ReadByte();

 				replyCodeInt = Convert.ByteToInt(replyCode);

				if (replyCodeInt == 200) {
					SettingsFragment.UpdateScreen();
				}
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "Unregister", ex);
			replyCodeInt = -1;
		} finally {
			shouldRegister = false;
			if (socket != null) {
				ServerHub.PrintDataUsage("Unregister", socket, MinUnitsType.Tcp, DataCoefType.Default);
				socket.Close();
			}
		}
		return replyCodeInt;
	}


	/**
	 * Adopts a socket opened elsewhere as the node socket. It asks the server to keep the socket
	 * open and, only on OK, closes the current v2Socket, installs the new one and resets the
	 * back-off. Any other reply leaves v2Socket unchanged and returns false; null input also
	 * returns false.
	 */
	public static boolean SwapSocket(TCPSocket socket) throws IOException {

		boolean success = false;
		if (socket != null) {
			// tell the server to keep this socket open
			socket.Send(NodeStatus.KeepOpen.getProtocolValue());
			NodeStatus nodeStatus = ServerHub.GetReplyCode(socket.ReadByte());
			if (nodeStatus == NodeStatus.OK) {
				if (v2Socket != null) {
					v2Socket.Close();
				}
				v2Socket = socket;
				backOffPause = RegistrationThread_v2.DEFAULT_BACK_OFF_PAUSE;
				backOffMultiplier = RegistrationThread_v2.DEFAULT_BACK_OFF_MULTIPLIER;
				success = true;
			}
		}
		
		return success;
	}

		
	/**
	 * Registers with the node and returns true on OK. If the client is not configured or Do Not
	 * Disturb is on, no request is sent and shouldRegister is cleared, so the loop stops trying
	 * until it is set again. A failed request sleeps 10 s before returning, on top of the loop's
	 * back-off.
	 */
	protected boolean ProcessRegistration(boolean isRefresh, boolean isReregistration) {
		boolean success = false;
		
		if (!Preferences.getBoolean(Preference.AlreadyConfigured)) {
			shouldRegister = false;
		} else if (Preferences.getBoolean(Preference.DoNotDisturb)) {
			shouldRegister = false;
		} else {

			CallManager.SetReregisterTimestamp();
			
			long userExt = Preferences.getLong(Preference.UserExt);
			NodeStatus replyCode = NodeStatus.Unknown;
			
			replyCode = ServerHub_v2.V2_RegisterRequest(userExt, isRefresh, isReregistration, registrationContext);
			// The context applies to one request only, whether it succeeds or not.
			registrationContext = RegistrationContext.None;

			if (Strings.isNullOrEmpty(V2ServerIP)){
				ServerHub.userInfo.setUserStatus(-6);
			} 
			
			// Screen update should cover global clients and remote users.
			SettingsFragment.UpdateScreen();
			
			if (replyCode == NodeStatus.OK) {
				
				// On success this runs a licence check if none has passed, completes pending
				// Google purchases, and saves the refresh flag so later registrations are not
				// refreshes.
				if (!Preferences.getBoolean(Preference.LicenceCheckSuccessful)) {
					MainActivity.CheckLicence();
				}
				
				boolean hasPendingPurchases = Preferences.getBoolean(Preference.HasPendingGooglePurchases);
				if (hasPendingPurchases){
					Intent purchaseIntent = new Intent(MainActivity.getInstance(), GoogleInAppPurchasesActivity.class);
					purchaseIntent.putExtra("EXTRA_COMPLETE_PURCHASE", true);
					MainActivity.getInstance().startActivity(purchaseIntent);
				}
				
				publishProgress(InstructionHideWarning);

				if (isRefresh) {
					Preferences.setBoolean(Preference.RegisterRefreshCompleted, true);					
				}
				
				MainActivity.PlayRegistrationSound();
				ServerHub.userInfo.setUserStatus(200);

				success = true;
			}
			else 
			{
				try {
					Thread.sleep(10000);
				} catch (InterruptedException iex) {
					Session.logMessage(logTag, "Unable to sleep after socket fail.", iex);

				}
			}
		}
		return success;
	}
	
	/**
	 * Called from other threads; the inner loop reads the flag on its next 100 ms turn and breaks
	 * out to register again.
	 */
	public void SetShouldReconnect(boolean value) {
		shouldReconnect = value;
	}

	public void SetShouldRegister(boolean value) {
		shouldRegister = value;
	}
	
	/**
	 * Clearing network availability ends the inner loop and skips registration until it is set
	 * again.
	 */
	public void SetNetworkAvailable(boolean value) {
		networkAvailable = value;
	}

	/**
	 * Both loops end after their current turn, and doInBackground then releases its locks.
	 */
	public void Shutdown() {
		shouldWork = false;
	}
    /**
     * ArrayList that keeps at most its capacity, newest at index 0. Each add before the list is
     * full lowers the free count; once it reaches 0, the last (oldest) element is removed before
     * the new one is inserted. With capacity 100, the 101st add drops the first item added. Only
     * add and contains are synchronized on discardLock.
     */
    class DiscardingList<E> extends ArrayList<E> {
        private static final long serialVersionUID = 1L;
        /**
         * Free slots left before adds start discarding.
         */
        private volatile int discardCapacity;
        private final Object discardLock = new Object();

        public DiscardingList() {
            discardCapacity = 0;
        }

        public DiscardingList(int capacity) {
            super(capacity);
            discardCapacity = capacity;
        }

        @Override
        public boolean add(E object) {
            synchronized (discardLock) {
                boolean success = false;

                // once full, drop the oldest entry for each new one
                if (discardCapacity == 0) {
                    remove(size()-1);
                } else {
                    discardCapacity--;
                }

                // Inserting at index 0 shifts every element, which keeps the oldest entry at the
                // end where the removal above takes it.
                super.add(0, object);
                success = true;

                return success;
            }
        }

        @Override
        public boolean contains(Object object) {
            synchronized (discardLock) {
                return super.contains(object);
            }
        }
    }
}
