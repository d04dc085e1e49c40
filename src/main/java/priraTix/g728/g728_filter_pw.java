package priraTix.g728;

final class g728_filter_pw implements g728_constants
{
	// Constants for the bandwitdh expansion
	static final double	WPCF0 =  0.5999755859375;		// Pole factors
	static final double	WPCF1 =  0.3599853515625;
	static final double	WPCF2 =  0.21600341796875;
	static final double	WPCF3 =  0.12957763671875;
	static final double	WPCF4 =  0.0777587890625;
	static final double	WPCF5 =  0.046630859375;
	static final double	WPCF6 =  0.02801513671875;
	static final double	WPCF7 =  0.01678466796875;
	static final double	WPCF8 =  0.01007080078125;
	static final double	WPCF9 =  0.00604248046875;
	/**
	 * Each zero factor is 0.9 raised to the power i+1 on the same grid, so WZCF1 is close to 0.81.
	 */
	static final double	WZCF0 =  0.9000244140625;		// Zeros factors
	static final double	WZCF1 =  0.80999755859375;
	static final double	WZCF2 =  0.72900390625;
	static final double	WZCF3 =  0.6561279296875;
	static final double	WZCF4 =  0.59051513671875;
	static final double	WZCF5 =  0.53143310546875;
	static final double	WZCF6 =  0.478271484375;
	static final double	WZCF7 =  0.43048095703125;
	static final double	WZCF8 =  0.38739013671875;
	static final double	WZCF9 =  0.34869384765625;

	// Analysis window for the weighting filter adapter
	static final double[] PWF_wnrw =
	{
		0.581085205078125,
		0.591217041015625,
		0.6015625,
		0.612091064453125,
		0.622772216796875,
		0.6336669921875,
		0.644744873046875,
		0.656005859375,
		0.66748046875,
		0.67913818359375,
		0.691009521484375,
		0.703094482421875,
		0.71539306640625,
		0.727874755859375,
		0.7406005859375,
		0.753570556640625,
		0.7667236328125,
		0.780120849609375,
		0.79376220703125,
		0.807647705078125,
		0.821746826171875,
		0.83612060546875,
		0.850738525390625,
		0.8656005859375,
		0.8807373046875,
		0.896148681640625,
		0.91180419921875,
		0.927734375,
		0.943939208984375,
		0.96044921875,
		0.975372314453125,
		0.98681640625,
		0.994720458984375,
		0.99908447265625,
		0.999847412109375,
		0.9970703125,
		0.99072265625,
		0.980865478515625,
		0.96746826171875,
		0.95062255859375,
		0.930389404296875,
		0.906829833984375,
		0.880035400390625,
		0.85009765625,
		0.817108154296875,
		0.781219482421875,
		0.742523193359375,
		0.701171875,
		0.6573486328125,
		0.61114501953125,
		0.562774658203125,
		0.51239013671875,
		0.460174560546875,
		0.40631103515625,
		0.35101318359375,
		0.29443359375,
		0.23681640625,
		0.178375244140625,
		0.1192626953125,
		0.059722900390625
	};
	/**
	 * The window table has NONRW*2 = 60 entries, one for each sample held in past_speech.
	 */
	static final int NONRW = 30;

	g728_filter_w weghted_zero = new g728_filter_w();
	g728_filter_w weghted_pole = new g728_filter_w();
	/**
	 * The _z memories belong to the filters run by Target and Update. They are kept apart from the
	 * memories that PWFilter advances on the input speech.
	 */
	g728_filter_w weghted_zero_z = new g728_filter_w();
	g728_filter_w weghted_pole_z = new g728_filter_w();

	/**
	 * Oldest sample first. Each Adapter call drops the oldest 20 samples and puts present_speech
	 * at indices 40..59.
	 */
	double[] past_speech = new double[NONRW*2];
	/**
	 * Four 5-sample vectors. PWFilter reads 5 samples from start_vector, so start_vector must stay
	 * within 0..15.
	 */
	double[] present_speech = new double[20];
	/**
	 * Lags 0..10 of the recursive autocorrelation part, carried across Adapter calls.
	 */
	double[] recursive_pwf = new double[11];

	double[] z_pwf = new double[10];			// Weighted Zero Coeficients
	double[] p_pwf = new double[10];			// Weighted Pole Coeficients

	/**
	 * This is 1 after an Adapter call derived new coefficients, and 0 after a failed call or a
	 * reset.
	 */
	int   test_pwf = 0;					// Initializing in not adaptate

	g728_filter_pw()
	{
		// Clean all registers.
		g728_utils.Clean(z_pwf);
		g728_utils.Clean(p_pwf);
		g728_utils.Clean(past_speech);
		g728_utils.Clean(recursive_pwf);
		g728_utils.Clean(present_speech);
	}

