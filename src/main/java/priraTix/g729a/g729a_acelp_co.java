/*
 * Picks a four-pulse fixed codebook excitation for one 40-sample subframe and encodes it.
 * g729a_fc_search reads the target x, the filtered past excitation y, the pitch gain gp and the
 * impulse response h from p. It builds pitch-sharpened correlations of the target with that
 * response and has g729a_cor_h fill a 616-float table of sign-adjusted impulse-response
 * correlations, which the search then indexes at fixed offsets. Several candidate pulse
 * combinations are tried, and the one with the largest squared-correlation to energy ratio is
 * kept; its signs go to p.S, its positions to p.C and the sharpened code vector to p.c.
 */
package priraTix.g729a;

/**
 * Algebraic codebook search for G.729a.
 */
final class g729a_acelp_co implements g729a_constants {
    /**
     * Pulses sit on tracks by position mod 5: tracks 0, 1 and 2 take positions 0,5..35, 1,6..36
     * and 2,7..37, and the last pulse takes positions ending in 3 or 8 (track 3) or in 4 or 9
     * (track 4). Each candidate is scored as (sum of cn at its pulses)^2 / alp, where alp adds
     * half-energy diagonal terms and cross terms from cor_h.
     */
    static void g729a_fc_search(g729a_encode_internal p,
                int T0, float pitch_sharp) {
        float[] code = p.c;
        float[] h = p.h;
        float[] xn = p.x;
        float[] y = p.y;
        // rr holds the time-reversed target; rr_tmp later caches eight per-position sums for an
        // inner search.
        float[] rr = new float[40];
        float[] dn = new float[40];
        float[] cn = new float[40];
        float[] h1 = new float[40];
        float[] dn_sign = new float[40];
        float gain_pit = p.gp;
        // 616 = 5*8 + 9*64, so the offsets below must match those g729a_cor_h uses to fill it.
        float[] cor_h = new float[616];
        float[] rr_tmp = new float[8];
        float best_ps = 0.0f;
        int imax = 0;
        int ix = 0;
        int iy = 0;
        int ip0 = 0, ip1 = 0, ip2 = 0, ip3 = 0;

        // track index of every position (position / 5)
        int track_order[] = {
            0, 0, 0, 0, 0,
            1, 1, 1, 1, 1,
            2, 2, 2, 2, 2,
            3, 3, 3, 3, 3,
            4, 4, 4, 4, 4,
            5, 5, 5, 5, 5,
            6, 6, 6, 6, 6,
            7, 7, 7, 7, 7
        };

        // cor_h layout: five diagonals of 8 values, then nine 8x8 cross-track tables
        int icor_hd = 0;
        // As the code uses them, hd..h4d are the diagonals of tracks 0..4, and hh, h1h1, h2h1,
        // h2h2, h3h1, h3h2, h3h3, h4h1, h4h2 are the cross tables for track pairs 0-1, 0-2, 0-3,
        // 0-4, 1-2, 1-3, 1-4, 2-3 and 2-4. Each is row-major with the lower track as the row.
        int icor_h1d = icor_hd + 8;
        int icor_h2d = icor_h1d + 8;
        int icor_h3d = icor_h2d + 8;
        int icor_h4d = icor_h3d + 8;
        int icor_hh = icor_h4d + 8;
        int icor_h1h1 = icor_hh + 64;
        int icor_h2h1 = icor_h1h1 + 64;
        int icor_h2h2 = icor_h2h1 + 64;
        int icor_h3h1 = icor_h2h2 + 64;
        int icor_h3h2 = icor_h3h1 + 64;
        int icor_h3h3 = icor_h3h2 + 64;
        int icor_h4h1 = icor_h3h3 + 64;
        int icor_h4h2 = icor_h4h1 + 64;

        // A new filter object, not one kept in p, serves the backward filtering below.
        g729a_sinthesis_filter hp = new g729a_sinthesis_filter();

        // Clamps the sharpening factor to a fixed range before it scales h1, cn and code.
        if (pitch_sharp < 0.2000122f) {
            pitch_sharp = 0.2000122f;
        }
        if (pitch_sharp > 0.7944946f) {
            pitch_sharp = 0.7944946f;
        }

        // Works on a copy so the sharpening does not change p.h.
        for (int i = 0; i < 40; i++) {
            h1[i] = h[i];
        }

        // The loop is recursive because h1[i - T0] may already be boosted. For example, T0 = 15
        // adds s*h[0] at 15 and s^2*h[0] at 30. It does nothing when T0 >= 40.
        for (int i = T0; i < 40; i++) {
            h1[i] += pitch_sharp * h1[i - T0];
        }

        // Removes the pitch contribution and stores the result reversed. Filtering the reversed
        // signal and reversing the output (the loop at 79) correlates it with the filter's impulse
        // response instead of convolving.
        for (int i = 0; i < 40; i++) {
            rr[40 - i - 1] = xn[i] - gain_pit * y[i];
        }

        g729a_common.g729a_IIR(dn, rr, p.a_gamma, hp);

        for (int i = 0; i < 40; i++) {
            cn[i] = dn[40 - i - 1];
        }

        // Adds one tap from T0 samples ahead. cn[i + T0] is read before it is updated, so unlike
        // h1 this sum is not recursive.
        for (int i = 0; i < 40 - T0; i++) {
            cn[i] += pitch_sharp * cn[i + T0];
        }

        // Splits cn into sign and magnitude; zero counts as positive.
        for (int i = 0; i < 40; i++) {
            dn_sign[i] = cn[i] < 0.0f ? -1 : 1;
            cn[i] = Math.abs(cn[i]);
        }

        // Passing h1 puts the sharpening into the energies. Folding in dn_sign lets the search add
        // magnitudes as if every pulse were positive.
        g729a_cor_h(cor_h, h1, dn_sign);

        // These hold the best ratio over all four candidate searches; -1 and 1 let the first
        // finished candidate replace them.
        float best_num = -1.0f;
        float best_den = 1.0f;

        // tables against the track of the last pulse (track 3, then track 4)
        int ptr_i0i3 = icor_h2h1;
        // These point into the tables pairing each track with the last pulse's track. They hold
        // track-3 tables now and switch to track-4 tables at the loop's end.
        int ptr_i1i3 = icor_h3h2;
        int ptr_i2i3 = icor_h4h1;
        int ptr_i3i3 = icor_h3d;

        // Two iterations: the last pulse is on track 3, then on track 4.
        for (int track3 = 3; track3 < 5; track3++) {
            // pulse pair on tracks 2 and 3/4, then the pulses on tracks 0 and 1
            float num = -1.0f;
            float den = 1.0f;
            int prev = -1;
            // Pass 0 takes the largest cn on track 2 and pass 1 the runner-up, since prev excludes
            // the first pick. !(a <= b) is a strict greater test, so on ties the earliest position
            // wins.
            for (int pass = 0; pass < 2; pass++) {
                float max = -1.0f;
                for (int j = 2; j < 40; j += 5) {
                    if (!(cn[j] <= max) && prev != j) {
                        max = cn[j];
                        imax = j;
                    }
                }
                prev = imax;
                int t = track_order[imax];
                int ptr1 = icor_h2d + t;
                float ps1 = cn[imax];
                float alp1 = cor_h[ptr1];
                // Selects row t of the 2-last table. ptr1 then moves one column per last-track
                // position while ptr2 walks that track's diagonal.
                ptr1 = ptr_i2i3 + t * 8;
                int ptr2 = ptr_i3i3;
                for (int j = track3; j < 40; j += 5) {
                    float ps = ps1 + cn[j];
                    float sq = ps * ps;
                    float alp = alp1 + cor_h[ptr1] + cor_h[ptr2];
                    ptr1++;
                    ptr2++;
                    // Compares sq/alp > num/den by cross-multiplying, with no division. With num
                    // -1 and den 1, the first candidate with positive alp always wins.
                    if (!(den * sq <= num * alp)) {
                        num = sq;
                        best_ps = ps;
                        den = alp;
                        ix = imax;
                        iy = j;
                    }
                }
            }

            // ix and iy now hold the best pair; alp2 keeps that pair's energy for the next stage.
            imax = ix;
            int jpos = iy;
            float ps2 = best_ps;
            float alp2 = den;
            num = -1.0f;
            den = 1.0f;

            // For each track-1 position, this sums its diagonal with its cross terms against the
            // fixed track-2 pulse and the last pulse, read as table columns stepped by 8. The 8x8
            // loop below then adds only one table entry per pair.
            int ptr1 = icor_h3h1 + track_order[imax];
            int ptr2 = ptr_i1i3 + track_order[jpos];
            int ptr3 = icor_h1d;
            int idx = 0;
            for (int j = 1; j < 40; j += 5) {
                rr_tmp[idx] = cor_h[ptr1] + cor_h[ptr2] + cor_h[ptr3];
                ptr1 += 8;
                ptr2 += 8;
                ptr3++;
                idx++;
            }

            ptr1 = icor_h1h1 + track_order[imax];
            ptr2 = ptr_i0i3 + track_order[jpos];
            ptr3 = icor_hd;
            int ptr4 = icor_hh;
            // Searches all track-0 by track-1 pairs. ptr4 walks the whole 0-1 table row-major, in
            // step with j0 and j1, over 64 entries.
            for (int j0 = 0; j0 < 40; j0 += 5) {
                float ps1 = ps2 + cn[j0];
                float alp1 = alp2 + cor_h[ptr1] + cor_h[ptr2] + cor_h[ptr3];
                ptr1 += 8;
                ptr2 += 8;
                ptr3++;
                int idx2 = 0;
                for (int j1 = 1; j1 < 40; j1 += 5) {
                    float ps = ps1 + cn[j1];
                    float sq = ps * ps;
                    float alp = alp1 + cor_h[ptr4] + rr_tmp[idx2];
                    ptr4++;
                    idx2++;
                    if (!(den * sq <= num * alp)) {
                        num = sq;
                        den = alp;
                        ix = j0;
                        iy = j1;
                    }
                }
            }

            // Keeps this candidate only if its ratio strictly beats the best so far, so earlier
            // candidates win ties.
            if (best_den * num > best_num * den) {
                best_num = num;
                best_den = den;
                ip2 = imax;
                ip3 = jpos;
                ip0 = ix;
                ip1 = iy;
            }

            // pulse pair on tracks 3/4 and 0, then the pulses on tracks 1 and 2
            num = -1.0f;
            den = 1.0f;
            prev = -1;
            // Runs the same two-pass top-two pick on the last track, pairing each pick with every
            // track-0 position. ptr1 steps down a column of the 0-last table.
            for (int pass = 0; pass < 2; pass++) {
                float max = -1.0f;
                for (int j = track3; j < 40; j += 5) {
                    if (!(cn[j] <= max) && prev != j) {
                        max = cn[j];
                        imax = j;
                    }
                }
                prev = imax;
                int t = track_order[imax];
                ptr1 = ptr_i3i3 + t;
                float ps1 = cn[imax];
                float alp1 = cor_h[ptr1];
                ptr1 = ptr_i0i3 + t;
                ptr2 = icor_hd;
                for (jpos = 0; jpos < 40; jpos += 5) {
                    float ps = ps1 + cn[jpos];
                    float sq = ps * ps;
                    float alp = alp1 + cor_h[ptr1] + cor_h[ptr2];
                    ptr1 += 8;
                    ptr2++;
                    if (!(den * sq <= num * alp)) {
                        num = sq;
                        best_ps = ps;
                        den = alp;
                        ix = imax;
                        iy = jpos;
                    }
                }
            }

            imax = ix;
            jpos = iy;
            ps2 = best_ps;
            alp2 = den;
            num = -1.0f;
            den = 1.0f;

            // Precomputes for track-2 positions: a column of the 2-last table, the row of the 0-2
            // table chosen by the track-0 pulse, and the track-2 diagonal.
            ptr1 = ptr_i2i3 + track_order[imax];
            ptr2 = icor_h1h1 + track_order[jpos] * 8;
            ptr3 = icor_h2d;
            idx = 0;
            for (int j = 2; j < 40; j += 5) {
                rr_tmp[idx] = cor_h[ptr1] + cor_h[ptr2] + cor_h[ptr3];
                ptr1 += 8;
                ptr2++;
                ptr3++;
                idx++;
            }

            ptr1 = ptr_i1i3 + track_order[imax];
            ptr2 = icor_hh + track_order[jpos] * 8;
            ptr3 = icor_h1d;
            ptr4 = icor_h3h1;
            // Searches all track-1 by track-2 pairs, with ptr4 walking the 1-2 table row-major.
            for (int j1 = 1; j1 < 40; j1 += 5) {
                float ps1 = ps2 + cn[j1];
                float alp1 = alp2 + cor_h[ptr1] + cor_h[ptr2] + cor_h[ptr3];
                ptr1 += 8;
                ptr2++;
                ptr3++;
                int idx2 = 0;
                for (int j2 = 2; j2 < 40; j2 += 5) {
                    float ps = ps1 + cn[j2];
                    float sq = ps * ps;
                    float alp = alp1 + cor_h[ptr4] + rr_tmp[idx2];
                    ptr4++;
                    idx2++;
                    if (!(den * sq <= num * alp)) {
                        num = sq;
                        den = alp;
                        ix = j1;
                        iy = j2;
                    }
                }
            }

            if (best_den * num > best_num * den) {
                best_num = num;
                best_den = den;
                ip3 = imax;
                ip0 = jpos;
                ip1 = ix;
                ip2 = iy;
            }

            // Switches to the track-4 tables. The values set in the second iteration are not read
            // afterwards.
            ptr_i0i3 = icor_h2h2;
            ptr_i1i3 = icor_h3h3;
            ptr_i2i3 = icor_h4h2;
            ptr_i3i3 = icor_h4d;
        }

        // A bit is 1 for a positive or zero pulse. For example, signs +,-,+,+ give S = 1 + 0 + 4 +
        // 8 = 13.
        int sign0 = dn_sign[ip0] < 0.0f ? 0 : 1;
        int sign1 = dn_sign[ip1] < 0.0f ? 0 : 1;
        int sign2 = dn_sign[ip2] < 0.0f ? 0 : 1;
        int sign3 = dn_sign[ip3] < 0.0f ? 0 : 1;

        p.S = (short) (sign0 + 2 * sign1 + 4 * sign2 + 8 * sign3);

        int codvec3 = track_order[ip3];
        // low bit tells whether the last pulse sits on track 4
        int idx = ip3 - codvec3 * 5 == 3 ? 0 : 1;

        // Packs 3 bits each for the track indices of ip0, ip1 and ip2, then 4 bits for twice ip3's
        // index plus 1 if it is on track 4. Example: ip0 = 10, ip1 = 16, ip2 = 2, ip3 = 39 give 2
        // + 24 + 0 + 512*15 = 7706.
        p.C = (short) (track_order[ip0] + 8 * track_order[ip1] + 64 * track_order[ip2]
                + 512 * (2 * codvec3 + idx));

        // Each pulse is on its own track, so the four positions never collide.
        g729a_utils.g729a_set_0(code, 0, 40);
        code[ip0] = dn_sign[ip0];
        code[ip1] = dn_sign[ip1];
        code[ip2] = dn_sign[ip2];
        code[ip3] = dn_sign[ip3];

        // Applies the same recursive sharpening as h1, so the vector matches the response the
        // search scored.
        for (int i = T0; i < 40; i++) {
            code[i] += pitch_sharp * code[i - T0];
        }
    }

