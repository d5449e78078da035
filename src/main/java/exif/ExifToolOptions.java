package exif;

/**
 * How ExifToolRunner runs exiftool.
 */
public enum ExifToolOptions {
    /** One exiftool process kept open for every command. */
    STAY_OPEN
}
