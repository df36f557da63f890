/*
 * Plays short code strings as sound while listening on the microphone for a code coming back.
 * start() authenticates once through SndApi, then replaces any earlier worker threads with a
 * record thread and a play thread. playCode() queues a string and switches both threads into
 * working mode. The play thread renders queued strings with SndApi.Make and writes them to an
 * AudioTrack, while the record thread stores microphone chunks in a locked list that a second
 * thread feeds to SndApi.OnMic. A positive OnMic return goes through the Handler, which stops
 * playback and passes the code to onMicResult.
 */
package com.belnolio.sndapi;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SndApiHelper
{
	private static final String TAG = "com.belnolio.sndapi";
	/**
	 * Playback and recording both use 44.1 kHz mono 16-bit PCM, so generated and captured samples
	 * share one format.
	 */
	private static final int SAMPLE_RATE = 44100;
	private static final int SAMPLE_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	
	private static final int MSG_MIC_GOT_RET = 1;
	
	private boolean mApiAuthed = false;
	private PlayThread mPlayThread;
	private RecordThread mRecordThread;
	
	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates this helper, and onMicResult runs there.
	 */
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
	            // Playback stops as soon as the microphone yields a code, and only then is the
	            // result reported. A code that arrives after stop() is not reported.
	            case MSG_MIC_GOT_RET:
            		if (mPlayThread != null)
            			mPlayThread.stopWork();
	            	if (mRecordThread != null)
	            		onMicResult(mRecordThread.result());
	            	break;
            }
        }
	};
	
	// Called on the main thread when a code has been recognised from the microphone.
	protected void onMicResult(int code) {
	}

	/**
	 * Shared worker loop. mRunning keeps run() alive, and mPausing and mWorking decide whether
	 * doWork() is called; while gated, the loop sleeps 1 ms per pass. The flags are volatile
	 * because the public methods are called from threads other than the loop.
	 */
	private class MyThread extends Thread
	{
		protected volatile boolean mRunning = false;
		protected volatile boolean mPausing = false;
		protected volatile boolean mWorking = false;
		
		protected void init() { }
		protected void uninit() { }
		
		/**
		 * init() runs before start(), so the audio object exists before the first doWork(). The
		 * flags are reset so a new thread begins idle until startWork().
		 */
		public void startThread() {
			init();
			mRunning = true;
			mPausing = false;
			mWorking = false;
			start();
		}

		/**
		 * Clearing mRunning lets run() leave its loop. uninit() follows join(), so unless the join
		 * is interrupted the loop has ended before the audio object is released.
		 */
		public void stopThread() {
			mRunning = false;
			stopWork();
			if (isAlive()) {
				try {
					join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			uninit();
		}
		
		public void pauseWork() {
			mPausing = true;
		}
		
		public void resumeWork() {
			mPausing = false;
		}

		public void startWork() {
			mWorking = true;
		}
		
		public void stopWork() {
			mWorking = false;
		}
		
		public void run() {
			while (mRunning) {
				if (mPausing || !mWorking) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					doWork();
				}
			}
		}
		
		protected void doWork() { }
	}
	
	/**
	 * Records in two stages. doWork() copies each read into mBufList under mLock, and mOnMicThread
	 * drains that list into SndApi.OnMic, so decoding does not hold up reads. mResult stays -1
	 * until OnMic returns a positive value.
	 */
	private class RecordThread extends MyThread
	{
		private AudioRecord mAudioRecord = null;
		private short[] mBuffer;
		private int mBufferSize;
		private int mResult = -1;
		
		Thread mOnMicThread = null;
		Lock mLock = new ReentrantLock();
		ArrayList<short[]> mBufList = new ArrayList<short[]>();
		/**
		 * Touched only by mOnMicThread; copying into it keeps mLock held just for the transfer,
		 * not during decoding.
		 */
		ArrayList<short[]> bufList = new ArrayList<short[]>();

		public int result() { return mResult; }

		@Override
		protected void init() {
			if (mAudioRecord == null) {
				mBufferSize = AudioRecord.getMinBufferSize(
						SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, SAMPLE_FORMAT);
				// mBufferSize is a byte count for AudioRecord and is reused as the short length of
				// mBuffer and of each read. For example, a minimum of 3584 gives 17920.
				mBufferSize *= 5;
				mAudioRecord = new AudioRecord(
						MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
						AudioFormat.CHANNEL_IN_MONO, SAMPLE_FORMAT, mBufferSize);
				mBuffer = new short[mBufferSize];

				// Created here but started only in startThread(), after the base thread. It shares
				// mRunning and mWorking, so it idles and exits together with the recorder.
				mOnMicThread = new Thread() {
					public void run() {
						while (mRunning) {
							if (!mWorking) {
								try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								onMic();
							}
						}
					}
				};
			}
		}

		@Override
		protected void uninit() {
			if (mAudioRecord != null) {
				mAudioRecord.stop();
				mAudioRecord.release();
				mAudioRecord = null;
			}
		}
		
		public void startThread() {
			super.startThread();
			mOnMicThread.start();
		}
		
		/**
		 * The base stop clears mRunning, which also ends the decoding loop; that thread is joined
		 * after the recorder has been released.
		 */
		public void stopThread() {
			super.stopThread();
			if (mOnMicThread != null) {
				if (mOnMicThread.isAlive()) {
					try {
						mOnMicThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mOnMicThread = null;
			}
		}
		
		/**
		 * Each round resets mResult and drops chunks left from the previous round, so old audio
		 * cannot produce the new result.
		 */
		public void startWork() {
			mResult = -1;
			mLock.lock();
			mBufList.clear();
			mLock.unlock();
			if (mAudioRecord != null)
				mAudioRecord.startRecording();
			super.startWork();
		}
		
		public void pauseWork() {
			if (mWorking && mAudioRecord != null) {
				mAudioRecord.stop();
			}
			super.pauseWork();
		}
		
		public void stopWork() {
			if (mAudioRecord != null) { 
				mAudioRecord.stop();
			}
			super.stopWork();
		}

		/**
		 * Restarts recording whenever it is not active; after pauseWork() stopped the AudioRecord,
		 * resumeWork() alone is enough to get audio again. Only positive-length reads are kept,
		 * and copyOf trims the chunk to len so mBuffer can be reused.
		 */
		protected void doWork() {
			if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				mAudioRecord.startRecording();
			}
			int len = mAudioRecord.read(mBuffer, 0, mBufferSize);
			if (len > 0) {
				short[] buf = Arrays.copyOf(mBuffer, len);
				mLock.lock();
				mBufList.add(buf);
				mLock.unlock();
			}
		}
		
		/**
		 * Runs on mOnMicThread. It takes the whole pending list in one locked step and decodes
		 * chunks in arrival order. The first positive return is stored, recording stops and the
		 * Handler is notified once; later chunks of that batch are dropped. With nothing queued it
		 * returns at once.
		 */
		private void onMic() {
			bufList.clear();
			mLock.lock();
			for (int i = 0; i < mBufList.size(); i++) {
				bufList.add(mBufList.get(i));
			}
			mBufList.clear();
			mLock.unlock();
			for (int i = 0; i < bufList.size(); i++) {
				int ret = SndApi.OnMic(bufList.get(i), 0);
				if (ret > 0) {
					mResult = ret;
					stopWork();
					mHandler.sendEmptyMessage(MSG_MIC_GOT_RET);
					break;
				}
			}
		}
			
	}

	/**
	 * Plays queued strings in rotation. Each doWork() takes the next one under mLock and wraps to
	 * the first after the last. With codes A and B it plays A, B, A, B until stopWork().
	 */
	private class PlayThread extends MyThread
	{
		private AudioTrack mAudioTrack = null;
		private ArrayList<String> mPcmArray = new ArrayList<String>();
		private int mPcmIndex = 0;
		Lock mLock = new ReentrantLock();
		
		public void clearCodes() {
			mLock.lock();
			mPcmIndex = 0;
			mPcmArray.clear();
			mLock.unlock();
		}
		
		/**
		 * Empty strings and strings longer than 18 characters are ignored silently; duplicates are
		 * kept and played in turn.
		 */
		public void playCode(String pcm) {
			if (!pcm.isEmpty() && pcm.length() <= 18) {
				mLock.lock();
				mPcmArray.add(pcm);
				mLock.unlock();
			}
		}
		
		@Override
		protected void init() {
			if (mAudioTrack == null) {
		        int bufsize = AudioTrack.getMinBufferSize(
		        		SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, SAMPLE_FORMAT);
				mAudioTrack = new AudioTrack(
						AudioManager.STREAM_MUSIC,
						SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
						SAMPLE_FORMAT,
						bufsize, AudioTrack.MODE_STREAM);
			}
		}

		@Override
		protected void uninit() {
			if (mAudioTrack != null) { 
				mAudioTrack.stop();
				mAudioTrack.release();
				mAudioTrack = null;
			}
		}
		
		public void pauseWork() {
			if (mWorking && mAudioTrack != null) {
				mAudioTrack.stop();
			}
			super.pauseWork();
		}
		
		public void stopWork() {
			if (mAudioTrack != null) { 
				mAudioTrack.stop();
			}
			super.stopWork();
		}

		protected void doWork() {
			if (mAudioTrack != null && mWorking) {
				String pcmStr = null;
				mLock.lock();
				if (!mPcmArray.isEmpty()) {
					if (mPcmIndex >= mPcmArray.size()) {
						mPcmIndex = 0;
					}
					pcmStr = mPcmArray.get(mPcmIndex);
					mPcmIndex++;
				}
				mLock.unlock();
				if (pcmStr != null) {
					short[] pcm = SndApi.Make(pcmStr, 1);
					if (pcm != null && pcm.length > 0) {
						// The previous pass ended with stop(), so playback is started again for
						// each code.
						if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
							mAudioTrack.play();
						}
						int len = mAudioTrack.write(pcm, 0, pcm.length);
						if (len != pcm.length) {
							Log.i(TAG, "mAudioTrack.write() = " + len + " != " + pcm.length);
						}
						// After each code the track is stopped and the thread sleeps 1000 ms. A
						// stopWork() during the sleep takes effect once it ends.
						mAudioTrack.flush();
						mAudioTrack.stop();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Authenticates once per helper. The SndApi salt and sixteen fixed bytes go into a 32-byte
	 * buffer, and its MD5 digest is passed to SndApi.Auth. Only a return of 0 counts and is
	 * cached; any other outcome leaves mApiAuthed false, so a later start() tries again.
	 */
	private boolean auth()
	{
		if (mApiAuthed)
			return true;
		try {
			byte[] salt = SndApi.Salt();
			ByteBuffer buf = ByteBuffer.allocate(32);
			buf.put(salt).put(new byte[]{
					(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
					(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
					(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
					(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00});
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] sig = md.digest(buf.array());
			if (SndApi.Auth(sig) != 0) {
				return false;
			}
			Log.i(TAG, "SndApi.Auth() OK!");
			mApiAuthed = true;
			return true;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Any earlier pair of threads is stopped and joined before the new pair opens the microphone
	 * and speaker. Neither thread works until playCode() calls startWork(). If auth fails, nothing
	 * starts.
	 */
	public void start()
	{
		if (!auth())
			return;
		Log.i(TAG, "start");
		if (mPlayThread != null) {
			mPlayThread.stopThread();
		}
		if (mRecordThread != null) {
			mRecordThread.stopThread();
		}
		mPlayThread = new PlayThread();
		mRecordThread = new RecordThread();
		mRecordThread.startThread();
		mPlayThread.startThread();
	}
	
	public void stop()
	{
		Log.i(TAG, "stop");
		if (mPlayThread != null) {
			mPlayThread.stopThread();
		}
		if (mRecordThread != null) {
			mRecordThread.stopThread();
		}
		mPlayThread = null;
		mRecordThread = null;
	}

	/**
	 * Audio objects are stopped only if they were working. resume() just clears the pause flag,
	 * and each thread restarts its audio in its next doWork().
	 */
	public void pause()
	{
		Log.i(TAG, "pause");
		if (mPlayThread != null) {
			mPlayThread.pauseWork();
		}
		if (mRecordThread != null) {
			mRecordThread.pauseWork();
		}
	}
	
	public void resume()
	{
		Log.i(TAG, "resume");
		if (mPlayThread != null) {
			mPlayThread.resumeWork();
		}
		if (mRecordThread != null) {
			mRecordThread.resumeWork();
		}
	}
	
	/**
	 * Only the play queue is cleared; a working recorder keeps listening.
	 */
	public void clearCodes()
	{
		if (mPlayThread != null) {
			mPlayThread.clearCodes();
		}
	}
	
	/**
	 * Every call also resets the recorder's result and pending chunks. Before a successful
	 * start(), mPlayThread is null and nothing happens.
	 */
	public void playCode(String code)
	{
		if (mPlayThread != null) {
			mPlayThread.playCode(code);
			mPlayThread.startWork();
			mRecordThread.startWork();
		}
	}
	

}
