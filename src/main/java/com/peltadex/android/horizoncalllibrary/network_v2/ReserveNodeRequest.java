/*
 * Runs a reserve request to a destination extension on background threads. A thread connects to a
 * node over TCP, sends the reserve header, then reads node replies until it gets a final reply, an
 * error, a cancel or a timeout. For a Call request, each phone or line reservation starts a
 * CallingRequest; for a Surf request, the reply goes to surfResponseQueue. Reroute replies start
 * more runs of this same object against other nodes, with addresses passed through rerouteQueue.
 * All these threads share the counters, the queues and the callingThreads list. A once-per-second
 * timer ends the wait when the ringing deadline passes and there is no winner.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.DataCoefType;
import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.ReserveNodeType;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctask.IpPhone_v2;
import com.peltadex.android.horizoncalllibrary.asynctask.RegistrationThread_v2;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.dialogs.ErrorResponseHelper;
import com.peltadex.android.horizoncalllibrary.layout.CallActivity;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.SettingsFragment;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol_v2.InstructionsNode;
import com.peltadex.android.horizoncalllibrary.protocol_v2.NodeRequestData;
import com.peltadex.android.horizoncalllibrary.protocol_v2.ReserveNodeRequestData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ReserveNodeRequest extends NodeRequest implements Runnable
{
    private static final String logTag = ReserveNodeRequest.class.getName();
    /**
     * Static, so every instance shares it; it guards the cancel loops and each add to
     * callingThreads, so a cancel never runs part-way through an add.
     */
    private static final Object lock = new Object();
    /**
     * Static, so getNoParallelRequestLock gives every instance the same object.
     */
    private static final Object reserveNodeRequestLock = new Object();
    protected final boolean allowLine;
    protected final boolean forceLineCall;
    /**
     * Cleared only in the exception path; because it is volatile and shared, this stops the reply
     * loops of the main thread and of every reroute thread of this request.
     */
    private volatile boolean callIsActive;
    /**
     * Raised once per phone or line reservation, before its calling step starts; the final-reply
     * check and the timer read it to tell whether any ringing began.
     */
    private final AtomicInteger activeCallThreadCount;
    /**
     * Raised before each reroute run is queued; run() treats any positive value as meaning it is a
     * reroute thread, so every later run() on this object takes its address from rerouteQueue.
     */
    private final AtomicInteger activeRerouteThreadCount;
    /**
     * The caller waits on this queue through getConnectedCallQueue; each CallingRequest gets it
     * too, and this class puts at most one abort value on it per cancel method call.
     */
    private final BlockingQueue<UdpDetails> connectedCallQueue;
    /**
     * Holds reply status bytes; this class adds 4 for each busy reply, and each CallingRequest
     * also gets the queue; allBusy empties it.
     */
    private final BlockingQueue<Byte> statusQueue;
    /**
     * One "primary,failover" address pair per reroute run, offered just before that run starts;
     * run() takes one pair and waits if none is there yet.
     */
    private final BlockingQueue<String> rerouteQueue;
    /**
     * Hand-off between threads: a reroute thread that got a final reply blocks on take() here
     * until the main thread puts an empty-string token.
     */
    private final BlockingQueue<String> rerouteThreadCanFinishQueue;
    /**
     * Used only by Surf requests: gets each reserved reply, or NO_SURF_RESPONSE when a final reply
     * arrives.
     */
    private final BlockingQueue<INodeReserveResponse> surfResponseQueue;
    /**
     * Wrapped so single adds are synchronized; loops over it still lock either lock or the list
     * itself.
     */
    private final List<CallingRequest> callingThreads;
    /**
     * Set by every cancel method; once set, the reply loop ignores reroute, busy and reserved
     * replies.
     */
    private volatile boolean cancelIssued;
    private final ErrorResponseHelper errorResponseHelper;
    /**
     * Absolute deadline in epoch milliseconds. It is first set to ReceiveTimeout after the first
     * reply and pushed back to the ringing timeout on each reservation; the timer compares against
     * it.
     */
    private volatile long timeOutTime;
    /**
     * Message shown on a timeout or an exception; it starts as Error_Not_Available and switches to
     * Error_No_Answer once a reservation arrives.
     */
    private volatile String timeOutError;
    /**
     * Read and written only inside the synchronized spinTimeoutThread, so one instance starts at
     * most one timer.
     */
    private boolean timeoutThreadStarted;
    private final BlockingQueue<Integer> triggerRingingQueue;
    /**
     * Goes into the request header built in CreateNodeRequest, so set it before SendRequest starts
     * the run.
     */
    private String surfUrl;
    private final boolean isForcedCollectCall;
    /**
     * Must not be null: ChargeTransaction calls equals on it, and it charges only when the value
     * is not empty.
     */
    private final String advertId;
    private final ReserveNodeType reserveNodeType;


    public void setSurfUrl(String surfUrl) {
        this.surfUrl = surfUrl;
    }

    public BlockingQueue<INodeReserveResponse> getSurfResponseQueue() {
        return surfResponseQueue;
    }

    /**
     * The superclass gets the Route instruction and the Unknown segment protocol value; all queues
     * start empty and callIsActive starts true.
     */
    public ReserveNodeRequest(
            long destinationUserExt,
            boolean allowLine,
            BlockingQueue<Integer> triggerRingingQueue,
            boolean isForcedCollectCall,
            String advertId,
            ReserveNodeType reserveNodeType,
            boolean forceLineCall)
    {
        super(destinationUserExt,InstructionsNode.Route,DataMessageSegmentType.Unknown.getProtocolValue());
        this.allowLine = allowLine;
        this.forceLineCall = forceLineCall;
        this.callIsActive = true;
        this.activeCallThreadCount = new AtomicInteger(0);
        this.activeRerouteThreadCount = new AtomicInteger(0);
        this.connectedCallQueue = new LinkedBlockingQueue<>();
        this.statusQueue = new LinkedBlockingQueue<>();
        this.rerouteQueue = new LinkedBlockingQueue<>();
        this.rerouteThreadCanFinishQueue = new LinkedBlockingQueue<>();
        this.surfResponseQueue = new LinkedBlockingQueue<>();
        this.callingThreads = Collections.synchronizedList(new ArrayList<CallingRequest>());
        this.cancelIssued = false;
        this.errorResponseHelper = new ErrorResponseHelper();
        this.timeoutThreadStarted = false;
        this.triggerRingingQueue = triggerRingingQueue;
        this.isForcedCollectCall = isForcedCollectCall;
        this.advertId = advertId;
        this.reserveNodeType = reserveNodeType;
        // Empty by default, so a request built without setSurfUrl carries an empty surf URL.
        this.surfUrl = "";
    }

    /**
     * Marks every calling request that has not won as cancelled, and offers ABORTED for the first
     * of them only. If the list is empty or every request has won, nothing is offered, but
     * cancelIssued is still set.
     */
    public void cancelAllExceptWinner()
    {
        synchronized (lock)
        {
            cancelIssued=true;
            boolean abortSent = false;
            for (CallingRequest call : callingThreads)
            {
                if (!call.isWinner())
                {
                    abortSent = cancelAndAbort(abortSent, call, UdpDetails.ABORTED);
                }
            }
        }
    }

    /**
     * Same as cancelAllExceptWinner but cancels winners too; with an empty list only cancelIssued
     * changes.
     */
    public void cancelAll()
    {
        synchronized (lock)
        {
            cancelIssued=true;
            boolean abortSent = false;
            for (CallingRequest call : callingThreads)
            {
                abortSent = cancelAndAbort(abortSent, call, UdpDetails.ABORTED);
            }
        }
    }

    /**
     * Cancels every calling request and posts ABORTED_TIMEOUT_CALLER once; the timer uses it when
     * ringing never began.
     */
    public void cancelAllNoConnection()
    {
        synchronized (lock)
        {
            cancelIssued=true;
            boolean abortSent = false;
            for (CallingRequest call : callingThreads)
            {
                abortSent = cancelAndAbort(abortSent, call, UdpDetails.ABORTED_TIMEOUT_CALLER);
            }
        }
    }

    /**
     * Cancels every calling request and posts ABORTED_TIMEOUT_CALLEE once; the timer uses it when
     * calling threads exist but none won.
     */
    public void cancelAllNoAnswer()
    {
        synchronized (lock)
        {
            cancelIssued=true;
            boolean abortSent = false;
            for (CallingRequest call : callingThreads)
            {
                abortSent = cancelAndAbort(abortSent, call, UdpDetails.ABORTED_TIMEOUT_CALLEE);
            }
        }
    }

    /**
     * Cancels every calling request and posts ABORTED_BUSY once; the timer uses it when every
     * status collected so far was busy.
     */
    public void cancelAllBusy()
    {
        synchronized (lock)
        {
            cancelIssued=true;
            boolean abortSent = false;
            for (CallingRequest call : callingThreads)
            {
                abortSent = cancelAndAbort(abortSent, call, UdpDetails.ABORTED_BUSY);
            }
        }
    }

    /**
     * The returned flag passes through the caller's loop, so only the first call offers the abort
     * value. Example: three calling requests give three setCancelled calls and one offer.
     */
    private boolean cancelAndAbort(boolean abortSent, CallingRequest call, UdpDetails udpDetails) {
        call.setCancelled(true);
        if (!abortSent)
        {
            connectedCallQueue.offer(udpDetails);
            abortSent=true;
        }
        return abortSent;
    }

    /**
     * Writes nothing and returns OK; the reserve header is sent in multiRingCall.
     */
    @Override
    protected NodeStatus SendMessageData(TCPSocket socket,
    		NodeRequestData nodeRequestData) throws IOException {
        return NodeStatus.OK;
    }

    /**
     * Reads allowLine, advertId, surfUrl and the other fields at the moment of the call;
     * isRerouted comes from run(), so a reroute thread's request is marked as rerouted.
     */
    @Override
    protected NodeRequestData CreateNodeRequest(byte[] saltBytes,
            long destinationUserExt, boolean isRerouted) {
        ReserveNodeRequestData reserveNodeRequest = new ReserveNodeRequestData(saltBytes,destinationUserExt,
                allowLine, isRerouted, isForcedCollectCall, advertId, surfUrl, forceLineCall);
        return reserveNodeRequest;
    }

    @Override
    protected void HandleNodeReply(String nodeReply) {

    }

    /**
     * Tcp units, the same type ChargeTransaction uses when it computes the charge.
     */
    @Override
    protected MinUnitsType GetMinUnitsType() {
        return MinUnitsType.Tcp;
    }

    /**
     * Checks CheckCanSend first and, on OK, starts run() on a new single-thread executor and
     * returns at once. Shutdown lets that one task finish, after which the thread ends.
     */
    @Override
    public NodeStatus SendRequest()
    {
        NodeStatus status = CheckCanSend();
        if (status==NodeStatus.OK) {

            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(this);
            executor.shutdown();

            status = NodeStatus.OK;
        }
        return status;
    }

    /**
     * Picks the target node, then runs the reply loop on the current thread. Reroute threads block
     * on rerouteQueue for a "primary,backup" pair; the main thread uses the stored NodeID.
     */
    @Override
    public void run()
    {
        boolean isRerouted = false;
        String serverIp;
        String serverIpFailover;

        if (activeRerouteThreadCount.get()>0)
        {
            isRerouted=true;
        }
        if (isRerouted)
        {
            try
            {
                String[] primaryAndBackup = rerouteQueue.take().split(",");
                serverIp = primaryAndBackup[0];
                // A pair with no comma uses the one address as both primary and failover.
                if (primaryAndBackup.length>1)
                {
                    serverIpFailover = primaryAndBackup[1];
                }
                else
                {
                    serverIpFailover = primaryAndBackup[0];
                }
            }
            catch (InterruptedException e)
            {
                // Keeps the interrupt flag set and exits without connecting.
                Thread.currentThread().interrupt();
                return;
            }
        }
        else
        {
            long nodeId = Preferences.getLong(Preference.NodeID);
            serverIp = DNSHelper.ipFromNodeId(nodeId);
            serverIpFailover = DNSHelper.failoverIpFromNodeId(nodeId);
        }

        Session.logMessage(logTag, "Routing: Starting multi-ring thread.  rerouted: "+
                isRerouted+", serverIp: "+serverIp+", serverIpFailover: "+serverIpFailover);

        multiRingCall(isRerouted, serverIp, serverIpFailover);
    }

    /**
     * Works only when a socket is given; a non-empty advertId adds a charge. Example of the logged
     * value: 0.257 becomes 25.7 and the int cast truncates it to 25. The settings screen updates
     * whenever the socket is not null.
     */
    @Override
    protected void ChargeTransaction(TCPSocket socket) {
        float chargeAmount;
        
        if (socket != null)
        {
            if( !advertId.equals(""))
            {
                chargeAmount = ServerHub.userInfo.ChargeTotalDataCost(socket, MinUnitsType.Tcp, DataCoefType.RealTime);
                
                 int charge = (int)(chargeAmount *  100.0f);
                 
                Session.logMessage(GetLogTag(), "Routing: Charge = "+charge+" (" + chargeAmount + ")");
                
                float currentBalance = ServerHub.userInfo.GetCreditBalance();
                
                Session.logMessage(GetLogTag(), "Routing: Reserve Request Complete.  Current Balance: " + currentBalance);
            }
                    
            SettingsFragment.UpdateScreen();
        }
        
    }
    
    
    /**
     * Owns the node socket for one thread from connect to close. It sends the request and reads
     * replies one after another. What happens on a final, reroute, busy, reserved or error reply
     * depends on whether this thread is the main thread or a reroute thread.
     */
    private void multiRingCall(boolean isRerouted,
            String serverIp,
            String serverIpFailover)
    {
        int basePort;
        TCPSocket nodeSocket = null;
        INodeReserveResponse response;

        try {
            // Connect to the node, send the reserve request and handle replies until a final one or a timeout
            basePort = Preferences.getInt(Preference.BasePort);
            // With failover allowed, the socket gets both addresses; a stored base port of 0 falls
            // back to 3010 in either branch, and the connect timeout is ConnectionTimeout plus
            // 3000 ms.
            boolean failoverAllowed = Preferences.getBoolean(Preference.AllowFailover);
            if (failoverAllowed) {
                if (basePort == 0) basePort = 3010;
                nodeSocket = new TCPSocket(serverIp, serverIpFailover, basePort, TCPSocket.ConnectionTimeout + 3000);
            } else {
                if (basePort == 0) basePort = 3010;
                nodeSocket = new TCPSocket(serverIp, basePort, TCPSocket.ConnectionTimeout + 3000);
            }
            // The salt must be read from this socket before the request is built, because the
            // header includes it.
            byte[] saltBytes = nodeRequestHelper.GetVersionAndSalt(nodeSocket);
            nodeSocket.Send(CreateNodeRequest(saltBytes,
                    destinationUserExt,
                    isRerouted).GetHeader());

            /*******************
             * Initial response
             *******************/
            response = nodeRequestHelper.ReceiveResponse(nodeSocket);
            // The first reply sets the advert balance before the loop starts.
            ServerHub.callDetails.SetAdvertBalance(response.getCreditBalance());
            final long timeAfterFirstResponse = System.currentTimeMillis();
            // Example: if the first reply arrives at time T, the loop runs until T plus
            // ReceiveTimeout unless a reservation moves the deadline.
            timeOutTime = timeAfterFirstResponse + TCPSocket.ReceiveTimeout;
            timeOutError = AppStrings.Error_Not_Available;

            // ReceiveResponse blocks, so the deadline is only checked between replies, not while
            // waiting for one.
            while (callIsActive && response != null && (System.currentTimeMillis() <= timeOutTime))
            {
                if (response != null)
                {
                    if (response.isFinalResponse())
                    {
                        Session.logMessage(logTag, "Routing: FINAL response received: "+
                            response.getStatus() +
                            (isRerouted ? "(reroute thread)":""));
                        // A null generic-data list counts as size 0.
                        super.HandleGenericData(response.getGenericData() == null ? 0 : response.getGenericData().size(),response.getGenericData());
                        ChargeTransaction(nodeSocket);
                        // A reroute thread closes its own socket and then waits here until the
                        // main thread has its own final reply or reaches its finally block.
                        if (isRerouted)
                        {
                            Session.logMessage(logTag, "Routing: FINAL response received: Closing request socket (not replacing as it is a reroute)");
                            nodeSocket.Close();
                            nodeSocket = null;
                            rerouteThreadCanFinishQueue.take();
                            Session.logMessage(logTag, "Routing: FINAL response received: Reroute thread received signal to finish");
                        }
                        else
                        {
                            // On KeepOpen the socket goes to RegistrationThread_v2.SwapSocket; it
                            // is set to null only if the swap succeeds, so a failed swap leaves it
                            // for the close and charge in finally.
                            if (response.getStatus()==NodeStatus.KeepOpen)
                            {
                                Session.logMessage(logTag, "Routing: FINAL response received: Swapping socket. Status: "+response.getStatus());
                                if (RegistrationThread_v2.SwapSocket(nodeSocket))
                                {
                                    nodeSocket = null;
                                }
                            }
                            else
                            {
                                Session.logMessage(logTag, "Routing: FINAL response received: NOT Swapping socket. Status: "+response.getStatus());
                                nodeSocket.Close();
                                nodeSocket = null;
                            }
                            // Releases one waiting reroute thread; the queue is unbounded, so put
                            // does not block. The finally block adds one more token.
                            rerouteThreadCanFinishQueue.put("");
                            Session.logMessage(logTag, "Routing: FINAL response received: Reroute thread signaled to finish from main thread");
                        }
                        // An error is posted only if no reservation started a calling step, and
                        // only by the main thread when there are no reroute threads, or else by a
                        // reroute thread. Example: main thread, zero calls, two reroutes gives no
                        // post here.
                        if ( activeCallThreadCount.get()<=0 &&
                                (activeRerouteThreadCount.get()<=0 ||
                                (activeRerouteThreadCount.get()>0 && isRerouted)))
                        {
                            Session.logMessage(logTag, "Routing: response received: "+
                                    response.getStatus() + (isRerouted? "(reroute thread)" : "") +
                                    ". Posting error message." );
                            // The first generic-data entry, if there is one, holds the database
                            // error text used below.
                            final String dbError = response.getGenericData().size()>0? (String) response.getGenericData().get(0):"";
                            // allBusy empties statusQueue, so whatever it returns here is what the
                            // timer sees unless new statuses arrive.
                            final boolean busy = allBusy();
                            final String errorMessage = errorResponseHelper.extractErrorMessage(
                                    busy? NodeStatus.ReserveBusy:NodeStatus.NotAvailable,
                                    dbError);

                            IpPhone_v2.StopCallTone();
                            if (reserveNodeType == ReserveNodeType.Call)
                            {
                                // Picks the credit messages by matching the start of the error
                                // text against the protocol values of InsufficientCreditExpired
                                // and NoCredit; anything else uses the extracted message.
                                if (dbError.startsWith(String.valueOf(NodeStatus.InsufficientCreditExpired.getProtocolValue()))) {
                                    CallActivity.SetErrorMessageFromOtherThread(
                                            AppStrings.Error_Credit_Expired, true);
                                } else if (dbError.startsWith(String.valueOf(NodeStatus.NoCredit.getProtocolValue()))) {
                                    CallActivity.SetErrorMessageFromOtherThread(
                                            AppStrings.Error_Out_Of_Credit, true);
                                } else {
                                    CallActivity.SetErrorMessageFromOtherThread(errorMessage, true);
                                }
                            }
                            cancelAllExceptWinner();
                            // No calling thread was started, so none will end the wait in V2_Reserve.
                            connectedCallQueue.offer(busy? UdpDetails.ABORTED_BUSY : UdpDetails.ABORTED_TIMEOUT_CALLEE);
                        }
                        // A Surf request gets NO_SURF_RESPONSE on any final reply, so the surf
                        // side stops waiting.
                        if (reserveNodeType == ReserveNodeType.Surf){
                            surfResponseQueue.offer(NodeResponse.NO_SURF_RESPONSE);
                        }
                        break;
                    }
                    else if (!cancelIssued && !isRerouted && response.getStatus() == NodeStatus.Rereoute) {
                        Session.logMessage(logTag, "Routing: response received: "+
                                response.getStatus() + (isRerouted? "(reroute thread)" : "") );
                        String reroutes = response.getGenericData() != null ? (String) response.getGenericData().get(1) : "";
                        if (reroutes != null && !reroutes.equals("")) {
                            String[] reroute = reroutes.split(",");
                            for (int i = 0; i < reroute.length; ++i) {
                                // The counter goes up before the run is started, so the new run()
                                // sees a positive count and takes its address pair from
                                // rerouteQueue. Example: "12,15" starts two reroute runs.
                                activeRerouteThreadCount.incrementAndGet();
                                // A non-numeric id throws, and the outer catch then cancels
                                // everything.
                                long nodeId = Long.parseLong(reroute[i]);
                                String serverIpNew = DNSHelper.ipFromNodeId(nodeId);
                                String serverIpFailoverNew = DNSHelper.failoverIpFromNodeId(nodeId);
                                rerouteQueue.offer(serverIpNew + "," + serverIpFailoverNew);
                                ExecutorService executor = Executors.newSingleThreadExecutor();
                                executor.execute(this);
                                executor.shutdown();
                            }
                        }
                    }
                    else if (!cancelIssued && response.getStatus() == NodeStatus.ReserveBusy)
                    {
                        Session.logMessage(logTag, "Routing: response received: " +
                                response.getStatus() + (isRerouted? "(reroute thread)" : "") );
                        // 4 marks a busy reply
                        statusQueue.offer((byte) 4);
                    }
                    else if (!cancelIssued && (response.getStatus() == NodeStatus.ReservedPhone || response.getStatus() == NodeStatus.ReservedLine))
                    {
                        // The stored ringing timeout is in seconds; example: 30 moves the deadline
                        // to now plus 30000 ms. Each new reservation moves it again.
                        final long ringingTimeout = Preferences.getInt(Preference.RingingTimeout);
                        timeOutTime = System.currentTimeMillis() + 1000L * ringingTimeout;
                        timeOutError = AppStrings.Error_No_Answer;
                        Session.logMessage(logTag, "Routing: response received: " +
                                response.getStatus() + (isRerouted ? "(reroute thread)" : ""));
                        // Raised before the calling step starts, so the final-reply check and the
                        // timer count this reservation even if the step has not run yet.
                        activeCallThreadCount.incrementAndGet();

                        if (reserveNodeType == ReserveNodeType.Call) {
                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            // The request goes into callingThreads before it runs, so cancels and
                            // winner checks include it.
                            final Runnable callingRequest = addNewCallingThread(response);
                            executor.execute(callingRequest);
                            executor.shutdown();
                        }
                        else if (reserveNodeType == ReserveNodeType.Surf){
                            surfResponseQueue.offer(response);
                        }
                    }
                    else if (response.getStatus().isError()) {
                        Session.logMessage(logTag, "Routing: response received: " +
                                response.getStatus() + (isRerouted? "(reroute thread)" : "") );
                        if (!isRerouted) {
                            final String dbError = response.getGenericData().size() > 0 ?
                                    (String) response.getGenericData().get(0) : "";
                            final String errorMessage = errorResponseHelper.extractErrorMessage(response.getStatus(), dbError);
                            IpPhone_v2.StopCallTone();
                            if (reserveNodeType == ReserveNodeType.Call) {
                                CallActivity.SetErrorMessageFromOtherThread(errorMessage, true);
                            }
                            cancelAllExceptWinner();
                        }
                        break;
                    }
                }
                // Blocks until the next reply or until the socket's receive timeout, which then
                // throws into the catch.
                response = nodeRequestHelper.ReceiveResponse(nodeSocket);
                Session.logMessage(logTag, "Routing: next response consumed from socket: "+
                    response.getStatus() + (isRerouted? "(reroute thread)" : "") );
            }
            // Reached when the loop ends by deadline, by callIsActive going false, or by a break
            // that left the socket open.
            if (nodeSocket != null)
            {
                nodeSocket.Close();
                nodeSocket = null;
            }
            // Runs after every loop exit without an exception; it starts the timer only if some
            // calling step began.
            spinTimeoutThread(timeAfterFirstResponse);
        }
        catch (Exception ex) {
            cancelAll();
            if (reserveNodeType == ReserveNodeType.Call) {
                CallActivity.SetErrorMessageFromOtherThread(timeOutError, true);
            }
            IpPhone_v2.StopCallTone();
            Session.logMessage(GetLogTag(), "NodeRequest Send() Exception:", ex);
            callIsActive = false;
        } finally {
            // A socket still held here, after an exception or a failed swap, is charged and then
            // closed; close errors are only logged.
            if (nodeSocket != null)
            {
                ChargeTransaction(nodeSocket);
                try {
                    nodeSocket.Close();
                } catch (Exception e) {
                    Session.logMessage(GetLogTag(), "NodeRequest socket close exception:", e);
                }
                nodeSocket = null;
            }
            // The main thread always puts a release token, so a reroute thread waiting on take()
            // is released even when the main loop failed.
            if (!isRerouted) {
                try {
                    rerouteThreadCanFinishQueue.put("");
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Empties statusQueue and returns true only if it held at least one value and every value was
     * 4. Example: [4,4] gives true, [4,2] gives false, empty gives false.
     */
    private boolean allBusy() {
        boolean result = true;
        if (statusQueue.isEmpty()) {
            result = false;
        }
        while (!statusQueue.isEmpty()) {
            byte status = statusQueue.poll();

            if (status != 4) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Synchronized together with the flag, so one instance gets at most one timer; it first fires
     * after one second and then every second. The argument is used only in the log line.
     */
    private synchronized void spinTimeoutThread(final long currentMilliTime)
    {
        if (activeCallThreadCount.get()>0 && !timeoutThreadStarted) {
            timeoutThreadStarted = true;
            final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

            final ReserveNodeRequest request = this;
            executor.scheduleAtFixedRate(new Runnable() {
                private final ReserveNodeRequest reserveRequest = request;
                private final ScheduledExecutorService callingExecutor = executor;

                @Override
                public void run() {
                    long currentTime = System.currentTimeMillis();
                    // Only Call requests can time out here: either the deadline has passed with no
                    // winner, or there is no winner and every calling request is cancelled. For
                    // Surf requests only the winner branch can stop the timer.
                    if (reserveNodeType == ReserveNodeType.Call && (
                            (currentTime > timeOutTime && noWinner()) ||
                                    (noWinner() && allCancelled()))) {
                        // Picks the abort reason and the message: busy if every collected status
                        // was busy; no answer if calling steps exist; otherwise no connection.
                        if (allBusy()) {
                            reserveRequest.cancelAllBusy();
                            timeOutError = NodeStatus.ReserveBusy.getCallActivityErrorMessage(
                                    MainActivity.getInstance());
                        } else if (activeCallThreadCount.get() > 0) {
                            reserveRequest.cancelAllNoAnswer();
                        } else {
                            reserveRequest.cancelAllNoConnection();
                        }
                        CallActivity.SetErrorMessageFromOtherThread(timeOutError, true);
                        IpPhone_v2.StopCallTone();
                        Session.logMessage(GetLogTag(), "After final response: current time: " + currentTime +
                                ", timeOutTime: " + timeOutTime +
                                ", originally set at: " + currentMilliTime +
                                ", timer ran for: " + (currentTime - currentMilliTime));
                        // Stops this timer after it has cancelled and reported once.
                        callingExecutor.shutdownNow();
                    }
                    else if (thereIsAWinner()) {
                        // Once any calling request has won, the timer stops without cancelling
                        // anything.
                        callingExecutor.shutdownNow();
                    }
                }
            },1, 1, TimeUnit.SECONDS);
        }
    }

    /**
     * Builds a CallingRequest with this request's shared queues and adds it under lock, so a
     * cancel loop running at the same time sees it either fully added or not at all.
     */
    private Runnable addNewCallingThread (INodeReserveResponse response)
    {
        CallingRequest newCallingRequest = new CallingRequest(response, connectedCallQueue, statusQueue, triggerRingingQueue);
        synchronized (lock) {
            callingThreads.add(newCallingRequest);
        }
        return newCallingRequest;
    }

    public BlockingQueue<UdpDetails> getConnectedCallQueue() {
        return connectedCallQueue;
    }

    /**
     * Locks the synchronized list while looping over it; it returns true when the list is empty.
     */
    private boolean noWinner () {
        boolean isNoWinner = true;

        synchronized (callingThreads) {
            for (CallingRequest callingThread : callingThreads) {
                if (callingThread.isWinner()) {
                    isNoWinner = false;
                    break;
                }
            }
        }
        return isNoWinner;
    }

    private boolean thereIsAWinner() {
        return !noWinner();
    }

    /**
     * Returns true when the list is empty, so with no calling requests the timer condition depends
     * only on noWinner.
     */
    private boolean allCancelled() {
        boolean result = true;
        synchronized (callingThreads) {
            for (CallingRequest callingThread : callingThreads) {
                if (!callingThread.isCancelled()) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The lock is static, so every instance returns the same object.
     */
    @Override
    public Object getNoParallelRequestLock() {
        return reserveNodeRequestLock;
    }
}
