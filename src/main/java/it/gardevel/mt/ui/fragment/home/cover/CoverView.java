package it.gardevel.mt.ui.fragment.home.cover;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.core.datamodel.object.DataModelObject;
import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.up.core.ui.control.EllipsizingLabel;
import it.up.core.ui.control.RemoteImageView;
import it.up.core.ui.utils.Display;
import it.up.core.ui.utils.FontUtils;
import it.up.core.ui.view.GridLayoutView;
import it.up.core.utils.StringUtils;

/**
 * Home cover: the image fills rows 0 to 4 across both columns, with the logo, title and
 * description drawn over it and the toolbar in row 6.
 */
public class CoverView extends GridLayoutView implements DataModel.OnHomeCoverDataModelObjectUpdatedListener, View.OnClickListener
	{
	private RemoteImageView		m_oImageView;					//	Base image view
	private EllipsizingLabel	m_oTitleLabel;					//	Title label (in overlay)
	private EllipsizingLabel	m_oDescriptionLabel;			//	Description label (in overlay)
	private ImageView			m_oCoverTextImageView;			//	Cover text image view
	private CoverToolbarView	m_oToolbarView;					//	Overlay toolbar view
	private DataModelObject		m_oCurrentCoverObject = null;	//	Current cover image data model object
	
	public CoverView(Context context)
		{
		
		
		//	Invoke the base class function
		super(context);
		
		//	Obtain the display
		Display oDisplay = Display.instance(context);
		
		//	Create the image view
		m_oImageView = new RemoteImageView(context,DataModel.instance().cachedImageDownloader());
		// Both sides use 0.7 of the larger display dimension, so the request is square; on a 1920
		// px screen that is 1344 x 1344.
		m_oImageView.setPreferredImageLoadSize(oDisplay.maximumDimensionFractionToPixels(0.7f),oDisplay.maximumDimensionFractionToPixels(0.7f));
		m_oImageView.setBackgroundColor(0xff000000);
		m_oImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		m_oImageView.setOnClickListener(this);
		
		//	Add the image view to the layout
		this.addView(m_oImageView,0,0,5,2);
		
		//	Create the logo view
		m_oCoverTextImageView = new ImageView(context);
		m_oCoverTextImageView.setScaleType(ImageView.ScaleType.FIT_START);
		m_oCoverTextImageView.setImageResource(R.drawable.cover_logo);
		
		//	Add the logo view to the layout
		this.addView(m_oCoverTextImageView,1,0,1,1);
		
		//	Compute padding
		int nPadding = oDisplay.centimetersToPixels(0.2f);
		
		//	Create the title view
		m_oTitleLabel = new EllipsizingLabel(context);
		m_oTitleLabel.setMaxLines(1);
		m_oTitleLabel.setPadding(nPadding,nPadding,nPadding,0);
		m_oTitleLabel.setTextColor(0xffffffff);
		m_oTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_MM,8.0f);
		m_oTitleLabel.setTypeface(FontUtils.sansSerifCondensedBoldTypeface());
		
		//	Add the title view to the layout
		this.addView(m_oTitleLabel,3,0,1,2);
		
		//	Create the description view
		m_oDescriptionLabel = new EllipsizingLabel(context);
		m_oDescriptionLabel.setMaxLines(3);
		m_oDescriptionLabel.setPadding(nPadding,0,nPadding,nPadding*2);
		m_oDescriptionLabel.setTextColor(0xffffffff);
		m_oDescriptionLabel.setTextSize(TypedValue.COMPLEX_UNIT_MM,2.5f);
		m_oDescriptionLabel.setTypeface(FontUtils.sansSerifLightTypeface());
		
		//	Add the description view to the layout
		this.addView(m_oDescriptionLabel,4,0,1,2);
		
		//	Create the toolbar view
		m_oToolbarView = new CoverToolbarView(context);
		
		//	Add the toolbar view to the layout
		this.addView(m_oToolbarView,6,0,1,2);
		
		//	Set the row stretch factors
		this.setRowWeight(0,1000);
		// Spare height goes to rows 0 and 2 in a 1000:100 ratio, so row 0 takes about ten times as
		// much.
		this.setRowWeight(2,100);

		//	Set the column and row size constraints
		this.setColumnMinimumWidth(0,oDisplay.centimetersToPixels(2.0f));
		this.setRowMinimumHeight(1,oDisplay.centimetersToPixels(0.6f));
		this.setRowFixedHeight(6,oDisplay.centimetersToPixels(1.1f));
		
		//	Set the cover object
		m_oCurrentCoverObject = DataModel.instance().coverObject();
		// Filled here so the view has content before it is attached; onAttachedToWindow refreshes
		// it again.
		updateCover();

		//	Start the updates
		m_oToolbarView.startUpdates();
		}

	/**
	 * Paired with onDetachedFromWindow: the listener and toolbar updates exist only while
	 * attached, so a view attached again starts them afresh.
	 */
	@Override
	protected void onAttachedToWindow()
		{
		
		
		//	Invoke the base class function
		super.onAttachedToWindow();
		
		//	Refresh the cover
		updateCover();
		
		//	Start the updates
		m_oToolbarView.startUpdates();

		//	Add the listener for data model object changes
		DataModel.instance().addOnHomeCoverDataModelObjectUpdatedListener(this);
		}

	/**
	 * The toolbar and listener are released before the superclass detaches.
	 */
	@Override
	protected void onDetachedFromWindow()
		{
		
		
		//	Stop the updates of the toolbar
		m_oToolbarView.cleanup();

		//	Remove the listener for data model object changes
		DataModel.instance().removeOnHomeCoverDataModelObjectUpdatedListener(this);

		//	Invoke the superclass method
		super.onDetachedFromWindow();
		}

	private void updateCover()
		{
		
		
		//	Ensure we have a cover object
		if ((m_oCurrentCoverObject == null) || StringUtils.isNullOrEmpty(m_oCurrentCoverObject.imageURL))
			{
			// The empty URL makes the view show the bundled cover drawable instead of loading
			// anything.
			m_oImageView.setImageURL("",R.drawable.cover);
			m_oTitleLabel.setText("MANTOVA");
			// Newlines only, so the label still takes three lines of height with no text.
			m_oDescriptionLabel.setText("\n\n\n");
			
			return;
			}
		
		//	Set the image URL
		m_oImageView.setImageURL(m_oCurrentCoverObject.imageURL,R.drawable.cover);
		
		//	Set the title
		m_oTitleLabel.setText(m_oCurrentCoverObject.title);
		
		//	Set the description text
		String szDescription = StringUtils.convertHTMLToText(m_oCurrentCoverObject.shortDescription);
		// Falls back to the full description when the short one is missing or converts to empty
		// text.
		if (StringUtils.isNullOrEmpty(szDescription))
			szDescription = StringUtils.convertHTMLToText(m_oCurrentCoverObject.description);
		
		// The padding newlines keep the label at its three-line maximum even for short text, so
		// the overlay layout does not shift.
		m_oDescriptionLabel.setText(szDescription + "\n\n\n");
		}
	
	/**
	 * Matching is by reference: the same instance updated in place is not redrawn, while a
	 * different instance always is.
	 */
	@Override
	public void onHomeCoverDataModelObjectUpdated(DataModelObject oObject)
		{
		
		
		//	Ignore the change if the object is the same
		if (oObject == null)
			return;
		else if (m_oCurrentCoverObject == oObject)
			return;
		
		//	Set the object
		m_oCurrentCoverObject = oObject;
		updateCover();
		}

	/**
	 * Tapping the image opens the current cover object; this also happens when it has no image
	 * URL.
	 */
	@Override
	public void onClick(View v)
		{
		
		
		//	Ensure we have a cover object
		if (m_oCurrentCoverObject == null)
			return;
		
		//	Push it in a new fragment
		MainActivity.instance().pushObjectFragment(m_oCurrentCoverObject);
		}
	}
