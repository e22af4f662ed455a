/*
 * Collects view ids from R.id under fixed field names, so other code can name a thumbnail, title,
 * close button, banner or native-ad view through this one class. Each field holds the value of
 * exactly one R.id entry. The snake_case ids in R appear here under camelCase names, for example
 * title_label as titleLabel.
 */
package app;

public final class IdRes {
  public static final int thumbnail =  R.id.thumbnail;
  public static final int icon =  R.id.icon;
  public static final int title =  R.id.title;
  public static final int description =  R.id.description;
  public static final int button =  R.id.button;
  public static final int titleLabel =  R.id.title_label;
  public static final int content =  R.id.content;
  public static final int close =  R.id.close;
  public static final int outside =  R.id.outside;
  public static final int adContainer =  R.id.adContainer;
  public static final int bannerContainer =  R.id.banner_container;
  public static final int btnClose =  R.id.btn_close;
  public static final int imgPopup =  R.id.img_popup;
  public static final int adHeadline =  R.id.ad_headline;
  public static final int adBody =  R.id.ad_body;
  public static final int adCallToAction =  R.id.ad_call_to_action;
  public static final int adIcon =  R.id.ad_icon;
}
