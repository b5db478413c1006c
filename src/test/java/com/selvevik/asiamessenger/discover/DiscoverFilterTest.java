/*
 * Drives the Discover tab's filter screen end to end against the BackendServer from TestEnv, with
 * the device's last GPS fix faked in setUp. The helpers work together: openFilter starts the
 * screen the way the tab's menu does, dragMaxAge moves the age bar by real touch events, and done
 * saves and waits for the screen to close. The test then reads the DiscoveryFilterRequest saved
 * under "filter_settings_save" and the cards that the tab shows on resume. The MainActivity
 * controller is paused before each filter is opened and resumed after it, so that resuming makes
 * the tab reload with the new filter.
 */
package com.selvevik.asiamessenger.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlacePicker;
import com.selvevik.asiamessenger.MainActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.model.DiscoveryFilterRequest;
import com.selvevik.asiamessenger.model.UserModel;
import com.selvevik.asiamessenger.ui.DiscoverFilterActivity;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.views.RangeSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import backend.BackendServer;
import link.fls.swipestack.SwipeStack;

@RunWith(RobolectricTestRunner.class)
public class DiscoverFilterTest {

    private Application app;
    private BackendServer backend;

    @Before
    public void setUp() {
        backend = TestEnv.backend();
        app = RuntimeEnvironment.getApplication();
        // Contacts and both location permissions are granted, so the filter screen can take the
        // device's position when no place is picked.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(36.19);
        here.setLongitude(44.01);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // This fix is later saved as "44.01,36.19": longitude first, then latitude.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Drags the upper age thumb from where it stands to the given fraction of the bar. */
    private static void dragMaxAge(RangeSeekBar<?> bar, float fraction) {
        // The bar is taken to map ages 13 to 99 linearly between two insets of 12 dp each,
        // measured from the padded edges. At density 1.0 with no padding and a width of 300, the
        // track runs from 12 to 288.
        float r = 12 * bar.getResources().getDisplayMetrics().density;
        float left = bar.getPaddingLeft() + r;
        float right = bar.getWidth() - bar.getPaddingRight() - r;
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The touch has to start on the current upper thumb to grab it. With the upper value at
        // 99, the fraction is (99 - 13) / 86 = 1, so the touch starts at the right end of the
        // track.
        float from = left + (((Number) bar.getSelectedMaxValue()).floatValue() - 13) / (99 - 13) * (right - left);
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // For 40 the caller passes (40 - 13) / 86, about 0.314 of the track. A fraction of 0 lands
        // on 13, the lowest age.
        float to = left + fraction * (right - left);
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** The filter screen as the Discover tab's menu opens it. */
    private DiscoverFilterActivity openFilter(MainActivity main) {
        // Selecting the menu item on the fragment itself starts the filter for a result on
        // MainActivity. Its intent is then built into a real DiscoverFilterActivity, so extras
        // passed by the tab reach the screen.
        DiscoverTest.discoverTab(main).onOptionsItemSelected(new RoboMenuItem(R.id.menu_filter_setting));
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DiscoverFilterActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DiscoverFilterActivity.class, intent).setup().get();
    }

    private static void done(DiscoverFilterActivity filter) {
        // Done saves the filter and finishes the activity, possibly after background work, so the
        // test waits up to ten seconds and then requires RESULT_OK.
        shadowOf(filter).clickMenuItem(R.id.action_done);
        TestEnv.waitFor(filter::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
    }

    @Test
    public void filterNarrowsTheCardsAndAFilterMatchingNoneEmptiesThem() {
        // Users already on the shared backend are passed first, so only the three added here can
        // appear as cards.
        DiscoverTest.passEarlierUsers(backend, TestEnv.signIn(app, "7700200001", "Omar", "Aziz"));
        // The three users differ in gender code and birth date ("1" born 1996, "2" born 2001, "2"
        // born 1956), so the first filter leaves exactly one of them.
        backend.addUser("964", "7700200002", "Ali", "Hadi", "1", "1996-03-01");
        String woman25 = backend.addUser("964", "7700200003", "Sara", "Noor", "2", "2001-03-01");
        backend.addUser("964", "7700200004", "Huda", "Saleh", "2", "1956-03-01");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        SwipeStack stack = DiscoverTest.discoverTab(main).getView().findViewById(R.id.swipeStack);
        // All three cards must be loaded before filtering, so a later count of 1 or 0 comes from
        // the filter.
        TestEnv.waitFor(() -> stack.getAdapter() != null && stack.getAdapter().getCount() == 3, 20000);

        // women up to about 40, near the device (no place picked)
        controller.pause();
        DiscoverFilterActivity filter = openFilter(main);
        // The country spinner must have been filled with more than one entry when the screen
        // opened.
        assertTrue(((Spinner) filter.findViewById(R.id.spinner_country)).getAdapter().getCount() > 1);
        dragMaxAge(filter.findViewById(R.id.age_seekBar), (40f - 13) / (99 - 13));
        String label = ((TextView) filter.findViewById(R.id.age_range_value)).getText().toString();
        assertTrue(label, label.endsWith(" : 13 - 40"));
        ((Spinner) filter.findViewById(R.id.spinner_gender)).setSelection(2);
        done(filter);
        DiscoveryFilterRequest saved = (DiscoveryFilterRequest) AppHelper.getObjectPref("filter_settings_save", app, DiscoveryFilterRequest.class);
        assertEquals("2", saved.getFilterGender());
        assertEquals("40", saved.getFilterAgeTo());
        assertEquals("44.01,36.19", saved.getFilterLocation());
        controller.resume();
        // Resuming reloads the cards with the saved filter. Only the user with gender "2" who is
        // at most 40 is left, and the discover table holds just that row.
        assertEquals(1, stack.getAdapter().getCount());
        assertEquals(woman25, ((UserModel) stack.getAdapter().getItem(0)).getIdUser().toString());
        assertEquals(1, DiscoverTest.discoverRows(app));

        // men up to 13 near a place picked on the map: none match
        controller.pause();
        filter = openFilter(main);
        dragMaxAge(filter.findViewById(R.id.age_seekBar), 0f);
        ((Spinner) filter.findViewById(R.id.spinner_gender)).setSelection(1);
        // This stands in for the place picker returning to the screen with request code 15. Its
        // coordinates are saved as "44.4,33.3" (longitude first), and its name goes into the
        // extra.
        shadowOf(filter).callOnActivityResult(15, Activity.RESULT_OK, new Intent()
                .putExtra(PlacePicker.EXTRA_LATITUDE, 33.3).putExtra(PlacePicker.EXTRA_LONGITUDE, 44.4)
                .putExtra(PlacePicker.EXTRA_NAME, "Baghdad"));
        done(filter);
        saved = (DiscoveryFilterRequest) AppHelper.getObjectPref("filter_settings_save", app, DiscoveryFilterRequest.class);
        assertEquals("1", saved.getFilterGender());
        assertEquals("13", saved.getFilterAgeTo());
        assertEquals("44.4,33.3", saved.getFilterLocation());
        assertEquals("Baghdad", saved.getExtra());
        assertEquals("", AppHelper.getEncryptedPref(app, "user_date"));
        controller.resume();
        // No user is both gender "1" and at most 13, so the table and the stack are empty and the
        // empty layout is shown.
        assertEquals(0, DiscoverTest.discoverRows(app));
        assertEquals(0, stack.getAdapter().getCount());
        assertEquals(View.VISIBLE, DiscoverTest.discoverTab(main).getView().findViewById(R.id.emptyDiscoveryLayout).getVisibility());

        // reopened with that place name saved and none picked now, Done still sends the filter
        filter = openFilter(main);
        ((Spinner) filter.findViewById(R.id.spinner_gender)).setSelection(0);
        done(filter);
        saved = (DiscoveryFilterRequest) AppHelper.getObjectPref("filter_settings_save", app, DiscoveryFilterRequest.class);
        assertEquals("0", saved.getFilterGender());
        // The place name saved before is cleared when no place is picked this time, yet Done still
        // succeeds.
        assertEquals(null, saved.getExtra());
    }
}
