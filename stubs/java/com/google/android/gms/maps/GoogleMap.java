// Stand-in for Google Play services maps (not served here): a map that keeps its camera, markers
// and polylines, projects linearly onto its view (see Projection), draws markers and lines on the
// view, and calls the camera-change listener on the main thread after each camera move. A tap on a
// marker counts as a tap on its info window.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the camera, markers and lines that MapView redraws through a fresh Projection after each
 * change. Unlike the real map, touches are all consumed but never pan or zoom, and neither the map
 * type nor marker icons or titles change what is drawn.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnCameraChangeListener cameraChangeListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap(Context context) {
        view = new MapView(context);
    }

    View getView() {
        return view;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The real map throws a SecurityException here without location permission; this stub only
     * stores the flag and draws no location.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /**
     * The real method returns a Polyline; this one returns nothing.
     */
    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        view.invalidate();
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            camera = new CameraPosition(update.bounds.getCenter(), zoomToFit(update.bounds, update.padding), 0, 0);
        } else {
            camera = new CameraPosition(update.target, update.zoom, 0, 0);
        }
        view.invalidate();
        final CameraPosition position = camera;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(position);
                }
            }
        });
    }

    /** Moves at once; the listener hears of it as after an animation. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Moves at once and then, after the camera-change listener, tells the callback it finished. */
    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        // The real map calls onCancel when an animation is interrupted; this stub never does.
        moveCamera(update);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFinish();
            }
        });
    }

    private float zoomToFit(LatLngBounds bounds, int padding) {
        // The real map throws on a bounds update before its view has a size; here width and height
        // are held at one pixel or more instead.
        double width = Math.max(view.getWidth() - 2 * padding, 1);
        double height = Math.max(view.getHeight() - 2 * padding, 1);
        double degreesPerPixel = Math.max((bounds.northeast.longitude - bounds.southwest.longitude) / width,
                (bounds.northeast.latitude - bounds.southwest.latitude) / height);
        if (degreesPerPixel <= 0) {
            return 21;
        }
        double zoom = Math.log(360.0 / (256.0 * degreesPerPixel)) / Math.log(2);
        return (float) Math.max(2, Math.min(21, zoom));
    }

    private class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context) {
            super(context);
            setBackgroundColor(0xffe8e4d8);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Projection projection = getProjection();
            paint.setStyle(Paint.Style.STROKE);
            for (PolylineOptions line : polylines) {
                paint.setColor(line.getColor());
                paint.setStrokeWidth(line.getWidth());
                Path path = new Path();
                for (int i = 0; i < line.getPoints().size(); i++) {
                    Point p = projection.toScreenLocation(line.getPoints().get(i));
                    if (i == 0) path.moveTo(p.x, p.y);
                    else path.lineTo(p.x, p.y);
                }
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffd32f2f);
            float radius = 8 * getResources().getDisplayMetrics().density;
            for (Marker marker : markers) {
                if (marker.getPosition() == null) continue;
                Point p = projection.toScreenLocation(marker.getPosition());
                canvas.drawCircle(p.x, p.y, radius, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP && infoWindowClickListener != null) {
                Projection projection = getProjection();
                float radius = 16 * getResources().getDisplayMetrics().density;
                for (Marker marker : new ArrayList<>(markers)) {
                    if (marker.getPosition() == null) continue;
                    Point p = projection.toScreenLocation(marker.getPosition());
                    if (Math.hypot(p.x - event.getX(), p.y - event.getY()) <= radius) {
                        infoWindowClickListener.onInfoWindowClick(marker);
                        return true;
                    }
                }
            }
            return true;
        }
    }
}
