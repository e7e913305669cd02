/*
 * Builds a bottom toolbar as a custom ViewGroup: four labelled tab buttons sit two on each side of
 * a center button over a background strip, and a big circle with three floating buttons pops out
 * above the center button. init creates every child in a fixed add order, so the circle and
 * floating buttons draw beneath the background, center and tabs. It caches each child's preferred
 * size once, shrinking all of them by one factor when the tabs plus the center button would be
 * wider than the screen's smaller dimension. onLayout and the open/close animations position
 * children only from those cached sizes and the m_bBigCircleOpen flag, through paired rect helpers
 * for the open and closed states. Clicks are routed back through this view, which toggles the
 * circle or forwards the request to the MainActivity instance.
 */
package it.gardevel.mt.ui.activity.main.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import it.gardevel.mt.Globals;
import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.up.core.i18n.I18n;
import it.up.core.tools.IntegerRect;
import it.up.core.tools.IntegerSize;
import it.up.core.ui.animation.ViewGeometryAnimation;
import it.up.core.ui.control.MultiImageButton;
import it.up.core.ui.utils.Display;
import it.up.core.ui.utils.ViewUtils;

/**
 * Registers itself as the click listener of every button it creates and tells them apart by
 * reference in onClick.
 */
public class ToolbarView extends ViewGroup implements View.OnClickListener
{
	/**
	 * Closed, this image is squeezed to a 31x31 square behind the center button; open, it takes
	 * its cached, possibly scaled, preferred size.
	 */
	private ImageView m_oBigCircleImageView;
	private MultiImageButton m_oFloatingPhotoButton;
	private MultiImageButton m_oFloatingCheckInButton;
	private MultiImageButton m_oFloatingQRCodeButton;
	private ImageView m_oBackgroundImageView;
	private MultiImageButton m_oCenterButton;
	private ToolbarStaticButton m_oExploreButton,m_oTripPlanButton,m_oOnTheRoadButton,m_oMemoriesButton;

	/**
	 * Sizes captured in init, scaled in place when the bar is too wide; layout and animation read
	 * these instead of measuring the children again.
	 */
	private IntegerSize m_oBigCircleImageViewSize;
	private IntegerSize m_oFloatingPhotoButtonSize;
	private IntegerSize m_oFloatingQRCodeButtonSize;
	private IntegerSize m_oFloatingCheckInButtonSize;
	private IntegerSize m_oBackgroundImageViewSize;
	private IntegerSize m_oCenterButtonSize;
	private IntegerSize m_oExploreButtonSize,m_oTripPlanButtonSize,m_oOnTheRoadButtonSize,m_oMemoriesButtonSize;

	/**
	 * Shared width for each of the four tabs: the widest tab's preferred width plus the gap from
	 * centimetersToPixels(0.1f).
	 */
	private int m_iButtonWidth;

	/**
	 * Read by onLayout to pick open or closed geometry; the open and close methods flip it as soon
	 * as they start their animations, not when the animations end.
	 */
	private boolean m_bBigCircleOpen=false;

	public ToolbarView(final Context oContext,final AttributeSet oAttributeSet,final int iDefStyle)
	{
		super(oContext,oAttributeSet,iDefStyle);

		init();
	}

	public ToolbarView(final Context oContext,final AttributeSet oAttributeSet)
	{
		super(oContext,oAttributeSet);

		init();
	}

	public ToolbarView(final Context oContext)
	{
		super(oContext);

		init();
	}

