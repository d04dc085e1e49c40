/*
 * Decodes one frame's parameters into speech. g729_lspdec, or g729_lspdec_erased for a lost frame,
 * rebuilds the LSP set from codebook rows plus a moving-average prediction held in fg_l_quant_sum.
 * For each subframe the lag decoders fill v, and g729_de_acelp fills c. g729_dec_gain reads c for
 * its energy, so g729_de_acelp must run before it. g729_reconstruct_speech then mixes v and c with
 * both gains and filters the result into s.
 */
package priraTix.g729;

final class g729_reconstruct implements g729_constants {

	static void g729_lspdec(g729_decode_lp d, G729Code args) {
		int i, j;
		int L0 = args.getL0();
		int L1 = args.getL1();
		int L2 = args.getL2();
		int L3 = args.getL3();
		float[] lsp_q = new float[10];
		float[] lsp_new = new float[10];
		d.past_MA = L0;
		float[] fg_sum = d.fg_l_quant_sum;
		int fgOffset = 10 * L0;
		int lspPrevNewOffset = 10 * L0;
		// The first five coefficients add row L2 of the second codebook to row L1 of the first,
		// and the last five add row L3.
		for (i = 0; i < 5; i++)
			lsp_q[i] = g729_tables.g729_lspcb1[L1 * 10 + i] + g729_tables.g729_lspcb2[L2 * 10 + i];
		for (i = 5; i < 10; i++)
			lsp_q[i] = g729_tables.g729_lspcb1[L1 * 10 + i] + g729_tables.g729_lspcb2[L3 * 10 + i];
		g729_common.g729_rearrange(lsp_q, 0.001220703F, 10);
		g729_common.g729_rearrange(lsp_q, 0.0006103516F, 10);
		// This must read fg_sum before g729_lsp_history below overwrites it with the prediction
		// for the next frame.
		g729_common.g729_reconstracte(lsp_new, lsp_q, fg_sum, fgOffset, lspPrevNewOffset, 10);
		g729_common.g729_check_stability(lsp_new);
		g729_lsp_history(d, lsp_q);
		for (j = 0; j < 10; j++)
			d.past_omega[j] = lsp_new[j];
		for (j = 0; j < 10; j++)
			d.q_quant_present_subframe_2[j] = (float) Math.cos(lsp_new[j]);
	}

	/**
	 * Works the previous set's prediction backwards from past_omega to get a quantizer output for
	 * an erased frame, and enters it in the predictor history as g729_lspdec does.
	 */
	static void g729_lspdec_erased(g729_decode_lp d) {
		int i;
		float[] lsp = new float[10];
		float[] lsp_new = new float[10];
		float[] fg_sum = d.fg_l_quant_sum;
		int fgOffset = 10 * d.past_MA;
		int lspPrevNewOffset = 10 * d.past_MA;
		int invOffset = 10 * d.past_MA;
		float[] omega = d.past_omega;
		for (i = 0; i < 10; i++)
			lsp[i] = (omega[i] - fg_sum[fgOffset + i]) * g729_tables.g729_fg_sum_inv[i + invOffset];
		g729_common.g729_rearrange(lsp, 0.001220703F, 10);
		g729_common.g729_rearrange(lsp, 0.0006103516F, 10);
		g729_common.g729_reconstracte(lsp_new, lsp, fg_sum, fgOffset, lspPrevNewOffset, 10);
		g729_common.g729_check_stability(lsp_new);
		g729_lsp_history(d, lsp);
		for (i = 0; i < 10; i++)
			d.q_quant_present_subframe_2[i] = (float) Math.cos(lsp_new[i]);
	}

