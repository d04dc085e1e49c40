package priraTix.g729;

/**
 * Helpers for 40-sample subframes and ten-coefficient filters; g729a_common passes its calls of
 * the public ones here. The sizes are fixed in the loops, not taken from array lengths.
 */
public final class g729_common implements g729_constants
{
	/**
	 * out[outOff+i] = in[i] + the sum of coef[coefOff+m]*in[i-1-m], m = 0..9. The filter's delay
	 * holds the last ten inputs, newest in delay[0]. Flag 1 stores them back for the next
	 * 40-sample call; flag 0 leaves the delay as it was.
	 */
	static void g729_FIR(float[] out, int outOff, float[] in, float[] coef, int coefOff, g729_sinthesis_filter filter, int flag)
	{
		float[] d = filter.delay.clone();
		for (int i = 0; i < 40; ++i)
		{
			float x = in[i];
			float s = x;
			for (int m = 0; m < 10; ++m)
				s += coef[coefOff+m]*d[m];
			System.arraycopy(d, 0, d, 1, 9);
			d[0] = x;
			out[outOff+i] = s;
		}
		if (flag == 1)
			System.arraycopy(d, 0, filter.delay, 0, 10);
	}

	/**
	 * out[outOff+i] = in[inOff+i] minus the sum of coef[m]*out[i-1-m], m = 0..9. Here the delay
	 * holds the last ten outputs, newest in delay[0]; the flag works as in g729_FIR. Each input is
	 * read before its output is written, so out may be in at the same offset.
	 */
	static void g729_IIR(float[] out, int outOff, float[] in, int inOff, float[] coef, g729_sinthesis_filter filter, int flag)
	{
		float[] d = filter.delay.clone();
		for (int i = 0; i < 40; ++i)
		{
			float s = in[inOff+i];
			for (int m = 0; m < 10; ++m)
				s -= coef[m]*d[m];
			System.arraycopy(d, 0, d, 1, 9);
			d[0] = s;
			out[outOff+i] = s;
		}
		if (flag == 1)
			System.arraycopy(d, 0, filter.delay, 0, 10);
	}

	public static float g729_correl(float[] x,int off_x,float[] y,int off_y)
	{
		float correl=0;
		for (int i = 0; i < 40; ++i)
			correl += x[i+off_x]*y[i+off_y];
		return correl;
	}

	public static float g729_norma(float[] x, int off_x)
	{
		float norma=0;
		for (int i = off_x; i < 40+off_x; ++i)
			norma += x[i]*x[i];
		return norma;
	}

	/**
	 * Adaptive-codebook vector for the lag k + i/3, i = 0, -1 or -2: sample j interpolates the
	 * excitation around exc[start+j-k] with g729_b30. It goes to result[j] and to exc[start+j]
	 * before sample j+1 is made, so a lag under 40 repeats the samples just made. The deepest
	 * read is exc[start-k-9].
	 */
	static void g729_generation_adaptive_vector(float[] result, float[] exc, int start, int k, int i)
	{
		final float[] b30 = g729_tables.g729_b30;
		for (int j = 0; j < 40; ++j)
		{
			float s = 0;
			for (int l = 0; l < 10; ++l)
				s += exc[start+j-k-l]*b30[3*l-i]+exc[start+j-k+1+l]*b30[3+i+3*l];
			exc[start+j] = result[j] = s;
		}
	}

	public static void g729_rearrange(float[] lsp, float delta, int size)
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

	public static void g729_reconstracte(float dst[],float[] a,float[] b,int k,int sum_index,int n)
	{
		for (int j = 0; j < n; ++j) 
		{
			dst[j] = a[j]*g729_tables.g729_fg_sum[j+sum_index]+b[j+k];
		}
	}
		
	public static void g729_check_stability(float[] lsp)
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
	
	public static void g729_lsp_interpolation(float[] lsf,float[] lsf1,float[] lsf2)
	{
		for (int i = 0; i < 10; ++i)
			lsf[i] = (lsf1[i] + lsf2[i]) * 0.5f;
	}
	
	public static void g729_LSP2LP(float[] dst,float[] lsp)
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
