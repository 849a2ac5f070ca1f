/*
 * Runs one VoIP call as a background task, from reservation or answer through the audio loop to
 * teardown. The caller constructor leads doInBackground through CreateCall, which reserves a node
 * while a helper thread plays ringing tones driven by a blocking queue; the callee constructor
 * skips that step. Both sides then open a UDP socket, start the AudioTrack and AudioRecord, send
 * an init packet and loop: CheckSocket fills an 18-slot ring of received packets,
 * CheckRecordingBuffer reads one 320-byte frame, JNI runs the Speex codec, CheckPlaybackBuffer
 * writes one frame out and SendPacket sends after five frames. Received 229-byte packets are
 * control commands that change quality, hold or end the call, and charging runs on a Timer that
 * calls UpdateUI. The background side reaches the UI only through instruction strings passed to
 * publishProgress, and many fields are static, so InitIpPhone and the constructors reset them for
 * each new call.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.audiofx.AutomaticGainControl;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.CallRole;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.layout.CallActivity;
import com.peltadex.android.horizoncalllibrary.layout.DialpadFragment;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;
import com.peltadex.android.horizoncalllibrary.network.UDP;
import com.peltadex.android.horizoncalllibrary.network_v2.CallReservationDetails;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.network_v2.RejoinRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.ReserveNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.UdpDetails;
import com.peltadex.android.horizoncalllibrary.notifications.UserNotification;
import com.peltadex.android.horizoncalllibrary.protocol.MetaCommand;
import com.peltadex.android.horizoncalllibrary.support.CallDetails;
import com.peltadex.android.horizoncalllibrary.support.CallType;
import com.peltadex.android.horizoncalllibrary.support.ChargeType;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.PhoneModel;
import com.peltadex.android.horizoncalllibrary.support.RecentCall;
import com.peltadex.android.horizoncalllibrary.support.Speex;
import com.peltadex.android.horizoncalllibrary.support.WatchDog;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailPlayer;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Progress values are instruction strings. The Integer result is 0 after the audio loop ends or
 * after an exception, -2 when reservation fails, -4 when no microphone source starts and -3 when
 * the recorder is not initialized; every one of these passes through the finally block of
 * doInBackground.
 */
public class IpPhone_v2 extends AbstractAsyncTask<Void, String, Integer> {

	/**
	 * Queued by CreateCall after a successful reservation; the ringing thread treats any value of
	 * zero or less as the end of its drain loop, and a negative first value shows Ringing without
	 * starting a tone.
	 */
	private static final int STOP_RINGING = -1;

	private static String logTag = IpPhone_v2.class.getName();

	/**
	 * One of these strings is held in callEndReason and handed to the post-call screen by
	 * KillPhone on the caller side; the caller constructor presets Busy, while watchdog timeouts
	 * and loop exceptions set Dropped.
	 */
	public static final String CallEndCallerHangUp = "CallerHangUp";
	public static final String CallEndCalleeHangUp = "CalleeHangUp";
	public static final String CallEndBusy = "Busy";
	public static final String CallEndDropped = "CallDropped";
	public static final String CallEndOutOfCredit = "OutOfCredit";

	/**
	 * Values of the status field returned by GetStatus: InitIpPhone sets Setup, CreateCall sets
	 * Wait_For_Answer, doInBackground sets Started just before its loop and Finished in its
	 * finally block.
	 */
	public static final int Status_Call_Setup = 0;
	public static final int Status_Wait_For_Answer = 1;
	public static final int Status_Call_Started = 2;
	public static final int Status_Call_Finished = 3;

	/**
	 * Instruction strings are compared with equals in onProgressUpdate; any published string that
	 * matches none of them, such as an error text, stops the call timer and is shown as an error
	 * message, so a new instruction needs its own branch there.
	 */
	protected static final String InstructionSetCalling = "InstructionSetCalling";
	protected static final String InstructionSetRinging = "InstructionSetRinging";
	protected static final String InstructionStartTimer = "StartTimer";
	protected static final String InstructionSetConnecting = "InstructionSetConnecting";
	protected static final String InstructionStartCounting = "StartCounting";
	protected static final String InstructionUpdateUnitCounter = "UpdateUnits";
	protected static final String InstructionUpdateDataCounter = "UpdateData";
	protected static final String InstructionUpdateQuality = "UpdateQuality";
	protected static final String InstructionHoldCall = "HoldCall";
	protected static final String InstructionResumeCall = "Resumed!";
	protected static final String InstructionUpdateChargeRate = "UpdateChargeRate";
	protected static final String InstructionProcessMetaPacket = "ProcessMeta";
	protected static final String InstructionShowMessage = "ShowMessage";

	/**
	 * 8000 Hz mono 16-bit audio is 16000 bytes per second, so one 320-byte frame is 160 samples or
	 * 20 ms, and a five-frame packet covers 100 ms.
	 */
	protected static final int SampleRate = 8000;
	protected static final int Format = AudioFormat.CHANNEL_IN_MONO;
	protected static final int Encoding = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Minimum buffer sizes reported below 800 bytes, including the negative error codes those
	 * platform calls can return, are replaced by 1280 bytes for the player and 2240 bytes for the
	 * recorder.
	 */
	protected static final int BufferTooSmall = 800;
	protected static final int DefaultPlayerBufferSize = 1280;
	protected static final int DefaultRecordingBufferSize = 2240;
	protected static final int FrameSize = 320; // 8kHz Mono PCM 16bit
	protected static final int FramesInPacket = 5;

	/**
	 * Bytes of decoded PCM for one packet, 5 x 320 = 1600; decodedBuffer and SilencePacket are
	 * sized by it.
	 */
	protected static final int PacketSize = 5 * 320;
	/**
	 * Slots in the PlaybackQueue ring; PushPacket drops arrivals once all 18 hold packets, which
	 * at 100 ms per packet is about 1.8 s of audio.
	 */
	protected static final int queueLength = 18;
	/**
	 * Number of bytes of SpeexSilencePacket sent as a DTX packet; receivers treat any datagram
	 * shorter than 9 bytes as DTX, so this has to stay below 9.
	 */
	protected static final int encodedSilenceLength = 4;
	/**
	 * Frame floor kept by AdjustPlayback: frames above this, counted from the window's lowest
	 * fill, are dropped.
	 */
	protected static final int MaxMinFrames = 2;

	/**
	 * Set at the top of each loop pass and compared by CheckPlaybackBuffer with
	 * previousCheckAdjustPlayback to decide when AdjustPlayback runs.
	 */
	private static long currentTicks = 0;

	/**
	 * Shared quality level: 0 selects the low charge coefficients, 1 the medium, any other value
	 * the high. It is written by the constructors, InitIpPhone, SetQuality and remote quality
	 * packets, and read by the Timer thread when charging.
	 */
	public static int quality;
	/**
	 * Recomputed by InitIpPhone and on every UpdateUI tick; true means the UI shows data used
	 * instead of units consumed.
	 */
	public static boolean isDataCount = false;

	protected static AudioManager audioManager;

	/**
	 * Pool holding the warning and standby tones; StopCallTone releases and nulls it, so the hold
	 * branch of onProgressUpdate reloads it when needed.
	 */
	protected static SoundPool sounds;
	protected static int lineCallToneStream;
	protected static int standByToneStream;
	protected static int lineCallTone;
	protected static int standByTone;

	protected static int RecordingBufferPackets;
	protected static int PlaybackBufferPackets;
	protected static int PlaybackBufferFrames;

	/**
	 * Read from preferences by both constructors; CheckSocket attempts a rejoin only when this and
	 * rejoinNeeded are both true.
	 */
	protected static volatile boolean allowCallRejoining;

	// for rejoin through ui
	private static volatile boolean rejoinInProgress = false;
	/**
	 * Set from another thread by triggerRejoin and volatile so the audio loop sees it; CheckSocket
	 * clears it after one attempt whether or not the rejoin succeeds.
	 */
	protected static volatile boolean rejoinNeeded;

	/**
	 * cleared when the call tone is stopped, so a progress tone requested
	 * afterwards is not started
	 */
	private static volatile boolean customProgressCanBePlayed = true;

	/**
	 * to record.
	 */
	public static AudioRecord recorder = null;

	/**
	 * plays the call progress tone.
	 */
	protected static MediaPlayer calling = new MediaPlayer();
	/**
	 * Guards replacement and release of calling, sounds and spxPlayer, which are started and
	 * stopped from several threads.
	 */
	private static final Object callingLock = new Object();
	protected static int soundPriority = 1;

	/**
	 * Seconds billed up front and the delay before the first periodic charge; InitIpPhone replaces
	 * it with the value from the user info.
	 */
	protected static int minCallTime = 1;
	protected static int timerUpdateUIInterval = 1;

	/**
	 * While either hold flag is set, the loop sends one keep-alive every 5000 ms, measured from
	 * previousStandbyPacketSent, which it refreshes after each send; that timestamp is static, so
	 * its first value comes from class loading.
	 */
	protected static long sendStandbyPacketInterval = 5000; // in Millisecond

	protected static long previousStandbyPacketSent = System
			.currentTimeMillis();

	/**
	 * One microphone frame, overwritten by every CheckRecordingBuffer call, which is why
	 * recordMicrophone copies it before queueing.
	 */
	protected static byte[] recordingBuffer = new byte[FrameSize];
	/**
	 * Speex output for the packet being built; 229 bytes matches the receive size and the slot
	 * size of PlaybackQueue.
	 */
	protected static byte[] encodedBuffer = new byte[229];
	/**
	 * Decoded audio for one whole packet; CheckPlaybackBuffer plays the 320-byte slice at
	 * decodedFrameIndex.
	 */
	protected static byte[] decodedBuffer = new byte[PacketSize];
	protected static byte[] echoCancelledBuffer = new byte[FrameSize];
	protected static byte[] SilenceFrame = new byte[FrameSize];
	protected static byte[] SilencePacket = new byte[PacketSize];
	protected static byte[] SpeexSilencePacket = new byte[229];
	protected static int SpeexSilenceLength = encodedSilenceLength;

	protected static int standBys = 0;

	protected static AutomaticGainControl AGC;

	/**
	 * Drives UpdateUI for charging or data display once counting starts; onPostExecute cancels it.
	 */
	protected Timer timerUpdateUI = new Timer();
	/**
	 * elapsedRealtime value when counting began; it stays 0 if counting never started, and
	 * onPostExecute then records a duration of 0.
	 */
	public long startTime = 0;
	protected long lastUIUpdate = 0;
	private CallReservationDetails activeCallee;

	protected Speex speex = new Speex();
	protected AudioTrack track = null;
	/**
	 * Updated each time the socket yields no packet and stopped when one arrives; once it reports
	 * a timeout the call ends as dropped.
	 */
	protected WatchDog watchDog = new WatchDog(30000);
	protected float voipUnitsConsumed = 0;
	protected int runningCountTotal = 0;
	protected int totalCountSent = 0;
	protected int totalCountReceived = 0;
	protected long currentAdvertID = 0;
	protected int totalDataSent = 0;
	protected int totalDataReceived = 0;
	/**
	 * 28 bytes per datagram, the size of an IPv4 header (20) plus a UDP header (8), added to each
	 * payload counted as sent or received.
	 */
	protected final int udpOverhead = 28;

