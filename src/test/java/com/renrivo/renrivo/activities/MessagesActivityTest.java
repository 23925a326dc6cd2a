package com.renrivo.renrivo.activities;

import static org.junit.Assert.assertEquals;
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
import com.renrivo.renrivo.helpers.AesCipher;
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

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {
    static final String PASS = "secret1";
    GameServer server;
    String amy, bob, cid;

    /** Registers an account through the stand-in's HTTP API as RegisterActivity does; returns its key. */
    static String register(GameServer server, String login) throws Exception {
        String key = AppState.hash(login.toLowerCase() + AppState.hash(AppState.hash(PASS)) + AppState.salt);
        post(server, "type", "register", "email", login + "@mail.test", "login", login, "password", PASS, "private_key", key);
        return key;
    }

    /** Posts the given fields encrypted, as the client does; returns the raw reply. */
    static String post(GameServer server, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(AesCipher.toHex(new AesCipher().encrypt(fields[i + 1])));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "api/run.php").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.toString().getBytes("UTF-8"));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** The session as login and GameActivity's getMap leave it. */
    static void logIn(GameServer server, String login, String key) {
        AppState.apiUrl = server.getUrl() + "api/run.php";
        AppState.serverAddress = server.getUrl();
        AppState.privateKey = key;
        AppState.currentUserId = server.accountId(login);
        AppState.userLogin = login;
        AppState.userEmail = login + "@mail.test";
    }

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        amy = register(server, "amy");
        bob = register(server, "bob");
        cid = register(server, "cid");
        logIn(server, "amy", amy);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    MessagesActivity start() {
        MessagesActivity activity = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    void assertOpensChatWith(MessagesActivity activity, String login) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.accountId(login), AppState.chatUserId);
        assertEquals(login, AppState.chatUserLogin);
        assertNotNull(AppState.chatUserAvatar);
    }

    @Test
    public void listsConversationsAndOpensAChat() throws Exception {
        post(server, "type", "sendMsg", "private_key", register(server, "dan"), "to_id", server.accountId("amy"), "text", "read me");
        post(server, "type", "getMsg", "private_key", amy, "id", server.accountId("dan"));
        post(server, "type", "sendMsg", "private_key", bob, "to_id", server.accountId("amy"), "text", "hello amy");
        post(server, "type", "sendMsg", "private_key", amy, "to_id", server.accountId("cid"), "text", "hi cid");

        MessagesActivity activity = start();

        LinearLayout list = activity.messageList;
        assertEquals(3, list.getChildCount());
        View own = list.getChildAt(0), unread = list.getChildAt(1), read = list.getChildAt(2);
        assertEquals("cid", text(own, R.id.text));
        assertEquals(activity.getString(R.string.you) + " hi cid", text(own, R.id.msg));
        assertNull(own.findViewById(R.id.element).getBackground());
        assertEquals("bob", text(unread, R.id.text));
        assertEquals("hello amy", text(unread, R.id.msg));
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
    }

    @Test
    public void failedLoadShowsTheErrorAndGoesBackToTheMap() {
        server.stop();
        MessagesActivity activity = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getString(R.string.error_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutASessionOpensLogin() {
        AppState.privateKey = null;
        MessagesActivity activity = Robolectric.buildActivity(MessagesActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
