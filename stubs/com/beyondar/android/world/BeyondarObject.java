// Stand-in for the AR library's BeyondarObject: an object of the World with a name, an image,
// a visibility flag, the app's data-model object and its screen position (set by the AR view).
package com.beyondar.android.world;

import android.graphics.PointF;

import it.gardevel.mt.core.datamodel.object.DataModelObject;

public class BeyondarObject {
    public DataModelObject dataModelObject;

    private String name;
    private int imageResource;
    private boolean visible = true;
    private final PointF screenPositionTopRight = new PointF();

    public void setName(String name) {
        this.name = name;
    }

    public void setImageResource(int imageResource) {
        this.imageResource = imageResource;
    }

    public int getImageResource() { return imageResource; }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() { return visible; }

    /** The top-right corner of the object's image on screen; the AR view updates it in place. */
    public PointF getScreenPositionTopRight() { return screenPositionTopRight; }
}
