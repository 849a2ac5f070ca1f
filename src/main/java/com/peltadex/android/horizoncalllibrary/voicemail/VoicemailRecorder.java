/*
 * Records microphone audio on a background task, encodes it with Speex into fixed-size chunks in
 * memory, and writes the result to the outbox folder. RecordVoicemail prepares an AudioRecord and
 * the encoder, then EncodeToFile loops until Stop clears isRecording or the memory limit is
 * reached. The recorded seconds are appended to the file name before saving. Once the task ends,
 * getFileName and getDuration report the saved name and the length.
 */
package com.peltadex.android.horizoncalllibrary.voicemail;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Vibrator;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctask.AbstractAsyncTask;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.support.Speex;

import java.io.IOException;

public class VoicemailRecorder extends AbstractAsyncTask<String, String, Boolean> {
	
	protected volatile boolean isRecording;
	protected String fileName;
	protected long rowId;
	protected int duration;
	
	protected static final int sampleRate = 8000;
	protected static final int format = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	protected static final int encoding = AudioFormat.ENCODING_PCM_16BIT;
	protected static final int packetSize = 320;
	/**
	 * Declared as the cap but unused here; EncodeToFile repeats the same 65536 limit locally.
	 */
	protected static final int maxFileSize = 65536;
	
	protected Speex speex;
	protected AudioRecord recorder;
	
	private static final String logTag = VoicemailRecorder.class.getName();
		
	public VoicemailRecorder(long rowId, String fileName)
	{
		this.rowId = rowId;
		this.fileName = fileName;
	}
	
	@Override
	protected void onPreExecute() 
	{
	}
	
	@Override
	protected void onPostExecute(Boolean result) 
	{
	}
	
	@Override
	protected Boolean doInBackground(String... params) 
	{
		Boolean result;
		
		result = true;
		// Running the task while already recording only clears the flag, which ends the active
		// encode loop, and returns false.
		if(isRecording == true)
		{
			isRecording = false;
			result = false;
		}
		else
		{
			isRecording = true;
			result = RecordVoicemail();
		}
		
		return result;
	}
	
	protected boolean GetAudioSource(int bufferSize)
	{
		boolean result;
		
		result = false;
		
		// Tries sources 0 through 6 and keeps the first one that initializes. The recorder field
		// holds the last one created, whether or not any succeeded.
		for(int audioSource = 0; audioSource <= 6; audioSource++)
		{
			recorder  = new AudioRecord(audioSource, sampleRate, format, encoding, bufferSize);
			int recordingState = recorder.getState(); 
			if(recordingState == AudioRecord.STATE_INITIALIZED)
			{
				result = true;
				break;
			}
			Session.logMessage(logTag, "AudioRecord init failed with error: " + recorder.getState() + " for source: " + audioSource);
		}
				
		return result;
	}
	
