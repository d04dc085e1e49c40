package priraTix.g729;

/**
 * Perceptual weighting filter for the encoder's two 40-sample subframes.
 */
final class g729_pwf implements g729_constants {

  /*--------------------------------------------------------------------------*
   * Function: Perceptual Weighting Filter                                    *
   * ----------------------                                                   *
   *                                                                          *
   *   For each subframe the weighting factors are chosen from the log area   *
   *   ratios of the first two reflection coefficients and from the minimum   *
   *   distance between adjacent LSF angles. The LP coefficients are scaled   *
   *   by the powers of these factors and the weighted speech for the whole   *
   *   frame is calculated.                                                   *
   *                                                                          *
   *--------------------------------------------------------------------------*/
  static void 
  g729_pwf(g729_encode_lp lp, g729_encode_speech speech,
           g729_encode_internal internal, g729_encode_filters filters) {
    g729_sinthesis_filter weighted_zero = filters.weghted_zero;
    g729_sinthesis_filter weighted_pole = filters.weghted_pole;

    int i;
    float [] ai;
    float ff;
    float lar0, lar1, larmean1;
    float gamma1, rn0, rn1;

    float rc0 = 0.0f, rc1 = 0.0f;
    float avglar;

    float[] loc_Y0 = new float[40];

    /* LSF angles */
    float ang_pre[] = new float[10];
    float ang_pres[] = new float[10];

    /* LSF angles of both subframes from the quantized LSPs */
    for( i = 0; i < 10; i++ ) {
      // acos needs LSP values within [-1, 1].
      ang_pre[i] = (float) Math.acos(lp.q_present_subframe_1[i]);
      ang_pres[i] = (float) Math.acos(lp.q_present_subframe_2[i]);
    }


    /* log area ratios of the first two reflection coefficients */
    lar0 = (float) (0.4342944819032518 * Math.log((1.0f + lp.rc0) / (1.0f - lp.rc0)));
    // 0.4342944819032518 is log10(e), so each LAR is log10((1+rc)/(1-rc)). rc must lie strictly
    // between -1 and 1.
    lar1 = (float) (0.4342944819032518 * Math.log((1.0f + lp.rc1) / (1.0f - lp.rc1)));
    larmean1 = (lar0 + lp.past_lar[0]) * 0.5f;
    avglar = (lar1 + lp.past_lar[1]) * 0.5f;
    // past_lar is stored after the averages, so the first subframe uses the mean of the previous
    // and current LARs.
    lp.past_lar[0] = lar0;
    lp.past_lar[1] = lar1;

    /* detect flat region */
    if( lp.flat == 1  &&  larmean1 < -1.74f &&  avglar > 0.65f) lp.flat = 0;
    else
      if( lp.flat == 0  &&  (larmean1 > -1.52f ||  avglar < 0.43f) )  lp.flat = 1;

    /*--------------------------------------------*
     * a) FOR FIRST SUBFRAME :                     *
     * ----------------------------               *
     * flat == 0 : g1 = 0.98, g2 in [0.4, 0.7]     *
     * flat == 1 : g1 = 0.94, g2 = 0.6             *
     * --------------------------------------------*/

    /* minimum distance between adjacent LSF angles */
    if( lp.flat == 0 )
      {
        // Flat detection has hysteresis. flat goes to 0 only below -1.74 / above 0.65, and back to
        // 1 above -1.52 or below 0.43. Between the thresholds the state is held.
        gamma1 = 0.98f;
        rn0 = 0.7f;
        rn1 = 0.4f;
        rc1 = ang_pre[1] - ang_pre[0];
        // This finds the minimum of the 9 adjacent LSF gaps.
        for( i = 1; i < 9; ++i )
          {
            rc0 = ang_pre[i+1] - ang_pre[i];
            if(!(rc0 >= rc1)) {
              rc1 = rc0;
            }
          }
        rc0 = rc1;
        // g2 = 1 - 6*dmin, limited to [0.4, 0.7]. For example, dmin = 0.08 gives 0.52, and dmin =
        // 0.1 clamps to 0.4.
        rc1 = 1.0f + (-6.0f) *rc0;
        if( rc1 > rn0 ) rc1 = rn0 ;
        if( rc1 < rn1 ) rc1 = rn1 ;
      }
    else
      {
        gamma1 = 0.94f;
        rc1 = 0.6f;
      }

    /* scale the LP coefficients by powers of g1 */
    ai = internal.a_subframe1;
    // a_gamma1_subframe1[i] = ai[i] * g1^(i+1); ai itself stays unscaled.
    ff = gamma1;
    for (i = 0; i < 10; i++)
      {
        internal.a_gamma1_subframe1[i] = ai[i]* ff;
        ff = ff *gamma1 ;
      }

    /* weighting filter on subframe numerator */

    g729_common.g729_FIR(loc_Y0, 0, speech.present_subframe_1, internal.a_gamma1_subframe1, 0, weighted_zero, 1);

    /* scale the LP coefficients by powers of g2 */
    ff = rc1;
    // a_gamma2_subframe1[i] = ai[i] * g2^(i+1).
    for (i = 0; i < 10; i++)
      {
        internal.a_gamma2_subframe1[i] = ai[i] * ff;
        ff = ff *rc1;
      }


    /*weighting filter on subframe denominator*/
    g729_common.g729_IIR( speech.weighted_speech , 144, loc_Y0, 0, internal.a_gamma2_subframe1, weighted_pole, 1);


    /* --------------------------------------------*
     * b) FOR SECOND SUBFRAME :                    *
     * ----------------------------               *
     * same choice of g1 and g2, using the         *
     * current log area ratios and LSF angles      *
     * --------------------------------------------*/

    /* detect flat region */
    if( lp.flat == 1  &&  lar0 < -1.74f && lar1 > 0.65f) lp.flat = 0;
    else
      if( lp.flat == 0  &&  (lar0 > -1.52f || lar1 < 0.43f) )  lp.flat = 1;

    /* minimum distance between adjacent LSF angles */
    if( lp.flat == 0 )
      {
        // The second subframe uses the current, unaveraged LARs and continues from the flat state
        // left by the first.
        gamma1 = 0.98f;
        rn0 = 0.7f;
        rn1 = 0.4f;
        rc1 = ang_pres[1] - ang_pres[0];
        for( i = 1; i < 9; ++i )
          {
            rc0 = ang_pres[i+1] - ang_pres[i];
            if(!(rc0 >= rc1)) {
              rc1 = rc0;
            }
          }
        rc0 = rc1;
        rc1 = 1.0f + (-6.0f) *rc0;
        if( rc1 > rn0 ) rc1 = rn0 ;
        if( rc1 < rn1 ) rc1 = rn1 ;
      }
    else
      {
        gamma1 = 0.94f;
        rc1 = 0.6f;
      }

    /* scale the LP coefficients by powers of g1 */
    ai = lp.a_subframe2;
    // loc_Y0 and both filter states are shared. Subframe 1 must finish its IIR before this
    // subframe's FIR overwrites loc_Y0. Its output then follows at index 184, 40 samples after
    // 144.
    ff = gamma1;
    for (i = 0; i < 10; i++)
      {
        internal.a_gamma1_subframe2[i] = ai[i]* ff;
        ff = ff *gamma1 ;
      }

    /* weighting filter on subframe numerator */

    g729_common.g729_FIR(loc_Y0, 0, speech.present_subframe_2, internal.a_gamma1_subframe2, 0, weighted_zero, 1);

    /* scale the LP coefficients by powers of g2 */
    ff = rc1;
    for (i = 0; i < 10; i++)
      {
        internal.a_gamma2_subframe2[i] = ai[i] * ff;
        ff = ff *rc1;
      }

    /*weighting filter on subframe denominator*/
    g729_common.g729_IIR( speech.weighted_speech , 184, loc_Y0, 0,  internal.a_gamma2_subframe2, weighted_pole, 1);

    return;
  }
}
