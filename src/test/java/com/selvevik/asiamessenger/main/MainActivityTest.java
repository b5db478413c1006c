package com.selvevik.asiamessenger.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.selvevik.asiamessenger.MainActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.chat.service.Messages_service;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.provider.ChatDatabase;
import com.selvevik.asiamessenger.ui.SearchActivity;
import com.selvevik.asiamessenger.utils.AppHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Application app;
    String me;

    @Before
    public void setUp() {
        TestEnv.backend();
        app = RuntimeEnvironment.getApplication();
        me = TestEnv.signIn(app, "7701000" + (System.nanoTime() % 1000), "Main", "User");
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
    }

    @Test
    public void opensOnDiscoverWithFiveTabsSyncsAndSearches() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewPager pager = main.findViewById(R.id.container);
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        assertEquals(2, pager.getCurrentItem());
        assertEquals(Messages_service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // the contacts permission is held, so UserSyncTask runs and stores the profile
        TestEnv.waitFor(() -> AppHelper.getObjectPref("myProfile", app, UserProfile.class) != null, 20000);
        assertEquals(me, String.valueOf(((UserProfile) AppHelper.getObjectPref("myProfile", app, UserProfile.class)).getIdUser()));

        // the search field opens the search screen
        main.findViewById(R.id.toolbar_search_textView).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
