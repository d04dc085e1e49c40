package priraTix.g729;

/**
 * A class used by the G729 class for the encoding process
 */
final class g729_pitch implements g729_constants {

    /**
     * Open-loop pitch search on the weighted speech. The best lag is searched
     * in three ranges and the smaller lags are favoured.
     * 
     * @param signal
     *            : weighted speech
     * @return best value of the LTP lag
     */

    static int g729_opla(float[] signal) {
        int result;
        // corr holds one score per lag. Index k stands for lag 143 - k in the first range, then 79
        // - k, then 39 - k. The reads below take signal[i + 144], i in 0..79, as the current
        // frame, so signal needs at least 224 entries.
        float[] corr = new float[64];
        float s0, s1, s2;
        float s3, s4;
        float acc0, acc1, acc2, acc3;
        float max1, max2, max3;
        float energy;
        int i;
        int t1, t2, t3;

        // Perform correlation for lags [143, 84]

        g729_utils.g729_corel_10(corr, 0, signal, -1);
        g729_utils.g729_corel_10(corr, 10, signal, -11);
        g729_utils.g729_corel_10(corr, 20, signal, -21);
        g729_utils.g729_corel_10(corr, 30, signal, -31);
        g729_utils.g729_corel_10(corr, 40, signal, -41);
        g729_utils.g729_corel_10(corr, 50, signal, -51);

        // The last four lags [83, 80] are computed here

        acc0 = acc1 = acc2 = acc3 = 0.0f;
        s0 = signal[61];
        s1 = signal[62];
        s2 = signal[63];

        // One pass gives the four lags 83..80. s0, s1 and s2 slide forward from signal[61..63],
        // and s4 is signal[i + 64], so acc0..acc3 pair signal[i + 144] with lags 83, 82, 81 and
        // 80.
        for (i = 0; i < 80; i++) {
            s4 = signal[(i - 80) + 144];
            s3 = signal[i + 144];
            acc0 += s3 * s0;
            acc1 += s3 * s1;
            acc2 += s3 * s2;
            acc3 += s3 * s4;

            s0 = s1;
            s1 = s2;
            s2 = s4;
        }

        corr[60] = acc0;
        corr[61] = acc1;
        corr[62] = acc2;
        corr[63] = acc3;

        // The scan starts at the smallest lag. A larger score wins only by more than 3.051758e-05,
        // so near-ties keep the smaller lag.
        max1 = corr[63];
        t1 = 63;
        for (i = 62; i >= 0; i--) {
            if (corr[i] > max1 + 3.051758e-05F) {
                max1 = corr[i];
                t1 = i;
            }
        }
        // Index 0 is lag 143 and index 63 is lag 80, so t1 ends in 80..143.
        t1 = (143 - t1);

        // Lags [79, 40]
        g729_utils.g729_corel_10(corr, 0, signal, -65);
        g729_utils.g729_corel_10(corr, 10, signal, -75);
        g729_utils.g729_corel_10(corr, 20, signal, -85);
        g729_utils.g729_corel_10(corr, 30, signal, -95);

        // Same scan as above; t2 ends in 40..79.
        max2 = corr[39];
        t2 = 39;
        for (i = 38; i >= 0; i--) {
            if (corr[i] > max2 + 3.051758e-05F) {
                max2 = corr[i];
                t2 = i;
            }
        }

        t2 = (79 - t2);
        // Lags [39, 20]

        g729_utils.g729_corel_10(corr, 0, signal, -105);
        g729_utils.g729_corel_10(corr, 10, signal, -115);

        // Same scan; t3 ends in 20..39.
        max3 = corr[19];
        t3 = 19;
        for (i = 18; i >= 0; i--) {
            if (corr[i] > max3 + 3.051758e-05F) {
                max3 = corr[i];
                t3 = i;
            }
        }

        t3 = (39 - t3);

        // divide each maximum by the square root of the signal energy at its lag

        // first best candidate
        energy = 0.0f;
        // signal[i - t1 + 144] is the segment delayed by t1. Zero energy gives a zero score
        // instead of a division by zero.
        for (i = 0; i < 80; i++) {
            energy += signal[i - t1 + 144]
                    * signal[i - t1 + 144];
        }
        if (energy == 0.0f)
            max1 = 0f;
        else
            max1 = (float) (max1 / Math.sqrt(energy));

        // second best candidate
        energy = 0.0f;
        for (i = 0; i < 80; i++) {
            energy += signal[i - t2 + 144]
                    * signal[i - t2 + 144];
        }
        if (energy == 0.0f)
            max2 = 0f;
        else
            max2 = (float) (max2 / Math.sqrt(energy));

        // third best candidate
        energy = 0.0f;
        for (i = 0; i < 80; i++) {
            energy += signal[i - t3 + 144]
                    * signal[i - t3 + 144];
        }
        if (energy == 0.0f)
            max3 = 0f;
        else
            max3 = (float) (max3 / Math.sqrt(energy));

        /*
         * Favour small LTP lags over larger ones. threshold at 0.85.
         */
        result = t1;
        // Each shorter range is compared with the score of the current pick, not with max1.
        // Example: max1 1.0 and max2 0.9 picks t2; max3 0.7 is below 0.765, so t2 stays.
        energy = max1;
        if (max2 >= 0.85f * energy) {
            result = t2;
            energy = max2;
        }
        if (max3 >= 0.85f * energy)
            result = t3;
        return (result);
    }

