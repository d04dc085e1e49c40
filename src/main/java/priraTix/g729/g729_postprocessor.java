package priraTix.g729;

/**
 * A class used by the g729 class for the decoding process
 * 
 */
final class g729_postprocessor implements g729_constants {

    /**
     * Second-order IIR post-processing filter. Writes 40 samples into the
     * output starting at index j.
     */

    static void g729_postproc_filter(short[] output, int j,
            float[] input, g729_decode_filters filters

    ) {
        int i;
        float a0, a1, a2, b1, b2;
        float X, X1, X2, Y, Y1, Y2;

        // Memory is read from filters.postproc and written back, so consecutive 40-sample blocks
        // filter as one signal.
        g729_preproc_filter f = filters.postproc;

        a0 = f.a0;
        a1 = f.a1;
        a2 = f.a2;
        b1 = f.b1;
        b2 = f.b2;
        X1 = f.x1;
        X2 = f.x2;
        Y1 = f.y1;
        Y2 = f.y2;

        // b1 and b2 are added, so they must carry the feedback sign.
        for (i = 0; i < 40; i++) {
            X = input[i];
            Y = a0 * X + a1 * X1 + a2 * X2 + b2 * Y2 + b1 * Y1;
            X2 = X1;
            X1 = X;
            Y2 = Y1;
            Y1 = Y;

            output[i + j] = (short) ((int) (Y + 32768.0f) >> 16);
        }
        // Stock Filter Memory
        f.x1 = X1;
        f.x2 = X2;
        f.y1 = Y1;
        f.y2 = Y2;
    }
}
