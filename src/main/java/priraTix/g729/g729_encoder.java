/*
 * Turns blocks of 80 16-bit samples into codes, held in a G729Code or as 10 bytes copied from one.
 * Every public encode overload checks its arguments and ends in encode(G729Code, short[]). That
 * method filters the block as two 40-sample halves and runs LP analysis, quantization, perceptual
 * weighting and open-loop pitch. It then searches the adaptive and fixed codebooks for each
 * subframe, quantizes the gains and stores the results in the code. State kept between frames
 * lives in exc_err and in the filters, speech and lp holders, which the constructor points at this
 * encoder's own arrays and filters. Frames must therefore be fed in stream order, and reset()
 * restores the starting state and re-points the holders.
 */
package priraTix.g729;

public final class g729_encoder implements g729_constants {

	private g729_preproc_filter preproc;
	private g729_sinthesis_filter sinthesis, error, weghted_sinthesis_zero, weghted_sinthesis_pole, weghted_zero,
			weghted_pole;

	private g729_encode_filters filters;

	private g729_encode_speech speech;

	private g729_encode_lp lp;

	/**
	 * Backing arrays for the six 40-sample subframe slots of speech. Encode rotates speech's
	 * references among them, so after the first frame a field's name need not match the slot it
	 * fills.
	 */
	private float[] past_subframe_3;
	private float[] past_subframe_2;
	private float[] past_subframe_1;
	private float[] present_subframe_1;
	private float[] present_subframe_2;
	private float[] future_subframe;
	private float[] weighted_speech;
	private float[] excitation;

	private float q_quant_past_subframe_2[];
	private float q_quant_present_subframe_2[];
	private float l_quant_past_frame_4[];
	private float l_quant_past_frame_3[];
	private float l_quant_past_frame_2[];
	private float l_quant_past_frame_1[];

	/**
	 * Four values read by g729_test_err and written by g729_update_exc_err once per subframe. They
	 * start at 1f and carry over from subframe to subframe and from frame to frame.
	 */
	private float exc_err[];

