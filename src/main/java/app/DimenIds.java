/*
 * Re-exposes dimension resource ids under other constant names, each equal to its R.dimen value.
 */
package app;

public final class DimenIds {
  public static final int activityHorizontalMargin =  R.dimen.activity_horizontal_margin;
  public static final int textMargin =  R.dimen.text_margin;
  public static final int fromTop =  R.dimen._6sdp;
  public static final int imageSize =  R.dimen.image_size;
}
