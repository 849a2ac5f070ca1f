/*
 * Builds and parses the signed v2 request header. The building constructor sizes the message,
 * writes a MiniHeader_v2 carrying that size, and then writes the sender identity and location from
 * Preferences. Next come the destination, the optional generic entries and the registration data.
 * Last, it signs every byte except the trailing 20 and writes the signature there. The byte
 * constructor only reads back the identity fields that follow the mini header.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.protocol.LibSec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;

public class Header_v2 {

	private static final String logTag = Header_v2.class.getName();

	protected static final int RegistrationFlag = 0;

	private static final int SignatureSize = 20;
	protected static byte zeroBytes = (byte)0;
	/**
	 * A zero-by-zero array, paired with genericSize 0 by the shorter constructors, so no generic
	 * entries are written.
	 */
	protected static byte[][] emptyBytes = new byte[zeroBytes][zeroBytes];
	
	public MiniHeader_v2 miniHeader;
	public long userext;

	public String terminalString;
	public byte[] terminalId = new byte[10];
	public long billingId;
	private byte[] data;

	/**
	 * Reads 6 mini header bytes, then userext, a fixed 10-byte terminal id decoded with the
	 * default charset, and billingId.
	 */
	public Header_v2(byte[] packet) {
		ByteBuffer bb = ByteBuffer.wrap(packet);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		byte[] miniHeaderData = new byte[6];
		bb.get(miniHeaderData);
		miniHeader = new MiniHeader_v2(miniHeaderData);

		// convert the byte array to long
		userext = bb.getLong();
		bb.get(terminalId);
		terminalString = new String(terminalId);
		billingId = bb.getLong();
	}

	public Header_v2(byte[] salt, InstructionsNode instruction,
			long destUserext, int fileSize, byte genericSize,
			byte[][] genericData,  byte[] regData, boolean rerouted) {
		
		// A rerouted request ORs the ReroutedFlag bits into the instruction value that is written.
		int userInstruction = rerouted ?
		 instruction.getIntValue() | InstructionsNode.ReroutedFlag.getIntValue() :
		 instruction.getIntValue();

		 short[] genericDataSize = getGenericSizes(genericData, genericSize);

		 short dataSize = 0;
		int totalGenericSize = 0;

		for (int i = 0; i < genericDataSize.length; i++) {
			totalGenericSize += genericDataSize[i];
		}

		// 41 + 14 = 55 fixed body bytes, assuming a 10-byte terminal id: 4 instruction + 10
		// terminal + 8 + 8 + 4 + 4 + 2 + 2 + 8 + 4 + 1. The 20 signature bytes are added on top.
		// The sum is cast to short, so totals above 32767 wrap.
		dataSize = (short) (41 + SignatureSize + 14 + totalGenericSize);

		if (genericSize > 0) {
			// Each entry gets a 2-byte size prefix. Entries of 5, 0 and 7 bytes add 12 + 6 = 18.
			dataSize += 2 * genericDataSize.length;
		}
		dataSize += regData.length;

		miniHeader = new MiniHeader_v2(dataSize);

		// The buffer holds the 12 mini header bytes plus dataSize. The terminal id preference must
		// encode to exactly 10 bytes, or the writes below overrun or underfill it.
		setData(new byte[MiniHeader_v2.Length + dataSize]);
		ByteBuffer bb = ByteBuffer.wrap(getData());
		bb.order(ByteOrder.LITTLE_ENDIAN);

		long tempUserext = Preferences.getLong(Preference.UserExt);
		String tempTerminalId = Preferences.getString(Preference.TerminalID);
		long tempBillingId = Preferences.getLong(Preference.BillingID);

		terminalId = tempTerminalId.getBytes();
		billingId = tempBillingId;
		userext = tempUserext;
		float xCoord = Preferences.getFloat(Preference.GPSLatitude);
		float yCoord = Preferences.getFloat(Preference.GPSLongitude);

		short panelsFree = 1;
		short maxPanels = 1;

		bb.put(miniHeader.data);
		bb.putInt(userInstruction);
		bb.put(terminalId);
		bb.putLong(tempBillingId);
		bb.putLong(tempUserext);
		// The longitude float is written before the latitude float.
		bb.putFloat(yCoord);
		bb.putFloat(xCoord);
		bb.putShort(panelsFree);
		bb.putShort(maxPanels);
		bb.putLong(destUserext);
		bb.putInt(fileSize);
		bb.put(genericSize);
		DataMessageObfuscator dmo;
		if (genericSize > 0) {

			for (int i = 0; i < genericSize; i++) {
				bb.putShort(genericDataSize[i]);
				if (genericDataSize[i] > 0) {
					dmo = new DataMessageObfuscator();
					bb.put(dmo.obfuscateByteArray(genericData[i]));
				}
			}
		}
		if (regData.length > 0) {
			bb.put(regData);
		}

		// The signature covers every byte before the final 20, mini header included.
		byte[] sigHelper = new byte[MiniHeader_v2.Length + dataSize - SignatureSize];

		for (int i = 0; i < sigHelper.length; i++) {
			sigHelper[i] = getData()[i];
		}

		// If signing throws, only a log entry is made and the last 20 bytes stay zero.
		try {
			byte[] signature = GetSignature(salt, sigHelper);
			bb.put(signature);
		} catch (NoSuchAlgorithmException ex) {
			Session.logMessage(logTag, "No Algo?", ex);
		} catch (IOException ex) {
			Session.logMessage(logTag, "IO Error?", ex);
		}
	}

	public Header_v2(byte[] salt, InstructionsNode instruction,
			long destUserext, byte[] regData) {
		this(salt, instruction, destUserext, 0, zeroBytes, emptyBytes,
				regData, false);
	}

	public Header_v2(byte[] salt, InstructionsNode instruction,
			long destUserext, byte[] regData, boolean rerouted) {
		this(salt, instruction, destUserext, 0, zeroBytes, emptyBytes,
				regData, rerouted);
	}

	/**
	 * A null entry counts as size 0. genericSize must not exceed genericData.length.
	 */
	private short[] getGenericSizes(byte[][] genericData, int genericSize) {
		short[] genericDataSize = new short[genericSize];

		for (int i = 0; i < genericSize; i++) {
			genericDataSize[i] = (genericData[i] == null) ? 0
					: (short) genericData[i].length;
		}

		return genericDataSize;
	}


	/**
	 * Combines the three terminal pins and the user PIN from Preferences with the salt. The result
	 * must be 20 bytes to fill the reserved space exactly.
	 */
	protected byte[] GetSignature(byte[] salt, byte[] sigHelper)
			throws NoSuchAlgorithmException, IOException {
		long pin1 = Preferences.getLong(Preference.TerminalPin1);
		long pin2 = Preferences.getLong(Preference.TerminalPin2);
		long pin3 = Preferences.getLong(Preference.TerminalPin3);
		long userpin = Preferences.getLong(Preference.UserPIN);

		byte[] sig = LibSec.CreateSignature_v2(sigHelper, salt, pin1,
				pin2, pin3, userpin);
		return sig;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

}
