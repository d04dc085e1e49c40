package priraTix.g729a;

/**
 * Working values of one subframe for the Annex A codebook search.
 */
final class g729a_encode_internal implements g729a_constants {

	float[] a_gamma = new float[10];	/* weighted synthesis filter coefficients, leading 1 implied */
	float[] h = new float[40];		/* impulse response of the weighted synthesis filter */
	float[] x = new float[40];		/* target signal */
	float[] y = new float[40];		/* adaptive codebook vector filtered through h */
	float gp;				/* pitch gain */
	float[] c = new float[40];		/* fixed codebook vector */
	short C, S;				/* its position and sign indexes */
}
