/*
 * Quantizes the ten LSPs in local.q_present_subframe_2 and writes four codebook indices through
 * G729Code. The LSPs are mapped to LSFs. Each of two moving-average predictors subtracts its
 * prediction, kept in local.fg_l_quant_sum, and runs a three-part codebook search; the predictor
 * with the smaller weighted error wins. The winning codevector enters a four-frame history from
 * which both predictions are recomputed for the next call. The reconstructed LSFs are mapped back
 * into local.q_quant_present_subframe_2.
 */
package priraTix.g729;

/**
 * LSP quantization for the G.729 encoder.
 */
final class g729_qualsp implements g729_constants
{
	/**
	 * For each predictor there is a 128-entry first stage over all ten values, followed by two
	 * 32-entry second stages over the lower and upper five values of the first-stage residual.
	 */
	static void g729_qua_lsp_encode( g729_encode_lp local,  G729Code code)
	{

		int i, k, l, cptr;
		float pred_err[]=new float[2], lspq2[][]=new float[2][10], buf[]=new float[10] , wegt[]=new float[10];
		float lsf2[]=new float[10];
		float dist[]=new float[128];
		float    dist0, dist1, dist2, tmp;
		float    r0, r1, r2, r3, r4, r5, r6, r7, r8, r9;
		float    w0, w1, w2, w3, w4, w5, w6, w7, w8, w9;
		int     indice1[]=new int[2], indice2[]=new int[2], indice3[]=new int[2];
		float l_quant_sum[], oldest[];int l_qs_offset,l_qt_offset;

		
		float lsp[]=local.q_present_subframe_2, mean_err, lsfq[][]=new float[2][10];
		
		/* convert LSPs to LSFs by searching the cosine table */
		cptr = 63;
		// cptr is never reset between coefficients, so the search relies on lsp growing as k
		// falls.
		for (k = 9;k >= 0; k--)
		{
			tmp = lsp[k];
			while (g729_tables.g729_cos[cptr] < tmp)
				cptr--;
			// This interpolates between table points: when tmp equals g729_cos[cptr] the LSF is
			// exactly cptr*pi/64, and slope_acos scales the remaining gap.
			lsf2[k] = cptr * 3.141593F / 64.0F + (g729_tables.g729_cos[cptr] - tmp) * g729_tables.g729_slope_acos[cptr];
		}
		// Weights grow as neighbours crowd together: a gap of 0.6 gives tmp=-0.4 and weight
		// 10*0.16+1=2.6, while any gap above 1 gives weight 1. The first weight compares lsf2[1]
		// with a fixed constant instead of a left neighbour, and the last weight does the same for
		// lsf2[8].
		tmp = lsf2[1] - 0.1256637F - 1.0F;
		
		if (tmp > 0)
			wegt[0] = 1;
		else
			wegt[0] = 10.0F * tmp * tmp + 1;

		for (k = 1; k < 9; k++)
		{
			tmp = lsf2[k+1] - lsf2[k-1] - 1.0F;
			if (tmp > 0)
				wegt[k] = 1;
			else
				wegt[k] = 10.0F * tmp * tmp + 1;
		}

		tmp = 2.890266F - lsf2[8] - 1.0F;
		if (tmp > 0)
			wegt[9] = 1;
		else
			wegt[9] = 10.0F * tmp * tmp + 1;

		// The two middle coefficients get 20 percent more weight in the second-stage searches and
		// in the final error.
		wegt[4] *= 1.2F;
		wegt[5] *= 1.2F;
		l_quant_sum = local.fg_l_quant_sum;
		for (i = 0; i < 2; i++)
		{
			l_qs_offset = 10 * i;
			// w0..w9 is the residual after removing predictor i's prediction, scaled by the
			// inverse of that predictor's coefficient sum.
			w0	= (lsf2[0] - l_quant_sum[l_qs_offset]) * g729_tables.g729_fg_sum_inv[0+i*10];
			w1	= (lsf2[1] - l_quant_sum[l_qs_offset+1]) * g729_tables.g729_fg_sum_inv[1+i*10];
			w2	= (lsf2[2] - l_quant_sum[l_qs_offset+2]) * g729_tables.g729_fg_sum_inv[2+i*10];
			w3	= (lsf2[3] - l_quant_sum[l_qs_offset+3]) * g729_tables.g729_fg_sum_inv[3+i*10];
			w4	= (lsf2[4] - l_quant_sum[l_qs_offset+4]) * g729_tables.g729_fg_sum_inv[4+i*10];
			w5	= (lsf2[5] - l_quant_sum[l_qs_offset+5]) * g729_tables.g729_fg_sum_inv[5+i*10];
			w6	= (lsf2[6] - l_quant_sum[l_qs_offset+6]) * g729_tables.g729_fg_sum_inv[6+i*10];
			w7	= (lsf2[7] - l_quant_sum[l_qs_offset+7]) * g729_tables.g729_fg_sum_inv[7+i*10];
			w8	= (lsf2[8] - l_quant_sum[l_qs_offset+8]) * g729_tables.g729_fg_sum_inv[8+i*10];
			w9	= (lsf2[9] - l_quant_sum[l_qs_offset+9]) * g729_tables.g729_fg_sum_inv[9+i*10];

			// Entries 1..127 go to dist, while entry 0 is computed after the loop as the starting
			// minimum, so strict comparison keeps the lowest index on ties. This first stage is
			// unweighted.
			for (k = 1, cptr = 10; k < 128; k++)
			{
				r0	  = w0 - g729_tables.g729_lspcb1[cptr++];
				r1	  = w1 - g729_tables.g729_lspcb1[cptr++];
				r2	  = w2 - g729_tables.g729_lspcb1[cptr++];
				r3	  = w3 - g729_tables.g729_lspcb1[cptr++];
				r4	  = w4 - g729_tables.g729_lspcb1[cptr++];
				r5	  = w5 - g729_tables.g729_lspcb1[cptr++];
				r6	  = w6 - g729_tables.g729_lspcb1[cptr++];
				r7	  = w7 - g729_tables.g729_lspcb1[cptr++];
				r8	  = w8 - g729_tables.g729_lspcb1[cptr++];
				r9	  = w9 - g729_tables.g729_lspcb1[cptr++];
				tmp	  = r0 * r0;
				tmp     += r1 * r1;
				tmp     += r2 * r2;
				tmp     += r3 * r3;
				tmp     += r4 * r4;
				tmp     += r5 * r5;
				tmp     += r6 * r6;
				tmp     += r7 * r7;
				tmp     += r8 * r8;
				tmp     += r9 * r9;
				dist[k] = tmp;
			}
			indice1[i] = 0;
			cptr = 0;
			r0	  = w0 - g729_tables.g729_lspcb1[cptr++];
			r1	  = w1 - g729_tables.g729_lspcb1[cptr++];
			r2	  = w2 - g729_tables.g729_lspcb1[cptr++];
			r3	  = w3 - g729_tables.g729_lspcb1[cptr++];
			r4	  = w4 - g729_tables.g729_lspcb1[cptr++];
			r5	  = w5 - g729_tables.g729_lspcb1[cptr++];
			r6	  = w6 - g729_tables.g729_lspcb1[cptr++];
			r7	  = w7 - g729_tables.g729_lspcb1[cptr++];
			r8	  = w8 - g729_tables.g729_lspcb1[cptr++];
			r9	  = w9 - g729_tables.g729_lspcb1[cptr++];

			tmp	  = r0 * r0;
			tmp     += r1 * r1;
			tmp     += r2 * r2;
			tmp     += r3 * r3;
			tmp     += r4 * r4;
			tmp     += r5 * r5;
			tmp     += r6 * r6;
			tmp     += r7 * r7;
			tmp     += r8 * r8;
			tmp     += r9 * r9;
			dist0	  = tmp;
			for (k = 1; k < 128; k++)
			{
				if (!(dist[k] >= dist0))
				{
					dist0 = dist[k];
					indice1[i] = k;
				}
			}

			// buf keeps the scaled residual for the split searches; the r values below are its
			// lower five values minus the chosen first-stage row.
			buf[0] = w0;
			buf[1] = w1;
			buf[2] = w2;
			buf[3] = w3;
			buf[4] = w4;
			buf[5] = w5;
			buf[6] = w6;
			buf[7] = w7;
			buf[8] = w8;
			buf[9] = w9;

			/* search the second-stage codebook for the lower split vector */
			r0 = buf[0] - g729_tables.g729_lspcb1[(indice1[i] * 10)];
			r1 = buf[1] - g729_tables.g729_lspcb1[1+(indice1[i] * 10)];
			r2 = buf[2] - g729_tables.g729_lspcb1[2+(indice1[i] * 10)];
			r3 = buf[3] - g729_tables.g729_lspcb1[3+(indice1[i] * 10)];
			r4 = buf[4] - g729_tables.g729_lspcb1[4+(indice1[i] * 10)];
			w0 = wegt[0];
			w1 = wegt[1];
			w2 = wegt[2];
			w3 = wegt[3];
			w4 = wegt[4];

			for (k = 1; k < 32; k++)
			{
				// The lower split reads columns 0..4 of each 10-wide lspcb2 row, weighted by
				// wegt[0..4]. dist is reused, and only entries 1..31 are written.
				cptr = k * 10;
				tmp	  = r0 - g729_tables.g729_lspcb2[cptr++];
				dist1	  = tmp * tmp * w0;
				tmp	  = r1 - g729_tables.g729_lspcb2[cptr++];
				dist1  += tmp * tmp * w1;
				tmp	  = r2 - g729_tables.g729_lspcb2[cptr++];
				dist1  += tmp * tmp * w2;
				tmp	  = r3 - g729_tables.g729_lspcb2[cptr++];
				dist1  += tmp * tmp * w3;
				tmp	  = r4 - g729_tables.g729_lspcb2[cptr++];
				dist1  += tmp * tmp * w4;
				dist[k] = dist1;
			}
			indice2[i] =  0;
			cptr=0;
			tmp	  = r0 - g729_tables.g729_lspcb2[cptr++];
			dist0	  = tmp * tmp * w0;
			tmp	  = r1 - g729_tables.g729_lspcb2[cptr++];
			dist0  += tmp * tmp * w1;
			tmp	  = r2 - g729_tables.g729_lspcb2[cptr++];
			dist0  += tmp * tmp * w2;
			tmp	  = r3 - g729_tables.g729_lspcb2[cptr++];
			dist0  += tmp * tmp * w3;
			tmp	  = r4 - g729_tables.g729_lspcb2[cptr++];
			dist0  += tmp * tmp * w4;

			for (k = 1; k < 32; k++)
				if (!(dist[k] >= dist0))
				{
					dist0 = dist[k];
					indice2[i] = k;
				}

			/* search the second-stage codebook for the upper split vector */
			r0 = buf[5] - g729_tables.g729_lspcb1[5+(indice1[i] * 10)];
			r1 = buf[6] - g729_tables.g729_lspcb1[6+(indice1[i] * 10)];
			r2 = buf[7] - g729_tables.g729_lspcb1[7+(indice1[i] * 10)];
			r3 = buf[8] - g729_tables.g729_lspcb1[8+(indice1[i] * 10)];
			r4 = buf[9] - g729_tables.g729_lspcb1[9+(indice1[i] * 10)];
			w0 = wegt[5];
			w1 = wegt[6];
			w2 = wegt[7];
			w3 = wegt[8];
			w4 = wegt[9];
			for (k = 1; k < 32; k++)
			{
				// The upper split reads columns 5..9 of the same rows, so indice2 and indice3
				// index one table.
				cptr = k * 10 + 5;
				tmp	  = r0 - g729_tables.g729_lspcb2[cptr++];
				dist2	  = tmp * tmp * w0;
				tmp	  = r1 - g729_tables.g729_lspcb2[cptr++];
				dist2  += tmp * tmp * w1;
				tmp	  = r2 - g729_tables.g729_lspcb2[cptr++];
				dist2  += tmp * tmp * w2;
				tmp	  = r3 - g729_tables.g729_lspcb2[cptr++];
				dist2  += tmp * tmp * w3;
				tmp	  = r4 - g729_tables.g729_lspcb2[cptr++];
				dist2  += tmp * tmp * w4;
				dist[k] = dist2;
			}
			indice3[i] = 0;
			cptr=5;
			tmp	  = r0 - g729_tables.g729_lspcb2[cptr++];
			dist0	  = tmp * tmp * w0;
			tmp	  = r1 - g729_tables.g729_lspcb2[cptr++];
			dist0  += tmp * tmp * w1;
			tmp	  = r2 - g729_tables.g729_lspcb2[cptr++];
			dist0  += tmp * tmp * w2;
			tmp	  = r3 - g729_tables.g729_lspcb2[cptr++];
			dist0  += tmp * tmp * w3;
			tmp	  = r4 - g729_tables.g729_lspcb2[cptr++];
			dist0  += tmp * tmp * w4;

			for (k = 1; k < 32; k++)
				if (!(dist[k] >= dist0))
				{
					dist0 = dist[k];
					indice3[i] = k;
				}

			for (k = 0; k < 5; k++)
				lspq2[i][k] = g729_tables.g729_lspcb1[(indice1[i] * 10)+k] + g729_tables.g729_lspcb2[(indice2[i] * 10)+k];

			for (k = 5; k < 10; k++)
				lspq2[i][k] = g729_tables.g729_lspcb1[(indice1[i] * 10)+k] + g729_tables.g729_lspcb2[(indice3[i] * 10)+k];

			// The candidate is rearranged twice, with the larger spacing value first, before its
			// error is measured.
			g729_common.g729_rearrange( lspq2[i], 0.001220703F, 10);
			g729_common.g729_rearrange( lspq2[i], 0.0006103516F, 10);

			mean_err = 0;
			for (k = 0; k < 10; k++)
			{
				// The error is measured in the unscaled domain by multiplying by fg_sum, then
				// weighted by wegt.
				tmp = ((lspq2[i][k] - buf[k]) * g729_tables.g729_fg_sum[k+i*10]);
				mean_err += tmp * tmp * wegt[k];
			}
			pred_err[i] = mean_err;

		}

		l	= 0;
		// Strict comparison keeps predictor 0 when the two errors are equal.
		if (pred_err[0]	> pred_err[1])
		{
			l	= 1;
		}

		code.setL0( (short)l);
		code.setL1( (short)indice1[l]);
		code.setL2( (short)indice2[l]);
		code.setL3( (short)indice3[l]);

			// This reads l_quant_sum before the update below, so it uses the same prediction that
			// the search subtracted.
			g729_common.g729_reconstracte( lsfq[l], lspq2 [l], l_quant_sum, l * 10, l * 10, 10);

			g729_common.g729_check_stability( lsfq[l]);

		// The four history buffers rotate by reference. The array that held the oldest frame
		// becomes frame 1 and is filled with the chosen codevector, not with the reconstructed
		// LSFs.
		oldest=local.l_quant_past_frame_4;
		local.l_quant_past_frame_4=local.l_quant_past_frame_3;
		local.l_quant_past_frame_3=local.l_quant_past_frame_2;
		local.l_quant_past_frame_2=local.l_quant_past_frame_1;
		local.l_quant_past_frame_1=oldest;

		for (k = 0; k < 10; k++)
			oldest[k] = lspq2[l][k];

		for(i=0;i<2;i++)
		{
			l_qs_offset=10 * i;
			l_qt_offset=40 * i;
			// Both predictions are recomputed whichever predictor won. fg holds 40 values per
			// predictor, ten per past frame, so frame j's weight for coefficient k is
			// fg[40*i+10*(j-1)+k].
			for (k = 0; k < 10; k++)
			{
				l_quant_sum[k+l_qs_offset]=(
					g729_tables.g729_fg[k+l_qt_offset] * local.l_quant_past_frame_1[k] +
					g729_tables.g729_fg[10+k+l_qt_offset] * local.l_quant_past_frame_2[k] +
					g729_tables.g729_fg[20+k+l_qt_offset] * local.l_quant_past_frame_3[k] +
					g729_tables.g729_fg[30+k+l_qt_offset] * local.l_quant_past_frame_4[k]);
			}
		}
	
		/* convert the quantized LSFs back to LSPs by table interpolation */
		for (k = 0; k < 10; k++)
		{
			// 0.04908739 is pi/64, the step of g729_cos. An LSF of 1.0 gives
			// i=20 and tmp≈0.9817. Both cos[i] and cos[i+1] are read.
			i = (int) (lsfq[l][k] / 0.04908739F);
			tmp = i * 3.141593F / 64.0F;
			// This interpolates from lsfq[l], after g729_check_stability, in the reverse direction
			// of the table search at the top.
			local.q_quant_present_subframe_2[k] = g729_tables.g729_cos[i] + (g729_tables.g729_cos[i + 1] - g729_tables.g729_cos[i]) * 64.0F / 3.141593F * (lsfq[l][k] - tmp);
		}
	}
}
