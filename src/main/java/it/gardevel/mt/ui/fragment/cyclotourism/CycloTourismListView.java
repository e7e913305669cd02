/*
 * Shows a list of GPX routes and reports taps back to the owning CycloTourismView. The list acts
 * as its own item provider and click listener. setEntries replaces the backing list and refreshes
 * the rows. getItemView builds or reuses a row with a remote thumbnail and two labels. onItemClick
 * looks up the tapped entry and passes it to the view's itemClicked.
 */
package it.gardevel.mt.ui.fragment.cyclotourism;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.core.datamodel.object.DataModelGPX;
import it.gardevel.mt.terredimantova2.R;
import it.up.core.ui.control.RemoteImageView;
import it.up.core.ui.utils.Display;
import it.up.core.ui.view.listview.SimpleListView;
import it.up.core.ui.view.listview.SimpleListViewItemProvider;
import it.up.core.ui.view.listview.SimpleListViewItemView;

import java.util.ArrayList;

public class CycloTourismListView extends SimpleListView implements SimpleListViewItemProvider,
                                                                    AdapterView.OnItemClickListener {
    /**
     * This stays null until setEntries runs, and while it is null the list reports zero items.
     */
    private ArrayList<DataModelGPX> m_oEntries = null;
    private int m_iMinimumItemHeight = 0;
    private int m_iItemLabelMargin = 0;
    private CycloTourismView m_oView;

    public CycloTourismListView(Context ctx, CycloTourismView oView) {
        super(ctx);
        m_oView = oView;

        setItemProvider(this);
        setOnItemClickListener(this);

        Display dpy = Display.instance(ctx);
        // Row height and label margins are computed once, converting physical sizes (1.4 cm and
        // 0.15 cm) to pixels. The same height is also used as the thumbnail load size.
        m_iMinimumItemHeight = dpy.centimetersToPixels(1.4f);
        m_iItemLabelMargin = dpy.centimetersToPixels(0.15f);
    }

    public void setEntries(ArrayList<DataModelGPX> aEntries) {
        m_oEntries = aEntries;
        // notifyDataSetChanged makes the list query getItemCount and getItemView again, and
        // invalidateViews also redraws the rows already on screen.
        notifyDataSetChanged();
        invalidateViews();
    }

    public ArrayList<DataModelGPX> entries() {
        return m_oEntries;
    }


    // SimpleListViewItemProvider interface


    @Override
    public int getItemCount() {
        return (m_oEntries == null) ? 0 : m_oEntries.size();
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        SimpleListViewItemView iv = null;

        if ((m_oEntries != null) && (position <= m_oEntries.size())) {
            DataModelGPX e = m_oEntries.get(position);

            // A convertView is reused only when its class is exactly SimpleListViewItemView.
            // Otherwise a new row is built around a RemoteImageView that loads through the data
            // model's cached image downloader.
            if ((convertView != null) && convertView.getClass() == SimpleListViewItemView.class) {
                iv = (SimpleListViewItemView) convertView;
            } else {
                RemoteImageView riv = new RemoteImageView(getContext(), DataModel.instance().cachedImageDownloader());
                riv.setPreferredImageLoadSize(m_iMinimumItemHeight, m_iMinimumItemHeight);
                iv = new SimpleListViewItemView(getContext(), riv);
                iv.setMinimumHeight(m_iMinimumItemHeight);
                iv.setShowsLowerLabel(true);
                iv.setVerticalLabelAlignment(SimpleListViewItemView.VerticalAlignment.Top);
                iv.setLabelMargins(m_iItemLabelMargin, m_iItemLabelMargin, m_iItemLabelMargin, m_iItemLabelMargin);
                // colori alternati per le righe
                iv.setBackgroundColor((position % 2 == 0) ? 0xffF7F7F7 : 0xffF2F2F2);
                // colore grigio 606060 per il testo dell'etichetta inferiore (oggetto GPX)
                iv.lowerLabel().setTextColor(0xff606060);
            }

            // This runs for new and reused rows alike. The cast holds because every row built here
            // wraps a RemoteImageView, and the placeholder drawable is passed along with the
            // thumbnail URL.
            RemoteImageView riv = (RemoteImageView) iv.imageView();
            riv.setImageURL(e.thumbnailURL, R.drawable.data_object_view_thumbnail_placeholder);

            iv.upperLabel().setText(e.title);
            iv.lowerLabel().setText(e.description);
        }

        return iv;
    }

    @Override
    public int getItemType(int position) {
        // With a single row type, any recycled row can be reused for any position.
        return 0;
    }

    @Override
    public int getItemTypeCount() {
        return 1;
    }


    // AdapterView.OnItemClickListener interface


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if ((m_oEntries != null) && (position <= m_oEntries.size())) {
            DataModelGPX e = m_oEntries.get(position);
            m_oView.itemClicked(e);
        }
    }
}
