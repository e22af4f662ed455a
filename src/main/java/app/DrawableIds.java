package app;

public final class DrawableIds {
  public static final int icDone =  R.drawable.ic_done;
}
