/*
 * Checks the ranking screen's players, clans and stats tabs, its profile and clan dialogs, clan
 * invitations and the ad banner through Robolectric. setUp gives every test the same ladder:
 * "ranker" is logged in, player01 to player11 are registered, player05 gets two places and ranker
 * gets one. The assertions show these as 20 and 10 points, with everyone else at 0. That makes 12
 * players, so the players tab has a full page of 10 and a last page of 2. Lists fill after clicks
 * and setup, so each check waits with TestHost.waitFor.
 */
package com.renrivo.renrivo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RankActivityTest {
    GameServer server;
    RankActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        Accounts.logIn(server, "ranker");
        for (int i = 1; i <= 11; i++) Accounts.register(server, String.format("player%02d", i));
        server.addPlace(0, 0, "", "player05");
        server.addPlace(0, 0, "", "player05");
        server.addPlace(0, 0, "", "ranker");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void open() {
        activity = Robolectric.buildActivity(RankActivity.class).setup().get();
        // Returns only once the first page holds 10 rows; the tests rely on that fixed page size.
        TestHost.waitFor(() -> activity.listLayout.getChildCount() == 10);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Joins a row's rank, login and points with spaces, for example "2 ranker 10 pts", so one
     * assertEquals checks a whole row.
     */
    String row(int i) {
        View row = activity.listLayout.getChildAt(i);
        return text(row, R.id.number) + " " + text(row, R.id.login) + " " + text(row, R.id.points);
    }

    String header() {
        return activity.loginText.getText() + " / " + activity.rankText.getText() + " / " + activity.pointsText.getText();
    }

    /**
     * Clicks the view and then blocks until the given condition holds, because the tab or page
     * reloads after the click.
     */
    void click(View view, BooleanSupplier until) {
        view.performClick();
        TestHost.waitFor(until);
    }

    @Test
    public void playersTabPagesRoundBothWaysAndSearchesFromThreeLetters() {
        open();
        assertEquals("1 player05 20 pts", row(0));
        assertEquals("2 ranker 10 pts", row(1));
        // The player's own row is tinted #66ff0000, which is red with alpha 0x66.
        assertEquals(Color.parseColor("#66ff0000"), ((ColorDrawable) activity.listLayout.getChildAt(1).getBackground()).getColor());
        assertEquals("3 player01 0 pts", row(2));
        assertEquals("ranker / Rank 2 / 10 pts", header());
        assertEquals(View.VISIBLE, activity.navbarLayout.getVisibility());

        // Going back from page one wraps to the last page. The tied zero-point players fill ranks
        // 3 to 12 as the test expects: player01 at rank 3, up to player10 at rank 11 and player11
        // at rank 12.
        click(activity.prevButton, () -> activity.listLayout.getChildCount() == 2);
        assertEquals("11 player10 0 pts", row(0));
        click(activity.nextButton, () -> activity.listLayout.getChildCount() == 10);
        assertEquals("1 player05 20 pts", row(0));

        // "er1" has three letters and matches player10 and player11, so the result replaces the
        // pages and the navbar hides. The two-letter "r1" below brings back the full first page
        // and the navbar.
        activity.searchField.setText("er1");
        click(activity.searchButton, () -> activity.navbarLayout.getVisibility() == View.GONE);
        assertEquals(2, activity.listLayout.getChildCount());
        assertEquals("11 player10 0 pts", row(0));
        activity.searchField.setText("r1");
        click(activity.searchButton, () -> activity.navbarLayout.getVisibility() == View.VISIBLE);
        assertEquals(10, activity.listLayout.getChildCount());
    }

    @Test
    public void clansTabRanksClansByTheirMembersPointsAndShowsTheOwnClan() {
        // Alpha holds player05 and player01, so its 20 points are player05's 20 plus 0.
        server.createClan("Alpha", "ALP", "player05", "player01");
        open();
        assertEquals("1 [ALP] player05 20 pts", row(0));
        click(activity.clansButton, () -> activity.listLayout.getChildCount() == 1);
        assertEquals("1 [ALP] Alpha 20 pts", row(0));
        assertEquals(View.GONE, activity.loginText.getVisibility());

        // Setting clanId to Beta makes Beta the own clan, which the next clans load tints and
        // shows in the header.
        AppState.clanId = server.createClan("Beta", "BET", "ranker", "player02");
        click(activity.clansButton, () -> activity.listLayout.getChildCount() == 2);
        assertEquals("2 [BET] Beta 10 pts", row(1));
        assertEquals(Color.parseColor("#66ff0000"), ((ColorDrawable) activity.listLayout.getChildAt(1).getBackground()).getColor());
        assertEquals("[BET] Beta / Rank 2 / 10 pts", header());

        activity.listLayout.getChildAt(0).performClick();
        View clan = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Alpha's dialog shows its short name, its name, 2 and 10 pts; 10 equals Alpha's 20 points
        // shared by its 2 members.
        assertEquals("ALP Alpha 2 10 pts", text(clan, R.id.tvClanShort) + " " + text(clan, R.id.tvClanName) + " "
                + text(clan, R.id.tvC) + " " + text(clan, R.id.tvRatio));
    }

    @Test
    public void statsTabShowsTheOwnStatsFromTheServer() throws Exception {
        server.setHitChance(1.0);
        // With hit chance 1.0, the single hack "6" on player03 is expected to earn 80 points. That
        // lifts ranker from 10 to 90 points and to rank 1.
        Accounts.post(AppState.privateKey, "doHacking",
                "hack", "6", "player_id", server.accountId("player03"));
        open();
        // The hack count turning to "1" marks that the stats have arrived.
        click(activity.statsButton, () -> activity.allHacksText.getText().toString().equals("1"));
        assertEquals("ranker / Rank 1 / 90 pts", header());
        assertEquals("80", activity.allPointsText.getText().toString());
        assertEquals("80", activity.points6Text.getText().toString());
        assertEquals("1", activity.hacks6Text.getText().toString());
        assertEquals("0 / 0", activity.questsText.getText().toString());
        assertEquals(View.GONE, activity.listLayout.getVisibility());
        assertEquals(View.GONE, activity.searcherLayout.getVisibility());
        assertEquals(View.GONE, activity.navbarLayout.getVisibility());
    }

    @Test
    public void aPlayersProfileOpensAndItsMessageButtonOpensTheChat() {
        open();
        activity.listLayout.getChildAt(1).performClick();   // own row: no message button
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btnMsg).getVisibility());

        activity.listLayout.getChildAt(0).performClick();
        Dialog profile = ShadowDialog.getLatestDialog();
        assertTrue(profile.isShowing());
        assertEquals("player05", text(profile.getWindow().getDecorView(), R.id.login));
        assertEquals("20 pts", text(profile.getWindow().getDecorView(), R.id.points));
        assertEquals(View.GONE, profile.findViewById(R.id.btnInvite).getVisibility());

        // The message button starts ChatActivity and leaves the chat partner's id, login and
        // avatar in AppState.
        profile.findViewById(R.id.btnMsg).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(server.accountId("player05"), AppState.chatUserId);
        assertEquals("player05", AppState.chatUserLogin);
        assertNotNull(AppState.chatUserAvatar);
    }

    @Test
    public void aClanLeaderInvitesAClanlessPlayerOnce() {
        // ranker and player01 share Beta, and clanRole is 4. Row 2 is player01, who is already in
        // a clan; row 0 is player05, who has no clan.
        AppState.clanId = server.createClan("Beta", "BET", "ranker", "player01");
        AppState.clanRole = 4;
        open();
        activity.listLayout.getChildAt(2).performClick();   // player01 is in a clan already
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btnInvite).getVisibility());

        // The same invite is sent twice: the first click gets invite_success and the second gets
        // is_invited. Each time, the button hides after the click.
        for (String toast : new String[] {"invite_success", "is_invited"}) {
            activity.listLayout.getChildAt(0).performClick();
            View invite = ShadowDialog.getLatestDialog().findViewById(R.id.btnInvite);
            assertEquals(View.VISIBLE, invite.getVisibility());
            click(invite, () -> invite.getVisibility() == View.GONE);
            // Looks up the expected string by resource name; an unknown name gives id 0, and
            // getString then throws.
            int id = activity.getResources().getIdentifier(toast, "string", activity.getPackageName());
            assertEquals(activity.getString(id), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aFailedLoadShowsTheErrorAndReturnsToTheMap() {
        // An API URL under avatars/none makes the load fail, which should bring up the error_fail
        // toast and start GameActivity.
        AppState.apiUrl = server.getUrl() + "avatars/none";
        activity = Robolectric.buildActivity(RankActivity.class).setup().get();
        TestHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(activity.getString(R.string.error_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAdLoadsUnlessAdsAreDisabled() {
        open();
        AdView ad = activity.findViewById(R.id.adView);
        assertTrue(ad.isLoading());
        assertEquals(View.VISIBLE, ad.getVisibility());

        // The second open() builds a new activity with the flag already set, and the banner is
        // expected to be hidden there.
        AppState.adsDisabled = true;
        open();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }
}