	/**
	 * Children are added bottom to top: views added later draw over earlier ones, so the closed
	 * floating buttons stay hidden under the center button.
	 */
	private void init()
	{
		final Context oContext=getContext();
		final Display oDisplay=Display.instance(oContext);
		m_oBigCircleImageView=new ImageView(oContext);
		m_oBigCircleImageView.setImageResource(R.drawable.button_bar_circle);
		m_oBigCircleImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(m_oBigCircleImageView);

		m_oFloatingCheckInButton=new MultiImageButton(oContext);
		m_oFloatingCheckInButton.setOnClickListener(this);
		m_oFloatingCheckInButton.setImageResourceForState(R.drawable.button_bar_floating_checkin_button_normal,MultiImageButton.STATE_INACTIVE_NORMAL);
		m_oFloatingCheckInButton.setImageResourceForState(R.drawable.button_bar_floating_checkin_button_active,MultiImageButton.STATE_ACTIVE_NORMAL);
		m_oFloatingCheckInButton.setImageResourceForState(R.drawable.button_bar_floating_checkin_button_pressed,MultiImageButton.STATE_INACTIVE_PRESSED);
		addView(m_oFloatingCheckInButton);

		m_oFloatingQRCodeButton=new MultiImageButton(oContext);
		m_oFloatingQRCodeButton.setOnClickListener(this);
		m_oFloatingQRCodeButton.setImageResourceForState(R.drawable.button_bar_floating_qrcode_button_normal,MultiImageButton.STATE_INACTIVE_NORMAL);
		m_oFloatingQRCodeButton.setImageResourceForState(R.drawable.button_bar_floating_qrcode_button_active,MultiImageButton.STATE_ACTIVE_NORMAL);
		m_oFloatingQRCodeButton.setImageResourceForState(R.drawable.button_bar_floating_qrcode_button_pressed,MultiImageButton.STATE_INACTIVE_PRESSED);
		addView(m_oFloatingQRCodeButton);

		m_oFloatingPhotoButton=new MultiImageButton(oContext);
		m_oFloatingPhotoButton.setOnClickListener(this);
		m_oFloatingPhotoButton.setImageResourceForState(R.drawable.button_bar_floating_photo_button_normal,MultiImageButton.STATE_INACTIVE_NORMAL);
		m_oFloatingPhotoButton.setImageResourceForState(R.drawable.button_bar_floating_photo_button_active,MultiImageButton.STATE_ACTIVE_NORMAL);
		m_oFloatingPhotoButton.setImageResourceForState(R.drawable.button_bar_floating_photo_button_pressed,MultiImageButton.STATE_INACTIVE_PRESSED);
		addView(m_oFloatingPhotoButton);

		m_oBackgroundImageView=new ImageView(oContext);
		m_oBackgroundImageView.setImageResource(R.drawable.button_bar_background);
		m_oBackgroundImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(m_oBackgroundImageView);

		m_oCenterButton=new MultiImageButton(oContext);
		m_oCenterButton.setOnClickListener(this);
		m_oCenterButton.setImageResourceForState(R.drawable.button_bar_center_button_normal,MultiImageButton.STATE_INACTIVE_NORMAL);
		m_oCenterButton.setImageResourceForState(R.drawable.button_bar_center_button_active,MultiImageButton.STATE_ACTIVE_NORMAL);
		m_oCenterButton.setImageResourceForState(R.drawable.button_bar_center_button_pressed,MultiImageButton.STATE_INACTIVE_PRESSED);
		addView(m_oCenterButton);

		m_oExploreButton=new ToolbarStaticButton(oContext);
		m_oExploreButton.setOnClickListener(this);
		m_oExploreButton.setText(I18n.trc("Explore","CoverToolbarView"));
		m_oExploreButton.setImageResourceForState(R.drawable.button_bar_explore_button_normal,MultiImageButton.STATE_INACTIVE_NORMAL);
		m_oExploreButton.setImageResourceForState(R.drawable.button_bar_explore_button_active,MultiImageButton.STATE_ACTIVE_NORMAL);
		m_oExploreButton.setImageResourceForState(R.drawable.button_bar_explore_button_pressed,MultiImageButton.STATE_INACTIVE_PRESSED);
		addView(m_oExploreButton);

		m_oTripPlanButton=new ToolbarStaticButton(oContext);
		m_oTripPlanButton.setOnClickListener(this);
		m_oTripPlanButton.setText(I18n.trc("Trip Plan","CoverToolbarView"));
		m_oTripPlanButton.setImageResourceForState(R.drawable.button_bar_trip_plan_button_normal,MultiImageButton.STATE_INACTIVE_NORMAL);
		m_oTripPlanButton.setImageResourceForState(R.drawable.button_bar_trip_plan_button_active,MultiImageButton.STATE_ACTIVE_NORMAL);
		m_oTripPlanButton.setImageResourceForState(R.drawable.button_bar_trip_plan_button_pressed,MultiImageButton.STATE_INACTIVE_PRESSED);
		addView(m_oTripPlanButton);

		m_oOnTheRoadButton=new ToolbarStaticButton(oContext);
		m_oOnTheRoadButton.setOnClickListener(this);
		m_oOnTheRoadButton.setText(I18n.trc("On The Road","CoverToolbarView"));
		m_oOnTheRoadButton.setImageResourceForState(R.drawable.button_bar_on_the_road_button_normal,MultiImageButton.STATE_INACTIVE_NORMAL);
		m_oOnTheRoadButton.setImageResourceForState(R.drawable.button_bar_on_the_road_button_active,MultiImageButton.STATE_ACTIVE_NORMAL);
		m_oOnTheRoadButton.setImageResourceForState(R.drawable.button_bar_on_the_road_button_pressed,MultiImageButton.STATE_INACTIVE_PRESSED);
		addView(m_oOnTheRoadButton);

		m_oMemoriesButton=new ToolbarStaticButton(oContext);
		m_oMemoriesButton.setOnClickListener(this);
		m_oMemoriesButton.setText(I18n.trc("Memories","CoverToolbarView"));
		m_oMemoriesButton.setImageResourceForState(R.drawable.button_bar_memories_button_normal,MultiImageButton.STATE_INACTIVE_NORMAL);
		m_oMemoriesButton.setImageResourceForState(R.drawable.button_bar_memories_button_active,MultiImageButton.STATE_ACTIVE_NORMAL);
		m_oMemoriesButton.setImageResourceForState(R.drawable.button_bar_memories_button_pressed,MultiImageButton.STATE_INACTIVE_PRESSED);
		addView(m_oMemoriesButton);

		// Label size is set in centimetres and converted to pixels for this display, so the text
		// has the same physical size on any density.
		final double dFontSize=0.15;//cm
		int iFontSize=oDisplay.centimetersToPixels((float) dFontSize);
		m_oExploreButton.setTextSize(iFontSize);
		m_oTripPlanButton.setTextSize(iFontSize);
		m_oOnTheRoadButton.setTextSize(iFontSize);
		m_oMemoriesButton.setTextSize(iFontSize);

		// Preferred sizes are read after setTextSize, so the tab widths already include their
		// labels at the chosen font size.
		m_oBigCircleImageViewSize=ViewUtils.getPreferredSize(m_oBigCircleImageView);
		m_oBackgroundImageViewSize=ViewUtils.getPreferredSize(m_oBackgroundImageView);
		m_oCenterButtonSize=ViewUtils.getPreferredSize(m_oCenterButton);

		m_oExploreButtonSize=ViewUtils.getPreferredSize(m_oExploreButton);
		m_oTripPlanButtonSize=ViewUtils.getPreferredSize(m_oTripPlanButton);
		m_oOnTheRoadButtonSize=ViewUtils.getPreferredSize(m_oOnTheRoadButton);
		m_oMemoriesButtonSize=ViewUtils.getPreferredSize(m_oMemoriesButton);

		m_oFloatingCheckInButtonSize=ViewUtils.getPreferredSize(m_oFloatingCheckInButton);
		m_oFloatingQRCodeButtonSize=ViewUtils.getPreferredSize(m_oFloatingQRCodeButton);
		m_oFloatingPhotoButtonSize=ViewUtils.getPreferredSize(m_oFloatingPhotoButton);

		// Takes the largest of the four tab widths so all tabs share one width.
		m_iButtonWidth=m_oExploreButtonSize.width;
		if (m_iButtonWidth<m_oTripPlanButtonSize.width)
			m_iButtonWidth=m_oTripPlanButtonSize.width;
		if (m_iButtonWidth<m_oOnTheRoadButtonSize.width)
			m_iButtonWidth=m_oOnTheRoadButtonSize.width;
		if (m_iButtonWidth<m_oMemoriesButtonSize.width)
			m_iButtonWidth=m_oMemoriesButtonSize.width;

		// The screen width here is the full fraction 1.00 of the display's minimum dimension, so
		// the fit is checked against that one value.
		final int iScreenWidth=oDisplay.minimumDimensionFractionToPixels(1.00f);
		int iMM=oDisplay.centimetersToPixels(0.1f);
		m_iButtonWidth+=iMM;
		// Example: widest tab 250 plus a 10 px gap gives 260; with a 200 px center button the
		// total is 4*260+200 = 1240, which overflows a 1080 px screen.
		final int iTotalSize=(4*m_iButtonWidth)+m_oCenterButtonSize.width;
		// Everything is shrunk by screen/total; for 1080/1240 the factor is about 0.871, and the
		// font becomes 0.9*0.15*0.871 ≈ 0.118 cm.
		if (iTotalSize>iScreenWidth)
		{
			//Too big, then rescale stuff
			final double dFactor=((double)iScreenWidth)/((double)iTotalSize);

			//Reduce font size a bit
			iFontSize=oDisplay.centimetersToPixels((float) (0.9*dFontSize*dFactor));
			m_oExploreButton.setTextSize(iFontSize);
			m_oTripPlanButton.setTextSize(iFontSize);
			m_oOnTheRoadButton.setTextSize(iFontSize);
			m_oMemoriesButton.setTextSize(iFontSize);

			// Compound multiplication on int fields truncates toward zero, and it changes the
			// cached IntegerSize objects in place.
			iMM*=dFactor;
			m_oBigCircleImageViewSize.width*=dFactor;
			m_oBigCircleImageViewSize.height*=dFactor;
			m_oBackgroundImageViewSize.width*=dFactor;
			m_oBackgroundImageViewSize.height*=dFactor;
			m_oCenterButtonSize.width*=dFactor;
			m_oCenterButtonSize.height*=dFactor;

			m_oExploreButtonSize.width*=dFactor;
			m_oExploreButtonSize.height*=dFactor;
			m_oTripPlanButtonSize.width*=dFactor;
			m_oTripPlanButtonSize.height*=dFactor;
			m_oOnTheRoadButtonSize.width*=dFactor;
			m_oOnTheRoadButtonSize.height*=dFactor;
			m_oMemoriesButtonSize.width*=dFactor;
			m_oMemoriesButtonSize.height*=dFactor;

			m_oFloatingCheckInButtonSize.width*=dFactor;
			m_oFloatingCheckInButtonSize.height*=dFactor;
			m_oFloatingQRCodeButtonSize.width*=dFactor;
			m_oFloatingQRCodeButtonSize.height*=dFactor;
			m_oFloatingPhotoButtonSize.width*=dFactor;
			m_oFloatingPhotoButtonSize.height*=dFactor;

			// The tab width is rebuilt from the scaled sizes, not measured again with the smaller
			// font; because each term is truncated down, 4 tabs plus the center button end up no
			// wider than the screen.
			m_iButtonWidth=m_oExploreButtonSize.width;
			if (m_iButtonWidth<m_oTripPlanButtonSize.width)
				m_iButtonWidth=m_oTripPlanButtonSize.width;
			if (m_iButtonWidth<m_oOnTheRoadButtonSize.width)
				m_iButtonWidth=m_oOnTheRoadButtonSize.width;
			if (m_iButtonWidth<m_oMemoriesButtonSize.width)
				m_iButtonWidth=m_oMemoriesButtonSize.width;

			m_iButtonWidth+=iMM;
		}

		// Fully transparent, so the area above the background strip where the circle opens shows
		// whatever lies behind the toolbar.
		setBackgroundColor(0x00000000);
	}

