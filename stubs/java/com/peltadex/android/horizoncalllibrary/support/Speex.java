// Stand-in for the app's native Speex codec library (a JNI library no registry serves). The
// coding is not Speex: each 20 ms frame (160 16-bit samples at 8 kHz, 320 bytes) is averaged
// down to 4 kHz (2 kHz at low quality) and coded as IMA ADPCM, 4 bits a sample, so five frames
// still fit one voice packet (< 229 bytes); see EncodeFrame. No echo cancellation is done.
// getData()/getInfo() stand in for native calls that hide the app's REST credentials: those
// are not decoded or replaced here, both return empty text (the stand-in server does not check
// them).
package com.peltadex.android.horizoncalllibrary.support;

/**
 * Voice codec for calls (appJNI, one frame per call, five frames a packet) and for voicemail
 * recording (the chunk calls, frames appended to a chunk). Coded frame layout:
 * <ul>
 * <li>1 byte 0: silent frame (all zero, muted, or quiet while DTX is on)</li>
 * <li>1 byte decimation (2 or 4), int16 LE first sample, 1 byte ADPCM step index, then one
 * 4-bit code per decimated sample, low nibble first: 44 bytes at 4 kHz, 24 at 2 kHz</li>
 * </ul>
 * Every frame carries its own decoder state, so frames decode on their own.
 */
public class Speex
{
	public static final int FrameBytes = 320;
	static final int FrameSamples = 160;
	static final int SilentMarker = 0;
	static final int HeaderBytes = 4;
	/**
	 * Mean absolute sample value under which DTX codes a frame as silent.
	 */
	static final int SilenceLevel = 64;
	/**
	 * Qualities below this code at 2 kHz, the rest at 4 kHz.
	 */
	static final int LowQualityLimit = 4;

