/*
 * Computes linear-prediction coefficients and line spectral pairs for one frame. Six 40-sample
 * subframes are windowed into a 240-sample buffer, autocorrelated, and lag-windowed. A tenth-order
 * Levinson-Durbin recursion, unrolled into scalars, then yields the predictor and the first two
 * reflection coefficients. The predictor is split into sum and difference polynomials whose roots,
 * found with g729_chebps over a 61-point grid, become the LSPs.
 */
package priraTix.g729;

/**
	Performs LP analysis.
	Autocorrelations are computed from the windowed speech signal and lag windowed.
	The LP coefficients are computed from them with Levinson-Durbin
	and converted to LSPs.
*/

final class g729_lpc implements g729_constants {
    
    /**
     * Each speech subframe needs at least 40 samples and the window table at least 240. If any
     * stage's prediction error is non-positive, the method returns before writing anything to lp.
     */
    static void g729_lp_analysis(g729_encode_lp lp, g729_encode_speech speech) {
		float x[] = new float[240];
		float autocorr[] = new float[11];
		float lsp[] = new float[10];
		float f1[] = new float[5];
		float f2[] = new float[5];
		float lp_window[] = g729_tables.g729_wlp;
		g729_window(x, 0,   lp_window, 0,   speech.past_subframe_3);
		g729_window(x, 40,  lp_window, 40,  speech.past_subframe_2);
		g729_window(x, 80,  lp_window, 80,  speech.past_subframe_1);
		g729_window(x, 120, lp_window, 120, speech.present_subframe_1);
		g729_window(x, 160, lp_window, 160, speech.present_subframe_2);
		g729_window(x, 200, lp_window, 200, speech.future_subframe);
		g729_utils.g729_corel_11(autocorr, x);
		// Flooring at 1.0 keeps the divisions by autocorr[0] and err away from zero on silent
		// input.
		if (autocorr[0] < 1.0f) autocorr[0] = 1.0f;
		for (int i = 0; i <= 10; i++) autocorr[i] *= g729_tables.g729_wlag[i];
		/* Levinson Durbin; gives up when the prediction error is no longer positive */
		float rc0 = -autocorr[1]/autocorr[0];
		float a1 = rc0;
		float err = autocorr[0]*(1.0f - rc0*rc0);
		// Each following stage computes k from the residual correlation over err. It updates
		// coefficient pairs symmetrically as a_i += k*a_(m-i), using tmp to hold the old value. It
		// then scales err by 1-k*k.
		if (err <= 0.0f) return;
		float rc1 = -(autocorr[2] + a1*autocorr[1])/err;
		a1 += rc1*a1;
		float a2 = rc1;
		err *= 1.0f - rc1*rc1;
		if (err <= 0.0f) return;
		float k = -(autocorr[3] + a1*autocorr[2] + a2*autocorr[1])/err;
		float tmp = a1;
		a1 += k*a2;
		a2 += k*tmp;
		float a3 = k;
		err *= 1.0f - k*k;
		if (err <= 0.0f) return;
		k = -(autocorr[4] + a1*autocorr[3] + a2*autocorr[2] + a3*autocorr[1])/err;
		tmp = a1;
		a1 += k*a3;
		a2 += k*a2;
		a3 += k*tmp;
		float a4 = k;
		err *= 1.0f - k*k;
		if (err <= 0.0f) return;
		k = -(autocorr[5] + a1*autocorr[4] + a2*autocorr[3] + a3*autocorr[2]
				+ a4*autocorr[1])/err;
		tmp = a1;
		a1 += k*a4;
		a4 += k*tmp;
		tmp = a2;
		a2 += k*a3;
		a3 += k*tmp;
		float a5 = k;
		err *= 1.0f - k*k;
		if (err <= 0.0f) return;
		k = -(autocorr[6] + a1*autocorr[5] + a2*autocorr[4] + a3*autocorr[3]
				+ a4*autocorr[2] + a5*autocorr[1])/err;
		tmp = a1;
		a1 += k*a5;
		a5 += k*tmp;
		tmp = a2;
		a2 += k*a4;
		a4 += k*tmp;
		// At an even order the middle coefficient pairs with itself, so it updates in place
		// without tmp.
		a3 += k*a3;
		float a6 = k;
		err *= 1.0f - k*k;
		if (err <= 0.0f) return;
		k = -(autocorr[7] + a1*autocorr[6] + a2*autocorr[5] + a3*autocorr[4]
				+ a4*autocorr[3] + a5*autocorr[2] + a6*autocorr[1])/err;
		tmp = a1;
		a1 += k*a6;
		a6 += k*tmp;
		tmp = a2;
		a2 += k*a5;
		a5 += k*tmp;
		tmp = a3;
		a3 += k*a4;
		a4 += k*tmp;
		float a7 = k;
		err *= 1.0f - k*k;
		if (err <= 0.0f) return;
		k = -(autocorr[8] + a1*autocorr[7] + a2*autocorr[6] + a3*autocorr[5]
				+ a4*autocorr[4] + a5*autocorr[3] + a6*autocorr[2] + a7*autocorr[1])/err;
		tmp = a1;
		a1 += k*a7;
		a7 += k*tmp;
		tmp = a2;
		a2 += k*a6;
		a6 += k*tmp;
		tmp = a3;
		a3 += k*a5;
		a5 += k*tmp;
		a4 += k*a4;
		float a8 = k;
		err *= 1.0f - k*k;
		if (err <= 0.0f) return;
		k = -(autocorr[9] + a1*autocorr[8] + a2*autocorr[7] + a3*autocorr[6]
				+ a4*autocorr[5] + a5*autocorr[4] + a6*autocorr[3] + a7*autocorr[2]
				+ a8*autocorr[1])/err;
		tmp = a1;
		a1 += k*a8;
		a8 += k*tmp;
		tmp = a2;
		a2 += k*a7;
		a7 += k*tmp;
		tmp = a3;
		a3 += k*a6;
		a6 += k*tmp;
		tmp = a4;
		a4 += k*a5;
		a5 += k*tmp;
		float a9 = k;
		err *= 1.0f - k*k;
		if (err <= 0.0f) return;
		k = -(autocorr[10] + a1*autocorr[9] + a2*autocorr[8] + a3*autocorr[7]
				+ a4*autocorr[6] + a5*autocorr[5] + a6*autocorr[4] + a7*autocorr[3]
				+ a8*autocorr[2] + a9*autocorr[1])/err;
		tmp = a1;
		a1 += k*a9;
		a9 += k*tmp;
		tmp = a2;
		a2 += k*a8;
		a8 += k*tmp;
		tmp = a3;
		a3 += k*a7;
		a7 += k*tmp;
		tmp = a4;
		a4 += k*a6;
		a6 += k*tmp;
		a5 += k*a5;
		float a10 = k;
		err *= 1.0f - k*k;
		if (err <= 0.0f) return;
		// This point is reached only after all ten stages keep a positive error.
		lp.rc0 = rc0;
		lp.rc1 = rc1;
		float a[] = lp.a_subframe2;
		a[0] = a1;
		a[1] = a2;
		a[2] = a3;
		a[3] = a4;
		a[4] = a5;
		a[5] = a6;
		a[6] = a7;
		a[7] = a8;
		a[8] = a9;
		a[9] = a10;
		/* From A(z) to lsp */
		/* Compute sum and difference polynomial */
		f1[0] = a1 + a10 - 1.0f;
		// Each term subtracts (for f1) or adds (for f2) the previous term. The fifth term is
		// halved to match the final x*b0 half-step in g729_chebps.
		f1[1] = a2 + a9 - f1[0];
		f1[2] = a3 + a8 - f1[1];
		f1[3] = a4 + a7 - f1[2];
		f1[4] = 0.5f * (a5 + a6 - f1[3]);
		f2[0] = a1 - a10 + 1.0f;
		f2[1] = a2 - a9 + f2[0];
		f2[2] = a3 - a8 + f2[1];
		f2[3] = a4 - a7 + f2[2];
		f2[4] = 0.5f * (a5 - a6 + f2[3]);
		/* Find roots, using  Chebyshev polynomial evaluation */
		int flag = 0;
		float coef[] = f1;
		int count = 0;
		// The search walks adjacent grid points looking for a sign change of the current
		// polynomial.
		float xhigh = g729_tables.g729_tab[0];
		float yhigh = g729_chebps(xhigh, coef);
		for (int j = 1; j < 61; j++) {
			float xlow = xhigh;
			float ylow = yhigh;
			xhigh = g729_tables.g729_tab[j];
			yhigh = g729_chebps(xhigh, coef);
			// A positive product means no sign change; an exact zero still counts as one.
			if (ylow*yhigh > 0.0f) continue;
			/* refine the sign change interval by bisection */
			for (int i = 0; i < 4; i++) {
				float xmid = (xlow+xhigh)/2.0f;
				float ymid = g729_chebps(xmid, coef);
				if (yhigh*ymid <= 0.0f) {
					ylow = ymid;
					xlow = xmid;
				} else {
					yhigh = ymid;
					xhigh = xmid;
				}
			}
			/* linear interpolation of the root */
			float xint;
			// Equal end values would make the interpolation divide by zero.
			if (ylow == yhigh) xint = xhigh;
			else
				xint = xhigh-(yhigh*(xlow-xhigh)/(ylow-yhigh));
			lsp[count] = xint;
			if (++count >= 10) break;
			// The roots of f1 and f2 interlace, so the next search restarts at this root with the
			// other polynomial.
			xhigh = xint;
			if (flag == 0) {
				flag = 1;
				coef = f2;
			} else {
				flag = 0;
				coef = f1;
			}
			yhigh = g729_chebps(xhigh, coef);
		}
		// If fewer than ten roots are found, q_present_subframe_2 keeps its previous contents.
		if (count >= 10) {
			for (int i = 0; i < 10; i++) lp.q_present_subframe_2[i] = lsp[i];
		}
    }
	
	
	/**
	 * Writes y[i]*w[i1+i] into x[i0+i] for 40 samples.
	 */
	static void g729_window(float x[], int i0, float w[], int i1, float y[]) {
		for (int i = 0; i < 40; i++)
			x[i + i0] = y[i] * w[i + i1];
	}
	
	/**
	 * A Chebyshev recurrence evaluates the five-coefficient polynomial at x, with the leading
	 * coefficient of 1 implicit in the first step. For example, x=0 with all-zero f gives b0=0,
	 * b1=-1, b2=0, b0=1, b1=0.
	 */
	static float g729_chebps(float x, float f[]) {
		float b0 = 0;
		float b1 = 0;
		float b2 = 0;
		b0 = 2.0f * x + f[0];
		b1 = 2.0f * x * b0 - 1.0f + f[1];
		b2 = 2.0f * x * b1 - b0 + f[2];
		b0 = 2.0f * x * b2 - b1 + f[3];
		b1 = x * b0 - b2 + f[4];
		return b1;
	}
}
