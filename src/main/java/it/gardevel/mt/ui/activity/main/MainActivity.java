/*
 * Hosts the main screen: a MainView holding a fragment container and a bottom toolbar, with
 * helpers that either replace the content fragment or push one on a back stack, and that mark the
 * matching toolbar button. Every navigation and action first closes the toolbar's big circle if it
 * is open. Photo and check-in actions chain through secondary activities: each result arrives in
 * onSlaveActivityTerminated, which opens the next step and hands data over through static fields
 * in Globals. A QR code scan instead returns through onActivityResult.
 */
package it.gardevel.mt.ui.activity.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import it.gardevel.mt.Globals;
import it.gardevel.mt.core.datamodel.object.DataModelObject;
import it.gardevel.mt.ui.activity.BaseActivityLevel2WithSlaveActivityRelay;
import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.activity.main.toolbar.ToolbarView;
import it.gardevel.mt.ui.activity.qrcode.QRCodeActivity;
import it.gardevel.mt.ui.activity.secondary.SecondaryActivity;
import it.gardevel.mt.ui.fragment.BaseFragment;
import it.gardevel.mt.ui.fragment.cyclotourism.CycloTourismFragment;
import it.gardevel.mt.ui.fragment.diary.DiaryFragment;
import it.gardevel.mt.ui.fragment.explore.ExploreFragment;
import it.gardevel.mt.ui.fragment.favorites.FavoritesFragment;
import it.gardevel.mt.ui.fragment.home.HomeFragment;
import it.gardevel.mt.ui.fragment.map.MapFragment;
import it.gardevel.mt.ui.fragment.map.MapViewParams;
import it.gardevel.mt.ui.fragment.memories.MemoriesFragment;
import it.gardevel.mt.ui.fragment.object.ObjectFragment;
import it.gardevel.mt.ui.fragment.ontheroad.OnTheRoadFragment;
import it.gardevel.mt.ui.fragment.search.SearchFragment;
import it.gardevel.mt.ui.fragment.search.SearchViewStartupParameters;
import it.gardevel.mt.ui.fragment.tripplan.TripPlanFragment;
import it.gardevel.mt.ui.fragment.walkingtour.WalkingTourFragment;
import it.up.core.ui.utils.ViewUtils;
import it.up.core.ui.view.animation.AnimatableViewContainer;

import java.io.File;

