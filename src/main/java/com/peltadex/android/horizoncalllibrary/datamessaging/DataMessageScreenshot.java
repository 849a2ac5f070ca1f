package com.peltadex.android.horizoncalllibrary.datamessaging;

/**
 * Represents screenshot data messaging message
 *
 */
public class DataMessageScreenshot extends DataMessage  {
	protected DataMessageSegmentScreenshot screenshotSegment;

    /**
     * Constructs a data messaging screenshot message.
     * @param userExt the destination user ext of the message
     * @param screenshotSegment data messaging segment containing information about the given screenshot.
     */
    public DataMessageScreenshot(String userExt, DataMessageSegmentScreenshot screenshotSegment) {
		super(userExt);
		this.screenshotSegment = screenshotSegment;
	}

    /**
     * Returns the data messaging segment containing information about the given screenshot.
     * @return data messaging segment containing information about the given screenshot.
     */
    public DataMessageSegmentScreenshot getScreenshotSegmentSegment() {
		return screenshotSegment;
	}

	@Override
	public String toString() {
		return "" + screenshotSegment;
	}
	
	@Override
	public String GetPath() {
		return "" + screenshotSegment;
	}

    @Override
    public byte GetType() {
        return DataMessageSegmentType.Screenshot.getProtocolValue();
    }

}
