/*
 * Implements a speech postfilter over a shared quantized-speech array. A residual from an FIR
 * inverse filter is low-pass filtered and decimated to find a pitch lag, and the long-term gain b
 * and its normaliser gl are derived from that lag. Per-tap scaling of the inverse-filter
 * coefficients gives the zero and pole sets of a short-term filter. Postfilter applies the
 * long-term term, the FIR zero filter, the IIR pole filter and a smoothed gain control to five
 * samples at a time. Adapter shifts the residual and decimated histories on each call, and
 * Coeff_calculate must run after a_inverse changes and before Postfilter uses the new
 * coefficients.
 */
package priraTix.g728;

final class g728_filter_ps implements g728_constants
{
    /**
     * PPFZCF scales the pitch gain into b, and PPFTH is the gain below which the long-term term is
     * switched off. AGCFAC is the per-sample smoothing weight of the output gain, TAPTH is the
     * ratio used to choose between two pitch candidates, and KPDELTA is the half-width of the
     * search around the previous pitch.
     */
    static final float PPFZCF = 0.15f;
    static final float PPFTH = 0.6f;
    static final float AGCFAC = 0.99f;
    static final float TAPTH = 0.4f;
    static final int KPDELTA = 6;
    /**
     * Recursive (A) and numerator (B) coefficients of the third-order low-pass filter that Adapter
     * runs before decimation; its three past outputs are kept in elliptic_filter.
     */
    static final double A1=-2.34036589;
    static final double A2=2.01190019;
    static final double A3=-0.614109218;
    static final double B0=0.0357081667;
    static final double B1=-0.0069956244;
    static final double B2=-0.0069956244;
    static final double B3=0.0357081667;
    /**
     * Per-tap factors that Coeff_calculate multiplies into a_inverse to get the pole coefficients;
     * the SPFZCFV set below gives the zero coefficients, and both shrink as the tap index grows.
     */
    static final double SPFPCFV0=0.75e0;
    static final double SPFPCFV1=0.5625e0;
    static final double SPFPCFV2=0.421875e0;
    static final double SPFPCFV3=0.31640625e0;
    static final double SPFPCFV4=0.2373046875e0;
    static final double SPFPCFV5=0.177978515625e0;
    static final double SPFPCFV6=0.13348388671875e0;
    static final double SPFPCFV7=0.10009765625e0;
    static final double SPFPCFV8=0.0750732421875e0;
    static final double SPFPCFV9=0.05633544921875e0;
    static final double SPFZCFV0=0.6500244140625e0;
    static final double SPFZCFV1=0.4224853515625e0;
    static final double SPFZCFV2=0.27459716796875e0;
    static final double SPFZCFV3=0.17852783203125e0;
    static final double SPFZCFV4=0.11602783203125e0;
    static final double SPFZCFV5=0.075439453125e0;
    static final double SPFZCFV6=0.04901123046875e0;
    static final double SPFZCFV7=0.0318603515625e0;
    static final double SPFZCFV8=0.02069091796875e0;
    static final double SPFZCFV9=0.01348876953125e0;

    g728_filter_w zero_filter = new g728_filter_w();
    g728_filter_w pole_filter = new g728_filter_w();
    g728_filter_w inverse_filter = new g728_filter_w();
    g728_filter_e elliptic_filter = new g728_filter_e();
    /**
     * Holds a reference to the caller's array, not a copy, so speech the caller writes there later
     * is seen by Adapter and Postfilter.
     */
    double[] quantized_speech;
    int offset_quantized_speech;
    /**
     * Residual history. offset_d=140 marks the current 100-sample frame, with 140 older samples
     * below it for lags up to 140; Adapter shifts the buffer 20 left per call and uses only
     * entries 0..239.
     */
    double[] d;
    int offset_d;
    /**
     * Decimated residual. offset_dec=35 marks 25 current samples, with 35 older ones below it for
     * lags up to 35; each Adapter call appends 5 and shifts by 5.
     */
    double[] dec;
    int offset_dec;
    double[] a_inverse;
    double[] a_psf_z;
    double[] a_psf_p;
    /**
     * gl is always 1/(1+b), so a signal that repeats exactly at the pitch lag leaves the long-term
     * term at unchanged level.
     */
    double b;
    double gl;
    double tiltz;
    /**
     * Carries the smoothed output gain from one Postfilter call to the next.
     */
    double scale_filter;
    /**
     * Starts at 50 and anchors both the pitch-jump check and the long-term term.
     */
    int previous_pitch;