public class MainActivity
  extends
   BaseActivityLevel5WithFragmentSupport
  implements
   BaseActivityLevel2WithSlaveActivityRelay.OnSlaveActivityTerminatedListener
{
  /**
   * These request codes tell apart the results coming back to onActivityResult and
   * onSlaveActivityTerminated, so they must stay distinct.
   */
  private static final int            INTENT_REQUEST_CODE_TAKE_PHOTO             = 1;
  private static final int            INTENT_REQUEST_CODE_IMPORT_PHOTO           = 2;
  private static final int            INTENT_REQUEST_CODE_EDIT_PHOTO             = 3;

  private static final int            INTENT_REQUEST_CODE_SCAN_QRCODE            = 4;

  private static final int            INTENT_REQUEST_CODE_CHECKIN_SEARCH         = 5;
  private static final int            INTENT_REQUEST_CODE_CHECKIN_FROM_SEARCH    = 6;

  /**
   * Set by the constructor, so instance() returns the most recently constructed MainActivity, or
   * null before any exists.
   */
  private static MainActivity         m_oInstance                                = null;

  private MainView                    m_oMainView                                = null;

  public static MainActivity instance()
  {
    return m_oInstance;
  }

  @Override
  public void pushFragment(
      BaseFragment oFragment,
      String       szBackStackId )
  {
    // Closing the circle here means every pushed fragment, including those from the push helpers
    // below, opens with it shut; the container id tells the base class which view receives the
    // fragment.
    m_oMainView.toolbarView().closeBigCircleIfOpen();

    super.pushFragment(
        oFragment,
        szBackStackId,
        MainView.FRAGMENT_CONTAINER_ID );
  }

  @Override
  public void switchToFragment( BaseFragment oFragment )
  {
    m_oMainView.toolbarView().closeBigCircleIfOpen();

    super.switchToFragment(
        oFragment,
        MainView.FRAGMENT_CONTAINER_ID );
  }

  /**
   * Home has no toolbar button of its own, so every button is deactivated.
   */
  public void switchToHomeFragment()
  {
    switchToFragment( new HomeFragment( this ) );
    m_oMainView.toolbarView().deactivateAllButtons();
  }

  public void switchToExploreFragment()
  {
    switchToFragment( new ExploreFragment( this ) );
    m_oMainView.toolbarView().activateExploreButton();
  }

  public void switchToTripPlanFragment()
  {
    switchToFragment( new TripPlanFragment( this ) );
    m_oMainView.toolbarView().activateTripPlanButton();
  }

  public void switchToOnTheRoadFragment()
  {
    switchToFragment( new OnTheRoadFragment( this ) );
    m_oMainView.toolbarView().activateOnTheRoadButton();
  }

  public void switchToMemoriesFragment()
  {
    switchToFragment( new MemoriesFragment( this ) );
    m_oMainView.toolbarView().activateMemoriesButton();
  }

  public void pushObjectFragment( DataModelObject ob )
  {
    pushFragment(
        new ObjectFragment( this, ob ),
        "push.object.fragment" );
  }

  /**
   * Only the type and first category are filled in; the other fields of p keep their defaults.
   */
  public void pushSearchFragment(
      String szObjectType,
      String szObjectCategory1 )
  {
    SearchViewStartupParameters p = new SearchViewStartupParameters();
    p.objectType = szObjectType;
    p.objectCategory1 = szObjectCategory1;

    pushSearchFragment( p );
  }

  public void pushSearchFragment( SearchViewStartupParameters p )
  {
    pushFragment(
        new SearchFragment( this, p ),
        "push.search.fragment" );
  }

  public void pushMapFragment( MapViewParams oParams )
  {
    pushFragment(
        new MapFragment( this, oParams ),
        "push.map.fragment" );
  }

  public void pushFavoritesFragment()
  {
    pushFragment(
        new FavoritesFragment( this ),
        "push.favorites.fragment" );
  }

  public void pushWalkingTourFragment()
  {
    pushFragment(
        new WalkingTourFragment( this ),
        "push.walkingtour.fragment" );
  }

  public void pushCycloTourismFragment()
  {
    pushFragment(
        new CycloTourismFragment( this ),
        "push.cyclotourism.fragment" );
  }

  public void pushDiaryFragment()
  {
    pushFragment(
        new DiaryFragment( this ),
        "push.diary.fragment" );
  }

  public MainActivity()
  {
    m_oInstance = this;
  }

  public class MainView
    extends
     ViewGroup
  {
    /**
     * Given to the fragment container and passed by pushFragment and switchToFragment so the base
     * class places fragments in that view; no other view in this hierarchy may share it.
     */
    public static final int          FRAGMENT_CONTAINER_ID    = 0xCAFE;

    private ToolbarView              m_oToolbarView           = null;
    private AnimatableViewContainer  m_oFragmentContainer     = null;

    public ToolbarView toolbarView()
    {
      return m_oToolbarView;
    }

    @Override
    protected void onLayout(
        boolean changed,
        int l,
        int t,
        int r,
        int b )
    {
      // The container fills the width and all height above the toolbar's fully covered area, while
      // the toolbar takes its full total height at the bottom, so any part above that area
      // overlaps the content; e.g. h = 1000, total 200 and covered 120 give a container 880 px
      // tall and a toolbar starting at y 800, overlapping by 80 px.
      final int iTotalHeight = m_oToolbarView.totalHeight();
      final int w = r - l;
      final int h = b - t;

      final int th = m_oToolbarView.fullyCoveredAreaHeight();

      ViewUtils.setGeometry(
          m_oFragmentContainer,
          0, 0,
          w,
          h - th,
          true );

      // Children are laid out only after the container's new size is set, so they use that size.
      m_oFragmentContainer.layoutChildren();

      ViewUtils.setGeometry(
          m_oToolbarView,
          0, h - iTotalHeight,
          w, iTotalHeight,
          true );

      // Moved to the end of the child order so the toolbar draws over the overlapping content.
      bringChildToFront( m_oToolbarView );
    }

    public MainView( Context context )
    {
      super( context );

      m_oFragmentContainer = new AnimatableViewContainer( context );
      m_oFragmentContainer.setId( FRAGMENT_CONTAINER_ID );
      addView( m_oFragmentContainer );

      m_oToolbarView = new ToolbarView( context );
      addView( m_oToolbarView );

      setBackgroundColor( 0xFFFF0000 );
    }
  }

  @Override
  protected void onCreate( Bundle oSavedInstanceState )
  {
    super.onCreate( oSavedInstanceState );

    // MainView must exist before switchToHomeFragment, which reaches the toolbar through it.
    m_oMainView = new MainView( this );
    setContentView( m_oMainView );

    switchToHomeFragment();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  public void executeCheckInSearchAction()
  {
    m_oMainView.toolbarView().closeBigCircleIfOpen();

    SecondaryActivity.display(
        "checkin_search",
        this,
        INTENT_REQUEST_CODE_CHECKIN_SEARCH,
        this );
  }

  public void executeUntrackedCheckInAction(
      DataModelObject oInitialObject,
      File            oInitialPhotoFile )
  {
    m_oMainView.toolbarView().closeBigCircleIfOpen();

    // The initial object and photo are stored in Globals before the secondary activity is
    // displayed.
    Globals.CheckInViewStartupObject = oInitialObject;
    Globals.CheckInViewStartupPhotoFile = oInitialPhotoFile;

    // Unlike the tracked variant, neither a request code nor a listener is passed here.
    SecondaryActivity.display(
        "checkin",
        this );
  }

  public void executeTrackedCheckInAction(
      DataModelObject oInitialObject,
      File            oInitialPhotoFile )
  {
    m_oMainView.toolbarView().closeBigCircleIfOpen();

    Globals.CheckInViewStartupObject = oInitialObject;
    Globals.CheckInViewStartupPhotoFile = oInitialPhotoFile;

    // The result returns as INTENT_REQUEST_CODE_CHECKIN_FROM_SEARCH, where anything but RESULT_OK
    // reopens the check-in search.
    SecondaryActivity.display(
        "checkin",
        this,
        INTENT_REQUEST_CODE_CHECKIN_FROM_SEARCH,
        this );
  }

  public void executeImportPhotoAction()
  {
    m_oMainView.toolbarView().closeBigCircleIfOpen();

    startImportPhotoActivity(
        INTENT_REQUEST_CODE_IMPORT_PHOTO,
        this );
  }

  public void executeTakePhotoAction()
  {
    m_oMainView.toolbarView().closeBigCircleIfOpen();

    startTakePhotoActivity(
        INTENT_REQUEST_CODE_TAKE_PHOTO,
        this );
  }

  public void executeQRCodeScanAction()
  {
    m_oMainView.toolbarView().closeBigCircleIfOpen();

    Intent oIntent = new Intent( this, QRCodeActivity.class );
    startActivityForResult( oIntent, INTENT_REQUEST_CODE_SCAN_QRCODE );
  }

  @Override
  protected void onActivityResult( int    iRequestCode,
                                   int    iResult,
                                   Intent oData )
  {
    // Only the QR scan is handled here, and other codes go to the base class; iResult plays no
    // part, since a non-null scanned object in Globals is enough to open Explore and push that
    // object's page on top.
    if( iRequestCode == INTENT_REQUEST_CODE_SCAN_QRCODE )
    {
      if( Globals.LastObjectScannedByQRCodeActivity != null )
      {
        switchToExploreFragment();
        pushObjectFragment( Globals.LastObjectScannedByQRCodeActivity );
      }
    }
    else
    {
      super.onActivityResult( iRequestCode, iResult, oData );
    }
  }

  @Override
  public void onSlaveActivityTerminated(
      int    iRequestCode,
      int    iResult,
      Intent oData )
  {
    // The chain runs take or import photo, then photo edit, then check-in search, then tracked
    // check-in, each next step opened only on RESULT_OK; both photo sources give
    // LastCapturedPhotoFile to the editor.
    if( iRequestCode == INTENT_REQUEST_CODE_TAKE_PHOTO )
    {
      if( iResult == RESULT_OK )
      {
        Globals.PhotoEditViewStartupPhotoFile = Globals.LastCapturedPhotoFile;

        SecondaryActivity.display(
            "photoedit",
            this,
            INTENT_REQUEST_CODE_EDIT_PHOTO,
            this );
      }
    }
    else if( iRequestCode == INTENT_REQUEST_CODE_IMPORT_PHOTO )
    {
      if( iResult == RESULT_OK )
      {
        Globals.PhotoEditViewStartupPhotoFile = Globals.LastCapturedPhotoFile;

        SecondaryActivity.display(
            "photoedit",
            this,
            INTENT_REQUEST_CODE_EDIT_PHOTO,
            this );
      }
    }
    else if( iRequestCode == INTENT_REQUEST_CODE_EDIT_PHOTO )
    {
      if( iResult == RESULT_OK )
      {
        // Once the edited photo is accepted, the user picks the object to check in at.
        executeCheckInSearchAction();
      }
    }
    else if( iRequestCode == INTENT_REQUEST_CODE_CHECKIN_SEARCH )
    {
      if( iResult == RESULT_OK )
      {
        // The object chosen in the search and the edited photo become the check-in's starting
        // data.
        executeTrackedCheckInAction(
            Globals.LastSelectedObjectInSearchView,
            Globals.LastEditedPhotoFile );
      }
    }
    else if( iRequestCode == INTENT_REQUEST_CODE_CHECKIN_FROM_SEARCH )
    {
      // Any result other than RESULT_OK, e.g. RESULT_CANCELED, returns to the search so another
      // object can be picked.
      if( iResult != RESULT_OK )
      {
        executeCheckInSearchAction();
      }
    }
  }
}