	/**
	 * Local hold, set by HoldCall when the phone rings for another call; the microphone is
	 * released while it is set.
	 */
	protected boolean isCallHeld = false;
	/**
	 * Remote hold, set when a StandBy command arrives or PutOnHold is called; a later voice packet
	 * clears it through ResumeCall.
	 */
	protected boolean putOnHold = false;
	protected boolean isSecureCall = false;
	/**
	 * Exit flag for the audio loop, set by the end-call methods, stop commands, watchdog timeouts
	 * and exceptions.
	 */
	protected boolean stopped = false;

	/**
	 * When false, a successful CreateCall rewrites the number with a leading + and adds it to app
	 * users, and the number is never treated as a line call.
	 */
	protected boolean allowTransmutation = true;
	protected boolean isEchoCancel = false;

	protected UDP socket = null;
	private CallRole callRole = CallRole.Caller;

	/**
	 * Charge coefficients sampled once a second by the loop and averaged by GetAverageCoef.
	 */
	protected double coefsTaken = 0;
	protected double aggregatedCoefs = 0;
	protected boolean isSponsoredCall = false;
	protected float sponsorCredit = 0;

	/**
	 * Each flag marks a running file-writer thread, so only one writer per stream is started; the
	 * writer clears its flag when it exits.
	 */
	private volatile boolean recordingThreadStartedMic = false;
	private volatile boolean recordingThreadStartedPlayer = false;
	/**
	 * Folder for this call's recordings, created on first use by createRecordingName under
	 * recordingNameLock and reused afterwards.
	 */
	private String recordingName = "";

	/* DTX variables */
	protected boolean receivedDTX = false;
	/**
	 * Byte count returned by the last JNI call; SendPacket treats a value under 9 as silence.
	 */
	protected int encodedBytes = 0;
	/**
	 * Frames encoded since the last send; SendPacket acts on it and resets it when it reaches 5.
	 */
	protected int encodedFrameCount = 0;
	/**
	 * Which 320-byte slice of decodedBuffer is current, advanced by JNI and wrapping from 4 back
	 * to 0.
	 */
	protected int decodedFrameIndex = 0;
	protected boolean playbackBufferWasEmpty = false;
	/**
	 * Decides whether JNI is given the head packet to decode and whether CheckPlaybackBuffer plays
	 * decoded audio or a silent frame; CheckSocket sets it each pass.
	 */
	protected boolean shouldPlayback = false;
	/**
	 * When a reservation sets this false, counting waits for a StartCounting command from the
	 * server instead of starting as the audio loop begins.
	 */
	protected boolean startChargingImmediately = true;
	protected int status;