	/**
	 * Enters the quantizer output lsp_q in the predictor history and precomputes the predicted
	 * part of both sets for the next frame.
	 */
	static void g729_lsp_history(g729_decode_lp d, float[] lsp_q) {
		int i, j, fgOffset;
		float[] fg_sum = d.fg_l_quant_sum;
		// Rotates the four history arrays by reference, so no array is allocated; the oldest array
		// is reused as the newest and then overwritten.
		float[] tmp = d.l_quant_past_frame_4;
		d.l_quant_past_frame_4 = d.l_quant_past_frame_3;
		d.l_quant_past_frame_3 = d.l_quant_past_frame_2;
		d.l_quant_past_frame_2 = d.l_quant_past_frame_1;
		d.l_quant_past_frame_1 = tmp;
		for (j = 0; j < 10; j++)
			d.l_quant_past_frame_1[j] = lsp_q[j];
		float[] frame_1 = d.l_quant_past_frame_1;
		float[] frame_2 = d.l_quant_past_frame_2;
		float[] frame_3 = d.l_quant_past_frame_3;
		float[] frame_4 = d.l_quant_past_frame_4;
		for (i = 0; i < 2; i++) {
			fgOffset = 10 * i;
			int indexFg = 40 * i;
			for (j = 0; j < 10; j++) {
				// fg_sum holds two sets of 10 values, at offsets 0 and 10, and g729_fg holds 40
				// weights per set, 10 for each past frame. For example, i=1 and j=3 give
				// fg_sum[13] = fg[43]*frame_1[3] + fg[53]*frame_2[3] + fg[63]*frame_3[3] +
				// fg[73]*frame_4[3].
				fg_sum[j + fgOffset] = g729_tables.g729_fg[j + indexFg] * frame_1[j] + g729_tables.g729_fg[10 + j + indexFg] * frame_2[j]
						+ g729_tables.g729_fg[20 + j + indexFg] * frame_3[j] + g729_tables.g729_fg[30 + j + indexFg] * frame_4[j];
			}
		}
	}

	static void g729_dec_lag3_1(G729Code args, g729_decode_internal d, g729_decode_speech ds) {
		int T0, T0_frac;
		float[] v = d.v;
		float[] ex = ds.excitation;
		int P0 = args.getP0();
		int P1 = args.getP1();
		// inverted parity of bits 2..7 of P1
		int parity = P1 >> 2 & 1 ^ P1 >> 3 & 1 ^ P1 >> 4 & 1 ^ P1 >> 5 & 1 ^ P1 >> 6 & 1 ^ P1 >> 7 & 1 ^ 1;
		// On a parity mismatch, the lag that g729_dec_lag3_2 saved earlier in ds.T2 is reused,
		// with no fraction.
		if (parity != P0) {
			T0 = ds.T2;
			T0_frac = 0;
		} else if (P1 < 197) {
			T0 = ((P1 + 2) / 3) + 19;
			T0_frac = P1 - 3 * T0 + 58;
		} else {
			T0 = P1 - 112;
			T0_frac = 0;
		}
		// d.T1 keeps the lag from before the adjustment below, and g729_dec_lag3_2 centres its
		// search range on it.
		d.T1 = T0;
		// A fraction of +1 becomes lag+1 with fraction -2, so the fraction passed on is always -2,
		// -1 or 0. For example, P1=3 gives lag 20 with fraction 1, which becomes lag 21 with
		// fraction -2.
		if (T0_frac == 1) {
			T0_frac = -2;
			T0 += 1;
		}
		g729_common.g729_generation_adaptive_vector(v, ex, 154, T0, T0_frac);
	}

	static void g729_dec_lag3_2(G729Code args, g729_decode_internal d, g729_decode_speech ds) {
		int T0, T0_frac;
		float[] v = d.v;
		float[] ex = ds.excitation;
		int P2 = args.getP2();
		int T1 = d.T1;
		// The range is ten lags starting at T1-5, clamped to 20..143. For example, T1=140 gives
		// 135..144, which is shifted down to 134..143.
		int t0Min = T1 - 5;
		if (t0Min < 20)
			t0Min = 20;
		int t0Max = t0Min + 9;
		if (t0Max > 143) {
			t0Max = 143;
			t0Min = t0Max - 9;
		}
		// For example, t0Min=55 and P2=0 give T0=54 with fraction 1, which becomes T0=55 with
		// fraction -2; ds.T2 keeps the unadjusted lag.
		T0 = ((P2 + 2) / 3) - 1 + t0Min;
		T0_frac = P2 - 2 - 3 * (T0 - t0Min);
		ds.T2 = T0;
		if (T0_frac == 1) {
			T0_frac = -2;
			T0 += 1;
		}
		g729_common.g729_generation_adaptive_vector(v, ex, 154, T0, T0_frac);
	}

