/*
 * Predicts a linear excitation gain from past log-gains with a 10-tap linear predictor, whose
 * coefficients are re-fitted from a windowed log-gain history. For each vector, Predict shifts the
 * log-gain history and returns the gain, then Update writes the new vector's log-gain into slot 0.
 * Adapter reads slots 0-3 as the four newest log-gains.
 */
package priraTix.g728;

final class g728_gain implements g728_constants
{
	// Constat for the bandwidth expanssion.
	static final double M_LN10 = 2.302585092994046;
	static final double M_LOG10E = 0.4342944819032518;
	/**
	 * FACGP0..9 are 0.90625 raised to the powers 1..10.
	 */
	static final double FACGP0 = 0.90625;				// Bandwidth expansion adapted FAC^i
	static final double FACGP1 = 0.8212890625;
	static final double FACGP2 = 0.74432373046875;
	static final double FACGP3 = 0.67449951171875;
	static final double FACGP4 = 0.61126708984375;
	static final double FACGP5 = 0.553955078125;
	static final double FACGP6 = 0.50201416015625;
	static final double FACGP7 = 0.4549560546875;
	static final double FACGP8 = 0.41229248046875;
	static final double FACGP9 = 0.3736572265625;



	// Analysis window for the log-gain adapter
	static final double[] GAIN_wnrlg =
	{
		0.583953857421875,
		0.6053466796875,
		0.62750244140625,
		0.650482177734375,
		0.67431640625,
		0.699005126953125,
		0.724578857421875,
		0.751129150390625,
		0.77862548828125,
		0.80712890625,
		0.836669921875,
		0.8673095703125,
		0.899078369140625,
		0.9320068359375,
		0.96148681640625,
		0.982757568359375,
		0.995635986328125,
		0.999969482421875,
		0.995819091796875,
		0.983154296875,
		0.962066650390625,
		0.932769775390625,
		0.8955078125,
		0.8505859375,
		0.79840087890625,
		0.7393798828125,
		0.674072265625,
		0.602996826171875,
		0.526763916015625,
		0.446014404296875,
		0.361480712890625,
		0.273834228515625,
		0.183868408203125,
		0.09234619140625
	};
	/**
	 * Reciprocal of the 5-sample vector length, which turns the energy sum into a mean.
	 */
	static final double DIMINV = 0.2;
	/**
	 * Log-gain offset in dB, removed in Update and added back in Predict.
	 */
	static final int GOFF = 32;

	static final int	LPCLG = 10;								// No. of predictor coefficients.
	static final int NONRLG = 20;							// No. of vectors in LPC-update cycle.
	static final int NUPDATE = 4;							// No. of vectors in gain-update cycle.

	g728_filter_w gain_filter = new g728_filter_w();
	double[] recursive_gain = new double[LPCLG+1];
	double[] a_gain = new double[LPCLG];
	double[] past_gain = new double[LPCLG+NONRLG+NUPDATE];

	g728_gain()
	{
		g728_utils.Clean(a_gain);
		g728_utils.Clean(past_gain);
		g728_utils.Clean(recursive_gain);
		// With the other coefficients zero, the first prediction is ar = 32, a linear gain of
		// about 39.8.
		a_gain[0]=-1.0;					//Initial stabilization
	}

	final void reset()
	{
		g728_utils.Clean(a_gain);
		g728_utils.Clean(past_gain);
		g728_utils.Clean(recursive_gain);
		a_gain[0]=-1.0;					//Initial stabilization
		gain_filter.reset();
	}

	final double Predict()
	{
		// ar is GOFF minus the sum of delay[i]*a_gain[i]; the loop also moves each delay one slot
		// older, dropping delay[9] and leaving delay[0] duplicated until Update overwrites it.
		double ar=GOFF-gain_filter.delay[LPCLG-1]*a_gain[LPCLG-1];
		//Recursive Predictor
		for(int i=LPCLG-2;i>=0;i--)
		{
			double A=gain_filter.delay[i];
			ar -= A*a_gain[i];
			gain_filter.delay[i+1] = A;
		}
		double L;
		// Clamping to 0..60 dB keeps the returned gain between 1 and 1000.
		if(ar<=0.0)
		{
			L = 0.0;
		}
		else if(ar>60.0)
		{
			L = 60.0;
		}
		else
		{
			L = ar;
		}
		// dB to linear gain: exp(L*ln(10)/20)
		L=Math.exp(0.1151292546497023*L);
		// The constant is ln(10)/20, so L = 20 dB gives exp(2.3026) = 10.
		return L;
	}

	final void Update(double[] xp)
	{
		//We have first to calculate the gain coresponding the last 5 vectors
		double Sum = xp[0]*xp[0]+xp[1]*xp[1]+xp[2]*xp[2]+xp[3]*xp[3]+xp[4]*xp[4];
		Sum *= DIMINV; 										//Final Gain
		// A floor of 1 avoids log(0); silence stores 0 - 32 = -32.
		if (Sum < 1.0) Sum = 1.0;
		Sum = 4.342944819032518 * Math.log(Sum);						//Log-gain: 10*log10(Sum)
		gain_filter.delay[0] = Sum - GOFF;
	}

	final void Adapter()
	{
		double[] rc = new double[1];
		double[] alph = new double[LPCLG];
		double[] bet = new double[LPCLG+1];
		double[] gain_pass = new double[LPCLG+NONRLG+NUPDATE];

		g728_utils.Clean(bet);
		// Shifts out the NUPDATE oldest log-gains to make room at the end of the 34-entry history.
		g728_utils.Left_shift(past_gain, 0, NUPDATE, LPCLG+NONRLG);
		for(int i=0;i<NUPDATE;i++) past_gain[LPCLG+NONRLG+i] = gain_filter.delay[NUPDATE-1-i]; // Newest log-gains, oldest first
		g728_utils.Windowing(gain_pass, 0, past_gain, 0, GAIN_wnrlg, LPCLG+NONRLG+NUPDATE);

		// The recursive autocorrelation decays by 0.75 on each adaptation, while bet is rebuilt
		// every time.
		for(int i=0;i<=LPCLG;i++) recursive_gain[i] *= 0.75;		//Leakage Factor

		g728_utils.Corel_11(recursive_gain, 0, gain_pass, LPCLG, NUPDATE);
		g728_utils.Corel_11(bet, 0, gain_pass, LPCLG+NUPDATE, NONRLG);
		for(int i=0;i<=LPCLG;i++) bet[i] += recursive_gain[i];	//Sum of both contributions
		bet[0] *= (1 + 0.00390625);					//White noise correction

		// When Levdur_10 returns 0, the previous coefficients stay in use.
		if(g728_utils.Levdur_10(alph, bet, rc)!= 0)
		{
			//Weight Denominators
			a_gain[0] = FACGP0*alph[0];
			a_gain[1] = FACGP1*alph[1];
			a_gain[2] = FACGP2*alph[2];
			a_gain[3] = FACGP3*alph[3];
			a_gain[4] = FACGP4*alph[4];
			a_gain[5] = FACGP5*alph[5];
			a_gain[6] = FACGP6*alph[6];
			a_gain[7] = FACGP7*alph[7];
			a_gain[8] = FACGP8*alph[8];
			a_gain[9] = FACGP9*alph[9];
		}
	}
};
