package priraTix.g729;

/**
 * Constants shared by the classes of the G.729 coder; none are needed yet.
 */
interface g729_constants {
}
