/*
 * Places an outgoing call to one reserved callee node over TCP and reports how that attempt ends.
 * run packs a call request from the node reservation response and local preferences, sends it,
 * then polls the socket until the callee answers, the ringing timeout passes or another thread
 * cancels. Ringing and answer signals go to triggerRingingQueue, a final status byte to
 * statusQueue, and on success the callee's UDP port and call index go to connectedCallQueue. Call
 * coefficients and the dialled number are written into shared static Session and ServerHub state,
 * and the TCP data cost is charged once the exchange ends.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import com.peltadex.android.horizoncalllibrary.DataCoefType;
import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.layout.SettingsFragment;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol.MiniHeader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;

public class CallingRequest implements Runnable
{
    private static final String logtag = CallingRequest.class.getName();
    /**
     * Reservation reply for the callee node, which supplies the ids, TCP port, callee terminal id,
     * status flags and both coefficient sets.
     */
    private final INodeReserveResponse response;
    /**
     * Receives 26 when the callee is ringing and 27 for that answer code, through a blocking put.
     */
    private final BlockingQueue<Integer> triggerRingingQueue;
    private final Queue<Byte> statusQueue;
    /**
     * Volatile because setCancelled may be called from another thread while run checks it every
     * 100 ms. run itself sets it on timeout, on failure and in its finally block.
     */
    private volatile boolean isCancelled;
    private final Queue<UdpDetails> connectedCallQueue;
    /**
     * Set only after the callee answered 3 or 27 and two port bytes arrived, so a caller can tell
     * the connecting attempt from ones that ended otherwise.
     */
    private volatile boolean isWinner;
    /**
     * Same size as the request buffer allocated in run.
     */
    private static final int length = 42;
    public CallingRequest(final INodeReserveResponse response, final Queue<UdpDetails> connectedCallQueue, final Queue<Byte> statusQueue, final BlockingQueue<Integer> triggerRingingQueue)
    {
        this.response = response;
        this.isCancelled = false;
        this.connectedCallQueue = connectedCallQueue;
        this.statusQueue = statusQueue;
        this.isWinner = false;
        this.triggerRingingQueue = triggerRingingQueue;
    }

    /**
     * Does nothing if already cancelled before it starts. Once the try block is entered,
     * isCancelled is true when run returns, so isWinner and not isCancelled tells whether this
     * attempt connected.
     */
    @Override
    public void run()
    {
        // Need to Read the incoming port and incoming ip address.

        if(!this.isCancelled)
        {
            // RingingTimeout is read in seconds, so a setting of 30 becomes 30000 ms.
            int timeout = (Preferences.getInt(Preference.RingingTimeout)*1000);

            // Fields are packed in this order, with multi-byte values little-endian: mini header,
            // conversation id, call quality byte, reservation flag, caller id, number to reserve,
            // then the terminal id bytes.
            ByteBuffer data = ByteBuffer.allocate(42).order(ByteOrder.LITTLE_ENDIAN);

            final MiniHeader header = new MiniHeader(3);

            data.put(header.data);


            data.putLong(response.getConversationId());

            data.put((byte)Preferences.getInt(Preference.CallQuality));

            // 0 for a reserved phone and 1 for any other status; the same flag is passed into
            // UdpDetails later.
            data.put(this.response.getStatus() == NodeStatus.ReservedPhone ? (byte)0 : (byte)1);

            data.putLong(response.getCallerId());

            data.putLong(response.getNumberToReserve());

            data.put(Preferences.getString(Preference.TerminalID).getBytes());

            byte[] ip = null;
            String ipString = "";

            // A dotted numeric callee id is used directly as four address bytes; anything else is
            // treated as a host label and resolved with the domain suffix appended, falling back
            // to the session default address if the lookup fails.
            if(DNSHelper.isIpAddress(this.response.getTerminalIdOfCallee()))
            {
            	ip = DNSHelper.stringToIpAddressBytes(this.response.getTerminalIdOfCallee());
            }
            else
            {
            	ipString = DNSHelper.ipFromFqdn(this.response.getTerminalIdOfCallee() + DNSHelper.domainSuffix);
            }
            TCPSocket callingSocket = null;
            try
            {
	            // ipString stays empty only on the numeric path, so its emptiness chooses both
	            // this socket constructor and the UdpDetails constructor below.
	            if(Strings.isNullOrEmpty(ipString))
	            {
	            	callingSocket = new TCPSocket(ip, this.response.getTcpPort());
	            }
	            else
	            {
	            	callingSocket = new TCPSocket(ipString, this.response.getTcpPort());
	            }
	            callingSocket.Send(data.array());
	
	            // With a premature ring the ringing signal is raised right after sending, and the
	            // loop then does not raise it again for each 26 it reads.
	            if(this.response.IsPrematureRing())
	            {
	            	this.triggerRingingQueue.put(26);
	            }
	
	            boolean breakLoop = true;
	            long whenToTimeOut;
	            // wait for the callee node to answer; 26 means it is ringing
	            byte answer = NodeStatus.Error.getProtocolValue();
	            whenToTimeOut = System.currentTimeMillis() + timeout;
	            // Polls every 100 ms. Cancellation and timeout both send byte 5 to the callee
	            // before leaving; a 26 keeps waiting, so repeated 26 bytes are accepted, and any
	            // other byte ends the loop with that byte as the answer.
	            while(breakLoop)
	            {
	            	if(this.isCancelled)
	            	{
	            		breakLoop = false;
	            		callingSocket.Send((byte)5);
	            	}
	            	else if((whenToTimeOut > 0) && (System.currentTimeMillis() > whenToTimeOut))
	            	{
	            		breakLoop = false;
	            		this.isCancelled = true;
	            		callingSocket.Send((byte)5);
	            	}
	            	else if(callingSocket.IsAvailable() > 0)
	            	{
	                    answer = callingSocket.ReadByte();
		                if(answer == 26)
		                {
		                	// Ringing coefficients are stored now so they are in place even if the
		                	// call is never answered.
		                	Session.lowCoef = this.response.getLocalCoefs().getLow();
		                	Session.mediumCoef = this.response.getLocalCoefs().getMedium();
		                	Session.highCoef = this.response.getLocalCoefs().getHigh();
		                	if(!this.response.IsPrematureRing())
		                	{
		                		this.triggerRingingQueue.put(26);
		                	}
		                }
		                else
		                {
		                    breakLoop = false;
		                }
	            	}
	            	Thread.sleep(100);
	            }

	            // Every other outcome, including a cancel, a timeout or the Error value left when
	            // no byte arrived, falls to the else branch.
	            if((!this.isCancelled) && ((answer == 3) || (answer == 27)))
                {
	            	if(answer == 27)
	            	{
	            		this.triggerRingingQueue.put(27);
	            	}
                    byte[] answerData = new byte[2];
                    // Two bytes must arrive within the receive timeout; a shorter read skips the
                    // connection step, leaving isWinner false and offering no status.
                    int availableResult = callingSocket.Receive(answerData, 2, TCPSocket.ReceiveTimeout);
                    if(availableResult == 2)
                    {
                        ByteBuffer answerBuffer = ByteBuffer.wrap(answerData).order(ByteOrder.LITTLE_ENDIAN);
                        // The mask keeps ports above 32767 positive: bytes FF FF give getShort -1,
                        // masked to 65535, while bytes 10 27 give 10000.
                        int udpPort = answerBuffer.getShort() & 0xFFFF;
                            byte callIndex = 0;
                            // The call index byte is optional and stays 0 if it has not arrived
                            // yet.
                            if(callingSocket.IsAvailable() > 0)
                            {
                                callIndex = callingSocket.ReadByte();
                            }

                            this.isWinner = true;

                            // Rechecked because another thread may cancel between the answer and
                            // here; isWinner is already set even then.
                            if(!this.isCancelled)
                            {
                            	Session.lowCoef = this.response.getLocalCoefs().getLow();
                            	Session.mediumCoef = this.response.getLocalCoefs().getMedium();
                            	Session.highCoef = this.response.getLocalCoefs().getHigh();

                            	Session.lowMTCoef = this.response.getLocalMtCoefs().getLow();
                            	Session.mediumMTCoef = this.response.getLocalMtCoefs().getMedium();
                            	Session.highMTCoef = this.response.getLocalMtCoefs().getHigh();

                                ServerHub.callDetails.SetPhoneNumber("00" + this.response.getNumberToReserve());

                            	if(Strings.isNullOrEmpty(ipString))
                            	{
                                    // The last argument is false only when the answer was 27.
                                    this.connectedCallQueue.offer(new UdpDetails(udpPort, ip, callIndex, this.response.getStatus() == NodeStatus.ReservedPhone ? (byte)0 : (byte)1, this.response.getConversationId(), this.response, answer != 27));
                            	}
                            	else
                            	{
                                    this.connectedCallQueue.offer(new UdpDetails(udpPort, ipString, callIndex, this.response.getStatus() == NodeStatus.ReservedPhone ? (byte)0 : (byte)1, this.response.getConversationId(), this.response, answer != 27));
                            	}

                                this.statusQueue.offer((byte)3);
                            }
                    }
                }
                else
                {
                	// Passes the callee's answer, or the Error value, back to the caller, then
                	// calls cancelAll on the active reservation request if one exists.
                	this.statusQueue.offer(answer);
                	this.isCancelled = true;
                	ReserveNodeRequest call = ServerHub_v2.activeCall;
                	if(call != null)
                	{
                		call.cancelAll();
                	}
                }

            	if(callingSocket != null)
            	{
    				Session.logMessage(CallingRequest.logtag, "Bytes Out: " + callingSocket.GetByteCountOut());
    				Session.logMessage(CallingRequest.logtag, "Bytes In : " + callingSocket.GetByteCountIn());

    				// Reached only when the try block runs through; an exception skips the charge
    				// and these log lines.
    				float units = ServerHub.userInfo.ChargeTotalDataCost(callingSocket, MinUnitsType.Tcp, DataCoefType.RealTime);

    				// Units are logged as truncated hundredths: 0.0349 becomes 3.49 and then 3.
    				float multiUnits = (units * 100);
    				int cents = (int)multiUnits;
    				
    				Session.logMessage(CallingRequest.logtag, "Charge = " + cents + " (" + units + ")");

    				SettingsFragment.UpdateScreen();
            	}
            }
            catch (Exception x)
            {
                // Any failure, including an interrupted queue put or sleep, is recorded only as
                // cancellation.
                this.isCancelled = true;
            }
            finally
            {
                // Runs on every exit from the try block and closes the socket if it was opened.
                this.isCancelled = true;
                if(callingSocket != null)
                {
                    callingSocket.Close();
                }
            }
        }
    }
    public INodeReserveResponse getResponse()
    {
        return this.response;
    }
    public boolean isCancelled()
    {
        return this.isCancelled;
    }
    public void setCancelled(boolean isCancelled)
    {
        this.isCancelled = isCancelled;
    }

    public boolean isWinner()
    {
        return this.isWinner;
    }
}