	/**
	 * Height of the background strip at the bottom, which is the only band this view covers edge
	 * to edge.
	 */
	public int fullyCoveredAreaHeight()
	{
		return m_oBackgroundImageViewSize.height;
	}

	public int totalHeight()
	{
		// The circle is centred half a center-button height above the bottom, so it reaches
		// circleH/2 + centerH/2 above the bottom; this value adds 20% to the circle part. Example:
		// a 600 px circle and a 200 px center button give 360+100 = 460.
		return (int)(1.2*(m_oBigCircleImageViewSize.height/2))+m_oCenterButtonSize.height/2;
	}

	/**
	 * Closed circle: a 31x31 square spanning 15 px on each side of the center point.
	 */
	private IntegerRect rectForClosedBigCircle()
	{
		final int w=getWidth();
		final int h=getHeight();
		final int BigCircleCenterX=w/2;
		// The center point is the middle of the center button, which onLayout aligns with the
		// bottom edge.
		final int BigCircleCenterY=h-m_oCenterButtonSize.height/2;
		return new IntegerRect(BigCircleCenterX-15,BigCircleCenterY-15,31,31);
	}

	private IntegerRect rectForOpenBigCircle()
	{
		final int w=getWidth();
		final int h=getHeight();
		final int BigCircleCenterX=w/2;
		final int BigCircleCenterY=h-m_oCenterButtonSize.height/2;
		return new IntegerRect((int)(BigCircleCenterX-m_oBigCircleImageViewSize.width/2.0),(int)(BigCircleCenterY-m_oBigCircleImageViewSize.height/2.0),
							   m_oBigCircleImageViewSize.width,m_oBigCircleImageViewSize.height);
	}

