/*
 * Shows two tabs, info and settings, for the profile passed under the switchme_profile argument.
 * Each tab is a page of a TitledPagerAdapter in a ViewPager, and the TabLayout is linked to that
 * pager. hideTabs hides both the tab strip and the pager.
 */
package fennevio.apps.switchme.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.base.TitledPagerAdapter;
import fennevio.apps.switchme.profile.Profile;

import tiny.lib.misc.annotations.ContentLayout;
import tiny.lib.misc.app.ExFragment;

@ContentLayout(value = R.layout.details_fragment_tabs)
public class DetailsAdditionalFragment extends ExFragment
{
    ViewPager viewPager;
    TabLayout tabLayout;
    TitledPagerAdapter pagerAdapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        viewPager = view.findViewById(R.id.viewpager);
        tabLayout = view.findViewById(R.id.sliding_tabs);
        pagerAdapter = new TitledPagerAdapter(getFragmentManager(), getActivity());
        // The arguments must hold the profile under switchme_profile. Both pages get the same
        // instance.
        final Profile profile = (Profile) getArguments().get("switchme_profile");
        pagerAdapter.addPage(ProfileInfoPreferenceFragment.newInstance(profile), getString(R.string.tab_title_info));
        pagerAdapter.addPage(ProfilePreferencesFragment.newInstance(profile), getString(R.string.tab_title_settings));
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    public void hideTabs()
    {
        // Before onViewCreated the views are null and the call does nothing. Afterward both the
        // tabs and the pages are hidden.
        if(tabLayout != null)
        {
            tabLayout.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
        }
    }
}
