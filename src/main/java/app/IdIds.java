/*
 * Aliases for view id resources, each constant equal to its R.id value.
 */
package app;

public final class IdIds {
  public static final int generalId =  R.id.general;
  public static final int badgeId =  R.id.badge;
  public static final int splashScreenId =  R.id.splash_screen;
  public static final int mainActivityId =  R.id.mainActivity;
}
