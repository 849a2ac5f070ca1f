package com.peltadex.android.horizoncalllibrary.datamessaging;

/**
 * Represents link request data messaging message
 *
 */
public class DataMessageNewJoiner extends DataMessage  {
	protected DataMessageSegmentNewJoiner newJoinerSegment;
	protected long newJoinerUserExt;

    /**
     * Returns the data messaging segment containing information about the given link request.
     * @return data messaging segment containing information about the given link request.
     */
    public DataMessageSegmentNewJoiner getNewJoinerSegment() {
		return newJoinerSegment;
	}

    /**
     * Returns the user ext who the link request is from
     * @return the user ext who the link request is from
     */
    public long getNewJoinerUserExt() {
		return newJoinerUserExt;
	}

    /**
     * Constructs a data messaging link request message.
     * @param userExt the destination user ext of the message
     * @param newJoinerSegment data messaging segment containing information about the given link request.
     * @param newJoinerUserExt the user ext who the link request is from
     */
    public DataMessageNewJoiner(String userExt, DataMessageSegmentNewJoiner newJoinerSegment, long newJoinerUserExt) {
		super(userExt);
		this.newJoinerSegment = newJoinerSegment;
		this.newJoinerUserExt = newJoinerUserExt;
	}

	@Override
	public String toString() {
		return "" + newJoinerUserExt;
	}
	
	@Override
	public String GetPath() {
		return "" + newJoinerSegment;
	}

    @Override
    public byte GetType() {
        return DataMessageSegmentType.NewJoiner.getProtocolValue();
    }

}
