/*
 * Runs the 50th-order synthesis filter that turns excitation vectors into clamped reconstructed
 * speech, and periodically re-derives its coefficients from that speech. Reconstruct_speech
 * filters with the active set ao_bsf and writes five samples into the shared quantized_speech
 * buffer. Adapter windows the buffered speech and blends fresh autocorrelations with a decaying
 * recursive sum. It then solves for inverse LPC coefficients and a tilt, and stores scaled
 * order-50 coefficients in an_bsf. test_bsf tells the caller whether an_bsf now holds a new set
 * that it may swap with ao_bsf.
 */
package priraTix.g728;

/**
 * Backward synthesis filter.
 */
final class g728_filter_bs implements g728_constants
{
	/* tilt scaling factor */
	static final float TILTF = 0.15f;

	/**
	 * The 105 weights that Windowing applies to the speech history before the correlations are
	 * taken.
	 */
	final static double BSF_wnr[] =
	{
		0.602020263671875  ,  0.60638427734375   ,  0.610748291015625  ,  0.615142822265625  ,  0.619598388671875  ,
		0.62408447265625   ,  0.628570556640625  ,  0.63311767578125   ,  0.6376953125       ,  0.64227294921875   ,
		0.64691162109375   ,  0.651580810546875  ,  0.656280517578125  ,  0.661041259765625  ,  0.665802001953125  ,
		0.67059326171875   ,  0.675445556640625  ,  0.680328369140625  ,  0.68524169921875   ,  0.690185546875     ,
		0.695159912109375  ,  0.700164794921875  ,  0.705230712890625  ,  0.7103271484375    ,  0.7154541015625    ,
		0.720611572265625  ,  0.725830078125     ,  0.731048583984375  ,  0.736328125        ,  0.74163818359375   ,
		0.74700927734375   ,  0.75238037109375   ,  0.7578125          ,  0.7633056640625    ,  0.768798828125     ,
		0.77435302734375   ,  0.779937744140625  ,  0.78558349609375   ,  0.791229248046875  ,  0.79693603515625   ,
		0.802703857421875  ,  0.808502197265625  ,  0.8143310546875    ,  0.820220947265625  ,  0.826141357421875  ,
		0.83209228515625   ,  0.838104248046875  ,  0.844146728515625  ,  0.850250244140625  ,  0.85638427734375   ,
		0.862548828125     ,  0.8687744140625    ,  0.87506103515625   ,  0.881378173828125  ,  0.887725830078125  ,
		0.894134521484375  ,  0.900604248046875  ,  0.9071044921875    ,  0.91363525390625   ,  0.92022705078125   ,
		0.9268798828125    ,  0.933563232421875  ,  0.9403076171875    ,  0.94708251953125   ,  0.953948974609375  ,
		0.9608154296875    ,  0.967742919921875  ,  0.9747314453125    ,  0.981781005859375  ,  0.988861083984375  ,
		0.994842529296875  ,  0.998565673828125  ,  0.999969482421875  ,  0.999114990234375  ,  0.996002197265625  ,
		0.9906005859375    ,  0.98291015625      ,  0.9730224609375    ,  0.96087646484375   ,  0.946533203125     ,
		0.9300537109375    ,  0.91143798828125   ,  0.8907470703125    ,  0.8680419921875    ,  0.84332275390625   ,
		0.816680908203125  ,  0.7882080078125    ,  0.757904052734375  ,  0.72589111328125   ,  0.69219970703125   ,
		0.65692138671875   ,  0.62017822265625   ,  0.582000732421875  ,  0.54248046875      ,  0.501739501953125  ,
		0.4598388671875    ,  0.416900634765625  ,  0.373016357421875  ,  0.328277587890625  ,  0.28277587890625   ,
		0.236663818359375  ,  0.189971923828125  ,  0.142852783203125  ,  0.095428466796875  ,  0.047760009765625
	};
    /**
     * Per-coefficient factors: an_bsf[i] is BSF_facv[i] times the solved coefficient, so an_bsf[0]
     * is 0.98828125 times coefficients[0].
     */
    final static double BSF_facv[] =
	{
		0.98828125    ,  0.9766845703125 ,  0.96527099609375,  0.95391845703125,  0.9427490234375 ,
		0.93170166015625,  0.9207763671875 ,  0.9100341796875 ,  0.89935302734375,  0.8887939453125 ,
		0.87835693359375,  0.86810302734375,  0.85791015625   ,  0.84783935546875,  0.83795166015625,
		0.828125      ,  0.81842041015625,  0.808837890625  ,  0.79931640625   ,  0.78997802734375,
		0.78070068359375,  0.77154541015625,  0.76251220703125,  0.75360107421875,  0.7447509765625 ,
		0.73602294921875,  0.7274169921875 ,  0.7188720703125 ,  0.71044921875   ,  0.7021484375  ,
		0.69390869140625,  0.685791015625  ,  0.677734375     ,  0.6697998046875 ,  0.66192626953125,
		0.6541748046875 ,  0.64654541015625,  0.638916015625  ,  0.6314697265625 ,  0.62408447265625,
		0.61676025390625,  0.6094970703125 ,  0.60235595703125,  0.5953369140625 ,  0.58831787109375,
		0.5814208984375 ,  0.57464599609375,  0.56787109375   ,  0.56121826171875,  0.5546875
	};

