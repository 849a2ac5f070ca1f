/*
 * Stores the app's files: sticker images under per-user private directories, per-user voicemail
 * and image directory paths, exported conversations, and timestamped log files on external
 * storage. A sticker is saved in three steps: CreateFile makes sure the directory and file exist,
 * WriteBytesToExitingFile appends the image bytes, and the Sticker records itself through
 * WriteStickerToDb. Each per-user path ends in the current UserExt preference, so paths built
 * before and after that preference changes point to different folders. The log writers append to
 * files under LogFileDir, act only while external storage is mounted read-write, and catch their
 * own write failures instead of passing them to the caller.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.stickers.Sticker;
import com.peltadex.android.horizoncalllibrary.stickers.StickerNumbering;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

public class FileSystem{

    /**
     * File name inside LogFileDir that LogRegTraceToSDCard appends to.
     */
    public static final String RegTraceFile = "RegTrace.txt";
    private static final String logTag = FileSystem.class.getName();
    /**
     * The path has no leading slash, so java.io.File resolves it against the process working
     * directory, not the filesystem root.
     */
    public static final String ConversationsDir = "sdcard/" + Session.AppName + "/Conversations/";
    public static final String LogFileDir = "sdcard/" + Session.AppName + "/Logs/";
    public static final String LogFile = Session.AppName + ".txt";

    public static final String VoicemailExtension = ".spx";
    
    /**
     * Every member is static, so the private constructor stops the class from being instantiated.
     */
    private FileSystem(){
    }
    
    /**
     * Seed for StickerNumbering.GetNextStickerID; the first default sticker gets the ID that
     * follows it, not this value.
     */
    protected static final String DefaultStickerFilename = "000";

    protected static final String DefaultStickerDir = "a00001";
    
    protected static final int DefaultStickerSets = 1;
    /**
     * Bounds the inner loop in GetDefaultStickers, which indexes StickerText by the loop counter,
     * so this must not exceed StickerText's 18 entries.
     */
    protected static final int DefaultStickersPerSet = 18;
    /**
     * Captions in sticker order: entry i is paired with the i-th ID generated in
     * GetDefaultStickers.
     */
    protected static final String[] StickerText = {
        AppStrings.Text_Default_Sticker_1, 
        AppStrings.Text_Default_Sticker_2, 
        AppStrings.Text_Default_Sticker_3, 
        AppStrings.Text_Default_Sticker_4, 
        AppStrings.Text_Default_Sticker_5, 
        AppStrings.Text_Default_Sticker_6, 
        AppStrings.Text_Default_Sticker_7, 
        AppStrings.Text_Default_Sticker_8, 
        AppStrings.Text_Default_Sticker_9, 
        AppStrings.Text_Default_Sticker_10, 
        AppStrings.Text_Default_Sticker_11, 
        AppStrings.Text_Default_Sticker_12, 
        AppStrings.Text_Default_Sticker_13, 
        AppStrings.Text_Default_Sticker_14, 
        AppStrings.Text_Default_Sticker_15, 
        AppStrings.Text_Default_Sticker_16, 
        AppStrings.Text_Default_Sticker_17, 
        AppStrings.Text_Default_Sticker_18, 
    };
    

    /**
     * Copies one bundled drawable into the sticker file store and records it in the database. A
     * failed file write is logged and the database write is skipped for that sticker, so the
     * caller goes on with the next one. A JSONException from the database write still reaches the
     * caller.
     */
    public static void SaveDefaultSticker(Context context, String stickerSetID, String stickerID, String setDir, String stickerText, SQLiteDatabase db) throws JSONException {
        // locate the bytes
        Sticker sticker = new Sticker(stickerSetID, stickerID, "png", stickerText);

        String fullStickerDir = setDir + stickerID;           
        fullStickerDir = fullStickerDir.toLowerCase();
        // The drawable's resource name is setDir plus stickerID, lowercased; for setDir "a00001"
        // and ID "fff" the lookup is the drawable "a00001fff" in Session.PackageName, which must
        // exist.
        int rid = context.getResources().getIdentifier(fullStickerDir, "drawable", Session.PackageName);
        Drawable drawable = context.getResources().getDrawable(rid);
        try {
            // setup this sticker
            byte[] byteArray = Convert.DrawableToByteArray(drawable, Bitmap.CompressFormat.PNG);
            // CreateFile makes the set directory and an empty file before the append-mode write;
            // its boolean result is not checked here.
            CreateFile(GetStickerSetDir(setDir), stickerID);
            WriteBytesToExitingFile(GetStickerSetDir(setDir), stickerID, byteArray, byteArray.length);

            // with the byte count, we can write it to the db
            sticker.WriteStickerToDb(db);
        } catch (IOException ex) {
            Session.logMessage(logTag, "Write Stickers", ex);
        }
        
    }
    
    /**
     * Like SaveDefaultSticker, but the bytes come from the Sticker itself, the set ID is used
     * directly as the directory name, and null is passed as the database.
     */
    public static void SaveSticker(Context context, Sticker sticker, String stickerSetID, String stickerID) throws JSONException {
        try {
            CreateFile(GetStickerSetDir(stickerSetID), stickerID);
            // Writes only the first GetImageByteCount bytes of the image array.
            WriteBytesToExitingFile(GetStickerSetDir(stickerSetID), stickerID, sticker.GetImageBytes(), sticker.GetImageByteCount());
            sticker.WriteStickerToDb(null);
        } catch (IOException ex) {
            Session.logMessage(logTag, "Write Stickers", ex);
        }

    }

    /**
     * Registers each default set as downloaded, then writes its numbered stickers and one trailing
     * "fff" sticker. With DefaultStickerSets at 1, only set "a00001" is processed.
     */
    public static void GetDefaultStickers(Context context, SQLiteDatabase db) throws JSONException {
        String stickerSetID = DefaultStickerDir;
        String stickerSetPath;
        for (int setNum = 1; setNum <= DefaultStickerSets; setNum++) {
            
            // setup the dir name and register it in memory
            Session.AddOrUpdateStickerSet(stickerSetID, "", db);
            
            // now make sure we set the that set to true
            Session.SetStickerSetDownloaded(stickerSetID, true, db);
            
            // now keep track of the dir name
            stickerSetPath = stickerSetID;
 
            // now setup each sticker
            String stickerID = DefaultStickerFilename;
            for (int stickerNum = 0; stickerNum < DefaultStickersPerSet; stickerNum++) {
                // The ID is advanced before it is used, so the seed value itself never becomes a
                // file.
                stickerID = StickerNumbering.GetNextStickerID(stickerID);
                SaveDefaultSticker(context, stickerSetID, stickerID, stickerSetPath, StickerText[stickerNum], db);
            }
            
            // now do the alpha sticker for this set
            SaveDefaultSticker(context, stickerSetID, "fff", stickerSetPath, "", db);          
            
            //get the next set ID
            stickerSetID = StickerNumbering.GetNextSetID(stickerSetID);
                
        }
    }
    
    /**
     * Despite the name, this returns a file path: the set directory followed by the sticker name.
     */
    public static String GetStickerDir(String stickerSet, String stickerName){
        String fullPath = GetStickerSetDir(stickerSet) + stickerName;
        return fullPath;
    }
    
    /**
     * Result always ends in "/", so callers append a file name directly; for UserExt 1234 and set
     * "a00001" this is "<stickers dir>/1234/a00001/".
     */
    public static String GetStickerSetDir(String stickerSet){
        String setDir = GetUserRootStickerDir() + stickerSet + "/";
        return setDir;
    }    
    
    public static String GetUserRootStickerDir(){
        // Context.getDir creates the private "stickers" directory if it is missing (mode 0 is
        // MODE_PRIVATE), but the UserExt subfolder is not created here.
        return Session.getContext().getDir("stickers", 0).getPath() +  "/" + Preferences.getLong(Preference.UserExt) + "/";
    }
    
    public static String GetUserVoicemailInboxDir(){
        return Session.getContext().getDir("inbox", 0).getPath() +  "/" + Preferences.getLong(Preference.UserExt) + "/";
    }

    public static String GetUserVoicemailOutboxDir(){
        return Session.getContext().getDir("outbox", 0).getPath() +  "/" + Preferences.getLong(Preference.UserExt) + "/";
    }
    
    public static String GetUserImagesDir(){
        return Session.getContext().getDir("images", 0).getPath() +  "/" + Preferences.getLong(Preference.UserExt) + "/";
    }
    
    /**
     * Builds "<day-month-year hour-minute-second>_<own UserExt>_<receiverExtension>.spx" in the
     * default locale. The time part uses hyphens instead of colons, and two calls in the same
     * second for the same receiver produce the same name.
     */
    public static String GenerateVoicemailFilename(String receiverExtension){
        SimpleDateFormat sd1 = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss", Locale.getDefault());
        Date T = new Date();
        String dateTimeStr = sd1.format(T);
        
        String filename = dateTimeStr + "_" + Preferences.getLong(Preference.UserExt) +
            "_" + receiverExtension + VoicemailExtension;
        return filename;
    }
    
    /**
     * Only MEDIA_MOUNTED yields true; read-only media and every other state (unmounted, removed,
     * shared, ...) yield false.
     */
    public static boolean IsSDCardAvailable(){
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = false ;
        } else if (Environment.MEDIA_MOUNTED.equals(state)){
            // We can read and write the media
            mExternalStorageAvailable = true;
        } 
        return mExternalStorageAvailable;
    }

    public static void WriteConversationToFile(String ConversationFileName, String[] ConversationList){
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
        
            // mkdirs creates the directory chain; createNewFile below runs only if the directory
            // still does not exist afterwards, and its IOException is ignored.
            File appFile = new File(ConversationsDir);
            appFile.mkdirs();

            if (!appFile.exists()) {
                try {
                    appFile.createNewFile();
                }catch (IOException e) {
                    
                }
            }
            
            File theNote = new File(ConversationsDir + ConversationFileName);
            PrintWriter out = null;

            try {
                // FileWriter without the append flag truncates any existing file of the same name,
                // so each call replaces the previous export.
                out = new PrintWriter(new FileWriter(theNote));
                
                // Each array element becomes one line ending in the platform line separator.
                for(String line:ConversationList){
                    out.println(line);
                }
            } 
            catch (IOException e) {
                // A write failure is only printed; the method returns normally and the file may be
                // partial.
                e.printStackTrace();
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }    
        
    }
    

    /**
     * Returns false without touching the filesystem when storage is not mounted read-write;
     * otherwise returns WriteBytesToFile's result.
     */
    public static boolean WriteBytesToSDCard(String filePathName, String fileName, byte[] bytes) throws IOException{
        if (IsSDCardAvailable()){
            return WriteBytesToFile(filePathName, fileName, bytes);
        }
        
        return false;
        
    }
    
    /**
     * Creates the directory chain, then appends the bytes to filePathName + fileName, creating the
     * file if needed. The directory argument must end with a separator because the two parts are
     * concatenated directly. Returns true on success; an IOException is logged and then rethrown.
     */
    public static boolean WriteBytesToFile(String filePathName, String fileName, byte[] bytes) throws IOException{
        
        try {
            Session.logMessage("Writing File",filePathName + fileName);
            
            // first create the directory
            File appFile = new File(filePathName);
            appFile.mkdirs();
                                    
            // Append mode: bytes from an earlier call stay ahead of the new ones.
            FileOutputStream fos = new FileOutputStream(filePathName + fileName, true);
            try {
                fos.write(bytes);
            } finally {
                fos.close();
            }
            
            return true;
        }
        catch (IOException ex) {
            Session.logMessage("WriteBytesToFile", "Exception writing file", ex);
            throw ex;
        } 
        
    }

    /**
     * Returns an open stream when the file exists and null when it does not, so callers must check
     * for null and close the stream themselves.
     */
    public static InputStream GetInputFileStream(String filePathName, String fileName) throws IOException{
        
        try {
                    
            // first validate the file
            File appFile = new File(filePathName + fileName);
            InputStream is = null;
            
            if (appFile.exists()) {
                Session.logMessage("Reading File",filePathName + fileName);
                
                is = new FileInputStream(filePathName + fileName);    
            }
            else {
                // file does not exist
                Session.logMessage(logTag, "File" + filePathName + fileName + " does not exist");
            }
            
            return is;
        }
        catch (IOException ex) {
            Session.logMessage("ReadBytesFromFile", "Exception writing file", ex);
            throw ex;
        } 
        
    }

    /**
     * Returns true when the file exists afterwards, whether it was just created or already there.
     * Returns false when the directory can neither be found nor created, or when createNewFile
     * reports failure.
     */
    public static boolean CreateFile(String sDir, String fileName) throws IOException{
        
        boolean rc = false;
        
        // first validate the directory 
        File appFile = new File(sDir);
        // Short-circuit: mkdirs is attempted only when the directory is absent.
        if (appFile.exists() || appFile.mkdirs()) {        
            appFile = new File(sDir + fileName);
            // An existing file is left as is, contents and modification time included.
            if(appFile.exists()) {
                rc = true;
            } else {
	            if (appFile.createNewFile()){
                
	                Calendar cal = Calendar.getInstance();
	                // Sets the new file's modification time to the current moment.
	                appFile.setLastModified(cal.getTimeInMillis());
            
	                rc = true;
	            }
            }
        }

        return rc;
    }   
    
    // pre-req is that the file already exists
    public static void WriteBytesToExitingFile(String filePathName, String fileName, byte[] bytes, int size) throws IOException{
            // Opens in append mode and writes bytes[0..size); size must be between 0 and
            // bytes.length or FileOutputStream.write throws IndexOutOfBoundsException.
            FileOutputStream fos = new FileOutputStream(filePathName + fileName, true);
            try {
                fos.write(bytes, 0, size);
            } finally {
                fos.close();
            }
            
     }
    
    /**
     * Returns File.renameTo's result: false on failure, with no exception and no detail about the
     * cause.
     */
    public static boolean RenameFile(String oldFileName, String newFileName){
        
        File oldFile = new File(oldFileName);
        File newFile = new File(newFileName);
        
        return oldFile.renameTo(newFile);
    }
    
    /**
     * Appends one line, "<yyyy-MM-dd HH:mm:ss> :  [logName] logMessage", to RegTrace.txt in
     * LogFileDir. Nothing is written when storage is not mounted read-write, and an IOException
     * goes to Session.logMessage instead of the caller.
     */
    public static void LogRegTraceToSDCard(String logName, String logMessage){
        
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){    
            File appFile = new File(LogFileDir);

            appFile.mkdirs();

            if (!appFile.exists()) {
                try {
                    appFile.createNewFile();
                }catch (IOException e) {
                    
                }
            }
            
            try {
                
                SimpleDateFormat sd1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date today = new Date();
                String datetime = sd1.format(today);
                // The true flag opens the file in append mode; the 8192-character buffer is
                // flushed and closed once the line is written.
                BufferedWriter ab = new BufferedWriter(new FileWriter(LogFileDir + RegTraceFile, true), 8192);
                try {
                    ab.append(datetime); 
                    ab.append(" :  ");
                    ab.append("[");
                    ab.append(logName);
                    ab.append("] ");
                    ab.append(logMessage);
                    
                    ab.newLine();
                    ab.flush();
                } finally {
                    ab.close();
                }
            }
            catch (IOException ex) {
                Session.logMessage(logName, "Failed to write to SD Card", ex);

            } 
        }
    }

    /**
     * Same format and behaviour as LogRegTraceToSDCard, but the line goes to the main log file,
     * LogFile, in LogFileDir.
     */
    public static void LogMessageToSDCard(String logName, String logMessage){
        
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){    
            File appFile = new File(LogFileDir);

            appFile.mkdirs();

            if (!appFile.exists()) {
                try {
                    appFile.createNewFile();
                }catch (IOException e) {
                    
                }
            }
            
            try {
                
                SimpleDateFormat sd1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date today = new Date();
                String datetime = sd1.format(today);
                BufferedWriter ab = new BufferedWriter(new FileWriter(LogFileDir + LogFile, true), 8192);
                try {
                    ab.append(datetime); 
                    ab.append(" :  ");
                    ab.append("[");
                    ab.append(logName);
                    ab.append("] ");
                    ab.append(logMessage);
                    
                    ab.newLine();
                    ab.flush();
                } finally {
                    ab.close();
                }
            }
            catch (IOException ex) {
                Session.logMessage(logName, "Failed to write to SD Card", ex);

            } 
        } 
    }

    /**
     * Writes "<timestamp> :  [logName - logMessage] : " followed by CRLF and the exception's full
     * stack trace to the main log file. It only writes when storage is mounted read-write and the
     * exception has a message or a cause. A caller whose argument has static type Exception gets
     * this overload instead of the Throwable one.
     */
    public static void LogMessageToSDCard(String logName, String logMessage, Exception ex){

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && 
                (ex.getMessage() != null || ex.getCause() != null)){    
            File appFile = new File(LogFileDir);

            appFile.mkdirs();

            if (!appFile.exists()) {
                try {
                    appFile.createNewFile();
                }catch (IOException e) {
                    
                }
            }
            
            try {
                SimpleDateFormat sd1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date today = new Date();
                String logMsg = sd1.format(today) + " :  " + "[" + logName + " - " + logMessage + "] ";
                
                Writer result = new StringWriter();
                PrintWriter printWriter = new PrintWriter(result);
                // The stack trace is rendered into a string through StringWriter so it can be
                // appended in a single write.
                ex.printStackTrace(printWriter);
                String stacktrace = result.toString();
                printWriter.close();
                // WriteToFile swallows its own I/O errors, so the catch below only sees failures
                // raised while building the text.
                WriteToFile(logMsg + ": \r\n" + stacktrace,LogFileDir + LogFile);

                
                
            }
            catch (Exception e) {

                Session.logMessage(logName, "Failed to write stack trace to SD Card", e);
            } 
        }
    }

    /**
     * Same as the Exception overload but accepts any Throwable, such as an Error; only the
     * fallback log text differs.
     */
    public static void LogMessageToSDCard(String logName, String logMessage, Throwable ex){

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && 
                (ex.getMessage() != null || ex.getCause() != null)){    
            File appFile = new File(LogFileDir);

            appFile.mkdirs();

            if (!appFile.exists()) {
                try {
                    appFile.createNewFile();
                }catch (IOException e) {
                    
                }
            }
            
            try {
                SimpleDateFormat sd1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date today = new Date();
                String logMsg = sd1.format(today) + " :  " + "[" + logName + " - " + logMessage + "] ";
                
                Writer result = new StringWriter();
                PrintWriter printWriter = new PrintWriter(result);
                ex.printStackTrace(printWriter);
                String stacktrace = result.toString();
                printWriter.close();
                WriteToFile(logMsg + ": \r\n" + stacktrace,LogFileDir + LogFile);

                
                
            }
            catch (Exception e) {
                Session.logMessage(logName, "Failed to write throwable to SD Card", e);
            } 
        }
    }

    /**
     * Appends text to the named file as it is, adding no trailing newline. Any exception is caught
     * and dropped, so callers never learn whether the write happened.
     */
    private static void WriteToFile(String stacktrace, String fileName){

        try{

            BufferedWriter bos = new BufferedWriter(new FileWriter(fileName,true));
            try {
                bos.write(stacktrace);
                bos.flush();
            } finally {
                bos.close();
            }
        }
        catch (Exception e){

        }
    }
}