    g728_filter_ps(double[] quantized_speech, int offset_quantized_speech)
    {
        d = new double[512];
        dec = new double[60];
        a_inverse = new double[10];
        a_psf_z = new double[10];
        a_psf_p = new double[10];
	
        b = 0.0;
        gl = 1.0;
        tiltz = 0.0;
        scale_filter = 1.0;
        previous_pitch = 50;
	
        this.quantized_speech = quantized_speech;
        this.offset_quantized_speech = offset_quantized_speech;
        offset_d = 140;
        offset_dec = 35;
	
        zero_filter.reset();
        pole_filter.reset();
        inverse_filter.reset();
        elliptic_filter.reset();

        g728_utils.Clean(d);
        g728_utils.Clean(dec);
        g728_utils.Clean(a_psf_z);
        g728_utils.Clean(a_psf_p);
	g728_utils.Clean(a_inverse);
    }

    /**
     * Restores every filter value the constructor sets, but keeps the speech array and its offset.
     */
    final void reset()
    {
        b = 0.0;
        gl = 1.0;
        tiltz = 0.0;
        previous_pitch = 50;
        scale_filter = 1.0;
        offset_d = 140;
        offset_dec = 35;
        zero_filter.reset();
        pole_filter.reset();
        inverse_filter.reset();
        elliptic_filter.reset();
        g728_utils.Clean(d);
        g728_utils.Clean(dec);
        g728_utils.Clean(a_psf_z);
        g728_utils.Clean(a_psf_p);
	g728_utils.Clean(a_inverse);
    }

    /**
     * Runs a_inverse over speech from speech_offset and writes the residual into d at d_offset,
     * with the filter state kept in inverse_filter.delay.
     */
    final void Inverse_filter(int d_offset, int speech_offset)
    {
		g728_utils.FIR(this.d, d_offset, this.quantized_speech, speech_offset, this.a_inverse, this.inverse_filter.delay);
    }

