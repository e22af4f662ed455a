/*
 * Attribute arrays and index constants for reading styled attributes; positions 0 and 1 of
 * attrsMain are thumbnail and autoLoad.
 */
package app;

public final class StyleableIds {
  public static final int indexFirst = 0;
  public static final int indexSecond = 1;
  public static final int indexDefault = 0;
  public static final int[] attrsMain =  {
    R.attr.thumbnail, R.attr.autoLoad
  };
  public static final int[] attrsExtra =  {
    R.attr.typefaceStyle
  };
}
