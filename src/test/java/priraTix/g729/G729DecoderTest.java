/*
 * Tests the G.729 decoder against the reference decoder on its encoder's frames. Each 10-byte
 * frame becomes 80 samples, and a lost frame is passed as a null G729Code. The tests cover bulk
 * decoding, concealment of every tenth frame, reuse of the previous lag on a parity error,
 * argument checks that leave state unchanged, and reset().
 */
package priraTix.g729;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class G729DecoderTest {

	/**
	 * Caches the encoding across tests, because each run of the reference encoder goes through
	 * temporary files.
	 */
	private static byte[] frames;

	/** The reference encoder's frames of speech.raw, made once. */
	private static byte[] frames() throws Exception {
		if (frames == null)
			frames = G729Reference.encode(G729Reference.speech("/speech.raw"));
		return frames;
	}

	private static short[] decode(g729_decoder d, byte[] code, boolean[] lost) {
		// Eight samples per code byte, which is 80 per 10-byte frame.
		short[] out = new short[code.length * 8];
		for (int f = 0; f < code.length / 10; f++)
			if (lost != null && lost[f])
				d.decode(out, f * 80, (G729Code) null);
			else
				d.decode(out, f * 80, code, f * 10);
		return out;
	}

	/** SNR in dB of y against x over the samples from..to. */
	private static double snr(short[] x, short[] y, int from, int to) {
		double e = 0, d = 0;
		for (int i = from; i < to; i++) {
			e += (double) x[i] * x[i];
			d += (double) (x[i] - y[i]) * (x[i] - y[i]);
		}
		return 10 * Math.log10(e / d);
	}

	@Test
	public void decodesReferenceFramesAsTheReferenceDecoder() throws Exception {
		byte[] code = frames();
		short[] out = new short[code.length * 8];
		new g729_decoder().decode(out, 0, code, 0, code.length / 10);
		// measured 23.0 dB
		assertTrue(snr(G729Reference.decode(code, null), out, 0, out.length) > 20);
	}

	@Test
	public void concealsLostFrames() throws Exception {
		byte[] code = frames();
		boolean[] lost = new boolean[code.length / 10];
		for (int f = 20; f < lost.length; f += 10)
			lost[f] = true;
		short[] ref = G729Reference.decode(code, lost), out = decode(new g729_decoder(), code, lost);
		// over the lost frames alone (measured 5.2 dB; silence gives 0 dB), then over all (11.3 dB)
		double e = 0, d = 0;
		for (int f = 20; f < lost.length; f += 10) {
			for (int i = f * 80; i < f * 80 + 80; i++) {
				e += (double) ref[i] * ref[i];
				d += (double) (ref[i] - out[i]) * (ref[i] - out[i]);
			}
		}
		// The lost frames alone only need to beat 3 dB.
		assertTrue(10 * Math.log10(e / d) > 3);
		assertTrue(snr(ref, out, 0, out.length) > 10);
	}

	@Test
	public void parityErrorReusesTheLastLag() throws Exception {
		byte[] code = frames();
		// Searches from frame 10 for a frame whose first lag index differs from the one that
		// re-encodes the previous frame's second lag. Otherwise the corrupted frame and the
		// rebuilt frame would be identical.
		for (int k = 10;; k++) {
			G729Code last = new G729Code(), c = new G729Code();
			last.setData(code, k * 10 - 10);
			c.setData(code, k * 10);
			// the last frame's second lag, as g729_dec_lag3_1 and _2 decode it
			int p1 = last.getP1(), t1 = p1 < 197 ? (p1 + 2) / 3 + 19 : p1 - 112;
			// The second lag's search window starts 5 below t1, is clamped to 20..134, and the
			// index then offsets from that start.
			int min = Math.min(Math.max(20, t1 - 5), 134);
			int t2 = (last.getP2() + 2) / 3 - 1 + min;
			// Re-encodes t2 as a first-lag index with the same split at 85 as the decoding above.
			int p = t2 < 85 ? 3 * t2 - 58 : t2 + 112;
			if (p == c.getP1())
				continue;
			// Truncating to frame k keeps both decodes short and ends them at the altered frame.
			byte[] bad = Arrays.copyOf(code, k * 10 + 10), same = bad.clone();
			bad[k * 10 + 3] ^= 0x20;		/* P0, bit 26 of the frame */
			c.setP1((short) p);
			// Addition binds tighter than &, so this is (bitCount + 1) & 1 over the top six bits
			// of p. Adding the bit makes the count of ones odd.
			c.setP0((short) (Integer.bitCount(p >> 2) + 1 & 1));
			System.arraycopy(c.getData(), 0, same, k * 10, 10);
			assertArrayEquals(decode(new g729_decoder(), same, null), decode(new g729_decoder(), bad, null));
			return;
		}
	}

	@Test
	public void badArgumentsThrowBeforeAnyChange() throws Exception {
		byte[] code = frames();
		g729_decoder d = new g729_decoder();
		short[] out = new short[160];
		// Each row holds the output length, output offset, code length, code offset and expected
		// code. For example, code offset 10 into 10 bytes leaves no frame, which gives 1.
		int[][] cases = { { 79, 0, 10, 0, 1 }, { 80, 81, 10, 0, 2 }, { 80, -1, 10, 0, 2 }, { 80, 0, 9, 0, 1 },
				{ 80, 0, 10, 11, 2 }, { 80, 0, 10, 10, 1 } };
		for (int[] t : cases) {
			try {
				d.decode(new short[t[0]], t[1], Arrays.copyOf(code, t[2]), t[3]);
				fail();
			} catch (G729Exception e) {
				assertEquals(t[4], e.getCode());
			}
		}
		try {
			d.decode(new short[79], 0, new G729Code());
			fail();
		} catch (G729Exception e) {
			assertEquals(1, e.getCode());
		}
		try {
			// Three frames need 240 samples, but out holds 160.
			d.decode(out, 0, code, 0, 3);
			fail();
		} catch (G729Exception e) {
			assertEquals(1, e.getCode());
		}
		assertArrayEquals(decode(new g729_decoder(), Arrays.copyOf(code, 200), null), decode(d, Arrays.copyOf(code, 200), null));
	}

	@Test
	public void resetStartsANewStream() throws Exception {
		byte[] code = Arrays.copyOf(frames(), 400);
		boolean[] lost = new boolean[40];
		lost[25] = true;
		g729_decoder d = new g729_decoder();
		short[] first = decode(d, code, lost);
		d.reset();
		assertArrayEquals(first, decode(d, code, lost));
		// Without a reset, the decoder's carried-over state changes the output of the same frames.
		assertFalse(Arrays.equals(first, decode(d, code, lost)));
	}
}
