package priraTix.g729;

/**
 * Working values of one encoded frame, passed between the steps of a subframe.
 */
final class g729_encode_internal implements g729_constants {

	float[] a_subframe1 = new float[10];		/* LP coefficients of subframe 1, leading 1 implied */
	float[] a_quant_subframe1 = new float[10];	/* quantized, subframe 1 */
	float[] a_quant_subframe2 = new float[10];	/* quantized, subframe 2 */
	float[] a_gamma1_subframe1 = new float[10];	/* weighting filter numerator, subframe 1 */
	float[] a_gamma2_subframe1 = new float[10];	/* weighting filter denominator, subframe 1 */
	float[] a_gamma1_subframe2 = new float[10];	/* the same for subframe 2 */
	float[] a_gamma2_subframe2 = new float[10];
	int T_opt;					/* open-loop pitch lag */
	float[] h = new float[40];			/* impulse response of the weighted synthesis filter */
	float[] x = new float[40];			/* target signal */
	float[] v = new float[40];			/* adaptive codebook vector */
	float[] y = new float[40];			/* v filtered through h */
	float[] c = new float[40];			/* fixed codebook vector */
	float[] z = new float[40];			/* c filtered through h */
	int T1, frac_T1, T2, frac_T2;			/* pitch lag and fraction of each subframe */
	float xy, yy;					/* <x,y> and <y,y> */
	float gp;					/* unquantized pitch gain */
	int taming;					/* 1 when the pitch gain must be limited */
	short C, S, GA, GB;				/* fixed codebook and gain indexes of the subframe */
	float gp_quan, gc_quan;				/* quantized pitch and code gains */
}
