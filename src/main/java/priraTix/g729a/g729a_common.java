package priraTix.g729a;

/**
 * Helpers for 40-sample subframes and ten-coefficient filters. The sizes are fixed in the loops,
 * not taken from array lengths.
 */
final class g729a_common implements g729a_constants 
{
	static void g729a_FIR(float[] out,int outoff, float[] input,float[] filter,int filtoff,g729a_sinthesis_filter delay)
	{
		// The delay holds the last ten inputs, newest in delay[0], and carries them into the next
		// 40-sample call. out[outoff+i] = input[i] + the sum of filter[filtoff+m]*input[i-1-m].
		float delay0 = delay.delay[0];
		float delay1 = delay.delay[1];
		float delay2 = delay.delay[2];
		float delay3 = delay.delay[3];
		float delay4 = delay.delay[4];
		float delay5 = delay.delay[5];
		float delay6 = delay.delay[6];
		float delay7 = delay.delay[7];
		float delay8 = delay.delay[8];
		float delay9 = delay.delay[9];
			
		float filt0 = filter[filtoff];
		float filt1 = filter[1+filtoff];
		float filt2 = filter[2+filtoff];
		float filt3 = filter[3+filtoff];
		float filt4 = filter[4+filtoff];
		float filt5 = filter[5+filtoff];
		float filt6 = filter[6+filtoff];
		float filt7 = filter[7+filtoff];
		float filt8 = filter[8+filtoff];
		float filt9 = filter[9+filtoff];
		
		for (int i = 0; i < 40; ++i)
		{
			float in = input[i];
			out[i+outoff] = in+
				filt9*delay9+
				filt8*delay8+
				filt7*delay7+
				filt6*delay6+
				filt5*delay5+
				filt4*delay4+
				filt3*delay3+
				filt2*delay2+
				filt1*delay1+
				filt0*delay0;

			delay9 = delay8;
			delay8 = delay7;
			delay7 = delay6;
			delay6 = delay5;
			delay5 = delay4;
			delay4 = delay3;
			delay3 = delay2;
			delay2 = delay1;
			delay1 = delay0;
			delay0 = in;
		}
		delay.delay[0] = delay0;
		delay.delay[1] = delay1;
		delay.delay[2] = delay2;
		delay.delay[3] = delay3;
		delay.delay[4] = delay4;
		delay.delay[5] = delay5;
		delay.delay[6] = delay6;
		delay.delay[7] = delay7;
		delay.delay[8] = delay8;
		delay.delay[9] = delay9;
	}

	static void g729a_IIR(float[] out,float[] input,int inoff,float[] coef,g729a_sinthesis_filter delay)
	{
		// Here the delay holds the last ten outputs rather than inputs. out[i] = input[inoff+i]
		// minus the sum of coef[m]*out[i-1-m]. Each input is read before out[i] is written, so out
		// may be the input array when inoff is 0.
		float delay0 = delay.delay[0];
		float delay1 = delay.delay[1];
		float delay2 = delay.delay[2];
		float delay3 = delay.delay[3];
		float delay4 = delay.delay[4];
		float delay5 = delay.delay[5];
		float delay6 = delay.delay[6];
		float delay7 = delay.delay[7];
		float delay8 = delay.delay[8];
		float delay9 = delay.delay[9];

		float coef0 = coef[0];
		float coef1 = coef[1];
		float coef2 = coef[2];
		float coef3 = coef[3];
		float coef4 = coef[4];
		float coef5 = coef[5];
		float coef6 = coef[6];
		float coef7 = coef[7];
		float coef8 = coef[8];
		float coef9 = coef[9];
		
		for (int i = 0; i < 40; ++i)
		{
			float in = input[i+inoff];
			float out0 = in-
				coef9*delay9-
				coef8*delay8-
				coef7*delay7-
				coef6*delay6-
				coef5*delay5-
				coef4*delay4-
				coef3*delay3-
				coef2*delay2-
				coef1*delay1-
				coef0*delay0;
			
			delay9 = delay8;
			delay8 = delay7;
			delay7 = delay6;
			delay6 = delay5;
			delay5 = delay4;
			delay4 = delay3;
			delay3 = delay2;
			delay2 = delay1;
			delay1 = delay0;
			delay0 = out0;

			out[i] = out0;
		}
		delay.delay[0] = delay0;
		delay.delay[1] = delay1;
		delay.delay[2] = delay2;
		delay.delay[3] = delay3;
		delay.delay[4] = delay4;
		delay.delay[5] = delay5;
		delay.delay[6] = delay6;
		delay.delay[7] = delay7;
		delay.delay[8] = delay8;
		delay.delay[9] = delay9;
	}
	
