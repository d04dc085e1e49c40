package priraTix.g728;

/**
 * Implemented by the G.728 classes; it holds no constants yet.
 */
interface g728_constants
{
}
