/*
 * Maps each kind of data-message segment to the single byte that identifies it in the protocol,
 * and back again. A static table is filled once from values(). valueOf(byte) looks a received byte
 * up in that table and falls back to Unknown for any byte not listed, while getProtocolValue gives
 * the byte to send.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

public enum DataMessageSegmentType {
	Text((byte) 0),
    VoiceMail((byte) 1),
	Sms((byte) 2), 
	Jpeg((byte) 3), 
	Png((byte) 4), 
	Mp4((byte) 5), 
	From((byte) 6), 
	Duration((byte) 7), 
	FileName((byte) 8), 
	Binary((byte) 9), 
	CreditRefresh((byte) 0xa), 
	CreditUpdate((byte) 0xb),
	CreditTransfer((byte) 0xc), 
	Style((byte) 0xd),
	GroupManagement((byte) 0xe), 
	ByteFlag_1((byte) 0xf), 
	RequestAck((byte) 0x10), 
	Receipt((byte) 0x11), 
	CarbonCopy((byte) 0x12), 
	GpsCoords((byte) 0x13),
	Advert((byte) 0x14),
	GroupDetails((byte) 0x15),
	MetaData((byte) 0x16),
	TypingOrSeen((byte) 0x17),
	RecallMessage((byte) 0x18),
	EmailTo((byte) 0x19),
	EmailSubject((byte) 0x1a),
	EmailFrom((byte) 0x1b),
	MetaDataRequest((byte) 0x1c),
	CallerId((byte) 0x1d),
	VoiceMailGreeting((byte) 0x1e),
	ProgressMedia((byte) 0x1f),
	Mp3((byte) 0x20),
	NewJoiner((byte) 0x21),
	GenericDataUpdate((byte) 0x22),
	Sticker((byte) 0x23),
	Screenshot((byte) 0x24),
    /**
     * Unknown is what valueOf returns for any byte without a matching constant, so callers never
     * get null from the byte lookup.
     */
    Unknown((byte)0x7f);
    
    private final byte protocolValue;
	
    /**
     * The static block runs after every enum constant has been constructed, so each one is in the
     * table before valueOf can be called. Two constants with the same byte would overwrite each
     * other here, so each byte must stay unique.
     */
    @SuppressLint("UseSparseArrays")
	private final static Map<Byte, DataMessageSegmentType> byteToTypeMap = new HashMap<Byte, DataMessageSegmentType>();
    static {
        for (DataMessageSegmentType type : DataMessageSegmentType.values()) {
            byteToTypeMap.put(type.getProtocolValue(), type);
        }
    }
   
    /**
     * Overloads the generated valueOf(String). For example, valueOf((byte) 0x13) returns
     * GpsCoords, and valueOf((byte) 0x25) matches nothing and returns Unknown.
     */
    public static DataMessageSegmentType valueOf(byte protocolValue) {
        DataMessageSegmentType type = byteToTypeMap.get(protocolValue);
        if (type == null)
            type = DataMessageSegmentType.Unknown;
        return type;
    }

    private DataMessageSegmentType(byte typeId){
        this.protocolValue = typeId;
    }

    public byte getProtocolValue() {
        return protocolValue;
    }
}
