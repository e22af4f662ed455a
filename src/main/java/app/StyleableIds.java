package app;

public final class StyleableIds {
  public static final int attrsMainContentInsetLeft = 0;
  public static final int attrsMainElevation = 1;
  public static final int attrsExtraSubtitle = 0;
  public static final int[] attrsMain =  {
    R.attr.contentInsetLeft, R.attr.elevation
  };
  public static final int[] attrsExtra =  {
    R.attr.subtitle
  };
}
