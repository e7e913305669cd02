// Stand-in for the AR library's view adapter: gives a label view per object (null = none) and,
// through setPosition, where the AR view puts the label's top-left corner.
package com.beyondar.android.view;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import com.beyondar.android.world.BeyondarObject;

public abstract class BeyondarViewAdapter {
    private final Context context;
    final PointF position = new PointF();

    public BeyondarViewAdapter(Context context) {
        this.context = context;
    }

    public abstract View getView(BeyondarObject beyondarObject, View recycledView, ViewGroup parent);

    protected void setPosition(PointF point) {
        position.set(point);
    }
}