    /**
     * Writes 40 samples into internal_state.h. The input 1, Ap1[0..9], zeros is filtered by the
     * Aq coefficients, then by Ap2.
     */
    static void g729_impulse_response(g729_encode_internal internal_state,
            float[] Aq, /* coefficients of the first filter */
            float[] Ap1, /* coefficients used as the input impulse */
            float[] Ap2 /* coefficients of the second filter */
    ) {
        float[] h = internal_state.h;
        g729_sinthesis_filter sinth = new g729_sinthesis_filter();
        float[] temp = new float[40];
        float[] temp2 = new float[40];

        int i;

        // input: 1, Ap1[0..9], followed by zeros

        g729_utils.g729_set_0(temp2, 0, 40);
        for (i = 0; i < 10; i++) {
            temp2[i + 1] = Ap1[i];
        }
        temp2[0] = 1.0f;
        // The filter memory is cleared before the first pass, and both passes use this one sinth
        // object.
        g729_utils.g729_set_0(sinth.delay, 0, 10);

        g729_common.g729_IIR(temp, 0, temp2, 0, Aq, sinth, 0);

        g729_common.g729_IIR(h, 0, temp, 0, Ap2, sinth, 0);

    }

    /**
     * Calculate the target signal of the first sub-frame.
     * 
     * @param internal_state
     *            : internal state of the algo.
     * @param speech
     *            : speech and excitation buffers
     * @param filters
     *            : synthesis and weighted synthesis filter memories
     */

    static void g729_target_1(g729_encode_internal internal_state,
            g729_encode_speech speech,
            g729_encode_filters filters

    ) {
        // The result in internal_state.x is the target read by the closed-loop searches and
        // g729_adcb_gain. The residual goes to excitation[154]; the searches read past excitation
        // below that index.
        g729_sinthesis_filter sinth = filters.sinthesis;
        g729_sinthesis_filter filter_zero = filters.weghted_sinthesis_zero;
        g729_sinthesis_filter filter_pole = filters.weghted_sinthesis_pole;
        float[] tmp = new float[40];

        float[] synth_ou = new float[40];
        float[] excitation = speech.excitation;

        // LP residual of the sub-frame, written into the excitation buffer

        g729_common.g729_FIR(excitation, 154, speech.present_subframe_1,
                internal_state.a_quant_subframe1, 0, sinth, 1);

        // Filter the residual through the synthesis and weighting filters
        g729_common.g729_IIR(tmp, 0, excitation, 154,
                internal_state.a_quant_subframe1, filter_zero, 0);
        g729_common.g729_FIR(synth_ou, 0, tmp, internal_state.a_gamma1_subframe1,
                0, filter_zero, 0);

        g729_common.g729_IIR(internal_state.x, 0, synth_ou, 0,
                internal_state.a_gamma2_subframe1, filter_pole, 0);
    }

