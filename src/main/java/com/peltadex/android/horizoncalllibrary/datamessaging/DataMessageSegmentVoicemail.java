/*
 * A voicemail segment that saves its audio as a ".spx" file. The file name joins a timestamp, the
 * other party's extension and the local user's extension, with the recording length added when one
 * is given. The constructor hands the VoiceMail type byte to the file-segment base, and WriteFile
 * names the file and writes the inherited fileData into the inherited fileDir.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;

import java.io.IOException;
import java.util.Calendar;

public class DataMessageSegmentVoicemail extends DataMessageSegmentFile 
{		
	protected static final String FileExtension = ".spx";

	public DataMessageSegmentVoicemail(byte []bytes, String filePath)
	{
		super(DataMessageSegmentType.VoiceMail.getProtocolValue(), bytes, filePath);		
	}

	/**
	 * Returns only the generated name, not the full path. An IOException from the write reaches
	 * the caller.
	 */
	public String WriteFile(String destinationUserext, int duration) throws IOException
	{
		String fileName =  GenerateFileName(destinationUserext, duration);
		FileSystem.WriteBytesToFile(this.fileDir, fileName, fileData);
		return fileName;
	}
	
	@Override
	protected String GenerateFileName(String destinationUserext)
	{
		Calendar calendar = Calendar.getInstance();
		String date = GetTimeStamp(calendar);
		String fileName = date+ "_" + destinationUserext + "_" + ServerHub.userInfo.GetUserExt() + GetFileExtension();
		return fileName;
	}
	
	/**
	 * For timestamp T, destination "201", own extension "105" and duration 12, the result is
	 * "T_201_105_12.spx". ServerHub.userInfo must already be set.
	 */
	public String GenerateFileName(String destinationUserext, int duration)
	{
		Calendar calendar = Calendar.getInstance();
		String date = GetTimeStamp(calendar);
		String fileName = date+ "_" + destinationUserext + "_" + ServerHub.userInfo.GetUserExt() + "_" + duration + GetFileExtension();
		return fileName;
	}

	@Override
	public String GetFileExtension() {
		return FileExtension;
	}
	
	@Override
	public String GetTypeString()
	{
		return "Voice";
	}
	
}
