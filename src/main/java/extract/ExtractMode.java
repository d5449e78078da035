package extract;

/**
 * Which tags exiftool reads.
 */
public enum ExtractMode {
    /** Every tag, with its group. */
    ALL
}