    /**
     * Same steps as g729_target_1, using the second sub-frame speech and coefficients.
     */
    static void g729_target_2(g729_encode_internal internal_state,
            g729_encode_speech speech, g729_encode_filters filters) {
        g729_sinthesis_filter sinth = filters.sinthesis;
        g729_sinthesis_filter filter_zero = filters.weghted_sinthesis_zero;
        g729_sinthesis_filter filter_pole = filters.weghted_sinthesis_pole;

        float[] tmp = new float[40];
        float[] synth_ou = new float[40];
        float[] excitation = speech.excitation;

        g729_common.g729_FIR(excitation, 154, speech.present_subframe_2,
                internal_state.a_quant_subframe2, 0, sinth, 1);
        g729_common.g729_IIR(tmp, 0, excitation, 154,
                internal_state.a_quant_subframe2, filter_zero, 0);
        g729_common.g729_FIR(synth_ou, 0, tmp, internal_state.a_gamma1_subframe2,
                0, filter_zero, 0);
        g729_common.g729_IIR(internal_state.x, 0, synth_ou, 0,
                internal_state.a_gamma2_subframe2, filter_pole, 0);
    }

    /**
     * Closed-loop search of the first sub-frame around T_opt. Sets P0, P1, T1, frac_T1 and the
     * adaptive vector v.
     */
    static void g729_ad_cod_search_1(G729Code result,
            g729_encode_internal internal_state,
            g729_encode_speech speech

    ) {

        float[] excitation = speech.excitation;
        float[] x = internal_state.x;
        float[] h = internal_state.h;
        float y[] = new float[40];
        float[] corr = new float[17];
        int i, k;
        int slim1, slim2;
        float[] resu3 = new float[5];
        float max, corre, norm;
        int t0_frac;
        int piv;
        int t0_min, t0_max;
        int resu;
        int index;

        /*
         * first search the integer lag near the open loop lag +- 3 samples
         */

        t0_min = internal_state.T_opt - 3;
        if (t0_min < 20) {
            t0_min = 20;
        }

        // The window is always 7 lags inside [20, 143]. T_opt 21 gives 20..26, and T_opt 142 gives
        // 137..143.
        t0_max = t0_min + 6;
        if (t0_max > 143) {
            t0_max = 143;
            t0_min = t0_max - 6;
        }

        // 4 extra lags on each side are needed for interpolation
        slim1 = t0_min - 4;
        slim2 = t0_max + 4;

        g729_utils.g729_convolve_imp_response(y, excitation, 154 - slim1,
                internal_state.h);

        // Normalized correlation between the target x and the filtered past
        // excitation for each lag of the extended range.

        piv = -slim1;

        // Each pass scores lag slim1 + k into corr[k + 1]. corr[1..15] cover slim1..slim2; indexes
        // 0 and 16 are never written.
        for (k = 0; k < slim2 - slim1; k++) {
            corre = g729_common.g729_correl(x, 0, y, 0);
            corr[k + 1] = corre;
            norm = g729_common.g729_norma(y, 0);

            if (norm == 0) {
                corr[k + 1] = 0;
            } else {
                corr[k + 1] = (float) (corre / Math.sqrt(norm));
            }
            piv--;
            corre = excitation[piv + 154];

            // filtered excitation for the next lag, updated recursively
            for (i = 39; i > 0; i--) {
                // The next larger lag shifts y by one and adds the older sample times h, 40
                // multiplies per lag. y[0] takes h[0] as 1.
                y[i] = y[i - 1] + corre * h[i];
            }
            y[0] = corre;
        }
        corre = g729_common.g729_correl(x, 0, y, 0);

        corr[slim2 - slim1 + 1] = corre;
        norm = g729_common.g729_norma(y, 0);
        if (norm == 0)
            corr[slim2 - slim1 + 1] = 0;
        else
            corr[slim2 - slim1 + 1] = (float) (corre / Math.sqrt(norm));
        // Ties within the margin keep the smaller lag.
        max = corr[1 + t0_min - slim1];

        resu = t0_min;
        for (i = t0_min + 1; i <= t0_max; i++) {
            if (corr[i - slim1 + 1] > max + 3.051758e-05F) {
                max = corr[i - slim1 + 1];
                resu = i;
            }
        }

        // fractional search only for lags below 85
        if (resu < 85) {
            // resu - slim1 + 1 is the corr index of resu. That index is 5..11, so reads 5 places
            // each side stay inside corr.
            g729_interpol_3(resu3, corr, resu - slim1 + 1);
            max = resu3[0];
            t0_frac = -2;
            for (i = -1; i <= 2; i++) {
                corre = resu3[i + 2];
                if (corre > max + 3.051758e-05F) {
                    max = corre;
                    t0_frac = i;
                }
            }
            // Fractions are kept in {-1, 0, 1}. -2/3 becomes resu - 1 plus 1/3, and +2/3 becomes
            // resu + 1 minus 1/3.
            if (t0_frac == -2) {
                t0_frac = 1;
                resu--;
            } else if (t0_frac == 2) {
                t0_frac = -1;
                resu++;
            }
            // resu 19 with frac 1 gives 0; resu 84 with frac 1 gives 195; resu 85 with frac -1
            // gives 196.
            index = 3 * (resu - 19) + t0_frac - 1;
        } else {
            t0_frac = 0;
            // Integer lags 85..143 map to 197..255, so the index fits in 8 bits.
            index = resu - 85 + 197;
        }

        // parity bit over the six most significant bits of the index
        result.setP0((short) (((index >> 2) & 1) ^ ((index >> 3) & 1)
                ^ ((index >> 4) & 1) ^ ((index >> 5) & 1)
                ^ ((index >> 6) & 1) ^ ((index >> 7) & 1) ^ 1));
        // The final ^ 1 above makes bits 2..7 plus P0 hold an odd number of ones.
        result.setP1((short) index);

        internal_state.T1 = resu;
        internal_state.frac_T1 = t0_frac;

        // T1 and frac_T1 keep the {-1, 0, 1} form. For the vector, lag + 1/3 is passed as lag + 1
        // with -2/3.
        if (t0_frac == 1) {
            t0_frac = -2;
            resu++;
        }

        g729_common.g729_generation_adaptive_vector(internal_state.v, excitation, 154, resu,
                t0_frac);
    }

