package com.peltadex.android.horizoncalllibrary.datamessaging;

import com.peltadex.android.horizoncalllibrary.support.FileSystem;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Sponsored advert message. Payload of the Advert segment (little-endian): int64 advertId,
 * int32 credit (hundredths), int32 duration (seconds), u8 length + ASCII expiry
 * "yyyy-MM-dd HH-mm-ss" (UTC), int32 length + banner image, int32 length + large image, then the
 * UTF-8 advert text. Both images are written to the user's images folder.
 */
public class DataMessageAdvert extends DataMessage
{
	protected long advertId;
	protected int credit;
	protected int duration;
	protected String expirationDate;
	protected String imageFilePath;
	protected String largeImageFilePath;

	/**
	 * @param userExt the user ext of the sponsor
	 * @param advertBytes the payload of the Advert segment
	 * @throws IOException if an image cannot be written
	 */
	public DataMessageAdvert(String userExt, byte[] advertBytes) throws IOException
	{
		super(userExt, DataMessageSegmentType.Advert.getProtocolValue(), ReadText(advertBytes), null);
		ByteBuffer wrapped = ByteBuffer.wrap(advertBytes);
		wrapped.order(ByteOrder.LITTLE_ENDIAN);
		advertId = wrapped.getLong();
		credit = wrapped.getInt();
		duration = wrapped.getInt();
		byte[] expiry = new byte[wrapped.get() & 0xFF];
		wrapped.get(expiry);
		expirationDate = new String(expiry, StandardCharsets.US_ASCII);
		imageFilePath = WriteImage(wrapped, "advert_" + advertId + "_banner.img");
		largeImageFilePath = WriteImage(wrapped, "advert_" + advertId + "_large.img");
		path = imageFilePath;
	}

	/**
	 * The advert text is what follows the fixed part and the two images.
	 */
	private static String ReadText(byte[] advertBytes)
	{
		ByteBuffer wrapped = ByteBuffer.wrap(advertBytes);
		wrapped.order(ByteOrder.LITTLE_ENDIAN);
		wrapped.position(16);
		wrapped.position(wrapped.position() + 1 + (wrapped.get() & 0xFF));
		wrapped.position(wrapped.position() + 4 + wrapped.getInt());
		wrapped.position(wrapped.position() + 4 + wrapped.getInt());
		byte[] text = new byte[wrapped.remaining()];
		wrapped.get(text);
		return new String(text, StandardCharsets.UTF_8);
	}

	private static String WriteImage(ByteBuffer wrapped, String fileName) throws IOException
	{
		byte[] image = new byte[wrapped.getInt()];
		wrapped.get(image);
		if (image.length == 0)
			return "";
		String dir = FileSystem.GetUserImagesDir();
		// WriteBytesToFile appends, so an earlier copy of the same advert is removed first.
		new File(dir, fileName).delete();
		FileSystem.WriteBytesToFile(dir, fileName, image);
		return dir + fileName;
	}

	public long GetID()
	{
		return advertId;
	}

	/**
	 * @return the credit the advert gives, in hundredths.
	 */
	public int GetCredit()
	{
		return credit;
	}

	/**
	 * @return the advert duration in seconds.
	 */
	public int GetDuration()
	{
		return duration;
	}

	/**
	 * @return the expiry as "yyyy-MM-dd HH-mm-ss" (UTC).
	 */
	public String GetExpirationDate()
	{
		return expirationDate;
	}

	/**
	 * @return the full path of the banner image, "" if none was sent.
	 */
	public String GetImageFilePath()
	{
		return imageFilePath;
	}

	/**
	 * @return the full path of the large image, "" if none was sent.
	 */
	public String GetLargeImageFilePath()
	{
		return largeImageFilePath;
	}
}
