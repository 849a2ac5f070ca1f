/*
 * An abstract segment that holds a file's bytes and its target directory. HandleBytes copies the
 * payload into fileData. WriteFile asks the subclass for a name, writes the bytes into fileDir
 * under that name and records it in fileName. ReadFile later reads fileDir/fileName back into
 * memory, so it relies on fileName being set first by WriteFile or by a subclass. Subclasses
 * decide the file name and extension.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Represents a data messaging file message segment.
 *
 */
public abstract class DataMessageSegmentFile extends DataMessageSegment {
    public static final String CAMERA_FILE_NAME = "HOR";

    // Timestamp for naming files.
    protected static final String timeStampFormat = "yyyy-MM-dd HH-mm-ss-SSS";

    protected String fileDir;
    protected String fileName;
    protected byte[] fileData;

    private static final String LogTag = DataMessageSegmentFile.class.getName();

    protected DataMessageSegmentFile(byte type, byte[] encodedBytes, String destinationDir) {
        super(type, encodedBytes);
        fileDir = destinationDir;
    }
    @Override
    protected final void HandleBytes(byte[] encodedBytes) {
        // Cloning keeps the stored data separate from the caller's array, so later changes to that
        // array do not reach fileData.
        fileData = encodedBytes.clone();
    }

    @Override
    public String toString() {
        return fileDir;
    }

    public byte[] ReadFile(String destinationUserExt) {
        FileInputStream voicemailFile;
        byte[] voicemailBytes;
        try {
            File voicemail = new File(fileDir + "/" + fileName);
            // The buffer is sized from the file's length on disk, taken before the stream is
            // opened.
            voicemailBytes = new byte[(int) voicemail.length()];
            voicemailFile = new FileInputStream(voicemail);
        } catch (FileNotFoundException e) {
            Session.logMessage(LogTag, "Voicemail File Not Found", e);
            return null;
        }
        try {
            int offset = 0;
            int count;
            // The loop is needed because a single read may return fewer bytes than asked for. It
            // stops when the buffer is full or when read returns zero or less; in that case the
            // unread tail of the buffer stays zero.
            while (offset < voicemailBytes.length
                    && (count = voicemailFile.read(voicemailBytes, offset, voicemailBytes.length - offset)) > 0) {
                offset += count;
            }
        } catch (IOException e) {
            Session.logMessage(LogTag, "Voicemail Write Error", e);
            // After a read failure the method still goes on to close the stream, but it returns
            // null.
            voicemailBytes = null;
        }

        try {
            voicemailFile.close();
        } catch (IOException e) {
            Session.logMessage(LogTag, "Voicemail Stream Closing Error", e);
            // A failure while closing also turns the result into null, so callers get either a
            // full buffer or null.
            voicemailBytes = null;
        }

        return voicemailBytes;
    }


    /**
     * Writes the file and returns the filename to be used as the message identifying information.
     *
     * @param destinationUserExt The user extension the file is destined for.
     * @return The filename of the written file.
     * @throws IOException Thrown if there is an error writing the file.
     */
    public String WriteFile(String destinationUserExt) throws IOException {
        // fileName is stored before the write, so ReadFile can find the file afterwards under the
        // same name.
        fileName = GenerateFileName(destinationUserExt);
        FileSystem.WriteBytesToFile(fileDir + "/", fileName, fileData);
        return fileName;
    }

    protected String GetTimeStamp(Calendar callCompleted) {
        SimpleDateFormat formatter = new SimpleDateFormat(timeStampFormat, Locale.getDefault());
        // Timestamps are always formatted in UTC, whatever the device's time zone. The pattern
        // gives millisecond precision and uses hyphens in place of colons.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timeStamp = formatter.format(callCompleted.getTime());
        return timeStamp;
    }

    /**
     * The subclass chooses the name and may ignore the destination ext.
     */
    protected abstract String GenerateFileName(String destinationUserExt);

    protected abstract String GetFileExtension();
}
