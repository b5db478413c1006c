/*
 * Fills the side menu header with the name and photo of the UserProfile stored under "myProfile",
 * and opens a screen for each menu entry. The profile is read when the view is built and again on
 * every resume, so edits made on the profile screen appear on return. The share and bad-words
 * entries read the AppSettings stored under "about" when clicked. A broadcast receiver is
 * registered in onResume and unregistered in onPause, keeping the two calls paired.
 */
package com.selvevik.asiamessenger.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selvevik.asiamessenger.BaseFragment;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.model.AppSettings;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.ui.BlockedUsersActivity;
import com.selvevik.asiamessenger.ui.MapsActivity;
import com.selvevik.asiamessenger.ui.ProfileActivity;
import com.selvevik.asiamessenger.ui.SettingsActivity;
import com.selvevik.asiamessenger.ui.WebviewActivity;
import com.selvevik.asiamessenger.utils.AppHelper;

/**
 * Side menu. Shows the stored "myProfile" entry and links to the profile, settings, blocked users,
 * the map search, the call settings, sharing and the bad-words page.
 */
public class MenuFragment extends BaseFragment {
  SimpleDraweeView userImage;
  AppCompatTextView userName;
  AppCompatTextView settingsView;
  AppCompatTextView blockedUsersView;
  AppCompatTextView mapSearchView;
  AppCompatTextView callSettingsView;
  AppCompatTextView tellFriendView;
  AppCompatTextView badWordsView;
  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive( Context context, Intent intent ) {
      String action = intent.getAction();

    }
  };

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onResume() {
    // Read again on each resume, so a profile saved elsewhere shows here; the checks cover missing
    // views and a missing stored profile.
    UserProfile userProfile = (UserProfile) AppHelper.getObjectPref( "myProfile", getActivity(), UserProfile.class );
    if ( userImage != null && userProfile != null ) {

      // A null, empty or "0" image value shows the bg_no_photo placeholder instead of loading a
      // URI; for example, an image of "0" gives the placeholder.
      if(userProfile.getImage() != null && !userProfile.getImage().equals("") && !userProfile.getImage().equals("0")) {
        userImage.setImageURI( Uri.parse( userProfile.getImage() ) );
      } else {
        userImage.setImageResource( R.drawable.bg_no_photo);
      }
    }
    if ( userName != null && userProfile != null ) {
      userName.setText( userProfile.getFirstName() + " " + userProfile.getLastName() );
    }
    IntentFilter filter = new IntentFilter();
    // Paired with the unregister in onPause; unregisterReceiver throws IllegalArgumentException
    // for a receiver that is not registered.
    getActivity().registerReceiver( receiver, filter );
    super.onResume();
  }

  @Override
  public void onPause() {
    getActivity().unregisterReceiver( receiver );
    super.onPause();
  }

  public static MenuFragment newInstance() {
    return new MenuFragment();
  }

  @Override
  public void onActivityCreated( @Nullable Bundle savedInstanceState ) {
    super.onActivityCreated( savedInstanceState );
  }

  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
    View view = inflater.inflate( R.layout.fragment_menu, container, false );

    userImage = (SimpleDraweeView) view.findViewById( R.id.user_image );
    userName = (AppCompatTextView) view.findViewById( R.id.user_name );
    settingsView = (AppCompatTextView) view.findViewById( R.id.settings );
    blockedUsersView = (AppCompatTextView) view.findViewById( R.id.blocked_user );
    mapSearchView = (AppCompatTextView) view.findViewById( R.id.map_search );
    callSettingsView = (AppCompatTextView) view.findViewById( R.id.call_settings );
    tellFriendView = (AppCompatTextView) view.findViewById( R.id.tell_friend );
    badWordsView = (AppCompatTextView) view.findViewById( R.id.bad_words );

    UserProfile userProfile = (UserProfile) AppHelper.getObjectPref( "myProfile", getActivity(), UserProfile.class );

    // Any non-null image is parsed as it is, with no placeholder check; onResume, which runs after
    // this, applies the empty and "0" rules.
    if ( userProfile != null ) {
      if ( userProfile.getImage() != null ) {
        Uri profileUri = Uri.parse( userProfile.getImage() );
        userImage.setImageURI( profileUri );
      }
      userName.setText( userProfile.getFirstName() + " " + userProfile.getLastName() );
    }
    // Tapping the photo or the name opens ProfileActivity in my-profile mode.
    userImage.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View view ) {
        Intent intent = new Intent( getActivity(), ProfileActivity.class );
        intent.putExtra( ProfileActivity.EXTRA_TYPE_USER, ProfileActivity.TYPE_MY_PROFILE );
        getActivity().startActivity( intent );
      }
    } );
    userName.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View view ) {
        Intent intent = new Intent( getActivity(), ProfileActivity.class );
        intent.putExtra( ProfileActivity.EXTRA_TYPE_USER, ProfileActivity.TYPE_MY_PROFILE );
        getActivity().startActivity( intent );
      }
    } );
    settingsView.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View v ) {
        Intent intent = new Intent( getActivity(), SettingsActivity.class );
        getActivity().startActivity( intent );
      }
    } );
    blockedUsersView.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View v ) {
        Intent intent = new Intent( getActivity(), BlockedUsersActivity.class );
        getActivity().startActivity( intent );
      }
    } );
    mapSearchView.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View v ) {
        Intent intent = new Intent( getActivity(), MapsActivity.class );
        getActivity().startActivity( intent );
      }
    } );
    callSettingsView.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View v ) {
        // Opens the call settings screen from the callwebrtc package, a different class from the
        // ui SettingsActivity used by the settings entry.
        Intent intent = new Intent( getActivity(), com.selvevik.asiamessenger.callwebrtc.SettingsActivity.class );
        getActivity().startActivity( intent );
      }
    } );
    tellFriendView.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View v ) {
        // The share text is the stored share message, sent with ACTION_SEND through a chooser
        // titled with the app name.
        AppSettings settings = (AppSettings) AppHelper.getObjectPref( "about", getActivity(), AppSettings.class );
        Intent sendIntent = new Intent();
        sendIntent.setAction( Intent.ACTION_SEND );
        sendIntent.setType( "*/*" );
        sendIntent.putExtra( Intent.EXTRA_TEXT, settings.getShareMsg() );
        startActivity( Intent.createChooser( sendIntent, getString( R.string.app_name ) ) );
      }
    } );
    badWordsView.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View v ) {
        // Opens WebviewActivity on the URL held in the stored settings' bad-word field.
        AppSettings settings = (AppSettings) AppHelper.getObjectPref( "about", getActivity(), AppSettings.class );
        Intent intent = new Intent( getActivity(), WebviewActivity.class );
        intent.putExtra( WebviewActivity.EXTRA_URL, settings.getBadWord() );
        startActivity( intent );
      }
    } );
    return view;
  }
}
