package priraTix.g728;

/**
 * G.728 Decoder implementation: codewords back to speech, through the synthesis filter and the
 * postfilter. Filter memories carry from call to call, so codewords must arrive in order.
 */
public final class g728_decoder implements Constants, g728_constants
{
	g728_gain     gain;
	g728_filter_bs bsf;
	g728_filter_ps psf;

	/**
	 * 260 = 240 history samples (the postfilter adapter reads 100 samples and lags up to 140
	 * before them, more than the 105 of the synthesis adapter) plus 20 new samples.
	 */
	double quantized_speech[] = new double[260];
	double ao_bsf[] = new double[50];
	double an_bsf[] = new double[50];

	int count=0;

	public g728_decoder()
	{
		bsf = new g728_filter_bs(quantized_speech, 240, an_bsf, ao_bsf);
		psf = new g728_filter_ps(quantized_speech, 240);
		gain = new g728_gain();
		g728_utils.SetValue(gain.gain_filter.delay, -g728_gain.GOFF);
	}

	public final void reset()
	{
		count = 0;

		g728_utils.Clean(ao_bsf);
		g728_utils.Clean(an_bsf);
		g728_utils.Clean(quantized_speech);

		bsf.reset();
		psf.reset();
		gain.reset();

		g728_utils.SetValue(gain.gain_filter.delay, -g728_gain.GOFF);
	}

	/**
	 * Decodes one codeword into 5 samples at samples[offset].
	 */
	public final void decode(short samples[], int offset, short code)
	{
		double excitation[] = new double[5];
		double output[] = new double[5];

		g728_utils.validateData(samples, offset);

		int current = count;
		int sp = 240 + 5 * current;

		double gain = this.gain.Predict();
		g728_codebook.Excitation(excitation, code & 1023, gain);
		this.gain.Update(excitation);

		bsf.Reconstruct_speech(excitation, sp);
		// The pitch is extracted after the second vector of the cycle, so the residual of vectors
		// 2, 3, 0 and 1 fills the 20 new places of its history in that order.
		psf.Inverse_filter(psf.offset_d + 80 + 5 * ((current + 2) & 3), sp);
		psf.Postfilter(output, sp);

		// The gain and synthesis adapters run on the same vectors of the cycle as in the encoder,
		// so both hold the same synthesis filter. The long-term postfilter changes from the third
		// vector, the short-term one from the first vector of the next cycle.
		count = (current + 1) & 3;
		if (current==0)
		{
			this.gain.Adapter();
		}
		else if (current==1)
		{
			if (bsf.test_bsf==1)
			{
				double x[] = bsf.ao_bsf;
				bsf.ao_bsf = bsf.an_bsf;
				bsf.an_bsf = x;
			}
			psf.Adapter(sp + 5);
		}
		else if (current==3)
		{
			bsf.Adapter(psf, 240);
			psf.Coeff_calculate();
		}

		// Back from the 1/8 scale, rounded and clipped to 16 bits.
		for (int i=0;i<5;i++)
		{
			double s = Math.rint(output[i] * 8.0);
			samples[offset + i] = (short) Math.max(-32768.0, Math.min(32767.0, s));
		}
	}

	/**
	 * Unpacks 5 bytes (four 10-bit codewords, most significant bit first) into 20 samples at
	 * samples[sampleOffset].
	 */
	public final void decode(short samples[], int sampleOffset, byte packed[], int packedOffset)
	{
		g728_utils.validatePackedData(packed, packedOffset, samples, sampleOffset);

		long bits = 0;
		for (int i=0;i<5;i++) bits = (bits << 8) | (packed[packedOffset + i] & 0xff);
		for (int i=0;i<4;i++) decode(samples, sampleOffset + 5 * i, (short) ((bits >> (30 - 10 * i)) & 1023));
	}
}
