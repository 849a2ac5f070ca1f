/*
 * Static entry points that each build a network_v2 node request, call SendRequest and turn the
 * answer into a NodeStatus or payload. V2_Reserve keeps shared static state: it stores the pending
 * call in activeCall, resets cancelCalling, and blocks on the call's connected-call queue for up
 * to the ringing-timeout preference, keeping what arrives in connectedCallDetails.
 * CancelActiveCall and getConnectedCallDetails read that same state, so their results depend on
 * the last reserve. V2_PutUserSMS also parses a cost or error code from the response and may
 * charge the user or override the status.
 */
package com.peltadex.android.horizoncalllibrary.network;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.ReserveNodeType;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network_v2.CheckIfRegisteredNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.CheckUserExtNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeResponse;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.network_v2.PutDataNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.RegisterNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.ReserveNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.SMSNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.UdpDetails;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RawDataMessage_v2;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RegistrationContext;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class ServerHub_v2 {
	
	public static final int DefaultBasePort = 3010;
	/**
	 * Replaced by each V2_Reserve and cleared by CancelActiveCall.
	 */
	public static ReserveNodeRequest activeCall;
	protected static boolean cancelCalling;
	/**
	 * Null after a timeout, or one of the UdpDetails abort markers, when the last reserve did not
	 * connect.
	 */
	private static UdpDetails connectedCallDetails;
	
	private static final String logTag = ServerHub_v2.class.getName();
	
	public static UdpDetails getConnectedCallDetails(){
		return connectedCallDetails;
	}
	
	/**
	 * Does nothing when no call is pending; otherwise cancels the competing attempts and drops the
	 * reference.
	 */
	public static void CancelActiveCall(){
    	 if(activeCall != null){
    		 activeCall.cancelAllExceptWinner();
    		 activeCall = null;
    	 }
	}
	public static NodeStatus V2_RegisterRequest(long userExt, boolean isRefresh, boolean isReregister, RegistrationContext registrationContext){
		RegisterNodeRequest registerNodeRequest = new RegisterNodeRequest(userExt, isRefresh, isReregister, registrationContext);
		NodeStatus status = registerNodeRequest.SendRequest();
		return status;
		
	}
	
	/**
	 * Sent with extension 0; returns null for any status other than OK.
	 */
	public static long[] V2_CheckIfRegistered(Long[] userExts){
		CheckIfRegisteredNodeRequest checkIfRegisteredRequest = new CheckIfRegisteredNodeRequest(0L, userExts);
		NodeStatus status = checkIfRegisteredRequest.SendRequest();
		if(status == NodeStatus.OK)
			return checkIfRegisteredRequest.GetResults();
		else
			return null;
		
	}
	
	/**
	 * The status from SendRequest is not checked; the caller reads the outcome from the returned
	 * response.
	 */
	public static NodeResponse V2_PutDataMessage(long destinationUserExt, RawDataMessage_v2 dataMessage, int direction, long dbId){
		PutDataNodeRequest putDataRequest = new PutDataNodeRequest(destinationUserExt, dataMessage, direction, dbId);
		putDataRequest.SendRequest();
		return putDataRequest.getNodeResponse();
	}

	/**
	 * Reads the first generic-data item and its first ';' field: a positive number is a cost in
	 * hundredths charged to the user, "-11" becomes NoCredit, "-24" becomes
	 * InsufficientCreditExpired, and anything else keeps the sent status.
	 */
	public static NodeStatus V2_PutUserSMS(long SourceExt, String message){
		SMSNodeRequest smsRequest = new SMSNodeRequest(SourceExt, message);
		NodeStatus status = smsRequest.SendRequest();
        List<String> genericData = smsRequest.getNodeResponse().getGenericData();
        if(genericData != null && genericData.size() > 0) {
            String[] extraData = genericData.get(0).split(";");
            if(extraData.length > 0){
                String costAndParts = extraData[0];
                long cost = 0;
                try {
                    // A non-numeric field leaves cost at 0, so the error-prefix checks still run.
                    cost = Long.valueOf(costAndParts);
                } catch (Exception ignore){

                }
                if(cost > 0)
                {
                    // Example: a field of "250" charges 2.5.
                    ServerHub.userInfo.ChargeSMSExtraCost(((float)cost) / 100f);
                }
                else if(costAndParts.startsWith("-11")){
                    status = NodeStatus.nodeStatusFromProtocolValue(NodeStatus.NoCredit.getProtocolValue());
                }
                else if(costAndParts.startsWith("-24")){
                    status = NodeStatus.nodeStatusFromProtocolValue(NodeStatus.InsufficientCreditExpired.getProtocolValue());
                }
            }
        }
		return status;
	}


    
    public static NodeStatus V2_CheckUserExt(long Ext){
  		CheckUserExtNodeRequest checkUserExt = new CheckUserExtNodeRequest(Ext);
  		NodeStatus status = checkUserExt.SendRequest();
  		return status;
  	}
  
	public static NodeStatus V2_Reserve(String numberDialledString, boolean inBackground, BlockingQueue<Integer> incomingReserveMessageQueue,
			boolean wifiOnly, String cameFromAdvertisementId, boolean oldStyleCallerSequence){
		// Cleared at the start of every reserve.
		cancelCalling = false;
		NodeStatus status;
    	try
    	{
    		// A parse failure here throws into the catch below and yields Error.
    		long destExt = ServerHub.ParseNumberDialled(numberDialledString);
    		// Stored before sending so CancelActiveCall can reach the request while it is in
    		// flight.
    		activeCall = new ReserveNodeRequest(destExt, inBackground, incomingReserveMessageQueue, wifiOnly, 
    				cameFromAdvertisementId, ReserveNodeType.Call, oldStyleCallerSequence);

  			status = activeCall.SendRequest();
  			if(status == NodeStatus.OK) {
  				BlockingQueue<UdpDetails> conntectedCallQueue = activeCall.getConnectedCallQueue();
  				// Blocks for up to RingingTimeout seconds and returns null if nothing was queued.
  				connectedCallDetails = conntectedCallQueue.poll(Preferences.getInt(Preference.RingingTimeout), TimeUnit.SECONDS);
  				
  				// Abort markers are matched by reference; a timeout with nothing queued counts as
  				// Cancel.
  				if(connectedCallDetails == null || connectedCallDetails == UdpDetails.ABORTED){
  					status = NodeStatus.Cancel;
  				}
  				else if (connectedCallDetails == UdpDetails.ABORTED_TIMEOUT_CALLER){
  					status = NodeStatus.NoAnswer;
  				}
  				else if (connectedCallDetails == UdpDetails.ABORTED_TIMEOUT_CALLEE){ 
  					status = NodeStatus.NotAvailable;
  				}
  				else if (connectedCallDetails == UdpDetails.ABORTED_BUSY){ 
  					status = NodeStatus.ReserveBusy;
  				}
  				else {
                // Only a real connection cancels the competing attempts; activeCall stays set to
                // this request unless CancelActiveCall has already cancelled and cleared it.
                ReserveNodeRequest call = activeCall;
                if(call != null)
                    call.cancelAllExceptWinner();
                status = NodeStatus.Reserved;
  				}
			}
        }	
    	catch(Exception ex)
    	{
    		// Any exception, including an interrupted wait on the queue, is logged and reported as
    		// Error.
    		Session.logMessage(logTag,"ClientRouting",ex);
    		status = NodeStatus.Error;
    	}
    	
    	return status;
	}

}
