/*
 * Stand-in for android.support.v7.media.MediaRouter (mediarouter-v7, served by no registry reached here).
 * The App only declares fields of this type; nothing routes media here.
 */
package android.support.v7.media;

public final class MediaRouter {

    public static abstract class Callback {
    }
}
