/*
 * Robolectric tests of the profile screen, opened in setUp with amy logged in: it shows her login
 * and email, changes the password, sets an avatar from a picked image and logs out. loginReply
 * sends the login action with a key and decodes one field of the reply, which lets the tests check
 * on the server side that a new key logs in and which avatar file is stored.
 */
package com.renrivo.renrivo.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import com.renrivo.renrivo.R;
import com.renrivo.renrivo.TestHost;
import com.renrivo.renrivo.helpers.AesCipher;
import com.renrivo.renrivo.helpers.AppState;
import com.renrivo.renrivo.helpers.PreferenceStore;
import com.renrivo.renrivo.server.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    GameServer server;
    String key;
    ProfileActivity profile;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        key = Accounts.logIn(server, "amy");
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A field of the stand-in's login reply to the key, decoded as LoginActivity decodes it. */
    String loginReply(String key, String field) throws Exception {
        JSONObject reply = new JSONObject(Accounts.post(key, "login"));
        // The field is AES-encrypted text: it is decrypted to bytes, read as UTF-8 and then
        // URL-decoded.
        return URLDecoder.decode(new String(new AesCipher().decrypt(reply.getString(field)), "UTF-8"), "UTF-8");
    }

    /** Fills and accepts the change password dialog; returns the dialog. */
    Dialog changePassword(String old, String pass1, String pass2) {
        profile.findViewById(R.id.setPassword).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.old)).setText(old);
        ((EditText) dialog.findViewById(R.id.pass1)).setText(pass1);
        ((EditText) dialog.findViewById(R.id.pass2)).setText(pass2);
        dialog.findViewById(R.id.accept).performClick();
        return dialog;
    }

    @Test
    public void showsLoginAndEmailAndBackGoesToTheMap() {
        // The login and the email must appear as consecutive lines of the screen's text.
        assertTrue(TestHost.texts(profile).contains("amy\namy@mail.test\n"));
        profile.findViewById(R.id.btnBack).performClick();
        assertEquals(GameActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changedPasswordBecomesTheKeyAndTheRememberedKey() throws Exception {
        // The key is remembered first so the test can see the remembered key replaced.
        PreferenceStore.setPrivateKeyLogon(profile, key);
        Dialog dialog = changePassword(Accounts.PASSWORD, "newpass1", "newpass1");
        // The change is asynchronous; the key changing in AppState shows it has finished.
        TestHost.waitFor(() -> !AppState.privateKey.equals(key));

        // The new key is the hash of the login, the twice-hashed new password and the salt, and
        // the server must accept it for login.
        String expected = AppState.hash("amy" + AppState.hash(AppState.hash("newpass1")) + AppState.salt);
        assertEquals(expected, AppState.privateKey);
        assertEquals(expected, PreferenceStore.getPrivateKeyLogon(profile));
        assertEquals("login_success", loginReply(expected, "response"));
        assertEquals(profile.getString(R.string.new_password_success), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void refusesBadPasswordsAndRemembersNoKeyThatWasNotStored() throws Exception {
        // Too short and mismatched passwords are refused at once; only the wrong old password
        // needs the server, so the test waits for the third toast.
        changePassword(Accounts.PASSWORD, "short", "short");
        assertEquals(profile.getString(R.string.bad_password), ShadowToast.getTextOfLatestToast());
        changePassword(Accounts.PASSWORD, "newpass1", "newpass2");
        assertEquals(profile.getString(R.string.bad_passwords), ShadowToast.getTextOfLatestToast());
        changePassword("wrong-old", "newpass1", "newpass1");
        TestHost.waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(profile.getString(R.string.bad_old_password), ShadowToast.getTextOfLatestToast());
        // A refused change keeps the old key.
        assertEquals(key, AppState.privateKey);

        // Nothing was remembered in this test, so a successful change must leave the remembered
        // key empty.
        Dialog dialog = changePassword(Accounts.PASSWORD, "newpass1", "newpass1");
        TestHost.waitFor(() -> !dialog.isShowing());
        assertEquals("", PreferenceStore.getPrivateKeyLogon(profile));
    }

    @Test
    public void setsTheAvatarFromThePickedImage() throws Exception {
        File png = new File(profile.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 32 by 32 PNG in the cache directory serves as the picked image.
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        profile.findViewById(R.id.setAvatar).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        RoboCursor row = new RoboCursor();   // what the picker's provider answers the code's probe
        row.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        row.setResults(new Object[][]{{png.getPath()}});
        shadowOf(profile.getContentResolver()).setCursor(row);
        // Returning RESULT_OK with the file's URI runs the screen's result handling, which shows a
        // dialog until the upload ends.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        TestHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // The avatar is scaled from 32 to 128 pixels wide, and the view shows that same bitmap.
        assertEquals(128, AppState.playerAvatar.getWidth());
        assertSame(AppState.playerAvatar, ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.avatar)).getDrawable()).getBitmap());
        // The avatar file named in the login reply must match the picked PNG byte for byte, so the
        // upload sends the original file.
        String name = loginReply(key, "avatar");
        try (InputStream in = new URL(server.getUrl() + "avatars/" + name).openStream()) {
            assertArrayEquals(Files.readAllBytes(png.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void logOutClearsTheKeysAndEveryReturnOpensLogin() {
        PreferenceStore.setPrivateKeyLogon(profile, key);
        // Logout clears the key in memory and the remembered one, then starts LoginActivity.
        profile.findViewById(R.id.logout).performClick();

        assertNull(AppState.privateKey);
        assertEquals("", PreferenceStore.getPrivateKeyLogon(profile));
        assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        // With no session left, a new profile screen also goes straight to login.
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
