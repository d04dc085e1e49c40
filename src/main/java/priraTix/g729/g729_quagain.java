/*
 * Quantizes the pitch and fixed-codebook gains of one 40-sample subframe, then advances the
 * encoder's excitation and filter memories. g729_qua_gain filters the fixed codevector into
 * local.z and predicts the fixed gain from the four stored indices in speech_par.U. It then
 * searches a 4-by-8 neighbourhood of the two-stage gain codebook and stores the chosen indices and
 * quantized gains in local. g729_memory_update reads those quantized gains and local.z, so it must
 * run after g729_qua_gain for the same subframe.
 */
package priraTix.g729;

/**
 * Gain quantization and filter memory update for the G.729 encoder.
 */
final class g729_quagain implements g729_constants
{


	/**
	 * Builds correlations between the target xn, the filtered adaptive vector y1 and the filtered
	 * fixed vector y2. Every term holding y2 is scaled by the predicted gain cand1, so the code
	 * gain in the table acts as a factor on cand1. It then picks the gbk1 and gbk2 rows whose
	 * summed gains minimise the error expression.
	 */
	static void g729_qua_gain( g729_encode_internal local , g729_encode_speech speech_par )
	{
		int i;
		float gcode0;
		float g2_pitch, g2_code, g_code, g_pit_cod, xy, tmp;
		float alpha, ener_code, cand1;
		float gain_pit, gain_code;
		float g_pitch_cand, g_code_cand;
		int cind1, cind2, cind3, cind4, cind5, cind6;
		float L_acc, L_accb;

		float []code=local.c;
		float []xn=local.x;
		float []y1=local.y;
		float []y2=local.z;
		int     []past_qua_en=speech_par.U;
		int taming=local.taming;
		// Overwrites y2 (local.z) with the codevector filtered by local.h; the sums below and
		// g729_memory_update both read it.
		g729_utils.g729_convolve_imp_response(y2, code, 0, local.h);
		g2_pitch = local.yy;
		xy = local.xy;
		g2_code = 0;
		g_code = 0;
		g_pit_cod = 0;
		for (i = 0; i < 40; ++i)
		{
			g2_code   = g2_code + y2[i] * y2[i];
			g_code    = g_code + xn[i] * y2[i];
			g_pit_cod = g_pit_cod + y1[i] * y2[i];
		}

		ener_code=g729_common.g729_norma( code, 0);
		// alpha is inversely proportional to the square root of ener_code averaged over the 40
		// samples.
		alpha=31.622776F / (float)Math.sqrt(ener_code / 40.0F);
		/* predicted fixed codebook gain from the past quantized energies */
		cand1=alpha*g729_tables.g729_pe0[past_qua_en[0]]*g729_tables.g729_pe1[past_qua_en[1]]
				*g729_tables.g729_pe2[past_qua_en[2]]*g729_tables.g729_pe3[past_qua_en[3]];
		// g2_code picks up cand1 squared and the two cross terms pick it up once, so gains solved
		// from these sums are relative to cand1.
		g2_code  = g2_code * cand1 * cand1;
		g_code   = g_code * cand1;
		g_pit_cod = g_pit_cod * cand1;

		// tmp is the determinant of the 2x2 normal equations for the two gains. When it is exactly
		// zero, the pitch gain is fixed at the cap and gcode0 solves the code-only equation.
		tmp=(g2_pitch*g2_code-g_pit_cod*g_pit_cod);
		if (tmp == 0)
		{
			gcode0 = g_code / g2_code;
			gain_pit = 0.9394531F;
		}
		else
		{
			// This is the joint least-squares pitch gain by Cramer's rule; with taming on it is
			// capped, and gcode0 is then solved for that pitch gain.
			gain_pit = (g2_code * xy - g_code * g_pit_cod) / tmp;

			if ( (taming == 1) && ( (gain_pit)> 0.9394531F ) )
			{
				gain_pit = 0.9394531F;
			}

			gcode0 = (g_code - gain_pit * g_pit_cod) / g2_code;
		}

		/* preselect the first candidate of each codebook */
		cind1 = 0;
		cind2 = 0;
		if( cand1 > 0 )
		{
			// Each loop advances its index while the gain exceeds the threshold, so cind1 ends in
			// 0..4 and cind2 in 0..8. For example, a gcode0 above all four thr1 entries leaves
			// cind1 at 4. The search then spans gbk1 rows cind1..cind1+3 and gbk2 rows
			// cind2..cind2+7.
			while (!(gcode0 <= g729_tables.g729_thr1[cind1]) && ++cind1 < 4) {}
			while (!(gain_pit <= g729_tables.g729_thr2[cind2]) && ++cind2 < 8) {}
		}
		else
		{
			// gcode0 is scaled by 1/cand1, so a negative cand1 flips its sign; that is why the
			// comparisons are reversed.
			while (!(gcode0 >= g729_tables.g729_thr1[cind1]) && ++cind1 < 4) {}
			while (!(gain_pit >= g729_tables.g729_thr2[cind2]) && ++cind2 < 8) {}
		}

		// The cross terms are doubled once here so each error expression needs no factor of 2. The
		// preselected error below and both loops rely on this.
		xy = xy * 2;
		g_code = g_code * 2;
		g_pit_cod = g_pit_cod * 2;
		// The preselected pair seeds L_acc, and a candidate replaces it only when strictly
		// smaller, so ties keep the earlier pair.
		g_pitch_cand = g729_tables.g729_gbk1[cind1][0] + g729_tables.g729_gbk2[cind2][0];
		g_code_cand = g729_tables.g729_gbk1[cind1][1] + g729_tables.g729_gbk2[cind2][1];
		cind3 = cind1;
		cind6 = cind2;
		L_acc = g_pitch_cand * g_pitch_cand * g2_pitch + g_code_cand * g_code_cand * g2_code
				+ g_pitch_cand * g_code_cand * g_pit_cod - g_pitch_cand * xy - g_code_cand * g_code;
		if 	(taming == 1)
		{
			/* candidates whose pitch gain reaches the limit are skipped */
			for (cind5 = cind2; cind5 < cind2 + 8; cind5++)
			{
				for (cind4 = cind1; cind4 < cind1 + 4; cind4++)
				{
					g_pitch_cand = g729_tables.g729_gbk1[cind4][0] + g729_tables.g729_gbk2[cind5][0];
					if ( !(g_pitch_cand >= 0.999939F) )
					{
						g_code_cand = g729_tables.g729_gbk1[cind4][1] + g729_tables.g729_gbk2[cind5][1];
						L_accb = g_pitch_cand * g_pitch_cand * g2_pitch + g_code_cand * g_code_cand * g2_code
								+ g_pitch_cand * g_code_cand * g_pit_cod - g_pitch_cand * xy - g_code_cand * g_code;
						if (!(L_accb  >= L_acc))
						{
							L_acc = L_accb ;
							cind3 = cind4;
							cind6 = cind5;
						}
					}
				}
			}
		}
		else
		{
			for (cind5 = cind2; cind5 < cind2 + 8; cind5++)
			{
				for (cind4 = cind1; cind4 < cind1 + 4; cind4++)
				{
					g_pitch_cand = g729_tables.g729_gbk1[cind4][0] + g729_tables.g729_gbk2[cind5][0];
					g_code_cand = g729_tables.g729_gbk1[cind4][1] + g729_tables.g729_gbk2[cind5][1];
					L_accb = g_pitch_cand * g_pitch_cand * g2_pitch + g_code_cand * g_code_cand * g2_code
							+ g_pitch_cand * g_code_cand * g_pit_cod - g_pitch_cand * xy - g_code_cand * g_code;
					if (!(L_accb  >= L_acc))
					{
						L_acc = L_accb  ;
						cind3 = cind4;
						cind6 = cind5;
					}
				}
			}
		}
		// Only the stored indices go through map1 and map2; the gains are rebuilt from the
		// unmapped cind3 and cind6.
		local.GA = (short)g729_tables.g729_map1[cind3];
		local.GB = (short)g729_tables.g729_map2[cind6];
		gain_pit  = g729_tables.g729_gbk1[cind3][0] + g729_tables.g729_gbk2[cind6][0];
		speech_par.past_quan_gp = local.gp_quan = gain_pit;
		gain_code  = g729_tables.g729_gbk1[cind3][1] + g729_tables.g729_gbk2[cind6][1];
		// The quantized fixed gain is the chosen table factor times the predicted gain cand1.
		local.gc_quan = cand1 * gain_code;
		past_qua_en[3] = past_qua_en[2];
		past_qua_en[2] = past_qua_en[1];
		past_qua_en[1] = past_qua_en[0];
		// The history shifts one place and drops entry 3. The new entry packs both rows: cind3=2
		// and cind6=5 give 2*16+5+1=38, which the next call uses to index g729_pe0.
		past_qua_en[0] = (cind3 * 16) + cind6 + 1;
	}
	/**
	 * Appends this subframe's quantized excitation, runs it through the synthesis filter, and
	 * stores the last ten errors as the states of the two weighted filters.
	 */
	static void g729_memory_update( g729_encode_speech speech_par, g729_encode_internal local, g729_encode_filters filters,  float []A_t , float []speech)
	{

		float []exc   = speech_par.excitation;
		g729_sinthesis_filter error = filters.error;
		g729_sinthesis_filter s_w_p = filters.weghted_sinthesis_pole;
		g729_sinthesis_filter s_w_z = filters.weghted_sinthesis_zero;
		float []  adapt = local.v;
		float []  code  = local.c;
		float []  xn=local.x;
		float []  y1=local.y;
		float []  y2=local.z;
		float gp_quan=local.gp_quan;
		float gc_quan=local.gc_quan;

		int k;
		int i;
		float [] err_syn=new float[40];
		// exc is addressed with an offset of 154, so this moves exc[40..153] down to exc[0..113]
		// and frees exc[114..153]. Ascending k is needed because each source lies 40 above its
		// destination and is read before it is overwritten.
		for(k=-114; k < 0;	k++) exc[k-40+154] = exc[k+154];
		for ( k = 0; k < 40; k++)
				{
					// Excitation is the quantized pitch gain times the adaptive vector plus the
					// quantized fixed gain times the codevector.
					exc[k-40+154] = gp_quan * adapt[k] + gc_quan * code[k];
				}
		// Filters the 40 new samples starting at exc[114] through A_t, updating the state held in
		// filters.error.
		g729_common.g729_IIR(err_syn, 0,  exc , 114, A_t , error, 1);

		for ( i = 9; i >= 0; i-- )
	    {
		       	// delay[0] takes sample 39 and delay[9] takes sample 30, so the newest error sits
		       	// in slot 0.
		       	s_w_z.delay[i] = speech[40-i-1] - err_syn[40-i-1];
	    }

		for ( i = 9; i >= 0; i-- )
	    {
		         // The pole state uses the same ordering, taken from the target minus both
		         // filtered contributions at the quantized gains.
		         s_w_p.delay[i] = xn[40-i-1] - gp_quan * y1[40-i-1] - gc_quan * y2[40-i-1];
	    }
	}

}
