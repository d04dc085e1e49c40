import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import priraTix.g728.g728_decoder;
import priraTix.g728.g728_encoder;
import priraTix.g729.g729_decoder;
import priraTix.g729.g729_encoder;
import priraTix.g729a.g729a_encoder;

/**
 * Codes raw 8 kHz 16-bit little-endian PCM with G.728, G.729 and G.729 Annex A, decodes each
 * back (Annex A through the G.729 decoder) and writes IN.g728.raw, IN.g729.raw and
 * IN.g729a.raw beside the input.
 *
 *     java -cp target/classes examples/Transcode.java speech.raw
 */
public class Transcode
{
	public static void main(String[] args) throws Exception
	{
		Path in = Path.of(args[0]);
		byte[] raw = Files.readAllBytes(in);
		int frames = raw.length / 160;
		short[] pcm = new short[frames * 80];
		ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
		short[] out = new short[pcm.length];

		// G.728: 20 samples to 5 bytes
		g728_encoder e728 = new g728_encoder();
		g728_decoder d728 = new g728_decoder();
		byte[] packed = new byte[pcm.length / 4];
		for (int i = 0; i < pcm.length / 20; i++)
		{
			e728.encode(packed, 5 * i, pcm, 20 * i);
			d728.decode(out, 20 * i, packed, 5 * i);
		}
		write(in, "g728", packed.length, out);

		// G.729: 80 samples to 10 bytes, then the Annex A encoder into the same decoder
		byte[] code = new byte[frames * 10];
		new g729_encoder().encode(code, 0, pcm, 0, frames);
		new g729_decoder().decode(out, 0, code, 0, frames);
		write(in, "g729", code.length, out);

		new g729a_encoder().encode(code, 0, pcm, 0, frames);
		new g729_decoder().decode(out, 0, code, 0, frames);
		write(in, "g729a", code.length, out);
	}

	static void write(Path in, String codec, int codedBytes, short[] pcm) throws Exception
	{
		ByteBuffer b = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.asShortBuffer().put(pcm);
		Path out = in.resolveSibling(in.getFileName() + "." + codec + ".raw");
		Files.write(out, b.array());
		System.out.println(codec + ": " + pcm.length * 2 + " bytes of PCM coded in " + codedBytes + " bytes, decoded to " + out);
	}
}
