/*
 * Hosts a two-page tabbed pager inside a fragment: the favorites contact list and a history page
 * backed by SupportFragment. onCreateView inflates the layout, builds the pager's adapter before
 * binding the tabs to it, and opens on the second page.
 */
package com.selvevik.asiamessenger.support;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.adapters.FragmentPageAdapter;

public class ChatContainerFragment extends Fragment{


    View rootView;
    TabLayout tabLayout;
    ViewPager mViewPager;
    FragmentManager childFragmentManager;
    FragmentPageAdapter pageAdapter;


    public static ChatContainerFragment newInstance() {
        return new ChatContainerFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_chats_container, container, false);
        // The child manager makes the pages' fragments belong to this fragment and follow its
        // lifecycle, not the activity's.
        childFragmentManager = getChildFragmentManager();
        mViewPager =  (ViewPager) rootView.findViewById(R.id.channels_container);
        tabLayout = (TabLayout) rootView.findViewById(R.id.channel_tabs);

        // When the layout has no pager, the tabs are left unset too; the tab layout is only set up
        // together with the pager.
        if (mViewPager != null) {

            setupViewPager(mViewPager);
            setupTabLayout(tabLayout);
            // Index 1 is the second page added in setupViewPager, the history page.
            mViewPager.setCurrentItem(1);
        }

        return rootView;

    }


    private void setupViewPager(ViewPager viewPager) {

        pageAdapter = new FragmentPageAdapter(getActivity(), childFragmentManager);
        pageAdapter.addPage(ContactsListFragment.newInstance(), getString
                (R.string.favorites));


        pageAdapter.addPage(SupportFragment.newInstance(""), getString
                (R.string.history));
        viewPager.setAdapter(pageAdapter);
        // With only two pages, a limit of 2 keeps both alive, so switching tabs does not recreate
        // either fragment.
        viewPager.setOffscreenPageLimit(2);
    }


    public void setupTabLayout(TabLayout tabs) {

        tabs.setSelectedTabIndicatorColor(getResources().getColor(R.color.white));
        tabs.setTabMode(TabLayout.MODE_FIXED);
        tabs.setTabGravity(TabLayout.GRAVITY_FILL);
        // Must run after setAdapter in setupViewPager, because the tabs are built from the
        // adapter's pages and titles.
        tabs.setupWithViewPager(mViewPager);
    }
}