	/*
	 * --------------------------------*;
	 * * ENCODER *;
	 * * --------------------------------*;
	 */
	public final void encode(G729Code code, short[] samples) {

		// Scratch for a single frame only. Anything that must outlive the frame is kept in speech,
		// lp, filters or exc_err.
		g729_encode_internal encodeInternal = new g729_encode_internal();
		g729_utils.validateData(samples, 0);

		// Samples 0..39 go to present_subframe_2 and samples 40..79 go to future_subframe. Both
		// calls share the preproc state in filters, so the second half continues from where the
		// first left off and the two calls must stay in this order.
		g729_preprocessor.g729_preproc_filter(speech.present_subframe_2, samples, 0, filters);
		g729_preprocessor.g729_preproc_filter(speech.future_subframe, samples, 40, filters);

		/*
		 * -----------------------------------------------------------------------
		 * -
		 * LP ANALYSIS/QUANTIZATION/INTERPOLATION/PERCEPTUAL WEIGHTING
		 * -----------------------------------------------------------------------
		 * -
		 */

		g729_lpc.g729_lp_analysis(lp, speech);
		g729_qualsp.g729_qua_lsp_encode(lp, code);

		// Subframe 1 coefficients are built from last frame's and this frame's second-subframe
		// sets. The past arrays must therefore still hold last frame's values here, which is why
		// the swap below comes after these calls.
		g729_common.g729_lsp_interpolation(lp.q_present_subframe_1, lp.q_past_subframe_2, lp.q_present_subframe_2);
		g729_common.g729_LSP2LP(encodeInternal.a_subframe1, lp.q_present_subframe_1);
		g729_common.g729_lsp_interpolation(lp.q_quant_present_subframe_1, lp.q_quant_past_subframe_2,
				lp.q_quant_present_subframe_2);
		g729_common.g729_LSP2LP(encodeInternal.a_quant_subframe1, lp.q_quant_present_subframe_1);
		// Subframe 2 uses this frame's quantized set directly, with no interpolation.
		g729_common.g729_LSP2LP(encodeInternal.a_quant_subframe2, lp.q_quant_present_subframe_2);

		float[] q; // swaps the past and present quantized lsp buffers
		int j;
		// The just-quantized set becomes next frame's past set, and the old past array is reused
		// as the next present destination. Anything after this point that reads lp's quantized
		// past and present arrays, including g729_pwf, sees them already swapped.
		q = lp.q_quant_past_subframe_2;
		lp.q_quant_past_subframe_2 = lp.q_quant_present_subframe_2;
		lp.q_quant_present_subframe_2 = q;
		// The unquantized set is copied by value rather than swapped, so lp.q_past_subframe_2 and
		// lp.q_present_subframe_2 stay distinct arrays.
		for (j = 0; j < 10; j++)
			lp.q_past_subframe_2[j] = lp.q_present_subframe_2[j];
		g729_pwf.g729_pwf(lp, speech, encodeInternal, filters);

		/*
		 * -----------------------------------------------------------------------
		 * -
		 * OPEN-LOOP PITCH ANALYSIS
		 * -----------------------------------------------------------------------
		 * -
		 */
		encodeInternal.T_opt = g729_pitch.g729_opla(speech.weighted_speech); // OUTPUT: the open-loop pitch

		/*
		 * ---------------------------------------------------------------------------
		 * -
		 * -----------------------------
		 * LOOP FOR EACH SUBFRAME
		 * -----------------------------
		 * -----------------------------------------------------------------------
		 */

		/*
		 * ---------------------------------------------*
		 * Subframe 1 : 40 samples
		 * -------------------------------------------
		 */

		g729_pitch.g729_impulse_response(encodeInternal, encodeInternal.a_quant_subframe1,

				encodeInternal.a_gamma1_subframe1, encodeInternal.a_gamma2_subframe1);
		// The target is built for the same subframe as the impulse response computed just above,
		// from the a_quant_subframe1 and gamma coefficient sets.
		g729_pitch.g729_target_1(encodeInternal, speech, filters); // OUTPUT: the target vector

		/*
		 * -----------------------------------------------------------------------
		 * -
		 * ADAPTIVE CODEBOOK SEARCH
		 * -----------------------------------------------------------------------
		 * -
		 */
		g729_pitch.g729_ad_cod_search_1(code, encodeInternal, speech);
		/*
		 * -----------------------------------------------------------------------
		 * -
		 * FIXED CODEBOOK SEARCH
		 * -----------------------------------------------------------------------
		 * -
		 */

		g729_pitch.g729_adcb_gain(encodeInternal);

		// The result depends on the pitch lag T1 and fraction frac_T1 found by the adaptive search
		// and on exc_err as left by earlier subframes. For example, with taming 1 a gain of 1.2 is
		// clamped to 0.9499512, while 0.8 is left as is. With taming 0, gp is never touched.
		encodeInternal.taming = g729_pitch.g729_test_err(exc_err, encodeInternal.T1, encodeInternal.frac_T1);
		if ((encodeInternal.taming == 1) && (encodeInternal.gp > 0.9499512F)) {
			encodeInternal.gp = 0.9499512F;
		}

		// g729_fc_search may update this search budget. It starts at 30 every frame, and the
		// second subframe's search receives whatever the first subframe left in it.
		int[] nb_perm = { 30 };
		// Runs after the possible clamp, so the fixed-codebook search uses the tamed gp.
		g729_acelpco.g729_fc_search(encodeInternal, encodeInternal.T1, speech.past_quan_gp, nb_perm);
		/*
		 * -----------------------------------------------------------------------
		 * -
		 * QUANTIZATION OF ADAPTIVE AND FIXED CODEBOOK GAINS
		 * -----------------------------------------------------------------------
		 * -
		 */
		g729_quagain.g729_qua_gain(encodeInternal, speech);
		// C, S, GA and GB are reused by the subframe 2 search, so subframe 1's values must be
		// copied into the code before that search overwrites them.
		code.setC1(encodeInternal.C);
		code.setS1(encodeInternal.S);
		code.setGA1(encodeInternal.GA);
		code.setGB1(encodeInternal.GB);

		/*
		 * -----------------------------------------------------------------------
		 * -
		 * MEMORY UPDATE
		 * -----------------------------------------------------------------------
		 * -
		 */

		g729_quagain.g729_memory_update(speech, encodeInternal, filters, encodeInternal.a_quant_subframe1,
				speech.present_subframe_1);

		// Uses gp_quan, read after g729_qua_gain, and the lag T1. This is what lets subframe 2's
		// g729_test_err see subframe 1's contribution.
		g729_pitch.g729_update_exc_err(exc_err, encodeInternal.gp_quan, encodeInternal.T1);

		/*
		 * ---------------------------------------------*
		 * Subframe 2 : 40 samples
		 * -------------------------------------------
		 */

		g729_pitch.g729_impulse_response(encodeInternal, encodeInternal.a_quant_subframe2,
				encodeInternal.a_gamma1_subframe2, encodeInternal.a_gamma2_subframe2);
		// Same steps as subframe 1, but using the a_quant_subframe2 and gamma sets computed before
		// the subframe loop.
		g729_pitch.g729_target_2(encodeInternal, speech, filters); // OUTPUT: the target vector

		/*
		 * -----------------------------------------------------------------------
		 * -
		 * ADAPTIVE CODEBOOK SEARCH
		 * -----------------------------------------------------------------------
		 * * -
		 */

		g729_pitch.g729_ad_cod_search_2(code, encodeInternal, speech);

		/*
		 * -----------------------------------------------------------------------
		 * -
		 * FIXED CODEBOOK SEARCH
		 * -----------------------------------------------------------------------
		 * -
		 */

		g729_pitch.g729_adcb_gain(encodeInternal);

		// exc_err now includes subframe 1's update, so this test can come out differently from the
		// first one even for a similar lag.
		encodeInternal.taming = g729_pitch.g729_test_err(exc_err, encodeInternal.T2, encodeInternal.frac_T2);

		if ((encodeInternal.taming == 1) && (encodeInternal.gp > 0.9499512F)) {
			encodeInternal.gp = 0.9499512F;
		}

		g729_acelpco.g729_fc_search(encodeInternal, encodeInternal.T2, speech.past_quan_gp, nb_perm);

		/*
		 * -----------------------------------------------------------------------
		 * -
		 * QUANTIZATION OF ADAPTIVE AND FIXED CODEBOOK GAINS
		 * -----------------------------------------------------------------------
		 * -
		 */
		g729_quagain.g729_qua_gain(encodeInternal, speech);

		// Second-subframe results go to the code's separate C2, S2, GA2 and GB2 slots.
		code.setC2(encodeInternal.C);
		code.setS2(encodeInternal.S);
		code.setGA2(encodeInternal.GA);
		code.setGB2(encodeInternal.GB);

		/*
		 * -----------------------------------------------------------------------
		 * -
		 * MEMORY UPDATE
		 * -----------------------------------------------------------------------
		 * -
		 */

		g729_quagain.g729_memory_update(speech, encodeInternal, filters, encodeInternal.a_quant_subframe2,
				speech.present_subframe_2);

		// This update carries into the first subframe of the next frame.
		g729_pitch.g729_update_exc_err(exc_err, encodeInternal.gp_quan, encodeInternal.T2);
		/*
		 * Update signal for next frame.
		 * -----------------------------------------------------------------------
		 */
		// Used for rotating buffers
		float[] rotatedPast3;
		float[] rotatedPast2;
		// Advances the window by one frame, which is two 40-sample subframes. past_3 takes old
		// past_1, past_2 takes old present_1, past_1 takes old present_2, and present_1 takes old
		// future. The two oldest arrays become present_2 and future, the destinations of next
		// frame's preprocessing. All six arrays stay distinct, since this only permutes them.
		rotatedPast3 = speech.past_subframe_3;
		rotatedPast2 = speech.past_subframe_2;
		speech.past_subframe_3 = speech.past_subframe_1;
		speech.past_subframe_2 = speech.present_subframe_1;
		speech.past_subframe_1 = speech.present_subframe_2;
		speech.present_subframe_1 = speech.future_subframe;
		speech.present_subframe_2 = rotatedPast3;
		speech.future_subframe = rotatedPast2;
		/*
		 * Update weighted speech buffer
		 * ----------------------------------------------------------------------
		 */
		float[] weighted;

		weighted = speech.weighted_speech;

		// Keeps the newest 144 weighted samples as history for the next frame. For example,
		// weighted[0] gets weighted[80] and weighted[143] gets weighted[223], leaving indices
		// 144..223 for the next frame to fill.
		for (int i = 0; i < 144; i++) {
			weighted[i] = weighted[i + 80];
		}

	}

