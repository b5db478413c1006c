/*
 * Shows a Google map of the user's position and lets the user search for other users inside the
 * visible region or inside a shape drawn on an overlay. The map loads asynchronously through
 * getMapAsync, and most map work waits until onMapReady stores googleMap. A bound MessengerService
 * supplies locations, either through the location_connected broadcast or the onLocationUpdate
 * callback, and both paths end in updateMyLocation. Zoom changes and finished drawings pass a
 * VisibleRegion to searchUsersInRegion, which sends the four corners encrypted to the server and
 * keeps the decoded users. searchPending links each request to addUserMarkers.
 */
package com.selvevik.asiamessenger.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.Gson;
import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.BaseActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.connectivity.MessengerService;
import com.selvevik.asiamessenger.connectivity.MyApiEndpointInterface;
import com.selvevik.asiamessenger.connectivity.NetworkChecker;
import com.selvevik.asiamessenger.connectivity.ApiClient;
import com.selvevik.asiamessenger.model.UserModel;
import com.selvevik.asiamessenger.model.LocationBounds;
import com.selvevik.asiamessenger.model.UserSearchResponse;
import com.selvevik.asiamessenger.model.Location2;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.utils.DpUtils;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.LocationUtils;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.SnackbarUtils;
import com.selvevik.asiamessenger.utils.PixelUtils;
import com.selvevik.asiamessenger.views.OverlayMyMap;
import com.selvevik.asiamessenger.views.TouchableWrapper;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MapsActivity extends BaseActivity implements View.OnClickListener, OnMapReadyCallback, MessengerService.OnLocationUpdateListener, TouchableWrapper.UpdateMapAfterUserInterection {

    /**
     * Request code passed to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Null until onMapReady runs, so most methods check it before use.
     */
    private GoogleMap googleMap;
    Marker myLocationMarker;
    CameraUpdate cameraUpdate;
    /**
     * Set in onServiceConnected; serviceBound tells whether it may be used and is cleared in
     * onStop or on disconnect.
     */
    MessengerService messengerService;
    OverlayMyMap mapOverlay;
    FloatingActionButton myLocationFab;
    FloatingActionButton drawFab;
    boolean serviceBound = false;
    ImageView markerButton;
    /**
     * Set true just before each search; the response adds markers only while it is still true and
     * then clears it.
     */
    boolean searchPending;
    /**
     * Bounds of the last drawn shape, or of the visible region after a zoom change.
     */
    LatLngBounds boundsToShow;

    MyApiEndpointInterface apiService;
    Call<String> searchCall;
    /**
     * Reloaded from preferences on each search and read again by addUserMarkers.
     */
    UserProfile myProfile;

    /**
     * Results of the latest successful search; each success replaces the list rather than merging
     * into it.
     */
    List<UserModel> users;
    public Toolbar mToolbar;

    Handler handler = new Handler();

    /**
     * Starts at -1, which no camera zoom equals, so the first camera change always counts as a
     * zoom and starts a search.
     */
    private float lastZoomLevel = -1;

    /**
     * Gates searches from camera changes; it starts true and onUpdateMapAfterUserInterection sets
     * it true again.
     */
    boolean cameraUpdatesEnabled = true;


    /**
     * Receives the service's location_connected broadcast and, only while bound, pushes the
     * service's last known location to the map; updateMyLocation ignores a null location once the
     * map exists.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if("location_connected".equals(intent.getAction()) && serviceBound) {

                updateMyLocation(messengerService.getLastLocation());

            }
        }
    };

    /**
     * Callback registered through setLocationCallback; each new fix moves the own marker via
     * updateMyLocation.
     */
    @Override
    public void onLocationUpdate(Location location) {
        updateMyLocation(location);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);


        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        mToolbar.setNavigationIcon(R.drawable.actionback);

        // server api
        this.apiService = ApiClient.createApi();

        // start location service
        startService(new Intent(this, MessengerService.class));

        // load the map
        updateMyLocation(null);

        // buttons
        drawFab = (FloatingActionButton) findViewById(R.id.fab_button_draw);
        drawFab.setOnClickListener(this);
        myLocationFab = (FloatingActionButton) findViewById(R.id.fab_button_my_location);
        myLocationFab.setOnClickListener(this);

        // Drawing overlay over the map: a reset clears everything on the map, and finishing a
        // stroke hands its screen points to drawPolylineAndSearch.
        mapOverlay = (OverlayMyMap) findViewById(R.id.mapOverLayView);
        mapOverlay.setOnDrawActions(new OverlayMyMap.OnDrawActions() {
            @Override
            public void onResetDrawing() {
                MapsActivity.this.googleMap.clear();
            }

            @Override
            public void onStopDrawing(List<Point> points) {
                MapsActivity.this.drawPolylineAndSearch(points);
            }
        });
        // the map is loaded asynchronously and may not be ready yet
        if (googleMap != null) {
            googleMap.getProjection().getVisibleRegion();
        }

    }

    /**
     * Sends the four corners of the given region to the server and stores the users it returns.
     * Each corner becomes a Location2 whose latitude and longitude are decimal strings, so 13.75
     * becomes "13.75", and the bounds object carries the user id from the stored profile. The JSON
     * goes through AppHelper.stripQuotes, is AES-encrypted with a key read from preferences, and
     * is sent asynchronously with Retrofit.
     */
    public void searchUsersInRegion(VisibleRegion visibleRegion) {
        myProfile = (UserProfile) AppHelper.getObjectPref("myProfile", MapsActivity.this, UserProfile.class);
            Location2 farLeftLoc = new Location2();
            Location2 farRightLoc = new Location2();
            Location2 nearLeftLoc = new Location2();
            Location2 nearRightLoc = new Location2();

            farLeftLoc.setLongitude(Double.toString( visibleRegion.farLeft.longitude ));
            farLeftLoc.setLatitude(Double.toString( visibleRegion.farLeft.latitude ) );

            farRightLoc.setLongitude(Double.toString( visibleRegion.farRight.longitude ));
            farRightLoc.setLatitude(Double.toString( visibleRegion.farRight.latitude ) );

            nearLeftLoc.setLongitude(Double.toString( visibleRegion.nearLeft.longitude ));
            nearLeftLoc.setLatitude(Double.toString( visibleRegion.nearLeft.latitude ) );

            nearRightLoc.setLongitude(Double.toString( visibleRegion.nearRight.longitude ));
            nearRightLoc.setLatitude(Double.toString( visibleRegion.nearRight.latitude ) );

            LocationBounds locationBounds = new LocationBounds();
            locationBounds.setUserId(myProfile.getIdUser() );
            locationBounds.setFarLeft(farLeftLoc);
            locationBounds.setFarRight(farRightLoc);
            locationBounds.setNearLeft(nearLeftLoc);
            locationBounds.setNearRight(nearRightLoc);

            // The same key encrypts this request and decrypts its response inside the callback.
            String key = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");
            Gson gson = new Gson();
            String jsonData = AppHelper.stripQuotes(gson.toJson(locationBounds).toString());

            String finalData = null;
            // An exception from encryption or from building the call lands in the outer catch, so
            // no request is sent and users stays unchanged.
            try {
                finalData = AesCrypto.encrypt(key, jsonData);
                searchCall = apiService.SearchMap(finalData);
                searchCall.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // Only HTTP 200 is handled; other codes and transport failures in
                        // onFailure leave users and searchPending as they were.
                        if (response.code() == 200) {
                            // connected
                            String encryptedObj = response.body();
                            try {
                                // The body goes through stripQuotes before decryption, as the
                                // request did before encryption.
                                encryptedObj = AppHelper.stripQuotes(encryptedObj);
                                String decryptedResponse = AesCrypto.decrypt(key, encryptedObj);
                                UserSearchResponse userSearchResponse =
                                        gson.fromJson(decryptedResponse, UserSearchResponse.class);
                                // A status code of "0" means success; any other code is handed to
                                // ApiClient.handleResponseCode.
                                if (userSearchResponse.getStatusCode().getCode().equals("0")) {
                                    // success
                                    users = userSearchResponse.getResults();
                                    // Markers are added only for a search that set searchPending;
                                    // a response that arrives after the flag was cleared just
                                    // replaces users.
                                    if (searchPending) {
                                        addUserMarkers();
                                        searchPending = false;
                                    }
                                } else {
                                    // error
                                    ApiClient.handleResponseCode(MapsActivity.this, userSearchResponse.getStatusCode());
                                }
                            } catch (Exception ex) {
                                // Decryption or parsing errors are printed and otherwise ignored.
                                ex.printStackTrace();
                            }

                        }

                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        searchPending = false;
                        SnackbarUtils.showLongSnackbar(MapsActivity.this, getString(R.string.no_connection));
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
    }

    /**
     * Handles the answer to requestLocationPermission, which uses request code 1.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // grantResults is indexed with PERMISSION_GRANTED, whose value is 0, so this reads the
        // result of the single fine-location permission requested. If the service is gone by the
        // time the answer arrives, nothing is started.
        if (requestCode == 1) {
            // Comprueba si se ha concedido el permiso
            if (grantResults.length > 0 && grantResults[PackageManager.PERMISSION_GRANTED] == PackageManager.PERMISSION_GRANTED) {


                // permission was granted
                if(this.messengerService != null) {

                    if (googleMap != null) {
                        googleMap.setMyLocationEnabled(true);
                    }

                    // Same start sequence as onServiceConnected uses on older Android versions:
                    // register this activity for fixes, then start updates.
                    messengerService.setLocationCallback(this);
                    messengerService.startLocationUpdates();

                }

            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Called only from onServiceConnected on Android M and later, so messengerService is set.
     * Updates start at once when both fine and coarse permission are held; otherwise only fine
     * location is requested with code 1, and the answer continues in onRequestPermissionsResult.
     */
    @TargetApi(23)
    void requestLocationPermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // permission already granted. Enable the functionality that depends on this permission.

            messengerService.setLocationCallback(this);
            messengerService.startLocationUpdates();

        } else {
            // Provide an additional rationale to the user.
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The rationale snackbar is shown alongside the request, not instead of it.
                SnackbarUtils.showLongSnackbar(this, getResources().getString(R.string.permission_location));
            }

            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        }

    }

    /**
     * Binding in onStart and unbinding in onStop ties location updates to the visible lifetime;
     * the connection continues in serviceConnection.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // bind to message service
        Intent bindServiceIntent = new Intent(this, MessengerService.class);
        bindService(bindServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Updates are stopped before unbinding, while messengerService is still usable.
        if(serviceBound) {
            messengerService.stopLocationUpdates();
        }
        unbindService(serviceConnection);
        serviceBound = false;
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the GPS prompt and the Play services check repeat each time the
        // screen returns.
        super.onResume();

        // register location service receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("location_connected");
        // Unregistered in onPause.
        this.registerReceiver(locationReceiver, filter);

        // check location settings
        LocationUtils.promptEnableGps(this);

        // check play services
        checkPlayServices();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // unregisterReceiver throws when the receiver is not registered; the exception is
        // swallowed so a repeated pause does not crash.
        try {
            unregisterReceiver(locationReceiver);
        } catch (Exception ex) {
        }
        super.onPause();
    }

    /**
     * Dispatches the buttons; the draw button clears the map and shows the overlay so the user can
     * sketch a search area.
     */
    @Override
    public void onClick(View view) {
        if(view == myLocationFab)
            showMyLocationOnMap();
        else if(view == markerButton)
            showMyLocationMarker();
        else if(view == drawFab) {
            if (googleMap != null)
                googleMap.clear();
            mapOverlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only when Play services report SUCCESS; a user-recoverable error shows the
     * platform dialog with PLAY_SERVICES_RESOLUTION_REQUEST, and other errors are only logged.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            else {
                Log.i("S MapsAct", "This device is not supported.");
            }
            return false;
        }

        return true;
    }

    /**
     * Receives the local binder from MessengerService and decides how location updates start: on
     * Android M and later through the runtime permission check, and on older versions directly,
     * where permissions are granted at install time.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            MessengerService.LocalBinder binder = (MessengerService.LocalBinder) iBinder;
            messengerService = binder.getService();
            serviceBound = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestLocationPermission();
            } else {
                // enable google maps button
                if (googleMap != null) {
                    googleMap.setMyLocationEnabled(true);
                }
                messengerService.setLocationCallback(MapsActivity.this);
                messengerService.startLocationUpdates();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; messengerService keeps its old reference.
            serviceBound = false;
        }
    };

    /**
     * Turns the finished drawing into a red geodesic line, zooms the camera to its bounds and
     * searches the visible region. Screen points are converted with the map's current projection.
     * googleMap must be set and points must be non-empty.
     */
    void drawPolylineAndSearch(List<Point> points) {

        // Clearing first removes earlier markers and lines.
        googleMap.clear();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Width is 3dp converted to pixels, so the line looks the same on screens of any density.
        PolylineOptions rectOptions = new PolylineOptions()
                .width(DpUtils.convertDpToPixel(3, this))
                .color(Color.RED)
                .geodesic(true);

        Projection projection = googleMap.getProjection();
        for (Point point : points) {
            LatLng point2 = projection.fromScreenLocation(point);
            rectOptions.add(point2);
            builder.include(point2);
        }
        googleMap.addPolyline(rectOptions);

        // The bounds span every converted point; build() needs at least one included point.
        boundsToShow = builder.build();

        // offset from edges of the map 24dp
        int padding = PixelUtils.dpToPx(24, ApplicationContext.getContext().getResources());
        // The 24dp padding keeps the shape away from the map edges.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsToShow, padding);
        // Camera-change searches pause while the camera animates, and the region is read once
        // the animation ends.
        cameraUpdatesEnabled = false;
        googleMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                cameraUpdatesEnabled = true;
                VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();
                searchPending = true;
                searchUsersInRegion(visibleRegion);
            }

            @Override
            public void onCancel() {
                cameraUpdatesEnabled = true;
            }
        });
    }

    /**
     * Hides the overlay and centres on the service's last location at zoom 18 with the custom pin.
     * Without a network connection it shows a non-cancelable dialog instead; with a network but no
     * map, no bound service or no fix, it does nothing.
     */
    void showMyLocationOnMap() {
        // hide drawing overlay
        mapOverlay.setVisibility(View.GONE);

        NetworkChecker networkChecker = new NetworkChecker(MapsActivity.this);
        if(networkChecker.isConnected()) {

            if (googleMap != null && serviceBound) {

                if (messengerService.getLastLocation() != null) {
                    // Clearing removes search results and any drawn line before the pin is added.
                    googleMap.clear();
                    // build marker icon
                    LatLng latLng = new LatLng(messengerService.getLatitude(), messengerService.getLongitude());
                    myLocationMarker = googleMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(getString(R.string.myLocation))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.my_pin)));
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18.0f));
                }

            }

        } else {
            // no network
            AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
            AlertDialog alertDialog = null;
            builder.setTitle(getString(R.string.internet_conx_error))
                    .setMessage(getString(R.string.no_connection))
                    .setCancelable(false)
                    .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Like showMyLocationOnMap but with the default marker, no camera move and no network check.
     */
    void showMyLocationMarker() {
        mapOverlay.setVisibility(View.GONE);
        if(googleMap != null && serviceBound) {

            if(messengerService.getLastLocation() != null) {
                googleMap.clear();
                LatLng latLng = new LatLng(messengerService.getLatitude(), messengerService.getLongitude());
                googleMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(getString(R.string.myLocation)));
            }

        }
    }

    /**
     * The first call, from onCreate with null, only starts loading the map; later calls move the
     * own marker when a location is given. A location arriving before onMapReady triggers another
     * getMapAsync instead, and onMapReady then uses the service's last location.
     */
    private void updateMyLocation(Location location) {

        // check if map is loaded fully and ready for using
        if(googleMap == null) {
            SupportMapFragment mapFragment =
                    (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        } else {

            // check if given location is valid and available
            if(location != null) {
                moveCameraToLocation(location);
            }

        }

    }

    /**
     * Moves the own marker to the location, keeping search results and a drawn line. Only the
     * first location animates the camera there, to zoom 17, one level wider than the 18 used by
     * showMyLocationOnMap; later fixes leave the camera where the user put it.
     */
    private void moveCameraToLocation(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        boolean firstLocation = myLocationMarker == null;
        if (!firstLocation) {
            myLocationMarker.remove();
        }
        myLocationMarker = googleMap.addMarker(new MarkerOptions()
                .position(latLng)
                .title(getString(R.string.myLocation)));
        cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 17.0f);
        if (firstLocation) {
            googleMap.animateCamera(cameraUpdate);
        }
    }

    /**
     * Adds a marker per user from the last search at the position the search returned; each
     * display name prefers getFullName and falls back to first plus last name, and the drawing
     * overlay is hidden on each pass.
     */
    public void addUserMarkers() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_marker_layout, null);
        for (int j = 0; j < users.size(); j++) {
            UserModel user = users.get(j);
            (myProfile.getIdUser()).equals(Integer.toString(user.getIdUser()));
            String fullName = "";
            // An empty full name selects the fallback, so first name "A" and last name "B" give "A
            // B".
            if (!(user.getFullName().equals(""))) {
                fullName = user.getFullName();
            } else {
                fullName = user.getFirstName() + " " + user.getLastName();
            }
            // Names of 26 or more characters are cut to their first 25 and get "...", so a
            // 30-character name shows as 28 characters; a 25-character name is kept whole.
            if(fullName.length()>=26) {
                fullName = fullName.substring(0, 25);
                fullName = fullName + "...";
            }
            googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(user.getLocation().getLatitude()), Double.parseDouble(user.getLocation().getLongitude())))
                    .title(fullName));

            // The listener is set on the map, not on a marker, so each pass replaces the previous
            // one with an identical handler.
            googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    onMarkerClicked(marker);
                }
            });
            mapOverlay.setVisibility(View.GONE);
        }
    }
    /**
     * Target of info-window clicks; its body is empty, so clicks have no effect.
     */
    public void onMarkerClicked(Marker marker) {
    }

    /**
     * The toolbar's back arrow arrives as android.R.id.home and acts like the back button; other
     * items return false so default handling applies.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:return false;
        }
        return true;
    }

    /**
     * Called by TouchableWrapper after user interaction; re-enables the search on camera changes.
     */
    @Override
    public void onUpdateMapAfterUserInterection() {
        this.cameraUpdatesEnabled = true;
    }

    /**
     * Stores the ready map, hides the built-in my-location button in favour of myLocationFab, and
     * installs the zoom-driven search.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

                // Only zoom changes search: a change from zoom 15 to 16 searches the new visible
                // region, while a later pan at 16 does not. lastZoomLevel is updated either way.
                if(cameraUpdatesEnabled) {
                    if (lastZoomLevel != cameraPosition.zoom) {
                        // user zoomed
                        Log.d("Zoom", "Zoom: " + cameraPosition.zoom);
                        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                        boundsToShow = bounds;
                        VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();
                        searchPending = true;
                        searchUsersInRegion(visibleRegion);
                    }
                    lastZoomLevel = cameraPosition.zoom;
                }
            }
        });

        // If the service connected before the map was ready, its last location is shown now.
        if(googleMap != null && messengerService != null) {
            Location location = messengerService.getLastLocation();
            if(location != null) {
                moveCameraToLocation(location);
            }
        }

    }

}
