/*
 * Stand-in for android.support.v7.media.MediaRouteSelector (mediarouter-v7, served by no registry reached here).
 * The App only declares a field of this type.
 */
package android.support.v7.media;

public final class MediaRouteSelector {
}
