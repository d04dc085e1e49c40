package priraTix.g729;

/**
 * Post filter of one 40-sample decoded subframe. It runs in this order: residual, long-term
 * (pitch) postfilter, short-term postfilter, tilt compensation, then adaptive gain control.
 */
final class g729_pst implements g729_constants {

  /*--------------------------------------------------------------------------*
   *                                                                          *
   *  POST FILTER                                                             *
   *  ----------------------                                                  *
   *                                                                          *
   *--------------------------------------------------------------------------*/
  static void 
  g729_pst(g729_decode_speech speech, g729_decode_internal internal,
           g729_decode_filters filters, float[] a, int pitch) {
    g729_sinthesis_filter residual_sf = filters.residual;
    g729_sinthesis_filter shortterm_sf = filters.shortterm;
    g729_tilt_filter tilt_f = filters.tilt;

    float[] s = internal.s;
    float[] sf = internal.sf;
    float[] residual = speech.residual;
    float ff;
    float past_g = speech.past_g;

    // fz and fp are the numerator and denominator of the short-term postfilter. fz[k] = 0.55^k *
    // a[k-1] and fp[k-1] = 0.7^k * a[k-1]; for example 0.55^2 = 0.3025 and 0.7^3 = 0.343.
    float[] fz = new float[40]; /* fz coef */
    float[] fp = new float[11]; /* fp coef */
    float[] sf2 = new float[40]; /* long-term postfiltered residual */
    float[] ht = new float[40]; /* impulse response */
    g729_sinthesis_filter ir_sf=new g729_sinthesis_filter();

    /* fz coef */
    fz[0] = 1.0f;
    fz[1] = 0.55f * a[0];
    fz[2] = 0.3025f * a[1];
    fz[3] = 0.166375f * a[2];
    fz[4] = 0.09150626f * a[3];
    fz[5] = 0.05032844f * a[4];
    fz[6] = 0.02768064f * a[5];
    fz[7] = 0.01522435f * a[6];
    fz[8] = 0.008373395f * a[7];
    fz[9] = 0.004605367f * a[8];
    fz[10] =0.00253295f *  a[9];
    /* fp coef */
    fp[0] = 0.7f * a[0];
    fp[1] = 0.49f * a[1];
    fp[2] = 0.343f * a[2];
    fp[3] = 0.2401f * a[3];
    fp[4] = 0.16807f * a[4];
    fp[5] = 0.117649f * a[5];
    fp[6] = 0.08235429f * a[6];
    fp[7] = 0.057648f * a[7];
    fp[8] = 0.040354f * a[8];
    fp[9] = 0.0282475f * a[9];

    // The residual of the current subframe goes at index 154. The 154 samples before it are
    // history that g729_pst_ltp reads at negative lags from that offset.
    g729_common.g729_FIR(residual, 154, s, fz, 1, residual_sf, 1);

    /*--------------------------------------------------------------------------*
     * Long-term postfilter (harmonic postfilter)                               *
     *--------------------------------------------------------------------------*/
    {
      // The one-element array lets g729_pst_ltp update the periodic flag in place. It only ORs in
      // bit 0, so the flag is never cleared here.
      int periodic[]= new int[1];
      periodic[0] = speech.periodic;
      g729_pst_ltp(pitch, residual, 154, sf2, periodic);
      speech.periodic = periodic[0];
    }

    /*------------------------------------------------------*
     * calculating the impulse response of the short-term   *
     * postfilter (zero-padded fz filtered by fp)           *
     *------------------------------------------------------*/

    g729_utils.g729_set_0(fz, 11, 29);
    // fz[0..10] has already been used by the FIR above, so it can now be zero-padded to 40
    // samples. With a fresh, zeroed delay line, filtering it by fp gives the truncated impulse
    // response ht.
    g729_utils.g729_set_0(ir_sf.delay, 0, 10);
    g729_common.g729_IIR(ht,0,fz,0,fp,ir_sf, 0);  /* impulse response */

    /* gain normalization from the impulse response */
    ff = 0.0f;
    // The scale factor is 1 over the absolute sum of the first 20 impulse-response samples.
    for (int _i = 0; _i < 20 ; ++_i) {
      ff +=Math.abs(ht[_i]);
    }
    ff = 1.0f / ff;
    for (int _i = 0; _i < 40 ; ++_i) {
      sf2[_i] = sf2[_i] * ff;
    }

    /*------------------------------------------------ *
     * Compute the filtered signal sf = sf2/A(z/gamma2)*
     *--------------------------------------------------*/
    g729_common.g729_IIR(sf,0,sf2,0,fp,shortterm_sf, 1 );


    /* tilt compensation factor */
    float tilt, alpha, ro;
    {
      float a0, a1;

      a0 = 0.0f;
      for (int _i = 0; _i < 20 ; ++_i) {
        a0 += ( ht[_i] * ht[_i] );
      }
      a1 = 0.0f;
      for (int _i = 0; _i < 19 ; ++_i) {
        a1 += ( ht[_i] * ht[_i+1] );
      }
      // The tilt is minus the normalized first autocorrelation of ht. Values with magnitude above
      // 1 are discarded.
      tilt = - a1 / a0;
      if(Math.abs(tilt) > 1.0f)  tilt = 0;
      // After this scaling |tilt| <= 0.9, so the denominators 1 - |tilt| below stay at 0.1 or
      // more.
      if (tilt > 0.0f) tilt *= 0.2f;
      else tilt *= 0.9f;


      // Worked example: a tilt of -0.5 becomes -0.45, giving alpha = 1/0.55 ≈ 1.818 and ro =
      // -0.45/0.55 ≈ -0.818.
      alpha = 1.0f / (1.0f - Math.abs(tilt));
      ro = tilt / (1.0f - Math.abs(tilt));
    }

    /* tilt filtering  (alpha + ro*z-1)*sf */
    {

      float tmp;
      // x1 carries the last sf sample across subframes for the z^-1 term.
      tmp = tilt_f.x1;
      for (int _i = 0; _i < 40 ; ++_i)
      {
        ff = sf[_i];
        sf2[_i] = alpha * ff + ro * tmp;
        tmp = ff;
      }
      tilt_f.x1 = tmp;
    }

    float gain;
    {
      float sumsn, sumsf;
      sumsn = sumsf = 0.0f;
      // The gain target is the ratio of absolute sums of s and the filtered signal, times
      // 0.0125. A silent filtered signal gives a gain of 0.
      for (int _i = 0; _i < 40 ; ++_i) {
        sumsn += Math.abs(s[_i]);
        sumsf += Math.abs(sf2[_i]);
      }
      if(sumsf == 0.0f) gain =0.0f;
      else
        gain = sumsn / sumsf * 0.0125f;
    }

    /* adaptive gain control, sample by sample */
    for (int _i = 0; _i < 40 ; ++_i) {
      // Each sample uses past_g after its update, and goes to sf, which the caller reads. In
      // steady state past_g tends to gain/(1-0.9875), which is exactly the sumsn/sumsf ratio.
      past_g = 0.9875f * past_g + gain;
      sf[_i] = sf2[_i] * past_g;
    }
    // The loop below then slides the residual buffer by one subframe, so that residual[0..153]
    // holds the last 154 samples for the next call.
    speech.past_g = past_g;


    /*****************************************************
     * Shift residual[] buffer                           *
     ****************************************************/

    for (int _i = - 154; _i < 0; ++_i)
      residual[_i + 154] = residual[_i + 40 + 154];


    return;
  }

