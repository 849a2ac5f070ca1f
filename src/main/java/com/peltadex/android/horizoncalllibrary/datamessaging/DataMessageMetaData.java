package com.peltadex.android.horizoncalllibrary.datamessaging;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;

import java.io.File;
import java.io.IOException;

/**
 * Meta data message: a conversation's friendly name and profile picture. A picture in the segment
 * is stored as "<userExt>_profile_picture.jpg|png" in the user's images folder, where
 * Session.LoadProfilePhoto looks for it.
 */
public class DataMessageMetaData extends DataMessage
{
	protected final DataMessageSegmentMetaData metaDataSegment;

	/**
	 * @param userExt the user ext of the sender
	 * @param metaDataSegment the decoded meta data segment
	 * @throws IOException if the picture cannot be written
	 */
	public DataMessageMetaData(String userExt, DataMessageSegmentMetaData metaDataSegment) throws IOException
	{
		super(userExt, DataMessageSegmentType.MetaData.getProtocolValue(), "", null);
		this.metaDataSegment = metaDataSegment;

		byte pictureType = metaDataSegment.getPictureType();
		byte[] picture = metaDataSegment.getPicture();
		String pictureName = null;
		if (pictureType == DataMessageSegmentType.Jpeg.getProtocolValue())
			pictureName = metaDataSegment.getUserExt() + "_" + Session.PROFILE_PICTURE_JPG;
		else if (pictureType == DataMessageSegmentType.Png.getProtocolValue())
			pictureName = metaDataSegment.getUserExt() + "_" + Session.PROFILE_PICTURE_PNG;

		if (pictureName != null && picture.length > 0)
		{
			String dir = FileSystem.GetUserImagesDir();
			// Only one picture per conversation: drop both forms, as WriteBytesToFile appends.
			new File(dir, metaDataSegment.getUserExt() + "_" + Session.PROFILE_PICTURE_JPG).delete();
			new File(dir, metaDataSegment.getUserExt() + "_" + Session.PROFILE_PICTURE_PNG).delete();
			FileSystem.WriteBytesToFile(dir, pictureName, picture);
			path = pictureName;
		}
	}

	/**
	 * @return the decoded meta data segment.
	 */
	public DataMessageSegmentMetaData getMetaDataSegment()
	{
		return metaDataSegment;
	}
}
