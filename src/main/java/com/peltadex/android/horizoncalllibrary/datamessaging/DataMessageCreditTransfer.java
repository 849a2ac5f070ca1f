/*
 * A message that carries an integer credit amount to a user ext. It has no file behind it, so it
 * has no path.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

/**
 * Represents credit transfer data messaging message and its relevant information
 *
 */
public class DataMessageCreditTransfer extends DataMessage {
	protected int transferAmount;
	
	public DataMessageCreditTransfer(String userExt, int transferAmount) {
		super(userExt);
		this.transferAmount = transferAmount;
	}

	@Override
	public String toString() {
		// Gives the amount as plain decimal text; for example, 250 becomes "250".
		return "" + transferAmount;
	}

	@Override
	public String GetPath() {
		// Callers that ask for a path must expect null from this message type.
		return null;
	}

    @Override
    public byte GetType() {
        return DataMessageSegmentType.CreditTransfer.getProtocolValue();
    }
}
