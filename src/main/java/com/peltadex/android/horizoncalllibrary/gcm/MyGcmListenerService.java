/*
 * Receives push messages and, by the body_loc_key of their "notification" bundle, treats each as
 * an incoming call or an incoming message. A message only raises a notification titled with the
 * sender extension. A call parses routing fields from the data bundle, shows a call notification,
 * then routes. Routing accepts the call only when nothing is ringing and no app or phone call is
 * active, and it fills the shared ServerHub.callDetails and resets the Session coefficients. After
 * that the Session server rings, and on OK the ringing screen starts with the completed caller
 * number.
 */
package com.peltadex.android.horizoncalllibrary.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.google.android.gms.gcm.GcmListenerService;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.DataMessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.RingingActivity;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.protocol.ServerRouting;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.net.InetAddress;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class MyGcmListenerService extends GcmListenerService {

    /**
     * The fully qualified class name, used as the tag on every Session.logMessage call here.
     */
    private static final String logTag = MyGcmListenerService.class.getName();    

    public MyGcmListenerService() {
    	return;
    }
	
    /**
     * Maps each field name to the numeric string key it has in the data bundle; for example
     * PushJSON.tcpPort.getValue() is "6", so data.getString("6") yields the port text.
     */
    protected enum PushJSON {
    	instruction("1"),
    	fqdn("2"),
    	ip("3"),
    	conversationId("4"),
    	numberDialled("5"),
    	tcpPort("6"),
    	genericData("7"),
    	charging("8"),
    	creditBalance("9"),
    	minUnitsRealTime("10"),
    	dataCoefRealTime("11"),
    	mtcCoefs("12"),
    	c0("13"),
    	c1("14"),
    	c2("15"),
    	recipientUserExt("16"),
    	senderUserExt("17"),
    	headerId("18"),
    	messageId("19"),
    	cdrToken("20"),
    	senderNodeId("21"),
    	fileSize("22"),
    	recipientNodeId("23"),
    	adminCommand("24"),
    	dnis("25"),
    	callerUserExt("26"),
    	receivedDate("27"),
    	typingSignal("28"),
    	appPermissions("29");
    	
        protected String value;
        
        private PushJSON(String value) {
        	this.value = value;
        }
        
        public String getValue() {
        	return value;
        }
    }

    /**
     * Keys of the outer push bundle; BundleNotification holds the nested bundle with body, title
     * and the localisation keys.
     */
    protected static final String BundleNotification = "notification";
    protected static final String BundleData = "data";
    protected static final String BundleCollapseKey = "collapse_key";

    /**
     * Matched against body_loc_key ignoring case, so "npc" and "NPC" both select the call path.
     */
    protected static final String IncomingCall = "NPC";
    protected static final String IncomingMessage = "NPM";
    
    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        
    	// The push must carry a notification bundle with body_loc_key, since both are dereferenced
    	// below without a null check.
    	Bundle notificationBundle = data.getBundle(BundleNotification);

    	String body = notificationBundle.getString("body");
		String title = notificationBundle.getString("title");
		String icon = notificationBundle.getString("icon");
		String sound = notificationBundle.getString("sound");
		String badge = notificationBundle.getString("badge");
		String body_loc_key = notificationBundle.getString("body_loc_key");
		String body_loc_args = notificationBundle.getString("body_loc_args");
		String title_loc_key = notificationBundle.getString("title_loc_key");
		String title_loc_args = notificationBundle.getString("title_loc_args");
		
		String collapse_key = data.getString(BundleCollapseKey);
		
    	// A key that matches neither constant leaves the push unhandled. The NodeStatus from the
    	// call path is not used here.
    	if (body_loc_key.equalsIgnoreCase(IncomingCall)) {
    		HandleIncomingCall(notificationBundle, data);
    	}
    	else if (body_loc_key.equalsIgnoreCase(IncomingMessage)) {
    		HandleIncomingMessage(notificationBundle, data);
    	}
    	
    }

	/**
	 * Shows one message notification. The sender extension comes from the callerUserExt key "26".
	 */
	protected void HandleIncomingMessage(Bundle notificationBundle,
			Bundle data) {

    	String body = notificationBundle.getString("body");
		String title = notificationBundle.getString("title");
		String icon = notificationBundle.getString("icon");
		String sound = notificationBundle.getString("sound");
		String badge = notificationBundle.getString("badge");
		String body_loc_key = notificationBundle.getString("body_loc_key");
		String body_loc_args = notificationBundle.getString("body_loc_args");
		String title_loc_key = notificationBundle.getString("title_loc_key");
		String title_loc_args = notificationBundle.getString("title_loc_args");
        
        // Each valueOf throws NumberFormatException on a missing or non-numeric field. The
        // numeric fields are then skipped and the notification is still shown. Byte accepts only -128..127.
        try {
        byte instruction = Byte.valueOf(data.getString(PushJSON.instruction.getValue())).byteValue();
        String fqdn = data.getString(PushJSON.fqdn.getValue());
        long sessionId = Long.valueOf(data.getString(PushJSON.conversationId.getValue())).longValue();
        long senderNodeID = Long.valueOf(data.getString(PushJSON.numberDialled.getValue())).longValue();
        short tcpPort = Short.valueOf(data.getString(PushJSON.tcpPort.getValue())).shortValue();
        }
        catch (NumberFormatException ex) {
        	Session.logMessage(logTag, "HandleIncomingMessage", ex);
        }
        // Read outside the try, so a failed numeric parse still reaches the notification. A
        // missing key gives null, which string concatenation turns into "title - null".
        String senderUserExt = data.getString(PushJSON.callerUserExt.getValue());

        SendMessageNotification(title, body, senderUserExt);
		
		return;
	}
    
    /**
     * Order matters here. The notification is shown first, routing then fills
     * ServerHub.callDetails, and ringing runs last. The status of Session.Server.Ringing() is
     * returned, or Busy or Error when routing does not return OK.
     */
    protected NodeStatus HandleIncomingCall(Bundle notificationBundle, Bundle data) {
    	
    	String body = notificationBundle.getString("body");
		String title = notificationBundle.getString("title");
		String icon = notificationBundle.getString("icon");
		String sound = notificationBundle.getString("sound");
		String badge = notificationBundle.getString("badge");
		String body_loc_key = notificationBundle.getString("body_loc_key");
		String body_loc_args = notificationBundle.getString("body_loc_args");
		String title_loc_key = notificationBundle.getString("title_loc_key");
		String title_loc_args = notificationBundle.getString("title_loc_args");
        
        // These parses are not guarded, so a missing or non-numeric field throws
        // NumberFormatException out of onMessageReceived before any notification is shown.
        byte instruction = Byte.valueOf(data.getString(PushJSON.instruction.getValue())).byteValue();
        String fqdn = data.getString(PushJSON.fqdn.getValue());
        long conversationId = Long.valueOf(data.getString(PushJSON.conversationId.getValue())).longValue();
        long numberDialled = Long.valueOf(data.getString(PushJSON.numberDialled.getValue())).longValue();
        // Parsed as int and narrowed, so a port above 32767 keeps its 16 bits in the short.
        short tcpPort = Integer.valueOf(data.getString(PushJSON.tcpPort.getValue())).shortValue();
        String callerUserExt = data.getString(PushJSON.callerUserExt.getValue());

        SendCallNotification(title, body, callerUserExt);
        
        // Ringing is attempted only when routing returned OK. Busy or Error is returned as is.
        int routingStatus = ServerRouting(instruction,fqdn, conversationId, numberDialled, tcpPort);
        if (routingStatus != NodeStatus.OK.getProtocolValue()) {
        	Session.logMessage(logTag, "Routing Failed - Error Code: " + routingStatus);
        	// Any non-OK code other than Busy, including the Error from a caught exception, maps
        	// to NodeStatus.Error.
        	return routingStatus == NodeStatus.Busy.getProtocolValue() ? NodeStatus.Busy : NodeStatus.Error;
        }
        
        NodeStatus statusRinging = Session.Server.Ringing();
        
        if (statusRinging == NodeStatus.OK) {
			Session.logMessage(logTag, "(13) Ringing finished with " + statusRinging);
        	
        	// ServerRouting stored the raw user id as the phone number. It is completed here and
        	// written back, so callDetails and the ringing screen carry the same number.
        	String callerNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(ServerHub.callDetails.GetPhoneNumber());
        	ServerHub.callDetails.SetPhoneNumber(callerNumber);
        	// True only for instruction values 11 and 12; every other value marks the call as not
        	// local.
        	ServerHub.callDetails.isLocalCall = (instruction == 11 || instruction == 12);
        	
        	Context context = Session.getContext();
        	
        	Session.logMessage(logTag, "(14) Showing ringing screen"); 
        	
        	Intent intent = new Intent(context, RingingActivity.class);
        	
        	intent.putExtra("PhoneNumber", callerNumber);
        	
    		// Session.getContext() is not shown to be an activity, and starting an activity from a
    		// non-activity context needs NEW_TASK.
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		
        	context.startActivity(intent); 
        }
        else {
			Session.logMessage(logTag, "(13) Ringing Failed - Error Code: " + statusRinging);
        }
        
        return statusRinging;
    }
    
	/**
	 * Builds a ServerRouting from the pushed fields and returns a protocol code. It returns OK
	 * after filling callDetails, Busy when the device is already ringing or in a call, and Error
	 * when any exception is thrown.
	 */
	protected int ServerRouting(byte instruction,String fqdn, long conversationId, long numberDialled, 
			short tcpPort
			) {

		 int response;
		try {
		ServerRouting protocol = new ServerRouting(instruction,fqdn, conversationId, numberDialled, tcpPort);

		protocol.getGenericDataSize();
		protocol.getRoutingType();
		
		TelephonyManager telephonyManager =
			((TelephonyManager) Session.getContext().getSystemService(Context.TELEPHONY_SERVICE ));
		
		// The check also counts calls outside the app, because any TelephonyManager call state
		// other than idle makes the result Busy.
		if (!(Session.IsRinging() || Session.IsCallInProgress() || telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)) {
			
			// Each new accepted call starts with all three coefficients at zero.
			Session.lowCoef = 0;
			Session.mediumCoef = 0;
			Session.highCoef = 0;
			ServerHub.callDetails.SetPhoneNumber(protocol.getUserId());
			
			InetAddress ipAddr = protocol.getIpAddress();
			ServerHub.callDetails.SetUDPIP(ipAddr.getHostAddress());
			// The mask undoes the sign from narrowing to short. For example, port 40000 is stored
			// as short -25536, and -25536 & 0xFFFF gives 40000 again.
			ServerHub.callDetails.SetTcpPort(protocol.getTcpPort() & 0xFFFF);
			ServerHub.callDetails.sessionId = protocol.getConversationId();
			ServerHub.callDetails.SetVoIPServer(protocol.getTerminalId());
			ServerHub.callDetails.numberDialled = protocol.getNumberDialled();
			ServerHub.callDetails.terminalId = protocol.getTerminalId();

			// The value -1 skips sending progress media; any other value, including 0, sends it.
			if (Session.callerAppPermissions == -1) {
				Session.logMessage(logTag, "(5) DONT SEND PROGRESS");
				// Don't do this, we don't need to send progress to the caller
			}
			else {
				Session.logMessage(logTag, "(5) SEND PROGRESS");
				sendCustomProgressMedia(protocol);
			}
			
        	// OK is set only after every callDetails field above has been written, so
        	// HandleIncomingCall can rely on them when it rings.
        	response = NodeStatus.OK.getProtocolValue();
			
		}
		else {
        	response = NodeStatus.Busy.getProtocolValue();
		}

		return response;
		}
		catch (Exception ex) {
			Session.logMessage(logTag, "ServerRouting", ex);
			return NodeStatus.Error.getProtocolValue();
		} 
		
	}
	
	/**
	 * Sends the chosen custom progress media file to the caller, only when the preference holds a
	 * non-empty path ending in ".mp3" or ".spx". The file goes as a ProgressMedia message with a
	 * GMT timestamp and a fresh token, uploaded through DataMessageUploaderMessaging.
	 */
	private void sendCustomProgressMedia(ServerRouting protocol) {
		String customProgressMediaFilePath = Preferences.getString(Preference.ChosenCustomProgressMedia);
		if (Strings.isNotNullAndNotEmpty(customProgressMediaFilePath)) {
			// endsWith is case-sensitive, so a path ending in ".MP3" is skipped.
			boolean isMP3 = customProgressMediaFilePath.endsWith(".mp3");
			boolean isSPX = customProgressMediaFilePath.endsWith(".spx");
			if (isMP3 || isSPX) {
				
            	Calendar dateSent = GregorianCalendar.getInstance();
	            
            	String messageTime = Convert.GetGMTString(dateSent);
            	
	            IDbMessage msg = null;
	            
	            String objectClass = "";
	            
	            // The recipient is the protocol's user id with a leading "+"; for example user id
	            // 123 becomes "+123".
	            msg = new DbMessage("+" + String.valueOf(protocol.getUserId()),1,
	            		"", DataMessageSegmentType.ProgressMedia.getProtocolValue(),
	            		messageTime,5,true, 
	            		customProgressMediaFilePath,objectClass,DataMessageId.createToken(),0L,false);
	            
	            long msgId = 0L;
	            
	            // The uploader is tied to the MainActivity instance, which must exist at this
	            // point.
	            DataMessageUploaderMessaging dataMessageUploader = new DataMessageUploaderMessaging(MainActivity.getInstance(),msgId,msg,msg.getMessageId());
            	// The upload starts here; this method does not wait for its result or report it.
            	dataMessageUploader.Execute();
			}
		}
	}
	

    /**
     * Request code 0 is shared with SendCallNotification. Notification ID 1 keeps message
     * notifications apart from the call notification, so each replaces only its own kind.
     */
    private void SendMessageNotification(String messageTitle, String messageBody, String senderUserExt) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent fire once, so a second tap on the same
        // notification does not reopen MainActivity through it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // Both notification kinds use the system default notification sound, not a ringtone.
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_app)
                .setContentTitle(messageTitle + " - " + senderUserExt)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(1 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Builds the same kind of notification as SendMessageNotification, but under ID 0. Tapping it
     * opens MainActivity, not the ringing screen.
     */
    private void SendCallNotification(String messageTitle, String messageBody, String senderUserExt) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_app)
                .setContentTitle(messageTitle + " - " + senderUserExt)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // ID 0 means a new call notification replaces the previous call notification.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
