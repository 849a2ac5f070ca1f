/*
 * Builds a Surf node request carrying a compression level and a VLA flag, both of which are also
 * sent as two generic-data strings. It uses a lock shared across all instances and charges against
 * TCP units. A status field is kept for callers to set and read.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import android.annotation.SuppressLint;

import com.peltadex.android.horizoncalllibrary.CompressionLevel;
import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol_v2.InstructionsNode;
import com.peltadex.android.horizoncalllibrary.protocol_v2.NodeRequestData;
import com.peltadex.android.horizoncalllibrary.protocol_v2.SurfNodeRequestData;

import java.io.IOException;
import java.util.List;

public class SurfRequest extends NodeRequest {

    /**
     * A static lock, so every SurfRequest instance returns the same object from
     * getNoParallelRequestLock.
     */
    private static final Object surfRequestLock = new Object();
	private final CompressionLevel compressionLevel;
	private final boolean vlaEnabled;
    /**
     * Only setStatus assigns this field, so it stays null until a caller sets it.
     */
    private NodeStatus status;

    public SurfRequest(CompressionLevel compressionLevel, boolean vlaEnabled) {
    	// No number is dialed for surfing, so the dialed number is 0.
    	super(0, InstructionsNode.Surf, DataMessageSegmentType.Unknown.getProtocolValue());
        this.compressionLevel = compressionLevel;
        this.vlaEnabled = vlaEnabled;
    }

	@Override
	protected NodeStatus SendMessageData(TCPSocket tcpSocket, NodeRequestData nodeRequestData) throws IOException {
		
		return NodeStatus.OK;
	}
       
    @Override
    protected NodeRequestData CreateNodeRequest( byte[] challenge, long ext, boolean direct ) {
        // The generic data has two fixed slots: the compression level's numeric value, then "1" or
        // "0" for VLA. For example, VLA enabled with a level whose value is 2 gives ["2", "1"].
        String[] genericData = new String[2];
        genericData[0] = String.valueOf(compressionLevel.getValue());
        genericData[1] = String.valueOf(vlaEnabled ? "1" : "0");
    	SurfNodeRequestData nodeRequest = new SurfNodeRequestData(challenge, compressionLevel, vlaEnabled, genericData);
        return nodeRequest;
	}
    
    @Override
	protected void HandleNodeReply( final String message) 
	{
	}
	
	@Override
	@SuppressLint("UseSparseArrays")
	protected void HandleGenericData(final int genericDataSize, final List<String> genericData)
	{
		// The base handling runs first. The local check below only proceeds when the count is
		// positive and the first entry is non-empty.
		super.HandleGenericData(genericDataSize, genericData);
		if(genericDataSize > 0 && genericData.size() > 0 && genericData.get(0).length() > 0 ) {
		} 
	}
	
	@Override
	protected MinUnitsType GetMinUnitsType() {
		// Surf traffic is counted against TCP minimum units rather than SMS units.
		return MinUnitsType.Tcp;
	}

	public NodeStatus getStatus() {
		return status;
	}

	public void setStatus(NodeStatus status) {
		this.status = status;
	}

	public CompressionLevel getCompressionLevel() {
		return compressionLevel;
	}

	public boolean isVlaEnabled() {
		return vlaEnabled;
	}

	@Override
	public String toString() {
		return "SurfRequest [status=" + status + ", compressionLevel="
				+ compressionLevel + ", vlaEnabled=" + vlaEnabled + "]";
	}

	@Override
	public Object getNoParallelRequestLock() {
		return surfRequestLock;
	}
}
