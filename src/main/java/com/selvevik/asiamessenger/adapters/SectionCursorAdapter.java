package com.selvevik.asiamessenger.adapters;

import android.support.v4.widget.CursorAdapter;
import android.widget.SectionIndexer;

/**
 * Base for cursor lists that also report sections for fast scrolling.
 */
public abstract class SectionCursorAdapter extends CursorAdapter implements SectionIndexer {

    // Starts without a context or a cursor.
    protected SectionCursorAdapter() {
        super(null, null);
    }
}
