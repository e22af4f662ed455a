/*
 * Aliases for drawable resource ids, each equal to its R.drawable value.
 */
package app;

public final class DrawableIds {
  public static final int icDone =  R.drawable.ic_done;
  public static final int defaultThumbnail =  R.drawable.default_thumbnail;
}
