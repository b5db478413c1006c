/*
 * Supplies the forwarding screen's pages: recent chats at position 0 and favorite contacts at
 * position 1, each tab labelled only by an icon. The page count is the length of tabIcons, which
 * is two. getItem falls back to a recent-chats fragment for any position other than the contacts
 * page. Each fragment receives the ForwardActivity so its taps can open the forward dialog.
 */
package com.selvevik.asiamessenger.support;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.selvevik.asiamessenger.R;

public class ForwardFragmentAdapter extends FragmentStatePagerAdapter {

    private final int PAGE_RECENT_CHATS = 0;
    private final int PAGE_CONTACTS = 1;
    private final int PAGE_DEFAULT = 2;
    ForwardActivity forwardActivity;
    /**
     * The icon order must match the PAGE_ positions, since getPageTitle indexes this array by page
     * position.
     */
    protected final int[] tabIcons = new int[]{
            R.drawable.forward_recent_chats,
            R.drawable.avatar_contact,

    };

    public ForwardFragmentAdapter(final FragmentManager frgManager, ForwardActivity forwardActivity) {
        super(frgManager);
        this.forwardActivity = forwardActivity;
    }

    @Override
    public int getCount() {
        return tabIcons.length;
    }

    @Override
    public Fragment getItem(final int position) {
        if (position == PAGE_RECENT_CHATS) return FragmentRecentChats.newInstance(forwardActivity);
        else if (position == PAGE_CONTACTS) return FragmentContacts.newInstance(forwardActivity);
        return FragmentRecentChats.newInstance(forwardActivity);
    }

    @Override
    public CharSequence getPageTitle(final int position) {

        // Generate title based on item position
        Drawable d = forwardActivity.getResources().getDrawable(tabIcons[position]);
        // An ImageSpan draws nothing useful without bounds, so the drawable is sized to its
        // intrinsic dimensions.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // The single space is a placeholder character that the image span covers (index 0 to 1),
        // so the tab title shows only the icon.
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

}
