package priraTix.g729;

/**
 * Coefficients and memory of a second-order filter, used by the g729 class
 * for pre-processing and post-processing.
 * 
 */
final class g729_preproc_filter {
    /**
     * a0..a2 weight inputs and b1, b2 past outputs. x1, x2, y1, y2 carry memory between calls.
     */
    float a0;

    float a1;

    float a2;

    float b1;

    float b2;

    float x1;

    float x2;

    float y1;

    float y2;

}
