// Stand-in for the app's native Speex voicemail player (a JNI library no registry serves). It
// plays files coded by the stand-in Speex (see Speex for the frame layout) through an AudioTrack.
package com.peltadex.android.horizoncalllibrary.support;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Decodes a voicemail chunk by chunk, one 20 ms frame per Decode, and plays the frames as 8 kHz
 * 16-bit mono audio.
 */
public class SpeexPlayer
{
	private static final int SampleRate = 8000;

	private final AudioTrack track;

	private byte[] heldChunk = null;
	private int heldLength = 0;
	private byte[] buffer = new byte[0];
	private int length = 0;
	private int position = 0;

	public SpeexPlayer()
	{
		int bufferSize = AudioTrack.getMinBufferSize(SampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		bufferSize = Math.max(bufferSize, 4 * Speex.FrameBytes);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, SampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		track.play();
	}

	/**
	 * Hands the player the first length bytes of chunk as the next data to decode.
	 */
	public void InitBuffer(byte[] chunk, int length)
	{
		heldChunk = chunk;
		heldLength = length;
	}

	/**
	 * Takes the player's own copy of the chunk handed over by InitBuffer and lets go of the
	 * array, which the caller may then refill; decoding starts at its first byte.
	 */
	public void ReleaseDecodeBuffer(byte[] chunk)
	{
		if (chunk == heldChunk)
		{
			buffer = new byte[heldLength];
			System.arraycopy(heldChunk, 0, buffer, 0, heldLength);
			length = heldLength;
			position = 0;
			heldChunk = null;
		}
	}

	/**
	 * Decodes the next frame into out (320 bytes). Returns 0, or -1 when no whole frame is left.
	 */
	public int Decode(byte[] out)
	{
		int used = Speex.DecodeFrame(buffer, position, length, out, 0);
		if (used < 0)
		{
			return -1;
		}
		position += used;
		return 0;
	}

	/**
	 * Bytes of the current chunk decoded so far.
	 */
	public int BytesInChunkPlayed()
	{
		return position;
	}

	public void Play(byte[] out)
	{
		track.write(out, 0, out.length);
	}

	public void Pause()
	{
		if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
		{
			track.pause();
		}
	}

	public void Unpause()
	{
		if (track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)
		{
			track.play();
		}
	}

	public void Stop()
	{
		track.stop();
		track.release();
	}
}
