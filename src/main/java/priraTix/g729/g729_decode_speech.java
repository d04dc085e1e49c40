package priraTix.g729;

/**
 * Excitation, postfilter and gain history of the decoder, at their starting values.
 */
final class g729_decode_speech implements g729_constants {

	float[] excitation = new float[194];	/* 154 past + current subframe */
	float[] residual = new float[194];	/* postfilter residual: 154 past + current subframe */
	int T2 = 60;				/* integer lag of the last subframe 2, used when the parity fails */
	float[] U = {-14f, -14f, -14f, -14f};	/* past quantized energies in dB, newest first */
	float past_quan_gp = 0.2000122F;	/* quantized pitch gain of the last subframe */
	float past_quan_gc;			/* quantized code gain of the last subframe */
	float past_g = 1f;			/* gain of the postfilter's gain control */
	int periodic;				/* 1 once the long-term postfilter has found periodicity */
}
