package com.peltadex.android.horizoncalllibrary.datamessaging;

import com.peltadex.android.horizoncalllibrary.support.FileSystem;

import java.io.File;
import java.io.IOException;

/**
 * Progress media message: the sender's own ring-back tune. An .mp3 or .spx file is stored as
 * "<sender>_progress_media.mp3|spx" in the voicemail inbox, where the incoming call plays it.
 */
public class DataMessageProgressMedia extends DataMessage
{
	protected final DataMessageSegmentProgressMedia progressMediaSegment;

	/**
	 * @param userExt the user ext of the sender
	 * @param progressMediaSegment the decoded progress media segment
	 * @throws IOException if the file cannot be written
	 */
	public DataMessageProgressMedia(String userExt, DataMessageSegmentProgressMedia progressMediaSegment) throws IOException
	{
		super(userExt, DataMessageSegmentType.ProgressMedia.getProtocolValue(), "", null);
		this.progressMediaSegment = progressMediaSegment;

		String originalName = progressMediaSegment.getProgressMediaFileName();
		String extension = null;
		if (originalName.endsWith(".mp3"))
			extension = "mp3";
		else if (originalName.endsWith(".spx"))
			extension = "spx";

		if (extension != null && progressMediaSegment.getFileData().length > 0)
		{
			String dir = FileSystem.GetUserVoicemailInboxDir();
			String fileName = userExt + "_progress_media." + extension;
			// WriteBytesToFile appends, so a previous tune is removed first.
			new File(dir, fileName).delete();
			FileSystem.WriteBytesToFile(dir, fileName, progressMediaSegment.getFileData());
			path = fileName;
		}
	}

	/**
	 * @return the file name the sender gave the progress media.
	 */
	public String getProgressMediaFileName()
	{
		return progressMediaSegment.getProgressMediaFileName();
	}

	/**
	 * @return the decoded progress media segment.
	 */
	public DataMessageSegmentProgressMedia getProgressMediaSegment()
	{
		return progressMediaSegment;
	}
}