    /**
     * Closed-loop pitch search of the second sub-frame around the lag of the
     * first sub-frame.
     * 
     * @param result
     *            : output
     * @param internal_state
     *            : present frame interanl state
     * @param speech
     *            : holds the preceding excitation signal
     */
    static void g729_ad_cod_search_2(G729Code result,
            g729_encode_internal internal_state, g729_encode_speech speech) {
        float[] excitation = speech.excitation;
        float[] x = internal_state.x;
        float[] h = internal_state.h;
        float y[] = new float[40];
        float[] corr = new float[20];
        int i, k, t0_min, t0_max, t0_frac, resu;
        int slim1, slim2;
        float[] resu3 = new float[5];
        float max, corre, norm;
        int piv;
        // Find interval to compute normalized correlation

        t0_min = internal_state.T1 - 5;
        if (t0_min < 20) {
            t0_min = 20;
        }

        // Ten lags inside [20, 143]. T1 22 gives 20..29, and T1 143 gives 134..143.
        t0_max = t0_min + 9;
        if (t0_max > 143) {
            t0_max = 143;
            t0_min = t0_max - 9;
        }

        slim1 = t0_min - 4;
        slim2 = t0_max + 4;

        g729_utils.g729_convolve_imp_response(y, excitation, -slim1 + 154,
                internal_state.h);

        // Normalized correlation between the target x and the filtered past
        // excitation for each lag of the extended range.

        piv = -slim1;

        // corr[1..18] cover slim1..slim2. Its 20 places let g729_interpol_3 read 5 past the best
        // lag.
        for (k = 0; k < slim2 - slim1; k++) {
            corre = g729_common.g729_correl(x, 0, y, 0);
            corr[k + 1] = corre;

            norm = g729_common.g729_norma(y, 0);

            if (norm == 0) {
                corr[k + 1] = 0;
            } else {
                corr[k + 1] = (float) (corre / Math.sqrt(norm));
            }
            piv--;
            corre = excitation[piv + 154];

            // filtered excitation for the next lag, updated recursively
            for (i = 39; i > 0; i--) {
                y[i] = y[i - 1] + corre * h[i];
            }
            y[0] = corre;
        }
        corre = g729_common.g729_correl(x, 0, y, 0);

        corr[slim2 - slim1 + 1] = corre;
        norm = g729_common.g729_norma(y, 0);
        if (norm == 0)
            corr[slim2 - slim1 + 1] = 0;
        else
            corr[slim2 - slim1 + 1] = (float) (corre / Math.sqrt(norm));
        max = corr[1 + t0_min - slim1];
        resu = t0_min;
        for (i = t0_min + 1; i <= t0_max; i++) {
            if (corr[i - slim1 + 1] > max + 3.051758e-05F) {
                max = corr[i - slim1 + 1];
                resu = i;
            }
        }

        // fractional part around the best integer lag

        g729_interpol_3(resu3, corr, resu - slim1 + 1);
        // Unlike the first sub-frame, the fraction is searched for every lag.
        max = resu3[0];
        t0_frac = -2;
        for (i = -1; i <= 2; i++) {
            corre = resu3[i + 2];
            if (corre > max + 3.051758e-05F) {
                max = corre;
                t0_frac = i;
            }
        }

        if (t0_frac == -2) {
            t0_frac = 1;
            resu--;
        } else if (t0_frac == 2) {
            t0_frac = -1;
            resu++;
        }

        // P2 counts from the clamped t0_min, so the clamp is part of the value. It runs from 0
        // (t0_min - 1, frac 1) to 31 (t0_max + 1, frac -1), 5 bits.
        result.setP2((short) (3 * (resu - t0_min) + t0_frac + 2));

        internal_state.T2 = resu;
        internal_state.frac_T2 = t0_frac;

        if (t0_frac == 1) {
            t0_frac = -2;
            resu++;
        }

        g729_common.g729_generation_adaptive_vector(internal_state.v, excitation, 154, resu,
                t0_frac);
    }

