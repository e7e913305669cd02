/*
 * Shows two buttons, diary and favorites, with titles translated through I18n in the
 * "MemoriesView" context, and turns a clicked button's tag into the matching push call on the
 * MainActivity singleton.
 */
package it.gardevel.mt.ui.fragment.memories;

import android.content.Context;

import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.view.RectangularButtonSetView;
import it.up.core.i18n.I18n;
import it.up.core.ui.utils.Display;

public class MemoriesView extends RectangularButtonSetView
{
    public MemoriesView(Context ctx)
    {
        super(ctx);

        Display d = Display.instance(ctx);

        createButton(d, I18n.trc("Diary", "MemoriesView"), "diary", 0, 0, 0xff7b9f9f, R.drawable.icon_daily);
        createButton(d, I18n.trc("Favorites", "MemoriesView"), "favorites", 1, 0, 0xffef5f22, R.drawable.icon_favorites);
    }

    @Override
    public void handleClick(String szTag)
    {
        // The tags compared here are the strings given to createButton in the constructor; any
        // other tag does nothing.
        if (szTag.equals("diary"))
            MainActivity.instance().pushDiaryFragment();
        else if (szTag.equals("favorites"))
            MainActivity.instance().pushFavoritesFragment();
    }
}
