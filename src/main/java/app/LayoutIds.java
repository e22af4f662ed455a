package app;

public final class LayoutIds {
  public static final int aboutFeature =  R.layout.about_feature;
  public static final int fragmentAboutEn =  R.layout.fragment_about_en;
  public static final int mopubNativeAdTemplate =  R.layout.mopub_native_ad_template;
  public static final int viewAppBar =  R.layout.view_app_bar;
}
