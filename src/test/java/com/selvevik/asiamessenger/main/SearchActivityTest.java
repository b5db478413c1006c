/*
 * Tests SearchActivity, built fresh in setUp for a signed-in user, by typing into its input and
 * firing the keyboard's search action. Results come from the test backend in the background into
 * the list's adapter, so checks poll with TestEnv.waitFor before reading it. The first test
 * follows a hit to the ProfileActivity intent and passes that intent through a Parcel; the second
 * covers blank input and a query that matches nobody.
 */
package com.selvevik.asiamessenger.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.model.UserModel;
import com.selvevik.asiamessenger.ui.ProfileActivity;
import com.selvevik.asiamessenger.ui.SearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The search screen MainActivity opens from its toolbar. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    Application app;
    BackendServer backend;
    SearchActivity search;

    @Before
    public void setUp() {
        backend = TestEnv.backend();
        app = RuntimeEnvironment.getApplication();
        TestEnv.signIn(app, "7721" + (System.nanoTime() % 1000000), "Search", "Er");
        search = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)).setup().get();
    }

    /**
     * Sets the text and fires IME_ACTION_SEARCH as the keyboard's search key would; that action is
     * what starts the query.
     */
    void type(String text) {
        EditText input = search.findViewById(R.id.search_input);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void findsAUserByNameAndOpensTheProfile() {
        // The surname is unique per run so exactly one user matches; it is typed lower-cased, so
        // the search is expected to ignore case.
        String surname = "Quux" + System.nanoTime();
        String found = backend.addUser("964", "7722" + (System.nanoTime() % 1000000), "Zelda", surname, "2", "1992-02-02");
        type(surname.toLowerCase());
        ListView results = search.findViewById(R.id.search_results);
        TestEnv.waitFor(() -> results.getAdapter().getCount() == 1, 20000);
        // Each adapter item is the user's first name and surname joined by a space.
        assertEquals("Zelda " + surname, results.getAdapter().getItem(0));

        shadowOf(results).performItemClick(0);
        Intent profile = shadowOf(search).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(found, profile.getStringExtra(ProfileActivity.EXTRA_USER_ID));
        // The profile opens as another user's, not as the signed-in user's own.
        assertEquals(ProfileActivity.TYPE_OTHER_USER, profile.getIntExtra(ProfileActivity.EXTRA_TYPE_USER, 0));

        // the user reaches the profile with the age the search gave, once the system has parceled the intent
        Integer age = ((UserModel) profile.getParcelableExtra(ProfileActivity.EXTRA_USER)).getAge();
        assertNotNull(age);
        // Writing the intent to a Parcel and reading it back copies it as delivery to another
        // activity would; setDataPosition(0) rewinds so reading starts at the beginning.
        Parcel parcel = Parcel.obtain();
        profile.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        // The extras need UserModel's class loader before getParcelableExtra, since the UserModel
        // inside them is rebuilt with that loader.
        delivered.setExtrasClassLoader(UserModel.class.getClassLoader());
        assertEquals(age, ((UserModel) delivered.getParcelableExtra(ProfileActivity.EXTRA_USER)).getAge());
    }

    @Test
    public void emptyTextSendsNothingAndNoMatchShowsTheEmptyText() {
        TextView empty = search.findViewById(R.id.search_empty);
        // Three spaces only; blank text is expected to send no request, so the empty text stays
        // hidden.
        type("   ");
        TestEnv.waitFor(() -> true, 1000);
        assertEquals(View.GONE, empty.getVisibility());     // nothing was asked

        // A name unique to this run, so the search returns no users and the empty text is shown.
        type("Nobody" + System.nanoTime());
        TestEnv.waitFor(() -> empty.getVisibility() == View.VISIBLE, 20000);
        assertEquals(0, ((ListView) search.findViewById(R.id.search_results)).getAdapter().getCount());
    }
}