	/**
	 * Encodes that many frames in a row. Each frame reads 80 samples and writes 10 bytes, so frame
	 * k uses sampleOffset + 80k and codeOffset + 10k.
	 */
	public void encode(byte[] code, int codeOffset, short[] samples, int sampleOffset, int frames) {
		// All frames are checked before the first is encoded.
		g729_utils.validateCode(code, codeOffset);
		// Sample data is validated only at sampleOffset, and the per-frame calls check each later
		// frame again.
		g729_utils.validateData(samples, sampleOffset);
		// For frames = 3, the arrays must have at least 30 bytes after codeOffset and 240 samples
		// after sampleOffset. A frames value of 0 passes and encodes nothing.
		if (code.length - codeOffset < 10 * frames || samples.length - sampleOffset < 80 * frames)
			throw new G729Exception(1);
		int samplePos = sampleOffset;
		int codePos = codeOffset;
		for (int k = 0; k < frames; k++) {
			// Frames are encoded in ascending k because each one advances the shared state the
			// next frame depends on.
			encode(code, codePos, samples, samplePos);
			samplePos += 80;
			codePos += 10;
		}
	}

	/**
	 * Rejects the call before encoding anything if fewer than count code objects or count frames of
	 * samples are supplied. Frame k reads samples from sampleOffset + 80k.
	 */
	public void encode(G729Code[] code, short[] samples, int sampleOffset, int count) {
		g729_utils.validateData(samples, sampleOffset);
		// Each code[k] receives frame k. With count = 2, code must hold at least 2 entries and
		// samples at least 160 values after sampleOffset.
		if (code.length < count || samples.length - sampleOffset < 80 * count) {
			throw new G729Exception(1);
		}
		int samplePos = sampleOffset;
		for (int k = 0; k < count; k++) {
			encode(code[k], samples, samplePos);
			samplePos += 80;
		}
	}

