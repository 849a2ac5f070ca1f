/*
 * Packs a group-admin sub-instruction, its string arguments and registration ids into a signed
 * Header_v2 under the Admin node instruction. The sub-instruction's bytes become generic entry 0
 * and each argument becomes a UTF-8 entry after it. The ids are packed as little-endian longs and
 * passed to the header as registration data. The built header bytes are kept in headerBytes for
 * GetHeader.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import com.peltadex.android.horizoncalllibrary.Session;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class GroupAdminNodeRequestData extends NodeRequestData {

	protected static final long NoDestExt = 0;
	protected static final int FileSize = 0;
	
	public GroupAdminNodeRequestData(byte[] salt, List<Long> regIds, GroupAdminSubInstruction instruction, 
			String [] genericData) {
		
		byte[] regData = GetRegistrationData(regIds);
		// One slot more than the arguments, since slot 0 holds the sub-instruction. Two arguments
		// give three entries. The later cast to byte wraps above 127 entries.
		int genericSize = genericData.length + 1;
		byte[][] genericDataBytes = new byte[genericSize][];
		
		// getBytes() uses the platform default charset, and the byte order setting has no effect
		// on array(), which returns the wrapped array unchanged.
		ByteBuffer inst = ByteBuffer.wrap(instruction.getInstruction().getBytes());
		inst.order(ByteOrder.LITTLE_ENDIAN);
		genericDataBytes[0] = inst.array();
		
		for (int i =0; i < genericData.length; i ++) {
			byte[] genericDataTemp = new byte[0];
			try {
				genericDataTemp = genericData[i].getBytes("UTF-8");
			} catch (UnsupportedEncodingException ex) {
				// On failure the entry stays an empty array, so the header writes only its zero
				// size for it.
				Session.logMessage("GroupAdminNodeRequestData", "Failed to get UTF-8 bytes", ex);
			}
			inst = ByteBuffer.wrap(genericDataTemp);
			inst.order(ByteOrder.LITTLE_ENDIAN);
			
			genericDataBytes[i+1] = inst.array();
		}
		
		
		Header_v2 header = new Header_v2(salt, InstructionsNode.Admin,
				NoDestExt, FileSize, (byte)genericSize,genericDataBytes,	 
				regData, false);

		headerBytes = header.getData();
	}
	
	
	
	public byte[] GetMessage() {
		return null;
	}
	
	protected byte[] GetRegistrationData(List<Long> regIds) {
		byte [] retVal;
		if ((regIds != null) && (regIds.size() > 0)) {
			// Allocates 8 bytes per id: three ids give 24 bytes. A null or empty list gives an
			// empty array, and the header then adds no registration data.
			ByteBuffer regData = ByteBuffer.allocate(regIds.size() * Long.SIZE / Byte.SIZE);
			regData.order(ByteOrder.LITTLE_ENDIAN);				
			for (int i = 0; i < regIds.size(); i++){				
				regData.putLong(regIds.get(i));	
			}
			retVal = regData.array();
		}
		else {
			retVal = new byte[0];
		}
		
		return retVal;

	}

	@Override
	public byte[] GetHeader() {
		return headerBytes;
	}

}