	static void g729a_IIR(float[] out,float[] input,float[] coef,g729a_sinthesis_filter delay)
	{
		g729a_IIR(out,input,0,coef, delay);
	}

	static float g729a_correl(float[] x,int off_x,float[] y,int off_y)
	{
		float correl=0;
		for (int i = 0; i < 40; ++i)
			correl += x[i+off_x]*y[i+off_y];
		return correl;
	}
	
	static float g729a_norma(float[] x)
	{
		float norma=0;
		for (int i = 0; i < 40; ++i)
			norma += x[i]*x[i];
		return norma;
	}
	
	/**
	 * Sums 40 squares starting at off_x, unlike the overload above, which always starts at 0.
	 */
	static float g729a_norma(float[] x, int off_x)
	{
		float norma=0;
		for (int i = off_x; i < 40+off_x; ++i)
			norma += x[i]*x[i];
		return norma;
	}	

	static void g729a_generation_adaptive_vector(
		float[] result,float[] exc,int k, int i)
	{
		final float[] b30 = g729a_tables.g729a_b30;
		final int start_point = 154;
		
		// exc holds history before start_point = 154 and the new subframe from there on. The
		// deepest read is exc[154-k-9], so k must not exceed 145. b30[0-i] needs i at or below
		// zero.
		int s = k<40 ? k : 40;
		
		// left half of the interpolation filter
		float delay0 = exc[ start_point-k-1];
		float delay1 = exc[ start_point-k-2];
		float delay2 = exc[ start_point-k-3];
		float delay3 = exc[ start_point-k-4];
		float delay4 = exc[ start_point-k-5];
		float delay5 = exc[ start_point-k-6];
		float delay6 = exc[ start_point-k-7];
		float delay7 = exc[ start_point-k-8];
		float delay8 = exc[ start_point-k-9];

		float b0 = b30[0-i];
		float b1 = b30[3-i];
		float b2 = b30[6-i];
		float b3 = b30[9-i];
		float b4 = b30[12-i];
		float b5 = b30[15-i];
		float b6 = b30[18-i];
		float b7 = b30[21-i];
		float b8 = b30[24-i];
		float b9 = b30[27-i];

		// Both running-delay loops stop at s = min(k, 40) because the first loop finishes before
		// the second writes exc. For j >= k, its input exc[start_point+j-k] would not be produced
		// yet, so those samples use the direct form further down. For k = 30, j = 0..29 come from
		// here and j = 30..39 come from the last loop.
		for (int j = 0; j < s; ++j)
		{
			float in = exc[start_point+j-k];
			result[j] =
				b0*in+
				b9*delay8+
				b8*delay7+
				b7*delay6+
				b6*delay5+
				b5*delay4+
				b4*delay3+
				b3*delay2+
				b2*delay1+
				b1*delay0;

			delay8 = delay7;
			delay7 = delay6;
			delay6 = delay5;
			delay5 = delay4;
			delay4 = delay3;
			delay3 = delay2;
			delay2 = delay1;
			delay1 = delay0;
			delay0 = in;
		}
		
		// right half of the interpolation filter
		delay0 = exc[ start_point-k+9];
		delay1 = exc[ start_point-k+8];
		delay2 = exc[ start_point-k+7];
		delay3 = exc[ start_point-k+6];
		delay4 = exc[ start_point-k+5];
		delay5 = exc[ start_point-k+4];
		delay6 = exc[ start_point-k+3];
		delay7 = exc[ start_point-k+2];
		delay8 = exc[ start_point-k+1];

		b0 = b30[30+i];
		b1 = b30[27+i];
		b2 = b30[24+i];
		b3 = b30[21+i];
		b4 = b30[18+i];
		b5 = b30[15+i];
		b6 = b30[12+i];
		b7 = b30[9+i];
		b8 = b30[6+i];
		b9 = b30[3+i];

		for (int j = 0; j < s; ++j)
		{
			float in = exc[ start_point+j-k+10];
			exc[ start_point+j] = result[j] = result[j]+
				b0*in+ 
				b9*delay8+
				b8*delay7+
				b7*delay6+
				b6*delay5+
				b5*delay4+
				b4*delay3+
				b3*delay2+
				b2*delay1+
				b1*delay0;
			
			delay8 = delay7;
			delay7 = delay6;
			delay6 = delay5;
			delay5 = delay4;
			delay4 = delay3;
			delay3 = delay2;
			delay2 = delay1;
			delay1 = delay0;
			delay0 = in;
		}
		
		// pitch shorter than the subframe: the remaining samples use freshly generated excitation
		for (int j = s; j < 40; ++j)
		{
			result[j] = 0;
			for (int l = 0; l < 10; ++l)
			{
				result[j] += 
					exc[start_point+j-k-l]*b30[3*l-i]+
					exc[start_point+j-k+1+l]*b30[3+i+3*l];
			}
			// Writing back before the next j matters, because later samples read this one once
			// j-k-l or j-k+1+l reaches it.
			exc[start_point+j] = result[j];
		}
	}

