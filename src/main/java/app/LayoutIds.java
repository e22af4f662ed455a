/*
 * Aliases for layout resource ids, each equal to its R.layout value, so other code can refer to
 * layouts through these names.
 */
package app;

public final class LayoutIds {
  public static final int aboutFeature =  R.layout.about_feature;
  public static final int fragmentAboutEn =  R.layout.fragment_about_en;
  public static final int mopubNativeAdTemplate =  R.layout.mopub_native_ad_template;
  public static final int viewAppBar =  R.layout.view_app_bar;
  /**
   * These names do not follow the resource names: layoutOne is view_banner and layoutThree is
   * view_native_ad.
   */
  public static final int layoutOne =  R.layout.view_banner;
  public static final int layoutThree =  R.layout.view_native_ad;
  public static final int activityMoreApp =  R.layout.activity_more_app;
  public static final int moreAppsPopup =  R.layout.activity_more_apps_popup;
}
