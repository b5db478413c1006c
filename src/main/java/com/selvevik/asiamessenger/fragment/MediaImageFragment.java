/*
 * Full-screen image viewer that shows the image at the "image_url" argument on a black background,
 * using the "ratio" aspect ratio. The "caption_text" caption has its links made clickable, and a
 * back button triggers the activity's back handling. When a caption is present, tapping the image
 * fades the caption panel in or out; otherwise the panel stays hidden. The static instance and
 * fragmentManager fields are set on creation and cleared in onDestroy only while they still refer
 * to this fragment and its activity.
 */
package com.selvevik.asiamessenger.fragment;

import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selvevik.asiamessenger.R;

public class MediaImageFragment extends Fragment {
  /**
   * Holds the most recent instance from newInstance; onDestroy clears it only if it is still this
   * one, so destroying an older fragment keeps a newer one's reference.
   */
  static MediaImageFragment instance;
  public  static FragmentManager     fragmentManager;
  FrameLayout                        imageContainer;
  SimpleDraweeView                   imageView;
  public AppCompatTextView                  captionView;
  LinearLayout                       detailsLayout;
  RelativeLayout                     imageContainerLayout;
  /**
   * Starts true because the caption panel is visible when the view is created.
   */
  boolean                            detailsVisible = true;
  String                             path           = "";
  String                             captionText    = "";
  float                              aspectRatio    = 1f;

  public static MediaImageFragment newInstance() {
    instance = new MediaImageFragment();
    return instance;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onDestroy() {
    // The shared manager is cleared only when it belongs to this fragment's activity, so a manager
    // stored for another activity is kept.
    if ( getActivity() != null && fragmentManager == getActivity().getSupportFragmentManager() ) {
      fragmentManager = null;
    }
    if ( instance == this ) {
      instance = null;
    }
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
    View view = inflater.inflate( R.layout.fragment_media_image, container, false );

    fragmentManager = getActivity().getSupportFragmentManager();

    imageContainer = (FrameLayout) view.findViewById( R.id.image_container );
    imageContainer.setBackgroundColor( Color.BLACK );
    imageView = (SimpleDraweeView) view.findViewById( R.id.media_image_iv );
    imageContainerLayout = (RelativeLayout) view.findViewById( R.id.image_container_layout );
    captionView = (AppCompatTextView) view.findViewById( R.id.media_image_tv_caption );
    ImageView back = (ImageView) view.findViewById( R.id.image_fragment_back );
    back.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View view ) {
        getActivity().onBackPressed();
      }
    } );
    Bundle bundle = getArguments();
    if ( bundle != null ) {
      path = bundle.getString( "image_url" );
      captionText = bundle.getString( "caption_text" );
      aspectRatio = bundle.getFloat( "ratio" );
      imageView.setImageURI( Uri.parse( path ) );
      captionView.setText( captionText );
      // Linkify runs after setText because it scans the text already held by the view.
      Linkify.addLinks( captionView, Linkify.ALL );
      imageView.setAspectRatio( aspectRatio  );
    }
    detailsLayout = (LinearLayout) view.findViewById( R.id.details_layout );
    // The tap toggle is wired only when a caption exists.
    if ( !captionText.equals( "" ) ) {
      imageView.setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick( View view ) {
          // Hiding removes the panel background and fades out, while showing restores the
          // transparent_black background and fades in. Both fades last 500 ms, overriding the
          // animation resource's duration.
          if ( detailsVisible ) {
            detailsLayout.setVisibility( View.GONE );
            Animation anim = AnimationUtils.loadAnimation( getActivity(), R.anim.fade_out );
            anim.setDuration( 500 );
            detailsLayout.setAnimation( anim );
            detailsLayout.animate();
            anim.start();
            // setBackground exists from API 16; older versions use setBackgroundDrawable.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
              detailsLayout.setBackground( null );
            } else {
              detailsLayout.setBackgroundDrawable( null );
            }
            detailsVisible = false;
          } else {
            detailsLayout.setVisibility( View.VISIBLE );
            detailsLayout.setBackgroundColor( getResources().getColor( R.color.transparent_black ) );
            Animation anim = AnimationUtils.loadAnimation( getActivity(), R.anim.fade_in );
            anim.setDuration( 500 );
            detailsLayout.setAnimation( anim );
            detailsLayout.animate();
            anim.start();
            detailsVisible = true;
          }
        }
      } );
    } else {
      detailsLayout.setVisibility( View.GONE );
    }
    return view;
  }

}
