package priraTix.g729a;

/**
 * Constants shared by the classes of the G.729 Annex A coder; none are needed yet.
 */
interface g729a_constants {
}
