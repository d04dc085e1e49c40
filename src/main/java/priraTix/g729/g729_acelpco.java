/*
 * Picks four signed unit pulses for a 40-sample vector, one per interleaved track, so that the
 * squared sum of correlation magnitudes divided by the energy of their filtered sum is as large as
 * a bounded search finds. g729_fc_search sharpens the response in enc.h by the pitch lag and
 * splits dn into magnitudes and signs. It has g729_cor_h fill a 616-float table in an offset
 * layout both methods must share, then runs nested track loops over that table. The number of
 * searched triples is capped by a budget whose unspent part is returned through nb_perm[0].
 * Results go to enc.S, enc.C and enc.c.
 */
package priraTix.g729;

final class g729_acelpco implements g729_constants
{
   /*
    **********************************************************
    * Find the best CB excitation. The CB positions are search *
    * by maximising the square of the correlation and         *
    * normalising it by energy.                               *
    **********************************************************
    */

   static void g729_fc_search(g729_encode_internal enc, int T0, float pitch_sharp, int[] nb_perm) {
      // enc.c is overwritten at the end of the search; enc.h, enc.x, enc.y and enc.gp are only
      // read.
      float[] c_fc = enc.c;
      float[] h_ = enc.h;
      float[] x_ = enc.x;
      float[] y_ = enc.y;
      float[] xn2 = new float[40];
      float[] dn = new float[40];
      float[] HM_si = new float[40];
      float[] c_fc_s = new float[40];
      float gain_pit = enc.gp;

      // correlation matrix: 5 diagonals of 8, then 9 cross blocks of 64
      float[] ENL = new float[616];
      // EN0 to EN4 each hold 8 entries, one per position of a track; track 3 is positions 3, 8, …
      // and track 4 is positions 4, 9, …. EN5 to EN13 are 8x8 row-major blocks whose row is the
      // lower track's position index, and the last one ends at 552 + 64 = 616.
      int EN0=0,EN1=8,EN2=16,EN3=24,EN4=32,EN5=40,EN6=104,EN7=168,EN8=232,EN9=296,EN10=360,EN11=424,EN12=488,EN13=552;

      int i;
      int k;

      // set saturation
      if (pitch_sharp < 0.2000122f) pitch_sharp = 0.2000122f;
      if (pitch_sharp > 0.7944946f) pitch_sharp = 0.7944946f;

      for (int k1 = 0; k1 < 40; k1++) {
         HM_si[k1] = h_[k1];
      }

      // impulse response is modified by the periodic factor
      for (k = T0; k < 40; k++)
         HM_si[k] += pitch_sharp * HM_si[k - T0];

      // remove the adaptive codebook contribution from the target, into xn2 (enc.x stays)
      for (int k1 = 0; k1 < 40; k1++)
         xn2[k1] = x_[k1] - gain_pit * y_[k1];

      g729_utils.g729_corr_imp_response(dn, xn2, HM_si);
      for (k = 0; k < 40; k++) {
         // A zero correlation counts as positive. The magnitudes left in dn let the search
         // simply add pulse contributions.
         c_fc_s[k] = (dn[k] < 0f) ? -1.0f : 1.0f;
         dn[k] = Math.abs(dn[k]);
      }

      // After this call the diagonal blocks hold halved energies and the cross blocks hold
      // correlations already multiplied by both pulse signs, so the search only adds table
      // entries.
      g729_cor_h(ENL, HM_si, c_fc_s);

      final int ILAP = 5;

      float max_pos1 = dn[0];
      float max_pos2 = dn[1];
      float max_pos3 = dn[2];
      // Only tracks 0 to 2 are scanned here, 24 magnitudes in all, with one running maximum per
      // track.
      float tot = dn[0] + dn[1] + dn[2];

      for (i = 5; i <= 35; i += ILAP) {
         float temp = dn[i];
         tot += temp;
         if (temp > max_pos1) max_pos1 = temp;
         temp = dn[i + 1];
         tot += temp;
         if (temp > max_pos2) max_pos2 = temp;
         temp = dn[i + 2];
         tot += temp;
         if (!(temp <= max_pos3)) max_pos3 = temp;
      }

      // Dividing the 24-value sum by 8 gives the mean of a one-pulse-per-track triple sum; with
      // that mean at 3.0 and maxima summing to 8.0, thr1 = 3.0 + 0.4 * 5.0 = 5.0.
      tot /= 8.0f;
      // threshold for entering the last two tracks
      float thr1 = tot + 0.4f * (max_pos1 + max_pos2 + max_pos3 - tot);

      int ip0 = 0;
      int ip1 = 1;
      int ip2 = 2;
      int ip3 = 3;
      // search limit
      int count = 75 + nb_perm[0];
      // psk = -1 with alpk = 1 lets the first tested combination with positive energy win the
      // comparison.
      float psk = -1.0f;
      float alpk = 1.0f;

      // These indices walk the table without multiplication: diagonal pointers step once per
      // position, and block pointers step one column per inner position and one row (8) per outer
      // position, rewinding where a loop restarts.
      int p_i0 = EN0;
      int p_i0i1 = EN5;
      int p_i0i2 = EN6;
      int p_i0i3 = EN7;
      int p_i0i4 = EN8;
      search: for (int i0 = 0; i0 < 40; i0 += ILAP) {
         float ps0 = dn[i0];
         int p_i1 = EN1;
         int p_i1i2 = EN9;
         int p_i1i3 = EN10;
         int p_i1i4 = EN11;
         for (int i1 = 1; i1 < 40; i1 += ILAP) {
            float ps1 = dn[i1] + ps0;
            int p_i2 = EN2;
            int p_i2i3 = EN12;
            int p_i2i4 = EN13;
            for (int i2 = 2; i2 < 40; i2 += ILAP) {
               float ps2 = dn[i2] + ps1;
               if (ps2 > thr1) {
                  // Energy of the first three pulses, shared by all 16 fourth-pulse candidates
                  // tried below.
                  float alp2 = ENL[p_i0] + ENL[p_i0i1] + ENL[p_i0i2] + ENL[p_i1]
                        + ENL[p_i1i2] + ENL[p_i2];
                  int p_i3 = EN3;
                  int p_i4 = EN4;
                  // Each pass tests two fourth-pulse positions, i3 (EN3 sub-track) and i3 + 1 (EN4
                  // sub-track), so track 3 covers 16 positions.
                  for (int i3 = 3; i3 < 40; i3 += ILAP) {
                     float ps = ps2 + dn[i3];
                     float sq = ps * ps;
                     float alp = alp2 + ENL[p_i0i3] + ENL[p_i1i3] + ENL[p_i2i3] + ENL[p_i3];
                     // Compares sq/alp with psk/alpk by cross-multiplying, avoiding a division per
                     // candidate.
                     if (alpk * sq > psk * alp) {
                        psk = sq;
                        alpk = alp;
                        ip0 = i0;
                        ip1 = i1;
                        ip2 = i2;
                        ip3 = i3;
                     }
                     ps = ps2 + dn[i3 + 1];
                     sq = ps * ps;
                     alp = alp2 + ENL[p_i0i4] + ENL[p_i1i4] + ENL[p_i2i4] + ENL[p_i4];
                     if (alpk * sq > psk * alp) {
                        psk = sq;
                        alpk = alp;
                        ip0 = i0;
                        ip1 = i1;
                        ip2 = i2;
                        ip3 = i3 + 1;
                     }
                     p_i0i3++;
                     p_i1i3++;
                     p_i2i3++;
                     p_i3++;
                     p_i0i4++;
                     p_i1i4++;
                     p_i2i4++;
                     p_i4++;
                  }
                  // Rewinds the eight column steps of the i3 loop so the per-i2 and per-i1 row
                  // steps below land on the right rows.
                  p_i0i3 -= 8;
                  p_i1i3 -= 8;
                  p_i2i3 -= 8;
                  p_i0i4 -= 8;
                  p_i1i4 -= 8;
                  p_i2i4 -= 8;
                  // Only triples above thr1 use up the budget; when it runs out the whole search ends.
                  if (--count <= 0) break search;
               }
               p_i0i2++;
               p_i1i2++;
               p_i2++;
               p_i2i3 += 8;
               p_i2i4 += 8;
            }
            p_i0i1++;
            // Returns p_i0i2 to column 0 of the same row; the row itself only advances per i0.
            p_i0i2 -= 8;
            p_i1++;
            p_i1i3 += 8;
            p_i1i4 += 8;
         }
         p_i0++;
         p_i0i2 += 8;
         p_i0i3 += 8;
         p_i0i4 += 8;
      }

      // Unspent budget is handed back to the caller, who can pass it in again to enlarge the next
      // search; after a break it is 0.
      nb_perm[0] = count;

      // Bit k of enc.S is set when pulse k is positive; a zero correlation counts as positive.
      int s0 = (c_fc_s[ip0] < 0f) ? 0 : 1;
      int s1 = (c_fc_s[ip1] < 0f) ? 0 : 1;
      int s2 = (c_fc_s[ip2] < 0f) ? 0 : 1;
      int s3 = (c_fc_s[ip3] < 0f) ? 0 : 1;
      enc.S = (short) (s0 + 2 * s1 + 4 * s2 + 8 * s3);

      i = ip3 / ILAP;
      // j tells which sub-track of track 3 holds ip3; for ip0 = 10, ip1 = 21, ip2 = 2, ip3 = 39: i
      // = 7, j = 1, C = 2 + 8*4 + 0 + 512*15 = 7714.
      int j = (ip3 - i * ILAP == 3) ? 0 : 1;
      enc.C = (short) (ip0 / ILAP + 8 * (ip1 / ILAP) + 64 * (ip2 / ILAP) + 512 * (2 * i + j));

      // fill the c_fc[]
      g729_utils.g729_set_0(c_fc, 0, 40);
      c_fc[ip0] = c_fc_s[ip0];
      c_fc[ip1] = c_fc_s[ip1];
      c_fc[ip2] = c_fc_s[ip2];
      c_fc[ip3] = c_fc_s[ip3];

      // Applies the same in-place pitch sharpening as HM_si, so the returned vector matches the
      // response the search scored.
      for (k = T0; k < 40; k++) {
         c_fc[k] += pitch_sharp * c_fc[k - T0];
      }
   }

