/*
 * Plays a stored Speex voicemail on a background task and reports progress as a percentage.
 * doInBackground claims a static flag so only one playback runs across all instances. It then
 * reads the length from the file name and loads the whole file into memory. PlaySpeexFile decodes
 * the bytes chunk by chunk and publishes progress at most every updateInterval milliseconds.
 * Pause, UnPause and Stop only set volatile flags, which the decode loop polls from its own
 * thread.
 */
package com.peltadex.android.horizoncalllibrary.voicemail;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctask.AbstractAsyncTask;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.support.SpeexPlayer;

import java.io.File;
import java.io.RandomAccessFile;

public class VoicemailPlayer extends AbstractAsyncTask<VoicemailStatus, Integer, Boolean> {
	
	/**
	 * Static, so the flag is shared by every instance: a new task refuses to start while any
	 * playback runs, and Stop on any instance ends it.
	 */
	protected static volatile boolean isPlaying = false;
	/**
	 * Read by the inner decode loop on each pass; it is written from another thread through Pause
	 * and UnPause.
	 */
	protected volatile boolean isPaused;
	protected int rowId;
	protected int direction;
	protected boolean isNew;
	protected int status;
	protected String filepath;
	protected int duration;
	protected long updateInterval;
	protected long startTime;
	protected VoicemailStatus voicemailStatus;
	
	protected static final int chunkSize = 3100;
	/**
	 * This is 3001 bytes: decoding of a copied chunk stops once the decoder reports this many
	 * bytes consumed, even if up to 3100 were copied.
	 */
	protected static final int maxSizeAllowedInBuffer = chunkSize - 99;
	
	private static final String logTag = VoicemailPlayer.class.getName();
	
	private static Object Lock = new Object();

	public VoicemailPlayer(int rowId, int direction, boolean isNew, int status, String filepath)
	{
		startTime = System.currentTimeMillis();
		updateInterval = 100;
		this.rowId = rowId;
		this.direction = direction;
		this.isNew = isNew;
		this.status = status;
		this.filepath = filepath;
	}
	
	@Override
	protected Boolean doInBackground(VoicemailStatus... params) 
	{
		boolean result;
		
		// The check and the set happen together under Lock, so two tasks started at once cannot
		// both pass.
		synchronized(Lock)
		{
			if(isPlaying)
			{
				// Returns without touching the flag, so the playback already running is
				// unaffected.
				return false;
			}
			isPlaying = true;
		}
		
		duration = CheckForDuration();
		result = PlayVoicemail(filepath);
		return result;
	}
	
	/**
	 * Reads the length in seconds from the fourth underscore-separated field of the name, with the
	 * .spx extension and folder removed. For example, a_b_c_12.spx gives 12. Fewer than four
	 * fields, or a fourth field that is not a number, gives 0.
	 */
	protected int CheckForDuration()
	{
		int result;
		String fileParts;
		String[] fileData;
		
		
		result = 0;		
		fileParts = filepath.replace(".spx", "");
		fileParts = fileParts.replace(FileSystem.GetUserVoicemailInboxDir(), "");
		fileParts = fileParts.replace(FileSystem.GetUserVoicemailOutboxDir(), "");
		fileData = fileParts.split("_");
		if(fileData != null && fileData.length > 3)
		{
			try
			{
				result = Integer.parseInt(fileData[3]);
			}
			catch (NumberFormatException ex)
			{
				result = 0;
			}
		}
		
		return result;
	}
	
	protected boolean PlayVoicemail(String filepath)
	{
		boolean result;
		byte[] readBuffer;
		
		result = true;
		try 
		{
			File file;
			RandomAccessFile randomFile;
			int fileSize;
			long longLength;
			
			
			file = new File(filepath); 
			randomFile = new RandomAccessFile(file, "r");
			longLength = file.length();
			// The long length is cast to int, and the whole file is read into one array before
			// decoding starts.
			fileSize = (int)longLength;
	        readBuffer = new byte[fileSize];
	        try
	        {
	        	randomFile.readFully(readBuffer);
	        }
	        finally
	        {
	        	randomFile.close();
	        }
			
			result = PlaySpeexFile(readBuffer);
		
		}
		catch (Exception ex) 
		{
			Session.logMessage(logTag, "PlayVoicemail Exception", ex);
			result = false;
		}
		finally
		{
			// Cleared even after a failure, so a later task can start.
			isPlaying = false;
		}

		return result;
	}

