/*
 * Quantizes the ten LSP values of one frame and returns the chosen codebook indices. The
 * cosine-domain values in encodeLp.q are mapped to frequencies by table interpolation, and each
 * coefficient gets a weight from the spacing of its neighbours. For each of two MA predictors, the
 * prediction held in encodeLp.fg_l_quant_sum is removed, then a 128-entry first-stage codebook and
 * two 32-entry second-stage searches (one for the lower half, one for the upper half) pick
 * indices. The predictor with the smaller weighted distortion supplies L0 to L3. The past-frame
 * buffers and both predictions in encodeLp are then updated for the next call, so frames must be
 * encoded in order.
 */
package priraTix.g729a;

/**
 * LSP量子化
 */
final class g729a_qua_lsp implements g729a_constants {

    // ========================================================================
    // g729a_qua_lsp_encode LSP量子化
    // ========================================================================
    // 説明
    // LSP（余弦領域）を周波数領域に変換後、MA予測（2通り）と2段のVQで量子化し、
    // 歪みの小さい方のインデックスをセットする。
    // ========================================================================
    static void g729a_qua_lsp_encode(
            g729a_encode_lp encodeLp, // LPのオブジェクトを与える。
            G729aCode code            // 量子化インデックスをセットする。
    ) {

        // LOCAL VARIABLES
        float[] lsp_new = new float[10];
        float[] weight = new float[10];
        float[][] LSP_quant = new float[2][10];
        float[][] lsf_q = new float[2][10];
        float[] dist_min = new float[2];
        float[] dist_table = new float[128];
        int[] cand_L1 = new int[2];
        int[] cand_L2 = new int[2];
        int[] cand_L3 = new int[2];
        float[] residual = new float[10];
        float buf;
        float dist;

        /*
         * LSP（余弦領域）を周波数領域に変換する
         */
        int idx = 63;
        // idx starts at the top of the table and only moves down, carrying over from one
        // coefficient to the next. It stops at the highest index whose cosine is not below q.
        for (int i = 9; i >= 0; i--) {
            float q = encodeLp.q[i];
            while (g729a_tables.g729a_cos[idx] < q) {
                idx--;
            }
            // Linear interpolation gives the grid frequency of idx plus the cosine gap times the
            // table's inverse slope at idx.
            lsp_new[i] = idx * 3.141593F / 64.0F
                    + (g729a_tables.g729a_cos[idx] - q) * g729a_tables.g729a_slope_acos[idx];
        }

        /*
         * 重み係数を求める
         */
        buf = lsp_new[1] - 0.1256637F - 1.0F;
        if (buf > 0.0F) {
            weight[0] = 1.0F;
        }
        else {
            weight[0] = 10.0F * buf * buf + 1.0F;
        }
        for (int i = 1; i < 9; i++) {
            buf = lsp_new[i + 1] - lsp_new[i - 1] - 1.0F;
            if (buf > 0.0F) {
                weight[i] = 1.0F;
            }
            else {
                weight[i] = 10.0F * buf * buf + 1.0F;
            }
        }
        buf = 2.890266F - lsp_new[8] - 1.0F;
        if (buf > 0.0F) {
            weight[9] = 1.0F;
        }
        else {
            weight[9] = 10.0F * buf * buf + 1.0F;
        }
        // The two middle coefficients get an extra factor of 1.2.
        weight[4] *= 1.2F;
        weight[5] *= 1.2F;

        /*******************************************************************/
        /*** MA prediction and 2 steps VQ of lsp in the frequency domain ***/
        /*******************************************************************/
        for (int p = 0; p < 2; p++) {
            // fg_l_quant_sum holds both 10-value predictions side by side, and p selects offset
            // 10*p.
            final float[] lc = encodeLp.fg_l_quant_sum;
            int lcbase = 10 * p;

            // 予測残差を求める
            for (int k = 0; k < 10; k++) {
                // The residual is normalised by the inverse predictor gain so that it matches the
                // codebook scale.
                residual[k] = (lsp_new[k] - lc[lcbase + k]) * g729a_tables.g729a_fg_sum_inv[lcbase + k];
            }

            /*****************      STAGE 1     ****************/
            for (int j = 0; j < 128; j++) {
                dist = 0.0F;
                for (int k = 0; k < 10; k++) {
                    buf = residual[k] - g729a_tables.g729a_lspcb1[10 * j + k];
                    dist += buf * buf;
                }
                dist_table[j] = dist;
            }
            int j_L1 = 0;
            float dist_best = dist_table[0];
            for (int j = 1; j < 128; j++) {
                // A strictly smaller distance is needed to replace the best, so on ties the
                // earliest index is kept.
                if (!(dist_table[j] >= dist_best)) {
                    dist_best = dist_table[j];
                    j_L1 = j;
                }
            }

            /****************         STAGE 2 (低域)     *************************/
            for (int j = 0; j < 32; j++) {
                dist = 0.0F;
                for (int k = 0; k < 5; k++) {
                    buf = residual[k] - g729a_tables.g729a_lspcb1[10 * j_L1 + k]
                            - g729a_tables.g729a_lspcb2[10 * j + k];
                    dist += buf * buf * weight[k];
                }
                dist_table[j] = dist;
            }
            int j_L2 = 0;
            dist_best = dist_table[0];
            for (int j = 1; j < 32; j++) {
                if (!(dist_table[j] >= dist_best)) {
                    dist_best = dist_table[j];
                    j_L2 = j;
                }
            }

            /****************         STAGE 2 (高域)     *************************/
            for (int j = 0; j < 32; j++) {
                dist = 0.0F;
                // The upper half (coefficients 5 to 9) is searched independently over the same 32
                // second-stage entries.
                for (int k = 5; k < 10; k++) {
                    buf = residual[k] - g729a_tables.g729a_lspcb1[10 * j_L1 + k]
                            - g729a_tables.g729a_lspcb2[10 * j + k];
                    dist += buf * buf * weight[k];
                }
                dist_table[j] = dist;
            }
            int j_L3 = 0;
            dist_best = dist_table[0];
            for (int j = 1; j < 32; j++) {
                if (!(dist_table[j] >= dist_best)) {
                    dist_best = dist_table[j];
                    j_L3 = j;
                }
            }

            /* LSP_quant を求める*/
            for (int i = 0; i < 5; i++) {
                LSP_quant[p][i] = g729a_tables.g729a_lspcb1[10 * j_L1 + i]
                        + g729a_tables.g729a_lspcb2[10 * j_L2 + i];
            }
            for (int i = 5; i < 10; i++) {
                LSP_quant[p][i] = g729a_tables.g729a_lspcb1[10 * j_L1 + i]
                        + g729a_tables.g729a_lspcb2[10 * j_L3 + i];
            }

            /************************/
            /*** REARRANGEMENT    ***/
            /************************/
            g729a_common.g729a_rearrange(LSP_quant[p], 0.001220703F, 10);
            g729a_common.g729a_rearrange(LSP_quant[p], 0.0006103516F, 10);

            /** 重み付き歪みを求める **/
            dist = 0.0F;
            for (int k = 0; k < 10; k++) {
                // Distortion is measured after rearrangement and scaled back by the predictor
                // gain, so the two predictors are compared on equal terms.
                buf = (LSP_quant[p][k] - residual[k]) * g729a_tables.g729a_fg_sum[lcbase + k];
                dist += buf * buf * weight[k];
            }

            dist_min[p] = dist;
            cand_L1[p] = j_L1;
            cand_L2[p] = j_L2;
            cand_L3[p] = j_L3;
        }                                                /***  End Of MA Prediction ***/

        /* 歪みが小さい方を選ぶ */
        int LSP_curr = 0;
        // On equal distortion, predictor 0 is kept.
        if (dist_min[0] > dist_min[1]) {
            LSP_curr = 1;
        }

        code.setL0((short) LSP_curr);
        code.setL1((short) cand_L1[LSP_curr]);
        code.setL2((short) cand_L2[LSP_curr]);
        code.setL3((short) cand_L3[LSP_curr]);

        /* Quantized LSPs in the frequency domain */
        g729a_common.g729a_reconstracte(
                lsf_q[LSP_curr],
                LSP_quant[LSP_curr],
                encodeLp.fg_l_quant_sum,
                10 * LSP_curr,
                10 * LSP_curr,
                10);

        g729a_common.g729a_check_stability(lsf_q[LSP_curr]);

        // 配列の入れ替え
        float[] lctmp = encodeLp.l_quant_past_frame_4;
        encodeLp.l_quant_past_frame_4 = encodeLp.l_quant_past_frame_3;
        encodeLp.l_quant_past_frame_3 = encodeLp.l_quant_past_frame_2;
        encodeLp.l_quant_past_frame_2 = encodeLp.l_quant_past_frame_1;
        encodeLp.l_quant_past_frame_1 = lctmp;

        // The stored value is the rearranged quantized residual, not lsf_q, because the
        // predictions are built from residuals.
        for (int i2 = 0; i2 < 10; i2++) {
            lctmp[i2] = LSP_quant[LSP_curr][i2];
        }

        float[] lc_past1 = encodeLp.l_quant_past_frame_1;
        float[] lc_past2 = encodeLp.l_quant_past_frame_2;
        float[] lc_past3 = encodeLp.l_quant_past_frame_3;
        float[] lc_past4 = encodeLp.l_quant_past_frame_4;

        // 移動平均値を求める。
        for (int p = 0; p < 2; p++) {
            // fg_l_quant_sum
            final float[] lc = encodeLp.fg_l_quant_sum;
            int lcbase = 10 * p;
            // g729a_fg
            final float[] fg = g729a_tables.g729a_fg;
            int fgbase = 40 * p;
            for (int i2 = 0; i2 < 10; i2++) {
                lc[i2 + lcbase] =
                        fg[i2 + fgbase] * lc_past1[i2]
                                + fg[i2 + 10 + fgbase] * lc_past2[i2]
                                + fg[i2 + 20 + fgbase] * lc_past3[i2]
                                + fg[i2 + 30 + fgbase] * lc_past4[i2];
            }
        }

        // 周波数領域からLSP（余弦領域）に戻す
        for (int i = 0; i < 10; i++) {
            // pos is the truncated grid index of the quantized frequency. The cosine is
            // interpolated between table entries pos and pos+1 over one grid step, so pos+1 must
            // stay inside the table.
            int pos = (int) (lsf_q[LSP_curr][i] / 0.04908738657832146);
            float freq = (float) (pos * 3.141593F / 64.0);
            encodeLp.q_quant_present_subframe_2[i] = (float) (g729a_tables.g729a_cos[pos]
                    + (g729a_tables.g729a_cos[pos + 1] - g729a_tables.g729a_cos[pos]) * 64.0 / 3.141592741012573
                    * (lsf_q[LSP_curr][i] - freq));
        }
    }

}