    /**
     * Callers read result[k] as the value at fraction (k - 2)/3 around x[j]. b12 is read at stride
     * 3 up to index 12. The last pass of each loop loads x[j - 5] and x[j + 5] unused, so x must
     * extend 5 places each side of j.
     */
    static void g729_interpol_3(float[] result, float[] x, int j) {

        int i, k;

        float x0 = x[j - 1];
        float x1 = x[j];
        float x2 = x[j];
        float x3 = x[j + 1];

        float f0 = 0;
        float f1 = 0;
        float f2 = 0;
        float f3 = 0;

        for (k = 0, i = 0; k < 4; k++, i += 3) {
            f0 += x0 * g729_tables.g729_b12[1 + i] + x1
                    * g729_tables.g729_b12[2 + i];
            f1 += x2 * g729_tables.g729_b12[1 + i] + x3
                    * g729_tables.g729_b12[2 + i];
            f2 += x0 * g729_tables.g729_b12[2 + i] + x1
                    * g729_tables.g729_b12[1 + i];
            f3 += x2 * g729_tables.g729_b12[2 + i] + x3
                    * g729_tables.g729_b12[1 + i];
            x1 = x3;
            x2 = x0;
            x0 = x[j - k - 2];
            x3 = x[j + k + 2];
        }
        result[0] = f0;
        result[1] = f2;
        result[3] = f1;
        result[4] = f3;

        f0 = 0;
        x0 = x[j];
        x1 = x[j + 1];

        for (k = 0, i = 0; k < 4; k++, i += 3) {
            f0 += x0 * g729_tables.g729_b12[0 + i] + x1
                    * g729_tables.g729_b12[3 + i];
            x0 = x[j - k - 1];
            x1 = x[j + k + 2];
        }

        result[2] = f0;

    }

