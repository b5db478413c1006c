/*
 * Map fragment whose returned view is the map's own view wrapped in a TouchableWrapper, so touches
 * pass through the wrapper first.
 */
package com.selvevik.asiamessenger.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;
import com.selvevik.asiamessenger.views.TouchableWrapper;

public class MySupportMapFragment extends SupportMapFragment {
  public View contentView;
  public TouchableWrapper touchableWrapper;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    this.contentView = super.onCreateView(inflater, parent, savedInstanceState);
    // Wraps the map view so its touch events can be intercepted.
    this.touchableWrapper = new TouchableWrapper(getActivity());
    this.touchableWrapper.addView(this.contentView);
    return this.touchableWrapper;
  }

  /**
   * Returns the unwrapped map view, not the wrapper that onCreateView gave the framework.
   */
  @Override
  public View getView() {
    return this.contentView;
  }
}
