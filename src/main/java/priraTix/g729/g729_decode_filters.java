package priraTix.g729;

/**
 * The decoder's filters. As for the encoder, the decoder creates them and points these fields at
 * them, setting the post-processing coefficients as g729_encoder sets those of preproc.
 */
final class g729_decode_filters implements g729_constants {

	g729_sinthesis_filter sinthesis;	/* LP synthesis of the excitation */
	g729_sinthesis_filter residual;		/* postfilter: residual of the synthesized speech */
	g729_sinthesis_filter shortterm;	/* postfilter: short-term filter */
	g729_tilt_filter tilt;			/* postfilter: tilt compensation */
	g729_preproc_filter postproc;		/* high-pass post-processing of the output */
}
