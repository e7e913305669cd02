/*
 * A page holding two article slots stacked top and bottom, each filling half the height with its
 * own background shade. Each slot shows a one-line bold title across the top, a remote thumbnail
 * in a left column below it and a plain-text description to its right; tapping any of the three
 * opens the slot's article through MainActivity. Passing null to a setter hides that slot's
 * contents, which the home adapter does when the list runs out.
 */
package it.gardevel.mt.ui.fragment.home.article;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.core.datamodel.object.DataModelObject;
import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.up.core.ui.control.OldEllipsizingLabel;
import it.up.core.ui.control.RemoteImageView;
import it.up.core.ui.utils.Display;
import it.up.core.ui.utils.ViewUtils;
import it.up.core.utils.StringUtils;

public class ArticleView
	extends ViewGroup
{
	public ArticleView(
			Context oCtx
			)
	{
		super(oCtx);

		m_oArticleView1 = new SingleArticleView(oCtx);
		m_oArticleView1.setBackgroundColor(Color.rgb(0xfd, 0xfa, 0xe8));
		addView(m_oArticleView1);

		m_oArticleView2 = new SingleArticleView(oCtx);
		m_oArticleView2.setBackgroundColor(Color.rgb(0xeb, 0xe6, 0xcd));
		addView(m_oArticleView2);

		setBackgroundColor(Color.WHITE);
	}

	public void setObject1(
			DataModelObject oObject1
			)
	{
		m_oArticleView1.setObject(oObject1);
	}

	public void setObject2(
			DataModelObject oObject2
			)
	{
		m_oArticleView2.setObject(oObject2);
	}

	@Override
	protected void onLayout(
			boolean bChanged,
			int iLeft,
			int iTop,
			int iRight,
			int iBottom
			)
	{
		// Height is split in two, e.g. h 800 puts the top slot at 0 and the bottom slot at 400,
		// each 400 tall; with an odd height the integer division drops one pixel.
		int w = iRight-iLeft+1;
		int h = iBottom-iTop+1;

		ViewUtils.setGeometry(m_oArticleView1, 0, 0, w, h/2, true);
		ViewUtils.setGeometry(m_oArticleView2, 0, h/2, w, h/2, true);
	}

	private class SingleArticleView
		extends ViewGroup
		implements View.OnClickListener
	{
		public SingleArticleView(
				Context oCtx
				)
		{
			super(oCtx);

			Display d = Display.instance(oCtx);

			m_oTitleLabel = new OldEllipsizingLabel(oCtx);
			m_oTitleLabel.setTypeface(m_oTitleLabel.getTypeface(), Typeface.BOLD);  // preserve default typeface but make it bold
			m_oTitleLabel.setMaxLines(1);
			m_oTitleLabel.setOnClickListener(this);
			addView(m_oTitleLabel);

			m_oImageView = new RemoteImageView(oCtx, DataModel.instance().cachedImageDownloader());
			// Thumbnails are requested at half the display's larger dimension in both directions.
			m_oImageView.setPreferredImageLoadSize(d.maximumDimensionFractionToPixels(0.5f), d.maximumDimensionFractionToPixels(0.5f));
			m_oImageView.setScaleType(ImageView.ScaleType.FIT_START);  // align the image to the top of the view
			m_oImageView.setOnClickListener(this);
			addView(m_oImageView);

			m_oDescriptionLabel = new OldEllipsizingLabel(oCtx);
			m_oDescriptionLabel.setOnClickListener(this);
			addView(m_oDescriptionLabel);
		}

		public void setObject(
				DataModelObject oObject
				)
		{
			m_oObject = oObject;

			// An empty slot clears image and description and hides all three children; the title
			// keeps its old text but is not visible.
			if (oObject == null)
			{
				m_oImageView.setImageURL("", R.drawable.object_view_image_placeholder);
				m_oDescriptionLabel.setText("");

				m_oImageView.setVisibility(View.INVISIBLE);
				m_oTitleLabel.setVisibility(View.INVISIBLE);
				m_oDescriptionLabel.setVisibility(View.INVISIBLE);
			}
			else
			{
				m_oImageView.setVisibility(View.VISIBLE);
				m_oDescriptionLabel.setVisibility(View.VISIBLE);
				m_oTitleLabel.setVisibility(View.VISIBLE);
				
				m_oImageView.setImageURL(oObject.thumbnailURL, R.drawable.object_view_image_placeholder);

				String szDescriptionText = null;
				// The short description is preferred; if it is missing or turns into empty text
				// after HTML conversion, the full description is used instead.
				if (!StringUtils.isNullOrEmpty(oObject.shortDescription))
					szDescriptionText = StringUtils.convertHTMLToText(oObject.shortDescription);
				if (StringUtils.isNullOrEmpty(szDescriptionText))
					szDescriptionText = StringUtils.convertHTMLToText(oObject.description);
				m_oDescriptionLabel.setText(szDescriptionText);
				
				m_oTitleLabel.setText(oObject.title);
				m_oObject = oObject;
			}
		}

		@Override
		protected void onLayout(
				boolean bChanged,
				int iLeft,
				int iTop,
				int iRight,
				int iBottom
				)
		{
			int w = iRight-iLeft+1;
			int h = iBottom-iTop+1;

			Display d = Display.instance(getContext());
			int m = d.centimetersToPixels(0.2f);  // margin
			int sp = d.centimetersToPixels(0.1f);  // spacing between image and description text

			// The image column gets 40% of the width, e.g. w 1000 gives iw 400 and the description
			// starts at m+400+sp with width 1000-2m-400-sp.
			int iw = w*4/10;

			// Make the title label as big as it can be, so we have the total height we need
			m_oTitleLabel.measure(
					View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST)
					);
			int th = m_oTitleLabel.getMeasuredHeight();

			ViewUtils.setGeometry(m_oTitleLabel, m, m, m_oTitleLabel.getMeasuredWidth(), th, false);

			// Image and description share the space below the title, from margin plus title height
			// plus spacing down to the bottom margin.
			ViewUtils.setGeometry(m_oImageView, m, m+th+sp, iw, h-m*2-th-sp, true);

			ViewUtils.setGeometry(m_oDescriptionLabel, m+iw+sp, m+th+sp, w-m-m-iw-sp, h-m*2-th-sp, true);
		}

		@Override
		public void onClick(View v)
		{
			// Opens the article last given to setObject; it is null for an empty slot.
			MainActivity.instance().pushObjectFragment(m_oObject);
		}

		private DataModelObject m_oObject = null;
		private OldEllipsizingLabel m_oTitleLabel;
		private RemoteImageView m_oImageView;
		private OldEllipsizingLabel m_oDescriptionLabel;
	}

	SingleArticleView m_oArticleView1 = null;
	SingleArticleView m_oArticleView2 = null;
}
