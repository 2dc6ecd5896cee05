/*
 * A Robolectric test that stores two shares in HistoryList, opens the history from the main
 * window's drawer, and checks its list: newest first, a tap relaunching the share, a long press
 * resharing it. Ticking the notify box and pausing the window must leave a notification and a
 * saved preference. Each row's text is read by building the adapter's view for that position.
 */
package com.prirotra.gloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J7: the share history, opened from the main window's drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainWindowHistoryTest {

	private static String link(String url) {
		// The entry is a VIEW intent in JSON, as the history stores it. The URL is spliced in
		// unescaped, so it must hold no quote or backslash.
		return "{\"data\":\"" + url + "\",\"action\":\"android.intent.action.VIEW\",\"flags\":0,\"userintent\":\"VIEW\",\"type\":\"text/plain\"}";
	}

	private static String row(ListView list, int position, int id) {
		// A null convertView makes the adapter build a new row for the position.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void historyListsNewestFirstRelaunchesResharesAndKeepsItsNotification() {
		MainActivity main = MainWindowTest.launch(null).get();
		// two shares received after the first run's three samples
		HistoryList.add(link("http://192.168.77.99/recipe.html"), "Kitchen tablet", "Recipe", null, "recipe.html", "text/plain");
		// Added last, Holiday is the newest entry and must head the list.
		HistoryList.add(link("http://192.168.77.99/holiday.html"), "Den TV", "Holiday", null, "holiday.html", "text/plain");
		while (shadowOf(main).getNextStartedActivity() != null) {
			// the first run's prompts
		}
		// Drawer row 5 starts HistoryActivity, not a section. The activity is built from the
		// intent the main window started.
		MainWindowTest.drawerRow(main, 5);
		ActivityController<HistoryActivity> c = Robolectric.buildActivity(HistoryActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		ListView list = c.get().findViewById(R.id.history_listView);
		// Three first-run samples plus the two shares make five rows.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Holiday", row(list, 0, R.id.history_subject));
		assertEquals("Den TV", row(list, 0, R.id.history_from));
		assertEquals("Recipe", row(list, 1, R.id.history_subject));

		// Position 1 is Recipe, so the tap must view its URL.
		shadowOf(list).performItemClick(1);
		Intent open = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.parse("http://192.168.77.99/recipe.html"), open.getData());

		// A long press on position 0 (Holiday) must reshare through ReceiveLocalIntent, not view
		// the entry.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Intent reshare = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(ReceiveLocalIntent.class.getName(), reshare.getComponent().getClassName());
		assertEquals(Uri.parse("http://192.168.77.99/holiday.html"), reshare.getData());

		((CheckBox) c.get().findViewById(R.id.historyNotifyCheckBox)).performClick();
		// After the box is ticked, pausing must finish the activity and leave the history's
		// notification posted.
		c.pause();
		assertTrue(c.get().isFinishing());
		NotificationManager nm = (NotificationManager) GlooHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(HistoryActivity.HISTORY_INTENT_ID));
		assertTrue(GlooHost.app().getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE)
				.getBoolean("historyNotification", false));
	}
}
