package priraTix.g729;

/**
 * Working values of one decoded subframe.
 */
final class g729_decode_internal implements g729_constants {

	short C, S, GA, GB;		/* fixed codebook and gain indexes of the subframe */
	int T1;				/* integer lag of subframe 1 */
	float[] v = new float[40];	/* adaptive codebook vector */
	float[] c = new float[40];	/* fixed codebook vector */
	float gp_quan, gc_quan;		/* decoded pitch and code gains */
	float[] s = new float[40];	/* synthesized speech */
	float[] sf = new float[40];	/* postfiltered speech */
}
