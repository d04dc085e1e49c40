package priraTix.g729a;

/**
 * LSP state of the Annex A encoder, starting as g729_encoder starts its own: the LSPs cos((i+1)*f)
 * and the last four quantizer outputs all (i+1)*f, f = 0.2855994.
 */
final class g729a_encode_lp implements g729a_constants {

	float[] q = new float[10];				/* LSPs of the frame */
	float[] q_quant_present_subframe_2 = new float[10];	/* quantized LSPs of the frame */
	float[] l_quant_past_frame_1 = new float[10];		/* quantizer output one frame back */
	float[] l_quant_past_frame_2 = new float[10];
	float[] l_quant_past_frame_3 = new float[10];
	float[] l_quant_past_frame_4 = new float[10];		/* four frames back */
	float[] fg_l_quant_sum = new float[20];			/* per MA mode, the LSFs predicted from those four */

	{
		for (int i = 0; i < 10; i++) {
			float l = (i + 1) * 0.2855994F;
			q[i] = (float) Math.cos(l);
			l_quant_past_frame_1[i] = l_quant_past_frame_2[i] = l_quant_past_frame_3[i] = l_quant_past_frame_4[i] = l;
			fg_l_quant_sum[i] = (1.0f - g729a_tables.g729a_fg_sum[i]) * l;
			fg_l_quant_sum[i + 10] = (1.0f - g729a_tables.g729a_fg_sum[i + 10]) * l;
		}
	}
}
