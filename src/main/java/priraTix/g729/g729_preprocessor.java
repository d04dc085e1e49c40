/*
 * Runs 40 samples at a time through a filter whose coefficients and last two inputs and outputs
 * live in filters.preproc, so calls must come in sample order for each block to continue where the
 * last one ended.
 */
package priraTix.g729;

/**
 * Second-order IIR pre-processing filter applied to the input speech
 * 
 */
final class g729_preprocessor implements g729_constants {
    static void g729_preproc_filter(float[] output, short[] speech, int i,
            g729_encode_filters filters

    ) {
        float a0, a1, a2, b1, b2;
        float X, X1, X2;
        float Y, Y1, Y2;

        g729_preproc_filter f = filters.preproc;

        a0 = f.a0;
        a1 = f.a1;
        a2 = f.a2;
        b1 = f.b1;
        b2 = f.b2;
        X1 = f.x1;
        X2 = f.x2;
        Y1 = f.y1;
        Y2 = f.y2;

        for (int j = 0; j < 40; j++) {
            // Reads speech[i] to speech[i + 39], so the caller must supply at least i + 40
            // samples.
            X = speech[j + i];

            // compute output

            Y = a0 * X + a1 * X1 + a2 * X2 + b2 * Y2 + b1 * Y1;
            // Shift the histories only after Y is computed, so the next sample sees this one as
            // its first delay.
            X2 = X1;
            X1 = X;
            Y2 = Y1;
            Y1 = Y;
            output[j] = Y;

        }
        // stock filter memory
        f.x1 = X1;
        f.x2 = X2;
        f.y1 = Y1;
        f.y2 = Y2;
    }
}
