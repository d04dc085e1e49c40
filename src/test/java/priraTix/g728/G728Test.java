/*
 * Round-trip tests for the G.728 coder. Each codeword covers five samples, and four codewords pack
 * into five bytes for twenty samples. The tests check that a codeword fits in ten bits and that
 * the decoder's synthesis memory matches the encoder's exactly. They also require at least 13.5 dB
 * SNR, the same output whether codewords go singly or packed, rejection of bad arguments before
 * any state changes, and that reset() leaves an object acting like a new one.
 */
package priraTix.g728;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.Arrays;
import org.junit.Test;

public class G728Test
{
	static short[] speech() throws Exception
	{
		try (InputStream in = G728Test.class.getResourceAsStream("/speech.raw"))
		{
			byte[] b = in.readAllBytes();
			// Cuts the resource to whole 20-sample blocks, which is 40 bytes each, so the packed
			// test's 5-byte groups divide it evenly. Samples are read little-endian.
			short[] s = new short[b.length / 40 * 20];
			for (int i = 0; i < s.length; i++) s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
			return s;
		}
	}

	static short[] codes(g728_encoder enc, short[] s)
	{
		short[] c = new short[s.length / 5];
		// Each call reads five samples starting at 5 * v and returns one codeword.
		for (int v = 0; v < c.length; v++) c[v] = enc.encode(s, 5 * v);
		return c;
	}

	static short[] decode(g728_decoder dec, short[] c)
	{
		short[] out = new short[c.length * 5];
		for (int v = 0; v < c.length; v++) dec.decode(out, 5 * v, c[v]);
		return out;
	}

	@Test
	public void speechIsEncodedAndDecodedBack() throws Exception
	{
		short[] s = speech();
		g728_encoder enc = new g728_encoder();
		g728_decoder dec = new g728_decoder();
		short[] out = new short[s.length];
		double sig = 0, err = 0;
		for (int v = 0; v < s.length / 5; v++)
		{
			short c = enc.encode(s, 5 * v);
			assertTrue(c >= 0 && c < 1024);
			dec.decode(out, 5 * v, c);
			// the decoder's reconstruction before the postfilter is the encoder's own
			assertArrayEquals(enc.bsf.synthesis_filter.delay, dec.bsf.synthesis_filter.delay, 0.0);
		}
		for (int i = 0; i < s.length; i++)
		{
			sig += (double) s[i] * s[i];
			err += (double) (s[i] - out[i]) * (s[i] - out[i]);
		}
		assertTrue(10 * Math.log10(sig / err) > 13.5);
	}

	@Test
	public void packedBytesHoldTheCodewordsAndDecodeAlike() throws Exception
	{
		short[] s = speech();
		short[] c = codes(new g728_encoder(), s);
		short[] expected = decode(new g728_decoder(), c);
		g728_encoder enc = new g728_encoder();
		g728_decoder dec = new g728_decoder();
		// Four 10-bit codewords make 40 bits, which fill five bytes.
		byte[] packed = new byte[c.length / 4 * 5];
		short[] out = new short[s.length];
		for (int f = 0; f < c.length / 4; f++)
		{
			enc.encode(packed, 5 * f, s, 20 * f);
			// The first codeword takes the highest ten bits. With c = {1,0,0,0}, bits is 1 << 30:
			// byte 0 is bits >> 32 = 0 and byte 1 is bits >> 24 = 0x40.
			long bits = ((long) c[4 * f] << 30) | ((long) c[4 * f + 1] << 20) | (c[4 * f + 2] << 10) | c[4 * f + 3];
			for (int i = 0; i < 5; i++) assertEquals((byte) (bits >> (32 - 8 * i)), packed[5 * f + i]);
			dec.decode(out, 20 * f, packed, 5 * f);
		}
		assertArrayEquals(expected, out);
	}

	static void fails(int code, Runnable call)
	{
		try
		{
			call.run();
			fail();
		}
		catch (G728Exception e)
		{
			assertEquals(code, e.getCode());
		}
	}

	@Test
	public void badArgumentsThrowBeforeAnyStateChanges() throws Exception
	{
		short[] s = speech();
		g728_encoder enc = new g728_encoder();
		g728_decoder dec = new g728_decoder();
		byte[] packed = new byte[5];
		// Offset -1 lies outside 0..length, so the code is 2.
		fails(2, () -> enc.encode(s, -1));
		// Only four samples remain, fewer than the five a codeword needs, so the code is 1.
		fails(1, () -> enc.encode(s, s.length - 4));
		fails(2, () -> enc.encode(packed, 0, s, s.length + 1));
		fails(1, () -> enc.encode(packed, 0, s, s.length - 19));
		// Offset 6 is past the 5-byte array, so the code is 2. At offset 1 only four bytes remain,
		// which gives code 1.
		fails(2, () -> enc.encode(packed, 1 + 5, s, 0));
		fails(1, () -> enc.encode(packed, 1, s, 0));
		fails(2, () -> dec.decode(new short[5], 6, (short) 0));
		fails(1, () -> dec.decode(new short[4], 0, (short) 0));
		fails(1, () -> dec.decode(new short[19], 0, packed, 0));
		fails(2, () -> dec.decode(new short[20], 0, packed, -1));
		// After all the failed calls, the encoder must still give a new encoder's codewords,
		// showing that no rejected call changed its state.
		assertArrayEquals(codes(new g728_encoder(), s), codes(enc, s));
		short[] c = codes(new g728_encoder(), s);
		assertArrayEquals(decode(new g728_decoder(), c), decode(dec, c));
	}

	@Test
	public void resetGivesTheOutputOfANewObject() throws Exception
	{
		short[] s = speech();
		short[] tail = Arrays.copyOfRange(s, 20, s.length);
		g728_encoder enc = new g728_encoder();
		short[] c = codes(enc, s);
		enc.reset();
		short[] t = codes(new g728_encoder(), tail);
		assertArrayEquals(t, codes(enc, tail));
		g728_decoder dec = new g728_decoder();
		decode(dec, c);
		dec.reset();
		// Dropping four codewords matches the 20 samples dropped for the encoder above.
		c = Arrays.copyOfRange(c, 4, c.length);
		assertArrayEquals(decode(new g728_decoder(), c), decode(dec, c));
	}
}
