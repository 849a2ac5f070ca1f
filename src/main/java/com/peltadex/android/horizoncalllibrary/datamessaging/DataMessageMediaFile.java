/*
 * An abstract message for media files. Its path lies under the public DCIM directory, and its type
 * byte is copied from the segment passed to the constructor, not fixed by the class.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import android.os.Environment;

import java.io.IOException;

/**
 * Represents media data messaging file message
 *
 */
public abstract class DataMessageMediaFile extends DataFileMessage {
    private final String MediaFilePath;
    private final byte type;

    public DataMessageMediaFile(String ext, DataMessageSegmentFile fileSegment) throws IOException {
        super(ext, fileSegment);
        // The DCIM directory is looked up once, when the object is built, and kept for all later
        // GetPath calls.
        MediaFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        // Taking the type from the segment lets subclasses report whichever media type that
        // segment holds.
        type = fileSegment.GetType();
    }

    @Override
    public String GetPath() {
        // Joins the DCIM directory and the inherited path field with a slash.
        return MediaFilePath + "/" + path;
    }

    @Override
    public byte GetType() {
        return type;
    }
}
