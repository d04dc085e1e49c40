package priraTix.g729;

/**
 * LSP state of the decoder, starting as g729_encoder starts its own: the last four quantizer
 * outputs all (i+1)*f, f = 0.2855994.
 */
final class g729_decode_lp implements g729_constants {

	int past_MA;					/* MA mode of the last good frame */
	float[] l_quant_past_frame_1 = new float[10];	/* quantizer output one frame back */
	float[] l_quant_past_frame_2 = new float[10];
	float[] l_quant_past_frame_3 = new float[10];
	float[] l_quant_past_frame_4 = new float[10];	/* four frames back */
	float[] fg_l_quant_sum = new float[20];		/* per MA mode, the LSFs predicted from those four */
	float[] past_omega = new float[10];		/* LSFs of the last frame, for an erased one */
	float[] q_quant_present_subframe_2 = new float[10];	/* LSPs (cosines) of the frame */

	{
		for (int i = 0; i < 10; i++) {
			float l = (i + 1) * 0.2855994F;
			l_quant_past_frame_1[i] = l_quant_past_frame_2[i] = l_quant_past_frame_3[i] = l_quant_past_frame_4[i] = l;
			past_omega[i] = l;
			fg_l_quant_sum[i] = (1.0f - g729_tables.g729_fg_sum[i]) * l;
			fg_l_quant_sum[i + 10] = (1.0f - g729_tables.g729_fg_sum[i + 10]) * l;
		}
	}
}
