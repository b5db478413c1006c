/*
 * Runs the map search end to end: a signed-in user and three others are placed around a fixed
 * point on the test backend, MainActivity syncs the profile, the More tab opens MapsActivity, and
 * a simulated GPS fix puts the own-position marker on the map. A square traced on the drawing
 * overlay must then leave only the two nearby users as markers. setUp binds a real
 * MessengerService so the screen gets its location through it. map and markerTitles read private
 * fields by reflection, which ties the test to the field names googleMap and markers.
 */
package com.selvevik.asiamessenger.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.selvevik.asiamessenger.MainActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.connectivity.MessengerService;
import com.selvevik.asiamessenger.fragment.MenuFragmentTest;
import com.selvevik.asiamessenger.ui.MapsActivity;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.views.OverlayMyMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MapSearchTest {

    /**
     * The point every user here is placed around; the near users sit at most 0.0002 degrees away
     * on each axis, the far one 0.5.
     */
    private static final double LAT = 30.5081;
    private static final double LNG = 47.7835;

    private Application app;
    private BackendServer backend;
    private LocationManager lm;

    @Before
    public void setUp() {
        backend = TestEnv.backend();
        app = RuntimeEnvironment.getApplication();
        // Both location permissions and READ_CONTACTS are granted up front, so neither the
        // start-up sync nor the map asks for them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS has to be enabled for simulateLocation to reach listeners on that provider.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the bound service, as bindService hands it to the screen
        MessengerService service = Robolectric.buildService(MessengerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessengerService.class),
                service.onBind(new Intent(app, MessengerService.class)));
    }

    /** The screen's map. */
    private static GoogleMap map(MapsActivity maps) throws Exception {
        Field mapField = MapsActivity.class.getDeclaredField("googleMap");
        mapField.setAccessible(true);
        return (GoogleMap) mapField.get(maps);
    }

    /** The markers on the screen's map: (title) list. */
    private static List<String> markerTitles(MapsActivity maps) throws Exception {
        GoogleMap map = map(maps);
        // The markers list of the map; only the titles are kept, in list order and with
        // duplicates.
        Field markersField = GoogleMap.class.getDeclaredField("markers");
        markersField.setAccessible(true);
        List<String> titles = new ArrayList<>();
        for (Object m : (List<?>) markersField.get(map)) titles.add(((Marker) m).getTitle());
        return titles;
    }

    /** A finger drawing a square around the middle of the view, half its size. */
    private static void drawSquare(View overlay) {
        // s is a quarter of the shorter side, so the square's side 2s is half of it, centred; e.g.
        // a 400 by 800 view gives s = 100 and corners from (100, 300) to (300, 500).
        float w = overlay.getWidth(), h = overlay.getHeight(), s = Math.min(w, h) / 4;
        float[][] pts = {{w / 2 - s, h / 2 - s}, {w / 2 + s, h / 2 - s}, {w / 2 + s, h / 2 + s}, {w / 2 - s, h / 2 + s}};
        // All events share down time t; each move comes 10 ms after the last, and the lift at 50
        // ms.
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pts[0][0], pts[0][1], 0));
        for (int i = 1; i < pts.length; i++) {
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, pts[i][0], pts[i][1], 0));
        }
        // The lift is at the first corner, which closes the square.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pts[0][0], pts[0][1], 0));
    }

    @Test
    public void drawnAreaShowsTheUsersInsideAsMarkers() throws Exception {
        String me = TestEnv.signIn(app, "7700300001", "Rami", "Jaber");
        backend.setLocation(me, LAT, LNG);
        // The backend is told this user's position right away, before anyone else is added, so the
        // search has a point to compare with.
        String near1 = backend.addUser("964", "7700300002", "Lina", "Near", "2", "1995-01-01");
        String near2 = backend.addUser("964", "7700300003", "Karim", "Close", "1", "1994-01-01");
        String far = backend.addUser("964", "7700300004", "Yusuf", "Far", "1", "1993-01-01");
        backend.setLocation(near1, LAT + 0.0002, LNG - 0.0002);
        backend.setLocation(near2, LAT - 0.0001, LNG + 0.0002);
        backend.setLocation(far, LAT + 0.5, LNG + 0.5);

        // the profile the map search names its user by comes from the start's sync
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait is for the myProfile pref, the same one MainActivityTest reads after its sync.
        TestEnv.waitFor(() -> AppHelper.getObjectPref("myProfile", app, com.selvevik.asiamessenger.model.UserProfile.class) != null, 20000);

        // the More tab's row opens the map search
        Intent open = MenuFragmentTest.openFromMoreTab(main, R.id.map_search);
        assertEquals(MapsActivity.class.getName(), open.getComponent().getClassName());
        // The controller is kept to pause and resume the screen later.
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class, open).setup();
        MapsActivity maps = controller.get();

        // the device's position, from the service, is shown on the map
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        here.setTime(System.currentTimeMillis());
        // The simulated fix reaches the service, which passes it on to the screen.
        shadowOf(lm).simulateLocation(here);
        // markerTitles throws checked reflection exceptions, so the lambda rethrows them
        // unchecked.
        TestEnv.waitFor(() -> {
            try {
                return markerTitles(maps).contains(maps.getString(R.string.myLocation));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 30000);

        // draw an area around it: the users inside become markers, the one outside does not
        maps.findViewById(R.id.fab_button_draw).performClick();
        OverlayMyMap overlay = maps.findViewById(R.id.mapOverLayView);
        // The draw button shows the overlay that takes the finger's path.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Runs what the main looper has queued over the next 100 ms before the touch events are
        // sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        drawSquare(overlay);
        TestEnv.waitFor(() -> {
            try {
                // overlapping searches (the drawing's and the camera's) may each add the same markers
                return new HashSet<>(markerTitles(maps)).equals(new HashSet<>(Arrays.asList("Lina Near", "Karim Close")));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 30000);
        // The overlay is hidden again once the drawing is done.
        assertEquals(View.GONE, overlay.getVisibility());

        // after a pause the service's location_connected broadcast still reaches the screen,
        // which puts the position (cleared by the drawing) back on the map
        assertTrue(!markerTitles(maps).contains(maps.getString(R.string.myLocation)));
        // The zoom is saved to show that the pause and resume keep the camera as it was.
        float zoom = map(maps).getCameraPosition().zoom;
        controller.pause().resume();
        // setPackage limits the broadcast to this app, so only its own receiver can get it.
        app.sendBroadcast(new Intent(MessengerService.ACTION_LOCATION_CONNECTED).setPackage(app.getPackageName()));
        TestEnv.waitFor(() -> {
            try {
                return markerTitles(maps).contains(maps.getString(R.string.myLocation));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 5000);
        // the users found stay, and so does the camera
        assertTrue(markerTitles(maps).containsAll(Arrays.asList("Lina Near", "Karim Close")));
        // Floats are compared with a tolerance of 0.001.
        assertEquals(zoom, map(maps).getCameraPosition().zoom, 0.001f);
    }
}
