/*
 * Lists recent conversations newest first and opens the forward dialog for the tapped one.
 * onActivityCreated posts a task that runs a raw SQL query on the shared ChatDatabase and wraps
 * the resulting cursor in a ForwardListAdapter. The cursor stays open while the list shows it and
 * is closed in onDestroyView. A click reads the recipient's fields from the adapter's cursor row
 * by column name, including the CONTACT_NAME and CONTACT_THUMB aliases the query computes.
 */
package com.selvevik.asiamessenger.support;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.provider.ChatDatabase;

public class FragmentRecentChats extends ListFragment {

    ForwardActivity forwardActivity;

    private Cursor conversationsCursor;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity given through newInstance is kept; the host is used only when none was set,
        // as after system recreation.
        if (forwardActivity == null && getActivity() instanceof ForwardActivity) {
            forwardActivity = (ForwardActivity) getActivity();
        }
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                conversationsCursor = queryRecentConversations();
                conversationsAdapter = new ForwardListAdapter(getActivity(), conversationsCursor, true);
                setListAdapter(conversationsAdapter);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_forward, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (conversationsCursor != null) {
            // Closing the cursor here matches the view's lifetime; the field is nulled so a later
            // view creation starts from a fresh query.
            conversationsCursor.close();
            conversationsCursor = null;
        }
    }

    public static FragmentRecentChats newInstance(ForwardActivity forwardActivity) {
        FragmentRecentChats fragment = new FragmentRecentChats();
        fragment.forwardActivity = forwardActivity;
        return fragment;
    }

    private ForwardListAdapter conversationsAdapter;

    public FragmentRecentChats() {

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // For a cursor adapter, getItem returns the shared cursor moved to the clicked row, so the
        // reads below come from that row.
        Cursor cursor = (Cursor) conversationsAdapter.getItem(position);

        forwardActivity.showForwardDialog( forwardActivity, "",cursor.getString(cursor.getColumnIndex("conversation_id")), cursor.getString(cursor.getColumnIndex("CONTACT_NAME")), cursor.getString(cursor.getColumnIndex("CONTACT_THUMB")), "appid", cursor.getString(cursor.getColumnIndex("conversation_mo")), cursor.getString(cursor.getColumnIndex("conversation_server")), cursor.getString(cursor.getColumnIndex("conversation_voice_server")));
    }

    Cursor queryRecentConversations() {
        // The LEFT JOIN keeps conversations that have no matching user. CONTACT_NAME takes
        // user_name when it is non-empty, else user_fullname when it is not null, else
        // conversation_name. With no joined user, user_name is NULL, the comparison with '' is not
        // true, and the name falls through to the next choice. CONTACT_THUMB is the user image or
        // '0'. The conversation whose id equals the literal '-123456789' is excluded.
        String conversationQueryStr = "SELECT C._id ,C.conversation_id ,C.conversation_name ,C.conversation_image_url ,C.conversation_status ,C.conversation_mo ,C.conversation_voice_server ,C.conversation_server ,C.conversation_chat ,C.conversation_time ,C.conversation_nrc ,C.conversation_type ,U.user_name ,U.user_fullname ,U.image ,CASE WHEN U.user_name  <> ''  THEN U.user_name ELSE CASE WHEN U.user_fullname NOT NULL  THEN U.user_fullname  ELSE C.conversation_name  END END AS CONTACT_NAME ,CASE WHEN U.image NOT NULL  THEN U.image ELSE '0' END AS CONTACT_THUMB FROM tbl_conversations AS C  LEFT JOIN users AS U  ON C.conversation_id = U.user_id WHERE C.conversation_id <> '-123456789' ORDER BY conversation_time DESC";
        return ChatDatabase.database.rawQuery(conversationQueryStr, null);
    }
}
