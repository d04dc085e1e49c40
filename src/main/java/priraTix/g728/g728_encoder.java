/*
 * Encodes speech five 16-bit samples at a time into one codebook index per call, and packs four
 * indices into five bytes. Each call scales the samples into the weighting filter and predicts a
 * gain. It then builds a target, searches the codebook and feeds the chosen excitation back into
 * the gain and weighting state. A counter cycling 0..3 picks the adapter that runs afterwards:
 * gain on 0, weighting and codebook refresh on 1, synthesis on 3. Calls must therefore arrive in
 * stream order, and reset returns the counter to phase 0.
 */
package priraTix.g728;

/**
 * G.728 Encoder implementation.
 */
public final class g728_encoder implements Constants, g728_constants
{
	g728_gain     gain;
	g728_codebook codebook;
	g728_filter_bs bsf;
	g728_filter_pw pwf;

	/**
	 * Reconstructed speech history, shared by reference with the synthesis filter, which is told
	 * that new data starts at index 105.
	 */
	double quantized_speech[] = new double[125];
	double ao_bsf[] = new double[50];
	double an_bsf[] = new double[50];

	int count=0;

	public g728_encoder()
	{
		g728_utils.Clean(ao_bsf);
		g728_utils.Clean(an_bsf);
		
		g728_utils.Clean(quantized_speech);
		bsf = new g728_filter_bs(quantized_speech, 105, an_bsf, ao_bsf);
		pwf = new g728_filter_pw();
		gain = new g728_gain();
		codebook = new g728_codebook();
		
		// The gain predictor's delay line starts at -GOFF rather than zero, and reset repeats this
		// after the gain object's own reset.
		g728_utils.SetValue(gain.gain_filter.delay, -g728_gain.GOFF);
	}
	
	public final void reset()
	{
		count = 0;
		
		g728_utils.Clean(ao_bsf);
		g728_utils.Clean(an_bsf);
		g728_utils.Clean(quantized_speech);
		
		bsf.reset();
		pwf.reset();
		gain.reset();
		codebook.reset();
		
		g728_utils.SetValue(gain.gain_filter.delay, -g728_gain.GOFF);
		
	}

	public final short encode(short signal[], int offset)
	{
		int index=0;
		// weighted speech vector
		double vector[] = new double[5];
		double target_vector[] = new double[5];
		double codebook_vector[]= new double [5];
		double tilt_weight[] = new double[1];
		
		double a_inverse[]= new double [10];

		double gain=0.0f;
		
		// validate input speech
		g728_utils.validateData(signal, offset);

		// vector position in the current adaptation cycle
		int current = count;
		
		// scale samples into the weighting filter buffer
		int wp = 5 * ((current+2) & 3);
		for (int i=0;i<5;i++) 
		{
			// Samples are scaled by 1/8 before any filtering.
			pwf.present_speech[wp + i] = signal[offset + i] * 0.125;
		}
		
		//filtering and get new vector
		pwf.PWFilter(vector, wp);

		gain = this.gain.Predict();

		// new target vector
		pwf.Target(target_vector, vector, bsf, 1.0 / gain);

		
		// codebook search
		index = codebook.Index(target_vector);
		g728_codebook.Excitation(codebook_vector, index, gain);

		// recursive update start
		this.gain.Update(codebook_vector);

		this.pwf.Update(bsf, 5 * current, codebook_vector);

		// call adapters in turn
		count = (current + 1) & 3;
		if (current==0) 
		{
			this.gain.Adapter();
		} 
		else if (current==1) 
		{
			this.pwf.Adapter();
			
			if (bsf.test_bsf==1) 
			{
				double x[] = bsf.ao_bsf;
				bsf.ao_bsf = bsf.an_bsf;
				bsf.an_bsf = x;
			}
			if (bsf.test_bsf==1 || this.pwf.test_pwf==1) 
			{
				this.pwf.Impulse_vcalv(codebook, bsf);
				codebook.Shape_convolution();
			}
		} 
		else if (current==3) 
		{
			bsf.Adapter(a_inverse, tilt_weight, 105);
		}	
		return (short) index;
	}

	/**
	 * Encodes 20 samples from samples[sampleOffset] into four codewords packed into 5 bytes at
	 * packed[packedOffset], most significant bit first.
	 */
	public final void encode(byte packed[], int packedOffset, short samples[], int sampleOffset)
	{
		g728_utils.validatePackedData(packed, packedOffset, samples, sampleOffset);

		long bits = 0;
		// Each codeword takes 10 bits, so the four fill 40 bits with the first in bits 39..30.
		for (int i=0;i<4;i++) bits = (bits << 10) | encode(samples, sampleOffset + 5 * i);
		// For i = 0 the shift of 32 keeps bits 39..32, and for i = 4 the shift of 0 keeps bits
		// 7..0.
		for (int i=0;i<5;i++) packed[packedOffset + i] = (byte) (bits >> (32 - 8 * i));
	}
}
