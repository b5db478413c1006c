package com.selvevik.asiamessenger.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.selvevik.asiamessenger.ApplicationContext;

public class ProviderContract {

	/**
	 * Authority is the package name, read once at class load, so ApplicationContext must have a
	 * context before anything touches this class.
	 */
	public static final String authority = ApplicationContext.getContext().getPackageName();
	public static final Uri baseUri = Uri.parse("content://" + authority);

	public static class EntryContract implements BaseColumns {

		/**
		 * Path must equal "entries" as matched in MyContentProvider.
		 */
		public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath("entries")
				.build();

	}

	/*
	 * Defines the content URI for user rows, formed by appending "user" to ProviderContract's base
	 * URI.
	 */
	public static class UserColumns implements BaseColumns {

		public static final Uri CONTENT_URI = ProviderContract.baseUri.buildUpon().appendPath("user").build();
	}
}