	static void g729a_rearrange(float[] lsp, float delta, int size)
	{
		for (int i = 1; i < size; ++i)
		{
			// The test is negated so that a NaN pair is also rewritten. The rewrite keeps the
			// pair's sum and sets the gap to exactly delta: 0.50 and 0.52 with delta 0.1 become
			// 0.46 and 0.56. This is a single forward pass, so a lowered lsp[i-1] is not checked
			// again against lsp[i-2].
			if (!(lsp[i - 1] <= lsp[i] - delta))
			{
				float v0 = lsp[i - 1];
				float v1 = lsp[i];
				lsp[i-1]=0.5f*(v1+v0-delta);
				lsp[i] =0.5f*(v1+v0+delta);
			}
		}
	}

	static void g729a_reconstracte(float dst[],float[] a,float[] b,int k,int sum_index,int n)
	{
		for (int j = 0; j < n; ++j) 
		{
			dst[j] = a[j]*g729a_tables.g729a_fg_sum[j+sum_index]+b[j+k];
		}
	}
		
	static void g729a_check_stability(float[] lsp)
	{
		float v0 = lsp[0];
		float v1 = lsp[1];
		float v2 = lsp[2];
		float v3 = lsp[3];
		float v4 = lsp[4];
		float v5 = lsp[5];
		float v6 = lsp[6];
		float v7 = lsp[7];
		float v8 = lsp[8];
		float v9 = lsp[9];

		float v = 0;

		// sorting network: order the ten values ascending
		if (v0 > v1) {v=v0;v0=v1;v1=v;}
		if (v2 > v3) {v=v2;v2=v3;v3=v;}
		if (v4 > v5) {v=v4;v4=v5;v5=v;}
		if (v6 > v7) {v=v6;v6=v7;v7=v;}
		if (v8 > v9) {v=v8;v8=v9;v9=v;}
		if (v0 > v2) {v=v0;v0=v2;v2=v;}
		if (v0 > v4) {v=v0;v0=v4;v4=v;}
		if (v0 > v6) {v=v0;v0=v6;v6=v;}
		if (v0 > v8) {v=v0;v0=v8;v8=v;}
		if (v1 > v9) {v=v1;v1=v9;v9=v;}
		if (v3 > v9) {v=v3;v3=v9;v9=v;}
		if (v5 > v9) {v=v5;v5=v9;v9=v;}
		if (v7 > v9) {v=v7;v7=v9;v9=v;}
		if (v1 > v2) {v=v1;v1=v2;v2=v;}
		if (v3 > v4) {v=v3;v3=v4;v4=v;}
		if (v5 > v6) {v=v5;v5=v6;v6=v;}
		if (v7 > v8) {v=v7;v7=v8;v8=v;}
		if (v1 > v3) {v=v1;v1=v3;v3=v;}
		if (v1 > v5) {v=v1;v1=v5;v5=v;}
		if (v1 > v7) {v=v1;v1=v7;v7=v;}
		if (v2 > v8) {v=v2;v2=v8;v8=v;}
		if (v4 > v8) {v=v4;v4=v8;v8=v;}
		if (v6 > v8) {v=v6;v6=v8;v8=v;}
		if (v2 > v3) {v=v2;v2=v3;v3=v;}
		if (v4 > v5) {v=v4;v4=v5;v5=v;}
		if (v6 > v7) {v=v6;v6=v7;v7=v;}
		if (v2 > v4) {v=v2;v2=v4;v4=v;}
		if (v2 > v6) {v=v2;v2=v6;v6=v;}
		if (v3 > v7) {v=v3;v3=v7;v7=v;}
		if (v5 > v7) {v=v5;v5=v7;v7=v;}
		if (v3 > v4) {v=v3;v3=v4;v4=v;}
		if (v5 > v6) {v=v5;v5=v6;v6=v;}
		if (v3 > v5) {v=v3;v3=v5;v5=v;}
		if (v4 > v6) {v=v4;v4=v6;v6=v;}
		if (v4 > v5) {v=v4;v4=v5;v5=v;}

		// enforce minimum value, minimum spacing and maximum value
		if (v0 < 0.005f) v0 = 0.005f;
		// Each raise can push every later value up: ten zeros end as 0.005, 0.0441, ... up to
		// 0.005 + 9*0.0391 = 0.3569. The cap on v9 runs after the spacing.
		if (v1-v0 < 0.0391f) v1 = v0+0.0391f;
		if (v2-v1 < 0.0391f) v2 = v1+0.0391f;
		if (v3-v2 < 0.0391f) v3 = v2+0.0391f;
		if (v4-v3 < 0.0391f) v4 = v3+0.0391f;
		if (v5-v4 < 0.0391f) v5 = v4+0.0391f;
		if (v6-v5 < 0.0391f) v6 = v5+0.0391f;
		if (v7-v6 < 0.0391f) v7 = v6+0.0391f;
		if (v8-v7 < 0.0391f) v8 = v7+0.0391f;
		if (v9-v8 < 0.0391f) v9 = v8+0.0391f;
		if (v9 > 3.135f) v9 = 3.135f;
		
		lsp[0] = v0;  
		lsp[1] = v1;  
		lsp[2] = v2;  
		lsp[3] = v3;  
		lsp[4] = v4;  
		lsp[5] = v5;  
		lsp[6] = v6;  
		lsp[7] = v7;  
		lsp[8] = v8;  
		lsp[9] = v9;  
	}
	
