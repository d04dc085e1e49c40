/*
 * Wraps the reference coder's Coder and Decoder main methods, found by reflection and run on
 * temporary files. Code frames are converted to and from its serial format, where each 164-byte
 * frame holds two header words and then 80 little-endian words, one per bit. Output frames pack
 * those bits most significant first. segmentalSnr is the measure the encoder test compares.
 */
package priraTix.g729;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The standard's floating-point reference coder (test scope only), run through its file-based
 * main methods, and the measures the G.729 tests compare with.
 */
public final class G729Reference
{
	/** Reads a raw 16-bit little-endian resource, cut to whole 80-sample frames. */
	public static short[] speech(String name) throws Exception
	{
		InputStream in = G729Reference.class.getResourceAsStream(name);
		byte[] b = in.readAllBytes();
		in.close();
		// 160 bytes make one 80-sample frame, so any trailing partial frame is dropped.
		short[] s = new short[b.length / 160 * 80];
		ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		return s;
	}

	/** The reference encoder's frames, 10 bytes each in the order of G729Code.getData(). */
	public static byte[] encode(short[] speech) throws Exception
	{
		ByteBuffer pcm = ByteBuffer.allocate(speech.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		pcm.asShortBuffer().put(speech);
		ByteBuffer serial = ByteBuffer.wrap(run("Coder", pcm.array())).order(ByteOrder.LITTLE_ENDIAN);
		// 164 bytes per serial frame are (2 + 80) words of two bytes. The bit words start four
		// bytes in.
		byte[] frames = new byte[serial.capacity() / 164 * 10];
		for (int bit = 0; bit < frames.length * 8; bit++)
		{
			// Only the word 0x0081 counts as a one bit, and every other word leaves the bit at
			// zero.
			if (serial.getShort((bit / 80) * 164 + 4 + (bit % 80) * 2) == 0x0081)
				frames[bit >> 3] |= 0x80 >> (bit & 7);
		}
		return frames;
	}

	/** The reference decoder's output for 10-byte frames; a frame marked in lost is erased. */
	public static short[] decode(byte[] frames, boolean[] lost) throws Exception
	{
		int n = frames.length / 10;
		ByteBuffer serial = ByteBuffer.allocate(n * 164).order(ByteOrder.LITTLE_ENDIAN);
		for (int f = 0; f < n; f++)
		{
			serial.putShort((short) 0x6B21).putShort((short) 80);
			for (int bit = f * 80; bit < f * 80 + 80; bit++)
			{
				int one = (frames[bit >> 3] >> (7 - (bit & 7))) & 1;
				// A lost frame keeps its header but has all 80 bit words set to zero. For other
				// frames, 0x0081 marks a one and 0x007F a zero.
				serial.putShort(lost != null && lost[f] ? 0 : (short) (one == 1 ? 0x0081 : 0x007F));
			}
		}
		byte[] out = run("Decoder", serial.array());
		short[] s = new short[out.length / 2];
		ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		return s;
	}

	/** Segmental SNR in dB of y against x over the 80-sample frames of x that are not silent, y lagging x by lag samples. */
	public static double segmentalSnr(short[] x, short[] y, int lag)
	{
		double sum = 0;
		int count = 0;
		for (int s = 0; s + 80 <= x.length && s + lag + 80 <= y.length; s += 80)
		{
			double e = 0, d = 0;
			for (int i = s; i < s + 80; i++)
			{
				e += (double) x[i] * x[i];
				d += (double) (x[i] - y[i + lag]) * (x[i] - y[i + lag]);
			}
			// Frames with energy below 8000 are skipped as silent, so they neither raise nor lower
			// the average.
			if (e < 8000)
				continue;
			// The noise floor of 1e-3 keeps an exact match finite, and each frame's value is
			// clamped to -10..50 dB before averaging.
			sum += Math.max(-10, Math.min(50, 10 * Math.log10(e / Math.max(d, 1e-3))));
			count++;
		}
		return sum / count;
	}

	private static byte[] run(String tool, byte[] input) throws Exception
	{
		Path dir = Files.createTempDirectory("g729ref");
		Path in = dir.resolve("in"), out = dir.resolve("out");
		Files.write(in, input);
		Method main = Class.forName("org.jitsi.impl.neomedia.codec.audio.g729." + tool).getDeclaredMethod("main", String[].class);
		main.setAccessible(true);
		PrintStream console = System.out;
		// Discards what the tool prints, and the finally block restores the console even when main
		// throws.
		System.setOut(new PrintStream(new ByteArrayOutputStream()));
		try
		{
			main.invoke(null, (Object) new String[] { in.toString(), out.toString() });
		}
		finally
		{
			System.setOut(console);
		}
		byte[] result = Files.readAllBytes(out);
		// The files are deleted before the directory, which must be empty to be deleted.
		Files.delete(in);
		Files.delete(out);
		Files.delete(dir);
		return result;
	}
}
