package com.selvevik.asiamessenger.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.selvevik.asiamessenger.MainActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.fragment.FeedsFragment;
import com.selvevik.asiamessenger.fragment.VideoPlayerFragment;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.utils.AppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 5 (feeds side): a video post opens full screen in VideoPlayerFragment with its caption, or without a caption bar. */
@RunWith(RobolectricTestRunner.class)
public class MediaFragmentsTest {

    @Test
    public void videoPostsPlayFullScreenWithTheirCaption() throws Exception {
        BackendServer backend = TestEnv.backend();
        Application app = RuntimeEnvironment.getApplication();
        String me = TestEnv.signIn(app, "7821" + (System.nanoTime() % 1000000), "Video", "Viewer");
        String owner = backend.addUser("964", "7822" + (System.nanoTime() % 1000000), "Clip", "Owner", "1", "1990-01-01");
        String channel = backend.addChannel(owner, "Clips", "videos", "", "0");
        backend.joinChannel(me, channel);
        backend.addFeed(channel, 2, "", "http://localhost/silent.mp4", 640, 360);
        backend.addFeed(channel, 2, "Harbour at dawn", "http://localhost/dawn.mp4", 640, 360);
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.waitFor(() -> AppHelper.getObjectPref("myProfile", app, UserProfile.class) != null, 20000);
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(0);
        FeedsFragment feeds = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof FeedsFragment) feeds = (FeedsFragment) f;
        RecyclerView list = feeds.getView().findViewById(R.id.recyclerview);
        TestEnv.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 3, 20000);

        // the captioned clip: caption shown, a tap on the video hides and shows the caption bar
        VideoPlayerFragment player = open(main, list, 1);
        View details = player.getView().findViewById(R.id.details_layout);
        assertEquals("Harbour at dawn", ((TextView) player.getView().findViewById(R.id.media_video_tv_caption)).getText().toString());
        assertEquals(View.VISIBLE, details.getVisibility());
        player.getView().findViewById(R.id.video_layout).performClick();
        assertEquals(View.GONE, details.getVisibility());
        player.getView().findViewById(R.id.video_layout).performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        // back closes it
        player.getView().findViewById(R.id.video_fragment_back).performClick();
        TestEnv.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer) == null, 5000);

        // the clip without a caption has no caption bar
        player = open(main, list, 2);
        assertEquals(View.GONE, player.getView().findViewById(R.id.details_layout).getVisibility());
    }

    static VideoPlayerFragment open(MainActivity main, RecyclerView list, int position) {
        list.scrollToPosition(position);
        TestEnv.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 5000);
        ((com.selvevik.asiamessenger.viewholder.ExpandableFeedViewHolder) list.findViewHolderForAdapterPosition(position)).mainImage.performClick();
        TestEnv.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer) instanceof VideoPlayerFragment, 5000);
        VideoPlayerFragment f = (VideoPlayerFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
        assertTrue(f.getView() != null);
        return f;
    }
}