	static void g729a_lsp_interpolation(float[] lsf,float[] lsf1,float[] lsf2)
	{
		for (int i = 0; i < 10; ++i)
			lsf[i] = (lsf1[i] + lsf2[i]) * 0.5f;
	}
	
	static void g729a_LSP2LP(float[] dst,float[] lsp)
	{
		// x0..x4 are the z^-1..z^-5 coefficients of the product of (1 - 2*lsp[n]*z^-1 + z^-2) over
		// the even entries. The leading 1 is implied, and the upper half follows by symmetry. y
		// does the same for the odd entries.
		float x0 = -2.0f*lsp[0];
		float x1 = -2.0f*(lsp[2]*x0 - 1.0f);
		x0 -= 2.0f*lsp[2];
		float x2 = -2.0f*(lsp[4]*x1 - x0);
		x1 = x1 - 2.0f*lsp[4]*x0 + 1.0f;
		x0 -= 2.0f*lsp[4];
		float x3 = -2.0f*(lsp[6]*x2 - x1);
		x2 = x2 - 2.0f*lsp[6]*x1 + x0;
		x1 = x1 - 2.0f*lsp[6]*x0 + 1.0f;
		x0 -= 2.0f*lsp[6];
		float x4 = -2.0f*(lsp[8]*x3 - x2);
		x3 = x3 - 2.0f*lsp[8]*x2 + x1;
		x2 = x2 - 2.0f*lsp[8]*x1 + x0;
		x1 = x1 - 2.0f*lsp[8]*x0 + 1.0f;
		x0 -= 2.0f*lsp[8];

		float y0 = -2.0f*lsp[1];
		float y1 = -2.0f*(lsp[3]*y0 - 1.0f);
		y0 -= 2.0f*lsp[3];
		float y2 = -2.0f*(lsp[5]*y1 - y0);
		y1 = y1 - 2.0f*lsp[5]*y0 + 1.0f;
		y0 -= 2.0f*lsp[5];
		float y3 = -2.0f*(lsp[7]*y2 - y1);
		y2 = y2 - 2.0f*lsp[7]*y1 + y0;
		y1 = y1 - 2.0f*lsp[7]*y0 + 1.0f;
		y0 -= 2.0f*lsp[7];
		float y4 = -2.0f*(lsp[9]*y3 - y2);
		y3 = y3 - 2.0f*lsp[9]*y2 + y1;
		y2 = y2 - 2.0f*lsp[9]*y1 + y0;
		y1 = y1 - 2.0f*lsp[9]*y0 + 1.0f;
		y0 -= 2.0f*lsp[9];

		// multiply the sum polynomial by (1+z^-1) and the difference polynomial by (1-z^-1)
		float p0 = x0 + 1.0f;
		float p1 = x1 + x0;
		float p2 = x2 + x1;
		float p3 = x3 + x2;
		float p4 = x4 + x3;
		float q0 = y0 - 1.0f;
		float q1 = y1 - y0;
		float q2 = y2 - y1;
		float q3 = y3 - y2;
		float q4 = y4 - y3;

		// dst holds coefficients 1..10; the leading 1 is not stored. The upper five come from
		// symmetric p and antisymmetric q, hence the reversed indices.
		dst[0] =  0.5f*(p0+q0);
		dst[1] =  0.5f*(p1+q1);
		dst[2] =  0.5f*(p2+q2);
		dst[3] =  0.5f*(p3+q3);
		dst[4] =  0.5f*(p4+q4);
		dst[5] =  0.5f*(p4-q4);
		dst[6] =  0.5f*(p3-q3);
		dst[7] =  0.5f*(p2-q2);
		dst[8] =  0.5f*(p1-q1);
		dst[9] =  0.5f*(p0-q0);
	}
}