	/**
	 * Closed floating buttons are centred on that same point, where they lie behind the center
	 * button.
	 */
	private IntegerRect rectForClosedFloatingButton(final IntegerSize oButtonSize,final float fAngle)
	{
		final int w=getWidth();
		final int h=getHeight();
		final int BigCircleCenterX=w/2;
		final int BigCircleCenterY=h-m_oCenterButtonSize.height/2;
		return new IntegerRect(BigCircleCenterX-oButtonSize.width/2,BigCircleCenterY-oButtonSize.height/2,
							   oButtonSize.width,oButtonSize.height);
	}

	// Places the button inside the rim of the big circle, fAngle measured from straight up
	private IntegerRect rectForOpenFloatingButton(final IntegerSize oButtonSize,final float fAngle)
	{
		// Worked example for rectForOpenFloatingButton: a 600 px circle and a 120 px button give
		// dLength = 300*0.93-60 = 219, so the button's outer edge stays inside the rim.
		final int w=getWidth();
		final int h=getHeight();
		final int BigCircleCenterX=w/2;
		final int BigCircleCenterY=h-m_oCenterButtonSize.height/2;
		final double dLength=(m_oBigCircleImageViewSize.height/2.0)*0.93-oButtonSize.width/2.0;
		// Since sin(π/2+a) = cos a and cos(π/2+a) = -sin a, a positive angle moves the button to
		// the left; for a = 0.75, dX ≈ -149 and dY ≈ 160.
		final double dYOffset=dLength*Math.sin((Math.PI/2)+fAngle);
		final double dXOffset=dLength*Math.cos((Math.PI/2)+fAngle);
		// dYOffset is subtracted because screen Y grows downward, so positive offsets move the
		// button up.
		return new IntegerRect((int)(BigCircleCenterX+dXOffset-oButtonSize.width/2.0),(int)(BigCircleCenterY-dYOffset-oButtonSize.height/2.0),
							   oButtonSize.width,oButtonSize.height);
	}