	protected boolean PlaySpeexFile(byte[] readBuffer)
	{
		boolean result;
		SpeexPlayer speexPlayer;
		
		result = true;
		speexPlayer = null;
		try
		{
			try
			{
				try
				{
					speexPlayer = new SpeexPlayer();
				}
				catch (UnsatisfiedLinkError ex) 
				{
					Session.logMessage(logTag,
							"Unable to load Speex", ex);
					// The finally block below still runs, but speexPlayer is null there, so only
					// the flag is cleared.
					return false;
				}

				int readBufferBytes;
				int readBufferBytesPlayed;
				byte[] chunk;
				byte[] out;
				int bytesProcessed;
				int newBytes;
				int percent;
				long currentTime;
				long lastTime;
				int decodeStatus;
				long pausedAt;
				
				percent = 0;
				pausedAt = 0;
				out = new byte[VoicemailRecorder.packetSize];
				bytesProcessed = 0;
				chunk = new byte[VoicemailPlayer.chunkSize];
				readBufferBytesPlayed = 0;
				readBufferBytes = readBuffer.length;
				startTime = System.currentTimeMillis();
				lastTime = startTime;
				while(isPlaying)
				{
					// These are the bytes not yet consumed, capped at one 3100-byte chunk.
					newBytes = readBufferBytes - readBufferBytesPlayed;
					if(newBytes <= 0)
					{
						break;
					}
					if(newBytes > VoicemailPlayer.chunkSize)
					{
						newBytes = VoicemailPlayer.chunkSize;
					}
					System.arraycopy(readBuffer, readBufferBytesPlayed, chunk, 0, newBytes);
					speexPlayer.InitBuffer(chunk, newBytes);
					speexPlayer.ReleaseDecodeBuffer(chunk);
					bytesProcessed = 0;
					// The loop ends when the decoder reports the copied bytes used up, when it
					// reaches 3001 bytes, or when Stop clears isPlaying.
					while((bytesProcessed < newBytes) && (bytesProcessed < maxSizeAllowedInBuffer) && isPlaying)
					{
						if(isPaused)
						{
							// While paused, the loop spins without decoding. pausedAt keeps the
							// moment the pause began, and on resume startTime moves forward by the
							// paused span so time-based progress skips the pause.
							if(pausedAt == 0)
							{
								pausedAt = System.currentTimeMillis();
							}
							speexPlayer.Pause();
							continue;
						}
						else
						{
							if(pausedAt != 0)
							{
								startTime += System.currentTimeMillis() - pausedAt;
								pausedAt = 0;
							}
							speexPlayer.Unpause();
						}
						decodeStatus = speexPlayer.Decode(out);
						if(decodeStatus < 0)
						{
							// Decoding failed: treat the rest of the file as played
							percent = 100;
							readBufferBytesPlayed = readBufferBytes;
							break;
						}
						bytesProcessed = speexPlayer.BytesInChunkPlayed();
						speexPlayer.Play(out);
						currentTime = System.currentTimeMillis();
						if(currentTime >= (lastTime + updateInterval))
						{
							if(duration == 0)
							{
								// Without a length in the name, progress is by bytes. For example,
								// 3100 bytes done, 1550 in this chunk and a 6200-byte file gives
								// 4650*100/6200 = 75.
								percent = (readBufferBytesPlayed + bytesProcessed) * 100 / readBufferBytes;
							}
							else
							{
								//% =  currentTime / totalTime
								currentTime = (currentTime - startTime) * 100 / (duration * 1000);
								// With a known length, progress is by elapsed time. For example, a
								// length of 12 s with 3000 ms elapsed gives 3000*100/12000 = 25.
								percent = Convert.LongToInt(currentTime);
							}
							publishProgress(percent);
							lastTime = System.currentTimeMillis();
						}
					}
					// Advancing by the bytes the decoder consumed, rather than by newBytes, makes
					// the next copy start where decoding stopped.
					readBufferBytesPlayed = readBufferBytesPlayed + bytesProcessed;
				}
				publishProgress(percent);
			}
			catch(Exception ex)
			{
				result = false;
				Session.logMessage(logTag,
						"Speex Playback", ex);
			}
		}
		finally
		{
			// Runs on every exit, so the shared flag is cleared and the player is stopped whenever
			// it was created.
			isPlaying = false;
			if(speexPlayer != null)
			{
				try 
				{
					speexPlayer.Stop();
				}
				catch (UnsatisfiedLinkError ex) 
				{
					result = false;
					Session.logMessage(logTag,
							"Speex stopped failed", ex);	
				}

			}
		}
		
		return result;
	}
	
	public boolean IsRunning()
	{
		return isPlaying;
	}
	
	public void Pause()
	{
		isPaused = true;
	}

	public void UnPause()
	{
		isPaused = false;
	}

	public void Stop()
	{
		isPlaying = false;
	}
}
