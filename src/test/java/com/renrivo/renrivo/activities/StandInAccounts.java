package com.renrivo.renrivo.activities;

import com.renrivo.renrivo.helpers.AesCipher;
import com.renrivo.renrivo.helpers.AppState;
import com.renrivo.renrivo.server.GameServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Accounts on the server stand-in, registered through its API as RegisterActivity sends them. */
final class StandInAccounts {
    static final String PASSWORD = "secret1";

    static String key(String login) {
        return AppState.hash(login.toLowerCase() + AppState.hash(AppState.hash(PASSWORD)) + AppState.salt);
    }

    static void register(GameServer server, String... logins) throws Exception {
        for (String login : logins) {
            post(server.getUrl() + "api/run.php", "type", "register", "login", login, "password", PASSWORD,
                    "email", login + "@example.org", "private_key", key(login));
        }
    }

    /** Registers the account and leaves AppState as a login with it does (before the map's refresh). */
    static void logIn(GameServer server, String login) throws Exception {
        register(server, login);
        AppState.apiUrl = server.getUrl() + "api/run.php";
        AppState.serverAddress = server.getUrl();
        AppState.privateKey = key(login);
        AppState.currentUserId = server.accountId(login);
        AppState.userLogin = login;
        AppState.clanId = "";
        AppState.clanRole = 0;
    }

    static void post(String url, String... keysAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(AesCipher.toHex(new AesCipher().encrypt(keysAndValues[i + 1])));
        }
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        http.getInputStream().close();
    }
}
