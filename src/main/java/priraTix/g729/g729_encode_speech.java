package priraTix.g729;

/**
 * Speech, weighted speech and excitation of the encoder. g729_encoder points the arrays at its
 * own and rotates the six 40-sample subframes every frame.
 */
final class g729_encode_speech implements g729_constants {

	float[] past_subframe_3;	/* (40) oldest past subframe */
	float[] past_subframe_2;	/* (40) */
	float[] past_subframe_1;	/* (40) newest past subframe */
	float[] present_subframe_1;	/* (40) the frame being coded */
	float[] present_subframe_2;	/* (40) */
	float[] future_subframe;	/* (40) lookahead */
	float[] weighted_speech;	/* (224) 144 past + 80 present */
	float[] excitation;		/* (194) 154 past + current subframe */
	float past_quan_gp;		/* quantized pitch gain of the last subframe */
	int[] U = new int[4];		/* past quantized energies as g729_pe indexes, newest first; 0 is -14 dB */
}
