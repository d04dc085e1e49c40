/*
 * Checks an encoder that turns every 80 samples into a 10-byte frame: the reference decoder must
 * decode its output about as well as the reference encoder's, code objects must match the byte
 * frames, and bad arguments must throw coded exceptions. Neither a rejected call nor reset may
 * leave state that differs from a fresh encoder's.
 */
package priraTix.g729a;

import static org.junit.Assert.*;

import org.junit.Test;

import priraTix.g729.G729Exception;
import priraTix.g729.G729Reference;

public class G729aEncoderTest
{
	private static byte[] encode(g729a_encoder e, short[] x)
	{
		// One 10-byte frame per 80 samples means 8 samples per byte, so 800 samples give 10 frames
		// in 100 bytes, and a trailing partial frame is dropped.
		byte[] b = new byte[x.length / 8];
		e.encode(b, 0, x, 0, x.length / 80);
		return b;
	}

	/** Speech in, standard frames out: the reference decoder makes of them speech as close to the input as of the reference encoder's own. */
	@Test
	public void encodesSpeechThatTheReferenceDecoderDecodes() throws Exception
	{
		short[] x = G729Reference.speech("/speech.raw");
		byte[] frames = encode(new g729a_encoder(), x);
		double snr = G729Reference.segmentalSnr(x, G729Reference.decode(frames, null), 40);
		double ref = G729Reference.segmentalSnr(x, G729Reference.decode(G729Reference.encode(x), null), 40);
		// The test passes while this score stays within 1.5 of the reference encoder's score.
		assertTrue(snr + " against " + ref, snr > ref - 1.5);

		// the code objects carry the same frames
		G729aCode[] codes = new G729aCode[x.length / 80];
		for (int k = 0; k < codes.length; k++)
			codes[k] = new G729aCode();
		new g729a_encoder().encode(codes, x, 0, codes.length);
		for (int k = 0; k < codes.length; k++)
			assertArrayEquals(java.util.Arrays.copyOfRange(frames, 10 * k, 10 * k + 10), codes[k].getData());
	}

	private static void fails(int code, Runnable call)
	{
		try
		{
			// fail throws an AssertionError, not a G729Exception, so it escapes the catch; other
			// exception types also propagate.
			call.run();
			fail("no exception");
		}
		catch (G729Exception e)
		{
			assertEquals(code, e.getCode());
		}
	}

	/** Bad offsets give code 2, too few samples, bytes or codes give code 1, and neither changes the encoder. */
	@Test
	public void rejectsBadArgumentsBeforeEncoding() throws Exception
	{
		short[] x = G729Reference.speech("/speech.raw");
		g729a_encoder e = new g729a_encoder();
		byte[] b = new byte[20];
		fails(2, () -> e.encode(new G729aCode(), x, -1));
		fails(2, () -> e.encode(b, 21, x, 0));
		fails(2, () -> e.encode(b, 0, x, x.length + 1));
		fails(1, () -> e.encode(new G729aCode(), new short[79]));
		fails(1, () -> e.encode(b, 0, x, x.length - 79));
		// Offset 11 lies inside the 20-byte buffer but leaves only 9 bytes, short of one frame.
		fails(1, () -> e.encode(b, 11, x, 0));
		fails(1, () -> e.encode(b, 0, x, 0, 3));
		fails(1, () -> e.encode(b, 0, x, x.length - 80, 2));
		fails(1, () -> e.encode(new G729aCode[1], x, 0, 2));
		// Output that matches a fresh encoder's shows the rejected calls left no state behind.
		assertArrayEquals(encode(new g729a_encoder(), x), encode(e, x));
	}

	/** A reset encoder gives the frames of a new one. */
	@Test
	public void resetStartsANewStream() throws Exception
	{
		short[] x = G729Reference.speech("/speech.raw");
		g729a_encoder e = new g729a_encoder();
		// The output is discarded; only the state this call leaves behind matters.
		encode(e, x);
		e.reset();
		assertArrayEquals(encode(new g729a_encoder(), x), encode(e, x));
	}
}
