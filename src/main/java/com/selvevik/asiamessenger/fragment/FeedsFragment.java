/*
 * Shows the entry rows of the feed content provider in a RecyclerView, refreshed by a swipe and
 * extended by endless scrolling. Refresh and paging both only ask MainActivity to load feeds. They
 * pass "0" for the first page, or the last row's feed_number for the next page. The list changes
 * only when the activity-scoped cursor loader delivers a new cursor, which the adapter swaps in.
 * The swipe spinner is turned on when the view is built and on each paging request; a loader
 * delivery, a loader reset, a missing connection or a loadFailedAction broadcast turns it off.
 */
package com.selvevik.asiamessenger.fragment;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.BaseFragment;
import com.selvevik.asiamessenger.MainActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.adapters.EndlessLinearScrollListener;
import com.selvevik.asiamessenger.adapters.FeedsAdapter;
import com.selvevik.asiamessenger.connectivity.NetworkChecker;
import com.selvevik.asiamessenger.provider.ProviderContract;
import com.selvevik.asiamessenger.utils.SnackbarUtils;

import java.util.ArrayList;
import java.util.List;

public class FeedsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks {

  /**
   * Broadcast action that stops the refresh spinner when a feed load fails.
   */
  public static String loadFailedAction ="ACTION_NEWS_FEED_FAILED";
  LinearLayoutManager                 layoutManager;
  android.content.ContentResolver mContentResolver;
  RecyclerView                 mRecyclerView;
  SwipeRefreshLayout           swipeRefreshLayout;
  FeedsAdapter                 feedsAdapter;
  LinearLayout                 emptyView;
  AppCompatTextView            emptyText;
  AppCompatTextView            emptyTitle;

