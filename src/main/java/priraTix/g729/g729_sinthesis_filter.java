/*
 * Holds the ten-value delay memory of the synthesis filter.
 */
package priraTix.g729;

final class g729_sinthesis_filter implements g729_constants {

	float[] delay;		/* (10)			: memory		*/

	{
		delay = new float[10];
	}
}