	// Initializing
	final void reset()
	{
		test_pwf = 0;						// Initializing Filter Parameters in not adaptate
		weghted_zero.reset();
		weghted_pole.reset();
		weghted_zero_z.reset();
		weghted_pole_z.reset();

		// Clean all registers.
		g728_utils.Clean(z_pwf);
		g728_utils.Clean(p_pwf);
		g728_utils.Clean(past_speech);
		g728_utils.Clean(recursive_pwf);
		g728_utils.Clean(present_speech);
	}

	/////////////////////////////////////////////////////////////////////
	//This function applies the perceptual weighting filter to one     //
	//vector of the input speech.                                      //
	/////////////////////////////////////////////////////////////////////
	final void PWFilter(double[] weighted, int start_vector)
	{
		// The zero section's output feeds the pole section, and each section keeps its own memory
		// across calls.
		double[] zero_out = new double[5];
		// Zero section followed by the pole section.
		g728_utils.FIR(zero_out, 0, present_speech, start_vector, z_pwf, weghted_zero.delay);
		g728_utils.IIR(weighted, 0, zero_out, 0, p_pwf, weghted_pole.delay);
	}

	/////////////////////////////////////////////////////////////////////
	//This function computes the impulse response of the cascaded      //
	//synthesis and weighting filters.                                 //
	/////////////////////////////////////////////////////////////////////
	final void Impulse_vcalv(g728_codebook CB, g728_filter_bs bs)
	{
		// Only the weighted response is kept, in CB.h. The synthesis-only response in ps1 is
		// discarded.
		double[] ps1 = new double[5];
		Complex_filter(CB.h, ps1, CB.one_vector, z_pwf, p_pwf, bs.ao_bsf);
	}

	// Zero-state response of the synthesis filter (pg) and of the
	// following weighting filter (ps) for a 5-sample input x.
	private void Complex_filter(double[] ps, double[] pg, double[] x, double[] z, double[] p, double[] a)
	{
		double xout0;
		double yout0;
		double xin0,xin1,xin2,xin3;
		double yin0,yin1,yin2,yin3;
		double a0,a1,a2,a3;
		double p0,p1,p2,p3;
		double z0,z1,z2,z3;
		double zsum;

		xin0=x[0];
		xin1=xin2=xin3=0.0;
		yin0=x[0];
		yin1=yin2=yin3=0.0;

		// Only four taps of each filter are read. With zero initial state, output i depends on at
		// most i <= 4 earlier samples, so later taps cannot reach these 5 outputs.
		a0=a[0]; a1=a[1]; a2=a[2]; a3=a[3];
		z0=z[0]; z1=z[1]; z2=z[2]; z3=z[3];
		p0=p[0]; p1=p[1]; p2=p[2]; p3=p[3];

		// At time 0 both filters have empty memory and a leading coefficient of 1, so both outputs
		// equal the input. For an impulse x = {1,0,0,0,0}, the next step gives pg[1] = -a[0] and
		// ps[1] = -a[0] + z[0] - p[0].
		ps[0]=x[0];
		pg[0]=x[0];

		for(int i =1; i < 5; i++)
		{
			xout0 = x[i] - xin3*a3 - xin2*a2 - xin1*a1 - xin0*a0;
			zsum = xin3*z3 + xin2*z2 + xin1*z1 + xin0*z0;
			yout0 = -yin3*p3 - yin2*p2 - yin1*p1 - yin0*p0 + xout0 + zsum;
			xin3 = xin2;
			xin2 = xin1;
			xin1 = xin0;
			xin0 = xout0;
			yin3 = yin2;
			yin2 = yin1;
			yin1 = yin0;
			yin0 = yout0;

			ps[i]=yout0;
			pg[i]=xout0;
		}
	}

	////////////////////////////////////////////////////////////////
	//This function adds the response to the chosen vector to the  //
	//filter memories.                                             //
	////////////////////////////////////////////////////////////////
	final void Update(g728_filter_bs bs, int start_vector, double[] new_vector)
	{
		double[] weighted = new double[5];	// Weighted filter output
		double[] synthesized = new double[5];	// Synthesis filter output

		// This is the zero-state response of the chosen vector. Adding it to the zero-input
		// response, which the memories are expected to hold already (see Target), gives the full
		// output.
		Complex_filter(weighted, synthesized, new_vector, z_pwf, p_pwf, bs.ao_bsf);

		for(int i=0;i<5;i++)
		{
			// The memories keep the newest sample at index 0, hence the reversed index 4-i.
			bs.synthesis_filter.delay[i] += synthesized[4-i];
			// The clamp to ±4095 comes after the addition and touches only the five new samples,
			// so the stored memory and the emitted quantized speech both hold clamped values.
			if(bs.synthesis_filter.delay[i] > 4095) bs.synthesis_filter.delay[i] = 4095;
			if(bs.synthesis_filter.delay[i] <- 4095) bs.synthesis_filter.delay[i] = -4095;
			weghted_pole_z.delay[i] += weighted[4-i];
		}
		for(int i=0;i<10;i++)
		{
			// The zero section's input is the synthesis output, which is final at this point, so
			// its memory is copied rather than accumulated.
			weghted_zero_z.delay[i] = bs.synthesis_filter.delay[i];		// LPC Delay Filter
		}
		for(int i=0;i<5;i++)
		{
			// Reading delay[4-i] undoes the newest-first order, so the vector is written oldest
			// sample first.
			bs.quantized_speech[bs.offset_quantized_speech+start_vector+i] = bs.synthesis_filter.delay[4-i];
		}
	}