  /**
   * Registered in onResume and unregistered in onPause, so it hears failure broadcasts only while
   * the fragment is resumed.
   */
  private BroadcastReceiver               refreshReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive( Context context, Intent intent ) {
      if ( intent.getAction()
                 .equals( loadFailedAction ) ) {
        swipeRefreshLayout.setRefreshing( false );
      }
    }
  };
  /**
   * Kept so attachScrollListener can remove the previous instance from the RecyclerView before
   * adding a new one.
   */
  EndlessLinearScrollListener scrollListener                   = null;

  /**
   * The callbacks are raw-typed, so the loader result arrives as Object and is cast to the Cursor
   * that onCreateLoader's CursorLoader produces.
   */
  @Override
  public void onLoadFinished( Loader loader, Object data ) {
    swapFeedCursor( loader, (Cursor) data );
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onResume() {
    IntentFilter filter = new IntentFilter();
    filter.addAction( loadFailedAction );
    // Must stay paired with the unregister in onPause, because unregisterReceiver throws for a
    // receiver that is not registered.
    getActivity().registerReceiver( refreshReceiver, filter );
    super.onResume();
  }

  @Override
  public void onPause() {
    getActivity().unregisterReceiver( refreshReceiver );
    super.onPause();
  }

  @Override
  public void onActivityCreated( @Nullable Bundle savedInstanceState ) {
    // Loader id 0 lives in the activity's LoaderManager, so the loader and its cursor belong to
    // the activity. The listener is attached here because onCreateView has already created
    // layoutManager and mRecyclerView, which it needs.
    initOrRestartLoader( 0, null, this, getActivity().getLoaderManager() );
    attachScrollListener();
    super.onActivityCreated( savedInstanceState );
  }

  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
    View view = inflater.inflate( R.layout.fragment_feeds, container, false );

    emptyTitle = (AppCompatTextView) view.findViewById( R.id.base_antroid_empty_title );
    emptyText = (AppCompatTextView) view.findViewById( R.id.base_antroid_empty_text );
    emptyView = (LinearLayout) view.findViewById( R.id.base_antroid_empty_view );
    emptyText.setText( getString( R.string.empty_feeds_invitation ) );
    emptyTitle.setText( getString( R.string.empty_feeds ) );

    mRecyclerView = (RecyclerView) view.findViewById( R.id.recyclerview );
    layoutManager = new LinearLayoutManager( getActivity() );
    mRecyclerView.setLayoutManager( layoutManager );
    mRecyclerView.setHorizontalScrollBarEnabled( true );

    List<String> strings = new ArrayList<>();
    mContentResolver = ApplicationContext.getContext()
                                         .getContentResolver();
    Uri uri = ProviderContract.EntryContract.CONTENT_URI;
    // A synchronous, unsorted query fills the adapter at once; the loader's sorted cursor replaces
    // it when onLoadFinished runs.
    android.database.Cursor cursor = getContext().getContentResolver()
                                                 .query( uri, null, null, null, null );
    feedsAdapter = new FeedsAdapter( getActivity(), cursor, this );

    mRecyclerView.setAdapter( feedsAdapter );
    feedsAdapter.notifyDataSetChanged();

    swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById( R.id.activity_main_swipe_refresh_layout );
    swipeRefreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        NetworkChecker networkChecker = new NetworkChecker( getActivity() );
        // Without a connection no request is made, so the spinner started by the gesture is
        // stopped here and an error snackbar is shown.
        if ( networkChecker.isConnected() ) {
          refreshFeeds();
        } else {
          swipeRefreshLayout.setRefreshing( false );
          SnackbarUtils.showErrorSnackbar( getActivity(), ApplicationContext.getContext().getString( R.string.no_connection ) );
        }
      }
    } );
    // swapFeedCursor turns this off when the loader's first cursor arrives.
    swipeRefreshLayout.setRefreshing( true );
    return view;

  }

  @Override
  public Loader<Cursor> onCreateLoader( int i, Bundle bundle ) {
    String[] columnsToLoad = {"*"};
    // Rows come in ascending feed_number, so the cursor's last row supplies the feed_number used for
    // the next page.
    return new CursorLoader( getActivity(), ProviderContract.EntryContract.CONTENT_URI, columnsToLoad, null, null, "feed_number ASC" );
  }

  /**
   * Recomputes the empty view from the new cursor, then stops the spinner; onLoaderReset does the
   * same with a null cursor.
   */
  public void swapFeedCursor( Loader<android.database.Cursor> loader, android.database.Cursor cursor ) {
    feedsAdapter.swapCursor( cursor );
    updateEmptyView();
    swipeRefreshLayout.setRefreshing( false );
  }


  @Override
  public void onLoaderReset( Loader loader ) {
    feedsAdapter.swapCursor( null );
    updateEmptyView();
    swipeRefreshLayout.setRefreshing( false );
  }

  /**
   * An existing loader that has been reset is restarted, which builds a new one through callbacks.
   * Otherwise initLoader reuses a live loader with its last data, or creates one if none exists.
   */
  public static <T> void initOrRestartLoader( final int loaderId, final Bundle bundle, final LoaderManager.LoaderCallbacks<T> callbacks, final LoaderManager loaderManager ) {
    Loader loader = loaderManager.getLoader( loaderId );
    if ( loader != null && loader.isReset() ) {
      loaderManager.restartLoader( loaderId, bundle, callbacks );
    } else {
      loaderManager.initLoader( loaderId, bundle, callbacks );
    }
  }

  /**
   * Drops any earlier listener, so at most one is attached, and each refresh starts with a new
   * instance.
   */
  public void attachScrollListener() {
    if ( scrollListener != null ) {
      if ( mRecyclerView != null ) {
        mRecyclerView.removeOnScrollListener( scrollListener );
      }
      scrollListener = null;
    }
    scrollListener = new EndlessLinearScrollListener( layoutManager ) {
      @Override
      public void onLoadMore( int page ) {
        // Requests the next page, starting after the last loaded entry
        if ( ( (MainActivity) getActivity() ).feedsPagingKey.equals( "1" ) ) {
          // Reached only while MainActivity's feedsPagingKey is "1". moveToLast lands on the
          // highest feed_number: with a last row of 40, loadFeeds("40") is called and the spinner
          // shows until the next delivery or failure broadcast. An empty cursor requests nothing.
          Cursor cursor = feedsAdapter.getCursor();
          cursor.moveToLast();
          if ( cursor.getCount() > 0 ) {
            swipeRefreshLayout.setRefreshing( true );
            ( (MainActivity) getActivity() ).loadFeeds( cursor.getString( cursor.getColumnIndex( "feed_number" ) ) );
          }
        }
      }
    };
    // Adds the scroll listener to RecyclerView
    if ( scrollListener != null && mRecyclerView != null ) {
      mRecyclerView.addOnScrollListener( scrollListener );
    }
  }

  /**
   * Does nothing before feedsAdapter exists; a null cursor shows the empty view, and otherwise its
   * visibility follows the row count.
   */
  void updateEmptyView() {
    if ( feedsAdapter != null ) {
      if ( feedsAdapter.getCursor() != null ) {
        if ( feedsAdapter.getCursor()
                         .getCount() > 1 ) {
          emptyView.setVisibility( View.GONE );
        } else {
          emptyView.setVisibility( View.VISIBLE );
        }
      } else {
        emptyView.setVisibility( View.VISIBLE );
      }
    }
  }

  /**
   * Called by MainActivity when the feeds tab is selected: loads the first page.
   */
  public void onTabSelected() {
    refreshFeeds();
  }

  /**
   * Passes "0" as the paging key instead of a feed_number.
   */
  public void refreshFeeds() {
    // The listener is reset before the first-page request, and the request is skipped while the
    // fragment has no activity.
    attachScrollListener();
    if ( getActivity() != null )
    ( (MainActivity) getActivity() ).loadFeeds( "0" );
  }
}
