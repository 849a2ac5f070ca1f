/*
 * Maps single-byte protocol status codes from node replies to named statuses. Each status can be
 * flagged as an error and tied to an Android string resource for a user-facing message.
 * nodeStatusFromProtocolValue scans the constants in declaration order and returns the first
 * match, or Unknown if none matches.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.R;

public enum NodeStatus {
	/**
	 * Some codes are shared: 0x03 is both ReservedLine and WrongPin, and 0x04 is both Reserved and
	 * Busy, so a lookup by byte returns the earlier constant, ReservedLine or Reserved.
	 */
	VlaMode((byte)0x00)
	, OK((byte)200)
	, OK_ExtraCost((byte)201)
	, Rereoute((byte)0x01)
	, ReservedPhone((byte)0x02)
	, ReservedLine((byte)0x03)
	, WrongPin((byte)0x03, true, R.string.Error_Wrong_PIN)
	, Reserved((byte)0x04)
	, Busy((byte)0x04, true, R.string.Error_Busy)
	, NotReserved((byte)0x05)
	, Cancel((byte)0x06, false, R.string.Error_Cancel)
	, No((byte)0x07)
	, Ack((byte)0x08)
	, RetryLater((byte)0x09)
	, AckSeen((byte)0x0A)
	, AckTyping((byte)0x0B)
	, CloseSocket((byte)0x0C)
	, KeepOpen((byte)0x0D)
	, ReserveBusy((byte)0x0E, false, R.string.Error_Busy)
	, OutOfCredit((byte)0x17, true, R.string.Error_Out_Of_Credit)
	, Error((byte)255, true, R.string.Error_Cannot_Connect)
	, InvalidSignature((byte)254, true, R.string.Error_Cannot_Connect)
	, WrongVersion((byte)253, true, R.string.Error_Wrong_Version)
	, UnknownInstruction((byte)252, true, R.string.Error_Wrong_Request)
	, InvalidHeader((byte)251,true, R.string.Error_Server_Error)
	, GenericDataTooBig((byte)250, true, R.string.Error_Server_Error)
	, DatabaseError((byte)249, true, R.string.Error_Server_Error)
	, NoRoute((byte)248, true)
	, None((byte)247, true)
	, SocketError((byte)246, true, R.string.Error_Network_Error)
	, NoCredit((byte)245, true, R.string.Error_Out_Of_Credit)
	, Unknown((byte)244, true)
	, NotConnected((byte)243, true, R.string.Error_No_Connection)
	, NotFound((byte)242, true, R.string.Error_Not_Found)
	, IpOutOfRange((byte)241, true, R.string.Error_Wrong_IP)
	, NoBillingId((byte)240, true, R.string.Error_Wrong_Billing_Id)
	, InvalidBillingId((byte)239, true, R.string.Error_Invalid_Billing_Id)
	, NotAvailable((byte)238, true, R.string.Error_Not_Available)
	, NoAnswer((byte)237, true, R.string.Error_No_Answer)
	, InsufficientCreditExpired((byte)232, true, R.string.Error_Credit_Expired)
	, AccountInUse((byte)230, true, R.string.Error_Account_In_Use);
	private final byte protocolValue;
	/**
	 * Both stay false and 0 unless a longer constructor sets them; a resource id of 0 means no
	 * message is available.
	 */
	private boolean isError;
	private int androidStringReference;
	private NodeStatus(final byte status) {
		this.protocolValue = status;
		}
	private NodeStatus(final byte status, boolean isError) {
		this(status);
		this.isError = isError;
		}
	private NodeStatus(final byte status, boolean isError, int androidStringReference) {
		this(status, isError);
		this.androidStringReference = androidStringReference;
	}
	
	public byte getProtocolValue() {
		return protocolValue;
	}
	public String getCallActivityErrorMessage (Activity  activity) {
		// Returns an empty string when there is no resource id or no activity, so callers can show
		// the result without a null check.
		return androidStringReference == 0 || activity == null ? "" : activity.getString(androidStringReference);
	}
	/**
	 * Values above 127, such as 200, are compared as signed bytes on both sides, so (byte)200 read
	 * from the wire still matches OK.
	 */
	public static NodeStatus nodeStatusFromProtocolValue(byte protocolValue) {
		final NodeStatus [] nodeStatuses = NodeStatus.values();
		for(int i = 0; i < nodeStatuses.length; i ++) {
			if(nodeStatuses[i].getProtocolValue() == protocolValue)
				return nodeStatuses[i];
		}
		return Unknown;
	}
	public boolean isError() {
		return isError;
	}
}
