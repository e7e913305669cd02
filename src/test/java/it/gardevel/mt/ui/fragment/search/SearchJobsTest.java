package it.gardevel.mt.ui.fragment.search;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import it.gardevel.mt.AppTestRunner;
import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.ui.activity.login.LoginActivity;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.activity.main.toolbar.ToolbarStaticButton;
import it.gardevel.mt.ui.fragment.explore.ExploreView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchJobsTest
{
	@Test
	public void explore() throws Exception
	{
		MainActivity oMain = startMain();
		View oDecor = oMain.getWindow().getDecorView();
		ArrayList<View> l = new ArrayList<>();
		find(oDecor, ToolbarStaticButton.class, l);
		System.out.println("toolbar buttons " + l.size());
		for (View v : l) { java.lang.reflect.Field f = ToolbarStaticButton.class.getDeclaredField("m_szText"); f.setAccessible(true); System.out.println(f.get(v)); }
		for (View v : l) { java.lang.reflect.Field f = ToolbarStaticButton.class.getDeclaredField("m_szText"); f.setAccessible(true); if ("Explore".equals(f.get(v))) v.performClick(); }
		AppTestRunner.waitUntil(() -> true);
		ArrayList<View> ev = new ArrayList<>();
		find(oDecor, ExploreView.class, ev);
		System.out.println("explore " + ev.size());
		ListView lv = find1(ev.get(0), ListView.class);
		System.out.println("items " + lv.getChildCount() + " " + lv.getCount());
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		AppTestRunner.waitUntil(() -> true);
		ArrayList<View> sv = new ArrayList<>();
		find(oDecor, SearchView.class, sv);
		System.out.println("search " + sv.size());
		ListView slv = find1(sv.get(0), ListView.class);
		AppTestRunner.waitUntil(() -> slv.getCount() > 0);
		System.out.println("results " + slv.getCount());
		for (int i = 0; i < slv.getChildCount(); i++) dump(slv.getChildAt(i), "");
	}

	static void dump(View v, String ind)
	{
		System.out.println(ind + v.getClass().getSimpleName() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}

	static <T extends View> T find1(View v, Class<T> c)
	{
		ArrayList<View> l = new ArrayList<>();
		find(v, c, l);
		return c.cast(l.get(0));
	}

	static void find(View v, Class<?> c, ArrayList<View> out)
	{
		if (c.isInstance(v)) out.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), c, out);
	}

	static MainActivity startMain()
	{
		LoginActivity oLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ArrayList<View> oFound = new ArrayList<View>();
		oLogin.getWindow().getDecorView().findViewsWithText(oFound, "Start your trip", View.FIND_VIEWS_WITH_TEXT);
		oFound.get(0).performClick();
		MainActivity oMain = Robolectric.buildActivity(MainActivity.class, shadowOf(oLogin).getNextStartedActivity()).setup().get();
		AppTestRunner.waitUntil(() -> DataModel.instance().coverObject() != null);
		return oMain;
	}
}
