/*
 * Holds a single float of filter state, x1, and nothing else.
 */
package priraTix.g729;

final class g729_tilt_filter {

	float x1;
}
