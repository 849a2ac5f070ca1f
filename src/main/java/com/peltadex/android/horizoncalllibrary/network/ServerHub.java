/*
 * Acts as the client side of a phone node's exchanges with routing and voice servers over TCP.
 * Outgoing SMS, text and voicemail messages, and credit top-ups, each open a fresh socket and send
 * a request, then read a one-byte status. Each then answers a 4-byte salt with a signature built
 * from the stored terminal pins, sends its payload and reads a final status. Incoming calls run
 * ServerRouting first, which reserves the phone or reports busy and fills the shared callDetails.
 * Ringing then connects to the address ServerRouting stored and keeps voiceServerSocket open until
 * SendTalking, SendBusy, IsCallCancelled or ShutdownVoiceServerSocket closes it. Ports, server
 * addresses, userInfo and callDetails are static, so every instance shares them.
 */
package com.peltadex.android.horizoncalllibrary.network;

import android.telephony.TelephonyManager;

import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.DataCoefType;
import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.DataMessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.SettingsFragment;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.network_v2.UdpDetails;
import com.peltadex.android.horizoncalllibrary.protocol.CreditTopUp;
import com.peltadex.android.horizoncalllibrary.protocol.LibSec;
import com.peltadex.android.horizoncalllibrary.protocol.NodeUserInfo;
import com.peltadex.android.horizoncalllibrary.protocol.ReplyCreditTopUp;
import com.peltadex.android.horizoncalllibrary.protocol.ReplyRinging;
import com.peltadex.android.horizoncalllibrary.protocol.RequestPutSMSSec;
import com.peltadex.android.horizoncalllibrary.protocol.RequestPutTextMessageSec;
import com.peltadex.android.horizoncalllibrary.protocol.RequestPutVoicemailSec;
import com.peltadex.android.horizoncalllibrary.protocol.Ringing;
import com.peltadex.android.horizoncalllibrary.protocol.ServerRouting;
import com.peltadex.android.horizoncalllibrary.protocol_v2.DataMessageObfuscator;
import com.peltadex.android.horizoncalllibrary.support.CallDetails;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ServerHub {
	private static final String logTag = ServerHub.class.getName(); 	

	/**
	 * Used by SetBasePort whenever the caller passes zero or a negative base port.
	 */
	public static final int DefaultBasePort = 3000;  
	/**
	 * Last value chosen by SetBasePort; every service port below is an offset from it.
	 */
	protected static int BasePort;
	protected static final int NO_ROUTE_CHARGE = 1000000000;
	/**
	 * Static, so constructing a second ServerHub replaces the addresses that all instances connect
	 * to.
	 */
	public static String ServerIP = null;
	/**
	 * Second address handed to TCPSocket only when the AllowFailover preference is set.
	 */
	public static String ServerIPFailover = null;
	
	protected static final int GenericVersion = 1;
    protected static final String GenericSeperator = ";";
    
    /**
     * Shared session identity: its sessionId and extension go into every outgoing request, and
     * CreditTopUp updates its balance.
     */
    public static NodeUserInfo userInfo = new NodeUserInfo(null);
    /**
     * Shared call state written by ServerRouting, Ringing and ClientCalling and read back by
     * Ringing to find the voice server.
     */
    public static CallDetails callDetails = new CallDetails();
    
    protected static int phonePort;
    protected static int linePort;
    protected static int voiceServerPort;
    protected static int fileServerPort;
    protected static int voipRouterPort;
    protected static int UDPBasePort;
    
    protected static int infoPort;
    
    /**
     * Set from the last routing request ServerRouting parsed.
     */
    protected static byte routingType;
    
    /**
     * CancelClientCalling writes the cancel byte to these two sockets and then closes them.
     */
    protected TCPSocket clientRoutingSocket;
    protected TCPSocket clientCallingSocket;
    /**
     * Opened by Ringing and kept open across calls; SendTalking, SendBusy and
     * ShutdownVoiceServerSocket close it and set it to null, while IsCallCancelled closes it
     * without clearing the field.
     */
    protected TCPSocket voiceServerSocket;    
    /**
     * Set to true by CancelClientCalling before it tries either socket.
     */
    protected boolean cancelCalling;   
    
    protected String GetBlankGenericData()
    {
    	// With GenericVersion 1 this returns just "1", the version field with no location fields
    	// after it.
    	return GenericVersion + "";
    }
    
    protected String GetGenericData()
    {
    	// The offset is taken at the current instant, so it includes daylight saving time; for
    	// example, UTC+1 during summer time gives 7200000.
    	TimeZone tz = TimeZone.getDefault();
    	Calendar c = Calendar.getInstance(tz);
    	int tzDstOffsetMilliseconds = tz.getOffset(c.getTimeInMillis());
    	
        // Fields are joined with ";" in a fixed order: version, provider, latitude, longitude,
        // accuracy, bearing, speed, altitude, zone offset. A reader must split on the same order.
        return GenericVersion + GenericSeperator +
                    Preferences.getInt(Preference.GPSProvider) + GenericSeperator + Preferences.getFloat(Preference.GPSLatitude)
                    + GenericSeperator + Preferences.getFloat(Preference.GPSLongitude) + GenericSeperator + Preferences.getFloat(Preference.GPSAccuracy)
                    + GenericSeperator + Preferences.getFloat(Preference.GPSBearing) + GenericSeperator + Preferences.getFloat(Preference.GPSSpeed) +
                    GenericSeperator + Preferences.getFloat(Preference.GPSAltitude) + GenericSeperator + tzDstOffsetMilliseconds;
    }

    
    public ServerHub(String ServerIP, String ServerIPFail, int BasePort)
    {
    	ServerHub.ServerIP = ServerIP;
    	ServerHub.ServerIPFailover = ServerIPFail;
        // Routed through SetBasePort so the derived ports and the saved preference are set
        // together.
        SetBasePort(BasePort);
    }

    public static MinUnitsType GetDataMessageCoefType(int segmentType)
    {
        MinUnitsType dt = MinUnitsType.Voice;

        // Only the low byte of segmentType is compared, so for example 0x101 and 0x01 map alike.
        // Any type not listed falls back to Voice.
        if ((byte)segmentType == DataMessageSegmentType.Text.getProtocolValue())
            dt = MinUnitsType.Text;
        else if ((byte)segmentType == DataMessageSegmentType.VoiceMail.getProtocolValue())
            dt = MinUnitsType.Voice;
        else if ((byte)segmentType == DataMessageSegmentType.Sms.getProtocolValue())
            dt = MinUnitsType.Sms;

        return dt;
    }
       
    public void SetBasePort(int basePort)
    {
        if (basePort > 0)
            BasePort = basePort;
        else
            BasePort = DefaultBasePort; 

        // The resolved value is saved, not the argument, so an input of 0 stores 3000.
        Preferences.setInt(Preference.BasePort, BasePort);
        
        ServerHub.phonePort     = BasePort;   
        ServerHub.linePort      = BasePort + 1; 
        ServerHub.voiceServerPort  = BasePort + 2; 
        ServerHub.voipRouterPort   = BasePort + 3;
        ServerHub.fileServerPort   = BasePort + 4;
        ServerHub.infoPort     = BasePort + 99;
        ServerHub.UDPBasePort     = BasePort + 100;
        
    }
    
    public static int GetVoipRouterPort()
    {
        return voipRouterPort;
    }

    public int GetUDPBasePort()
    {
        return UDPBasePort;
    }

    /**
     * A null socket is skipped entirely, which lets callers pass a socket that never opened.
     */
    public static void PrintDataUsage(String routine, TCPSocket s, MinUnitsType minType, DataCoefType coefType)
    {
        if (s != null)
        {
            Session.logMessage(routine, "Bytes Out: " + s.GetByteCountOut());
            Session.logMessage(routine, "Bytes In : " + s.GetByteCountIn());

            float charge = userInfo.ChargeTotalDataCost(s, minType, coefType);
            // Logged in hundredths, truncated: a charge of 0.25 prints as 25.
            float multi = charge * 100;
            int charge2 = (int)multi;
            Session.logMessage(routine, "Charge = " + charge2 + " (" + charge + ")");
            
            // Refreshes the settings screen so the new usage is shown.
            SettingsFragment.UpdateScreen();
            
        }
    }    

    /**
     * Unlike PrintDataUsage there is no null check, so s must be an open socket.
     */
    public static void PrintMTDataUsage(String routine, TCPSocket s)
    {
		Session.logMessage(routine, "Bytes Out: " + s.GetByteCountOut());
		Session.logMessage(routine, "Bytes In : " + s.GetByteCountIn());
		
		float charge = userInfo.ChargeTotalMTDataCost(s, MinUnitsType.NotTcp, DataCoefType.RealTime);
		float multi = charge*100;
		int charge2 = (int)multi;
        Session.logMessage(routine, "Charge = " + charge2 + " (" + charge + ")");
        
        SettingsFragment.UpdateScreen();
    
    }    
    
    /**
     * Returns -2 when offline and 200 otherwise; callers pass any value other than 200 straight
     * back as their result.
     */
    private static int CheckCanSend()
    {    	
    	if (!Session.IsOnline())
    		return -2;
    	
    	return 200;
    }
    
    public int PutUserSMS(String terminalId, long key, long dstExt, String message)
    {
    	int rv = 0;
    	TCPSocket s = null;
    	try
    	{
    		int canSend = CheckCanSend();
    		if (canSend != 200)
    		{
    			rv = canSend;
    			return rv;
    		}

    		// Failover applies only to the connection; the request is the same either way.
    		boolean allowFailover = Preferences.getBoolean(Preference.AllowFailover);
    		    		
    		if (allowFailover)
    			s = new TCPSocket(ServerIP, ServerIPFailover, voipRouterPort);
    		else
    			s = new TCPSocket(ServerIP, voipRouterPort);    			    			

    		RequestPutSMSSec req = new RequestPutSMSSec(userInfo.sessionId, userInfo.GetUserExt(), terminalId, key);    		
    		s.Send(req.data);
    		
    		// First status says whether the server accepts the SMS request; only OK continues to
    		// the signed payload.
    		rv = GetReplyCode(s.ReadByte()).getProtocolValue();
    		
    		if (rv == NodeStatus.OK.getProtocolValue())
    		{
    			// dstExt serves as the key that is signed together with the server's salt.
    			byte[] signature = GetSignature(s, dstExt);    			
    			
    	   		byte[] b = message.getBytes();
                
                short msgLenShort = (short)b.length;
                // The 30 bytes cover the 8-byte extension, the signature and the 2-byte length, so
                // the signature must fit in 20 bytes. A larger one makes put throw
                // BufferOverflowException, which the catch turns into 6.
                int msgSize = msgLenShort + 30;
                
                byte[] msgData = new byte[msgSize];

                ByteBuffer buffer = ByteBuffer.wrap(msgData);
                // Little-endian layout: extension, signature, 16-bit message length, then the raw
                // message bytes.
                buffer.order(ByteOrder.LITTLE_ENDIAN);        				       				
                buffer.putLong(dstExt); 
                buffer.put(signature);
                buffer.putShort(msgLenShort);
                buffer.put(b);
                
                s.Send(msgData);
                                
                rv = GetReplyCode(s.ReadByte()).getProtocolValue();
                    			
    		}    		
    	}
    	catch (Exception ex)
    	{
    		Session.logMessage(logTag, "PutUserSMS Exception:", ex);
    		// Any failure in the exchange, including socket, read or buffer errors, is reported to
    		// the caller as 6.
    		rv = 6;
    	}
    	finally
    	{
    		// Usage is logged and the socket closed even after an exception, but not when the
    		// method returned early before connecting.
    		if (s != null)
    		{
    			PrintDataUsage("PutUserSMS", s, MinUnitsType.Sms, DataCoefType.RealTime);
    			s.Close();
    		}
    	}

    	return rv;
    	
    	
    }
    
    public int PutUserMessage(String terminalId, long key, long dstExt, String message)
    {
    	int rv = 0;
    	TCPSocket s = null;

    	try
    	{
    		// Gates on login state rather than CheckCanSend, but still returns -2 on refusal.
    		if (!Session.IsLoggedIn())
    		{
    			rv = -2;
    			return rv;
    		}

    		boolean allowFailover = Preferences.getBoolean(Preference.AllowFailover);   		
    		if (allowFailover)
    			s = new TCPSocket(ServerIP, ServerIPFailover, voipRouterPort);
    		else
    			s = new TCPSocket(ServerIP, voipRouterPort);

    		RequestPutTextMessageSec req = new RequestPutTextMessageSec(userInfo.sessionId, userInfo.GetUserExt(), terminalId, key);
    		s.Send(req.data);
    		
    		rv = GetReplyCode(s.ReadByte()).getProtocolValue();
    		
			// Marks activity once the server has answered, whether or not it accepted.
			CallManager.UpdateLastActive();

    		if (rv == NodeStatus.OK.getProtocolValue())
    		{
   			
    			byte[] signature = GetSignature(s, dstExt);    			
    			
    	   		byte[] b = message.getBytes();
                
                short msgLenShort = (short)b.length;
                // Same framing as PutUserSMS: 8-byte extension, signature, 2-byte length, then the
                // text.
                int msgSize = msgLenShort + 30;
                
                byte[] msgData = new byte[msgSize];

                ByteBuffer buffer = ByteBuffer.wrap(msgData);
                buffer.order(ByteOrder.LITTLE_ENDIAN);        				       				
                buffer.putLong(dstExt); 
                buffer.put(signature);
                buffer.putShort(msgLenShort);
                buffer.put(b);
                
                s.Send(msgData);
                                
                rv = GetReplyCode(s.ReadByte()).getProtocolValue();
    		}    		
    	}
    	catch (Exception ex)
    	{
    		Session.logMessage(logTag, "PutUserTextMessage Exception:", ex);
    		rv = 6;
    	}
    	finally
    	{
    		if (s != null)
    		{
    			PrintDataUsage("PutUserMessage", s, MinUnitsType.Text, DataCoefType.RealTime);
    			s.Close();
    		}
    	}
    	
    	
    	return rv;   	
    	
    }
    
    public int PutUserVoicemail(String terminalId, long key, long dstExt, String filepath)
    {
    	int rv = 0;
    	TCPSocket s = null;
    	try
    	{
    		int canSend = CheckCanSend();
    		if (canSend != 200)
    		{
    			rv = canSend;
    			return rv;
    		}    		
    		
    		boolean allowFailover = Preferences.getBoolean(Preference.AllowFailover);   		
    		if (allowFailover)
    			s = new TCPSocket(ServerIP, ServerIPFailover, voipRouterPort);
    		else
    			s = new TCPSocket(ServerIP, voipRouterPort);
    		    
            // The whole file is read into memory after the socket opens; a missing file throws
            // here, yields 6, and the finally still closes the socket.
            File file = new File(filepath);

            FileInputStream fileInputStream = new FileInputStream(file);
            byte[] vMailData = new byte[(int) file.length()];

            new DataInputStream(fileInputStream).readFully(vMailData);
            fileInputStream.close();
    		
            // The length field is 16 bits, so it carries file.length() cast to short.
            short voiceMailSize = (short) file.length();

    		RequestPutVoicemailSec req = new RequestPutVoicemailSec(userInfo.sessionId, userInfo.GetUserExt(), terminalId, key);
    		s.Send(req.data);
    		
    		rv = GetReplyCode(s.ReadByte()).getProtocolValue();
    		if (rv == NodeStatus.OK.getProtocolValue())
    		{   			
    			byte[] signature = GetSignature(s, dstExt);
    			
    			// Buffer sized to the same 30-byte header plus the file contents.
    			byte[] b = new byte[(int) (30 + file.length())];
    			ByteBuffer buffer = ByteBuffer.wrap(b);
    			buffer.order(ByteOrder.LITTLE_ENDIAN);        				       				
    			buffer.putLong(dstExt); 
    			buffer.put(signature);
    			buffer.putShort(voiceMailSize);
    			buffer.put(vMailData);
            

    			s.Send(b);
    			
    			rv = GetReplyCode(s.ReadByte()).getProtocolValue();
    		}   		
    		
    		
    	}
    	catch (Exception ex)
    	{
    		Session.logMessage(logTag, "PutUserVoicemail Exception:", ex);
    		rv = 6;   		
    	}  
    	finally
    	{
    		if (s != null)
    		{
    			// Charged as Voice, whereas the SMS and text methods use Sms and Text.
    			PrintDataUsage("PutUserVoicemail", s, MinUnitsType.Voice, DataCoefType.RealTime);
    			s.Close();
    		}
    	}    	
    	
    	return rv;
    }
    
    public int CreditTopUp(String terminalId, long key, long cvc, long pin1, long pin2, long pin3)
    {
    	int rv = 0;
    	TCPSocket s = null;
    	
    	try
    	{    		
    		int canSend = CheckCanSend();
    		if (canSend != 200)
    		{
    			rv = canSend;
    			return rv;
    		}
    		    		    		
    		boolean allowFailover = Preferences.getBoolean(Preference.AllowFailover);   		
    		// Top-ups go to the voice server port rather than the VoIP router port used for
    		// messages.
    		if (allowFailover)
    			s = new TCPSocket(ServerIP, ServerIPFailover, voiceServerPort);
    		else
    			s = new TCPSocket(ServerIP, voiceServerPort);
    		    		    		
    		// The first request carries cvc; pin1 to pin3 are sent only inside the signature that
    		// follows.
    		CreditTopUp req = new CreditTopUp(userInfo.sessionId, userInfo.GetUserExt(), terminalId, key, cvc);
    		s.Send(req.data);

    		rv = GetReplyCode(s.ReadByte()).getProtocolValue();
    		
    		CallManager.UpdateLastActive();
    		
    		if (rv == NodeStatus.OK.getProtocolValue())
    		{
    			byte[] saltBytes = new byte[4];    		    		    		
    			// Server salt, 4 bytes little-endian, read the same way GetSignature reads it.
    			s.Receive(saltBytes, saltBytes.length, TCPSocket.ReceiveTimeout);
    			
    			ByteBuffer buffer = ByteBuffer.wrap(saltBytes);
    			buffer.order(ByteOrder.LITTLE_ENDIAN);        				       				
    			      			
    			int salt = buffer.getInt();
    			
    			long sec1 = Preferences.getLong(Preference.TerminalPin1);
    			long sec2 = Preferences.getLong(Preference.TerminalPin2);
    			long sec3 = Preferences.getLong(Preference.TerminalPin3);
    			
    			// Top-ups use a separate signature routine that mixes the stored terminal pins
    			// with the salt and the caller's three pins.
    			byte[] signature = LibSec.CreateTopUpSignature(sec1, sec2, sec3, salt, pin1, pin2, pin3);    		
    			
    			s.Send(signature);
    			
    			rv = GetReplyCode(s.ReadByte()).getProtocolValue();
    			
    			if (rv == NodeStatus.OK.getProtocolValue())
    			{
    				// A 5-byte reply carries a reply code and the new credit balance.
    				byte[] replyTopup = new byte[5];
    				s.Receive(replyTopup, replyTopup.length, TCPSocket.ReceiveTimeout);
    				    	    				
    				ReplyCreditTopUp reply = new ReplyCreditTopUp(replyTopup);
    				// Reply code 0 is turned into 200 and updates the shared balance; any other
    				// code is returned as is.
    				if (reply.replyCode == 0)
    				{
    					userInfo.SetCreditBalance(reply.creditBalance);
    					rv = 200;
    				}
    				else
    				{
    					rv = reply.replyCode;
    				}    				    	    					
    			}   			    			
    		}    		
    	}
    	catch (Exception ex)
    	{
    		Session.logMessage(logTag, "CreditTopUp", ex);
    		rv = 6;
    	}
    	finally
    	{
    		// No data usage is logged for top-ups, only the socket is closed.
    		if (s != null)
    			s.Close();
    	}
    	
    	return rv;
    }
    
    /**
     * Copies UDP details into the shared callDetails, including the static conversationId, and
     * always returns 200.
     */
    public int ClientCalling(UdpDetails udpDetails) {
        callDetails.SetUDPIP(udpDetails.getUdpIp());
        callDetails.SetUDPPort(udpDetails.getUdpPort());
        callDetails.cidType = udpDetails.getCidType();
        CallDetails.conversationId = udpDetails.getvCallIndex();
        return 200;
    }

    public static String getIpAddress(byte[] bytes) {
        String ipText = "";
        int count = 4;

        for(byte b : bytes) {
            int i = b & 0xFF;
            ipText = ipText + i;
            if (--count > 0) { ipText = ipText + "."; }
        }

        return ipText;
    }
    
    // Stops at the first socket that takes the cancel byte
    public boolean CancelClientCalling()
    {
        boolean ok = true;

        // The flag is set before either socket is tried, even when both are null.
        cancelCalling = true;

        if (clientRoutingSocket != null)
        {
        	try
        	{
        		// Byte 5 is the cancel code; IsCallCancelled treats the same value from the voice
        		// server as a cancel.
        		clientRoutingSocket.Send((byte)5);
                Session.logMessage(logTag, "Cancel clientRouting Sent");
                return ok;
        	}
        	catch (Exception ex)
        	{
                Session.logMessage(logTag, "Cancel clientRouting Exception", ex);
        	}
        	finally
        	{
        		// The finally runs even on the early return, so the routing socket is always
        		// closed after a cancel attempt.
        		if (clientRoutingSocket != null)
        			clientRoutingSocket.Close();
        	}
        }
        else
        {
            Session.logMessage(logTag, "clientRoutingSocket was Null");
        }        
        
        
        if (clientCallingSocket != null)
        {
            try
            {
                clientCallingSocket.Send((byte)5);
                Session.logMessage(logTag, "Cancel clientCalling Sent");
                return ok;
            }
            catch (Exception ex)
            {
                 Session.logMessage(logTag, "Cancel clientCalling Exception", ex);
            }
            finally
            {
                if (clientCallingSocket != null)
                    clientCallingSocket.Close();
            }
        }
        else {
            Session.logMessage(logTag, "clientCallingSocket was Null");
        }
        
        // Reached only when neither socket existed or both sends threw.
        return false;
    }    
    
    /**
     * Handles an incoming routing request: data holds the fixed part, and any generic data of the
     * declared size is then read from the same socket.
     */
    public NodeStatus ServerRouting(TCPSocket socket, byte[] data)
    {
        NodeStatus status = NodeStatus.Error;
        
        try {
        	
            Session.logMessage(logTag, "(3) Starting ServerRouting...");

        	ServerRouting routing = new ServerRouting(data);

        	int genericSize = routing.getGenericDataSize();

            if (genericSize > 0)
            {
                byte[] genericData = new byte[genericSize];

                Session.logMessage(logTag, "(4) Receive routing data...");                

                // The received bytes are transformed back before being decoded as UTF-8 and parsed
                // into routing.
                socket.Receive(genericData, genericSize, TCPSocket.ReceiveTimeout);
                
                DataMessageObfuscator deobfuscator = new DataMessageObfuscator();                                                
                genericData = deobfuscator.deObfuscateByteArray(genericData);
                String strGeneric = new String(genericData, "UTF-8");
                
                routing.parseGenericData(strGeneric);
            }          
            
            routingType = routing.getRoutingType();

            callDetails.SetPhoneNumber(routing.getUserId());
            
            TelephonyManager telephonyManager = (TelephonyManager) Session.getContext().getSystemService(android.content.Context.TELEPHONY_SERVICE);

            status = NodeStatus.OK;
            // The phone counts as busy when this library is ringing or in a call, or when the
            // Android call state is anything other than idle.
            if (Session.IsRinging() || Session.IsCallInProgress() || (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)) {
                status = NodeStatus.Busy;
            }
            
            if (status == NodeStatus.OK) {
            	// Coefficients are reset only when the call is accepted.
            	Session.lowCoef   = 0;
            	Session.mediumCoef = 0;
            	Session.highCoef  = 0;

                Session.logMessage(logTag, "(4) Send reserved...");
                // Reply is one status byte followed by the 8-byte little-endian conversation id;
                // the busy branch sends the same shape with Busy.
                socket.Send(NodeStatus.ReservedPhone.getProtocolValue());
                socket.Send(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(routing.getConversationId()).array());

                InetAddress inetAddress = routing.getIpAddress();
                
                callDetails.SetUDPIP(inetAddress.getHostAddress());
                // The port is masked to 16 bits so a value that comes back negative, such as -1,
                // becomes 65535.
                callDetails.SetTcpPort(routing.getTcpPort() & 0xFFFF);
                callDetails.sessionId = routing.getConversationId();
                // Ringing later connects to the IP and TCP port stored here, so it must run after
                // a successful ServerRouting.
                callDetails.SetVoIPServer(routing.getTerminalId());
                callDetails.numberDialled = routing.getNumberDialled();
                callDetails.terminalId = routing.getTerminalId();
     
                // A permission value of -1 skips the custom progress media upload.
                if(Session.callerAppPermissions == -1) {
                	Session.logMessage(logTag, "(5) DONT SEND PROGRESS");
                }
                else {
                	Session.logMessage(logTag, "(5) SEND PROGRESS");
                	sendCustomProgressMedia(routing);                    	
                }
                           
            }
            else {
                socket.Send(NodeStatus.Busy.getProtocolValue());
                socket.Send(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(routing.getConversationId()).array());
            }
        }
        catch (UnknownHostException e) {
             Session.logMessage(logTag, "ServerRouting", e);
            status = NodeStatus.Error;
        }
        catch (Exception e) {
             // Any failure, including the host lookup in getIpAddress, returns Error, and nothing
             // further is sent on the socket.
             Session.logMessage(logTag, "ServerRouting", e);
            status = NodeStatus.Error;
        }
        
        return status;
    }

    private void sendCustomProgressMedia(final ServerRouting routing) {
        String myChosenCustomProgressMediaName = (String) Preferences.getString(Preference.ChosenCustomProgressMedia);

        // Only a non-empty chosen media name ending in ".mp3" or ".spx" is uploaded; otherwise
        // nothing happens.
        if ((Strings.isNotNullAndNotEmpty(myChosenCustomProgressMediaName)) &&
                ((myChosenCustomProgressMediaName.endsWith(".mp3")) ||
                 (myChosenCustomProgressMediaName.endsWith(".spx")))) {
            Calendar localCreationDate = GregorianCalendar.getInstance();
        	String creationDateGMT = Convert.GetGMTString(localCreationDate);
        	// The caller's user id becomes the address with a "+" prefix, and a fresh token from
        	// DataMessageId becomes the message id.
        	IDbMessage dbMessage = new DbMessage("+" + String.valueOf(routing.getUserId()), 1, "",
        			DataMessageSegmentType.ProgressMedia.getProtocolValue(), creationDateGMT, 5,
        			true, myChosenCustomProgressMediaName, "", DataMessageId.createToken(), 0L, false);
	    	DataMessageUploaderMessaging dataMessageUploader = new DataMessageUploaderMessaging(MainActivity.getInstance(), 0L, dbMessage, dbMessage.getMessageId());
			// The upload is handed off to the uploader's Execute, so this method does not wait for
			// the result.
			dataMessageUploader.Execute(new Void[0]);
        }
    }
    
    public NodeStatus Ringing()
    {
    	NodeStatus reply = NodeStatus.Error;
    	
    	try
    	{
    		Session.logMessage(logTag, "(7) Start Ringing");

    		String ip = callDetails.GetUDPIP();
    		int port = callDetails.getTcpPort();
    		
    		// Connects to the IP and port stored by ServerRouting, and keeps the socket in
    		// voiceServerSocket for the later talking, busy or cancel exchange.
    		voiceServerSocket = new TCPSocket(ip, port);
    		Session.logMessage(logTag, "(8) Ringing socket connected");
    		
    		Ringing ringing = new Ringing(callDetails.sessionId, callDetails.numberDialled, Preferences.getString(Preference.TerminalID));    		
    		Session.logMessage(logTag, "(9) Send ringing data");
    		voiceServerSocket.Send(ringing.getData());
    		
    	    byte replyByte = voiceServerSocket.ReadByte();
    	    reply = GetReplyCode(replyByte);
    		
            Session.logMessage(logTag, "(10) Reply: " + reply);
    	    
    	    if (reply == NodeStatus.OK)
    	    {
    	    	byte[] replyRingingData = new byte[1024];
    	    			
        		// The first 12 bytes of the ringing reply are read at a fixed size; a second read
        		// is attempted only if more bytes are already waiting.
        		voiceServerSocket.Receive(replyRingingData, 12, TCPSocket.ReceiveTimeout);

        		if (voiceServerSocket.GetAvailable() > 0)
        		{
        			Session.logMessage(logTag, "(11) Read ringing data...");
        			voiceServerSocket.Receive(replyRingingData, 12, 1, TCPSocket.ReceiveTimeout);
        		}

        	    Session.logMessage(logTag, "(12) Send progress...");
        	    // Byte 26 acknowledges the ringing reply before the data is parsed.
        	    voiceServerSocket.Send((byte) 26);

        		ReplyRinging rr = new ReplyRinging(replyRingingData);
        		
        		callDetails.SetUDPPort(rr.udpPort);
        		callDetails.cidType = rr.cidType;
        		callDetails.cid = rr.cid;
        		callDetails.quality = rr.quality;
        		callDetails.vCallIndex = rr.vCallIndex;
        		callDetails.SetPhoneNumber(rr.cid);
        		// The static conversationId follows the voice call index, matching what
        		// ClientCalling sets.
        		CallDetails.conversationId = callDetails.vCallIndex;
    	    		            	        	
        		Session.logMessage(logTag, callDetails.toString());    			
    	    }    	    	    	    	
    	}    	
    	catch (Exception ex)
    	{
    		// Exceptions are only logged, so reply keeps whatever status was read before the
    		// failure, or Error if none was.
    		Session.logMessage(logTag, "Ringing", ex);
    	} 
    	
    	return reply;
    }
    

    
    public boolean IsCallCancelled() {

    	// With no voice server socket the method reports true.
    	boolean rv = true;
    	
    	try {
    		if (voiceServerSocket != null) {

    			byte replyByte = voiceServerSocket.ReadByteWithTimeout(0);            
    			// Byte 5 means cancelled and closes the socket. Any other byte, or an exception,
    			// gives false.
    			if (replyByte == 5) {
    				voiceServerSocket.Close();
    			}
    			else {
    				rv = false;
    			}   			
    		}
    	}
    	catch (Exception ex) {
             Session.logMessage(logTag, "ReceiveCancel", ex);
             rv = false;
    	}
    	
    	return rv;
    }
    
    public void ShutdownVoiceServerSocket()
    {
		 try
		 {
		 	if (voiceServerSocket != null) {
		 		// Input is shut down before closing; clearing the field makes SendTalking and
		 		// SendBusy return 6 afterwards.
		 		voiceServerSocket.ShutdownInput();
		 		voiceServerSocket.Close();
		 		voiceServerSocket = null;    		
		 	}
		 }
		 catch (Exception ex)
		 {
		     Session.logMessage(logTag, "Error closing Voice Server socket." , ex);
		 }		 
    }
    
    public int SendTalking() throws IOException {
    	
    	int rv = 0;
    	
        try {
            if (voiceServerSocket != null) {
            	// Byte 3 signals talking; the finally closes the socket whether or not the send
            	// worked, so a second call returns 6.
            	voiceServerSocket.Send((byte) 3);
            	rv = 200;
            }
            else {
            	rv = 6;
            }
        }
        catch (Exception ex) {
            Session.logMessage(logTag, "SendTalking", ex);
            rv = 6;
        }  
        finally
        {
            if (voiceServerSocket != null) {
            	voiceServerSocket.Close();
            	voiceServerSocket = null;
            }
        }       
        
        return rv;
    }    
    
    public int SendBusy() throws IOException {
    	
    	int rv = 0;
    	
        try {
            if (voiceServerSocket != null) {
            	// Byte 4 signals busy, with the same close-and-clear behaviour as SendTalking.
            	voiceServerSocket.Send((byte) 4);
            	rv = 200;
            }
            else {
            	rv = 6;
            }
        }
        catch (Exception ex) {
            Session.logMessage(logTag, "SendBusy", ex);
            rv = 6;
        }
        finally
        {
            if (voiceServerSocket != null) {
            	voiceServerSocket.Close();
            	voiceServerSocket = null;
            }
        }        
        
        return rv;
    }
    
    private byte[] GetSignature(TCPSocket s, long key) throws NoSuchAlgorithmException, IOException
    {
    	byte[] saltBytes = new byte[4];    		    		    		
		// Reads the server's 4-byte salt in little-endian order; bytes 01 00 00 00 give salt 1.
		s.Receive(saltBytes, saltBytes.length, TCPSocket.ReceiveTimeout);
		
		ByteBuffer buffer = ByteBuffer.wrap(saltBytes);
		buffer.order(ByteOrder.LITTLE_ENDIAN);        				       				
		      			
		int salt = buffer.getInt();
		
		long sec1 = Preferences.getLong(Preference.TerminalPin1);
		long sec2 = Preferences.getLong(Preference.TerminalPin2);
		long sec3 = Preferences.getLong(Preference.TerminalPin3);
		
		// Combines the three stored terminal pins with the salt and key, so a fresh salt yields a
		// fresh signature.
		byte[] signature = LibSec.CreateSignature(sec1, sec2, sec3, salt, key);
		
		return signature;
    }
    
    public static NodeStatus GetReplyCode(byte data)
    {
    	// Maps a raw protocol byte to its NodeStatus, which callers then compare with OK or
    	// convert back to an int.
    	return NodeStatus.nodeStatusFromProtocolValue(data);
    }
    
	/**
	 * Returns -1 for null. Otherwise it strips a leading "00", every "*", the first "+" and the
	 * first "#", then parses the rest. For example, "+44*123#" gives 44123 and "0044123" gives
	 * 44123. Any other non-digit, or an empty result, makes Long.parseLong throw
	 * NumberFormatException to the caller.
	 */
	public static long ParseNumberDialled(String numberDialled){
		
		long toaContactId = -1;
		
		String number = numberDialled;
		
		if(number == null){
			
		}else{
			
			if(number.startsWith("00")){
			
				number = number.substring(2,number.length());
			}
			
			number = number.replace("*", "");
			
			number = number.replaceFirst("\\+", "");
			
			number = number.replaceFirst("#", "");
			
			toaContactId = Long.parseLong(number);
		}
		
		return toaContactId;
		
	}	
	
	/**
	 * .NET ticks are 100-nanosecond units counted from 0001-01-01; this is the tick count at
	 * 1970-01-01 UTC.
	 */
	private static final long TICKS_AT_EPOCH = 621355968000000000L;					
	private static final long TICKS_PER_MILLISECOND = 10000L;
	
	public static Calendar ConvertDotNetToJavaDate(final long ticks) {	
		// Example: ticks 621355968010000000 minus the epoch gives 10000000 ticks, which is 1000
		// ms, or 00:00:01 UTC on 1970-01-01.
		long dotNetTimeInMillis = ((ticks - TICKS_AT_EPOCH) / TICKS_PER_MILLISECOND);
		Date d = new Date(dotNetTimeInMillis);
		TimeZone utctz = TimeZone.getTimeZone("UTC");
		// The result is a UTC calendar, so callers must convert it to show local time.
		Calendar utc = Calendar.getInstance(utctz);
		utc.setTime(d);
		return utc;				
	}
	
	public NodeUserInfo GetUserInfo(){		
	
		// Returns the shared static instance, so changes made through it are seen by every
		// ServerHub.
		return userInfo;		
	}
	
}