  /****************************************************************************
   * g729_pst_ltp() performs long term postfiltering of the residual.         *
   *                                                                          *
   *  - Find the maximum of the correlations of the signal for the three      *
   *    integer lags around the given decoded pitch delay.                    *
   *  - Search the fractional lags around the best integer lag with the       *
   *    short interpolation filter, and refine the best one with the long     *
   *    interpolation filter.                                                 *
   *  - When the normalized correlation is high enough, the output is the     *
   *    weighted sum of the original signal and the delayed signal, and bit 0 *
   *    of periodic[0] is set. Otherwise the signal is copied unchanged.      *
   ****************************************************************************/
  static void g729_pst_ltp(
                           int lag, float[] s, int offset, float[] sf2, int[] periodic) {
    float gain, energyr1, energyr2, energyr3, energys;
    float ft2;
    float sfd[] = new float[40];
    float sfs[] = new float[287]; /* 7 interpolated signals of 41 samples */
    float r1, rmax1;
    float ft;
    int m, lag1, opt, opt2;

    float[] ptr, x;
    int tab_ptr, s_ptr;
    int sfs_ptr;
    int _i, _j;
    float c1, c2, c3, c4, c5, c6, c7, c8;
    float x1, x2, x3, x4, x5, x6, x7, x8;

    // The signal is copied unchanged, and periodic is left as is, whenever no usable periodicity is
    // found.
    energys = g729_common.g729_norma(s, offset);
    if (energys == 0.0f) {
      for (_i = 0; _i < 40 ; ++_i) {
        sf2[_i] = s[_i+offset];
      }
      return;
    }

    /*-------------------------------------------------------------------------*
     * 3 integer delay case                                                    *
     *-------------------------------------------------------------------------*/
    m = lag;
    // Lags m-1, m and m+1 are tried in that order. A strict > keeps the earlier lag on ties.
    rmax1 = g729_common.g729_correl(s,offset,s,offset-m+1);
    lag1 = m - 1;
    r1 = g729_common.g729_correl(s,offset,s,offset-m);
    if (r1 > rmax1) {
      lag1 = m;
      rmax1 = r1;
    }
    r1 = g729_common.g729_correl(s,offset,s,offset-m-1);
    if (r1 > rmax1) {
      lag1 = m + 1;
      rmax1 = r1;
    }

    if (rmax1  <=  0.0f) {
      for (_i = 0; _i <  40 ; ++_i)
        sf2[_i] = s[_i+offset];
      return;
    }
    energyr1 = g729_common.g729_norma(s,offset-lag1);
    if (energyr1 == 0.0f) {
      for (_i = 0; _i <  40 ; ++_i)
        sf2[_i] = s[_i+offset];
      return;
    }

    /* squared maximum correlation */
    rmax1 = rmax1*rmax1;

    /*-------------------------------------------------------------------------*
     * fractional lags around lag1 with the short interpolation filter,        *
     * each tested at delay 0 and at delay 1                                   *
     *-------------------------------------------------------------------------*/

    opt = 0;
    // opt == 0 means the integer lag lag1 stays best. opt2 changes only together with opt, so when
    // opt == 0, opt2 is always 1.
    opt2=1;
    sfs_ptr = 0;
    ptr = g729_tables.g729_tab_hup_s;
    tab_ptr = 0;
    for (_i = 1; _i < 8 ; ++_i) {
      // Each of the 7 fractional phases uses 4 taps, read in reverse order from the table. Each
      // phase writes 41 samples, so the delay-1 candidate is the same buffer shifted by one.
      s_ptr = offset-lag1-2;
      c1 = ptr[tab_ptr+3]; c2 = ptr[tab_ptr+2]; c3 = ptr[tab_ptr+1]; c4 = ptr[tab_ptr];
      x2 = s[s_ptr++];
      x3 = s[s_ptr++];
      x4 = s[s_ptr++];
      for (_j = 0; _j <= 40; ++_j) {
        x5 = s[s_ptr++];

        sfs[_j+sfs_ptr] = c1 * x2 + c2 * x3 + c3 * x4 +
          c4 * x5;
        x2=x3; x3=x4; x4=x5;
      }

      /* energies for 0 and 1 delay */
      energyr2 = g729_common.g729_norma(sfs,sfs_ptr);
      // The delay-1 energy follows from the delay-0 energy by sliding the window one sample: drop
      // sfs[0]^2 and add sfs[40]^2.
      energyr3 = energyr2-(sfs[sfs_ptr]*sfs[sfs_ptr]) +
        (sfs[sfs_ptr+40]*sfs[sfs_ptr+40]);

      /* for 0 delay */
      r1 = g729_common.g729_correl(s, offset,sfs,sfs_ptr );
      if (r1 < 0.0f)  r1 = 0.0f;
      r1 = r1*r1;
      // This compares r^2/E between candidates by cross-multiplying, which avoids a division. That
      // is only valid because r1 is clamped to 0 or more.
      if(r1 * energyr1  > rmax1 * energyr2)  {
        rmax1 = r1;
        energyr1 = energyr2;
        opt2 = 0;
        opt = _i;
      }
      /* for 1  delay */
      r1 = g729_common.g729_correl(s, offset,sfs,sfs_ptr+1 );
      if (r1 < 0.0f)  r1 = 0.0f;
      r1 = r1*r1;
      if(r1 * energyr1 > rmax1 * energyr3)  {
        rmax1 = r1;
        energyr1 = energyr3;
        opt2 = 1;
        opt = _i;
      }


      sfs_ptr += 41;
      tab_ptr += 4;
    } /* end for */

    /* test the maximum correlation  */

    if (rmax1 == 0.0f || energyr1 <= 1.0f) {
      for (_i = 0; _i < 40 ; ++_i) {
        sf2[_i] = s[_i+offset];
      }
      return;
    }


    // Filtering needs a squared normalized correlation of at least 0.5. The negated form sends NaN
    // to the copy path.
    if (!(rmax1 >= 0.5f*(energyr1)*(energys)) ) {
      for (_i = 0; _i <  40 ; ++_i) {
        sf2[_i] = s[_i+offset];
      }
      return;
    }

    /*-------------------------------------------------------------------------*
     * refine the best fractional lag with the long interpolation filter       *
     *-------------------------------------------------------------------------*/


    if(opt != 0) {
      ptr = g729_tables.g729_tab_hup_l;
      // The long filter has 16 taps per phase. For example, opt = 3 uses table entries 32..47,
      // applied as two 8-tap halves.
      tab_ptr = ((opt-1) << 4);
      s_ptr = offset-lag1+opt2-8;

      c1 = ptr[tab_ptr+15]; c2 = ptr[tab_ptr+14];
      c3 = ptr[tab_ptr+13]; c4 = ptr[tab_ptr+12];
      c5 = ptr[tab_ptr+11]; c6 = ptr[tab_ptr+10];
      c7 = ptr[tab_ptr+9]; c8 = ptr[tab_ptr+8];

      x1 = s[s_ptr++]; x2 = s[s_ptr++];
      x3 = s[s_ptr++]; x4 = s[s_ptr++];
      x5 = s[s_ptr++]; x6 = s[s_ptr++];
      x7 = s[s_ptr++];

      for (_j = 0; _j < 40; ++_j) {
        x8 = s[s_ptr++];
        sfd[_j] = c1 * x1 + c2 * x2 + c3 * x3 +
          c4 * x4 + c5 * x5 + c6 * x6 +
          c7 * x7 + c8 * x8;

        x1=x2; x2=x3; x3=x4; x4=x5; x5=x6; x6=x7; x7=x8;
      }

      // The second half covers the 8 samples from the lag position onward.
      s_ptr = offset-lag1+opt2;
      c1 = ptr[tab_ptr+7];
      c2 = ptr[tab_ptr+6];
      c3 = ptr[tab_ptr+5];
      c4 = ptr[tab_ptr+4];
      c5 = ptr[tab_ptr+3];
      c6 = ptr[tab_ptr+2];
      c7 = ptr[tab_ptr+1];
      c8 = ptr[tab_ptr];

      x1 = s[s_ptr++]; x2 = s[s_ptr++];
      x3 = s[s_ptr++]; x4 = s[s_ptr++];
      x5 = s[s_ptr++]; x6 = s[s_ptr++];
      x7 = s[s_ptr++];
      for (_j = 0; _j <  40 ; ++_j) {
        x8 = s[s_ptr++];

        sfd[_j] = sfd[_j] + c1 * x1 + c2 * x2 + c3 * x3 +
          c4 * x4 + c5 * x5 + c6 * x6 +
          c7 * x7 + c8 * x8;

        x1=x2; x2=x3; x3=x4; x4=x5; x5=x6; x6=x7; x7=x8;
      }

      energyr2 = g729_common.g729_norma(sfd,0);
      r1 = g729_common.g729_correl(s,offset, sfd,0 );
      if (r1 < 0.0f)  r1 = 0.0f;
      r1 = r1*r1;
      x = sfs;
      // The short-filter candidate stays unless the long one scores higher. (opt-1)*41 selects the
      // phase, and opt2 adds the 1-sample delay.
      sfs_ptr = (opt-1)*41 + opt2;
      if(r1 * energyr1 > rmax1 * energyr2) {
        rmax1 = r1;
        energyr1 = energyr2;
        x = sfd;
        sfs_ptr = 0;
      }
    }
    else {
      x = s;
      // With opt2 always 1 here, this is offset - lag1, the plain integer-lag signal.
      sfs_ptr = offset-(lag1+1-opt2);
    }

    // ft is clamped to [0,1] and then halved, so it is at most 0.5.
    ft = (float) (Math.sqrt(rmax1)/energyr1);


    if(ft < 0.0f)      ft = 0.0f;
    else if(ft > 1.0f) ft = 1.0f;

    ft = ft*0.5f;
    // The two weights sum to 1. For ft = 0.5 they are 0.667 and 0.333.
    gain = 1 / (1 + ft);
    ft2 = ft / (1 + ft);
    for (_i = 0; _i <  40 ; ++_i) {
      sf2[_i] = gain * s[_i+offset] + ft2 * x[_i+sfs_ptr];
    }

    periodic[0] |= 1;

    return;
  }

}
