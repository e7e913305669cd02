package it.gardevel.mt.ui.fragment.credits;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;

import it.gardevel.mt.terredimantova2.R;
import it.up.core.i18n.I18n;
import it.up.core.ui.control.Label;
import it.up.core.ui.utils.Display;
import it.up.core.ui.utils.FontUtils;
import it.up.core.ui.view.GridLayoutView;

public class CreditsView extends GridLayoutView {

    private CreditsFragment m_oFragment;

    public CreditsView(Context context, CreditsFragment oFragment) {
        super(context);
        m_oFragment = oFragment;

        Display dpy = Display.instance(context);

        //
        // Impostazione disposizione degli oggetti:
        //      Logo (immagine)
        //      Sviluppato da (etichetta)
        //      Ragione sociale (etichetta)
        //      E-mail (etichetta)
        //      Grafica (etichetta)
        //      Copyright (etichetta)
        //      Sito web (etichetta)
        //

        //
        // Sez.: Logo
        //
        setRowWeight(0, 100); // centra verticalmente il contenuto


        ImageView iv = new ImageView(context);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageResource(R.drawable.logo_gardevel);
        // Row 1 holds the logo. FIT_CENTER scales the image to fit the cell while keeping its
        // aspect ratio, so the fixed row height set next bounds how large the logo appears.
        addView(iv, 1, 0, 1, 1);

        // 1.8 cm is converted to pixels for this display, so the logo row has the same physical
        // height on any screen density.
        setRowFixedHeight(1,  dpy.centimetersToPixels(1.8f));

        //
        // Sez.: Sviluppato da ...
        //
        setRowWeight(2, 500);


        Label l = new Label(context);
        l.setText(I18n.trc("Developed by", "CreditsView"));
        l.setGravity(Gravity.CENTER);
        // COMPLEX_UNIT_MM sizes text in physical millimetres. The developer and contact labels use
        // 2.9 mm, the design credit uses 3.0 mm and the last two lines use 2.5 mm.
        l.setTextSize(TypedValue.COMPLEX_UNIT_MM, 2.9f);
        l.setTypeface(FontUtils.sansSerifLightTypeface());
        addView(l, 3, 0, 1, 1);

        Label l1 = new Label(context);
        l1.setText(I18n.trc("Gardevel Srl", "CreditsView"));
        l1.setGravity(Gravity.CENTER);
        l1.setTextSize(TypedValue.COMPLEX_UNIT_MM, 2.9f);
        l1.setTypeface(FontUtils.sansSerifLightBoldTypeface());
        addView(l1, 4, 0, 1, 1);


        //
        // Sez.: E-mail
        //
        setRowWeight(5, 100);


        Label l2 = new Label(context);
        l2.setText(I18n.trc("info@gardevel.it", "CreditsView"));
        l2.setGravity(Gravity.CENTER);
        l2.setTextSize(TypedValue.COMPLEX_UNIT_MM, 2.9f);
        l2.setTypeface(FontUtils.sansSerifLightTypeface());
        addView(l2, 6, 0, 1, 1);

        //
        // Sez.: Grafica + Copyright
        //
        setRowWeight(7, 2000);
        // Of the weights set here (rows 0, 2, 5, 7 and 11, totalling 4200), row 7 has 2000, so it
        // takes about 48% of the leftover height. The minimum still keeps a 0.5 cm gap above the
        // design credit when no space is spare.
        setRowMinimumHeight(7, dpy.centimetersToPixels(0.5f));

        Label l3 = new Label(context);
        l3.setText(I18n.trc("Graphic design by Pomilio Blumm srl", "CreditsView"));
        l3.setGravity(Gravity.CENTER);
        l3.setTextSize(TypedValue.COMPLEX_UNIT_MM, 3.0f);
        l3.setTypeface(FontUtils.sansSerifLightTypeface());
        addView(l3, 8, 0, 1, 1);

        Label l4 = new Label(context);
        l4.setText(I18n.trc("All rights reserved \u00a9 2014", "CreditsView"));
        l4.setGravity(Gravity.CENTER);
        l4.setTextSize(TypedValue.COMPLEX_UNIT_MM, 2.5f);
        l4.setTypeface(FontUtils.sansSerifLightTypeface());
        addView(l4, 9, 0, 1, 1);

        Label l5 = new Label(context);
        l5.setText(I18n.trc("www.gardevel.it", "CreditsView"));
        l5.setGravity(Gravity.CENTER);
        l5.setTextSize(TypedValue.COMPLEX_UNIT_MM, 2.5f);
        l5.setTypeface(FontUtils.sansSerifLightTypeface());
        addView(l5, 10, 0, 1, 1);

        // This empty trailing row gets 1500 of the weight, against 100 for row 0, so most of the
        // spare height falls below the content and the whole block sits high on the screen.
        setRowWeight(11, 1500);

        // The spacing of 0.2 cm, converted to pixels, separates adjacent cells.
        setSpacing(dpy.centimetersToPixels(0.2f));
        setMargins(dpy.centimetersToPixels(0.5f), dpy.centimetersToPixels(1.2f),
                dpy.centimetersToPixels(0.5f), dpy.centimetersToPixels(1.2f));


        setBackgroundColor(Color.WHITE);
    }

    // Blocca l'input in modo da impedire che l'utente possa interagire con le etichette
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true marks every touch reaching this view as handled, so it is not passed on
        // to parent views.
        return true;
    }


}
