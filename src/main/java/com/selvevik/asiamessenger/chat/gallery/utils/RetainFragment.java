/*
 * Headless fragment, found or added under a fixed tag, that keeps its instance across activity
 * recreation. It stores an arbitrary object and a MediaItem list, so values placed in it outlive
 * configuration changes.
 */
package com.selvevik.asiamessenger.chat.gallery.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

public class RetainFragment extends Fragment {
	private Object object;
	private List<MediaItem> mList;

	public static RetainFragment getInstance(FragmentManager fm) {
		RetainFragment fragment = (RetainFragment) fm.findFragmentByTag("RetainFragment");
		// retain fragment not attached to activity
		// add it to activity
		if (fragment == null) {
			fragment = new RetainFragment();
			// commit is asynchronous, so the fragment is not findable by tag until the transaction
			// runs.
			fm.beginTransaction().add(fragment, "RetainFragment").commit();
		}
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the stored object and list across configuration changes.
		setRetainInstance(true);
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	public void setList(List<MediaItem> list) {
		mList = list;
	}

	public List<MediaItem> getList() {
		return mList;
	}

}
