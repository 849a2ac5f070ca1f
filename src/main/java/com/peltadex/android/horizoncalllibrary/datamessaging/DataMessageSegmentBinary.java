package com.peltadex.android.horizoncalllibrary.datamessaging;

import android.os.Environment;

public class DataMessageSegmentBinary extends DataMessageSegmentFile {
    public static final String DownloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

    protected String fileName;
    protected String fileExtension;

    private DataMessageSegmentBinary(byte type, byte[] encodedBytes, String fileDir) {
        super(type, encodedBytes, fileDir);
    }

    /**
     * Builds a binary file segment with its file directory and file name.
     *
     * @param encodedBytes   The file's bytes.
     * @param destinationDir The file's directory.
     * @param voicemailName  The file's name including its extension.
     */
    public DataMessageSegmentBinary(byte[] encodedBytes, String destinationDir, String voicemailName) {
        this(DataMessageSegmentType.Binary.getProtocolValue(), encodedBytes, destinationDir);
        // Split at the last dot into name and extension
        String[] nameSplit = voicemailName.split("\\.(?=[^\\.]+$)");
        fileName = nameSplit[0];
        fileExtension = nameSplit.length > 1 ? nameSplit[1] : "";
    }

    public DataMessageSegmentBinary(byte[] encodedbytes, String voicemailName) {
        super(DataMessageSegmentType.Binary.getProtocolValue(), encodedbytes, DownloadPath);
        String[] nameSplit = voicemailName.split("\\.(?=[^\\.]+$)");
        fileName = nameSplit[0];
        fileExtension = nameSplit.length > 1 ? nameSplit[1] : "";
    }

    public String GetFilePath() {
        return DownloadPath + "/" + fileName + "." + fileExtension;
    }

    @Override
    protected String GenerateFileName(String destinationUserExt){
        return fileName + "." + fileExtension;
    }

    @Override
    protected String GetFileExtension(){
        return fileExtension;
    }

    @Override
    public String GetTypeString() {
        return "File";
    }
}