    /**
     * Needs at least 240 samples before speech_offset in quantized_speech, because the gain step
     * reads 100 samples back plus a lag of up to 140.
     */
    final void Adapter(int speech_offset)
    {
        double[] corel = new double[31];
        double x0;
        double x1;
        double x2;
        double x3;
        double y;
        double sum;

        // The filter's past outputs are copied into locals and written back after the loop, so
        // filtering continues across calls.
        double prev1 = elliptic_filter.y1;
        double prev2 = elliptic_filter.y2;
        double prev3 = elliptic_filter.y3;

        // Points at the last 5 of the 25 current decimated slots and the last 20 of the 100
        // current residuals; older samples were already decimated by earlier calls.
        int dec_index = offset_dec + 25 - 5;
        int d_index = offset_d + 100 - 20;

        // Low-pass filter the residual and decimate it by 4
        for (int k = 0; k < 5; k++)
        {
            x0 = d[(d_index) + 4 * k];
            x1 = d[(d_index) + 4 * k + 1];
            x2 = d[(d_index) + 4 * k + 2];
            x3 = d[(d_index) + 4 * k + 3];

            // Every input goes through the recursive part, but only every fourth output goes
            // through the numerator below, which is where the decimation by 4 happens.
            y = x0 - A3 * prev3 - A2 * prev2 - A1 * prev1;

            prev3 = prev2;
            prev2 = prev1;
            prev1 = y;

            y = x1 - A3 * prev3 - A2 * prev2 - A1 * prev1;

            prev3 = prev2;
            prev2 = prev1;
            prev1 = y;

            y = x2 - A3 * prev3 - A2 * prev2 - A1 * prev1;

            prev3 = prev2;
            prev2 = prev1;
            prev1 = y;

            y = x3 - A3 * prev3 - A2 * prev2 - A1 * prev1;

            double out = B3 * prev3 + B2 * prev2 + B1 * prev1 + B0 * y;
	    
            prev3 = prev2;
            prev2 = prev1;
            prev1 = y;

            dec[dec_index + k] = out;
        }
	
        elliptic_filter.y1 = prev1;
        elliptic_filter.y2 = prev2;
        elliptic_filter.y3 = prev3;

        // The three Corel_10 calls fill corel from slots 0, 10 and 20, and the loop below adds lag
        // 35 in corel[30]. The search then reads corel[cand-5] as the value for lag cand.
        g728_utils.Clean(corel);
        g728_utils.Corel_10(corel, 0, dec, offset_dec, 25, 5);	
        g728_utils.Corel_10(corel, 10, dec, offset_dec, 25, 15);
        g728_utils.Corel_10(corel, 20, dec, offset_dec, 25, 25);

        sum = 0.0;
	
        for (int t = 0; t < 25; t++)
        {
            sum = sum + dec[(offset_dec + t)] * dec[(offset_dec + t - 35)];
        }
	
        corel[30] = sum;

        double best_corr = -1e31;
        int best = 35;

        // The strict comparison keeps the smallest lag when correlations tie.
        for (int cand = 5; cand <= 35; cand++)
        {
            if (corel[cand - 5] <= best_corr)
                continue;
            best_corr = corel[cand - 5];
            best = cand;
        }

        // Maps the coarse lag back to full rate and searches 3 samples on either side, clipped to
        // 20..140. For example, best 10 gives lags 37 to 43, and best 35 gives 137 to 140.
        double lag_lo = best * 4 - 3;
        double lag_hi = best * 4 + 3;

        if (lag_hi > 140.0)
        {
            lag_hi = 140.0;
        }
	
        if (lag_lo < 20.0)
        {
            lag_lo = 20.0;
        }

        best_corr = -1e31;
        // Stays 0 only if no sum beats the -1e31 starting value.
        int pitch = 0;

        for (double lag = lag_lo; lag <= lag_hi; lag += 1.0)
        {
            sum = 0.0;
	    
            for (int t = 0; t < 100; t++)
            {
                sum = sum + d[(offset_d + t)] * d[(int) (offset_d + t - lag)];
            }

            if (sum <= best_corr)
                continue;
            best_corr = sum;
            pitch = (int) lag;			
        }

        // If the new pitch lies above previous_pitch + 6, a second candidate is searched within 6
        // of previous_pitch, with the lower end clipped to 20.
        lag_lo = previous_pitch - KPDELTA;
        int pitch_hi = previous_pitch + KPDELTA;

        if (pitch > pitch_hi)
        {
            if (lag_lo < 20.0)
            {
                lag_lo = 20.0;
            }

            double best_corr2 = -1e31;
            int pitch2 = pitch_hi;
            for (int t = (int) lag_lo; t <= pitch_hi; t++)
            {
                sum = 0.0;
		
                for (int n = 0; n < 100; n++)
                {
                    sum += d[(offset_d + n)] * d[(offset_d + n - t)];
                }
		
                if (sum <= best_corr2)
                    continue;
                best_corr2 = sum;
                pitch2 = t;
            }

            // Each gain is correlation over lagged energy, set to 0 when the energy is 0 and then
            // clamped to 0..1.
            double energy_p = 0.0;
            sum = 0.0;

            for (int n = 0; n < 100; n++)
            {
                energy_p += d[(offset_d + n - pitch)] * d[(offset_d + n - pitch)];
                sum += d[(offset_d + n - pitch2)] * d[(offset_d + n - pitch2)];
            }

            double gain_p;
	    
            if (energy_p == 0.0)
            {
                gain_p = 0.0f;
            }
            else
            {
                gain_p = best_corr / energy_p;
            }

            double gain_p2;
	    
            if (sum == 0.0)
            {
                gain_p2 = 0.0f;
            }
            else
            {
                gain_p2 = best_corr2 / sum;
            }

            if (gain_p > 1.0)
            {
                gain_p = 1.0f;
            }

            if (gain_p < 0.0)
            {
                gain_p = 0.0f;
            }

            if (gain_p2 > 1.0)
            {
                gain_p2 = 1.0f;
            }

            if (gain_p2 < 0.0)
            {
                gain_p2 = 0.0f;
            }

            // The nearby candidate wins if its gain exceeds 0.4 times the far one's. For example,
            // gains 0.9 and 0.4 give 0.4 > 0.36, so pitch2 is kept, which damps sudden jumps.
            if ((gain_p2 > TAPTH * gain_p))
            {
                pitch = pitch2;
            }
        }

        previous_pitch = pitch;

        // Slides both histories left by one call's worth so the next call's samples land in the
        // same slots; this must come after every read above.
        for (int i = -35; i < 20; i++)
        {
            dec[(offset_dec + i)] = dec[(offset_dec + i + 5)];
        }
	
        for (int i = -140; i < 80; i++)
        {
            d[(offset_d + i)] = d[(offset_d + i + 20)];
        }

        // Pitch gain from the quantized speech: cross-correlation at lag pitch over the 100
        // samples before speech_offset, divided by the lagged energy.
        double energy_speech = 0.0;
        sum = 0.0;
	
        for (int i = -100; i < 0; i++)
        {
            energy_speech = energy_speech + ( quantized_speech)[(speech_offset + i - pitch)] * quantized_speech[(speech_offset + i - pitch)];
            sum += ( quantized_speech)[(speech_offset + i)] * quantized_speech[ (speech_offset + i - pitch)];
        }

        double gain_pitch;
	
        if (energy_speech == 0.0)
        {
            gain_pitch = 0.0f;
        }
        else
        {
            gain_pitch = sum / energy_speech;
        }

        if (gain_pitch > 1.0)
        {
            gain_pitch = 1.0f;
        }

        // For example, gain 0.8 gives b = 0.12 and gl ≈ 0.893, while gain 0.5 falls below 0.6 and
        // gives b = 0 and gl = 1.
        if (gain_pitch < PPFTH)
        {
            gain_pitch = 0.0f;
        }

        b = PPFZCF * gain_pitch;
        gl = 1.0 / (1.0 + b);
    }
	
