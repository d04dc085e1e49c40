/*
 * Provides fixed 40-sample subframe helpers for a speech codec: a 10-tap FIR filter and a
 * 10th-order all-pole filter, an energy sum, and fractional-delay generation of adaptive
 * excitation into a shared excitation buffer. The remaining methods forward unchanged to
 * g729_common. Both filters keep their 10-sample history in the passed g729a_sinthesis_filter, so
 * one state object must be reused across consecutive subframes for the output to stay continuous.
 */
package priraTix.g729a;

import priraTix.g729.g729_common;

final class g729a_common implements g729a_constants 
{
	/**
	 * Computes out[outoff+n] = x[n] + sum over m=0..9 of filter[filtoff+m]*x[n-1-m] for n=0..39.
	 * delay.delay[0] holds the newest past input and delay.delay[9] the oldest.
	 */
	static void g729a_FIR(float[] out,int outoff, float[] input,float[] filter,int filtoff,g729a_sinthesis_filter delay)
	{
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
		// Storing the shifted history back lets the next call continue from the last 10 inputs;
		// without it, every subframe would restart from the same old history.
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

	/**
	 * Recursive counterpart of the FIR: out[n] = x[n] - sum of coef[m]*y[n-1-m]. Here delay holds
	 * past outputs, not inputs, and inoff shifts only the input, so out always fills from index 0.
	 */
	static void g729a_IIR(float[] out,float[] input,int inoff,float[] coef,g729a_sinthesis_filter delay)
	{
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
			// Feeding the output back, rather than the input, is what makes this filter all-pole.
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
		return g729_common.g729_correl(x,off_x,y,off_y);
	}
	
	/**
	 * Sums the squares of x[0..39]; for example, forty samples of 0.5 give 40*0.25 = 10.
	 */
	static float g729a_norma(float[] x)
	{
		float norma=0;
		for (int i = 0; i < 40; ++i)
			norma += x[i]*x[i];
		return norma;
	}
	
	static float g729a_norma(float[] x, int off_x)
	{
		return g729_common.g729_norma(x,off_x);
	}

	/**
	 * Builds 40 samples of interpolated past excitation at integer delay k and phase i. Each
	 * sample is exc[154+j-k-l]*b30[3l-i] plus exc[154+j-k+1+l]*b30[3+i+3l], summed over l=0..9.
	 * The samples go to result and to exc[154..193].
	 */
	static void g729a_generation_adaptive_vector(
		float[] result,float[] exc,int k, int i)
	{
		final float[] b30 = g729a_tables.g729a_b30;
		// exc[154] is the first sample of the current subframe; the oldest sample read is
		// exc[154-k-9], so k must not exceed 145.
		final int start_point = 154;
		
		// Samples j < k depend only on excitation from before the current subframe. With k=50,
		// s=40 and the last loop is skipped; with k=20, samples 20..39 are left to the last loop.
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

		// Taps are taken at stride 3 from b30; 0-i and 3+i must stay non-negative, so i lies
		// between -3 and 0.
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
			// The second pass completes the sum and only then writes exc, so later reads of
			// exc[154+...] see finished samples.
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
			// Each sample is summed directly because it reads exc[154+j-k...], which lies inside
			// the current subframe and was written just before.
			result[j] = 0;
			for (int l = 0; l < 10; ++l)
			{
				result[j] += 
					exc[start_point+j-k-l]*b30[3*l-i]+
					exc[start_point+j-k+1+l]*b30[3+i+3*l];
			}
			// This write must happen before the next j, which may read this sample back.
			exc[start_point+j] = result[j];
		}
	}

	static void g729a_rearrange(float[] lsp, float delta, int size)
	{
		g729_common.g729_rearrange(lsp,delta,size);
	}

	static void g729a_reconstracte(float dst[],float[] a,float[] b,int k,int sum_index,int n)
	{
		g729_common.g729_reconstracte(dst,a,b,k,sum_index,n);
	}

	static void g729a_check_stability(float[] lsp)
	{
		g729_common.g729_check_stability(lsp);
	}

	static void g729a_lsp_interpolation(float[] lsf,float[] lsf1,float[] lsf2)
	{
		g729_common.g729_lsp_interpolation(lsf,lsf1,lsf2);
	}

	static void g729a_LSP2LP(float[] dst,float[] lsp)
	{
		g729_common.g729_LSP2LP(dst,lsp);
	}
}