	protected boolean RecordVoicemail()
	{
		boolean result;
		int bufferSize;
		int echoTailLength;
		int echoDelayBufferSize;
		
		
		result = true;
		try 
		{
			bufferSize = AudioRecord.getMinBufferSize(sampleRate, format, encoding);
			if(bufferSize < (packetSize * 2))
			{
				// The buffer must hold at least two packets
				bufferSize = packetSize * 2;
			}
			
			speex = new Speex();
			if(GetAudioSource(bufferSize) == false)
			{
				Session.logMessage(logTag, "Failed to find recording source.");
			}
			recorder.startRecording();
			
			// The encoder quality and echo settings come from stored preferences.
			int quality = Session.GetRelativeQuality(Preferences.getInt(Preference.CallQuality));
			echoTailLength = Preferences.getInt(Preference.EchoTailLength);
			echoDelayBufferSize = Preferences.getInt(Preference.EchoDelayBufferSize);
			try
			{
				// A missing native library is caught here so the finally block still releases the
				// recorder.
				speex.Start(quality, echoTailLength, echoDelayBufferSize, false, false);
			}
			catch (UnsatisfiedLinkError ex) 
			{
				result = false;
				Session.logMessage(logTag,
						"Unable to start Speex", ex);
			}

			if(result)
			{
				EncodeToFile(fileName);
			}
			
		} 
		catch (Exception ex) 
		{
			Session.logMessage(logTag, "Recording", ex);
			result = false;
		}
		finally
		{
			if(recorder != null)
			{
				// The recorder is stopped only if it is still recording, and is always released.
				if(recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
				{
					recorder.stop();
				}
				recorder.release();
			}
			
			if(speex != null)
			{
				speex.Stop();
			}
			isRecording = false;
		}
		
		return result;
	}
	
	public void EncodeToFile(String fileName) throws IOException 
	{
        long start;
        int encodedLength;
        int maxChunkLength;
        int newPos;
        int maxEncodedSize;
        byte[] inBuffer;
        byte[] chunk;
        byte[] out;
        long finish;
        
		try
		{
			encodedLength = 0;
			// A chunk is closed once its encoded length passes 3000 bytes, which keeps it inside
			// the player's 3100-byte chunk.
			maxChunkLength = VoicemailPlayer.chunkSize - 100;
			newPos = 0;
	
			inBuffer = new byte[packetSize];
			chunk = new byte[VoicemailPlayer.chunkSize];
			speex.startChunk(chunk);
			// encodedLength counts the encoded bytes in out. At most 65536 encoded bytes are kept
			// per recording.
			maxEncodedSize = 65536;
			out = new byte[maxEncodedSize];
			
			start = System.currentTimeMillis();
			while(true)
			{
				if(isRecording == false)
				{
					break;
				}
				speex.finishChunk(chunk);
				recorder.read(inBuffer,0,packetSize);
				speex.getChunk(chunk);
				speex.encodeChunkPacket(inBuffer);
				newPos = speex.chunkCharPtr();
				// A nonzero bit offset means a partly filled byte, which is counted as a whole
				// byte.
				if (speex.chunkBitPtr() > 0) newPos++;
				if (newPos > maxChunkLength)
				{
					speex.finishChunk(chunk);
					System.arraycopy(chunk, 0, out, encodedLength, newPos);
					encodedLength += newPos;
					newPos = 0;
					// A new chunk starts only if a full 3100-byte chunk still fits. For example,
					// 21 chunks of 3001 bytes make 63021, and adding 3100 gives 66121, which is
					// over 65536, so recording stops with a one-second vibration.
					if (encodedLength + VoicemailPlayer.chunkSize <= maxEncodedSize && isRecording)
					{
						chunk = new byte[VoicemailPlayer.chunkSize];
						speex.startChunk(chunk);
					}
					else
					{
						if(Session.getContext() != null)
						{
							Vibrator vibrator = (Vibrator) Session.getContext().getSystemService(Context.VIBRATOR_SERVICE);
							int vibrateTime = 1000;
							vibrator.vibrate(vibrateTime);
						}
						break;
					}
				}
			}
			
			finish = System.currentTimeMillis();
			
			// Whole seconds, truncated: 12.9 s gives 12, and under one second gives 0, which
			// leaves the name unchanged.
			duration = Convert.LongToInt((finish - start) / 1000);
			if(duration > 0)
			{
				String[] parts = fileName.split("\\.");
				if(parts != null && parts.length > 1)
				{
					// Only the first two dot-separated parts are kept, so msg.spx recorded for 12
					// s becomes msg_12.spx.
					fileName = parts[0] + "_" + duration + "." + parts[1];
				}
			}
			
			// Writes the partly filled last chunk that the loop did not close.
			if (newPos != 0)
			{
				speex.finishChunk(chunk);
				System.arraycopy(chunk, 0, out, encodedLength, newPos);
				encodedLength += newPos;
			}
	
			// A file is created only when some encoded bytes exist, and the message row is updated
			// only for a non-negative rowId.
			if (encodedLength > 0)
			{
				FileSystem.CreateFile(FileSystem.GetUserVoicemailOutboxDir(), fileName);
				FileSystem.WriteBytesToExitingFile(FileSystem.GetUserVoicemailOutboxDir(), fileName, out, encodedLength);
				
				if(rowId >= 0)
				{
					Session.UpdateMessageReference(rowId, fileName);
				}
			}
			
			// Keeps the final name, duration suffix included, for getFileName.
			this.fileName = fileName;
		}
		catch(Exception ex)
		{
			Session.logMessage(logTag, "Exception recording voicemail.", ex);
			// Any failure is rethrown as an IOException that carries the original cause.
			// RecordVoicemail catches it and returns false.
			IOException ioEx = new IOException("Exception recording voicemail.");
			ioEx.initCause(ex);
			throw ioEx;
		}

	}

	public int getDuration()
	{
		return duration;
	}

	public String getFileName()
	{
		return fileName;
	}

	public boolean IsRunning()
	{
		return isRecording;
	}

	public void Stop()
	{
		isRecording = false;
	}

}
