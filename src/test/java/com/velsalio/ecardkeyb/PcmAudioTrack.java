package com.velsalio.ecardkeyb;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Test support (robolectric.properties): ShadowAudioTrack hands only byte[] writes to its data
 * listeners; this hands the 16-bit PCM the app writes as short[] to them too.
 */
@Implements(AudioTrack.class)
public class PcmAudioTrack extends ShadowAudioTrack {
	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.nativeOrder());
		bytes.asShortBuffer().put(data, offset, size);
		return native_write_byte(bytes.array(), 0, size * 2, format, blocking) / 2;
	}
}
