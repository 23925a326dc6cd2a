/*
 * Robolectric tests of the conversation list screen. setUp starts a GameServer, logs amy in and
 * registers bob and cid, keeping each account's key to send messages as them through
 * Accounts.post. Tests build conversations through the API before opening the screen, then check
 * the rows it draws and the chat it opens, the search dialog, the error path when the server is
 * gone, and the redirect to login when there is no session.
 */
package com.renrivo.renrivo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {
    GameServer server;
    /**
     * Keys of the three accounts, passed as the first argument of Accounts.post to act as each of
     * them.
     */
    String amy, bob, cid;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        // amy is the logged-in account, so the screen lists her conversations.
        amy = Accounts.logIn(server, "amy");
        bob = Accounts.register(server, "bob");
        cid = Accounts.register(server, "cid");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    MessagesActivity start() {
        MessagesActivity activity = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        // The screen shows a dialog while it loads; the list is ready once the latest dialog
        // exists and no longer shows.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    void assertOpensChatWith(MessagesActivity activity, String login) {
        // Opening a chat must store the other user's id, login and avatar in AppState and start
        // ChatActivity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.accountId(login), AppState.chatUserId);
        assertEquals(login, AppState.chatUserLogin);
        assertNotNull(AppState.chatUserAvatar);
    }

    @Test
    public void listsConversationsAndOpensAChat() throws Exception {
        // Three conversations for amy: one from dan that she has read with getMsg, one unread from
        // bob, and one she started with cid.
        Accounts.post(Accounts.register(server, "dan"), "sendMsg", "to_id", server.accountId("amy"), "text", "read me");
        Accounts.post(amy, "getMsg", "id", server.accountId("dan"));
        Accounts.post(bob, "sendMsg", "to_id", server.accountId("amy"), "text", "hello amy");
        Accounts.post(amy, "sendMsg", "to_id", server.accountId("cid"), "text", "hi cid");

        MessagesActivity activity = start();

        LinearLayout list = activity.messageList;
        // Rows come out as cid, bob, dan, the reverse of the order the messages were sent in.
        assertEquals(3, list.getChildCount());
        View own = list.getChildAt(0), unread = list.getChildAt(1), read = list.getChildAt(2);
        assertEquals("cid", text(own, R.id.text));
        // A row for a message amy sent starts with the you string and, like a read row, has no
        // background.
        assertEquals(activity.getString(R.string.you) + " hi cid", text(own, R.id.msg));
        assertNull(own.findViewById(R.id.element).getBackground());
        assertEquals("bob", text(unread, R.id.text));
        assertEquals("hello amy", text(unread, R.id.msg));
        // Only the unread row gets a coloured background.
        assertEquals(Color.parseColor("#aaDE5347"), ((ColorDrawable) unread.findViewById(R.id.element).getBackground()).getColor());
        assertEquals("read me", text(read, R.id.msg));
        assertNull(read.findViewById(R.id.element).getBackground());

        unread.findViewById(R.id.element).performClick();
        assertOpensChatWith(activity, "bob");
    }

    @Test
    public void searchFindsUsersByLoginAndOpensAChat() {
        MessagesActivity activity = start();
        activity.findViewById(R.id.newMessage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout results = dialog.findViewById(R.id.llList);

        ((EditText) dialog.findViewById(R.id.login)).setText("CI");
        dialog.findViewById(R.id.search).performClick();
        TestHost.waitFor(() -> results.getChildCount() > 0);

        assertEquals(1, results.getChildCount());
        assertEquals("cid", text(results.getChildAt(0), R.id.text));
        results.getChildAt(0).findViewById(R.id.msg).performClick();
        assertOpensChatWith(activity, "cid");
        // Choosing a result closes the search dialog as well as opening the chat.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void failedLoadShowsTheErrorAndGoesBackToTheMap() {
        // With the server stopped the load fails; the screen shows error_fail and sends the player
        // back to GameActivity.
        server.stop();
        MessagesActivity activity = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getString(R.string.error_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutASessionOpensLogin() {
        // With no key the screen finishes at once and starts LoginActivity instead of loading
        // anything.
        AppState.privateKey = null;
        MessagesActivity activity = Robolectric.buildActivity(MessagesActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
