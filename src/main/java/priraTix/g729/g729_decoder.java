package priraTix.g729;

/**
 * Decodes one stream of G.729 frames, 10 bytes (or one G729Code) each, into 80 samples of 16-bit
 * speech. The excitation, filter memories, gain and LSP histories carry from call to call, so
 * frames must arrive in order, and each stream needs its own instance. A lost frame (a null code)
 * is concealed from that history.
 */
public final class g729_decoder implements g729_constants {

	private g729_decode_filters filters;

	private g729_decode_speech speech;

	private g729_decode_lp lp;

	private short seed;	/* random fixed codebook indexes of a lost frame */

	public g729_decoder() {
		reset();
	}

	/**
	 * Starts a new stream: every holder is made anew, so the decoder equals a new one.
	 */
	public void reset() {
		filters = new g729_decode_filters();
		filters.sinthesis = new g729_sinthesis_filter();
		filters.residual = new g729_sinthesis_filter();
		filters.shortterm = new g729_sinthesis_filter();
		filters.tilt = new g729_tilt_filter();
		filters.postproc = new g729_preproc_filter();
		// g729_postproc_filter outputs Y / 2^16, so the input weights carry 2^16, and a factor 2
		// that undoes the halving of the encoder's pre-processing.
		filters.postproc.a0 = 0.93980581F * 131072;
		filters.postproc.a1 = -1.8795834F * 131072;
		filters.postproc.a2 = 0.93980581F * 131072;
		filters.postproc.b1 = 1.9330735F;
		filters.postproc.b2 = -0.93589199F;
		speech = new g729_decode_speech();
		lp = new g729_decode_lp();
		seed = 21845;
	}

	/**
	 * Decodes that many frames in a row: frame k reads code[codeOffset + 10k..] and writes
	 * samples[sampleOffset + 80k..].
	 */
	public void decode(short[] samples, int sampleOffset, byte[] code, int codeOffset, int frames) {
		g729_utils.validateData(samples, sampleOffset);
		g729_utils.validateCode(code, codeOffset);
		if (samples.length - sampleOffset < 80 * frames || code.length - codeOffset < 10 * frames)
			throw new G729Exception(1);
		for (int k = 0; k < frames; k++)
			decode(samples, sampleOffset + 80 * k, code, codeOffset + 10 * k);
	}

	public void decode(short[] samples, int sampleOffset, byte[] code, int codeOffset) {
		g729_utils.validateData(samples, sampleOffset);
		G729Code c = new G729Code();
		c.setData(code, codeOffset);
		decode(samples, sampleOffset, c);
	}

	/**
	 * Decodes one frame into samples[sampleOffset..sampleOffset + 79]; a null code conceals a lost
	 * frame.
	 */
	public void decode(short[] samples, int sampleOffset, G729Code code) {
		g729_utils.validateData(samples, sampleOffset);
		int i;
		// The voicing of the last frame decides a lost frame's excitation; this frame's postfilter
		// sets it anew.
		int voicing = speech.periodic;
		speech.periodic = 0;

		// The last frame's LSPs, for the first subframe's interpolation.
		float[] q_past = new float[10];
		for (i = 0; i < 10; i++)
			q_past[i] = (float) Math.cos(lp.past_omega[i]);
		if (code == null)
			g729_reconstruct.g729_lspdec_erased(lp);
		else
			g729_reconstruct.g729_lspdec(lp, code);
		float[] q = new float[10];
		float[] a1 = new float[10];
		float[] a2 = new float[10];
		g729_common.g729_lsp_interpolation(q, q_past, lp.q_quant_present_subframe_2);
		g729_common.g729_LSP2LP(a1, q);
		g729_common.g729_LSP2LP(a2, lp.q_quant_present_subframe_2);

		g729_decode_internal d = new g729_decode_internal();
		for (int sf = 0; sf < 2; sf++) {
			int T0;
			if (code == null) {
				// The stored lag, one more for each lost subframe up to 143, with random pulses.
				T0 = speech.T2;
				speech.T2 = T0 < 143 ? T0 + 1 : 143;
				if (sf == 0)
					d.T1 = T0;
				g729_common.g729_generation_adaptive_vector(d.v, speech.excitation, 154, T0, 0);
				seed = (short) (seed * 31821 + 13849);
				d.C = (short) (seed & 0x1fff);
				seed = (short) (seed * 31821 + 13849);
				d.S = (short) (seed & 15);
			} else if (sf == 0) {
				g729_reconstruct.g729_dec_lag3_1(code, d, speech);
				T0 = d.T1;
				d.C = code.getC1();
				d.S = code.getS1();
				d.GA = code.getGA1();
				d.GB = code.getGB1();
			} else {
				g729_reconstruct.g729_dec_lag3_2(code, d, speech);
				T0 = speech.T2;
				d.C = code.getC2();
				d.S = code.getS2();
				d.GA = code.getGA2();
				d.GB = code.getGB2();
			}
			g729_reconstruct.g729_de_acelp(d, T0, speech.past_quan_gp);
			if (code == null) {
				// Gains decay from the last ones; a voiced frame keeps only the adaptive part, an
				// unvoiced one only the fixed part. The energy history takes its mean less 4 dB.
				speech.past_quan_gp = Math.min(0.9F, 0.9F * speech.past_quan_gp);
				speech.past_quan_gc *= 0.98F;
				d.gp_quan = voicing != 0 ? speech.past_quan_gp : 0;
				d.gc_quan = voicing != 0 ? 0 : speech.past_quan_gc;
				float[] u = speech.U;
				float e = (u[0] + u[1] + u[2] + u[3]) * 0.25F - 4;
				u[3] = u[2];
				u[2] = u[1];
				u[1] = u[0];
				u[0] = Math.max(-14F, e);
			} else
				g729_reconstruct.g729_dec_gain(d, speech);
			float[] a = sf == 0 ? a1 : a2;
			g729_reconstruct.g729_reconstruct_speech(d, speech, filters, a);
			g729_pst.g729_pst(speech, d, filters, a, d.T1);
			g729_postprocessor.g729_postproc_filter(samples, sampleOffset + 40 * sf, d.sf, filters);
		}
	}
}