    /**
     * Postfilter reads only a_psf_z and a_psf_p, so changes to a_inverse take effect only after
     * this runs.
     */
    final void Coeff_calculate()
    {
        a_psf_z[0] = SPFZCFV0 * a_inverse[0];
		this.a_psf_p[0] = SPFPCFV0 * a_inverse[0];
		this.a_psf_z[1] = SPFZCFV1 * a_inverse[1];
		this.a_psf_p[1] = SPFPCFV1 * a_inverse[1];
		this.a_psf_z[2] = SPFZCFV2 * a_inverse[2];
		this.a_psf_p[2] = SPFPCFV2 * a_inverse[2];
		this.a_psf_z[3] = SPFZCFV3 * a_inverse[3];
		this.a_psf_p[3] = SPFPCFV3 * a_inverse[3];
		this.a_psf_z[4] = SPFZCFV4 * a_inverse[4];
		this.a_psf_p[4] = SPFPCFV4 * a_inverse[4];
		this.a_psf_z[5] = SPFZCFV5 * a_inverse[5];
		this.a_psf_p[5] = SPFPCFV5 * a_inverse[5];
		this.a_psf_z[6] = SPFZCFV6 * a_inverse[6];
		this.a_psf_p[6] = SPFPCFV6 * a_inverse[6];
		this.a_psf_z[7] = SPFZCFV7 * a_inverse[7];
		this.a_psf_p[7] = SPFPCFV7 * a_inverse[7];
		this.a_psf_z[8] = SPFZCFV8 * a_inverse[8];
		this.a_psf_p[8] = SPFPCFV8 * a_inverse[8];
		this.a_psf_z[9] = SPFZCFV9 * a_inverse[9];
		this.a_psf_p[9] = SPFPCFV9 * a_inverse[9];
    }