	/**
	 * Builds the search target: xx minus the zero-input response of the synthesis and weighting
	 * filters, scaled by bj. It must run before Update for the same vector, because it advances
	 * the memories that Update adds to.
	 */
	final void Target(double[] target, double[] xx, g728_filter_bs bs, double bj)
	{
		double[] Vec = new double[5];		// Zero-input response
		double[] Vec1 = new double[5];		// Zero section output
		// In this point the LPC and PWF Filter delays are actualized
		// Synthesis Filter
		g728_utils.IIR_50(Vec, bs.ao_bsf, bs.synthesis_filter.delay);
		g728_utils.FIR(Vec1, 0, Vec, 0, z_pwf, weghted_zero_z.delay);
		g728_utils.IIR(Vec, 0, Vec1, 0, p_pwf, weghted_pole_z.delay);
		// Target Vector
		for(int i=0;i<5;i++)
		{
			target[i] = (xx[i]-Vec[i])*bj;
		}
	}

	final void Adapter()
	{
		int i;
		double[] acf = new double[11];
		double[] alph = new double[10];
		double[] speech_pass = new double[NONRW*2];
		double[] rc = new double[1];

		g728_utils.Clean(acf);
		g728_utils.Left_shift(past_speech, 0, 20, 40);
		g728_utils.Copy(past_speech, 40, present_speech, 0, 20);

		g728_utils.Windowing(speech_pass, 0, past_speech, 0, PWF_wnrw, NONRW*2);

		// Halving the old recursive part on each call makes older speech fade out. The decay is
		// applied before Corel_11 writes this call's recursive contribution.
		for(i=0;i<=10;i++) recursive_pwf[i] *= 0.5;			// Leakage Factor

		g728_utils.Corel_11(recursive_pwf, 0, speech_pass, 10, 20);
		// The newest NONRW windowed samples form the non-recursive part, which is computed fresh
		// on each call.
		g728_utils.Corel_11(acf, 0, speech_pass, NONRW, NONRW);
		for(i=0;i<=10;i++) acf[i] += recursive_pwf[i];		// Sum of recursive and non-recursive parts

		// Raises lag 0 by 1/256 to keep the Levinson-Durbin recursion well conditioned; for
		// example, 1000 becomes 1003.90625.
		acf[0] *= (1 + 0.00390625);								// White noise correction

		// A zero return leaves z_pwf and p_pwf unchanged and only clears test_pwf.
		if(g728_utils.Levdur_10(alph, acf, rc) != 0.0)
		{
			// Weighter Zero
			z_pwf[0] = WZCF0*alph[0];
			p_pwf[0] = WPCF0*alph[0];
			// Weighter Numerators and Denominators
			z_pwf[1] = WZCF1*alph[1];
			p_pwf[1] = WPCF1*alph[1];

			z_pwf[2] = WZCF2*alph[2];
			p_pwf[2] = WPCF2*alph[2];

			z_pwf[3] = WZCF3*alph[3];
			p_pwf[3] = WPCF3*alph[3];

			z_pwf[4] = WZCF4*alph[4];
			p_pwf[4] = WPCF4*alph[4];

			z_pwf[5] = WZCF5*alph[5];
			p_pwf[5] = WPCF5*alph[5];

			z_pwf[6] = WZCF6*alph[6];
			p_pwf[6] = WPCF6*alph[6];

			z_pwf[7] = WZCF7*alph[7];
			p_pwf[7] = WPCF7*alph[7];

			z_pwf[8] = WZCF8*alph[8];
			p_pwf[8] = WPCF8*alph[8];

			z_pwf[9] = WZCF9*alph[9];
			p_pwf[9] = WPCF9*alph[9];

			test_pwf=1;						//Initializing Filter Parameters is adaptate
		}
		else
		{
			test_pwf=0;						//Initializing Filter Parameters in not adaptate
		}
	}
};
