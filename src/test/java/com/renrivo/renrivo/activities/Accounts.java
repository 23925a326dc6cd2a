package com.renrivo.renrivo.activities;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.renrivo.renrivo.helpers.AesCipher;
import com.renrivo.renrivo.helpers.AppState;
import com.renrivo.renrivo.server.GameServer;

import cz.msebera.android.httpclient.Header;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/** Sends requests to the stand-in as the client does (encrypted form fields), for test setup. */
class Accounts {
    /**
     * Every test account shares this password.
     */
    static final String PASSWORD = "secret1";

    /** Registers login as RegisterActivity does and returns its private key. */
    static String register(GameServer server, String login) throws Exception {
        // register sets both URLs itself, so it works without first fetching the server list.
        AppState.apiUrl = server.getUrl() + "api/run.php";
        AppState.serverAddress = server.getUrl();
        // The key is hash(lowercased login + hash(hash(password)) + salt). "Amy" and "amy"
        // therefore give the same key.
        String key = AppState.hash(login.toLowerCase() + AppState.hash(AppState.hash(PASSWORD)) + AppState.salt);
        post(key, "register", "email", login + "@mail.test", "login", login, "password", PASSWORD);
        return key;
    }

    /** Registers login and holds its session as LoginActivity leaves it. */
    static String login(GameServer server, String login) throws Exception {
        AppState.privateKey = register(server, login);
        return AppState.privateKey;
    }

    /** Registers login and holds its session as login and the map's getMap leave it. */
    static String logIn(GameServer server, String login) throws Exception {
        login(server, login);
        // Also fills the fields the map would set, so screens that read the player's id and login
        // work without the map.
        AppState.currentUserId = server.accountId(login);
        AppState.userLogin = login;
        AppState.userEmail = login + "@mail.test";
        return AppState.privateKey;
    }

    /** Posts type with the key and the other fields; returns the reply, decrypted when it is hex. */
    static String post(String key, String type, Object... fields) throws Exception {
        AesCipher cipher = new AesCipher();
        RequestParams params = new RequestParams();
        // The type, the key and every plain field are encrypted and sent as hex. Files go
        // unencrypted as multipart parts.
        params.put("type", AesCipher.toHex(cipher.encrypt(type)));
        params.put("private_key", AesCipher.toHex(cipher.encrypt(key)));
        // The fields are name/value pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] instanceof File) params.put((String) fields[i], (File) fields[i + 1]);
            else params.put((String) fields[i], AesCipher.toHex(cipher.encrypt("" + fields[i + 1])));
        }
        final String[] reply = new String[1];
        // SyncHttpClient runs the handler on this thread before post returns, so reply[0] is set
        // by the time it is read.
        new SyncHttpClient().post(AppState.apiUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                reply[0] = responseString;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                throw new AssertionError(error);
            }
        });
        // Only replies made wholly of lowercase hex are decrypted. An empty or plain-text reply is
        // returned unchanged.
        return reply[0].matches("[0-9a-f]+") ? new String(cipher.decrypt(reply[0]), "UTF-8") : reply[0];
    }

    /** Uploads a small PNG as the key's avatar, as ProfileActivity does; returns its file name. */
    static String uploadAvatar(String key) throws Exception {
        File png = File.createTempFile("avatar", ".png");
        // An all-black 8 x 8 PNG is enough for the server to store it.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        post(key, "avatar", "uploaded_file", png);
        // Reads the stored avatar file name back from the getRank_new reply with typ 2.
        return new JSONObject(post(key, "getRank_new", "typ", "2")).getJSONObject("response").getString("avatar");
    }
}