	/**
	 * Pauses the call while the phone rings for a normal call and resumes it when the phone goes
	 * idle; registered in InitIpPhone and unregistered in KillPhone.
	 */
	private BroadcastReceiver incomingCallReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// TelephonyManager.EXTRA_STATE is the "state" key tested here, so the lookup below
			// only runs when the extra exists.
			if (intent.hasExtra("state")) {
				String state = intent.getExtras().getString(
						TelephonyManager.EXTRA_STATE);

				if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
					IpPhone_v2.this.HoldCall();
				} else if (state
						.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
					IpPhone_v2.this.ResumeCall();
				}
			}
		}
	};

	/**
	 * Set once counting has started, so a repeated StartCounting command does not schedule a
	 * second timer.
	 */
	private boolean countingStarted;

	/* Skip DTX variables */
	private int dtxSkipMax = Preferences.getInt(Preference.DtxSkip);
	/**
	 * SendPacket sends one DTX packet for the first silent packet, skips the next dtxSkipMax
	 * silent ones, then sends the small encoded packet and starts over. With dtxSkipMax 3, silent
	 * packets 1 to 6 give: DTX sent, skipped, skipped, skipped, encoded bytes sent, DTX sent.
	 */
	private int dtxSkipCounter = 0;
	private boolean sendDTX = false;

	/* Multi-buffered receiving packets */
	protected byte[][] PlaybackQueue = new byte[queueLength][229];
	/**
	 * Ring indices into PlaybackQueue: head is the packet being decoded and tail the next slot to
	 * fill, both wrapping at 18; bufferedPacketCount, not the indices, tells a full ring from an
	 * empty one.
	 */
	protected int head = 0;
	protected int tail = 0;

	/**
	 * Lowest packet and frame counts seen since the last AdjustPlayback, reset to a full queue (18
	 * packets, 90 frames) so the next window can only lower them.
	 */
	protected int minPacketsInPlaybackBuffer = queueLength;
	protected int minFramesInPlaybackBuffer = minPacketsInPlaybackBuffer
			* FramesInPacket;

	/**
	 * AdjustPlayback runs at most once per 6000 ms window, checked whenever a packet is popped.
	 */
	long analysePeriod = 6000; // in millisecond
	long previousCheckAdjustPlayback = System.currentTimeMillis();

	/**
	 * Hand frames from the audio loop to the writer threads, so the loop itself never writes
	 * files.
	 */
	private ConcurrentLinkedQueue<ByteBuffer> recordingQueueMic = new ConcurrentLinkedQueue<ByteBuffer>();
	private ConcurrentLinkedQueue<ByteBuffer> recordingQueuePlayer = new ConcurrentLinkedQueue<ByteBuffer>();

	protected long minCallTimeMillis;
	protected long intervalCallTime;
	protected float startingCreditBalance;
	protected String callDate;
	protected float runningBalance;
	protected float newVoipUnitsConsumed;
	protected String serverIP;
	protected int serverPort;
	protected CallType callType;

	protected CallActivity callActivity;
	protected ChargeType chargeType;

	/**
	 * True for the caller constructor and false for the callee constructor; it selects
	 * reservation, the init-packet flag byte, caller or MT charge coefficients and the post-call
	 * screen.
	 */
	private final boolean canCreateCall;
	/**
	 * Playback starts only when more than MinPacketsToPlay packets are buffered, so the default 1
	 * waits for 2; AdjustPlayback trims back toward MaxMinPackets. InitIpPhone restores both
	 * defaults for each call.
	 */
	protected static int DEFAULT_MIN_PACKETS_TO_PLAY = 1;
	protected static int DEFAULT_MIN_PACKETS = 2;

	protected static int MinPacketsToPlay = DEFAULT_MIN_PACKETS_TO_PLAY;
	protected static int MaxMinPackets = DEFAULT_MIN_PACKETS;

	/**
	 * Kept static so ResetAudioSource can rebuild the recorder with the size InitMic chose.
	 */
	private static int recordingBufferSize = -1;
	private static int trackBufferSize = -1;
	private static final Object recordingNameLock = new Object();
	protected String callEndReason;
	long timeInLoop;
	long timeToSleep;
	int minBufferedPacket;

	/**
	 * Static counts of buffered packets and frames, reset by InitIpPhone: PushPacket adds 1 and 5,
	 * CheckPlaybackBuffer subtracts one frame per frame played and PopPacket one packet.
	 */
	private static int bufferedPacketCount = 0;
	private static int bufferedFrameCount = 0;

	protected static float userVolume = 0;

	/**
	 * determineLowLatencyParameters sets these to zero and false before playback starts, so
	 * InitPlayer and CheckPlaybackBuffer take their AudioTrack paths.
	 */
	protected static volatile int nativeSampleRate = 0;
	protected static volatile int nativeFramesPerBuffer = 0;
	protected static volatile boolean hasLowLatencyAudio = false;

	/**
	 * Last datagram read by CheckSocket; null ends its drain loop.
	 */
	DatagramPacket packet;

	/**
	 * Builds the answering side: no reservation is made, and doInBackground connects straight to
	 * the UDP endpoint held in ServerHub.callDetails.
	 */
	@SuppressWarnings("deprecation")
	public IpPhone_v2(CallActivity callActivity, String serverIP,
			int udpPort, byte callerQuality) throws UnknownHostException,
			SocketException {
		Preferences.setBoolean(Preference.IsRecording, false);
		startChargingImmediately = true;
		customProgressCanBePlayed = true;
		rejoinInProgress = false;
		this.callActivity = callActivity;
		canCreateCall = false;
		callType = CallType.ANSWERED;
		quality = callerQuality;
		isSponsoredCall = false;
		InitIpPhone();
		this.serverIP = serverIP;
		serverPort = udpPort;
		callRole = CallRole.Callee;
		rejoinNeeded = false;
		allowCallRejoining = Preferences
				.getBoolean(Preference.AllowCallRejoining);

	}

	/**
	 * Builds the dialling side; isSponsoredCall is read before InitIpPhone because InitIpPhone
	 * uses it to take the starting balance from advert credit or from the user's credit.
	 */
	public IpPhone_v2(CallActivity callActivity, boolean allowTransmutation) {
		Preferences.setBoolean(Preference.IsRecording, false);
		SetCallActivity(callActivity);
		startChargingImmediately = true;
		customProgressCanBePlayed = true;
		rejoinInProgress = false;
		canCreateCall = true;
		callType = CallType.DIALLED;
		this.allowTransmutation = allowTransmutation;
		// Default end reason, kept when the call ends before any other reason is set, such as a
		// failed reservation.
		callEndReason = CallEndBusy;
		rejoinNeeded = false;
		allowCallRejoining = Preferences
				.getBoolean(Preference.AllowCallRejoining);
		isSponsoredCall = ServerHub.callDetails.IsSponsoredCall();

		CallManager.UpdateLastActive();

		callRole = CallRole.Caller;
		InitIpPhone();
	}

	public boolean isStartChargingImmediately() {
		return startChargingImmediately;
	}

	/**
	 * Called once a second from the audio loop; it adds the coefficient for the current quality,
	 * so a mid-call quality change shifts the average.
	 */
	protected void AggregateCoefs() {
		coefsTaken++;
		aggregatedCoefs += GetCoefValue();
	}

	public double GetAverageCoef() {

		// With no samples taken this is 0.0 / 0.0, which gives NaN.
		double ave = aggregatedCoefs / coefsTaken;
		return ave;
	}

	/**
	 * Creates a new pool of up to 5 streams and loads both tones; the IDs returned by load are
	 * what play needs later.
	 */
	private void LoadSounds() {

		sounds = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		lineCallTone = sounds.load(Session.getContext(),
				R.raw.signal_warning, soundPriority);
		standByTone = sounds
				.load(Session.getContext(), R.raw.voice_quality, soundPriority);

		sounds.setVolume(lineCallTone, 1.0f, 1.0f);
	}

	/**
	 * Four alternatives, since && binds tighter than ||: a caller on a local call, a caller whose
	 * coefficient for the current quality is 0, any postpaid user, or a callee without MT
	 * charging. A prepaid caller dialling a non-local number at quality 1 with mediumCoef 0
	 * therefore gets data counting.
	 */
	public static boolean IsCountingData(boolean userCreatedCall) {
		return userCreatedCall && ServerHub.callDetails.isLocalCall ||
                userCreatedCall && GetCoefValue() == 0||
                !ServerHub.userInfo.isPrepaid ||
                !userCreatedCall && !ServerHub.userInfo.UsesMTCharging();
	}

	@SuppressLint("InlinedApi")
	protected void InitIpPhone() {
		// Shows the Connecting status while setup runs.
		publishProgress(InstructionSetConnecting);

		// Satellite app calls always start at quality 0, and KillPhone stores 0 back into the
		// preference.
		if (!Session.isSatelliteApp) {
			quality = Preferences.getInt(Preference.CallQuality);
		} else {
			quality = 0;
		}

		status = Status_Call_Setup;
		isEchoCancel = Preferences.getBoolean(Preference.EchoCancel);
		if (isSponsoredCall) {
			int advertCreditInt = Session.GetAdvertCredit(ServerHub.callDetails
					.GetAdvertID());
			// Advert credit is kept in hundredths, so 250 becomes a starting balance of 2.50.
			startingCreditBalance = ((float) advertCreditInt) / 100;
		} else {
			startingCreditBalance = ServerHub.userInfo.GetCreditBalance();
		}
		callDate = Convert.GetGMTString(Calendar.getInstance());
		audioManager = (AudioManager) Session.getContext().getSystemService(
				Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(false);
		// If registration fails the call goes on, but ringing of another call will not hold it.
		try {
			Session.getContext().registerReceiver(incomingCallReceiver,
					new IntentFilter("android.intent.action.PHONE_STATE"));
		} catch (Exception ex) {
			Session.logMessage(logTag,
					"Unable to register IncomingCallReceiver", ex);
		}
		LoadSounds();
		// Must follow the quality assignment above, because a zero caller coefficient for that
		// quality selects data counting.
		isDataCount = IsCountingData(isCanCreateCall());
		// These counters are static, so they are zeroed here to drop any state left by a previous
		// call.
		bufferedPacketCount = 0;
		bufferedFrameCount = 0;
		RecordingBufferPackets = 1;
		PlaybackBufferPackets = 1;
		PlaybackBufferFrames = 1;

		// Prepare arrays containing empty packet
		for (int i = 0; i < PacketSize; i++) {
			SilencePacket[i] = 0;
		}

		for (int i = 0; i < SilenceFrame.length; i++) {
			SilenceFrame[i] = 0;
		}

		for (int i = 0; i < SpeexSilencePacket.length; i++) {
			SpeexSilencePacket[i] = 0;
		}

		// Both values are seconds; startCounting uses them as the Timer delay and period, and
		// UpdateUnitsConsumed as billing slices.
		minCallTime = ServerHub.userInfo.GetCallMinTime();
		timerUpdateUIInterval = ServerHub.userInfo.GetCallIncrementalTime();

		MinPacketsToPlay = DEFAULT_MIN_PACKETS_TO_PLAY;
		MaxMinPackets = DEFAULT_MIN_PACKETS;
	}

	/**
	 * Creates and starts a streaming AudioTrack on the voice-call stream at maximum volume; it
	 * returns false only when that track fails to initialize, and true without creating anything
	 * when low-latency audio is flagged.
	 */
	@SuppressLint("NewApi")
	public boolean InitPlayer() {
		boolean playerInitSuccess = true;
		trackBufferSize = AudioTrack.getMinBufferSize(SampleRate,
				AudioFormat.CHANNEL_OUT_MONO, Encoding);

		if (trackBufferSize < BufferTooSmall) {
			trackBufferSize = DefaultPlayerBufferSize;
		}

		if (!hasLowLatencyAudio) {
			track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SampleRate,
					AudioFormat.CHANNEL_OUT_MONO, Encoding, trackBufferSize, AudioTrack.MODE_STREAM);

			int maxVolume = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

			audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
					maxVolume, 0);

			float maxTrackVolume = AudioTrack.getMaxVolume();
			// setVolume exists from API 21; earlier versions set both channels through
			// setStereoVolume.
			if (Integer.valueOf(Build.VERSION.SDK_INT) >= Build.VERSION_CODES.LOLLIPOP) {
				track.setVolume(maxTrackVolume);
			} else {
				track.setStereoVolume(maxTrackVolume, maxTrackVolume);

			}

			int trackState = track.getState();
			if (trackState != AudioTrack.STATE_INITIALIZED) {
				Session.logMessage(logTag,
						"AudioTrack initialization failed with error: "
								+ trackState);
				playerInitSuccess = false;
			} else {
				track.play();
			}
		}
		return playerInitSuccess;
	}

	/**
	 * Tries audio source ids from 7 down to 0 and starts recording on the first recorder that
	 * initializes, returning true; if none does it returns false and recorder holds the last
	 * failed instance.
	 */
	public static boolean InitMic() {
		recordingBufferSize = AudioRecord.getMinBufferSize(SampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

		if (recordingBufferSize < BufferTooSmall) {
			recordingBufferSize = DefaultRecordingBufferSize;
		}

		for (int audioSource = 7; audioSource >= 0; audioSource--) {

			recorder = new AudioRecord(audioSource, SampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					recordingBufferSize);

			int recorderState = recorder.getState();
			if (recorderState == AudioRecord.STATE_INITIALIZED) {
				recorder.startRecording();
				return true;
			}
			Session.logMessage(logTag, "AudioRecord init failed with error: "
					+ recorder.getState() + " for source: " + audioSource);
		}
		return false;
	}

	/**
	 * Needs recorder and recordingBufferSize from an earlier InitMic; it stops and releases the
	 * current recorder and repeats the same source search, leaving the last uninitialized recorder
	 * in place if all fail.
	 */
	public static void ResetAudioSource() {
		if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
			recorder.stop();
		recorder.release();

		for (int audioSource = 7; audioSource >= 0; audioSource--) {

			recorder = new AudioRecord(audioSource, SampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					recordingBufferSize);
			if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
				recorder.startRecording();
				break;
			}
			Session.logMessage(logTag, "AudioRecord init failed with error: "
					+ recorder.getState() + " for source: " + audioSource);

		}
	}

	/**
	 * Checks are ordered so "##" is tested before "#": "##123" and "#12" are not line calls, while
	 * "0044...", "+44..." and any other number are.
	 */
	protected boolean IsLineCall(String number) {
		boolean isLineCall = true;
		if (number.startsWith("##")) {
			isLineCall = false;
		} else if (number.startsWith("00") || number.startsWith("+")) {
			isLineCall = true;
		} else if (number.startsWith("#"))
			isLineCall = false;
		return isLineCall;
	}

	/**
	 * Only .mp3 names (looped through MediaPlayer) and .spx names (played by VoicemailPlayer)
	 * produce sound; other names are only logged.
	 */
	public static void PlayCustomCallTone(String fileName) {
		Session.logMessage(logTag, "Will attempt to play custom progress media: " + fileName);
		
		if (customProgressCanBePlayed) {
			try {
				// StopCallTone clears customProgressCanBePlayed, so after one custom tone starts,
				// later custom tones and the default ringing tone in PlayCallTone are skipped
				// until a new IpPhone_v2 resets the flag.
				StopCallTone();
				if (fileName.endsWith(".mp3")) {
					Uri uri = Uri.parse(fileName);
					synchronized (callingLock) {
						calling = new MediaPlayer();
						if (calling != null) {
							calling.release();
							calling = new MediaPlayer();
							calling.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
							calling.setDataSource(Session.getContext(), uri);
							calling.prepare();
							calling.setLooping(true);
							calling.start();
						}
					}
				} else if (fileName.endsWith(".spx")) {
					synchronized (callingLock) {
						spxPlayer = new VoicemailPlayer(-1, 1, false, 0, fileName);
						spxPlayer.Execute(new VoicemailStatus[0]);
					}
				}
			}catch (IllegalArgumentException ex) {
				Session.logMessage(logTag, "PlayCustomCallTone Exception", ex);
			} catch (SecurityException ex) {
				Session.logMessage(logTag, "PlayCustomCallTone Exception", ex);
			} catch (IllegalStateException ex) {
				Session.logMessage(logTag, "PlayCustomCallTone Exception", ex);
			} catch (IOException ex) {
				Session.logMessage(logTag, "PlayCustomCallTone Exception", ex);
			}
		}
	}

	/**
	 * vibrateOnly gives a single 500 ms vibration. Otherwise a prepaid user with a positive charge
	 * rate, or a postpaid user on a line call without transmutation, first hears the warning tone
	 * while this thread waits 2 s; the two tests are exclusive, so at most one warning plays. Then
	 * the looping calling resource starts unless StopCallTone has run since construction.
	 */
	protected void PlayCallTone(boolean isLineCall, boolean allowTransmutation,
                                boolean vibrateOnly) {
		if (vibrateOnly) {
			try {
				Vibrator v = (Vibrator) Session.getContext().getSystemService(
						Context.VIBRATOR_SERVICE);

				v.vibrate(500);

			} catch (Exception ex) {
				Session.logMessage(logTag, "Exception vibrating phone", ex);
			}
		} else {
			try {
				if (ServerHub.userInfo.isPrepaid && getChargeRate() > 0) {
					PlayLineCallTone();

					try {
						synchronized (this) {
							wait(2000);
						}
					} catch (InterruptedException ex) {
						Session.logMessage(logTag, "Error during wait()", ex);
					}
				}

				if (!ServerHub.userInfo.isPrepaid && isLineCall
						&& !allowTransmutation) {
					PlayLineCallTone();

					try {
						synchronized (this) {
							wait(2000);
						}
					} catch (InterruptedException ex) {
						Session.logMessage(logTag, "Error during wait()", ex);
					}
				}

				// The raw resource named calling, addressed by package name through an
				// android.resource URI.
				Uri uri = Uri.parse("android.resource://"
						+ Session.PackageName + "/raw/calling");

				synchronized (callingLock) {
					calling = new MediaPlayer();
					if (calling != null && customProgressCanBePlayed) {

						calling.release();
						calling = new MediaPlayer();
						calling.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
						calling.setDataSource(Session.getContext(), uri);
						calling.prepare();
						calling.setLooping(true);
						calling.start();
					}
				}
			} catch (IllegalArgumentException ex) {
				Session.logMessage(logTag, "PlayRingtone Exception", ex);
			} catch (SecurityException ex) {
				Session.logMessage(logTag, "PlayRingtone Exception", ex);
			} catch (IllegalStateException ex) {
				Session.logMessage(logTag, "PlayRingtone Exception", ex);
			} catch (IOException ex) {
				Session.logMessage(logTag, "PlayRingtone Exception", ex);
			}
		}
	}

	/**
	 * Player for .spx progress tones, stopped and cleared by StopCallTone.
	 */
	protected static VoicemailPlayer spxPlayer;

	/**
	 * Can be called repeatedly: each resource is nulled after release, so later calls skip it.
	 * Clearing customProgressCanBePlayed first, inside the lock, keeps a tone requested afterwards
	 * from starting. Only IllegalStateException is caught.
	 */
	public static void StopCallTone() {

		try {
			synchronized (callingLock) {
				customProgressCanBePlayed = false;
				if (calling != null) {
					calling.stop();
					calling.release();
					calling = null;
				}
				if (sounds != null) {
					sounds.stop(lineCallToneStream);
					sounds.stop(standByTone);
					sounds.unload(lineCallToneStream);
					sounds.unload(standByToneStream);
					sounds.release();
					sounds = null;
				}
				if (spxPlayer != null) {
					spxPlayer.Stop();
					spxPlayer = null;
				}
			}
		} catch (IllegalStateException ex) {
			Session.logMessage(logTag, "StopTone", ex);
		}
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	protected Integer doInBackground(Void... params) {
		try {
			// Make our priority high to run loop as fast as possible
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			// Recomputed as in InitIpPhone; a successful CreateCall overwrites it again after
			// reservation.
			if (isSponsoredCall) {
				int advertCreditInt = Session
						.GetAdvertCredit(ServerHub.callDetails.GetAdvertID());
				startingCreditBalance = ((float) advertCreditInt) / 100;
			} else {
				startingCreditBalance = ServerHub.userInfo.GetCreditBalance();
			}

			Session.SetCallEnded(false);
			// Only the caller reserves; on failure CreateCall has already published the error text
			// and the task returns -2.
			if (isCanCreateCall()) {
				if (!CreateCall(allowTransmutation)) {
					StopCallTone();
					Preferences.setBoolean(Preference.IsRecording, false);
					return -2;
				}

				// Ringing and recording flags are cleared before audio starts.
				StopCallTone();
				Preferences.setBoolean(Preference.IsRecording, false);
				String ip = ServerHub.callDetails.GetUDPIP();
				int port = ServerHub.callDetails.GetUDPPort();
				socket = new UDP(ip, port, 10);
			} else {
				socket = new UDP(ServerHub.callDetails.GetUDPIP(),
						ServerHub.callDetails.GetUDPPort(), 10);
			}

			// A VoIP server name beginning with VP-SEC marks the call secure; the display update
			// has to run on the UI thread.
			isSecureCall = ServerHub.callDetails.GetVoIPServer().startsWith(
					"VP-SEC");

			callActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CallActivity.ShowSecureCall(isSecureCall);
				}
			});

			Session.SetCallInProgress(true);
			audioManager = (AudioManager) Session.getContext()
					.getSystemService(Context.AUDIO_SERVICE);

			// Devices flagged by PhoneModel use MODE_IN_CALL; others on API 11 and later use
			// MODE_IN_COMMUNICATION.
			if (PhoneModel.ChangeVoIPProfile()) {
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}

			audioManager.setMicrophoneMute(false);
			audioManager.setSpeakerphoneOn(false);

			// Resets the low-latency flags, which makes InitPlayer build an AudioTrack.
			determineLowLatencyParameters();

			InitPlayer();

			// Prepare recorder to get audio from microphone
			if (!InitMic()) {
				// "Not Supported" matches no instruction, so onProgressUpdate shows it as an
				// error.
				publishProgress("Not Supported");
				return -4;
			}

			// The init packet identifies this side to the server before the recorder check and
			// before any audio is sent.
			SendInitPacket();

			// if audioRecorder not ready
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
				publishProgress(CallActivity.Error_Audio_Error);
				return -3;
			}

			// Charging starts now only when startChargingImmediately is true; otherwise a later
			// StartCounting command starts it.
			startCounting();

			// The echo canceller's delay buffer grows by the frames held back before playback
			// starts: a stored 10 becomes 15 with the default MinPacketsToPlay of 1.
			int speexQuality = Session.GetRelativeQuality(quality);
			int speexEchoTailLength = Preferences
					.getInt(Preference.EchoTailLength);
			int speexEchoDelayBufferSize = Preferences
					.getInt(Preference.EchoDelayBufferSize);

			speexEchoDelayBufferSize = speexEchoDelayBufferSize
					+ (MinPacketsToPlay * FramesInPacket);

			speex.Start(speexQuality, speexEchoTailLength,
					speexEchoDelayBufferSize, hasLowLatencyAudio, true);

			publishProgress(InstructionUpdateQuality);
			publishProgress(InstructionUpdateChargeRate);
			status = Status_Call_Started;

			// Starting at 0 makes the first pass take a coefficient sample.
			long lastAggregateCoefsTicks = 0;
			long aggregateUpdateInterval = 1000; // milliseconds

			// Schedules the unmute and volume steps 500 ms later on a separate thread.
			UnmuteMic();

			// Continue while stopped bool is false
			while (!stopped && Session.IsCallInProgress()) {

				// Each pass handles one 20 ms frame, paced by the blocking microphone read in
				// CheckRecordingBuffer.
				currentTicks = System.currentTimeMillis();

				// The order matters: CheckSocket sets shouldPlayback, JNI uses it while encoding
				// the new microphone frame, CheckPlaybackBuffer plays and may pop a packet, and
				// SendPacket sends once five frames are encoded.
				if (!isCallHeld && !putOnHold) {
					// Receive incoming packets into the playback queue
					CheckSocket();
					// Read recorded data from audiorecorder to 'recording'
					// buffer
					CheckRecordingBuffer();
					// Perform echo cancellation/coding/decoding of speex
					JNI();
					// Check contents of decoded buffer and play audio if any
					CheckPlaybackBuffer();
					// Send packet once all frames of a packet are encoded
					SendPacket();

					if (currentTicks >= lastAggregateCoefsTicks
							+ aggregateUpdateInterval) {
						AggregateCoefs();
						lastAggregateCoefsTicks = currentTicks;
					}

				} else {
					// While held the audio path is skipped; every 5 s a local hold sends a StandBy
					// command, and a remote hold sends a DTX packet and reads the socket, where a
					// voice packet triggers ResumeCall.
					if (currentTicks >= previousStandbyPacketSent
							+ sendStandbyPacketInterval) {
						if (isCallHeld) {
							SendStandBy();
						} else {
							if (putOnHold) {

								socket.SendPacket(SpeexSilencePacket,
										SpeexSilenceLength);
								CountSent(SpeexSilenceLength);
								CheckSocket();
							}
						}

						previousStandbyPacketSent = System
								.currentTimeMillis();
					}

					// Sleeps 500 ms between hold checks instead of spinning.
					synchronized (this) {
						wait(500);
					}
				}
			}

		} catch (Exception ex) {
			// Any exception ends the call as dropped; the method still returns 0 after the finally
			// block.
			stopped = true;
			Session.logMessage(logTag, "IpPhone Main", ex);
			callEndReason = CallEndDropped;
		} finally {
			// Runs on every exit path, including the -2, -3 and -4 returns.
			Session.SetCallInProgress(false);
			status = Status_Call_Finished;
			ServerHub_v2.CancelActiveCall();
			stopped = true;
			KillPhone();
		}

		return 0;
	}

	/**
	 * With data counting the timer fires every second from now; otherwise the first tick comes
	 * after minCallTime seconds and then every timerUpdateUIInterval seconds. The immediate
	 * UpdateUI bills the minimum up front: with minCallTime 60 and interval 6 it charges 60/60 of
	 * the rate at start, then 6/60 of it at 60 s, 66 s and so on.
	 */
	private void startCounting() {
		// Reached from doInBackground and, after a StartCounting command, from onProgressUpdate on
		// the UI thread.
		if (startChargingImmediately) {
			countingStarted = true;
			startTime = SystemClock.elapsedRealtime();
			publishProgress(InstructionStartTimer);
			UpdateUI();
			lastUIUpdate = (SystemClock.elapsedRealtime() - startTime);
			if (isDataCount) {
				timerUpdateUI.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						IpPhone_v2.this.UpdateUI();
					}
				}, 0, 1000);
			} else {
				timerUpdateUI.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						IpPhone_v2.this.UpdateUI();
					}
				}, minCallTime * 1000, timerUpdateUIInterval * 1000);
			}
		}
	}

	/**
	 * Clears all low-latency settings and logs the zero values, leaving the standard AudioTrack
	 * path selected.
	 */
	@SuppressLint("NewApi")
	private void determineLowLatencyParameters() {
		nativeFramesPerBuffer = 0;
		nativeSampleRate = 0;
		hasLowLatencyAudio = false;
		Session.logMessage(logTag,
				"determineLowLatencyParameters(): nativeSampleRate=="
						+ nativeSampleRate + ", nativeFramesPerBuffer=="
						+ nativeFramesPerBuffer);

	}

	/**
	 * Two bytes: the conversation id, then 0 from the caller or 1 from the callee. Nothing is sent
	 * while the id is -1, the value onPostExecute stores after a call; CheckSocket resends it
	 * after a rejoin opens a new socket.
	 */
	public void SendInitPacket() {
		if (CallDetails.conversationId != -1) {
			byte[] init;
			if (isCanCreateCall()) {
				init = new byte[] { CallDetails.conversationId, 0 };
				Session.logMessage(logTag, "Sending Init Packet: { "
						+ CallDetails.conversationId + ", 0 }");
			} else {
				init = new byte[] { CallDetails.conversationId, 1 };
				Session.logMessage(logTag, "Sending Init Packet: { "
						+ CallDetails.conversationId + ", 1 }");

			}

			socket.SendPacket(init, init.length);
		}
	}

	/**
	 * On devices flagged by PhoneModel it unmutes, switches to the communication mode (in-call
	 * mode below API 11) and raises the suggested stream 20 steps. shutdown does not cancel the
	 * delayed task, since a scheduled executor runs pending delayed tasks after shutdown by
	 * default.
	 */
	private void UnmuteMic() {
		ScheduledExecutorService executor = Executors
				.newScheduledThreadPool(1);

		executor.schedule(new Runnable() {
			private final AudioManager am = audioManager;

			@SuppressLint("InlinedApi")
			@Override
			public void run() {

				if (PhoneModel.ChangeVoIPProfile()) {
					am.setMicrophoneMute(false);
					if (Integer.valueOf(android.os.Build.VERSION.SDK) >= 11) {
						am.setMode(AudioManager.MODE_IN_COMMUNICATION);
					} else {
						am.setMode(AudioManager.MODE_IN_CALL);
					}
					am.setMicrophoneMute(false);
					for (int i = 0; i < 20; i++) {
						am.adjustSuggestedStreamVolume(
								AudioManager.ADJUST_RAISE,
								AudioManager.USE_DEFAULT_STREAM_TYPE, 0);
					}
				}

			}
		}, 500, TimeUnit.MILLISECONDS);
		executor.shutdown();
	}

	/**
	 * Drains every waiting datagram each pass, then sets shouldPlayback from the buffer level; a
	 * pending rejoin is handled before each read.
	 */
	protected void CheckSocket() {

		do {
			if(rejoinNeeded && allowCallRejoining) {

				RejoinRequest rejoinRequest = new RejoinRequest(callRole);
				boolean result = rejoinRequest.rejoin();
				Session.logMessage(logTag, "Rejoin: Result:" + result);


				// On success the old socket is replaced by one to the UDP endpoint now in
				// callDetails, and the init packet is resent so the server can place this side
				// again.
				if(result) {

					socket.Close();
					// Reset the socket so call will resume.
					socket = null;
					String ip = ServerHub.callDetails.GetUDPIP();
					int port = ServerHub.callDetails.GetUDPPort();
					socket = new UDP(ip, port, 10);

					SendInitPacket();

					Session.logMessage(logTag, "Rejoin: Wifi state changed.  Rejoining call as "
							+ callRole
							+ ", using udp ip "
							+ ip
							+ ", and port "
							+ port);

				} else {
					Session.logMessage(logTag, "Rejoin: Permission not given to rejoin as " + callRole + " from the server, or the request failed.");
				}
				// Both flags are cleared even on failure, so another attempt needs a new
				// triggerRejoin.
				rejoinInProgress = false;
				rejoinNeeded = false;
			}

			// Get next message from queue into 'packet'
			packet = socket.RecievePacket(229);

			// No datagram waiting: feed the watchdog, note an empty buffer and stop draining. On
			// timeout the end message depends on whether the device is online.
			if (packet == null) {
				watchDog.Update();

				if (watchDog.IsTimedOut()) {
					callEndReason = CallEndDropped;
					stopped = true;
					if (!Session.IsOnline()) {
						publishProgress(AppStrings.Text_No_Connection);
					} else {
						publishProgress(CallActivity.Text_Call_Ended);
					}
				}

				if (bufferedPacketCount == 0) {
					playbackBufferWasEmpty = true;
				}
				// Nothing to do
				break;
			}

			// Reset counter
			if (watchDog.IsStarted()) {
				// Any datagram restarts the silence timing.
				watchDog.Stop();
			}

			int packetLength = packet.getLength();
			CountReceived(packetLength);

			// If received packet has DTX
			if (packetLength < 9 && bufferedPacketCount == 0) {
				// A datagram under 9 bytes with nothing buffered is DTX and is not queued; the
				// same short datagram arriving while packets are buffered is queued like voice.
				receivedDTX = true;
			} else {
				// 229 bytes marks a control packet whose first byte is the command.
				if (packetLength == 229) {
					ProcessMetaPacket(packet.getData()[0]);
				} else {
					// Voice arriving during a remote hold resumes the call.
					if (putOnHold) {
						ResumeCall();
					}

					PushPacket(packet);

				}
			}
		} while (packet != null);

		// Trigger playback once the minimum amount of packets is received
		if (bufferedPacketCount > MinPacketsToPlay) {
			// Playback begins only above MinPacketsToPlay, so with the default 1 two packets must
			// be buffered.
			shouldPlayback = true;
		}

		if (playbackBufferWasEmpty) {
			// With MinPacketsToPlay 0, DTX received on an empty buffer holds playback off; the DTX
			// state clears once a packet is buffered.
			if (receivedDTX && MinPacketsToPlay == 0) {
				shouldPlayback = false;
				if (bufferedPacketCount > 0) {
					receivedDTX = false;
					playbackBufferWasEmpty = false;
				}
			}
		}

		// An empty buffer always stops playback, so JNI is never given the head slot of an empty
		// ring.
		if (bufferedPacketCount == 0) {
			shouldPlayback = false;
		}
	}

	public void CheckRecordingBuffer() {
		// The static recorder is read once into a local, since ReleaseMic, reached from HoldCall,
		// can set the field to null.
		AudioRecord currentRecorder = recorder;
		if (currentRecorder != null) {
			currentRecorder.read(recordingBuffer, 0, FrameSize);
			recordMicrophone(createRecordingName());
		}
	}

	/**
	 * Copies the frame because recordingBuffer is overwritten on the next pass, then starts at
	 * most one writer thread. The writer appends to record_mic.pcm in the call's folder, sleeps 1
	 * s when the queue is empty, and ends once the queue is empty and IsRecording is false.
	 */
	private void recordMicrophone(final String path) {

		if (Preferences.getBoolean(Preference.RecordingEnabled) && Preferences.getBoolean(Preference.IsRecording)) {

			final byte[] recordingBufferForFile = new byte[FrameSize];

			System.arraycopy(recordingBuffer, 0, recordingBufferForFile, 0,
					FrameSize);

			recordingQueueMic.offer(ByteBuffer.wrap(recordingBufferForFile));

			if (!recordingThreadStartedMic) {
				recordingThreadStartedMic = true;
				Executor writerExecutor = Executors.newSingleThreadExecutor();

				writerExecutor.execute(new Runnable() {

					@Override
					public void run() {
						FileOutputStream fileOutputStream = null;
						try {
							fileOutputStream = new FileOutputStream(path
                                    + "/record_mic.pcm", true);
						} catch (FileNotFoundException fnfex) {
							Session.logMessage(logTag, "File Not Found. "+path
                                    + "/record_mic.pcm, " + fnfex.getMessage());
						}

						Session.logMessage(logTag,
								"Recording Call to "+path);
						while (!recordingQueueMic.isEmpty() || Preferences.getBoolean(Preference.IsRecording)) {
							ByteBuffer poll = recordingQueueMic.poll();
							if (poll != null) {
								byte[] byteItem = poll.array();
							} else {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
								}
								continue;
							}
							try {
                                fileOutputStream.write(poll.array(), 0, FrameSize);
							} catch (Exception ioex) {
								Session.logMessage(
										logTag,
										"Error writing to. "+path
                                                + "/record_mic.pcm, " + ioex.getMessage());
							}
						}
						if (fileOutputStream != null) {
							try {
								fileOutputStream.close();
							} catch (IOException ioex) {
								Session.logMessage(
										logTag,
										"Error closing. "+path
                                                + "/record_mic.pcm, " + ioex.getMessage());
							}
						}
						recordingThreadStartedMic = false;
					}
				});
			}
		}
	}

	/**
	 * Queues the played frame, or the shared SilenceFrame when silence was written, for
	 * record_player.pcm; its writer thread works like the one in recordMicrophone.
	 */
	private void recordPlayer(final int offset, boolean isSilenceFrame, final String path) {

		if (Preferences.getBoolean(Preference.RecordingEnabled) && Preferences.getBoolean(Preference.IsRecording)) {
			final byte[] recordingBufferForFile = new byte[FrameSize];

			if(isSilenceFrame) {
				recordingQueuePlayer.offer(ByteBuffer.wrap(SilenceFrame));
			} else {
				System.arraycopy(decodedBuffer, offset, recordingBufferForFile, 0,
                        FrameSize);

				recordingQueuePlayer.offer(ByteBuffer.wrap(recordingBufferForFile));
			}


			if (!recordingThreadStartedPlayer) {
				recordingThreadStartedPlayer = true;
				Executor writerExecutor = Executors.newSingleThreadExecutor();
				writerExecutor.execute(new Runnable() {

					@Override
					public void run() {
						FileOutputStream fileOutputStream = null;
						try {
							fileOutputStream = new FileOutputStream(path
                                    + "/record_player.pcm", true);
                        } catch (FileNotFoundException fnfex) {
							Session.logMessage(logTag, "File Not Found. "  + path
                                    + "/record_player.pcm, " + fnfex.getMessage());
						}

						Session.logMessage(logTag,
								"Recording Call to "+path);
						while (!recordingQueuePlayer.isEmpty() || Preferences.getBoolean(Preference.IsRecording)) {
							ByteBuffer poll = recordingQueuePlayer.poll();
							if (poll != null) {
								byte[] byteItem = poll.array();
							} else {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
								}
								continue;
							}
							try {
                                fileOutputStream.write(poll.array(), 0, FrameSize);
							} catch (Exception ioex) {
								Session.logMessage(
										logTag,
										"Error writing to. "+path
                                                + "/record_player.pcm, " + ioex.getMessage());
							}
						}
						if (fileOutputStream != null) {
							try {
								fileOutputStream.close();
							} catch (IOException ioex) {
								Session.logMessage(
										logTag,
										"Error closing. " + path
                                                + "/record_player.pcm, " + ioex.getMessage());
							}
						}
						recordingThreadStartedPlayer = false;
					}
				});
			}
		}
	}

	/**
	 * One native call per pass encodes the microphone frame into encodedBuffer; when playing it
	 * also receives the head packet along with decodedBuffer. The last two flags tell it whether
	 * playback is idle and whether the microphone is muted.
	 */
	public void JNI() {
		if (!shouldPlayback) {
			if (audioManager.isMicrophoneMute()) {
				encodedBytes = speex
						.appJNI(recordingBuffer, null, encodedBuffer,
								decodedBuffer, encodedFrameCount,
								decodedFrameIndex, echoCancelledBuffer,
								isEchoCancel, true, true);
			} else {
				encodedBytes = speex
						.appJNI(recordingBuffer, null, encodedBuffer,
								decodedBuffer, encodedFrameCount,
								decodedFrameIndex, echoCancelledBuffer,
								isEchoCancel, true, false);
			}

		} else {
			if (audioManager.isMicrophoneMute()) {
				encodedBytes = speex.appJNI(recordingBuffer,
						PlaybackQueue[head], encodedBuffer, decodedBuffer,
						encodedFrameCount, decodedFrameIndex,
						echoCancelledBuffer, isEchoCancel, false, true);
			} else {
				encodedBytes = speex.appJNI(recordingBuffer,
						PlaybackQueue[head], encodedBuffer, decodedBuffer,
						encodedFrameCount, decodedFrameIndex,
						echoCancelledBuffer, isEchoCancel, false, false);
			}

			// decodedFrameIndex advances only while playing and wraps after five frames, matching
			// one packet.
			decodedFrameIndex++;
			if (decodedFrameIndex == FramesInPacket) {
				decodedFrameIndex = 0;
			}
		}
		// Counted on every pass, playing or not, so a packet goes out every five frames.
		encodedFrameCount++;
	}

	/**
	 * Writes one 320-byte frame to the track each pass, decoded audio when shouldPlayback is set
	 * and a silent frame otherwise, keeping the stream fed.
	 */
	public void CheckPlaybackBuffer() {

		if (shouldPlayback) {

			if (!hasLowLatencyAudio) {
				track.write(decodedBuffer, decodedFrameIndex * FrameSize,
						FrameSize);

				recordPlayer(decodedFrameIndex * FrameSize, false, createRecordingName());
			}

			// Remove one frame from counter
			bufferedFrameCount--;

			// Remember minimum frames count since last check
			if (bufferedFrameCount < minFramesInPlaybackBuffer) {
				minFramesInPlaybackBuffer = bufferedFrameCount;
			}

			// If we decoded all buffered frames pop next packet
			if (bufferedFrameCount % FramesInPacket == 0) {
				// When the frame count reaches a multiple of 5 the head packet is used up. With 2
				// packets (10 frames) buffered, the fifth frame leaves 5 and pops one packet, the
				// tenth leaves 0 and pops the other.
				PopPacket();

				// Check periodically how much packets in buffer we have on
				// average
				if (currentTicks >= previousCheckAdjustPlayback
						+ analysePeriod) {
					// At most once per analysePeriod, measured from the last adjustment.
					AdjustPlayback();
				}
			}

			// Playing a frame clears the DTX and empty-buffer markers.
			receivedDTX = false;
			playbackBufferWasEmpty = false;
		} else {

			if (!hasLowLatencyAudio) {
				track.write(SilenceFrame, 0, FrameSize);

				recordPlayer(0, true, createRecordingName());
			}
		}
	}

	/**
	 * Builds the folder name once per call as call_ plus the current milliseconds, preferring
	 * app-specific external storage and falling back to internal files, and creates it; later
	 * calls return the same path.
	 */
	private String createRecordingName() {
	    synchronized (recordingNameLock) {
            if (Strings.isNullOrEmpty(recordingName)) {

                File storageDir = Session.getContext().getExternalFilesDir(null);
                if (storageDir == null) {
                    storageDir = Session.getContext().getFilesDir();
                }
                String storageDirectory = storageDir.getPath();
                long currMillis = Calendar.getInstance().getTime().getTime();
                recordingName = storageDirectory + "/call_recordings/call_"
                        + currMillis;
                File file = new File(recordingName);
                file.mkdirs();
            }
            return recordingName;
        }
    }

	/**
	 * Fires once every five encoded frames; a result under 9 bytes counts as silence and follows
	 * the DTX skipping rule kept in dtxSkipCounter.
	 */
	protected void SendPacket() {
		if (encodedFrameCount == FramesInPacket) {
			encodedFrameCount = 0;

			if (encodedBytes < 9 && dtxSkipCounter < dtxSkipMax) {
				if (!sendDTX) {
					socket.SendPacket(SpeexSilencePacket, SpeexSilenceLength);
					CountSent(SpeexSilenceLength);
					sendDTX = true;
				} else {
					dtxSkipCounter++;
				}
			} else {
				sendDTX = false;
				socket.SendPacket(encodedBuffer, encodedBytes);
				CountSent(encodedBytes);
				dtxSkipCounter = 0;
			}
		}
	}

	/**
	 * Trims latency using the lowest fill seen in the window: packets above MaxMinPackets are
	 * popped and frames above MaxMinFrames are subtracted. With MaxMinPackets 2, a window low of 2
	 * packets and 7 frames pops none and subtracts 5 frames; a low of 4 packets pops 2 and
	 * recomputes frames as the low minus 10 minus 2.
	 */
	protected void AdjustPlayback() {
		int PacketsToRemove = minPacketsInPlaybackBuffer - MaxMinPackets;
		int FramesToRemove = minFramesInPlaybackBuffer - MaxMinFrames;

		Log.i(logTag, "Adjust: MIN: " + MaxMinPackets
				+ "  MinPacketsInBuffer: " + minPacketsInPlaybackBuffer
				+ "  PacketsToRemove: " + PacketsToRemove);

		if (PacketsToRemove > 0) {
			for (int i = 0; i < PacketsToRemove; i++) {
				PopPacket();
			}
			FramesToRemove = minFramesInPlaybackBuffer
					- (PacketsToRemove * FramesInPacket) - MaxMinFrames;
		}

		if (FramesToRemove > 0) {
			bufferedFrameCount -= FramesToRemove;
		}

		// Restarts the window and resets the minima to a full queue so the next window measures
		// afresh.
		previousCheckAdjustPlayback = System.currentTimeMillis();

		minPacketsInPlaybackBuffer = queueLength;
		minFramesInPlaybackBuffer = minPacketsInPlaybackBuffer
				* FramesInPacket;

	}

	/**
	 * Advances head with wrap-around, so 17 becomes 0, and records a new window minimum for
	 * packets and frames together.
	 */
	protected void PopPacket() {
		head++;

		if (head >= queueLength) {
			head -= queueLength;
		}
		bufferedPacketCount--;

		if (minPacketsInPlaybackBuffer > bufferedPacketCount) {
			minPacketsInPlaybackBuffer = bufferedPacketCount;
			minFramesInPlaybackBuffer = bufferedFrameCount;
		}
	}

	/**
	 * Drops the datagram when all 18 slots are full; otherwise the slot takes the datagram's data
	 * array and each packet adds five frames.
	 */
	protected void PushPacket(DatagramPacket packet) {

		if (bufferedPacketCount < queueLength) {
			PlaybackQueue[tail] = packet.getData();

			tail++;

			if (tail >= queueLength) {
				tail -= queueLength;
			}
			bufferedPacketCount++;
			bufferedFrameCount += FramesInPacket;
		}
	}

	/**
	 * Adds one billing tick to voipUnitsConsumed, with the rate as units per minute: before
	 * minCallTime seconds have passed the whole minimum is charged, afterwards one increment. With
	 * rate 0.10, minCallTime 60 and increment 6, the first tick adds 0.1 and each later one 0.01.
	 * The caller uses its own coefficients and the callee the MT ones.
	 */
	protected void UpdateUnitsConsumed() {

		float currentChargeRate = 0;
		if (isCanCreateCall()) {
			currentChargeRate = GetCoefValue();
		}
        else
		{
			currentChargeRate = GetMTCoefValue();
		}

		long currentTime = (SystemClock.elapsedRealtime() - startTime);
		currentTime = currentTime / 1000;

		if (currentTime >= minCallTime) {
			// Here we update VoIP Units consumed
			newVoipUnitsConsumed = ((float) timerUpdateUIInterval / 60)
					* currentChargeRate;
			// Truncates to five decimals so float noise does not build up over many ticks.
			newVoipUnitsConsumed = RemoveInsignificantDigits(newVoipUnitsConsumed);
		} else {
			// Here we update VoIP Units consumed
			newVoipUnitsConsumed = ((float) minCallTime / 60)
					* currentChargeRate;
		}
		voipUnitsConsumed += newVoipUnitsConsumed;
		voipUnitsConsumed = RemoveInsignificantDigits(voipUnitsConsumed);
		float voipUnitsConsumedDouble = Round(voipUnitsConsumed);

		// runningBalance holds the total consumed, rounded up to cents, not the remaining credit.
		runningBalance = voipUnitsConsumedDouble;
		Session.logMessage(logTag, "Units" + " " + newVoipUnitsConsumed
				+ "      " + "Total Consumed: " + voipUnitsConsumed);
	}

	/**
	 * Goes through Float.toString so the decimal shown is the one truncated, e.g. 0.0123456
	 * becomes 0.01234.
	 */
	public static float RemoveInsignificantDigits(float value) {
		BigDecimal bd = new BigDecimal(Float.toString(value));
		bd = bd.setScale(5, BigDecimal.ROUND_DOWN);
		return bd.floatValue();
	}

	/**
	 * Rounds toward positive infinity at two decimals, e.g. 0.01234 becomes 0.02 and 1.231 becomes
	 * 1.24.
	 */
	public static float Round(float value) {
		BigDecimal bd = new BigDecimal(Float.toString(value));
		bd = bd.setScale(2, BigDecimal.ROUND_CEILING);
		return bd.floatValue();
	}

	/**
	 * Runs on the Timer thread; the counting mode is recomputed each tick because quality, and
	 * with it the coefficient, can change during the call.
	 */
	public void UpdateUI() {
		isDataCount = IsCountingData(isCanCreateCall());
		if (isDataCount) {
			publishProgress(InstructionUpdateDataCounter);
		} else {
			UpdateUnitsConsumed();
			publishProgress(InstructionUpdateUnitCounter);
		}
	}

	/**
	 * Values other than 0 and 1, including higher quality levels sent by the far side, select the
	 * high coefficient.
	 */
	private static float GetCoefValue() {
		if (quality == 0) {
			return Session.lowCoef;
		} else if (quality == 1) {
			return Session.mediumCoef;
		} else {
			return Session.highCoef;
		}
	}

	private static float GetMTCoefValue() {
		if (quality == 0) {
			return Session.lowMTCoef;
		} else if (quality == 1) {
			return Session.mediumMTCoef;
		} else {
			return Session.highMTCoef;
		}
	}

	/**
	 * Caller coefficients for the dialling side, MT coefficients for the answering side.
	 */
	public float getChargeRate() {
		if(isCanCreateCall()) {
			return GetCoefValue();
		}

		return GetMTCoefValue();
	}
	

	/**
	 * Runs the UI action for each instruction string; any exception is logged rather than ending
	 * the task.
	 */
	@Override
	protected void onProgressUpdate(String... values) {
		try {
			String instruction = values[0];

			if (instruction.equals(InstructionUpdateDataCounter)) {
				// Data totals include 28 bytes of overhead per datagram.
				int totalDataUsed = totalDataReceived + totalDataSent;
				callActivity.UpdateDataCounter(totalDataUsed);
			} else if (instruction.equals(InstructionUpdateUnitCounter)) {

				// Shows the latest tick's amount, truncated then rounded up to cents, beside the
				// running total.
				float voipUnitsConsumedNow = RemoveInsignificantDigits(newVoipUnitsConsumed);
				voipUnitsConsumedNow = Round(voipUnitsConsumedNow);
				CallActivity.UpdateUnitCounter(runningBalance,
						voipUnitsConsumedNow, true);
			} else if (instruction.equals(InstructionSetConnecting)) {
				CallActivity.SetCallStatus(false, AppStrings.Text_Connecting);
			} else if (instruction.equals(InstructionSetCalling)) {
				CallActivity.SetCallStatus(false, AppStrings.Text_Calling);
			} else if (instruction.equals(InstructionSetRinging)) {
				CallActivity.SetCallStatus(false, AppStrings.Text_Ringing);
			} else if (instruction.equals(InstructionStartTimer)) {
				// Also marks the call in progress and starts the UI timer from startTime.
				Session.SetCallInProgress(true);
				callActivity.StartCallTimer(startTime);
			} else if (instruction.equals(InstructionProcessMetaPacket)) {
				// values[1] carries the quality number from ProcessMetaPacket; the static quality
				// set here is what later charge ticks use.
				Integer com = Integer.parseInt(values[1]);

				callActivity.UpdateQualityDisplay(com);
				quality = com;
				callActivity.UpdateChargeRate();
			} else if (instruction.equals(InstructionUpdateQuality)) {
				// nothing to do
			} else if (instruction.equals(InstructionUpdateChargeRate)) {
				callActivity.UpdateChargeRate();
			} else if (instruction.equals(InstructionStartCounting)) {
				// Starts counting on the UI thread when a StartCounting command has arrived.
				startCounting();
				callActivity.UpdateChargeRate();
			} else if (instruction.equals(InstructionHoldCall)) {
				// StopCallTone may have released the pool, so it is reloaded before the standby
				// tone plays.
				if (sounds == null) {
					LoadSounds();
				}
				standByToneStream = sounds.play(standByTone, 1.0f, 1.0f, 1, 0,
						1.0f);
				callActivity.ShowMessage(CallActivity.Text_On_Hold);
			}
			else if (instruction.equals(InstructionShowMessage)) {
				String message = values[1];

				if (message != null)
					callActivity.ShowMessage(message);
			} else if (instruction.equals(InstructionResumeCall)) {
				// Only values[0] is read here; the callee number is rebuilt from callDetails,
				// passed through dialling rules and the alias map, and given a 00 prefix. A number
				// that does not parse as a long keeps its dialling-rules form.
				String callee;
				if (canCreateCall)
					callee = ServerHub.callDetails.GetDialledNumber();
				else
					callee = ServerHub.callDetails.GetPhoneNumber();

				try {
					callee = ServerHub.callDetails.ApplyDiallingRules(callee);
					long callee_long = Long.parseLong(callee);
					callee = String
							.valueOf(Session
									.getAliasMappedToUserExt(callee_long));
					if (!callee.startsWith("00")) {
						callee = "00" + callee;
					}
				} catch (NumberFormatException nfe) {
				}

				callActivity.SetPhoneNumber(callee);

				if (audioManager == null) {
					audioManager = (AudioManager) Session.getContext()
							.getSystemService(Context.AUDIO_SERVICE);
				}

				// Sets the voice-call stream to index 20.
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
						20, 0);

			} else {
				// Every unmatched string is treated as an error message.
				callActivity.StopCallTimer();
				CallActivity.SetErrorMessage(instruction);
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "Progress Update", ex);
		}
	}

	/**
	 * Runs after the task ends: records the recent call, settles sponsored credit, resets the
	 * conversation id and stops timers and tones.
	 */
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);

		// Duration stays 0 when counting never set startTime.
		int callDuration = 0;
		if (startTime > 0) {
			callDuration = ((int) ((SystemClock.elapsedRealtime() - startTime) / 1000));
		}

		// Units are stored in hundredths after rounding up, so 1.231 gives 1.24 and then 124.
		int units = (int) (Round(voipUnitsConsumed) * 100);

		int dataUsed = totalDataReceived + totalDataSent;

		RecentCall r = new RecentCall(callType,
				ServerHub.callDetails.GetDialledNumber(), callDuration, units,
				dataUsed);
		Session.SaveNumberToDb(r);
		DialpadFragment.UpdateScreen();

		if (ServerHub.callDetails.IsSponsoredCall()) {
			// Remaining sponsored credit in hundredths: a start of 2.50 and 124 units used leave
			// 126.
			int startCreditBalanceInt = (int) (startingCreditBalance * 100);
			int remainingSponsoredCredit = startCreditBalanceInt - units;
			Session.UpdateAdvertCredit(ServerHub.callDetails.GetAdvertID(),
					remainingSponsoredCredit);
			ServerHub.callDetails.ResetSponsoredCall();
			Session.logMessage(logTag, "Remaining Sponsor Credit: "
					+ sponsorCredit);
			Session.logMessage(logTag,
					"Remaining Sponsor Credit Integer: "
							+ remainingSponsoredCredit);
		}

		// -1 stops SendInitPacket from sending until a new id is set.
		CallDetails.conversationId = -1;
		StopCallTone();
		Session.SetCallInProgress(false);
		// Stop timer to increment UI timer
		timerUpdateUI.cancel();
		callActivity.StopCallTimer();
		DialpadFragment.UpdateCallButton();
		startTime = 0;
		StopCallTone();
		Preferences.setBoolean(Preference.IsRecording, false);
	}

	protected String NumberReplacement(String number) {
		StringBuilder phoneNumber = new StringBuilder(number);
		return phoneNumber.toString();
	}

	/**
	 * Reserves the call while a helper thread handles ringing; returns true only when the node
	 * status is Reserved.
	 */
	protected boolean CreateCall(boolean allowTransmutation) {
		NodeStatus nodeStatus = NodeStatus.Error;
		String originalNumber = ServerHub.callDetails.GetPhoneNumber();
		// A line call also needs transmutation allowed; otherwise it is treated as not a line
		// call.
		boolean isLineCall = IsLineCall(originalNumber);
		if (isLineCall && allowTransmutation) {
			isLineCall = true;
		} else {
			isLineCall = false;
		}
		// A leading ## forces a collect call; a leading 0000, or the SMS-only app, forces a direct
		// call.
		boolean isForcedCollectCall = originalNumber.startsWith("##");
		boolean isForcedDirectCall = originalNumber.startsWith("0000")||Session.isSMSOnlyApp;
		String number = ServerHub.callDetails
				.ApplyDiallingRules(originalNumber);

		status = Status_Wait_For_Answer;

		// The ringing thread starts before reservation, and its queue is handed to V2_Reserve so
		// progress during reservation can start the ringing tone.
		BlockingQueue<Integer> triggerRingingQueue = PlayRingtoneOnProgessInParallel(isLineCall);

		String advertID = "";
		currentAdvertID = 0;
		if (isSponsoredCall) {
			advertID = String.valueOf(ServerHub.callDetails.GetAdvertID());
			currentAdvertID = ServerHub.callDetails.GetAdvertID();
		}

		nodeStatus = ServerHub_v2.V2_Reserve(number, isLineCall,
				triggerRingingQueue, isForcedCollectCall, advertID,
				isForcedDirectCall);

		//Inform UI that we are in calling state
		publishProgress(InstructionSetCalling);

		boolean result = false;
		// Failure: the call is logged as missed, sponsorship cleared and the error text published,
		// which onProgressUpdate shows as an error.
		if (nodeStatus != NodeStatus.Reserved) {  // On error
			callType = CallType.MISSED_OUTBOUND;
			ServerHub.callDetails.ResetSponsoredCall();
			isSponsoredCall = false;
            String errMsg = nodeStatus.getCallActivityErrorMessage(MainActivity.getInstance());
			publishProgress(errMsg);
			result = false;
		} else { // On Success

			// Zeroing the coefficients makes the caller's rate 0, so IsCountingData selects data
			// counting and no units are charged.
			if (isForcedCollectCall) {
				Session.lowCoef = 0;
				Session.mediumCoef = 0;
				Session.highCoef = 0;
			}

            UdpDetails callDetails = ServerHub_v2.getConnectedCallDetails();

			// The reservation result decides whether charging starts at once or waits for a
			// StartCounting command.
			startChargingImmediately = callDetails.isStartChargingImmediately();

			publishProgress(InstructionUpdateChargeRate);
			AudioManager audioManager = (AudioManager) Session.getContext()
					.getSystemService(Context.AUDIO_SERVICE);

			audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
					20, 0);

			if (!allowTransmutation) {
				String callee = number;

				// E.g. 0044123 becomes +44123, 44123 becomes +44123, and numbers starting with #
				// or + are kept as they are.
				if (callee.startsWith("00")) {
					callee = callee.replaceFirst("00", "+");
				} else if (callee.startsWith("+")) {
					callee = callee.replaceFirst("\\+", "+");
				} else if (!callee.startsWith("#")){
					callee = "+" + callee;
				}

				ServerHub.callDetails.SetPhoneNumber(callee);

				onProgressUpdate(InstructionResumeCall, callee);
			}

			// Numbers not yet known as app users are cleaned and added.
			if (!allowTransmutation && !Session.IsAppUser(originalNumber)) {
				try {
					String number_parsed = Session
							.RemoveInvalidLongDigits(originalNumber);
					number_parsed = Session.ReplaceInvalidDigits(number_parsed);
					Session.AddNumberToAppUsers(number_parsed);
				} catch (Exception ex) {
					Session.logMessage(logTag, "Invalid Long", ex);
				}
			}

			Session.Server.ClientCalling(callDetails);


			/** Starting balance: advert balance for sponsored calls, user credit otherwise **/
			if (isSponsoredCall) {
				// The starting balance is taken again now that the call is reserved.
				startingCreditBalance = ServerHub.callDetails.GetAdvertBalance();
			} else {
				startingCreditBalance = ServerHub.userInfo.GetCreditBalance();
			}
			Session.logMessage(logTag, "CreateCall: startingCreditBalance: "
					+ startingCreditBalance);

			// STOP_RINGING ends the ringing thread's drain loop and stops any tone it started.
			try {
				//to stop playing ringtone
				triggerRingingQueue.put(STOP_RINGING);
			} catch (InterruptedException e) {
				Session.logMessage(logTag, "Error stopping ring tone.");
			}
			result = true;
		}

		return result;
	}

	/**
	 * Starts one worker that waits up to RingingTimeout seconds for a first signal, and returns
	 * the queue at once. A first value shows Ringing and, if not negative, starts the tone; the
	 * worker then polls until it gets zero or less or a poll times out, and stops the tone it
	 * started. For 5 then -1, the tone starts on 5 and stops on -1; with no signal in time the
	 * worker ends without showing Ringing.
	 */
	public BlockingQueue<Integer> PlayRingtoneOnProgessInParallel(
            final boolean isLineCall) {
		/**
		 * this queue is used to trigger playing of ringing tone; negative
		 * values stop it
		 */
		final BlockingQueue<Integer> triggerRingingQueue = new LinkedBlockingQueue<Integer>();

		ExecutorService es = Executors.newSingleThreadExecutor();

		final IpPhone_v2 phone_v = this;

		Runnable playRingtoneOnProgress = new Runnable() {

			final IpPhone_v2 ipPhoneV2 = phone_v;
			final BlockingQueue<Integer> playRingingQueue = triggerRingingQueue;

			@Override
			public void run() {
				boolean playToneStarted = false;
				try {
					int ringingTimeoutInSeconds = Preferences
							.getInt(Preference.RingingTimeout);

					Integer pollResult = playRingingQueue.poll(
							ringingTimeoutInSeconds, TimeUnit.SECONDS);
					if (pollResult != null) {
						ipPhoneV2.publishProgress(InstructionSetRinging);

						// messages less then 0 are used as stop messages
						if (pollResult >= 0) {
							// signal 27 only vibrates
							ipPhoneV2.PlayCallTone(isLineCall,
									ipPhoneV2.allowTransmutation,
									pollResult == 27);
							playToneStarted = true;
						}

						// consume all messages available in queue
						while (true) {
							if (pollResult == null || pollResult <= 0) {
								break;
							}

							pollResult = playRingingQueue.poll(
									ringingTimeoutInSeconds, TimeUnit.SECONDS);
						}
						if (playToneStarted) {
							StopCallTone();
						}
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		};

		es.execute(playRingtoneOnProgress);
		// shutdown lets the submitted task finish and frees the thread afterwards.
		es.shutdown();

		return triggerRingingQueue;
	}

	/**
	 * plays ringtone for line call
	 */
	protected static void PlayLineCallTone() {
		try {
			// Loop count 1 plays the warning tone twice; if the pool has been released the
			// exception is caught and logged. A 500 ms vibration follows.
			lineCallToneStream = sounds.play(lineCallTone, 1.0f, 1.0f, 1, 1,
					1.0f);

			Vibrator v = (Vibrator) Session.getContext().getSystemService(
					Context.VIBRATOR_SERVICE);

			v.vibrate(500);

		} catch (Exception ex) {
			Session.logMessage("IpPhone", "PlayBusyTone Exception", ex);
		}
	}

	/**
	 * count sent bytes: size of the packet plus UDP overhead of 28
	 * 
	 * @param byteCount
	 */
	protected void CountSent(int byteCount) {
		// E.g. a 4-byte DTX packet counts as 32 bytes.
		totalDataSent += byteCount + udpOverhead;
	}

	/**
	 * count received bytes: size of the packet plus UDP overhead
	 * 
	 * @see #udpOverhead
	 * 
	 * @param byteCount
	 */
	protected void CountReceived(int byteCount) {
		// E.g. a 229-byte control packet counts as 257 bytes.
		totalDataReceived += byteCount + udpOverhead;
	}

	/**
	 * Does nothing when no codec exists. The meta packet goes out on its own thread so the caller
	 * does not wait on the socket, while the static quality, the preference and the codec setting
	 * are updated here.
	 */
	public void SetQuality(final int quality) {

		if (speex != null) {
			publishProgress(InstructionUpdateChargeRate);

			Thread changeQualityThread = new Thread(new Runnable() {
				@Override
				public void run() {
					socket.SendMetaPacket(quality);
					totalCountSent++;
				}

			});

			changeQualityThread.start();
			IpPhone_v2.quality = quality;
			Preferences.setInt(Preference.CallQuality, quality);

			SetRelativeQuality(quality);

		}
	}

	protected void SetRelativeQuality(int quality) {
		int speexQuality = Session.GetRelativeQuality(quality);
		speex.setQuality(speexQuality);
	}

	public int GetQuality() {
		return quality;
	}

	/**
	 * The command byte is turned into an int and tested from low to high: up to Quality_9 is a
	 * quality level, up to DTMF_HASH a DTMF digit, then exact commands.
	 */
	private void ProcessMetaPacket(byte metaPacket) {
		Session.logMessage(logTag, "Received meta packet " + metaPacket);
		int commandInt = Convert.ByteToInt(metaPacket);
		String[] s;
		if (commandInt <= MetaCommand.Quality_9) {
			/**
			 * If command is 0-9 then speex quality has changed
			 */

			if (speex != null) {
				SetRelativeQuality(commandInt);
				s = new String[2];
				s[0] = InstructionProcessMetaPacket;
				s[1] = Integer.toString(commandInt);

				// Publishing the number lets the UI thread set the static quality, which also
				// changes the charge rate.
				publishProgress(s);
			}
		} else if (commandInt <= MetaCommand.DTMF_HASH) {
			ProcessDTMF(commandInt);
		} else if (commandInt == MetaCommand.OutOfCredit) {
			stopped = true;
			publishProgress(AppStrings.Error_Out_Of_Credit);
		} else if (commandInt == MetaCommand.StartCounting) {
			Session.logMessage(logTag, "StartCounting Received.  countingStarted: "
					+ countingStarted);
			// Only the first StartCounting starts the timer.
			if (!countingStarted) {
				startChargingImmediately = true;
				publishProgress(InstructionStartCounting);
				countingStarted = true;
			}
		} else if (commandInt == MetaCommand.StandBy) {
			Session.logMessage(logTag, "StandBy Received");
			publishProgress(InstructionHoldCall);
			// Puts the loop into its hold branch until a voice packet or ResumeCall clears it.
			putOnHold = true;
		} else if (commandInt == MetaCommand.StopBusy) {
			callEndReason = CallEndBusy;
			stopped = true;
			publishProgress(CallActivity.Error_Busy);
		} else if (commandInt == MetaCommand.Stop) {
			// The far side hung up.
			callEndReason = CallEndCalleeHangUp;
			stopped = true;
			publishProgress(CallActivity.Text_Call_Ended);
			if (callActivity != null)
				callActivity.Close();
		}
	}

	public void SendDTMF(final int number) {
		if (socket != null) {
			Thread sendDtmfThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Digits map onto consecutive command codes starting at DTMF_0, the range
					// ProcessMetaPacket treats as DTMF up to DTMF_HASH.
					socket.SendMetaPacket(MetaCommand.DTMF_0 + number);
					totalCountSent++;
				}

			});

			sendDtmfThread.start();
		}
	}

	private void ProcessDTMF(int dtmfPacket) {

	}

	public void SendStandBy() {
		if (socket != null) {
			// Sent every 5 s by the loop while held locally.
			socket.SendMetaPacket(MetaCommand.StandBy);
			totalCountSent += 20;
		}
	}

	public int GetStatus() {
		return status;
	}

	/**
	 * True once the codec reports started; false when no codec exists.
	 */
	public boolean IsTalking() {
		if (speex == null) {
			return false;
		} else {
			return speex.started;
		}
	}

	/**
	 * Frees the microphone for the other call; the loop stops touching audio while isCallHeld is
	 * set.
	 */
	public void HoldCall() {
		ReleaseMic();
		Session.logMessage(logTag, "Call Held");
		isCallHeld = true;
	}

	public void PutOnHold() {
		Session.logMessage(logTag, "Put On Hold");
		putOnHold = true;
	}

	/**
	 * After a local hold it waits 2 s and then reopens the microphone; after a remote hold only
	 * the flags are cleared. The resume instruction refreshes the shown number and voice volume.
	 */
	public void ResumeCall() {
		Session.logMessage(logTag, "Call Resumed");
		if (isCallHeld) {
			synchronized (this) {
				try {
					wait(2000);
				} catch (InterruptedException ex) {
					Session.logMessage(logTag, "Wait failed on ResumeCall()",
							ex);
				}
			}
			InitMic();
		}

		publishProgress(InstructionResumeCall);

		putOnHold = false;
		isCallHeld = false;
		standBys = 0;
	}

	public void SetCallActivity(CallActivity callActivity) {
		this.callActivity = callActivity;
	}

	public boolean IsCallHeld() {
		return isCallHeld;
	}

	public boolean IsOnHold() {
		return (putOnHold);
	}

	/**
	 * Sends the Stop command from a new thread, stops tones and recording, marks the call over and
	 * cancels any reservation in progress; the audio loop then exits and its finally block tears
	 * down.
	 */
	public void EndCall() {
		callEndReason = CallEndCallerHangUp;
		if (socket != null) {
			Thread endCallThread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (socket != null) {
						socket.SendMetaPacket(MetaCommand.Stop);
						totalCountSent++;
					}
				}
			});

			endCallThread.start();
		}
		StopCallTone();
		Preferences.setBoolean(Preference.IsRecording, false);
		DialpadFragment.UpdateCallButton();
		Session.SetCallInProgress(false);
		stopped = true;

        ReserveNodeRequest call = ServerHub_v2.activeCall;
        if(call != null)
        {
            call.cancelAll();
        }
	}

	/**
	 * Ends an answered call for lack of credit; unlike EndCallOutOfCredit it leaves callEndReason
	 * unchanged.
	 */
	public void EndReceivedCallOutOfCredit() {
		if (socket != null) {
			Thread endCallThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Session.logMessage(logTag, "Sending Out of Credit meta packet");
					socket.SendMetaPacket(24);
					totalCountSent++;
				}
			});

			endCallThread.start();
		}
		StopCallTone();
		Preferences.setBoolean(Preference.IsRecording, false);
		stopped = true;
	}

	/**
	 * Ends the call for lack of credit and reports OutOfCredit as the end reason.
	 */
	public void EndCallOutOfCredit() {
		callEndReason = CallEndOutOfCredit;
		if (socket != null) {
			Thread endCallThread = new Thread(new Runnable() {
				@Override
				public void run() {
					socket.SendMetaPacket(MetaCommand.OutOfCredit);
					totalCountSent++;
				}
			});

			endCallThread.start();
		}
		StopCallTone();
		Preferences.setBoolean(Preference.IsRecording, false);
		stopped = true;
	}

	/**
	 * A null track is skipped, so repeated calls do nothing.
	 */
	private void ReleasePlayer() {
		if (track != null) {
			if (track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
				track.stop();
			}

			track.release();
			track = null;
		}
	}

	/**
	 * Used for local hold and teardown; ResumeCall later reopens the microphone through InitMic.
	 */
	private void ReleaseMic() {
		if (recorder != null) {
			if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				recorder.stop();
			}

			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Teardown, called from the finally block of doInBackground. The caller side first shows the
	 * post-call screen with callEndReason.
	 */
	protected void KillPhone() {
		if(canCreateCall) {
			MainActivity
					.ShowPostCallScreen(MainActivity.getInstance(),
							ServerHub.callDetails.GetDialledNumber(), callEndReason, currentAdvertID);
			currentAdvertID = 0;
		}

		StopCallTone();
		Preferences.setBoolean(Preference.IsRecording, false);
		ReleaseMic();
		ReleasePlayer();

		if (Session.isSatelliteApp) {
			Preferences.setInt(Preference.CallQuality, 0);
		}

		UserNotification.ClearOngiongCallNotification(callActivity);

		// The audio mode is restored only on devices where PhoneModel asks for it.
		if (PhoneModel.ChangeVoIPProfile()
				|| PhoneModel.ShouldSetModeInCommunication()) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
		Session.DeactivateBluetooth(audioManager);

		// Deducts the rounded-up units consumed from the user's credit.
		ServerHub.userInfo.DecreaseCredit(Round(voipUnitsConsumed));

		if (socket != null) {
			Session.logMessage(logTag, "Packets In : " + socket.GetPacketCountIn());
			Session.logMessage(logTag, "Packets Out: " + socket.GetPacketCountOut());
			socket.Close();
			socket = null;
		}

		// Unregistering throws if registration failed; that is logged.
		try {
			Session.getContext().unregisterReceiver(incomingCallReceiver);
		} catch (Exception ex) {
			Session.logMessage(logTag,
					"Unable to unregister IncomingCallReceiver", ex);
		}

		if (speex != null)
			speex.Stop();
	}

	public boolean IsSecureCall() {
		return isSecureCall;
	}

	protected boolean isCanCreateCall() {
		return canCreateCall;
	}

	public CallReservationDetails getActiveCallee() {
		return activeCallee;
	}

	public void setActiveCallee(CallReservationDetails activeCallee) {
		this.activeCallee = activeCallee;
	}

	/**
	 * Only sets the flag; the audio thread performs the rejoin on its next CheckSocket pass if
	 * rejoining is allowed.
	 */
	public static void triggerRejoin() { rejoinNeeded = true;}

	/**
	 * UI-side flag; CheckSocket clears it after a rejoin attempt.
	 */
	public static boolean getRejoinInProgress() { return rejoinInProgress;}

	public static void setRejoinInProgress(boolean b) { rejoinInProgress = b;}
}
