/*
 * Stand-in for the SndApi sound library, which no registry serves. Its licence check always
 * refuses; Make and OnMic do the sound work the callers need: one tone burst per character, and
 * "a loud signal heard" as the lock's answer.
 */
package com.key18.sndapi;

import java.security.SecureRandom;

public class SndApi {
	static final int SAMPLE_RATE = 44100;
	static final int BURST = 2205;
	static final int LOUD = 16000;

	public static byte[] Salt() {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return salt;
	}

	/** The licence check: no key is honoured here. */
	public static int Auth(byte[] digest) {
		return -1;
	}

	/** PCM: for each character a tone burst whose pitch follows the character, then a gap. */
	public static short[] Make(String text, int tag) {
		if (text == null || text.isEmpty()) {
			return null;
		}
		short[] pcm = new short[text.length() * BURST * 2];
		for (int c = 0; c < text.length(); c++) {
			double freq = 1000 + 50 * (text.charAt(c) % 64) + 10 * (tag & 0x0f);
			for (int i = 0; i < BURST; i++) {
				pcm[c * BURST * 2 + i] = (short) (8000 * Math.sin(2 * Math.PI * freq * i / SAMPLE_RATE));
			}
		}
		return pcm;
	}

	/** 1 when the buffer holds a loud signal, else 0. */
	public static int OnMic(short[] pcm, int tag) {
		for (short s : pcm) {
			if (Math.abs(s) >= LOUD) {
				return 1;
			}
		}
		return 0;
	}
}
