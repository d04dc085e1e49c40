package priraTix.g728;

/**
 * Implemented by the public G.728 classes; it holds no constants yet.
 */
public interface Constants
{
}
