/*
 * Drives the chat screen between two accounts against the loopback server. setUp logs amy in,
 * registers bob, points the shared chat partner at bob and seeds one message each way through the
 * same encrypted form posts the client sends. Each test builds ChatActivity once through
 * pollUntil, moves the main looper's virtual clock so the screen's timed polls fire, then waits in
 * real time for the replies loopj posts back. The tests check row order and placement, sending and
 * its failure, the missing-session redirect, and that polling halts while the screen is stopped.
 */
package com.renrivo.renrivo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    GameServer server;
    String amy, bob;
    ChatActivity chat;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        amy = Accounts.logIn(server, "amy");
        bob = Accounts.register(server, "bob");
        // ChatActivity takes its partner from AppState, so these are set before any test builds
        // the screen; the avatar bitmap is later compared by identity, not by content.
        AppState.chatUserId = server.accountId("bob");
        AppState.chatUserLogin = "bob";
        AppState.chatUserAvatar = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Bob's message is posted before amy's, so row 0 is the partner's and row 1 is amy's own.
        Accounts.post(bob, "sendMsg", "to_id", server.accountId("amy"), "text", "hello amy");
        Accounts.post(amy, "sendMsg", "to_id", AppState.chatUserId, "text", "hi bob");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the chat and lets its polls run until it shows count rows. */
    void pollUntil(int count) {
        // Builds the screen only on the first call, so later calls keep polling the same instance;
        // a test that already built it through a controller has its instance reused here.
        if (chat == null) chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // Advancing the virtual clock by two seconds lets delayed poll tasks run; waitFor then
        // spins in real time because the HTTP replies arrive on loopj's threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The wait needs an exact count, so a duplicated row would overshoot it and end in the
        // timeout error; this is how each message is shown to appear once.
        TestHost.waitFor(() -> chat.messageList.getChildCount() == count);
    }

    String text(int row) {
        return ((TextView) chat.messageList.getChildAt(row).findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void showsEachMessageOnceWithOwnOnesOnTheRight() throws Exception {
        pollUntil(2);
        assertEquals("bob", ((TextView) chat.findViewById(R.id.titleLogin)).getText().toString());
        View theirs = chat.messageList.getChildAt(0), mine = chat.messageList.getChildAt(1);
        assertEquals("hello amy", text(0));
        assertSame(AppState.chatUserAvatar, ((BitmapDrawable) ((ImageView) theirs.findViewById(R.id.avatar)).getDrawable()).getBitmap());
        assertEquals("hi bob", text(1));
        // Masked with RIGHT because the layout's gravity may also carry vertical bits.
        assertEquals(Gravity.RIGHT, ((LinearLayout) mine.findViewById(R.id.element)).getGravity() & Gravity.RIGHT);
        assertEquals(Color.parseColor("#aa4C8BF5"), ((ColorDrawable) mine.findViewById(R.id.text).getBackground()).getColor());
        assertEquals(View.GONE, mine.findViewById(R.id.avatar).getVisibility());

        Accounts.post(bob, "sendMsg", "to_id", server.accountId("amy"), "text", "still there?");
        pollUntil(3);
        assertEquals("still there?", text(2));
    }

    @Test
    public void sendsATextThatThenAppearsAndBackReturnsToMessages() {
        pollUntil(2);
        chat.messageInput.setText("yes");
        chat.sendButton.performClick();
        // The sent text becomes a third row only after the activity's own request has come back to
        // the main looper.
        TestHost.waitFor(() -> chat.messageList.getChildCount() == 3);

        assertEquals("yes", text(2));
        assertEquals("", chat.messageInput.getText().toString());
        assertEquals(View.VISIBLE, chat.sendButton.getVisibility());

        chat.findViewById(R.id.btnBack).performClick();
        assertEquals(MessagesActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sendIgnoresEmptyTextAndKeepsTheTextWhenItFails() {
        pollUntil(2);
        // Empty input: the click must leave the button visible and the spinner hidden, showing
        // nothing was sent.
        chat.sendButton.performClick();
        assertEquals(View.VISIBLE, chat.sendButton.getVisibility());
        assertEquals(View.GONE, chat.progressBar.getVisibility());

        // With the server gone the send fails: the button hides while the request is out, comes
        // back when the failure arrives, and the typed text stays for another try.
        server.stop();
        chat.messageInput.setText("lost");
        chat.sendButton.performClick();
        assertEquals(View.GONE, chat.sendButton.getVisibility());
        TestHost.waitFor(() -> chat.sendButton.getVisibility() == View.VISIBLE);

        assertEquals(chat.getString(R.string.error_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("lost", chat.messageInput.getText().toString());
    }

    @Test
    public void withoutASessionOpensLogin() {
        // Cleared after setUp's login so the screen starts without a key.
        AppState.privateKey = null;
        chat = Robolectric.buildActivity(ChatActivity.class).setup().get();

        assertTrue(chat.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pollingPausesWhileTheScreenIsStoppedAndGoesOnAfter() throws Exception {
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
        chat = controller.get();
        pollUntil(2);
        // Pause then stop, the order Android uses, so the screen's stop handling runs as it would
        // on a device.
        controller.pause().stop();
        Accounts.post(bob, "sendMsg", "to_id", server.accountId("amy"), "text", "still there?");
        // Four virtual seconds is twice the delay pollUntil allows, so a poll loop still running
        // would have fired; the count staying at 2 shows the new message was not fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        LoginActivityTest.idleRealTime(500);
        assertEquals(2, chat.messageList.getChildCount());

        // After restart and resume, pollUntil reuses this same chat and only needs to see the
        // third row arrive.
        controller.restart().resume();
        pollUntil(3);
    }
}
