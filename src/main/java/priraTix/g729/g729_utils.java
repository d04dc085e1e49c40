/*
 * Static helpers for the codec: zero-filling, short autocorrelation and cross-correlation sums,
 * 40-sample convolution and correlation with an impulse response, and checks on caller buffers.
 * The checks throw G729Exception with 2 when an offset lies outside the array. They throw 1 when
 * fewer than 10 code bytes or 80 samples remain after the offset.
 */
package priraTix.g729;

public final class g729_utils implements g729_constants {

	public static void g729_set_0(float[] adress, int start, int count) {
		int i;
		for (i = 0; i < count; i++)
			adress[i + start] = 0;
	}

	static void g729_corel_11(float[] r, float[] h) {
		int i;
		float r0, r1, r2, r3, r4, r5, r6, r7, r8, r9, r10;
		float h0, h1, h2, h3, h4, h5, h6, h7, h8, h9;
		h0 = h[0];
		h1 = h[1];
		h2 = h[2];
		h3 = h[3];
		h4 = h[4];
		h5 = h[5];
		h6 = h[6];
		h7 = h[7];
		h8 = h[8];
		h9 = h[9];
		r0 = h0 * h0 + h1 * h1 + h2 * h2 + h3 * h3 + h4 * h4 + h5 * h5 + h6 * h6 + h7 * h7 + h8 * h8 + h9 * h9;
		r1 = h1 * h0 + h2 * h1 + h3 * h2 + h4 * h3 + h5 * h4 + h6 * h5 + h7 * h6 + h8 * h7 + h9 * h8;
		r2 = h2 * h0 + h3 * h1 + h4 * h2 + h5 * h3 + h6 * h4 + h7 * h5 + h8 * h6 + h9 * h7;
		r3 = h3 * h0 + h4 * h1 + h5 * h2 + h6 * h3 + h7 * h4 + h8 * h5 + h9 * h6;
		r4 = h4 * h0 + h5 * h1 + h6 * h2 + h7 * h3 + h8 * h4 + h9 * h5;
		r5 = h5 * h0 + h6 * h1 + h7 * h2 + h8 * h3 + h9 * h4;
		r6 = h6 * h0 + h7 * h1 + h8 * h2 + h9 * h3;
		r7 = h7 * h0 + h8 * h1 + h9 * h2;
		r8 = h8 * h0 + h9 * h1;
		r9 = h9 * h0;
		r10 = 0;
		float x;
		// Slides a ten-value window over h, so r[k] ends as the sum of h[n]*h[n-k] for n=k..239.
		// r10 starts at zero because no lag-10 pair exists among the first ten samples.
		for (i = 10; i < 240; i++) {
			x = h[i];
			r0 += x * x;
			r1 += x * h9;
			r2 += x * h8;
			r3 += x * h7;
			r4 += x * h6;
			r5 += x * h5;
			r6 += x * h4;
			r7 += x * h3;
			r8 += x * h2;
			r9 += x * h1;
			r10 += x * h0;
			h0 = h1;
			h1 = h2;
			h2 = h3;
			h3 = h4;
			h4 = h5;
			h5 = h6;
			h6 = h7;
			h7 = h8;
			h8 = h9;
			h9 = x;
		}
		r[0] = r0;
		r[1] = r1;
		r[2] = r2;
		r[3] = r3;
		r[4] = r4;
		r[5] = r5;
		r[6] = r6;
		r[7] = r7;
		r[8] = r8;
		r[9] = r9;
		r[10] = r10;
	}

	static void g729_corel_10(float[] r, int R_offset, float[] signal, int sig_offset) {
		float r0, r1, r2, r3, r4, r5, r6, r7, r8, r9;
		float h0, h1, h2, h3, h4, h5, h6, h7, h8, h9;
		r0 = 0;
		r1 = 0;
		r2 = 0;
		r3 = 0;
		r4 = 0;
		r5 = 0;
		r6 = 0;
		r7 = 0;
		r8 = 0;
		r9 = 0;
		// The window starts at index -sig_offset, so sig_offset must be zero or negative.
		// r[R_offset+k] ends as the sum of signal[144+n]*signal[-sig_offset+n+k] for n=0..79 and
		// k=0..9.
		h0 = signal[-sig_offset];
		h1 = signal[-sig_offset + 1];
		h2 = signal[-sig_offset + 2];
		h3 = signal[-sig_offset + 3];
		h4 = signal[-sig_offset + 4];
		h5 = signal[-sig_offset + 5];
		h6 = signal[-sig_offset + 6];
		h7 = signal[-sig_offset + 7];
		h8 = signal[-sig_offset + 8];

		int hOffset = -sig_offset + 9;

		float x;
		int i1 = 0;
		while (i1 < 80) {
			h9 = signal[hOffset];
			x = signal[i1 + 144];

			r0 += x * h0;
			r1 += x * h1;
			r2 += x * h2;
			r3 += x * h3;
			r4 += x * h4;
			r5 += x * h5;
			r6 += x * h6;
			r7 += x * h7;
			r8 += x * h8;
			r9 += x * h9;

			h0 = h1;
			h1 = h2;
			h2 = h3;
			h3 = h4;
			h4 = h5;
			h5 = h6;
			h6 = h7;
			h7 = h8;
			h8 = h9;
			i1++;
			hOffset++;
		}
		r[R_offset] = r0;
		r[1 + R_offset] = r1;
		r[2 + R_offset] = r2;
		r[3 + R_offset] = r3;
		r[4 + R_offset] = r4;
		r[5 + R_offset] = r5;
		r[6 + R_offset] = r6;
		r[7 + R_offset] = r7;
		r[8 + R_offset] = r8;
		r[9 + R_offset] = r9;
	}

	static void g729_convolve_imp_response(float[] y, float[] v, int v_offse, float[] h) {
		int n, i;
		float s;
		for (n = 0; n < 40; n++) {
			s = 0;
			// Zero-state convolution truncated to 40 outputs: y[n] sums v[v_offse+i]*h[n-i] for
			// i=0..n.
			for (i = 0; i <= n; i++)
				s += v[i + v_offse] * h[n - i];
			y[n] = s;
		}
	}

	static void g729_corr_imp_response(float[] y, float[] x, float[] h) {
		int n, i;
		float s;
		for (n = 0; n < 40; n++) {
			s = 0;
			// y[n] sums x[i]*h[i-n] for i=n..39, so y[39] is just x[39]*h[0].
			for (i = n; i < 40; i++)
				s += x[i] * h[i - n];
			y[n] = s;
		}
	}

	static void validateCode(byte[] code, int codeOffset) {
		// An offset equal to the length passes this check but then fails the size check with 1.
		// For example, 25 bytes at offset 20 leave 5 bytes and throw 1.
		if (codeOffset < 0 || codeOffset > code.length)
			throw new G729Exception(2);
		if (code.length - codeOffset < 10)
			throw new G729Exception(1);
	}

	static void validateData(short[] data, int dataOffset) {
		if (dataOffset < 0 || dataOffset > data.length)
			throw new G729Exception(2);
		if (data.length - dataOffset < 80)
			throw new G729Exception(1);
	}
}
