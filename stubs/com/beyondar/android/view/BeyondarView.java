// Stand-in for the AR library's camera view (no camera, no sensors): a FrameLayout that draws each
// visible object of the World with its image and lays out the adapter's label views. An object's
// screen position comes from the World's position: x from its bearing (north at the centre,
// 360 degrees across the width), y from its distance (nearer is lower). A click on a label
// reports its object to the OnClickBeyondarObjectListener.
package com.beyondar.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import com.beyondar.android.world.BeyondarObject;
import com.beyondar.android.world.GeoObject;
import com.beyondar.android.world.World;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BeyondarView extends FrameLayout {
    private World world;
    private BeyondarViewAdapter adapter;
    private OnClickBeyondarObjectListener listener;
    private final Map<BeyondarObject, View> labels = new HashMap<>();
    private final Map<Integer, Drawable> images = new HashMap<>();

    public BeyondarView(Context context) {
        super(context);
        setBackgroundColor(0xff202020);
        setWillNotDraw(false);
    }

    public void setWorld(World world) {
        if (this.world != null) this.world.setOnChangeListener(null);
        this.world = world;
        if (world != null) world.setOnChangeListener(this::refresh);
        refresh();
    }

    public void setBeyondarViewAdapter(BeyondarViewAdapter adapter) {
        this.adapter = adapter;
        labels.clear();
        refresh();
    }

    public void setOnClickBeyondarObjectListener(OnClickBeyondarObjectListener listener) {
        this.listener = listener;
    }

    private void refresh() {
        Map<BeyondarObject, View> old = new HashMap<>(labels);
        labels.clear();
        if (world != null) {
            for (BeyondarObject object : world.getBeyondarObjectList()) {
                if (!object.isVisible()) continue;
                place(object);
                if (adapter == null) continue;
                adapter.position.set(0, 0);
                View label = adapter.getView(object, old.get(object), this);
                if (label == null) continue;
                if (label.getParent() != this) addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                label.setTranslationX(adapter.position.x);
                label.setTranslationY(adapter.position.y);
                label.setOnClickListener(v -> report(object));
                labels.put(object, label);
            }
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (!labels.containsValue(getChildAt(i))) removeViewAt(i);
        }
        invalidate();
    }

    private void report(BeyondarObject object) {
        if (listener == null) return;
        ArrayList<BeyondarObject> hits = new ArrayList<>();
        // A tap reports only the object whose label was tapped, in a list of one; the library
        // instead lists every object hit by a ray through the touch point.
        hits.add(object);
        listener.onClickBeyondarObject(hits);
    }

    /** Sets the object's screen top-right point from its bearing and distance to the World's position. */
    private void place(BeyondarObject object) {
        if (!(object instanceof GeoObject)) return;
        GeoObject geo = (GeoObject) object;
        double north = (geo.getLatitude() - world.getLatitude()) * 111320;
        double east = (geo.getLongitude() - world.getLongitude()) * 111320 * Math.cos(Math.toRadians(world.getLatitude()));
        double bearing = Math.toDegrees(Math.atan2(east, north));
        double distance = Math.hypot(north, east);
        float x = (float) (getWidth() / 2.0 * (1 + bearing / 180));
        float y = (float) (getHeight() * (0.2 + 0.6 * 500 / (distance + 500)));
        Drawable image = image(object);
        int w = image == null ? 0 : image.getIntrinsicWidth(), h = image == null ? 0 : image.getIntrinsicHeight();
        object.getScreenPositionTopRight().set(x + w / 2f, y - h / 2f);
    }

    private Drawable image(BeyondarObject object) {
        int resId = object.getImageResource() != 0 ? object.getImageResource() : world.getDefaultBitmap();
        if (resId == 0) return null;
        return images.computeIfAbsent(resId, id -> getResources().getDrawable(id, null));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(this::refresh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (world == null) return;
        for (BeyondarObject object : world.getBeyondarObjectList()) {
            Drawable image = object.isVisible() ? image(object) : null;
            if (image == null) continue;
            PointF topRight = object.getScreenPositionTopRight();
            int right = (int) topRight.x, top = (int) topRight.y;
            image.setBounds(right - image.getIntrinsicWidth(), top, right, top + image.getIntrinsicHeight());
            image.draw(canvas);
        }
    }
}
