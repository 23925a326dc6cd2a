/*
 * Checks through Robolectric that the quest screen lists the quests of a fresh account, that
 * quests move between the pending and done tabs, and that a failed load starts GameActivity. Each
 * test starts its own GameServer through TestHost and logs in as "questor", and tearDown stops the
 * server. The list is filled after setup, so every check first waits with TestHost.waitFor on the
 * visible state.
 */
package com.renrivo.renrivo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrivo.renrivo.R;
import com.renrivo.renrivo.TestHost;
import com.renrivo.renrivo.helpers.AppState;
import com.renrivo.renrivo.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuestActivityTest {
    GameServer server;
    QuestActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        Accounts.logIn(server, "questor");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds and starts a QuestActivity and keeps it in the field for later waits. It returns the
     * list only once it holds expectedRows children, so no assertion sees a half-filled list.
     */
    LinearLayout openQuests(int expectedRows) {
        activity = Robolectric.buildActivity(QuestActivity.class).setup().get();
        TestHost.waitFor(() -> activity.questList.getChildCount() == expectedRows);
        return activity.questList;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads the fill colour of a row's start button; a background that is not a ColorDrawable
     * makes the cast throw.
     */
    static int color(View row) {
        return ((ColorDrawable) row.findViewById(R.id.start).getBackground()).getColor();
    }

    @Test
    public void pendingTabShowsEachQuestTypeAndStartAcceptsAnOpenQuest() {
        LinearLayout list = openQuests(6);
        String[] titles = {"Botnet collector", "Explorer", "Hunter", "Developer", "Banker", "Conqueror"};
        int[] icons = {R.drawable.botnet, R.drawable.place_1, R.drawable.human_2, R.drawable.skill, R.drawable.money, R.drawable.place_2};
        for (int i = 0; i < 6; i++) {
            View row = list.getChildAt(i);
            assertEquals(titles[i], text(row, R.id.title));
            // Compares the resource id that Robolectric recorded when the icon drawable was
            // created.
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
            // Before anything is done, each row reads "0 / target"; for example, the third row,
            // Hunter, reads "0 / 3".
            assertEquals("0 / " + new String[] {"50", "3", "3", "2", "1000", "1"}[i], text(row, R.id.count));
        }
        assertEquals("24:00", text(list.getChildAt(0), R.id.time));

        list.getChildAt(0).findViewById(R.id.start).performClick();
        // Acceptance shows as the start button leaving its label_start text, so the test waits for
        // that change.
        TestHost.waitFor(() -> !text(activity.questList.getChildAt(0), R.id.start).equals(activity.getString(R.string.label_start)));

        View accepted = activity.questList.getChildAt(0);
        // The accepted quest stays in the pending tab, so there are still 6 rows. Its button now
        // shows the time and the #A43D35 colour.
        assertEquals(6, activity.questList.getChildCount());
        assertEquals("24:00", text(accepted, R.id.start));
        assertEquals(Color.parseColor("#A43D35"), color(accepted));
    }

    @Test
    public void doneTabShowsFinishedQuestsWithTheirDateAndPendingTabTheRest() throws Exception {
        Accounts.register(server, "victim");
        server.setHitChance(1.0);
        LinearLayout list = openQuests(6);
        list.getChildAt(3).findViewById(R.id.start).performClick();   // Developer: 2 skill hacks
        // A started quest's button shows a time, so a ":" in its label marks the quest as
        // accepted.
        TestHost.waitFor(() -> text(activity.questList.getChildAt(3), R.id.start).contains(":"));
        for (int i = 0; i < 2; i++) {
            // With setHitChance(1.0), the two hacks "6" against victim are expected to fill
            // Developer's 2 / 2 target.
            Accounts.post(AppState.privateKey, "doHacking",
                    "hack", "6", "player_id", server.accountId("victim"));
        }

        activity.doneTabButton.performClick();
        TestHost.waitFor(() -> activity.questList.getChildCount() == 1);
        View done = activity.questList.getChildAt(0);
        assertEquals("Developer", text(done, R.id.title));
        assertEquals("2 / 2", text(done, R.id.count));
        assertEquals(Color.parseColor("#1DA362"), color(done));
        // A done row's button shows a timestamp in yyyy-MM-dd HH:mm form instead of a countdown.
        assertTrue(text(done, R.id.start).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        activity.pendingTabButton.performClick();
        TestHost.waitFor(() -> activity.questList.getChildCount() == 5);
        // With Developer gone from the pending tab, the rows close up, so Banker moves from index
        // 4 to index 3.
        assertEquals("Banker", text(activity.questList.getChildAt(3), R.id.title));
    }

    @Test
    public void aFailedLoadShowsTheErrorAndReturnsToTheMap() {
        // An API URL under avatars/none makes the quest load fail, which should bring up the
        // error_fail toast and start GameActivity.
        AppState.apiUrl = server.getUrl() + "avatars/none";
        activity = Robolectric.buildActivity(QuestActivity.class).setup().get();
        TestHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(activity.getString(R.string.error_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
