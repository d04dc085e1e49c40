/*
 * Holds only the ten-value memory a synthesis filter carries between frames.
 */
package priraTix.g729a;

final class g729a_sinthesis_filter implements g729a_constants {

	/**
	 * Ten values of filter state kept between calls; zero on construction.
	 */
	float[] delay;		/* (10)			: memory		*/

	{
		delay = new float[10];
	}
}
