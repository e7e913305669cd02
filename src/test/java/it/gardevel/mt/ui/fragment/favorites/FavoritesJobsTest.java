/*
 * Robolectric tests that drive the favourites flow through the real screens: AppTestRunner opens a
 * place's details, its favourites button adds the place, and the Favorites list reached from the
 * main toolbar is read back row by row. Every test shares the singleton DataModel. dropCaches is
 * called wherever a result must come from the database and not from memory. The helpers button and
 * openFavourites need a started main activity. idle drains the main looper so that queued fragment
 * transactions have taken effect before views are searched.
 */
package it.gardevel.mt.ui.fragment.favorites;

import android.content.Intent;
import android.os.Looper;

import it.gardevel.mt.AppTestRunner;
import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.core.datamodel.object.DataModelDiaryEntry;
import it.gardevel.mt.core.datamodel.object.DataModelObject;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.activity.secondary.SecondaryActivity;
import it.gardevel.mt.ui.fragment.explore.ExploreFragment;
import it.gardevel.mt.ui.fragment.map.MapFragment;
import it.gardevel.mt.ui.fragment.object.ObjectView;
import it.gardevel.mt.ui.view.datamodelobjectlistview.DataModelObjectListView;
import it.up.core.ui.control.EllipsizingLabel;
import it.up.core.ui.control.MultiImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10, favourites: added from a place's details, listed in Memories → Favorites by category,
 * kept in the database, removed with a long press.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FavoritesJobsTest
{
	@Test
	public void keepFavourites()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		ObjectView oPlace = AppTestRunner.openPlace(oMain, "Places to Visit", "Palazzo Te");
		// The click adds the place; closeAlert returns the alert's text and dismisses it, so every
		// add is followed by closeAlert before the next step.
		button(oPlace).performClick();
		assertEquals("Object added to the favorites", AppTestRunner.closeAlert());

		// A restart: the activity ends and the data model's memory is gone, the list comes from the database
		oMain.finish();
		// Without dropping the caches the list could be served from memory, and the test would not
		// show that the favourite was stored.
		DataModel.instance().dropCaches();
		oMain = AppTestRunner.startMainActivity();
		DataModelObjectListView oList = openFavourites(oMain);
		// rows gives category headers and places in screen order, so the header is row 0 and
		// Palazzo Te is row 1.
		assertEquals("[Places to Visit, Palazzo Te]", AppTestRunner.rows(oList).toString());

		// Row 1 is the place, not its header; the long press opens a menu and its "Delete" item is
		// chosen.
		AppTestRunner.longPressRow(oList, 1, "Delete");
		assertEquals("[]", AppTestRunner.rows(oList).toString());
		// Checks the data model as well as the list, so a row that only vanished from the screen
		// would fail here.
		assertTrue(DataModel.instance().favoriteEntries().isEmpty());
	}

	/** ObjectView.java:409, :454: the button is off for a favourite, and a tap all the same only tells so. */
	@Test
	public void favouriteAgainGivesAlert()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		ObjectView oPlace = AppTestRunner.openPlace(oMain, "Places to Visit", "Palazzo Te");
		android.view.View oButton = button(oPlace);
		oButton.performClick();
		AppTestRunner.closeAlert();
		// The button is now disabled, so performClick would not reach the handler; onClick is
		// called directly to reach the already-a-favourite branch.
		assertFalse(oButton.isEnabled());

		oPlace.onClick(oButton);
		assertEquals("This object is already in the favorites", AppTestRunner.closeAlert());
		// Still one entry: the second tap adds no duplicate.
		assertEquals(1, DataModel.instance().favoriteEntries().size());
	}

	/** Groups sorted by their header; Map while a listed place has a position, Add (to Explore) once empty. */
	@Test
	public void groupsWithMapOrAdd()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		button(AppTestRunner.openPlace(oMain, "Places to Visit", "Palazzo Te")).performClick();
		AppTestRunner.closeAlert();
		button(AppTestRunner.openPlace(oMain, "Food", "Trattoria Al Mincio")).performClick();
		AppTestRunner.closeAlert();

		DataModelObjectListView oList = openFavourites(oMain);
		// "Food" sorts before "Places to Visit", so Trattoria Al Mincio is row 1 and Palazzo Te is
		// row 3.
		assertEquals("[Food, Trattoria Al Mincio, Places to Visit, Palazzo Te]", AppTestRunner.rows(oList).toString());
		FavoritesView oView = (FavoritesView) oList.getParent();
		// Add is absent while the list has entries.
		assertNull(AppTestRunner.menuItem(oMain, "Add"));
		oView.onMenuItemClick(AppTestRunner.menuItem(oMain, "Map"));
		idle();
		assertEquals(MapFragment.class, AppTestRunner.topFragment(oMain).getClass());
		AppTestRunner.pressBack(oMain);

		// Deleting the later row first keeps index 1 pointing at Trattoria Al Mincio for the
		// second delete.
		AppTestRunner.longPressRow(oList, 3, "Delete");
		AppTestRunner.longPressRow(oList, 1, "Delete");
		// Once the list is empty, Map is gone and Add takes its place.
		assertNull(AppTestRunner.menuItem(oMain, "Map"));
		oView.onMenuItemClick(AppTestRunner.menuItem(oMain, "Add"));
		idle();
		assertEquals(ExploreFragment.class, AppTestRunner.topFragment(oMain).getClass());
	}

	/** Long press → CheckIn opens the check-in screen for that place. */
	@Test
	public void checkInFromList()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		button(AppTestRunner.openPlace(oMain, "Places to Visit", "Palazzo Te")).performClick();
		AppTestRunner.closeAlert();
		DataModelObjectListView oList = openFavourites(oMain);
		AppTestRunner.longPressRow(oList, 1, "CheckIn");

		// The check-in screen is another activity, which Robolectric does not launch, so it is
		// built by hand from the recorded intent.
		Intent oIntent = shadowOf(oMain).getNextStartedActivity();
		assertEquals(SecondaryActivity.class.getName(), oIntent.getComponent().getClassName());
		SecondaryActivity oCheckIn = Robolectric.buildActivity(SecondaryActivity.class, oIntent).setup().get();
		ArrayList<String> aTexts = new ArrayList<>();
		// The name is looked for among all labels, so its position on the screen does not matter.
		for (EllipsizingLabel oLabel : AppTestRunner.findViews(oCheckIn.getWindow().getDecorView(), EllipsizingLabel.class))
			aTexts.add(oLabel.getText());
		assertTrue(aTexts.toString(), aTexts.contains("Palazzo Te"));
	}

	/**
	 * Entries whose place is not in the database (filled without it: favourite, walking tour, trip
	 * plan, diary) are fetched by type and id after the login, and the favourite is listed then.
	 */
	@Test
	public void missingPlacesFetchedAfterLogin()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		// These objects carry only a type and an id, so the entries point at places that the
		// database does not hold.
		DataModel.instance().addFavoriteEntry(bare("202"));
		DataModel.instance().addWalkingTourEntry(bare("203"));
		DataModel.instance().addTripPlanEntry(bare("204"), new java.util.Date(0));
		DataModelDiaryEntry oDiary = new DataModelDiaryEntry();
		oDiary.dataObjectType = "risorse";
		oDiary.dataObjectId = "205";
		// The chained assignment gives all three fields the same empty string.
		oDiary.title = oDiary.note = oDiary.photoPath = "";
		oDiary.dateTime = new java.util.Date();
		DataModel.instance().addDiaryEntry(oDiary);
		DataModel.instance().dropCaches();
		// After the caches are dropped the favourite cannot be resolved to a place, so no row is
		// shown.
		assertEquals("[]", AppTestRunner.rows(openFavourites(oMain)).toString());

		// The next start logs in again (MT.onCreate), and the cover fetch that follows looks for missing places
		DataModel.instance().startLoginRequest();
		// Only 202 is waited for; the other three are then expected to be present as well, without
		// further waiting.
		AppTestRunner.waitUntil(() -> DataModel.instance().findObject("risorse", "202") != null);
		for (String szId : new String[] { "203", "204", "205" })
			assertNotNull(szId, DataModel.instance().findObject("risorse", szId));
		DataModel.instance().dropCaches();
		// The favourite now resolves to its fetched place and is listed under that place's
		// category.
		assertEquals("[Places to Visit, Ducal Palace]", AppTestRunner.rows(openFavourites(oMain)).toString());
	}

	/** A place known only by type and id. */
	private static DataModelObject bare(String szId)
	{
		DataModelObject ob = new DataModelObject();
		ob.type = "risorse";
		ob.id = szId;
		return ob;
	}

	private static DataModelObjectListView openFavourites(MainActivity oMain)
	{
		// Toolbar button 9, then the view tagged "favorites", then idle so that the pushed screen
		// is attached before it is searched.
		AppTestRunner.tapToolbar(oMain, 9);
		oMain.getWindow().getDecorView().findViewWithTag("favorites").performClick();
		idle();
		List<FavoritesView> l = AppTestRunner.findViews(oMain.getWindow().getDecorView(), FavoritesView.class);
		// When several FavoritesView instances are found, the last one is used, and within it the
		// first list view.
		return AppTestRunner.findViews(l.get(l.size() - 1), DataModelObjectListView.class).get(0);
	}

	/** The place's favourites button (ObjectView's toolbar: walking tour, favourites, trip plan, ...). */
	private static android.view.View button(ObjectView oPlace)
	{
		// Index 1 depends on the order of the buttons in ObjectView's toolbar; if that order
		// changes, this returns a different button.
		return AppTestRunner.findViews(oPlace, MultiImageButton.class).get(1);
	}

	static void idle()
	{
		// Runs every task that is already due on the main looper, without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
