/*
 * Full-screen video player that plays the video at the "image_url" argument with the platform
 * MediaController. It shows the "caption_text" caption, and a back button triggers the activity's
 * back handling. onCreateView binds the views and, when a caption exists, makes taps on the video
 * area toggle the caption panel. onActivityCreated runs after it, sets up playback and sets the
 * caption text. Without a caption the panel stays hidden.
 */
package com.selvevik.asiamessenger.fragment;

import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.selvevik.asiamessenger.R;

public class VideoPlayerFragment extends Fragment {
  /**
   * Set by newInstance to the most recently created instance.
   */
  static VideoPlayerFragment instance;
  VideoView   videoView;
  ImageView backButton;
  LinearLayout videoLayout;
  FrameLayout frameContainer;
  public AppCompatTextView captionView;
  LinearLayout detailsLayout;
  String      captionText = "";
  /**
   * Starts true because the caption panel is visible when the view is inflated.
   */
  boolean     detailsVisible  = true;

  public static VideoPlayerFragment newInstance() {
    instance = new VideoPlayerFragment();
    return instance;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onActivityCreated( @Nullable Bundle savedInstanceState ) {
    super.onActivityCreated( savedInstanceState );

    // Runs after onCreateView, so videoView and captionView are already bound; the controller
    // anchors its playback controls to videoView.
    MediaController mediaController = new MediaController( getActivity() );
    mediaController.setAnchorView( videoView );

    Bundle bundle = getArguments();
    String path   = "";
    if ( bundle != null ) {
      // The video location comes under the "image_url" key, the same key MediaImageFragment uses
      // for its image.
      path = bundle.getString( "image_url" );
      captionText = bundle.getString( "caption_text" );

    }
    captionView.setText( captionText );

    videoView.setMediaController( mediaController );
    videoView.setVideoURI( Uri.parse( path ) );
    videoView.requestFocus();
    videoView.start();
    backButton.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View view ) {
        getActivity().onBackPressed();
      }
    } );
  }

  @Override
  public void onCreate( @Nullable Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
  }

  @Override
  public void onViewCreated( View view, @Nullable Bundle savedInstanceState ) {
    super.onViewCreated( view, savedInstanceState );
  }

  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
    View view = inflater.inflate( R.layout.feed_row_video, container, false );

    frameContainer = (FrameLayout) view.findViewById( R.id.frame_video_container );
    frameContainer.setBackgroundColor( Color.BLACK );

    videoView = (VideoView) view.findViewById( R.id.video_view );
    backButton = (ImageView) view.findViewById( R.id.video_fragment_back );
    detailsLayout = ( LinearLayout) view.findViewById( R.id.details_layout );
    captionView = (AppCompatTextView) view.findViewById( R.id.media_video_tv_caption );

    videoLayout = (LinearLayout) view.findViewById( R.id.video_layout );
   // Read here with an "" default so the toggle can be decided before onActivityCreated reads the
   // arguments again.
   if ( getArguments() != null ) captionText = getArguments().getString( "caption_text", "" );
   if ( !captionText.equals( "" ) ) {
     videoLayout.setOnClickListener( new View.OnClickListener() {
       @Override
       public void onClick( View view ) {
         // Hiding clears the panel background and showing restores transparent_black, each with a
         // 500 ms animation.
         if ( detailsVisible ) {
           detailsLayout.setVisibility( View.GONE );
           // setBackground exists from API 16; older versions use setBackgroundDrawable.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
             detailsLayout.setBackground( null );
           } else {
             detailsLayout.setBackgroundDrawable( null );
           }
           detailsVisible = false;
           Animation anim = AnimationUtils.loadAnimation( getActivity(), R.anim.fade_in );
           anim.setDuration( 500 );
           detailsLayout.setAnimation( anim );
           detailsLayout.animate();
           anim.start();
         } else {
           detailsLayout.setVisibility( View.VISIBLE );
           Animation anim = AnimationUtils.loadAnimation( getActivity(), R.anim.fade_out );
           anim.setDuration( 500 );
           detailsLayout.setAnimation( anim );
           detailsLayout.animate();
           anim.start();
           detailsLayout.setBackgroundColor( getResources().getColor( R.color.transparent_black ) );
           detailsVisible = true;
         }
       }
     } );
     Linkify.addLinks( captionView, Linkify.ALL );
   } else {
     detailsLayout.setVisibility( View.GONE );
   }

    return view;
  }

}