	private static final int[] IndexTable = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };

	private static final int[] StepTable = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31,
			34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230,
			253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282,
			1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
			5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350,
			22385, 24623, 27086, 29794, 32767 };

	public boolean started = false;

	protected int quality;
	protected boolean dtx;
	/**
	 * Step index the next coded frame starts from, carried over so the step keeps its size.
	 */
	protected int encoderIndex = 0;
	/**
	 * Bytes of the current call packet coded so far.
	 */
	protected int packetLength = 0;

	protected byte[] chunkBits = null;
	protected int chunkLength = 0;

	/**
	 * Native call that hides a REST credential; the stand-in gives empty text.
	 */
	public String getData()
	{
		return "";
	}

	/**
	 * Native call that hides a REST credential; the stand-in gives empty text.
	 */
	public String getInfo()
	{
		return "";
	}

	/**
	 * @param quality 0-10, below LowQualityLimit codes at 2 kHz
	 * @param echoTailLength echo canceller tail (not used: no echo cancellation here)
	 * @param echoDelayBufferSize echo canceller delay (not used: no echo cancellation here)
	 * @param lowLatency native audio output (not offered here; the app passes false)
	 * @param dtx code quiet frames as silent
	 */
	public synchronized void Start(int quality, int echoTailLength, int echoDelayBufferSize, boolean lowLatency, boolean dtx)
	{
		this.quality = quality;
		this.dtx = dtx;
		encoderIndex = 0;
		packetLength = 0;
		started = true;
	}

	public synchronized void Stop()
	{
		started = false;
		chunkBits = null;
		chunkLength = 0;
	}

	public synchronized void setQuality(int quality)
	{
		this.quality = quality;
	}

	/**
	 * One pass of the call loop: codes the recorded frame into the packet being built and, while
	 * playing, decodes frame decodedFrameIndex of playbackPacket into decoded.
	 *
	 * @param recorded one 320-byte microphone frame
	 * @param playbackPacket received packet to play, or null
	 * @param encoded packet being built; frame 0 starts a new one
	 * @param decoded five decoded frames, frame decodedFrameIndex is written
	 * @param encodedFrameCount index of the recorded frame in its packet
	 * @param decodedFrameIndex index of the frame to decode
	 * @param echoCancelled receives the frame that was coded (the recorded one)
	 * @param echoCancel echo cancellation wanted (not done here)
	 * @param notPlaying true when nothing is played
	 * @param micMuted the frame is coded as silent
	 * @return bytes of the packet coded so far
	 */
	public synchronized int appJNI(byte[] recorded, byte[] playbackPacket, byte[] encoded, byte[] decoded,
			int encodedFrameCount, int decodedFrameIndex, byte[] echoCancelled, boolean echoCancel,
			boolean notPlaying, boolean micMuted)
	{
		if (encodedFrameCount == 0)
		{
			packetLength = 0;
		}

		System.arraycopy(recorded, 0, echoCancelled, 0, FrameBytes);
		if (micMuted)
		{
			encoded[packetLength++] = SilentMarker;
		}
		else
		{
			packetLength += EncodeFrame(recorded, 0, encoded, packetLength);
		}

		if (!notPlaying && playbackPacket != null)
		{
			DecodePacketFrame(playbackPacket, decodedFrameIndex, decoded, decodedFrameIndex * FrameBytes);
		}

		return packetLength;
	}

	/**
	 * Starts an empty chunk of chunk.length bytes.
	 */
	public synchronized void startChunk(byte[] chunk)
	{
		chunkBits = new byte[chunk.length];
		chunkLength = 0;
	}

	/**
	 * Writes the coded bytes so far into chunk.
	 */
	public synchronized void finishChunk(byte[] chunk)
	{
		System.arraycopy(chunkBits, 0, chunk, 0, chunkLength);
	}

	/**
	 * Takes the coded bytes back from chunk, so changes made to it are kept.
	 */
	public synchronized void getChunk(byte[] chunk)
	{
		System.arraycopy(chunk, 0, chunkBits, 0, chunkLength);
	}

	/**
	 * Codes one 320-byte frame onto the end of the chunk.
	 */
	public synchronized void encodeChunkPacket(byte[] frame)
	{
		chunkLength += EncodeFrame(frame, 0, chunkBits, chunkLength);
	}

	/**
	 * Whole bytes coded into the chunk.
	 */
	public synchronized int chunkCharPtr()
	{
		return chunkLength;
	}

	/**
	 * Bits coded past the last whole byte; frames are byte-aligned, so always 0.
	 */
	public synchronized int chunkBitPtr()
	{
		return 0;
	}

	/**
	 * Codes one frame at out[outOffset] and returns the bytes written (1, 24 or 44).
	 */
	protected int EncodeFrame(byte[] pcm, int pcmOffset, byte[] out, int outOffset)
	{
		long level = 0;
		for (int i = 0; i < FrameSamples; i++)
		{
			level += Math.abs(Sample(pcm, pcmOffset, i));
		}
		level /= FrameSamples;

		if (level == 0 || (dtx && level < SilenceLevel))
		{
			out[outOffset] = SilentMarker;
			return 1;
		}

		int decimation = quality < LowQualityLimit ? 4 : 2;
		int count = FrameSamples / decimation;
		int[] samples = new int[count];
		for (int j = 0; j < count; j++)
		{
			int sum = 0;
			for (int t = 0; t < decimation; t++)
			{
				sum += Sample(pcm, pcmOffset, j * decimation + t);
			}
			samples[j] = sum / decimation;
		}

		int predictor = samples[0];
		int index = encoderIndex;
		out[outOffset] = (byte) decimation;
		out[outOffset + 1] = (byte) predictor;
		out[outOffset + 2] = (byte) (predictor >> 8);
		out[outOffset + 3] = (byte) index;

		int position = outOffset + HeaderBytes;
		for (int j = 0; j < count; j++)
		{
			int step = StepTable[index];
			int diff = samples[j] - predictor;
			int code = 0;
			if (diff < 0)
			{
				code = 8;
				diff = -diff;
			}
			int change = step >> 3;
			if (diff >= step)
			{
				code |= 4;
				diff -= step;
				change += step;
			}
			if (diff >= step >> 1)
			{
				code |= 2;
				diff -= step >> 1;
				change += step >> 1;
			}
			if (diff >= step >> 2)
			{
				code |= 1;
				change += step >> 2;
			}
			predictor = Clamp(predictor + ((code & 8) != 0 ? -change : change));
			index = Math.max(0, Math.min(StepTable.length - 1, index + IndexTable[code]));

			if ((j & 1) == 0)
			{
				out[position] = (byte) code;
			}
			else
			{
				out[position] = (byte) (out[position] | (code << 4));
				position++;
			}
		}
		encoderIndex = index;
		return HeaderBytes + count / 2;
	}

	/**
	 * Length of the coded frame at in[offset], or -1 if it is not one.
	 */
	static int FrameLength(byte[] in, int offset, int length)
	{
		if (offset >= length)
		{
			return -1;
		}
		int marker = in[offset];
		int frameLength;
		if (marker == SilentMarker)
		{
			frameLength = 1;
		}
		else if (marker == 2 || marker == 4)
		{
			frameLength = HeaderBytes + FrameSamples / marker / 2;
		}
		else
		{
			return -1;
		}
		return offset + frameLength <= length ? frameLength : -1;
	}

	/**
	 * Decodes the coded frame at in[offset] into 320 bytes at pcm[pcmOffset] and returns the bytes
	 * it used, or -1 if there is no whole coded frame there.
	 */
	static int DecodeFrame(byte[] in, int offset, int length, byte[] pcm, int pcmOffset)
	{
		int frameLength = FrameLength(in, offset, length);
		if (frameLength < 0)
		{
			return -1;
		}

		int decimation = in[offset];
		if (decimation == SilentMarker)
		{
			java.util.Arrays.fill(pcm, pcmOffset, pcmOffset + FrameBytes, (byte) 0);
			return frameLength;
		}

		int count = FrameSamples / decimation;
		int predictor = (short) ((in[offset + 1] & 0xFF) | (in[offset + 2] << 8));
		int index = Math.max(0, Math.min(StepTable.length - 1, in[offset + 3] & 0xFF));
		int[] samples = new int[count];
		for (int j = 0; j < count; j++)
		{
			int packed = in[offset + HeaderBytes + j / 2] & 0xFF;
			int code = (j & 1) == 0 ? packed & 0x0F : packed >> 4;
			int step = StepTable[index];
			int change = step >> 3;
			if ((code & 4) != 0)
			{
				change += step;
			}
			if ((code & 2) != 0)
			{
				change += step >> 1;
			}
			if ((code & 1) != 0)
			{
				change += step >> 2;
			}
			predictor = Clamp(predictor + ((code & 8) != 0 ? -change : change));
			index = Math.max(0, Math.min(StepTable.length - 1, index + IndexTable[code]));
			samples[j] = predictor;
		}

		// Back to 8 kHz by straight lines between the decoded samples.
		for (int j = 0; j < count; j++)
		{
			int next = j + 1 < count ? samples[j + 1] : samples[j];
			for (int t = 0; t < decimation; t++)
			{
				int value = samples[j] + (next - samples[j]) * t / decimation;
				int at = pcmOffset + 2 * (j * decimation + t);
				pcm[at] = (byte) value;
				pcm[at + 1] = (byte) (value >> 8);
			}
		}
		return frameLength;
	}

	/**
	 * Decodes frame frameIndex of a received packet; a packet with fewer frames plays silence.
	 */
	static void DecodePacketFrame(byte[] packet, int frameIndex, byte[] pcm, int pcmOffset)
	{
		int offset = 0;
		for (int i = 0; i < frameIndex && offset >= 0; i++)
		{
			int frameLength = FrameLength(packet, offset, packet.length);
			offset = frameLength < 0 ? -1 : offset + frameLength;
		}
		if (offset < 0 || DecodeFrame(packet, offset, packet.length, pcm, pcmOffset) < 0)
		{
			java.util.Arrays.fill(pcm, pcmOffset, pcmOffset + FrameBytes, (byte) 0);
		}
	}

	private static int Sample(byte[] pcm, int offset, int index)
	{
		return (short) ((pcm[offset + 2 * index] & 0xFF) | (pcm[offset + 2 * index + 1] << 8));
	}

	private static int Clamp(int value)
	{
		return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
	}
}
