package com.peltadex.android.horizoncalllibrary.datamessaging;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.io.IOException;

/**
 * A data message that carries a file. Building it from a file segment writes the file, and the
 * written file name becomes the message path.
 */
public class DataFileMessage extends DataMessage
{
	private final byte fileType;

	/**
	 * Writes the segment's file and keeps its name as the path.
	 * @param destinationUserExt the user ext of the other party of the message
	 * @param fileSegment the segment holding the file bytes
	 * @throws IOException if the file cannot be written
	 */
	public DataFileMessage(String destinationUserExt, DataMessageSegmentFile fileSegment) throws IOException
	{
		super(destinationUserExt, fileSegment.GetType(), "", null);
		fileType = fileSegment.GetType();
		path = fileSegment.WriteFile(destinationUserExt);
	}

	public DataFileMessage(String userExt)
	{
		super(userExt, DataMessageSegmentType.Binary.getProtocolValue(), "", null);
		fileType = DataMessageSegmentType.Binary.getProtocolValue();
	}

	@Override
	public String GetPath()
	{
		return path;
	}

	@Override
	public byte GetType()
	{
		return fileType;
	}

	@Override
	public String toString()
	{
		DataMessageSegmentType segmentType = DataMessageSegmentType.valueOf(fileType);
		if (segmentType == DataMessageSegmentType.Jpeg || segmentType == DataMessageSegmentType.Png)
			return Convert.EncloseInSquareBrackets(AppStrings.TEXT_IMAGE);
		if (segmentType == DataMessageSegmentType.Mp4)
			return Convert.EncloseInSquareBrackets(AppStrings.TEXT_VIDEO);
		return Convert.EncloseInSquareBrackets(AppStrings.TEXT_FILE);
	}
}