	/**
	 * An angle of +0.75 rad puts the photo button up and to the left; QR uses -0.75 (up and
	 * right), and check-in uses 0 (straight up).
	 */
	private IntegerRect rectForOpenFloatingPhotoButton()
	{
		return rectForOpenFloatingButton(m_oFloatingPhotoButtonSize,0.75f);
	}

	private IntegerRect rectForClosedFloatingPhotoButton()
	{
		return rectForClosedFloatingButton(m_oFloatingPhotoButtonSize,0.75f);
	}

	private IntegerRect rectForOpenFloatingQRCodeButton()
	{
		return rectForOpenFloatingButton(m_oFloatingQRCodeButtonSize,-0.75f);
	}

	private IntegerRect rectForClosedFloatingQRCodeButton()
	{
		return rectForClosedFloatingButton(m_oFloatingQRCodeButtonSize,-0.75f);
	}

	private IntegerRect rectForOpenFloatingCheckInButton()
	{
		return rectForOpenFloatingButton(m_oFloatingCheckInButtonSize,0.0f);
	}

	private IntegerRect rectForClosedFloatingCheckInButton()
	{
		return rectForClosedFloatingButton(m_oFloatingCheckInButtonSize,0.0f);
	}

	/**
	 * Lays children out from the cached sizes: the background spans the full width at the bottom,
	 * the circle group follows the open flag, the center button is bottom-centred, and the tabs
	 * sit two to each side at the background's top and height.
	 */
	@Override
	protected void onLayout(final boolean changed,final int left,final int top,final int right,final int bottom)
	{
		final int w=right-left;
		final int h=bottom-top;
		final int btop=h-m_oBackgroundImageViewSize.height;

		ViewUtils.setGeometry(m_oBackgroundImageView,0,btop,w,m_oBackgroundImageViewSize.height,true);

		if (m_bBigCircleOpen)
		{
			ViewUtils.setGeometry(m_oBigCircleImageView,rectForOpenBigCircle(),true);
			ViewUtils.setGeometry(m_oFloatingPhotoButton,rectForOpenFloatingPhotoButton(),true);
			ViewUtils.setGeometry(m_oFloatingCheckInButton,rectForOpenFloatingCheckInButton(),true);
			ViewUtils.setGeometry(m_oFloatingQRCodeButton,rectForOpenFloatingQRCodeButton(),true);
		}
		else
		{
			ViewUtils.setGeometry(m_oBigCircleImageView,rectForClosedBigCircle(),true);
			ViewUtils.setGeometry(m_oFloatingPhotoButton,rectForClosedFloatingPhotoButton(),true);
			ViewUtils.setGeometry(m_oFloatingCheckInButton,rectForClosedFloatingCheckInButton(),true);
			ViewUtils.setGeometry(m_oFloatingQRCodeButton,rectForClosedFloatingQRCodeButton(),true);
		}
		ViewUtils.setGeometry(m_oCenterButton,(w-m_oCenterButtonSize.width)/2,h-m_oCenterButtonSize.height,m_oCenterButtonSize.width,m_oCenterButtonSize.height,true);

		// Example: w=1080, center 200, tab 220 gives iLeftX=440 and iRightX=640; Trip Plan goes at
		// 220 and Explore at 0, On The Road at 640 and Memories at 860.
		int iLeftX=(w-m_oCenterButtonSize.width)/2;
		int iRightX=iLeftX+m_oCenterButtonSize.width;

		iLeftX-=m_iButtonWidth;
		ViewUtils.setGeometry(m_oTripPlanButton,iLeftX,btop,m_iButtonWidth,m_oBackgroundImageViewSize.height,true);

		iLeftX-=m_iButtonWidth;
		ViewUtils.setGeometry(m_oExploreButton,iLeftX,btop,m_iButtonWidth,m_oBackgroundImageViewSize.height,true);

		ViewUtils.setGeometry(m_oOnTheRoadButton,iRightX,btop,m_iButtonWidth,m_oBackgroundImageViewSize.height,true);

		iRightX+=m_iButtonWidth;
		ViewUtils.setGeometry(m_oMemoriesButton,iRightX,btop,m_iButtonWidth,m_oBackgroundImageViewSize.height,true);
	}

