/*
 * Backs a ViewPager with four SelectThemeView pages built once in the constructor and reused, each
 * given its page number 0 to 3. When a theme is picked on one page, the check views of the other
 * three pages are hidden, and the page-local theme index is shifted to a global one before
 * reaching the OnThemeSelectListener. instantiateItem attaches the stored page to the container
 * and destroyItem detaches it again.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.ixvodex.media.view.SelectThemeListener;
import com.ixvodex.media.view.SelectThemeView;

public class ThemePagerAdapter extends PagerAdapter {
    private SelectThemeView firstPage, secondPage, thirdPage, fourthPage;
    /**
     * Set through setListener, possibly after construction; each page callback reads it at tap
     * time and skips the report while it is null.
     */
    private OnThemeSelectListener listener;

    public ThemePagerAdapter(Context context) {
        firstPage = new SelectThemeView(context, 0);
        secondPage = new SelectThemeView(context, 1);
        thirdPage = new SelectThemeView(context, 2);
        fourthPage = new SelectThemeView(context, 3);

        // each later page shifts its theme index by another 12
        firstPage.setSelectThemeListener(new SelectThemeListener() {
            @Override
            public void onThemeSelected(int theme) {
                secondPage.getIvCb().setVisibility(View.GONE);
                thirdPage.getIvCb().setVisibility(View.GONE);
                fourthPage.getIvCb().setVisibility(View.GONE);
                if (listener != null) {
                    listener.onThemeSelected(theme);
                }
            }
        });
        secondPage.setSelectThemeListener(new SelectThemeListener() {
            @Override
            public void onThemeSelected(int theme) {
                firstPage.getIvCb().setVisibility(View.GONE);
                thirdPage.getIvCb().setVisibility(View.GONE);
                fourthPage.getIvCb().setVisibility(View.GONE);
                if (listener != null) {
                    listener.onThemeSelected(theme + 12);
                }
            }
        });

        thirdPage.setSelectThemeListener(new SelectThemeListener() {
            @Override
            public void onThemeSelected(int theme) {
                firstPage.getIvCb().setVisibility(View.GONE);
                secondPage.getIvCb().setVisibility(View.GONE);
                fourthPage.getIvCb().setVisibility(View.GONE);
                if (listener != null) {
                    listener.onThemeSelected(theme + 24);
                }
            }
        });

        fourthPage.setSelectThemeListener(new SelectThemeListener() {
            @Override
            public void onThemeSelected(int theme) {
                firstPage.getIvCb().setVisibility(View.GONE);
                secondPage.getIvCb().setVisibility(View.GONE);
                thirdPage.getIvCb().setVisibility(View.GONE);
                if (listener != null) {
                    listener.onThemeSelected(theme + 36);
                }
            }
        });
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the page; the SelectThemeView objects stay in their fields and are added
        // again on the next instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as the key object, so an identity
        // comparison is enough.
        return view == o;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are just the position as text, e.g. "2" for the third page.
        return "" + position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position == 0) {
            container.addView(firstPage);
            return firstPage;
        }
        if (position == 1) {
            container.addView(secondPage);
            return secondPage;
        }
        if (position == 2) {
            container.addView(thirdPage);
            return thirdPage;
        }
        // Any position other than 0, 1 or 2 falls through to the fourth page; getCount keeps
        // positions within 0 to 3.
        container.addView(fourthPage);
        return fourthPage;
    }

    public void setListener(OnThemeSelectListener listener) {
        this.listener = listener;
    }
}
