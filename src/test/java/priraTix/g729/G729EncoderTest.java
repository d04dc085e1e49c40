/*
 * Tests the G.729 encoder through the reference decoder. The encoder's frames must decode within 1
 * dB of segmental SNR of the reference encoder's frames. The byte and G729Code outputs must agree,
 * and reset() must give a new stream. Bad arguments must be rejected with the same codes as
 * elsewhere, before any frame is encoded.
 */
package priraTix.g729;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class G729EncoderTest
{
	/** Speech in, frames out: the reference decoder's output of them is as close to the input as that of the reference's own frames. */
	@Test
	public void encodesSpeechAsWellAsTheReference() throws Exception
	{
		short[] speech = G729Reference.speech("/speech.raw");
		int n = speech.length / 80;
		byte[] frames = new byte[n * 10];
		new g729_encoder().encode(frames, 0, speech, 0, n);
		// The 40 lets the decoded signal lag the input by 40 samples when it is compared.
		double own = G729Reference.segmentalSnr(speech, G729Reference.decode(frames, null), 40);
		double ref = G729Reference.segmentalSnr(speech, G729Reference.decode(G729Reference.encode(speech), null), 40);
		assertTrue(own + " dB against the reference's " + ref, own > ref - 1);

		G729Code[] codes = new G729Code[3];
		for (int k = 0; k < 3; k++)
			codes[k] = new G729Code();
		// The G729Code overload must produce the same ten bytes per frame as the byte-array
		// overload.
		new g729_encoder().encode(codes, speech, 0, 3);
		for (int k = 0; k < 3; k++)
			assertArrayEquals(java.util.Arrays.copyOfRange(frames, k * 10, k * 10 + 10), codes[k].getData());
	}

	/** After reset() the encoder gives the same frames as a new one. */
	@Test
	public void resetStartsANewStream() throws Exception
	{
		short[] speech = G729Reference.speech("/speech.raw");
		byte[] fresh = new byte[400], again = new byte[400];
		g729_encoder encoder = new g729_encoder();
		encoder.encode(fresh, 0, speech, 8000, 40);
		// Encodes other speech in between so that the state before reset() differs from a new
		// encoder's. The 400 bytes are 40 frames.
		encoder.encode(again, 0, speech, 4000, 40);
		encoder.reset();
		encoder.encode(again, 0, speech, 8000, 40);
		assertArrayEquals(fresh, again);
	}

	/** Bad offsets give code 2, too few values code 1, and nothing is encoded. */
	@Test
	public void rejectsBadArgumentsBeforeEncoding()
	{
		g729_encoder encoder = new g729_encoder();
		// Three frames of a sine wave, while code holds two frames of output.
		short[] samples = new short[240];
		for (int i = 0; i < 240; i++)
			samples[i] = (short) (3000 * Math.sin(i * 0.3));
		byte[] code = new byte[20];
		expect(2, () -> encoder.encode(code, 0, samples, -1));
		expect(2, () -> encoder.encode(code, 0, samples, 241));
		// At offset 161, 79 samples remain, one short of a frame.
		expect(1, () -> encoder.encode(code, 0, samples, 161));
		expect(2, () -> encoder.encode(code, 21, samples, 0));
		// At offset 11, nine bytes remain, one short of a frame.
		expect(1, () -> encoder.encode(code, 11, samples, 0));
		expect(1, () -> encoder.encode(code, 0, samples, 0, 3));
		// Four frames need 320 samples, but only 240 exist.
		expect(1, () -> encoder.encode(new byte[40], 0, samples, 0, 4));
		expect(1, () -> encoder.encode(new G729Code[] { new G729Code() }, samples, 0, 2));
		expect(1, () -> encoder.encode(new G729Code[4], samples, 0, 4));
		byte[] first = new byte[20], fresh = new byte[20];
		encoder.encode(first, 0, samples, 0, 2);
		new g729_encoder().encode(fresh, 0, samples, 0, 2);
		// A matching result shows that none of the rejected calls above advanced the encoder's
		// state.
		assertArrayEquals(fresh, first);
	}

	private static void expect(int code, Runnable call)
	{
		try
		{
			call.run();
			fail("no exception, expected code " + code);
		}
		catch (G729Exception e)
		{
			assertEquals(code, e.getCode());
		}
	}
}