	/**
	 * Moves the view to the start rect before building the animation, so it starts from there
	 * whatever the last layout pass chose.
	 */
	private ViewGeometryAnimation prepareAnimation(final View oView,final IntegerRect oStartRect,final IntegerRect oEndRect,final int iDuration,
		final int iDelay,final Interpolator oInterpolator)
	{
		ViewUtils.setGeometry(oView,oStartRect,true);
		final ViewGeometryAnimation oAnimation=new ViewGeometryAnimation(oView,oStartRect,oEndRect);
		oAnimation.setDuration(iDuration);
		oAnimation.setStartOffset(iDelay);
		oAnimation.setInterpolator(oInterpolator);

		return oAnimation;
	}

	/**
	 * AnimationSet(false) lets each child animation keep its own interpolator. The circle grows
	 * over 500 ms, and the buttons then follow at delays of 300, 400 and 500 ms, each lasting 300
	 * ms, ending at 600, 700 and 800 ms.
	 */
	private void openBigCircle()
	{
		final AnimationSet as=new AnimationSet(false);

		as.addAnimation(prepareAnimation(m_oBigCircleImageView,rectForClosedBigCircle(),rectForOpenBigCircle(),500,0,new OvershootInterpolator(2.0f)));
		as.addAnimation(prepareAnimation(m_oFloatingPhotoButton,rectForClosedFloatingPhotoButton(),rectForOpenFloatingPhotoButton(),
										 300,300,new OvershootInterpolator(2.0f)));
		as.addAnimation(prepareAnimation(m_oFloatingCheckInButton,rectForClosedFloatingCheckInButton(),rectForOpenFloatingCheckInButton(),
										 300,400,new OvershootInterpolator(2.0f)));
		as.addAnimation(prepareAnimation(m_oFloatingQRCodeButton,rectForClosedFloatingQRCodeButton(),rectForOpenFloatingQRCodeButton(),
										 300,500,new OvershootInterpolator(2.0f)));

		// The whole set is started on the circle image view, including the parts that target the
		// floating buttons.
		m_oBigCircleImageView.startAnimation(as);

		// The flag is set right away, so any layout pass during the animation already uses the
		// open rects.
		m_bBigCircleOpen=true;
	}

