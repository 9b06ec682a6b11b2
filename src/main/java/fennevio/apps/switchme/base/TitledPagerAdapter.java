/*
 * Fragment pager adapter backed by two parallel lists, titles and fragments, which addPage keeps
 * aligned by index so that getItem and getPageTitle match for each position.
 */
package fennevio.apps.switchme.base;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.misc.app.ContextFragmentPagerAdapter;

public class TitledPagerAdapter extends ContextFragmentPagerAdapter
{
    public List<String> titles = new ArrayList<>();
    public List<Fragment> fragments = new ArrayList<>();

    /**
     * Returned for every page: 1f fills the pager, while 0.5f would show two pages side by side.
     */
    public float pageWidth = 1f;

    public TitledPagerAdapter(FragmentManager fragmentManager, Context ctx)
    {
        super(fragmentManager, ctx);
    }

    public void addPage(Fragment f, String title)
    {
        fragments.add(f);
        titles.add(title);
    }

    @Override
    public int getCount()
    {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position)
    {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return titles.get(position);
    }

    @Override
    public float getPageWidth(int position)
    {
        return pageWidth;
    }
}
