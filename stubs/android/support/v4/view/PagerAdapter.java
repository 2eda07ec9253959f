// Stand-in for the support library's PagerAdapter (android.support.v4.view.PagerAdapter): the page
// protocol a ViewPager drives; notifyDataSetChanged makes the pager populate again.
package android.support.v4.view;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {
    ViewPager pager;

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    public void startUpdate(ViewGroup container) {
    }

    public Object instantiateItem(ViewGroup container, int position) {
        throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        throw new UnsupportedOperationException("Required method destroyItem was not overridden");
    }

    public void setPrimaryItem(ViewGroup container, int position, Object object) {
    }

    public void finishUpdate(ViewGroup container) {
    }

    public Parcelable saveState() {
        return null;
    }

    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    public CharSequence getPageTitle(int position) {
        return null;
    }

    /**
     * In the support library this also notifies registered data set observers, and the pager asks
     * getItemPosition about each page; the stub only repopulates.
     */
    public void notifyDataSetChanged() {
        if (pager != null) {
            pager.requestPopulate();
        }
    }
}
