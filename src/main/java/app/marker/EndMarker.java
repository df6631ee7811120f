/*
 * Declares three end marker constants, each named in lowercase.
 */
package app.marker;

public enum EndMarker {
    circle,
    arrow,
    none
}
