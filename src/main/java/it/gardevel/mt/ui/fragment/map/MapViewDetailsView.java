package it.gardevel.mt.ui.fragment.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.core.datamodel.object.DataModelObject;
import it.gardevel.mt.terredimantova2.R;
import it.up.core.ui.control.EllipsizingLabel;
import it.up.core.ui.control.RemoteImageView;
import it.up.core.ui.utils.Display;
import it.up.core.ui.utils.FontUtils;
import it.up.core.ui.view.GridLayoutView;
import it.up.core.utils.StringUtils;

/**
 * setBackground needs API 16; the call is guarded by an SDK check below.
 */
@SuppressLint("NewApi")
public class MapViewDetailsView extends GridLayoutView implements View.OnClickListener
	{
	private GridLayoutView				m_oInnerGrid = null;							//	Inner grid
	private DataModelObject				m_oObject = null;								//	Data model object
	private MapView						m_oMapView = null;								//	Map view
	private RemoteImageView				m_oImageView = null;							//	Object image view
	private EllipsizingLabel			m_oTitleLabel = null;							//	Title of the selected object
	private EllipsizingLabel			m_oDescriptionLabel = null;						//	Description of the selected object
	
	/**
	 * Card for one map object: thumbnail, title and description. ob must not be null, since its
	 * fields are read here.
	 */
	public MapViewDetailsView(Context context,MapView oView,DataModelObject ob)
		{
		
		
		//	Invoke the base class method
		super(context);
		
		//	Save the parameters
		m_oObject = ob;
		m_oMapView  = oView;
		
		//	Get the display instance
		Display oDisplay = Display.instance(context);
		
		//	Create the inner grid
		m_oInnerGrid = new GridLayoutView(context);
		// This fill is replaced by the rounded drawable set below.
		m_oInnerGrid.setBackgroundColor(0xff000000);
		
		//	Create the image view
		m_oImageView = new RemoteImageView(context,DataModel.instance().cachedImageDownloader());
		m_oImageView.setImageURL(ob.thumbnailURL,R.drawable.data_object_view_thumbnail_placeholder);
		m_oImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		//	Add the image to the inner grid
		m_oInnerGrid.addView(m_oImageView,0,0,2,1);
		
		//	Create title view
		m_oTitleLabel = new EllipsizingLabel(context);
		m_oTitleLabel.setTextColor(0xffffffff);
		m_oTitleLabel.setMaxLines(1);
		m_oTitleLabel.setTypeface(FontUtils.sansSerifBoldTypeface());

		//	Add the title label to the inner grid
		m_oInnerGrid.addView(m_oTitleLabel,0,1,1,1,SizePolicy.Fixed,SizePolicy.Expanding);
		
		//	Set the title text
		m_oTitleLabel.setText(ob.title);
			
		// The description sits under the title in column 1 and takes the stretch of row 1.
		m_oDescriptionLabel = new EllipsizingLabel(context);
		m_oDescriptionLabel.setTextColor(0xffffffff);
		m_oDescriptionLabel.setTypeface(FontUtils.sansSerifThinTypeface());
		m_oDescriptionLabel.setGravity(Gravity.LEFT | Gravity.TOP);

		//	Add the description view to the inner grid
		m_oInnerGrid.addView(m_oDescriptionLabel,1,1);
		
		//	Set the description text
		m_oDescriptionLabel.setText(StringUtils.convertHTMLToText(ob.preferredDescription()));
			
		//	Create the rounded background
		float flCornerRadius = oDisplay.centimetersToPixels(0.15f);
		// Both gradient colours are the same, so it paints solid black; it is used only for the
		// rounded corners. The eight radii are x,y pairs, one for each corner, all 0.15 cm.
		GradientDrawable oGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[] {0xff000000,0xff000000});
		oGradientDrawable.setCornerRadii(new float[] 
			{
			flCornerRadius,flCornerRadius,
			flCornerRadius,flCornerRadius,
			flCornerRadius,flCornerRadius,
			flCornerRadius,flCornerRadius
			});

		//	Set the background
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			m_oInnerGrid.setBackground(oGradientDrawable);
		else
			m_oInnerGrid.setBackgroundDrawable(oGradientDrawable);
		
		//	Set the stretchability
		m_oInnerGrid.setRowWeight(1,1000);
		// The thumbnail column is fixed at 1.8 cm; the image spans rows 0 and 1.
		m_oInnerGrid.setColumnFixedWidth(0,Display.instance(this.getContext()).centimetersToPixels(1.8f));
		
		//	Setup the grid
		m_oInnerGrid.setMargin(oDisplay.centimetersToPixels(0.2f));
		m_oInnerGrid.setSpacing(oDisplay.centimetersToPixels(0.1f));
		// The title row is fixed at 0.4 cm, and row 1 takes the rest through its weight.
		m_oInnerGrid.setRowFixedHeight(0,oDisplay.centimetersToPixels(0.4f));
		
		//	Add the grid
		this.addView(m_oInnerGrid,0,0);
		
		//	Add margins
		this.setMargins(oDisplay.centimetersToPixels(0.2f),oDisplay.centimetersToPixels(0.2f),oDisplay.centimetersToPixels(0.2f),oDisplay.centimetersToPixels(0.2f));
		
		//	Setup background color
		this.setBackgroundColor(0xff808080);
		
		//	Add listener
		this.setOnClickListener(this);
		}

	/**
	 * A tap anywhere on the card reports this view and its object to the map view.
	 */
	@Override
	public void onClick(View v)
		{
		
		
		//	Notify the map view
		m_oMapView.detailsViewClicked(this,m_oObject);
		}
	}