	/**
	 * Reverses openBigCircle with no stagger: the circle and all three buttons run together for
	 * 500 ms, the buttons with the lower overshoot tension of 1.
	 */
	private void closeBigCircle()
	{
		final AnimationSet as=new AnimationSet(false);

		as.addAnimation(prepareAnimation(m_oBigCircleImageView,rectForOpenBigCircle(),rectForClosedBigCircle(),500,0,new OvershootInterpolator(2.0f)));
		as.addAnimation(prepareAnimation(m_oFloatingPhotoButton,rectForOpenFloatingPhotoButton(),rectForClosedFloatingPhotoButton(),
										 500,0,new OvershootInterpolator(1)));
		as.addAnimation(prepareAnimation(m_oFloatingCheckInButton,rectForOpenFloatingCheckInButton(),rectForClosedFloatingCheckInButton(),
										 500,0,new OvershootInterpolator(1)));
		as.addAnimation(prepareAnimation(m_oFloatingQRCodeButton,rectForOpenFloatingQRCodeButton(),rectForClosedFloatingQRCodeButton(),
										 500,0,new OvershootInterpolator(1)));

		m_oBigCircleImageView.startAnimation(as);

		m_bBigCircleOpen=false;
	}

	/**
	 * Does nothing when the circle is already closed, so callers can invoke it without checking
	 * the state.
	 */
	public void closeBigCircleIfOpen()
	{
		if (m_bBigCircleOpen)
			closeBigCircle();
	}

	public void activateExploreButton()
	{
		activateButton(m_oExploreButton);
	}

	public void activateTripPlanButton()
	{
		activateButton(m_oTripPlanButton);
	}

	public void activateMemoriesButton()
	{
		activateButton(m_oMemoriesButton);
	}

	public void activateOnTheRoadButton()
	{
		activateButton(m_oOnTheRoadButton);
	}

	/**
	 * Passing null matches none of the tabs, so every tab is set inactive.
	 */
	public void deactivateAllButtons()
	{
		activateButton(null);
	}

	/**
	 * Compares by reference and sets every tab's state on each call, so at most one tab stays
	 * active.
	 */
	private void activateButton(final ToolbarStaticButton oButton)
	{
		m_oExploreButton.setActive(oButton==m_oExploreButton);
		m_oTripPlanButton.setActive(oButton==m_oTripPlanButton);
		m_oMemoriesButton.setActive(oButton==m_oMemoriesButton);
		m_oOnTheRoadButton.setActive(oButton==m_oOnTheRoadButton);
	}

	/**
	 * The center button toggles the circle; the tabs switch fragments through the MainActivity
	 * instance.
	 */
	@Override
	public void onClick(final View v)
	{
		if (v==m_oCenterButton)
		{
			if (m_bBigCircleOpen)
				closeBigCircle();
			else
				openBigCircle();
		}
		else if (v==m_oExploreButton)
			MainActivity.instance().switchToExploreFragment();
		else if (v==m_oTripPlanButton)
			MainActivity.instance().switchToTripPlanFragment();
		else if (v==m_oMemoriesButton)
			MainActivity.instance().switchToMemoriesFragment();
		else if (v==m_oOnTheRoadButton)
			MainActivity.instance().switchToOnTheRoadFragment();
		else if (v==m_oFloatingPhotoButton)
		{
			// Before the photo action, the last edited photo, captured photo and search selection
			// are cleared; check-in clears the same three, and the QR action clears none.
			Globals.LastEditedPhotoFile=null;
			Globals.LastCapturedPhotoFile=null;
			Globals.LastSelectedObjectInSearchView=null;
			MainActivity.instance().executeTakePhotoAction();
		}
		else if (v==m_oFloatingCheckInButton)
		{
			Globals.LastEditedPhotoFile=null;
			Globals.LastCapturedPhotoFile=null;
			Globals.LastSelectedObjectInSearchView=null;
			MainActivity.instance().executeCheckInSearchAction();
		}
		else if (v==m_oFloatingQRCodeButton)
		{
			MainActivity.instance().executeQRCodeScanAction();
		}
	}

}
