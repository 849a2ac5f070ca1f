/*
 * A message for binary-file segments. Its file path sits under the public Downloads directory, and
 * it always reports the Binary protocol type.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.io.IOException;

/**
 * Represents binary file data messaging file message
 *
 */
public class DataMessageBinaryFile extends DataFileMessage {
    public DataMessageBinaryFile(String destinationUserExt, DataMessageSegmentFile fileSegment) throws IOException {
		super(destinationUserExt, fileSegment);
	}
	
	public DataMessageBinaryFile(String userExt) {
		super(userExt);
	}

	@Override
	public String toString() {
		// Returns a fixed bracketed text label, not the file's name, so every binary file message
		// looks the same when shown as text.
		return Convert.EncloseInSquareBrackets(AppStrings.TEXT_FILE);
	}

    @Override
    public String GetPath() {
        // Adds the Downloads directory and a slash in front of whatever path the parent class
        // gives back.
        return DataMessageSegmentBinary.DownloadPath + "/" + super.GetPath();
    }

    @Override
    public byte GetType() {
        return DataMessageSegmentType.Binary.getProtocolValue();
    }
}
