// Stand-in for the map library's map view (no tiles are drawn). It keeps markers and path
// overlays and draws them in Web-Mercator pixels (tiles of the given size). The scroll position is
// the pixel of the centre at the current zoom, so panning (a touch drag) is View scrolling and
// fires onScrollChanged. A tap on a marker calls handleMarkerTap; if that returns false the
// marker's info window opens, and a tap on that calls markerInfoWindowTapped.
package com.mapbox.mapboxsdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.mapbox.mapboxsdk.ResourceProxy;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.overlay.PathOverlay;
import com.mapbox.mapboxsdk.tileprovider.MapTileProviderBase;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    private final int tileSize;
    private final ResourceProxy resourceProxy;
    private final MapTileProviderBase tileProvider;
    private final MapController controller = new MapController(this);
    private final List<Marker> markers = new ArrayList<>();
    private final List<PathOverlay> overlays = new ArrayList<>();
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BoundingBox scrollableAreaLimit;
    private InfoWindow infoWindow;
    private int zoom;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    protected MapView(Context context, int tileSizePixels, ResourceProxy resourceProxy,
                      MapTileProviderBase tileProvider) {
        super(context);
        this.tileSize = tileSizePixels;
        this.resourceProxy = resourceProxy;
        this.tileProvider = tileProvider;
        this.zoom = minZoom();
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setColor(0xff000080);
        pathPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    public MapController getController() { return controller; }

    public int getZoomLevel() { return zoom; }

    public List<PathOverlay> getOverlayManager() { return overlays; }

    public void setScrollableAreaLimit(BoundingBox limit) {
        scrollableAreaLimit = limit;
    }

    public void addMarker(Marker marker) {
        markers.add(marker);
        invalidate();
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
        if (infoWindow != null && infoWindow.getMarker() == marker) closeInfoWindow();
        invalidate();
    }

    public void bringMarkerToTop(Marker marker) {
        if (markers.remove(marker)) markers.add(marker);
        invalidate();
    }

    public BoundingBox getBoundingBox() {
        double halfW = getWidth() / 2.0, halfH = getHeight() / 2.0;
        return new BoundingBox(yToLat(getScrollY() - halfH, zoom), xToLon(getScrollX() + halfW, zoom),
                yToLat(getScrollY() + halfH, zoom), xToLon(getScrollX() - halfW, zoom));
    }

    public void zoomToBoundingBox(BoundingBox box) {
        int z = maxZoom();
        while (z > minZoom()
                && (lonToX(box.getLonEast(), z) - lonToX(box.getLonWest(), z) > getWidth()
                || latToY(box.getLatSouth(), z) - latToY(box.getLatNorth(), z) > getHeight())) {
            z--;
        }
        zoom = z;
        scrollTo((int) Math.round((lonToX(box.getLonWest(), z) + lonToX(box.getLonEast(), z)) / 2),
                (int) Math.round((latToY(box.getLatNorth(), z) + latToY(box.getLatSouth(), z)) / 2));
        requestLayout();
        invalidate();
    }

    /** Called when a marker is tapped; false lets the map view open the marker's info window. */
    public boolean handleMarkerTap(Marker marker) {
        return false;
    }

    /** Called when an open info window is tapped. */
    public void markerInfoWindowTapped(InfoWindow infoWindow, Marker marker) {
    }

    void setZoomKeepingCenter(int newZoom) {
        LatLng center = new LatLng(yToLat(getScrollY(), zoom), xToLon(getScrollX(), zoom));
        zoom = Math.max(minZoom(), Math.min(maxZoom(), newZoom));
        centerOn(center);
    }

    void centerOn(LatLng point) {
        scrollTo((int) Math.round(lonToX(point.getLongitude(), zoom)),
                (int) Math.round(latToY(point.getLatitude(), zoom)));
        requestLayout();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downX, y - downY)
                        > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                }
                if (dragging) {
                    int dx = Math.round(x - lastX), dy = Math.round(y - lastY);
                    lastX += dx;
                    lastY += dy;
                    panTo(getScrollX() - dx, getScrollY() - dy);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging) tapAt(x, y);
                break;
        }
        return true;
    }

    private void panTo(int x, int y) {
        BoundingBox limit = scrollableAreaLimit;
        if (limit != null) {
            x = (int) Math.max(lonToX(limit.getLonWest(), zoom), Math.min(lonToX(limit.getLonEast(), zoom), x));
            y = (int) Math.max(latToY(limit.getLatNorth(), zoom), Math.min(latToY(limit.getLatSouth(), zoom), y));
        }
        scrollTo(x, y);
    }

    private void tapAt(float x, float y) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (markerScreenRect(marker).contains((int) x, (int) y)) {
                if (!handleMarkerTap(marker)) openInfoWindow(marker);
                return;
            }
        }
        closeInfoWindow();
    }

    private void openInfoWindow(Marker marker) {
        closeInfoWindow();
        InfoWindow window = new InfoWindow(getContext(), marker);
        window.setOnClickListener(v -> markerInfoWindowTapped(window, marker));
        infoWindow = window;
        addView(window);
    }

    private void closeInfoWindow() {
        if (infoWindow != null) {
            removeView(infoWindow);
            infoWindow = null;
        }
    }

    /** The marker's drawable rectangle in view coordinates, bottom centre at its position. */
    private Rect markerScreenRect(Marker marker) {
        Drawable d = marker.getMarker();
        int w = d == null ? 0 : d.getIntrinsicWidth(), h = d == null ? 0 : d.getIntrinsicHeight();
        int x = (int) Math.round(lonToX(marker.getPoint().getLongitude(), zoom) - getScrollX() + getWidth() / 2.0);
        int y = (int) Math.round(latToY(marker.getPoint().getLatitude(), zoom) - getScrollY() + getHeight() / 2.0);
        return new Rect(x - w / 2, y - h, x - w / 2 + w, y);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
        if (infoWindow != null) infoWindow.measure(0, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (infoWindow == null) return;
        // Children live in scrolled (content) coordinates: the view rectangle plus the scroll.
        Rect m = markerScreenRect(infoWindow.getMarker());
        int w = infoWindow.getMeasuredWidth(), h = infoWindow.getMeasuredHeight();
        int x = m.centerX() + getScrollX() - w / 2, y = m.top + getScrollY() - h;
        infoWindow.layout(x, y, x + w, y + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(getScrollX(), getScrollY()); // draw in view coordinates
        for (PathOverlay overlay : overlays) {
            Path path = new Path();
            for (LatLng p : overlay.getPoints()) {
                float x = (float) (lonToX(p.getLongitude(), zoom) - getScrollX() + getWidth() / 2.0);
                float y = (float) (latToY(p.getLatitude(), zoom) - getScrollY() + getHeight() / 2.0);
                if (path.isEmpty()) path.moveTo(x, y); else path.lineTo(x, y);
            }
            canvas.drawPath(path, pathPaint);
        }
        for (Marker marker : markers) {
            Drawable d = marker.getMarker();
            if (d == null) continue;
            d.setBounds(markerScreenRect(marker));
            d.draw(canvas);
        }
        canvas.restore();
    }

    private int minZoom() { return tileProvider.getTileSource().getMinimumZoomLevel(); }

    private int maxZoom() { return tileProvider.getTileSource().getMaximumZoomLevel(); }

    private double mapSize(int z) { return tileSize * Math.pow(2, z); }

    private double lonToX(double lon, int z) { return (lon + 180) / 360 * mapSize(z); }

    private double xToLon(double x, int z) { return x / mapSize(z) * 360 - 180; }

    private double latToY(double lat, int z) {
        double s = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * mapSize(z);
    }

    private double yToLat(double y, int z) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / mapSize(z)))));
    }
}