   // Compute the correlations of h[] needed for the codebook search, with signs applied
   static void g729_cor_h(float[] rr, float[] h, float[] sign) {
      // These offsets must equal those in g729_fc_search, which reads the table by them.
      int EN0=0,EN1=8,EN2=16,EN3=24,EN4=32,EN5=40,EN6=104,EN7=168,EN8=232,EN9=296,EN10=360,EN11=424,EN12=488,EN13=552;
      int p_i0i1 = EN5;
      int p_i0i2 = EN6;
      int p_i0i3 = EN7;
      int p_i0i4 = EN8;
      int p_i1i2 = EN9;
      int p_i1i3 = EN10;
      int p_i1i4 = EN11;
      int p_i2i3 = EN12;
      int p_i2i4 = EN13;

      // diagonal elements
      float sum0 = 0.0f;
      int ptr = 0;
      for (int idx = 7; idx >= 0; idx--) {
         sum0 += h[ptr] * h[ptr];
         rr[EN4 + idx] = 0.5f * sum0;
         sum0 += h[ptr + 1] * h[ptr + 1];
         rr[EN3 + idx] = 0.5f * sum0;
         sum0 += h[ptr + 2] * h[ptr + 2];
         rr[EN2 + idx] = 0.5f * sum0;
         sum0 += h[ptr + 3] * h[ptr + 3];
         rr[EN1 + idx] = 0.5f * sum0;
         sum0 += h[ptr + 4] * h[ptr + 4];
         rr[EN0 + idx] = 0.5f * sum0;
         ptr += 5;
      }

      // cross elements, filled from the end of each block
      int dec = 1;
      // Each block is filled from its last entry (row 7, column 7), where positions are closest to
      // 39 and the overlap is shortest, so each new term extends running sums. For l = 0 the first
      // writes are h[0]*h[2] for 37/39 in i2i4 and h[0]*h[1] + h[1]*h[2] for 37/38 in i2i3.
      p_i0i1 += 63;
      p_i0i2 += 63;
      p_i0i3 += 63;
      p_i0i4 += 63;
      p_i1i2 += 63;
      p_i1i3 += 63;
      p_i1i4 += 63;
      p_i2i3 += 63;
      p_i2i4 += 63;
      for (int l = 0; l < 8; l++) {
         sum0 = 0.0f;
         float sum1 = 0.0f;
         float sum2 = 0.0f;
         float sum3 = 0.0f;
         ptr = 0;
         int off = 0;
         // off2 moves from the entry being written to its mirror, the same shift but with the
         // lower track further along, at row 7 - k, column 6 - l - k.
         int off2 = l * 7 - 1;
         float hd0 = h[ptr + dec];
         float hd1 = h[ptr + 1 + dec];
         float hd2 = h[ptr + 2 + dec];
         for (int idx = l + 1; idx < 8; idx++) {
            float h0 = h[ptr];
            float h1 = h[ptr + 1];
            float h2 = h[ptr + 2];
            float h3 = h[ptr + 3];
            float h4 = h[ptr + 4];
            float hd3 = h[ptr + 3 + dec];
            float hd4 = h[ptr + 4 + dec];
            float hd5 = h[ptr + 5 + dec];
            float hd6 = h[ptr + 6 + dec];
            float hd7 = h[ptr + 7 + dec];
            sum0 += h0 * hd0;
            sum1 += h0 * hd1;
            rr[p_i2i4 + off] = sum1;
            sum2 += h0 * hd2;
            rr[p_i1i4 + off] = sum2;
            sum3 += h0 * hd3;
            rr[p_i0i4 + off] = sum3;
            sum0 += h1 * hd1;
            rr[p_i2i3 + off] = sum0;
            sum1 += h1 * hd2;
            rr[p_i1i3 + off] = sum1;
            sum2 += h1 * hd3;
            rr[p_i0i3 + off] = sum2;
            sum3 += h1 * hd4;
            sum0 += h2 * hd2;
            rr[p_i1i2 + off] = sum0;
            sum1 += h2 * hd3;
            rr[p_i0i2 + off] = sum1;
            sum2 += h2 * hd4;
            rr[p_i2i4 + off + off2] = sum2;
            sum3 += h2 * hd5;
            rr[p_i2i3 + off + off2] = sum3;
            sum0 += h3 * hd3;
            rr[p_i0i1 + off] = sum0;
            sum1 += h3 * hd4;
            rr[p_i1i4 + off + off2] = sum1;
            sum2 += h3 * hd5;
            rr[p_i1i3 + off + off2] = sum2;
            sum3 += h3 * hd6;
            rr[p_i1i2 + off + off2] = sum3;
            sum0 += h4 * hd4;
            rr[p_i0i4 + off + off2] = sum0;
            sum1 += h4 * hd5;
            rr[p_i0i3 + off + off2] = sum1;
            sum2 += h4 * hd6;
            rr[p_i0i2 + off + off2] = sum2;
            sum3 += h4 * hd7;
            rr[p_i0i1 + off + off2] = sum3;
            hd0 = hd5;
            hd1 = hd6;
            hd2 = hd7;
            // Steps back one row and one column, along the same diagonal toward the block's first
            // entry.
            off -= 9;
            ptr += 5;
         }
         // The last step toward row 0 has fewer terms inside the 40 samples, so it writes only the
         // entries not mirrored.
         float h0 = h[ptr];
         float h1 = h[ptr + 1];
         float h2 = h[ptr + 2];
         float h3 = h[ptr + 3];
         float hd3 = h[ptr + 3 + dec];
         sum0 += h0 * hd0;
         sum1 += h0 * hd1;
         rr[p_i2i4 + off] = sum1;
         sum2 += h0 * hd2;
         rr[p_i1i4 + off] = sum2;
         sum3 += h0 * hd3;
         rr[p_i0i4 + off] = sum3;
         sum0 += h1 * hd1;
         rr[p_i2i3 + off] = sum0;
         sum1 += h1 * hd2;
         rr[p_i1i3 + off] = sum1;
         sum2 += h1 * hd3;
         rr[p_i0i3 + off] = sum2;
         sum0 += h2 * hd2;
         rr[p_i1i2 + off] = sum0;
         sum1 += h2 * hd3;
         rr[p_i0i2 + off] = sum1;
         sum0 += h3 * hd3;
         rr[p_i0i1 + off] = sum0;
         // Each round widens the shift by one position step of 5 samples and starts one row higher
         // in every block.
         dec += 5;
         p_i0i1 -= 8;
         p_i0i2 -= 8;
         p_i0i3 -= 8;
         p_i0i4 -= 8;
         p_i1i2 -= 8;
         p_i1i3 -= 8;
         p_i1i4 -= 8;
         p_i2i3 -= 8;
         p_i2i4 -= 8;
      }

      // apply the signs to the cross elements
      p_i0i1 = EN5;
      p_i0i2 = EN6;
      p_i0i3 = EN7;
      p_i0i4 = EN8;
      p_i1i2 = EN9;
      p_i1i3 = EN10;
      p_i1i4 = EN11;
      p_i2i3 = EN12;
      p_i2i4 = EN13;
      // Multiplies each cross entry by the signs of its two positions, matching the row-major
      // order of the blocks; the diagonal is left alone since a sign squared is 1.
      for (int i = 0; i < 40; i += 5) {
         float s0 = sign[i];
         float s1 = sign[i + 1];
         float s2 = sign[i + 2];
         for (int j = 0; j < 40; j += 5) {
            float t1 = sign[j + 1];
            float t2 = sign[j + 2];
            float t3 = sign[j + 3];
            float t4 = sign[j + 4];
            rr[p_i0i1++] *= s0 * t1;
            rr[p_i0i2++] *= s0 * t2;
            rr[p_i0i3++] *= s0 * t3;
            rr[p_i0i4++] *= s0 * t4;
            rr[p_i1i2++] *= s1 * t2;
            rr[p_i1i3++] *= s1 * t3;
            rr[p_i1i4++] *= s1 * t4;
            rr[p_i2i3++] *= s2 * t3;
            rr[p_i2i4++] *= s2 * t4;
         }
      }
   }
}