    /**
     * Writes five samples into output[0..4] from index 0; speech_offset - previous_pitch must not
     * be negative.
     */
    final void Postfilter(double[] output, int speech_offset)
    {
        double[] weighted = new double[5];
        double[] filtered_zero = new double[5];

        double scale = scale_filter;

        // Adds b times the sample one pitch period back, then scales by gl.
        weighted[0] = gl * (quantized_speech[(speech_offset)] + b * quantized_speech[(speech_offset - previous_pitch)]);
        weighted[1] = gl * (quantized_speech[(speech_offset + 1)] + b * quantized_speech[(speech_offset + 1 - previous_pitch)]);
		weighted[2] = gl * (quantized_speech[(speech_offset + 2)] + b * quantized_speech[(speech_offset + 2 - previous_pitch)]);
        weighted[3] = gl * (quantized_speech[(speech_offset + 3)] + b * quantized_speech[(speech_offset + 3 - previous_pitch)]);
        weighted[4] = gl * (quantized_speech[(speech_offset + 4)] + b * quantized_speech[(speech_offset + 4 - previous_pitch)]);

        // The zero filter's output feeds the pole filter, which writes back into weighted; each
        // keeps its own delay state across calls.
        g728_utils.FIR(filtered_zero, 0, weighted, 0, a_psf_z, zero_filter.delay);
        g728_utils.IIR(weighted, 0, filtered_zero, 0, a_psf_p, pole_filter.delay);

        // Adds tiltz times past pole-filter values, read from the delay line in reverse order.
        // tiltz is 0 after construction and reset, and nothing here changes it.
        weighted[0] = weighted[0] + tiltz * pole_filter.delay[5];
        weighted[1] = weighted[1] + tiltz * pole_filter.delay[4];
		weighted[2] = weighted[2] + tiltz * pole_filter.delay[3];
        weighted[3] = weighted[3] + tiltz * pole_filter.delay[2];
        weighted[4] = weighted[4] + tiltz * pole_filter.delay[1];

        // When the output sum is at most 1, the ratio falls back to 1 rather than dividing by a
        // tiny value.
        double sum_in = Math.abs(quantized_speech[(speech_offset )]) + Math.abs(quantized_speech[(speech_offset + 1)])
            + Math.abs(quantized_speech[(speech_offset + 2)]) + Math.abs(quantized_speech[(speech_offset + 3)]) + Math.abs(quantized_speech[(speech_offset + 4)]);

        double sum_out = Math.abs(weighted[0]) + Math.abs(weighted[1]) + Math.abs(weighted[2]) + Math.abs(weighted[3]) + Math.abs(weighted[4]);

        double gain_ratio;
	
        if (sum_out > 1.0)
        {
            gain_ratio = sum_in / sum_out;
        }
        else
        {
            gain_ratio = 1.0;
        }

        // The scale moves 1% toward the ratio on each sample. From 1.0 with ratio 0.5 it goes
        // 0.995, then 0.990025, so the gain changes smoothly within the block.
        scale = AGCFAC * scale + ((1.0) - AGCFAC) * gain_ratio;

        output[0] = scale * weighted[0];

        scale = AGCFAC * scale + ((1.0) - AGCFAC) * gain_ratio;

        output[1] = scale * weighted[1];

        scale = AGCFAC * scale + ((1.0) - AGCFAC) * gain_ratio;

        output[2] = scale * weighted[2];

        scale = AGCFAC * scale + ((1.0) - AGCFAC) * gain_ratio;

        output[3] = scale * weighted[3];

        scale = AGCFAC * scale + ((1.0) - AGCFAC) * gain_ratio;

        output[4] = scale * weighted[4];

		// Saved so that the next call continues the smoothing.
		this.scale_filter = scale;
    }
}
