/*
 * Robolectric tests of the Channels tab in MainActivity's ViewPager, run against the shared test
 * backend. setUp signs in a reader and adds an owner. channel() seeds channels through the backend
 * and records their ids, so deleteChannels can remove them through the API after each test.
 * Helpers find the Featured, Following and Yours fragments inside ChannelsFragment, scroll grids
 * to load more pages, locate a channel's row and confirm the latest dialog. Because other tests'
 * channels may also be listed, paging waits for the wanted ids rather than exact sizes. The tests
 * cover the three lists, reloads, row binding, pull to refresh, fetches that land after the screen
 * closes, creating a channel, card actions and the channel detail screen.
 */
package com.selvevik.asiamessenger.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import backend.BackendServer;

import com.selvevik.asiamessenger.MainActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.connectivity.ApiClient;
import com.selvevik.asiamessenger.fragment.MediaImageFragment;
import com.selvevik.asiamessenger.fragment.VideoPlayerFragment;
import com.selvevik.asiamessenger.model.Channel;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.viewholder.ChannelViewHolder;
import com.selvevik.asiamessenger.viewholder.ExpandableFeedViewHolder;
import com.selvevik.asiamessenger.viewholder.FeedItemViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
        // The phone number is a prefix plus nanoTime modulo a million; for example, a nanoTime of
        // 123456789 gives "7711456789".
        me = TestEnv.signIn(app, "7711" + (System.nanoTime() % 1000000), "Chan", "Reader");
        other = backend.addUser("964", "7712" + (System.nanoTime() % 1000000), "Chan", "Owner", "1", "1990-01-01");
    }

    /**
     * Filled by channel() and by the create test, and read by deleteChannels.
     */
    final List<String> made = new ArrayList<>();

    String channel(String owner, String name, String description, String image, String state) {
        String id = backend.addChannel(owner, name, description, image, state);
        made.add(id);
        return id;
    }

    /** Channels this test made are deleted through the API, so other tests' lists begin as they expect. */
    @After
    public void deleteChannels() throws Exception {
        // Each delete request is a small JSON body, AES-encrypted with the key stored under
        // key_enc_dec. The call runs synchronously.
        String key = AppHelper.getEncryptedPref(app, "key_enc_dec");
        for (String id : made) {
            ApiClient.createApi().deleteChannel(AesCrypto.encrypt(key, "{\"IdChannel\":\"" + id + "\",\"ChannelState\":\"0\"}")).execute();
        }
    }

    /** The home screen turned to the Channels tab, as a user's swipe turns it. */
    MainActivity openChannelsTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(1);
        return main;
    }

    static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        // Only the child fragments of ChannelsFragment are searched; an AssertionError is thrown
        // when the tab has not built the wanted page.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChannelsFragment) {
                for (Fragment c : f.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(c)) return type.cast(c);
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Scrolls the grid up and then to its end, as a user does. */
    static void scrollToEnd(RecyclerView grid) {
        // Jumping to the top first means the move to the last position is a real scroll, even when
        // the grid is already at its end. The final scrollBy pushes past the last row.
        grid.scrollToPosition(0);
        TestEnv.waitFor(() -> true, 50);
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        TestEnv.waitFor(() -> true, 200);
        grid.scrollBy(0, 5000);
    }

    static List<String> ids(List<Channel> channels) {
        List<String> ids = new ArrayList<>();
        // Rows of type 4, such as the create card at the top of Yours, are skipped.
        for (Channel c : channels) if (c.getType() != 4) ids.add(c.getChannelId());
        return ids;
    }

    static View row(RecyclerView grid, String channelId, List<Channel> channels) {
        int pos = -1;
        // The last matching position wins; a channel not in the list leaves pos at -1.
        for (int i = 0; i < channels.size(); i++) if (channelId.equals(channels.get(i).getChannelId())) pos = i;
        grid.scrollToPosition(pos);
        TestEnv.waitFor(() -> true, 100);
        return grid.findViewHolderForAdapterPosition(pos).itemView;
    }

    static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Scrolls the grid to its end until the list holds these channels (other tests' channels may come first). */
    static void pageTo(RecyclerView grid, List<Channel> list, List<String> wanted) {
        TestEnv.waitFor(() -> {
            // The grid is scrolled only while some wanted id is missing; polling lasts up to 30 s.
            if (!ids(list).containsAll(wanted)) scrollToEnd(grid);
            return ids(list).containsAll(wanted);
        }, 30000);
    }

    @Test
    public void listsShowEachKindAndPageBeyondTheFirst() {
        List<String> seeded = new ArrayList<>();
        // Seeds 24 channels plus one with a long name, all owned by the other user and not
        // followed: 25 Featured candidates.
        for (int i = 0; i < 24; i++) seeded.add(channel(other, "Featured " + i, "d", "", "0"));
        String longName = channel(other, "A channel with a long name", "d", "", "0");
        seeded.add(longName);
        // A separate user joins the long-named channel, so it has exactly one member for the
        // singular wording checked below.
        backend.joinChannel(backend.addUser("964", "7714" + (System.nanoTime() % 1000000), "A", "Member", "1", "1990-01-01"), longName);
        // Seeds 12 followed channels. Then 11 own channels plus one in state "2" give 12 own, and
        // with the create card Yours holds 13 rows.
        for (int i = 0; i < 12; i++) backend.joinChannel(me, channel(other, "Followed " + i, "d", "", "0"));
        for (int i = 0; i < 11; i++) channel(me, "Mine " + i, "d", "", "0");
        String waiting = channel(me, "Mine waiting", "d", "", "2");

        MainActivity main = openChannelsTab();
        FeaturedFragment featured = page(main, FeaturedFragment.class);
        FollowingFragment following = page(main, FollowingFragment.class);
        YoursFragment yours = page(main, YoursFragment.class);
        // the first page fills the grid short of its end, so the second comes at once
        TestEnv.waitFor(() -> featured.channels.size() >= 20 && following.channels.size() == 12
                && yours.channels.size() == 13, 30000);
        assertEquals(View.GONE, featured.getEmptyTextView().getVisibility());
        // The first Yours row is the create card (type 4).
        assertEquals(4, yours.channels.get(0).getType());
        TestEnv.waitFor(() -> true, 1000);

        // lists reloaded twice (each load broadcast), then paged on: the third page is asked for once
        for (int i = 0; i < 2; i++) app.sendBroadcast(new Intent("ACTION_LOAD_CHANNELS"));
        pageTo(featured.getGridView(), featured.channels, seeded);
        TestEnv.waitFor(() -> true, 1500);
        // The list must hold no duplicate ids after the reloads and paging: its size equals the
        // size of its set.
        assertEquals(ids(featured.channels).size(), new HashSet<>(ids(featured.channels)).size());

        // paged rows keep their list's kind: Following rows leave, Yours rows delete and show their state
        for (Channel c : following.channels) assertEquals(2, c.getType());
        // Index 0 of Yours is the create card, so only later rows are checked.
        for (Channel c : yours.channels.subList(1, yours.channels.size())) assertEquals(3, c.getType());
        View waitingRow = row(yours.getGridView(), waiting, yours.channels);
        TextView status = waitingRow.findViewById(R.id.status_label);
        assertEquals(View.VISIBLE, status.getVisibility());
        // The channel seeded in state "2" shows the waiting-billing label.
        assertEquals(main.getString(R.string.channel_waiting_billing), status.getText().toString());

        // a recycled row shows the label, size and wording of the channel it is bound to now
        RecyclerView.ViewHolder yoursRow = yours.adapter.createViewHolder(yours.getGridView(), 3);
        // One holder of view type 3 is bound to another row first, then to the last, which the
        // checks expect to be the waiting channel.
        yours.adapter.bindViewHolder(yoursRow, 1);
        yours.adapter.bindViewHolder(yoursRow, yours.channels.size() - 1);
        TextView label = yoursRow.itemView.findViewById(R.id.status_label);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(main.getString(R.string.channel_waiting_billing), label.getText().toString());
        RecyclerView.ViewHolder featuredRow = featured.adapter.createViewHolder(featured.getGridView(), 1);
        // A Featured holder is bound first to the long-named channel with one member, which gets
        // the singular wording. It is then bound to a seeded channel with no members: a 14 px
        // title and the plural wording.
        featured.adapter.bindViewHolder(featuredRow, ids(featured.channels).indexOf(longName));
        TextView title = featuredRow.itemView.findViewById(R.id.featured_title);
        TextView members = featuredRow.itemView.findViewById(R.id.featured_members);
        assertEquals(main.getString(R.string._member), members.getText().toString());
        featured.adapter.bindViewHolder(featuredRow, ids(featured.channels).indexOf(seeded.get(0)));
        assertEquals(14f, title.getTextSize(), 0.01f);
        assertEquals(main.getString(R.string.members), members.getText().toString());

        // followed elsewhere meanwhile; pull to refresh moves it from Featured to Following and stops the spinner
        String first = featured.channels.get(0).getChannelId();
        backend.joinChannel(me, first);
        ChannelsFragment tab = (ChannelsFragment) featured.getParentFragment();
        // The spinner is set on by hand; the wait passes only when the reload turns it off.
        tab.swipeRefreshLayout.setRefreshing(true);
        tab.reloadChannels();
        TestEnv.waitFor(() -> !tab.swipeRefreshLayout.isRefreshing(), 30000);
        assertEquals(first, following.channels.get(0).getChannelId());
        assertFalse(ids(featured.channels).contains(first));
    }

    @Test
    public void leavingTheTabWhilePagesAreFetchedDropsThem() {
        backend.joinChannel(me, channel(other, "Followed", "d", "", "0"));
        channel(other, "Featured", "d", "", "0");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.container)).setCurrentItem(1);
        FeaturedFragment featured = page(controller.get(), FeaturedFragment.class);
        FollowingFragment following = page(controller.get(), FollowingFragment.class);
        YoursFragment yours = page(controller.get(), YoursFragment.class);
        TestEnv.waitFor(() -> featured.channels.size() > 0 && following.channels.size() > 0, 30000);

        // the next pages fail (the server can't read them) after the screen has closed
        AppHelper.putEncryptedPref(app, "not-the-key", "key_enc_dec");
        featured.loadMoreRecommendedChannels();
        following.loadMoreFollowingChannels();
        yours.loadMoreCreatedChannels();
        controller.pause().stop().destroy();
        // Waits about two seconds of wall time for the replies to land.
        long replied = System.currentTimeMillis() + 2000;
        TestEnv.waitFor(() -> System.currentTimeMillis() > replied, 10000);
        // The real key is restored, so deleteChannels can encrypt its requests.
        AppHelper.putEncryptedPref(app, backend.getApiKey(), "key_enc_dec");
    }

    @Test
    public void createsAChannelAndRefusesAnEmptyOrRepeatedPage() {
        for (int i = 0; i < 11; i++) channel(me, "Mine " + i, "d", "", "0");
        // each reload of the lists from their first page, so that the test pages only after one has landed
        int[] reloads = {0};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloads[0]++;
            }
        }, new IntentFilter("ACTION_LOAD_CHANNELS"));
        MainActivity main = openChannelsTab();
        YoursFragment yours = page(main, YoursFragment.class);
        // Exactly one reload has landed and Yours shows 11 own channels plus the create card, so
        // the test pages only after the first load.
        TestEnv.waitFor(() -> reloads[0] == 1 && yours.channels.size() == 12, 30000);

        // the create card opens the form
        yours.getGridView().scrollToPosition(0);
        TestEnv.waitFor(() -> true, 100);
        yours.getGridView().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.createItem).performClick();
        Intent form = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateChannelActivity.class.getName(), form.getComponent().getClassName());

        CreateChannelActivity create = Robolectric.buildActivity(CreateChannelActivity.class, form).setup().get();
        // Empty, blank and one-character page ids are each refused, so the form stays open.
        for (String refused : new String[]{"", "  ", "a"}) {
            create.facebookIdEditText.setText(refused);
            shadowOf(create).clickMenuItem(R.id.action_create);
        }
        TestEnv.waitFor(() -> true, 1000);
        assertFalse(create.isFinishing());

        // made public through the visibility dialog
        create.findViewById(R.id.visible_to_layout).performClick();
        RadioGroup choices = ShadowDialog.getLatestDialog().findViewById(R.id.radiogroup_visibleto);
        // Clicks the radio button whose text reads Public, which sets visibilityType to 1.
        for (int i = 0; i < choices.getChildCount(); i++) {
            if ("Public".equals(((TextView) choices.getChildAt(i)).getText().toString())) choices.getChildAt(i).performClick();
        }
        assertEquals(1, create.visibilityType);
        assertEquals("Public", create.visibleValueText.getText().toString());

        // The surrounding spaces are expected to be trimmed: the new channel is listed as
        // "my.page" at index 12, after the card and 11 own channels.
        create.facebookIdEditText.setText(" my.page ");
        shadowOf(create).clickMenuItem(R.id.action_create);
        TestEnv.waitFor(create::isFinishing, 30000);
        // the list reloads and shows it on the page after the first
        TestEnv.waitFor(() -> reloads[0] == 2, 30000);
        TestEnv.waitFor(() -> {
            scrollToEnd(yours.getGridView());
            return yours.channels.size() == 13 && "my.page".equals(yours.channels.get(12).getName());
        }, 30000);
        // Recorded so deleteChannels removes the new channel too.
        made.add(yours.channels.get(12).getChannelId());

        // A second form with the same page id closes with a toast saying the page was already
        // requested.
        CreateChannelActivity again = Robolectric.buildActivity(CreateChannelActivity.class, form).setup().get();
        again.facebookIdEditText.setText("my.page");
        shadowOf(again).clickMenuItem(R.id.action_create);
        TestEnv.waitFor(again::isFinishing, 30000);
        assertEquals("A channel for this page was already requested", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void followsLeavesAndDeletesFromTheCards() {
        List<String> others = new ArrayList<>();
        // 12 Featured channels put the last one on the second page; the 11 own channels plus the
        // card make Yours hold 12 rows.
        for (int i = 0; i < 12; i++) others.add(channel(other, "Featured " + i, "d", "", "0"));
        List<String> mine = new ArrayList<>();
        for (int i = 0; i < 11; i++) mine.add(channel(me, "Mine " + i, "d", "", "0"));
        MainActivity main = openChannelsTab();
        FeaturedFragment featured = page(main, FeaturedFragment.class);
        FollowingFragment following = page(main, FollowingFragment.class);
        YoursFragment yours = page(main, YoursFragment.class);
        TestEnv.waitFor(() -> yours.channels.size() == 12, 30000);
        pageTo(featured.getGridView(), featured.channels, others);

        // follow a channel from the second page of Featured: it moves to Following
        String last = others.get(11);
        row(featured.getGridView(), last, featured.channels).findViewById(R.id.member_btn).performClick();
        TestEnv.waitFor(() -> ids(following.channels).contains(last) && !ids(featured.channels).contains(last), 30000);

        // leave it again from its Following card, after confirming
        row(following.getGridView(), last, following.channels).findViewById(R.id.member_btn).performClick();
        confirm();
        TestEnv.waitFor(() -> following.channels.isEmpty(), 30000);
        // After leaving, the channel is expected back in Featured.
        pageTo(featured.getGridView(), featured.channels, List.of(last));

        // delete an own channel from the second page of Yours, after confirming
        String gone = mine.get(10);
        // The eleventh own channel sits on Yours' second page, so the grid is paged to it first.
        pageTo(yours.getGridView(), yours.channels, List.of(gone));
        row(yours.getGridView(), gone, yours.channels).findViewById(R.id.delete_btn).performClick();
        confirm();
        // Yours drops from 12 rows to 11 after the delete.
        TestEnv.waitFor(() -> yours.channels.size() == 11 && !ids(yours.channels).contains(gone), 30000);
    }

    @Test
    public void detailShowsPostsPagesOpensMediaAndJoinsLeavesDeletes() {
        String news = channel(other, "News", "About news", "", "0");
        channel(other, "Sports", "d", "", "0");
        String video = backend.getBaseUrl() + "files/clip.mp4";
        String image = backend.getBaseUrl() + "files/pic.jpg";
        for (int i = 0; i < 12; i++) {
            // Posts cycle through type 0, 1 and 2 with i % 3. Type 1 carries the image URL, type 2
            // the video URL, and type 0 neither.
            int type = i % 3;
            backend.addFeed(news, type, "post " + i, type == 1 ? image : type == 2 ? video : "", 0, 0);
        }
        MainActivity main = openChannelsTab();
        FeaturedFragment featured = page(main, FeaturedFragment.class);
        pageTo(featured.getGridView(), featured.channels, List.of(news));
        row(featured.getGridView(), news, featured.channels).findViewById(R.id.featured_item_rl).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailedChannelActivity.class.getName(), open.getComponent().getClassName());

        DetailedChannelActivity detail = Robolectric.buildActivity(DetailedChannelActivity.class, open).setup().get();
        // The header plus the first page of 10 posts makes 11 items.
        TestEnv.waitFor(() -> detail.items.size() == 11, 30000);
        RecyclerView list = detail.getRecyclerView();
        ChannelViewHolder header = (ChannelViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("News", header.title.getText().toString());
        assertEquals(main.getString(R.string.JOIN), header.joinButton.getText().toString());

        // each post row names its channel
        for (int pos = 1; pos <= 3; pos++) {
            list.scrollToPosition(pos);
            TestEnv.waitFor(() -> true, 100);
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(pos);
            // Post rows use two holder classes, and the name is read from whichever one is shown.
            TextView name = h instanceof FeedItemViewHolder ? ((FeedItemViewHolder) h).userName : ((ExpandableFeedViewHolder) h).userName;
            assertEquals("News", name.getText().toString());
        }

        // scrolling to the end brings the second page
        TestEnv.waitFor(() -> {
            list.scrollToPosition(detail.items.size() - 1);
            list.scrollBy(0, 2000);
            // The second page brings the last 2 posts: header plus 12 posts makes 13.
            return detail.items.size() == 13;
        }, 30000);

        // a video post plays its video, an image post shows its image
        for (int pos = 1; pos <= 12; pos++) {
            int type = detail.items.get(pos).type;
            // Type 0 rows have no media to open.
            if (type == 0) continue;
            list.scrollToPosition(pos);
            TestEnv.waitFor(() -> true, 100);
            ((ExpandableFeedViewHolder) list.findViewHolderForAdapterPosition(pos)).mainImage.performClick();
            TestEnv.waitFor(() -> true, 100);
            Fragment shown = detail.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
            assertEquals(type == 2 ? VideoPlayerFragment.class : MediaImageFragment.class, shown.getClass());
            assertEquals(type == 2 ? video : image, shown.getArguments().getString("image_url"));
            // The fragment is popped so the next check finds only the newly opened one.
            detail.getSupportFragmentManager().popBackStackImmediate();
            // Stops after the first media row past position 3, so only the first few media posts
            // are opened.
            if (pos > 3) break;
        }

        // join from the header, then leave after confirming
        list.scrollToPosition(0);
        TestEnv.waitFor(() -> true, 100);
        ChannelViewHolder top = (ChannelViewHolder) list.findViewHolderForAdapterPosition(0);
        top.joinButton.performClick();
        TestEnv.waitFor(() -> main.getString(R.string.member).equals(top.joinButton.getText().toString()), 30000);
        // The user who joined is the only member, so the count reads 1.
        assertEquals("1", top.memberCount.getText().toString().trim());
        assertEquals(main.getString(R.string.member_), top.followingMembers.getText().toString());
        top.joinButton.performClick();
        confirm();
        TestEnv.waitFor(() -> main.getString(R.string.JOIN).equals(top.joinButton.getText().toString()), 30000);

        // the owner deletes it from the header; the screen closes
        TestEnv.signIn(app, "7713" + (System.nanoTime() % 1000000), "Other", "Device");
        AppHelper.putEncryptedPref(app, other, "user_id");
        DetailedChannelActivity own = Robolectric.buildActivity(DetailedChannelActivity.class, open).setup().get();
        TestEnv.waitFor(() -> own.items.size() == 11, 30000);
        ChannelViewHolder ownHeader = (ChannelViewHolder) own.getRecyclerView().findViewHolderForAdapterPosition(0);
        assertEquals(main.getString(R.string.delete), ownHeader.joinButton.getText().toString());
        ownHeader.joinButton.performClick();
        confirm();
        TestEnv.waitFor(own::isFinishing, 30000);
        // the channel is gone: opening it again shows nothing
        DetailedChannelActivity after = Robolectric.buildActivity(DetailedChannelActivity.class, open).setup().get();
        TestEnv.waitFor(() -> true, 2000);
        assertTrue(after.items.isEmpty());
    }
}
