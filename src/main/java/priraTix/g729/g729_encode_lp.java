package priraTix.g729;

/**
 * LP analysis and LSP state of the encoder. g729_encoder sets the starting values and points the
 * quantized sets, which it and g729_qualsp swap or rotate by reference, at its own arrays.
 */
final class g729_encode_lp implements g729_constants {

	float[] a_subframe2 = new float[10];		/* LP coefficients of the frame, leading 1 implied */
	float rc0, rc1;					/* first two reflection coefficients */
	float[] past_lar = new float[2];		/* their log area ratios in the last frame */
	int flat;					/* 1 while the spectrum is flat (g729_pwf) */
	float[] q_present_subframe_2 = new float[10];	/* LSPs of the frame */
	float[] q_past_subframe_2 = new float[10];	/* LSPs of the last frame */
	float[] q_present_subframe_1 = new float[10];	/* LSPs interpolated for subframe 1 */
	float[] q_quant_present_subframe_1 = new float[10];	/* quantized LSPs interpolated for subframe 1 */
	float[] q_quant_present_subframe_2;		/* (10) quantized LSPs of the frame */
	float[] q_quant_past_subframe_2;		/* (10) quantized LSPs of the last frame */
	float[] l_quant_past_frame_1;			/* (10) quantizer output one frame back */
	float[] l_quant_past_frame_2;			/* (10) */
	float[] l_quant_past_frame_3;			/* (10) */
	float[] l_quant_past_frame_4;			/* (10) four frames back */
	float[] fg_l_quant_sum = new float[20];		/* per MA mode, the LSFs predicted from those four */
}
