package com.selvevik.asiamessenger.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.selvevik.asiamessenger.MainActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.model.Channel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The Channels tab of the home screen: its three lists, paging, following and deleting. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    Application app;
    BackendServer backend;
    String me;
    String other;

    @Before
    public void setUp() {
        backend = TestEnv.backend();
        app = RuntimeEnvironment.getApplication();
        me = TestEnv.signIn(app, "7711" + (System.nanoTime() % 1000000), "Chan", "Reader");
        other = backend.addUser("964", "7712" + (System.nanoTime() % 1000000), "Chan", "Owner", "1", "1990-01-01");
    }

    /** The home screen turned to the Channels tab, as a user's swipe turns it. */
    MainActivity openChannelsTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(1);
        return main;
    }

    static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChannelsFragment) {
                for (Fragment c : f.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(c)) return type.cast(c);
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static void scrollToEnd(RecyclerView grid) {
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        TestEnv.waitFor(() -> true, 200);
        grid.scrollBy(0, 5000);
    }

    static List<String> ids(List<Channel> channels) {
        List<String> ids = new ArrayList<>();
        for (Channel c : channels) if (c.getType() != 4) ids.add(c.getChannelId());
        return ids;
    }

    static View row(RecyclerView grid, String channelId, List<Channel> channels) {
        int pos = -1;
        for (int i = 0; i < channels.size(); i++) if (channelId.equals(channels.get(i).getChannelId())) pos = i;
        grid.scrollToPosition(pos);
        TestEnv.waitFor(() -> true, 100);
        return grid.findViewHolderForAdapterPosition(pos).itemView;
    }

    static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Scrolls the grid to its end until the list holds n channels. */
    static void pageTo(RecyclerView grid, List<Channel> list, int n) {
        TestEnv.waitFor(() -> {
            if (list.size() < n) scrollToEnd(grid);
            return list.size() >= n;
        }, 30000);
        System.out.println("PAGED " + n + " at " + System.currentTimeMillis());
    }

    @Test
    public void listsShowEachKindAndPageBeyondTheFirst() {
        for (int i = 0; i < 25; i++) backend.addChannel(other, "Featured " + i, "d", "", "0");
        for (int i = 0; i < 12; i++) backend.joinChannel(me, backend.addChannel(other, "Followed " + i, "d", "", "0"));
        for (int i = 0; i < 11; i++) backend.addChannel(me, "Mine " + i, "d", "", "0");
        String waiting = backend.addChannel(me, "Mine waiting", "d", "", "2");

        MainActivity main = openChannelsTab();
        FeaturedFragment featured = page(main, FeaturedFragment.class);
        FollowingFragment following = page(main, FollowingFragment.class);
        YoursFragment yours = page(main, YoursFragment.class);
        // the first page fills the grid short of its end, so the second comes at once
        TestEnv.waitFor(() -> featured.channels.size() == 20 && following.channels.size() == 12
                && yours.channels.size() == 13, 30000);
        assertEquals(View.GONE, featured.getEmptyTextView().getVisibility());
        assertEquals(4, yours.channels.get(0).getType());
        TestEnv.waitFor(() -> true, 1000);

        // lists reloaded twice (each load broadcast), then paged on: the third page is asked for once
        for (int i = 0; i < 2; i++) app.sendBroadcast(new Intent("ACTION_LOAD_CHANNELS"));
        pageTo(featured.getGridView(), featured.channels, 25);
        TestEnv.waitFor(() -> true, 1500);
        assertEquals(25, featured.channels.size());
        assertEquals(25, new HashSet<>(ids(featured.channels)).size());

        // paged rows keep their list's kind: Following rows leave, Yours rows delete and show their state
        for (Channel c : following.channels) assertEquals(2, c.getType());
        for (Channel c : yours.channels.subList(1, yours.channels.size())) assertEquals(3, c.getType());
        View waitingRow = row(yours.getGridView(), waiting, yours.channels);
        TextView status = waitingRow.findViewById(R.id.status_label);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(main.getString(R.string.channel_waiting_billing), status.getText().toString());

        // followed elsewhere meanwhile; pull to refresh moves it from Featured to Following and stops the spinner
        String first = featured.channels.get(0).getChannelId();
        backend.joinChannel(me, first);
        ChannelsFragment tab = (ChannelsFragment) featured.getParentFragment();
        tab.swipeRefreshLayout.setRefreshing(true);
        tab.reloadChannels();
        TestEnv.waitFor(() -> !tab.swipeRefreshLayout.isRefreshing(), 30000);
        assertEquals(first, following.channels.get(0).getChannelId());
        assertFalse(ids(featured.channels).contains(first));
    }
}