	public void encode(byte[] code, int codeOffset, short[] samples, int sampleOffset) {

		// Encodes into a fresh G729Code, then copies its first 10 data bytes to code at
		// codeOffset.
		G729Code cc = new G729Code();
		g729_utils.validateCode(code, codeOffset);

		g729_utils.validateData(samples, sampleOffset);

		encode(cc, samples, sampleOffset);
		System.arraycopy(cc.getData(), 0, code, codeOffset, 10);
	}

	public void encode(G729Code code, short[] samples, int sampleOffset) {

		// The copy lets the core method read its frame from a fixed index 0, so its hard-coded
		// offsets 0 and 40 apply to any sampleOffset.
		short[] arr = new short[80];

		g729_utils.validateData(samples, sampleOffset);
		System.arraycopy(samples, sampleOffset, arr, 0, 80);
		encode(code, arr);
	}

	/**
	 * Allocates the state arrays: 40 per subframe slot, 224 for weighted speech (144 of history
	 * plus 80 new), 194 for excitation and 10 per LSP set. It then writes the starting values and
	 * points the holders at these arrays and filter objects.
	 */
	public g729_encoder() {

		preproc = new g729_preproc_filter();
		sinthesis = new g729_sinthesis_filter();
		error = new g729_sinthesis_filter();
		weghted_sinthesis_zero = new g729_sinthesis_filter();
		weghted_sinthesis_pole = new g729_sinthesis_filter();
		weghted_zero = new g729_sinthesis_filter();
		weghted_pole = new g729_sinthesis_filter();

		filters = new g729_encode_filters();

		speech = new g729_encode_speech();

		lp = new g729_encode_lp();

		past_subframe_3 = new float[40];
		past_subframe_2 = new float[40];
		past_subframe_1 = new float[40];
		present_subframe_1 = new float[40];
		present_subframe_2 = new float[40];
		future_subframe = new float[40];
		weighted_speech = new float[224];
		excitation = new float[194];

		q_quant_past_subframe_2 = new float[10];
		q_quant_present_subframe_2 = new float[10];
		l_quant_past_frame_4 = new float[10];
		l_quant_past_frame_3 = new float[10];
		l_quant_past_frame_2 = new float[10];
		l_quant_past_frame_1 = new float[10];

		exc_err = new float[4];
		// reset() writes the same five coefficients and the same zeroed history x1, x2, y1 and y2
		// again.
		preproc.a0 = 0.4636372F;
		preproc.a1 = -0.9272471F;
		preproc.a2 = 0.4636372F;
		preproc.b1 = 1.905947F;
		preproc.b2 = -0.911402F;
		preproc.x1 = 0F;
		preproc.x2 = 0F;
		preproc.y1 = 0F;
		preproc.y2 = 0F;

		// Starting value of the gain passed to each g729_fc_search call. reset() restores the same
		// value.
		speech.past_quan_gp = 0.2000122F;
		/*
		 * Initialize lsp
		 * (q[i] = cos(f*(i+1)), l[i] = f*(i+1))
		 * -----------------------------------------------------------------------
		 * -
		 */

		float[] fg_sum = g729_tables.g729_fg_sum;

		float[] qQuantPastSubframe2 = q_quant_past_subframe_2;
		float[] qPresentSubframe2 = lp.q_present_subframe_2;
		float[] qPastSubframe2 = lp.q_past_subframe_2;
		float[] lQuantPastFrame4 = l_quant_past_frame_4;
		float[] lQuantPastFrame3 = l_quant_past_frame_3;
		float[] lQuantPastFrame2 = l_quant_past_frame_2;
		float[] lQuantPastFrame1 = l_quant_past_frame_1;
		// The sets are evenly spaced multiples of f. l[0] is about 0.286 and l[9] is about 2.856,
		// and q[i] = cos(l[i]) falls from about 0.96 down to about -0.96.
		float f = 0.2855994F;
		for (int i = 0; i < 10; i++) {
			float val = (float) Math.cos(f * (i + 1));
			qQuantPastSubframe2[i] = val;
			qPresentSubframe2[i] = val;
			qPastSubframe2[i] = val;
		}

		for (int i = 0; i < 10; i++) {
			float v = (i + 1) * f;
			lQuantPastFrame1[i] = v;
			lQuantPastFrame2[i] = v;
			lQuantPastFrame3[i] = v;
			lQuantPastFrame4[i] = v;
		}
		// Fills two blocks of 10 entries, at indices 0..9 and 10..19. For example, entry 13 is (1
		// - fg_sum[13]) * 4f. Because all four past frames start equal, using frame 2 here gives
		// the same result as any of them.
		for (int i = 0; i < 2; i++) {
			float[] fg_l_quant_sum = lp.fg_l_quant_sum;
			int qOffset = 10 * i;
			for (int j1 = 0; j1 < 10; j1++) {
				fg_l_quant_sum[j1 + qOffset] = (1.0f - fg_sum[j1 + qOffset]) * lQuantPastFrame2[j1];
			}
		}

		lp.past_lar[1] = 0F;
		lp.past_lar[0] = 0F;

		lp.rc1 = 0F;
		lp.rc0 = 0F;
		lp.flat = 1;

		// Pointers
		// -----------------------------------------------------------------------
		filters.preproc = preproc;
		filters.sinthesis = sinthesis;
		filters.error = error;
		filters.weghted_sinthesis_zero = weghted_sinthesis_zero;
		filters.weghted_sinthesis_pole = weghted_sinthesis_pole;
		filters.weghted_zero = weghted_zero;
		filters.weghted_pole = weghted_pole;

		speech.past_subframe_3 = past_subframe_3;
		speech.past_subframe_2 = past_subframe_2;
		speech.past_subframe_1 = past_subframe_1;
		speech.present_subframe_1 = present_subframe_1;
		speech.present_subframe_2 = present_subframe_2;
		speech.future_subframe = future_subframe;
		speech.weighted_speech = weighted_speech;
		speech.excitation = excitation;

		lp.q_quant_past_subframe_2 = q_quant_past_subframe_2;
		lp.q_quant_present_subframe_2 = q_quant_present_subframe_2;
		lp.l_quant_past_frame_4 = l_quant_past_frame_4;
		lp.l_quant_past_frame_3 = l_quant_past_frame_3;
		lp.l_quant_past_frame_2 = l_quant_past_frame_2;
		lp.l_quant_past_frame_1 = l_quant_past_frame_1;

		// All four entries start at 1f, so the first subframe's g729_test_err starts from this
		// state.
		exc_err[3] = 1f;
		exc_err[2] = 1f;
		exc_err[1] = 1f;
		exc_err[0] = 1f;

	}

