/*
 * Immutable description of a UDP media endpoint returned for a call: port, IP text, call index,
 * caller-ID type, conversation id, the node's reserve response and a charging flag. One
 * constructor accepts raw address bytes and converts them to text, and the other takes the text as
 * given. Four shared abort constants act as sentinels. Equality and hashing cover all seven
 * fields.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import com.peltadex.android.horizoncalllibrary.Session;

import java.net.InetAddress;

public class UdpDetails {

    /**
     * All four abort sentinels are built with identical values, so equals reports them equal to
     * each other. Tell them apart by reference (==), not by equals.
     */
    public static final UdpDetails ABORTED = new UdpDetails(0, new byte[] {0,0,0,0,}, (byte)0, (byte)0, -1l, null, true);
    public static final UdpDetails ABORTED_TIMEOUT_CALLER = new UdpDetails(0, new byte[]{0,0,0,0,}, (byte)0, (byte)0, -1l, null, true);
    public static final UdpDetails ABORTED_TIMEOUT_CALLEE = new UdpDetails(0, new byte[]{0,0,0,0,}, (byte)0, (byte)0, -1l, null, true);
    public static final UdpDetails ABORTED_BUSY = new UdpDetails(0, new byte[]{0,0,0,0,}, (byte)0, (byte)0, -1l, null, true);
    
    
    private static final String logTag = UdpDetails.class.getName();
    private final  int udpPort;
    /**
     * Not final because the byte-array constructor assigns it in both the try and the catch, which
     * Java's definite-assignment rules forbid for a final field.
     */
    private String  udpIp;
    private final byte  vCallIndex;
    private final byte  cidType;
    private final INodeReserveResponse reserveResponse;

    private final long conversationId;
    private final boolean startChargingImmediately;
    
    public UdpDetails(int udpPort, byte[] udpIp, byte vCallIndex, byte cidType, long conversationId, INodeReserveResponse reserveResponse, boolean startChargingImmediately)
    {
        super();
        this.udpPort = udpPort;
        try {
        	this.udpIp = InetAddress.getByAddress(udpIp).getHostAddress();
        } catch (Exception e) {
        	Session.logMessage(logTag, "Exception finding host address from "+ udpIp);
        	this.udpIp = "";
        }
        this.vCallIndex = vCallIndex;
        this.cidType = cidType;
        this.conversationId = conversationId;
        this.reserveResponse = reserveResponse;
        this.startChargingImmediately = startChargingImmediately;
        
    }
    /**
     * The address string is stored without validation and may be null. Both equals and hashCode
     * handle a null address.
     */
    public UdpDetails(int udpPort, String udpIp, byte vCallIndex, byte cidType, long conversationId, INodeReserveResponse reserveResponse, boolean startChargingImmediately)
    {
        super();
        this.udpPort = udpPort;
        this.udpIp = udpIp;
        this.vCallIndex = vCallIndex;
        this.cidType = cidType;
        this.conversationId = conversationId;
        this.reserveResponse = reserveResponse;
        this.startChargingImmediately = startChargingImmediately;
        
    }
    public INodeReserveResponse getReserveResponse() {
        return reserveResponse;
    }
    public int getUdpPort() {
        return udpPort;
    }
    public String getUdpIp() {
        return udpIp;
    }
    public byte getvCallIndex() {
        return vCallIndex;
    }
    public byte getCidType() {
        return cidType;
    }
    public long getConversationId() {
        return conversationId;
    }
    
    public boolean isStartChargingImmediately() {
        return startChargingImmediately;
    }
    
    /**
     * Each field is mixed in with the multiplier 31. The long is folded by XOR-ing its high and
     * low halves, and the boolean uses 1231/1237, matching Boolean.hashCode. Because it uses the
     * same fields as equals, equal objects hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + cidType;
        result = prime * result
                + (int) (conversationId ^ (conversationId >>> 32));
        result = prime * result
                + ((reserveResponse == null) ? 0 : reserveResponse.hashCode());
        result = prime * result + (startChargingImmediately ? 1231 : 1237);
        result = prime * result + ((udpIp == null) ? 0 : udpIp.hashCode());
        result = prime * result + udpPort;
        result = prime * result + vCallIndex;
        return result;
    }
    /**
     * An exact class match is required, so a subclass instance never equals a UdpDetails. The
     * reserve response is compared with its own equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UdpDetails other = (UdpDetails) obj;
        if (cidType != other.cidType)
            return false;
        if (conversationId != other.conversationId)
            return false;
        if (reserveResponse == null) {
            if (other.reserveResponse != null)
                return false;
        } else if (!reserveResponse.equals(other.reserveResponse))
            return false;
        if (startChargingImmediately != other.startChargingImmediately)
            return false;
        if (udpIp == null) {
            if (other.udpIp != null)
                return false;
        } else if (!udpIp.equals(other.udpIp))
            return false;
        if (udpPort != other.udpPort)
            return false;
        if (vCallIndex != other.vCallIndex)
            return false;
        return true;
    }
    @Override
    public String toString() {
        return "UdpDetails [udpPort=" + udpPort + ", udpIp=" + udpIp
                + ", vCallIndex=" + vCallIndex + ", cidType=" + cidType
                + ", conversationId=" + conversationId + ", reserveResponse="
                + reserveResponse + ", startChargingImmediately="
                + startChargingImmediately + "]";
    }

}