    /**
     * Filters v through h into y and keeps xy and yy. gp is xy / yy clamped to [0, 1.200012], and
     * yy 0 gives 0. Example: xy 3 and yy 2 give 1.5, stored as 1.200012.
     */
    static void g729_adcb_gain(g729_encode_internal internal_state) {
        float[] y = internal_state.y;
        float[] x = internal_state.x;
        float[] v = internal_state.v;

        float xy, yy, es;
        g729_utils.g729_convolve_imp_response(y, v, 0, internal_state.h);
        xy = g729_common.g729_correl(x, 0, y, 0);
        internal_state.xy = xy;
        yy = g729_common.g729_norma(y, 0);

        internal_state.yy = yy;
        if (yy == 0) {
            es = 0;
        } else {
            es = xy / yy;
        }

        // limit the pitch gain to [0, 1.2]
        if (es < 0)
            es = 0;
        if (es > 1.200012F)
            es = 1.200012F;

        internal_state.gp = es;
    }

    /**
     * Returns 1 when the largest excitation_error entry in the zone range for t0 exceeds 60000,
     * else 0. A +1/3 fraction counts as the next lag.
     */
    static int g729_test_err(float[] excitation_error, int t0, int t0_frac) {
        int i, j;
        int flag, loc;
        float max, maxloc;

        if (t0_frac == 1) {
            t0++;
        }

        // Lags below 50 start at g729_tab_zone[0]. The upper end reads g729_tab_zone[t0 + 8].
        loc = t0 - 50;

        if (loc < 0) {
            loc = 0;
        }
        i = g729_tables.g729_tab_zone[loc];

        j = g729_tables.g729_tab_zone[t0 + 10 - 2];
        // Starting at -1, an empty range (j < i) returns 0.
        max = -1.0f;

        for (; j >= i; j--) {
            maxloc = excitation_error[j];
            if (maxloc > max) {
                max = maxloc;
            }
        }

        flag = 0;
        if (max > 60000.0f) {
            flag = 1;
        }

        return (flag);

    }

    /**
     * Pushes this sub-frame's maximum into excitation_error[0] and drops entry 3, so the array
     * needs at least 4 entries.
     */
    static void g729_update_exc_err(float[] excitation_error, /*
                                         * update exc_err[k]
                                         */
    float gain_pit, /* (i) The pitch gain. */
    int T0)
    /* (i) integer part of pitch delay */
    {
        int i, i_min, i_max;
        float max, L_temp2;

        max = -1;

        // Lags below 40 compound the gain twice from excitation_error[0]. Gain 1.2 and error 10
        // give 13, then 16.6.
        if (T0 < 40) {
            L_temp2 = gain_pit * excitation_error[0] + 1;
            if (L_temp2 > max) {
                max = L_temp2;
            }

            L_temp2 = gain_pit * L_temp2 + 1;

            if (L_temp2 > max) {
                max = L_temp2;
            }
        } else {
            // Otherwise the maximum runs over the zone entries for lags T0 - 40 through T0 - 1.
            i_min = g729_tables.g729_tab_zone[T0 - 40];
            i_max = g729_tables.g729_tab_zone[T0 - 1];

            for (i = i_min; i <= i_max; i++) {
                L_temp2 = gain_pit * excitation_error[i] + 1;
                if (L_temp2 > max) {
                    max = L_temp2;
                }
            }
        }
        /* Update Excitation error array */

        for (i = 3; i >= 1; i--) { /* update del exc_err[] */
            excitation_error[i] = excitation_error[i - 1];
        }
        excitation_error[0] = max;
    }

}
