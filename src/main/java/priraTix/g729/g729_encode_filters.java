package priraTix.g729;

/**
 * The encoder's filters; g729_encoder creates them and points these fields at them.
 */
final class g729_encode_filters implements g729_constants {

	g729_preproc_filter preproc;			/* high-pass pre-processing of the input */
	g729_sinthesis_filter sinthesis;		/* LP residual of the speech */
	g729_sinthesis_filter error;			/* synthesis of the quantized excitation */
	g729_sinthesis_filter weghted_sinthesis_zero;	/* target: error memory */
	g729_sinthesis_filter weghted_sinthesis_pole;	/* target: weighted error memory */
	g729_sinthesis_filter weghted_zero;		/* weighting of the speech: numerator */
	g729_sinthesis_filter weghted_pole;		/* weighting of the speech: denominator */
}
