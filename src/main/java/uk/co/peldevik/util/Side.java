/*
 * Lists seven positions: the four edges, front, back and center.
 */
package uk.co.peldevik.util;

public enum Side {
    TOP,
    LEFT,
    BOTTOM,
    RIGHT,
    FRONT,
    BACK,
    CENTER
}