	/* signal buffers */
	g728_filter_s synthesis_filter= new g728_filter_s(); 
	/**
	 * Autocorrelation lags 0..50, carried between adapter calls and multiplied by 0.75 on each
	 * call, so older speech fades geometrically.
	 */
	double recursive_bsf[] = new double[51];
	
	/**
	 * Shared with the encoder, not copied. The reset here leaves this buffer and both coefficient
	 * arrays alone, and the encoder's reset clears them.
	 */
	double quantized_speech[];
	int offset_quantized_speech;
	/**
	 * ao_bsf is the set used for filtering and an_bsf receives new results. The two are exchanged
	 * by swapping references.
	 */
	double ao_bsf[], an_bsf[];
	int test_bsf; // set when new filter coefficients are ready


	g728_filter_bs( double quantized[], int offset, double an[], double ao[])
	{
		test_bsf = 0;
		quantized_speech = quantized;
		offset_quantized_speech = offset;
		an_bsf = an;
		ao_bsf = ao;
		g728_utils.Clean(recursive_bsf);
	}
	
	final void reset()
	{
		test_bsf = 0;
		
		synthesis_filter.reset();
		g728_utils.Clean(recursive_bsf);
	}
	
	/**
	 * Backward synthesis filter.
	 * @param input excitation vector.
	 * @param inputRP write position in the reconstructed speech buffer.
	 */
	final void Reconstruct_speech(double input[], int inputRP)
	{
		double vector[] = new double[5];
	
		// Runs before the loop below, which adds onto whatever this call leaves in the delay line.
		g728_utils.IIR_50(vector, ao_bsf, synthesis_filter.delay);
		
		int rp=0;
		int wp=0;
		
		// filter the input with the first four coefficients
		double t1 = input[rp++], t2=0.0f, t3=0.0f, t4=0.0f;
		double a1 = ao_bsf[0], a2 = ao_bsf[1];
		double a3 = ao_bsf[2], a4 = ao_bsf[3];
		
		synthesis_filter.delay[wp+4] += t1;
		for (int i=1;i<5;i++) 
		{
			double r = input[rp++] - a4 * t4 - a3 * t3 - a2 * t2 - a1 * t1;
			t4 = t3;
			t3 = t2;
			t2 = t1;
			t1 = r;
			// Outputs are stored newest first: i = 1 writes delay[3] and i = 4 writes delay[0],
			// after the first sample went to delay[4].
			synthesis_filter.delay[wp+(5 - 1) - i] += r;
		}
		
		for (int i=0;i<5;i++) 
		{
			if (synthesis_filter.delay[wp+i]>4095.0) 
				synthesis_filter.delay[wp+i]=4095.0;
			// The negated test also catches NaN, because any comparison with NaN is false, so such
			// a value becomes -4095.
			if (!(synthesis_filter.delay[wp+i]>=-4095.0)) 
				synthesis_filter.delay[wp+i]=-4095.0;
		}
		
		// Reverses the newest-first delay order, so the buffer receives the five samples oldest
		// first.
		for (int i=0;i<5;i++) 
			quantized_speech[inputRP+i]=synthesis_filter.delay[wp + (5 - 1 - i)];
	}

