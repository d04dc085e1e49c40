package priraTix.g728;

/**
 * Filter state of three values.
 */
final class g728_filter_e implements g728_constants
{
	/**
	 * Three state values; the constructor and reset both zero them.
	 */
	double y1,y2,y3;

	g728_filter_e()
	{
		y1=0.0;
		y2=0.0;
		y3=0.0;
	}

	final void reset()
	{
		y1=0.0;
		y2=0.0;
		y3=0.0;
	}
}