	static void g729_de_acelp(g729_decode_internal d, int T0, float gp) {
		int i;
		float[] c = d.c;
		int S = d.S;
		int C_ = d.C;
		int s0 = S & 1;
		// Maps sign bit 1 to +1 and sign bit 0 to -1.
		s0 = s0 - 1 + (s0 & 1);
		int s1 = (S >> 1) & 1;
		s1 = s1 - 1 + (s1 & 1);
		int s2 = (S >> 2) & 1;
		s2 = s2 - 1 + (s2 & 1);
		int s3 = (S >> 3) & 1;
		s3 = s3 - 1 + (s3 & 1);
		g729_utils.g729_set_0(c, 0, 40);
		// Each pulse lies on its own track of positions modulo 5: 0, 1, 2, and 3 or 4 as chosen by
		// bit 9. The four pulses therefore never overlap, and the largest position, 5*7+4=39,
		// stays inside c.
		int i0 = C_ & 7;
		i0 = 5 * i0;
		int i1 = (C_ >> 3) & 7;
		i1 = 5 * i1 + 1;
		int i2 = (C_ >> 6) & 7;
		i2 = 5 * i2 + 2;
		int i3 = (C_ >> 9) & 1;
		i3 = i3 + 3;
		i3 = 5 * ((C_ >> 10) & 7) + i3;
		c[i0] = s0;
		c[i1] = s1;
		c[i2] = s2;
		c[i3] = s3;
		if (gp < 0.2000122F)
			gp = 0.2000122F;
		if (gp > 0.7944946F)
			gp = 0.7944946F;
		// Adds a copy of c scaled by gp and delayed by T0. Because the loop runs in ascending
		// order, copies repeat when T0 is under 20, and nothing is added when T0 is 40 or more.
		for (i = T0; i < 40; i++) {
			c[i] += gp * c[i - T0];
		}
	}

	static void g729_dec_gain(g729_decode_internal d, g729_decode_speech ds) {
		float[] c = d.c;
		float[] u = ds.U;
		int ga = g729_tables.g729_imap1[d.GA];
		int gb = g729_tables.g729_imap2[d.GB];
		float energy = g729_common.g729_norma(c, 0);
		energy = energy / 40.0f;
		energy = (float) Math.sqrt(energy);
		energy = 1.0f / energy;
		float Enn = (0.68f * u[0] + 0.58f * u[1] + 0.34f * u[2] + 0.19f * u[3] + 30.0f) / 20.0f;
		d.gp_quan = g729_tables.g729_gbk1[ga][0] + g729_tables.g729_gbk2[gb][0];
		float gamma = g729_tables.g729_gbk1[ga][1] + g729_tables.g729_gbk2[gb][1];
		// exp(2.302585*x) is 10^x. With u all zero, Enn is 30/20 = 1.5, so the predicted gain is
		// the energy factor times about 31.62.
		Enn = (float) (energy * Math.exp(2.302585f * Enn));
		d.gc_quan = Enn * gamma;
		ds.past_quan_gp = d.gp_quan;
		ds.past_quan_gc = d.gc_quan;
		// Converts to decibels (0.4342944819 is log10 e), then pushes the result into u as the
		// newest of the four values the next prediction uses.
		gamma = (float) (20.0 * Math.log(gamma) * 0.4342944819032518);
		u[3] = u[2];
		u[2] = u[1];
		u[1] = u[0];
		u[0] = gamma;
	}

	static void g729_reconstruct_speech(g729_decode_internal d, g729_decode_speech ds, g729_decode_filters flt, float[] a) {
		int i;
		float[] ex = ds.excitation;
		float[] v = d.v;
		float[] c = d.c;
		float[] s = d.s;
		float gc_quan = d.gc_quan;
		float gp_quan = d.gp_quan;
		g729_sinthesis_filter sinth = flt.sinthesis;
		for (i = 0; i < 40; i++)
			ex[i + 154] = gp_quan * v[i] + gc_quan * c[i];
		g729_common.g729_IIR(s, 0, ex, 154, a, sinth, 1);
		// Shifts ex[40..193] down to ex[0..153] so the next subframe finds its history in place.
		// This must follow the IIR call, which reads the subframe at ex[154].
		for (i = -114; i < 40; i++)
			ex[i - 40 + 154] = ex[i + 154];
	}

}