	/**
	 * Backward synthesis filter adapter.
	 * Input:  reconstructed signal, start address offset.
	 * Output: inverse LPC coefficients, tilt and new synthesis coefficients.
	 * @param psf filter receiving the inverse LPC coefficients and the tilt
	 * @param offset offset of new input data
	 */
	final void Adapter(g728_filter_ps psf, int offset)
	{
		double rr[]=new double[51];
		double rt[]=new double[105]; 
		double coefficients[] = new double[50];
		double err;
		double tilt_weight[] = new double[1];

		// With the encoder's offset of 105, both start indices come out as 0.
		int i0 = offset_quantized_speech - offset;
		int i1 = offset_quantized_speech - 105;
		
		g728_utils.Clean(rr);

		g728_utils.Left_shift(quantized_speech, i0 , 20, offset);
		
		g728_utils.Windowing(rt, 0 ,quantized_speech, i1, BSF_wnr, 105);				

		// The decay must happen before this call's correlations are added, or the newest block
		// would be scaled down too.
		for (int i = 0; i <= 50; i++) recursive_bsf[i] = recursive_bsf[i]* 0.75;
		
		// Both correlation groups use 20 and 35 as their second counts, so lag 0 and the four
		// blocks of ten lags at 11, 21, 31 and 41 are covered.
		g728_utils.Corel_11(recursive_bsf, 0, rt, 50, 20);
		for (int i = 1; i <=4; i++) g728_utils.Corel_10(recursive_bsf, (10 * i) + 1, rt, 50, 20, (10 * i) + 1);
		
		g728_utils.Corel_11(rr, 0, rt, 70, 35);
		
		for (int i = 1; i <=4; i++) g728_utils.Corel_10(rr, (10 * i) + 1, rt, 70, 35, (10 * i) + 1);		

		// rr is then this call's correlation plus the decayed history, lag by lag.
		for (int i = 0; i <= 50; i++) rr[i] += recursive_bsf[i];

		// Raises the lag-0 term by 1/256 of itself before the recursion.
		rr[0] = 1.00390625 * rr[0]; 

		// tiltz is stored multiplied by TILTF, so a stored 0.03 enters the recursion as 0.2 and
		// the result is multiplied by 0.15 again.
		tilt_weight[0] = psf.tiltz / TILTF;
		err = 0.0;
		// With rr[50] zero, err stays 0 and no coefficients are updated.
		if (rr[50]!=0.0) err = g728_utils.Levdur_10(coefficients, rr, tilt_weight);

		psf.tiltz = tilt_weight[0] * TILTF;
		
		if (err!=0.0)
		{
			// The first ten coefficients are handed out even when the order-50 step then fails.
			for (int i = 0; i < 10; i++) psf.a_inverse[i] = coefficients[i];
			// The order-50 recursion picks up from the order-10 error and overwrites coefficients.
			if (g728_utils.Levdur_50(coefficients, rr, err)!=0.0)
			{
				for (int i = 0; i < 50; i++) 
				{
					an_bsf[i] = BSF_facv[i]*coefficients[i];
				}     
				test_bsf= 1;
				return;
			}
		}
		// Clears the flag on a zero error or when the order-50 recursion fails, so the caller does
		// not swap in stale an_bsf values.
		test_bsf=0;
	}
	
	/**
	 * Performs the same adaptation as the other Adapter, but reads and writes the tilt through
	 * tiltz[0] and fills the caller's a_inverse. It also sets test_bsf the same way.
	 */
	final void Adapter(double a_inverse[], double tiltz[] , int offset)
	{
		double rr[]=new double[51];
		double rt[]=new double[105]; 
		double coefficients[] = new double[50];
		double err;
		double tilt_weight[] = new double[1];

		int i0 = offset_quantized_speech - offset;
		int i1 = offset_quantized_speech - 105;
		
		g728_utils.Clean(rr);

		g728_utils.Left_shift(quantized_speech, i0 , 20, offset);
		
		g728_utils.Windowing(rt, 0 ,quantized_speech, i1, BSF_wnr, 105);				

		for (int i = 0; i <= 50; i++) recursive_bsf[i] = recursive_bsf[i]* 0.75;
		
		g728_utils.Corel_11(recursive_bsf, 0, rt, 50, 20);
		for (int i = 1; i <=4; i++) g728_utils.Corel_10(recursive_bsf, (10 * i) + 1, rt, 50, 20, (10 * i) + 1);
		
		g728_utils.Corel_11(rr, 0, rt, 70, 35);
		
		for (int i = 1; i <=4; i++) g728_utils.Corel_10(rr, (10 * i) + 1, rt, 70, 35, (10 * i) + 1);		

		for (int i = 0; i <= 50; i++) rr[i] += recursive_bsf[i];

		rr[0] = 1.00390625 * rr[0]; 

		tilt_weight[0] = tiltz[0] / TILTF;
		err = 0.0;
		// As above, a zero rr[50] leaves err at 0, which skips every coefficient update and clears
		// test_bsf.
		if (rr[50]!=0.0) err = g728_utils.Levdur_10(coefficients, rr, tilt_weight);

		tiltz[0] = tilt_weight[0] * TILTF;
		
		if (err!=0.0)
		{
			for (int i = 0; i < 10; i++) a_inverse[i] = coefficients[i];
			if (g728_utils.Levdur_50(coefficients, rr, err)!=0.0)
			{
				for (int i = 0; i < 50; i++) 
				{
					an_bsf[i] = BSF_facv[i]*coefficients[i];
				}     
				test_bsf= 1;
				return;
			}
		}
		test_bsf=0;
	}
	
}