	/**
	 * Returns the encoder to its starting state so a new stream can begin. It rewrites the
	 * coefficients, clears filter delays and history, restores the LSP sets and re-points every
	 * holder to undo the rotations and swaps done by encode.
	 */
	public final void reset() {

		preproc.a0 = 0.4636372F;
		preproc.a1 = -0.9272471F;
		preproc.a2 = 0.4636372F;
		preproc.b1 = 1.905947F;
		preproc.b2 = -0.911402F;
		preproc.x1 = 0F;
		preproc.x2 = 0F;
		preproc.y1 = 0F;
		preproc.y2 = 0F;

		/*
		 * Initialize the filters
		 * -----------------------------------------------------------------------
		 */
		g729_utils.g729_set_0(sinthesis.delay, 0, 10);
		g729_utils.g729_set_0(error.delay, 0, 10);
		g729_utils.g729_set_0(weghted_sinthesis_zero.delay, 0, 10);
		g729_utils.g729_set_0(weghted_sinthesis_pole.delay, 0, 10);
		g729_utils.g729_set_0(weghted_zero.delay, 0, 10);
		g729_utils.g729_set_0(weghted_pole.delay, 0, 10);

		// Clears only four of the six slots. present_subframe_2 and future_subframe are the
		// destinations of the two preprocessing calls at the start of each encode.
		g729_utils.g729_set_0(past_subframe_3, 0, 40);
		g729_utils.g729_set_0(past_subframe_2, 0, 40);
		g729_utils.g729_set_0(past_subframe_1, 0, 40);
		g729_utils.g729_set_0(present_subframe_1, 0, 40);

		// Clears the 144 entries that the end-of-frame shift carries over as history.
		g729_utils.g729_set_0(weighted_speech, 0, 144);
		g729_utils.g729_set_0(excitation, 0, 154);

		speech.U[3] = 0;
		speech.U[2] = 0;
		speech.U[1] = 0;
		speech.U[0] = 0;
		// Same starting gain as the constructor.
		speech.past_quan_gp = 0.2000122F;
		g729_utils.g729_set_0(lp.a_subframe2, 0, 10);

		// Initialize lsp
		// (q[i] = cos(f*(i+1)), l[i] = f*(i+1))
		// -----------------------------------------------------------------------
		float[] fg_sum = g729_tables.g729_fg_sum;

		float[] qQuantPastSubframe2 = q_quant_past_subframe_2;
		float[] qPresentSubframe2 = lp.q_present_subframe_2;
		float[] qPastSubframe2 = lp.q_past_subframe_2;
		float[] lQuantPastFrame4 = l_quant_past_frame_4;
		float[] lQuantPastFrame3 = l_quant_past_frame_3;
		float[] lQuantPastFrame2 = l_quant_past_frame_2;
		float[] lQuantPastFrame1 = l_quant_past_frame_1;
		// These writes go to the field arrays. After an odd number of frames, lp's quantized-past
		// reference points at the other array until it is re-pointed below, so this block relies
		// on that later re-pointing.
		float f = 0.2855994F;
		for (int i = 0; i < 10; i++) {
			float val = (float) Math.cos(f * (i + 1));
			qQuantPastSubframe2[i] = val;
			qPresentSubframe2[i] = val;
			qPastSubframe2[i] = val;
		}

		for (int i = 0; i < 10; i++) {
			float v = (i + 1) * f;
			lQuantPastFrame1[i] = v;
			lQuantPastFrame2[i] = v;
			lQuantPastFrame3[i] = v;
			lQuantPastFrame4[i] = v;
		}
		for (int i = 0; i < 2; i++) {
			float[] fg_l_quant_sum = lp.fg_l_quant_sum;
			int qOffset = 10 * i;
			for (int j1 = 0; j1 < 10; j1++) {
				fg_l_quant_sum[j1 + qOffset] = (1.0f - fg_sum[j1 + qOffset]) * lQuantPastFrame2[j1];
			}
		}

		lp.past_lar[1] = 0F;
		lp.past_lar[0] = 0F;

		lp.rc1 = 0F;
		lp.rc0 = 0F;
		lp.flat = 1;

		// Pointers
		// -----------------------------------------------------------------------
		filters.preproc = preproc;
		filters.sinthesis = sinthesis;
		filters.error = error;
		filters.weghted_sinthesis_zero = weghted_sinthesis_zero;
		filters.weghted_sinthesis_pole = weghted_sinthesis_pole;
		filters.weghted_zero = weghted_zero;
		filters.weghted_pole = weghted_pole;

		// Undoes the frame rotation. Without it, the zeroed field arrays could sit in present or
		// future slots while arrays holding old data filled the past slots.
		speech.past_subframe_3 = past_subframe_3;
		speech.past_subframe_2 = past_subframe_2;
		speech.past_subframe_1 = past_subframe_1;
		speech.present_subframe_1 = present_subframe_1;
		speech.present_subframe_2 = present_subframe_2;
		speech.future_subframe = future_subframe;
		speech.weighted_speech = weighted_speech;
		speech.excitation = excitation;

		// Undoes the per-frame swap of the quantized LSP arrays, so lp sees the array just
		// reinitialized as its past set.
		lp.q_quant_past_subframe_2 = q_quant_past_subframe_2;
		lp.q_quant_present_subframe_2 = q_quant_present_subframe_2;
		lp.l_quant_past_frame_4 = l_quant_past_frame_4;
		lp.l_quant_past_frame_3 = l_quant_past_frame_3;
		lp.l_quant_past_frame_2 = l_quant_past_frame_2;
		lp.l_quant_past_frame_1 = l_quant_past_frame_1;

		// Restores the same all-1f state as the constructor for the first g729_test_err of the new
		// stream.
		exc_err[3] = 1f;
		exc_err[2] = 1f;
		exc_err[1] = 1f;
		exc_err[0] = 1f;

	}
}