    /**
     * Diagonals are half the energy of h over the samples left after a position. For example,
     * position 39 gets 0.5*h[0]^2 and position 35 gets 0.5*(h[0]^2+..+h[4]^2). Cross terms are
     * lagged products of h summed the same backward way, then multiplied by the signs of both
     * positions.
     */
    static void g729a_cor_h(float[] cor_h, float[] h, float[] sign) {

        int icor_hd = 0;
        int icor_h1d = icor_hd + 8;
        int icor_h2d = icor_h1d + 8;
        int icor_h3d = icor_h2d + 8;
        int icor_h4d = icor_h3d + 8;
        int icor_hh = icor_h4d + 8;
        int icor_h1h1 = icor_hh + 64;
        int icor_h2h1 = icor_h1h1 + 64;
        int icor_h2h2 = icor_h2h1 + 64;
        int icor_h3h1 = icor_h2h2 + 64;
        int icor_h3h2 = icor_h3h1 + 64;
        int icor_h3h3 = icor_h3h2 + 64;
        int icor_h4h1 = icor_h3h3 + 64;
        int icor_h4h2 = icor_h4h1 + 64;

        float energy = 0.0f;
        int ptr_h = 0;

        // diagonal terms, filled from the last position backwards
        for (int i = 7; i >= 0; i--) {
            // Each step adds one squared sample and writes one diagonal entry, going from position
            // 39 down to 0.
            energy += h[ptr_h] * h[ptr_h];
            cor_h[icor_h4d + i] = 0.5f * energy;
            energy += h[ptr_h + 1] * h[ptr_h + 1];
            cor_h[icor_h3d + i] = 0.5f * energy;
            energy += h[ptr_h + 2] * h[ptr_h + 2];
            cor_h[icor_h2d + i] = 0.5f * energy;
            energy += h[ptr_h + 3] * h[ptr_h + 3];
            cor_h[icor_h1d + i] = 0.5f * energy;
            energy += h[ptr_h + 4] * h[ptr_h + 4];
            cor_h[icor_hd + i] = 0.5f * energy;
            ptr_h += 5;
        }

        // ptr_h_shift is the lag base, advanced by 5 per outer pass.
        int ptr_h_shift = 1;

        // cross terms are written from the end of each table backwards
        icor_hh += 63;
        icor_h1h1 += 63;
        icor_h2h1 += 63;
        icor_h2h2 += 63;
        icor_h3h1 += 63;
        icor_h3h2 += 63;
        icor_h3h3 += 63;
        icor_h4h1 += 63;
        icor_h4h2 += 63;

        // Pass i fills, in every table, the diagonal where column minus row equals i. It starts at
        // index 63 - 8i and moves up-left by 9 per step. Through off2, it also fills the diagonal
        // where row minus column equals i + 1, starting at row 7, column 6 - i. Pass 7 writes only
        // the top-right entry.
        for (int i = 0; i < 8; i++) {
            float cor0 = 0.0f;
            float cor1 = 0.0f;
            float cor2 = 0.0f;
            float cor3 = 0.0f;
            ptr_h = 0;
            int off = 0;
            int off2 = i * 7 - 1;
            float q0 = h[ptr_h_shift + ptr_h];
            float q1 = h[ptr_h_shift + ptr_h + 1];
            float q2 = h[ptr_h_shift + ptr_h + 2];

            // cor0..cor3 are running sums for four lags. Each step reads five more samples of h
            // and writes entries one position earlier on each track, so every value sums the
            // products over the samples left.
            for (int k = i + 1; k < 8; k++) {
                float p0 = h[ptr_h];
                float p1 = h[ptr_h + 1];
                float p2 = h[ptr_h + 2];
                float p3 = h[ptr_h + 3];
                float p4 = h[ptr_h + 4];
                float q3 = h[ptr_h_shift + ptr_h + 3];
                float q4 = h[ptr_h_shift + ptr_h + 4];
                float q5 = h[ptr_h_shift + ptr_h + 5];
                float q6 = h[ptr_h_shift + ptr_h + 6];
                float q7 = h[ptr_h_shift + ptr_h + 7];

                cor0 += p0 * q0;
                cor1 += p0 * q1;
                cor_h[icor_h4h2 + off] = cor1;
                cor2 += p0 * q2;
                cor_h[icor_h3h3 + off] = cor2;
                cor3 += p0 * q3;
                cor_h[icor_h2h2 + off] = cor3;
                cor0 += p1 * q1;
                cor_h[icor_h4h1 + off] = cor0;
                cor1 += p1 * q2;
                cor_h[icor_h3h2 + off] = cor1;
                cor2 += p1 * q3;
                cor_h[icor_h2h1 + off] = cor2;
                cor3 += p1 * q4;
                cor0 += p2 * q2;
                cor_h[icor_h3h1 + off] = cor0;
                cor1 += p2 * q3;
                cor_h[icor_h1h1 + off] = cor1;
                cor2 += p2 * q4;
                cor_h[icor_h4h2 + off + off2] = cor2;
                cor3 += p2 * q5;
                cor_h[icor_h4h1 + off + off2] = cor3;
                cor0 += p3 * q3;
                cor_h[icor_hh + off] = cor0;
                cor1 += p3 * q4;
                cor_h[icor_h3h3 + off + off2] = cor1;
                cor2 += p3 * q5;
                cor_h[icor_h3h2 + off + off2] = cor2;
                cor3 += p3 * q6;
                cor_h[icor_h3h1 + off + off2] = cor3;
                cor0 += p4 * q4;
                cor_h[icor_h2h2 + off + off2] = cor0;
                cor1 += p4 * q5;
                cor_h[icor_h2h1 + off + off2] = cor1;
                cor2 += p4 * q6;
                cor_h[icor_h1h1 + off + off2] = cor2;
                cor3 += p4 * q7;
                cor_h[icor_hh + off + off2] = cor3;

                // Slides the reused q samples forward by 5 for the next step.
                q0 = q5;
                q1 = q6;
                q2 = q7;
                off -= 9;
                ptr_h += 5;
            }

            // The tail finishes the column-minus-row diagonal with its last, top-left entry; the
            // other diagonal is already complete.
            float p0 = h[ptr_h];
            float p1 = h[ptr_h + 1];
            float p2 = h[ptr_h + 2];
            float p3 = h[ptr_h + 3];
            float q3 = h[ptr_h_shift + ptr_h + 3];

            cor0 += p0 * q0;
            cor1 += p0 * q1;
            cor_h[icor_h4h2 + off] = cor1;
            cor2 += p0 * q2;
            cor_h[icor_h3h3 + off] = cor2;
            cor3 += p0 * q3;
            cor_h[icor_h2h2 + off] = cor3;
            cor0 += p1 * q1;
            cor_h[icor_h4h1 + off] = cor0;
            cor1 += p1 * q2;
            cor_h[icor_h3h2 + off] = cor1;
            cor2 += p1 * q3;
            cor_h[icor_h2h1 + off] = cor2;
            cor0 += p2 * q2;
            cor_h[icor_h3h1 + off] = cor0;
            cor1 += p2 * q3;
            cor_h[icor_h1h1 + off] = cor1;
            cor0 += p3 * q3;
            cor_h[icor_hh + off] = cor0;

            // The next pass raises the lag by 5 and moves each table's base up one row.
            ptr_h_shift += 5;
            icor_hh -= 8;
            icor_h1h1 -= 8;
            icor_h2h1 -= 8;
            icor_h2h2 -= 8;
            icor_h3h1 -= 8;
            icor_h3h2 -= 8;
            icor_h3h3 -= 8;
            icor_h4h1 -= 8;
            icor_h4h2 -= 8;
        }

        // Resets the bases to the table starts for the row-major sign pass.
        icor_hh = icor_h4d + 8;
        icor_h1h1 = icor_hh + 64;
        icor_h2h1 = icor_h1h1 + 64;
        icor_h2h2 = icor_h2h1 + 64;
        icor_h3h1 = icor_h2h2 + 64;
        icor_h3h2 = icor_h3h1 + 64;
        icor_h3h3 = icor_h3h2 + 64;
        icor_h4h1 = icor_h3h3 + 64;
        icor_h4h2 = icor_h4h1 + 64;

        // apply the pulse signs to the cross-track tables
        for (int j = 0; j < 40; j += 5) {
            float a00 = sign[j];
            float a01 = sign[j + 1];
            float a02 = sign[j + 2];

            for (int k = 0; k < 40; k += 5) {
                float aa1 = sign[k + 1];
                float ab1 = sign[k + 2];
                float ac1 = sign[k + 3];
                float ad1 = sign[k + 4];

                cor_h[icor_hh] *= a00 * aa1;
                icor_hh++;
                cor_h[icor_h1h1] *= a00 * ab1;
                icor_h1h1++;
                cor_h[icor_h2h1] *= a00 * ac1;
                icor_h2h1++;
                cor_h[icor_h2h2] *= a00 * ad1;
                icor_h2h2++;
                cor_h[icor_h3h1] *= a01 * ab1;
                icor_h3h1++;
                cor_h[icor_h3h2] *= a01 * ac1;
                icor_h3h2++;
                cor_h[icor_h3h3] *= a01 * ad1;
                icor_h3h3++;
                cor_h[icor_h4h1] *= a02 * ac1;
                icor_h4h1++;
                cor_h[icor_h4h2] *= a02 * ad1;
                icor_h4h2++;
            }
        }
    }
}
