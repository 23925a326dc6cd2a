/*
 * Shows the game's ranking screen with three tabs: a paged player list, a paged clan list and the
 * current player's own statistics. Each tab button sets rankMode, resets currentPage to 1 and
 * calls loadRanking, which posts an encrypted, hex-encoded request through the shared httpClient,
 * decrypts the JSON reply and then either fills listLayout with rows from addPlayerRow or
 * addClanRow or fills the stats text views. The prev and next buttons get new listeners on every
 * player or clan reply, because those listeners need that reply's page count. Tapping a player row
 * opens a profile dialog that can lead to sendClanInvite or openChat, while a failed ranking
 * request and the back key both go through backButton to GameActivity.
 */
package com.renrivo.renrivo.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.renrivo.renrivo.R;
import com.renrivo.renrivo.helpers.AesCipher;
import com.renrivo.renrivo.helpers.AppState;
import com.renrivo.renrivo.helpers.MapIconLoader;

import java.net.URLDecoder;

import org.json.JSONObject;

public class RankActivity extends AppCompatActivity {


    /**
     * One cipher instance is used to encrypt every request parameter and decrypt every response,
     * both in loadRanking and in sendClanInvite.
     */
    AesCipher cryptoHelper = new AesCipher();
    /**
     * Client for ranking requests only; its timeouts are set in onCreate, while sendClanInvite
     * builds its own client on each call.
     */
    AsyncHttpClient httpClient = new AsyncHttpClient();

    /**
     * listLayout holds the player or clan rows, statsLayout the statistics tab, navbarLayout the
     * prev and next buttons, and searcherLayout the search field and button; loadRanking switches
     * their visibility by tab.
     */
    LinearLayout listLayout, statsLayout, navbarLayout, searcherLayout;
    ScrollView scrollView;
    /**
     * The first six are the header views shared by all tabs, filled from the user_ or clan_ fields
     * of each reply; the rest are the statistics tab's values.
     */
    TextView
            botnetsText, moneyText, firewallText, loginText, rankText, pointsText,
            playTimeText, dronUsagesText, allPointsText,
            points0Text, points1Text, points2Text, points3Text, points4Text, points5Text, points6Text,
            allHacksText, hacks1Text,hacks2Text,hacks3Text,hacks4Text,hacks5Text,hacks6Text,questsText,refferersText;

    /**
     * Created in onCreate with AppState.volume and released in onDestroy, so they may only be
     * played between those two calls.
     */
    MediaPlayer abortSound, successSound, clickSound;
    Button statsButton,prevButton,nextButton,searchButton;
    EditText searchField;
    /**
     * currentPage is 1-based and is sent as the page parameter; rankMode is 0 for players, 1 for
     * clans and 2 for statistics and picks the tab that the search button reloads; systemUiFlags
     * keeps the immersive flags so they can be applied again.
     */
    int currentPage=1,rankMode=0,systemUiFlags;
    ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rank);
        // The screen stays on and the status bar stays hidden while this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Below Jelly Bean neither branch runs, so systemUiFlags stays 0 and setting it later
        // changes nothing; KitKat and later also get the sticky immersive flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) systemUiFlags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) systemUiFlags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(systemUiFlags);
        // Re-apply the immersive flags whenever the system bars come back
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Only a change that drops the fullscreen flag triggers a reset, so applying the
                // flags again here does not loop.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(systemUiFlags);
                }
            }
        });

        // All three players share the global volume, so a change to AppState.volume takes effect
        // only when this activity is created again.
        abortSound = MediaPlayer.create(this, R.raw.abort);
        successSound = MediaPlayer.create(this, R.raw.success);
        clickSound = MediaPlayer.create(this, R.raw.klick);
        abortSound.setVolume(AppState.volume, AppState.volume);
        successSound.setVolume(AppState.volume, AppState.volume);
        clickSound.setVolume(AppState.volume, AppState.volume);

        // The same AppState.httpTimeout applies to the connect, response and overall timeouts of
        // ranking requests.
        httpClient.setTimeout(AppState.httpTimeout);
        httpClient.setConnectTimeout(AppState.httpTimeout);
        httpClient.setResponseTimeout(AppState.httpTimeout);



        listLayout = (LinearLayout) findViewById(R.id.llList);
        statsLayout = (LinearLayout) findViewById(R.id.llStats);
        navbarLayout = (LinearLayout) findViewById(R.id.navbar);
        searcherLayout = (LinearLayout) findViewById(R.id.searcher);
        scrollView = (ScrollView) findViewById(R.id.svScroll);


        // The stat ids are not in display order: tvStat17 gets the referrer count, tvStat18 the
        // quests, and tvStat19 the sixth hack count, which loadRanking fills from the stats reply.
        playTimeText = (TextView) findViewById(R.id.tvStat1);
        dronUsagesText = (TextView) findViewById(R.id.tvStat2);
        allPointsText = (TextView) findViewById(R.id.tvStat3);
        points0Text = (TextView) findViewById(R.id.tvStat4);
        points1Text = (TextView) findViewById(R.id.tvStat5);
        points2Text = (TextView) findViewById(R.id.tvStat6);
        points3Text = (TextView) findViewById(R.id.tvStat7);
        points4Text = (TextView) findViewById(R.id.tvStat8);
        points5Text = (TextView) findViewById(R.id.tvStat9);
        points6Text = (TextView) findViewById(R.id.tvStat10);
        allHacksText = (TextView) findViewById(R.id.tvStat11);
        hacks1Text = (TextView) findViewById(R.id.tvStat12);
        hacks2Text = (TextView) findViewById(R.id.tvStat13);
        hacks3Text = (TextView) findViewById(R.id.tvStat14);
        hacks4Text = (TextView) findViewById(R.id.tvStat15);
        hacks5Text = (TextView) findViewById(R.id.tvStat16);
        refferersText = (TextView) findViewById(R.id.tvStat17);
        questsText = (TextView) findViewById(R.id.tvStat18);
        hacks6Text = (TextView) findViewById(R.id.tvStat19);


        // Header views; loginText here is also what addPlayerRow compares against to highlight the
        // player's own row.
        botnetsText = (TextView) findViewById(R.id.tvBotnets);
        moneyText = (TextView) findViewById(R.id.tvMoney);
        firewallText = (TextView) findViewById(R.id.tvFirewall);
        loginText = (TextView) findViewById(R.id.tvLogin);
        rankText = (TextView) findViewById(R.id.tvRank);
        pointsText = (TextView) findViewById(R.id.tvPoints);

        // playersButton and clansButton are fields declared below the methods; they must be
        // assigned here before loadRanking recolours them.
        playersButton = (Button) findViewById(R.id.btnPlayers);
        clansButton = (Button) findViewById(R.id.btnClans);
        statsButton = (Button) findViewById(R.id.btnStats);
        prevButton = (Button) findViewById(R.id.prev);
        nextButton = (Button) findViewById(R.id.next);
        searchButton = (Button) findViewById(R.id.search);
        searchField = (EditText) findViewById(R.id.text);

        searchField.setTypeface(AppState.typeface);
        searchButton.setTypeface(AppState.typeface);
        playersButton.setTypeface(AppState.typeface);
        clansButton.setTypeface(AppState.typeface);
        statsButton.setTypeface(AppState.typeface);

        // A non-null private key is taken as a logged-in session: the header is filled from
        // AppState and the first player page is requested right away.
        if (AppState.privateKey != null) {
            botnetsText.setText(AppState.botnets + " / " + AppState.botnetCapacity);
            moneyText.setText("" + AppState.money);
            firewallText.setText(AppState.firewall + "%");
            loadRanking(0);
        } else {
            // Without a key the login screen is started but this activity is not finished, and the
            // listeners below are still set; onResume makes the same check when the user comes
            // back.
            Intent intent = new Intent(RankActivity.this, LoginActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
        }

        backButton = (ImageView) findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickSound.start();
                // The activity finishes before GameActivity is started, so back from the game does
                // not return to the ranking.
                finish();
                Intent intent = new Intent(RankActivity.this, GameActivity.class);
                // CLEAR_TOP closes the screens above an existing game activity and starts it afresh
                // instead of stacking a new one on top of it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
            }
        });

        playersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();
                // Changing tab always goes back to page 1 and clears the search, so a filter from
                // one tab is never sent with another.
                rankMode = 0;
                currentPage = 1;
                searchField.setText("");
                loadRanking(0);
            }
        });
        clansButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();
                rankMode = 1;
                currentPage = 1;
                searchField.setText("");
                loadRanking(1);
            }
        });
        statsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();
                rankMode = 2;
                currentPage = 1;
                searchField.setText("");
                // The stats request runs in the background, while the player or clan rows are
                // removed from listLayout at once.
                loadRanking(2);
                listLayout.removeAllViews();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden while the search field still has focus, since
                // hideKeyboard needs a focused view to find the window token.
                hideKeyboard();
                searchField.clearFocus();
                clickSound.start();
                currentPage = 1;
                // Search reloads the current tab from page 1; loadRanking sends the filter only
                // when the field holds three or more characters.
                loadRanking(rankMode);
            }
        });
        // An ad is requested only when ads are on; otherwise the banner is removed from the layout
        // so it takes no space.
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        if (!AppState.adsDisabled) {
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the server to invite the player with this id into the user's clan; inviteButton is the
     * dialog button that is hidden once the invite is sent or the player is already invited.
     */
    public void sendClanInvite(final String id,final Button inviteButton) {

        // Every request parameter is encrypted and hex-encoded
        RequestParams params = new RequestParams();
        // If encryption throws, the error is printed and the request is still posted with only the
        // parameters put before the failure.
        try {
            params.put("type", AesCipher.toHex(cryptoHelper.encrypt("sendInviteToClan")));
            params.put("private_key", AesCipher.toHex(cryptoHelper.encrypt(AppState.privateKey)));
            params.put("id_player", AesCipher.toHex(cryptoHelper.encrypt(id)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A new client with the same timeouts is built for each invite instead of using
        // httpClient.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(AppState.httpTimeout);
        client.setConnectTimeout(AppState.httpTimeout);
        client.setResponseTimeout(AppState.httpTimeout);
        client.post(AppState.apiUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    // The reply is decrypted, read as UTF-8 and then URL-decoded, so the server's
                    // status word is compared as plain text.
                    String decryptedContent = new String(cryptoHelper.decrypt(responseString), "UTF-8");
                    decryptedContent = URLDecoder.decode(decryptedContent, "UTF-8");
                    // Only the exact texts "success" and "invited" count; any other reply plays
                    // the abort sound and shows the generic error, and the button stays visible so
                    // the user can try again.
                    if(decryptedContent.equals("success")){
                        inviteButton.setVisibility(View.GONE);
                        successSound.start();
                        Toast.makeText(RankActivity.this, getString(R.string.invite_success), Toast.LENGTH_SHORT).show();
                    }
                    else if(decryptedContent.equals("invited")){
                        inviteButton.setVisibility(View.GONE);
                        abortSound.start();
                        Toast.makeText(RankActivity.this, getString(R.string.is_invited), Toast.LENGTH_SHORT).show();
                    }
                    else{
                        abortSound.start();
                        Toast.makeText(RankActivity.this, getString(R.string.error_fail), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A network failure shows the error toast only; no sound is played and the invite
                // button stays visible.
                Toast.makeText(RankActivity.this, getString(R.string.error_fail), Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Builds one player row from a user object of the ranking reply, adds it to the end of
     * listLayout and returns it; rows show up in the order of the calls, which loadRanking makes
     * from user0 upward.
     */
    public View addPlayerRow(final String id, final String login, final String rank_points, final String avatarUrl, final JSONObject user) {
        // Inflated with no parent, so the row's layout parameters come from listLayout when
        // addView runs at the end.
        final View elementView = ((LayoutInflater) getApplicationContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.rank_list_element, null);
        LinearLayout element = (LinearLayout) elementView.findViewById(R.id.element);
        // These locals hide the header fields of the same names; the header login is reached below
        // as RankActivity.this.loginText.
        TextView loginText = (TextView) elementView.findViewById(R.id.login);
        TextView pointsText = (TextView) elementView.findViewById(R.id.points);
        TextView numberText = (TextView) elementView.findViewById(R.id.number);
        try {
            // getString throws if a key is absent, so a user object without any of these three
            // keys skips setText, and the row keeps the layout's default login text.
            String id_clan = user.getString("id_clan");
            String clan_name = user.getString("clan_name");
            String clan_short_name = user.getString("clan_short_name");

            // An empty short name means the player has no clan; otherwise the tag goes in front,
            // for example "[ABC] neo".
            if (clan_short_name.equals("")) loginText.setText(login);
            else loginText.setText("[" + clan_short_name + "] " + login);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // rank_points comes from the loop in loadRanking, so the row shows the points text as
        // sent, followed by the localised points label.
        pointsText.setText(rank_points + " " + getString(R.string.pkts));

        try {
            // The place number is the server's rank field and is not worked out from the row's
            // position.
            numberText.setText(user.getString("rank"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        final ImageView avatarView = (ImageView) elementView.findViewById(R.id.avatar);
        // The row's image view is handed to MapIconLoader; the profile dialog and the message
        // button later copy whatever bitmap this view holds when they are tapped.
        new MapIconLoader(avatarUrl).loadAvatarInto(avatarView);

        // Highlight the row of the current player
        if (login.equals(RankActivity.this.loginText.getText().toString())) {
            // The same tint marks the user's own clan in addClanRow.
            element.setBackgroundColor(Color.parseColor("#66ff0000"));
        }

        element.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();
                try {
                    // Every profile field is read again from the row's JSON at tap time; one
                    // missing key throws, the catch below prints it and no dialog is shown.
                    final String playerLogin = user.getString("login"),
                            playerId = user.getString("id"),
                            id_clan = user.getString("id_clan"),
                            clan_name = user.getString("clan_name"),
                            clan_short_name = user.getString("clan_short_name"),
                            rank_points = user.getString("rank_points"),
                            avatar = user.getString("avatar"),
                            play_time = user.getString("play_time"),
                            dron_usages = user.getString("dron_usages"),
                            all_points = user.getString("all_points"),
                            points_0 = user.getString("points_0"),
                            points_1 = user.getString("points_1"),
                            points_2 = user.getString("points_2"),
                            points_3 = user.getString("points_3"),
                            points_4 = user.getString("points_4"),
                            points_5 = user.getString("points_5"),
                            points_6 = user.getString("points_6"),
                            all_hacks = user.getString("all_hacks"),
                            hacks_1 = user.getString("hacks_1"),
                            hacks_2 = user.getString("hacks_2"),
                            hacks_3 = user.getString("hacks_3"),
                            hacks_4 = user.getString("hacks_4"),
                            hacks_5 = user.getString("hacks_5"),
                            hacks_6= user.getString("hacks_6"),
                            quests_done = user.getString("quests_done"),
                            quests_cancelled = user.getString("quests_cancelled");
                    // A new dialog is built on every tap and is not kept, so each tap shows a
                    // fresh copy.
                    Dialog profile = new Dialog(RankActivity.this);
                    profile.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    profile.setContentView(R.layout.dialog_profile);

                    // The avatar must already be a bitmap drawable; if the image has not loaded,
                    // the cast or the call throws and the tap ends in the catch below.
                    Bitmap av = ((BitmapDrawable) avatarView.getDrawable()).getBitmap();
                    ((ImageView) profile.findViewById(R.id.avatar)).setImageBitmap(av);

                    // Both buttons are final so that the click listeners below can use them.
                    final Button btnMsg = (Button) profile.findViewById(R.id.btnMsg), btnInvite = (Button) profile.findViewById(R.id.btnInvite);
                    btnMsg.setTypeface(AppState.typeface);
                    btnInvite.setTypeface(AppState.typeface);

                    TextView tvName = (TextView) profile.findViewById(R.id.login), tvPoints = (TextView) profile.findViewById(R.id.points),
                            tvStat1 = (TextView) profile.findViewById(R.id.tvStat1),
                            tvStat17 = (TextView) profile.findViewById(R.id.tvStat17),
                            tvStat3 = (TextView) profile.findViewById(R.id.tvStat3),
                            tvStat4 = (TextView) profile.findViewById(R.id.tvStat4),
                            tvStat5 = (TextView) profile.findViewById(R.id.tvStat5),
                            tvStat6 = (TextView) profile.findViewById(R.id.tvStat6),
                            tvStat7 = (TextView) profile.findViewById(R.id.tvStat7),
                            tvStat8 = (TextView) profile.findViewById(R.id.tvStat8),
                            tvStat9 = (TextView) profile.findViewById(R.id.tvStat9),
                            tvStat10 = (TextView) profile.findViewById(R.id.tvStat10),
                            tvStat11 = (TextView) profile.findViewById(R.id.tvStat11),
                            tvStat12 = (TextView) profile.findViewById(R.id.tvStat12),
                            tvStat13 = (TextView) profile.findViewById(R.id.tvStat13),
                            tvStat14 = (TextView) profile.findViewById(R.id.tvStat14),
                            tvStat15 = (TextView) profile.findViewById(R.id.tvStat15),
                            tvStat16 = (TextView) profile.findViewById(R.id.tvStat16),
                            tvStat19 = (TextView) profile.findViewById(R.id.tvStat19),
                            tvClanName = (TextView) profile.findViewById(R.id.tvClanName);
                    // With no clan the clan line is removed; otherwise it shows the localised clan
                    // label and the full clan name.
                    if (clan_short_name.equals("")) {
                        tvName.setText(playerLogin);
                        tvClanName.setVisibility(View.GONE);
                    } else {
                        tvName.setText("[" + clan_short_name + "] " + playerLogin);
                        tvClanName.setText(getString(R.string.clan) + " " + clan_name);
                        tvClanName.setVisibility(View.VISIBLE);
                    }
                    tvPoints.setText(rank_points + " " + getString(R.string.pkts));

                    tvStat1.setText(play_time);
                    tvStat3.setText(all_points);
                    tvStat4.setText(points_0);
                    tvStat5.setText(points_1);
                    tvStat6.setText(points_2);
                    tvStat7.setText(points_3);
                    tvStat8.setText(points_4);
                    tvStat9.setText(points_5);
                    tvStat10.setText(points_6);
                    tvStat11.setText(all_hacks);
                    tvStat12.setText(hacks_1);
                    tvStat13.setText(hacks_2);
                    tvStat14.setText(hacks_3);
                    tvStat15.setText(hacks_4);
                    tvStat16.setText(hacks_5);
                    tvStat19.setText(hacks_6);
                    // Quests are shown as done over cancelled, for example "12 / 3".
                    tvStat17.setText(quests_done + " / " + quests_cancelled);
                    // The dialog is shown before the buttons' visibility and listeners are set;
                    // this all runs on the UI thread in one click, so it is in place before the
                    // user can tap.
                    profile.show();




                    // Invites are offered only to clanless players from a member with enough clan rights
                    if (!id_clan.equals(AppState.clanId) && AppState.clanRole >= 4 && clan_short_name.equals("")) {
                        btnInvite.setVisibility(View.VISIBLE);
                    } else {
                        btnInvite.setVisibility(View.GONE);
                    }

                    // The message button is hidden on the user's own profile, going by
                    // AppState.currentUserId.
                    if (playerId.equals(AppState.currentUserId)) btnMsg.setVisibility(View.GONE);
                    else btnMsg.setVisibility(View.VISIBLE);

                    btnMsg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickSound.start();
                            // The bitmap is taken again at the time of this click, so openChat
                            // gets the image the row holds then.
                            Bitmap av = ((BitmapDrawable) avatarView.getDrawable()).getBitmap();
                            openChat(playerId, playerLogin, av);
                        }
                    });
                    btnInvite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickSound.start();
                            // The dialog's button is passed along so that sendClanInvite can hide
                            // it once the server confirms.
                            sendClanInvite(playerId,btnInvite);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // The row is appended to listLayout and also returned to the caller.
        listLayout.addView(elementView);
        return elementView;
    }

    /**
     * Builds one clan row and appends it to listLayout; the list values come in as parameters,
     * while the clan object is kept for the detail dialog.
     */
    public View addClanRow(final JSONObject clan,String id, String name, String short_name, String rank_points, String rank) {
        final View elementView = ((LayoutInflater) getApplicationContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.rank_clan_list_element, null);
        LinearLayout element = (LinearLayout) elementView.findViewById(R.id.element);
        TextView loginText = (TextView) elementView.findViewById(R.id.login);
        TextView pointsText = (TextView) elementView.findViewById(R.id.points);
        TextView numberText = (TextView) elementView.findViewById(R.id.number);


        // Clan rows always show the bracketed tag, even if short_name is empty.
        loginText.setText("[" + short_name + "] " + name);
        pointsText.setText(rank_points + " " + getString(R.string.pkts));
        numberText.setText(rank);

        // The row of the user's own clan is tinted, matched by id against AppState.clanId.
        if (id.equals(AppState.clanId)) {
            element.setBackgroundColor(Color.parseColor("#66ff0000"));
        }
        element.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Dialog profile = new Dialog(RankActivity.this);
                    profile.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    profile.setContentView(R.layout.dialog_profile_clan_rank);


                    // These locals hide the method's parameters, and the dialog reads the clan
                    // object again at tap time, so a missing key such as cntmem or text_out throws
                    // and stops the dialog.
                    String name = clan.getString("name"),
                            short_name = clan.getString("short_name"),
                            rank_points = clan.getString("rank_points"),
                            cntmem = clan.getString("cntmem"),
                            ratio = clan.getString("ratio"),
                            text_out = clan.getString("text_out");

                    TextView tvShort = (TextView) profile.findViewById(R.id.tvClanShort),
                            tvName = (TextView) profile.findViewById(R.id.tvClanName),
                            tvPoints = (TextView) profile.findViewById(R.id.tvPoints),
                            tvMembers = (TextView) profile.findViewById(R.id.tvC),
                            tvDesc = (TextView) profile.findViewById(R.id.tvDesc),
                            tvRatio = (TextView) profile.findViewById(R.id.tvRatio);

                    tvShort.setText(short_name);
                    tvName.setText(name);
                    tvPoints.setText(rank_points + " " + getString(R.string.pkts));
                    tvMembers.setText(cntmem);
                    // The ratio is shown with the points label as well.
                    tvRatio.setText(ratio + " " + getString(R.string.pkts));
                    // An empty description leaves the layout's default text in tvDesc.
                    if (text_out.length() > 0) tvDesc.setText(text_out);
                    profile.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        listLayout.addView(elementView);
        return elementView;
    }

    /**
     * Puts the chat partner into shared AppState fields instead of intent extras, then closes this
     * screen and opens ChatActivity with the same new-task and clear-top flags as the back button.
     */
    public void openChat(String id, String login, Bitmap avatar) {
        AppState.chatUserId = id;
        AppState.chatUserLogin = login;
        AppState.chatUserAvatar = avatar;
        finish();
        Intent intent = new Intent(RankActivity.this, ChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
    }


    /**
     * getCurrentFocus is null when no view has focus; the check skips the call that would need its
     * window token.
     */
    public void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Requests one page of the chosen tab (0 players, 1 clans, 2 statistics) using the fields
     * currentPage and searchField, and fills the views when the reply comes back; the paging and
     * search listeners call it again.
     */
    public void loadRanking(final int type) {

        // The chosen tab's button gets the green colour and the other two the blue one; for types
        // 0 and 1 navbarLayout is set only after the reply, once the page count is known.
        if (type == 0) {
            playersButton.setBackgroundColor(Color.parseColor("#aa1CA261"));
            clansButton.setBackgroundColor(Color.parseColor("#aa3E5C8C"));
            statsButton.setBackgroundColor(Color.parseColor("#aa3E5C8C"));
            listLayout.setVisibility(View.VISIBLE);
            statsLayout.setVisibility(View.GONE);
            searcherLayout.setVisibility(View.VISIBLE);
        } else if (type == 1) {
            playersButton.setBackgroundColor(Color.parseColor("#aa3E5C8C"));
            clansButton.setBackgroundColor(Color.parseColor("#aa1CA261"));
            statsButton.setBackgroundColor(Color.parseColor("#aa3E5C8C"));
            listLayout.setVisibility(View.VISIBLE);
            statsLayout.setVisibility(View.GONE);
            searcherLayout.setVisibility(View.VISIBLE);
        } else if (type == 2) {
            playersButton.setBackgroundColor(Color.parseColor("#aa3E5C8C"));
            clansButton.setBackgroundColor(Color.parseColor("#aa3E5C8C"));
            statsButton.setBackgroundColor(Color.parseColor("#aa1CA261"));
            listLayout.setVisibility(View.GONE);
            statsLayout.setVisibility(View.VISIBLE);
            // The statistics tab hides paging and search, and the player and clan replies turn
            // navbarLayout back on only if they have more than one page.
            navbarLayout.setVisibility(View.GONE);
            searcherLayout.setVisibility(View.GONE);
        }

        // The clan reply can hide these three header views, so each request shows them again
        // first.
        loginText.setVisibility(View.VISIBLE);
        rankText.setVisibility(View.VISIBLE);
        pointsText.setVisibility(View.VISIBLE);

        RequestParams params = new RequestParams();

        try {
            params.put("type", AesCipher.toHex(cryptoHelper.encrypt("getRank_new")));
            params.put("private_key", AesCipher.toHex(cryptoHelper.encrypt(AppState.privateKey)));
            // The filter is sent only from three characters on: "ab" asks for the unfiltered page,
            // while "abc" is encrypted and sent as search.
            if(searchField.getText().toString().length()>=3) params.put("search", AesCipher.toHex(cryptoHelper.encrypt(searchField.getText().toString())));
            // The page and the tab type go as decimal strings, encrypted and hex-encoded like the
            // other parameters.
            params.put("page", AesCipher.toHex(cryptoHelper.encrypt("" + currentPage)));
            params.put("typ", AesCipher.toHex(cryptoHelper.encrypt("" + type)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The progress dialog is kept in a final local so that both callbacks can close it.
        final ProgressDialog loading = AppState.showProgressDialog(RankActivity.this, null);
        httpClient.post(AppState.apiUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    // Unlike the invite reply, this one is parsed as JSON straight after
                    // decryption, with no URL decoding.
                    String decryptedContent = new String(cryptoHelper.decrypt(responseString), "UTF-8");
                    JSONObject details = new JSONObject(decryptedContent);
                    // Player tab: the old rows are cleared only after a good reply arrives, so
                    // they stay on screen while the request runs.
                    if (type == 0) {
                        listLayout.removeAllViews();
                        // count_users comes as a string and is parsed; a value that is not a
                        // number throws and ends processing, with no rows added.
                        int count = Integer.parseInt(details.getJSONObject("response").getString("count_users"));
                        final String login = details.getJSONObject("response").getString("user_login"),
                                points = details.getJSONObject("response").getString("user_points"),
                                rank = details.getJSONObject("response").getString("user_rank");
                        // pages is captured by the paging listeners below, so each reply sets the
                        // wrap limit for the next click.
                        final int pages = details.getJSONObject("response").getInt("pages");
                        details.getJSONObject("response").getInt("max_on_page");
                        if (pages > 1) {
                            navbarLayout.setVisibility(View.VISIBLE);
                        } else {
                            navbarLayout.setVisibility(View.GONE);
                        }

                        // Paging wraps around at both ends
                        prevButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clickSound.start();
                                currentPage--;
                                // For example, with 4 pages, prev on page 1 gives 0, which becomes
                                // 4; next on page 4 gives 5, which becomes 1.
                                if(currentPage<1) currentPage=pages;
                                loadRanking(type);
                            }
                        });

                        nextButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clickSound.start();
                                currentPage++;
                                if(currentPage>pages) currentPage=1;
                                loadRanking(type);
                            }
                        });
                        // The header is set before the rows are built because addPlayerRow
                        // compares each login with this text to highlight the user's row.
                        loginText.setText(login);
                        rankText.setText(getString(R.string.rank) + " " + rank);
                        pointsText.setText(points + " " + getString(R.string.pkts));
                        // Users come as keys user0 to user(count-1) under response; a missing key
                        // throws and stops the loop, keeping the rows added so far.
                        for (int i = 0; i < count; i++) {
                            String id = details.getJSONObject("response").getJSONObject("user" + i).getString("id"),
                                    name = details.getJSONObject("response").getJSONObject("user" + i).getString("login"),
                                    point = details.getJSONObject("response").getJSONObject("user" + i).getString("rank_points"),
                                    ava = details.getJSONObject("response").getJSONObject("user" + i).getString("avatar");
                            addPlayerRow(id, name, point, ava, details.getJSONObject("response").getJSONObject("user" + i));
                        }

                    }
                    // Clan tab: it follows the same steps as the player tab, reading count_clans
                    // and the clan0, clan1 and following entries.
                    if (type == 1) {
                        listLayout.removeAllViews();
                        int count = Integer.parseInt(details.getJSONObject("response").getString("count_clans"));
                        final String name = details.getJSONObject("response").getString("clan_name"),
                                short_name = details.getJSONObject("response").getString("clan_short_name"),
                                rank_points = details.getJSONObject("response").getString("clan_points"),
                                rank = details.getJSONObject("response").getString("clan_rank");
                        final int pages = details.getJSONObject("response").getInt("pages");
                        details.getJSONObject("response").getInt("max_on_page");

                        if (pages > 1) {
                            navbarLayout.setVisibility(View.VISIBLE);
                        } else {
                            navbarLayout.setVisibility(View.GONE);
                        }

                        prevButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clickSound.start();
                                currentPage--;
                                if(currentPage<1) currentPage=pages;
                                loadRanking(type);
                            }
                        });

                        nextButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clickSound.start();
                                currentPage++;
                                if(currentPage>pages) currentPage=1;
                                loadRanking(type);
                            }
                        });
                        // An empty clan_name means the user is in no clan, so the three header
                        // views are hidden instead of showing empty values.
                        if (!name.equals("")) {
                            loginText.setText("[" + short_name + "] " + name);
                            rankText.setText(getString(R.string.rank) + " " + rank);
                            pointsText.setText(rank_points + " " + getString(R.string.pkts));
                        } else {
                            loginText.setVisibility(View.GONE);
                            rankText.setVisibility(View.GONE);
                            pointsText.setVisibility(View.GONE);
                        }
                        for (int i = 0; i < count; i++) {
                            String id = details.getJSONObject("response").getJSONObject("clan" + i).getString("id"),
                                    clanName = details.getJSONObject("response").getJSONObject("clan" + i).getString("name"),
                                    clanShortName = details.getJSONObject("response").getJSONObject("clan" + i).getString("short_name"),
                                    clanPoints = details.getJSONObject("response").getJSONObject("clan" + i).getString("rank_points"),
                                    clanRank = details.getJSONObject("response").getJSONObject("clan" + i).getString("rank");

                            // The whole clan object is passed along so that the row's dialog can
                            // read its members, ratio and description later.
                            addClanRow(details.getJSONObject("response").getJSONObject("clan" + i),id, clanName, clanShortName, clanPoints, clanRank);

                        }
                    }
                    // Statistics tab: listLayout is not touched; every value comes straight from
                    // response and is shown as received.
                    if (type == 2) {
                        final String login = details.getJSONObject("response").getString("user_login"),
                                points = details.getJSONObject("response").getString("user_points"),
                                rank = details.getJSONObject("response").getString("user_rank"),
                                play_time = details.getJSONObject("response").getString("play_time"),
                                dron_usages = details.getJSONObject("response").getString("dron_usages"),
                                all_points = details.getJSONObject("response").getString("all_points"),
                                points_0 = details.getJSONObject("response").getString("points_0"),
                                points_1 = details.getJSONObject("response").getString("points_1"),
                                points_2 = details.getJSONObject("response").getString("points_2"),
                                points_3 = details.getJSONObject("response").getString("points_3"),
                                points_4 = details.getJSONObject("response").getString("points_4"),
                                points_5 = details.getJSONObject("response").getString("points_5"),
                                points_6 = details.getJSONObject("response").getString("points_6"),
                                all_hacks = details.getJSONObject("response").getString("all_hacks"),
                                hacks_1 = details.getJSONObject("response").getString("hacks_1"),
                                hacks_2 = details.getJSONObject("response").getString("hacks_2"),
                                hacks_3 = details.getJSONObject("response").getString("hacks_3"),
                                hacks_4 = details.getJSONObject("response").getString("hacks_4"),
                                hacks_5 = details.getJSONObject("response").getString("hacks_5"),
                                hacks_6 = details.getJSONObject("response").getString("hacks_6"),
                                refferers = details.getJSONObject("response").getString("refferers"),
                                quests_done = details.getJSONObject("response").getString("quests_done"),
                                quests_cancelled = details.getJSONObject("response").getString("quests_cancelled");


                        loginText.setText(login);
                        rankText.setText(getString(R.string.rank) + " " + rank);
                        pointsText.setText(points + " " + getString(R.string.pkts));

                        playTimeText.setText(play_time);
                        dronUsagesText.setText(dron_usages);
                        allPointsText.setText(all_points);
                        points0Text.setText(points_0);
                        points1Text.setText(points_1);
                        points2Text.setText(points_2);
                        points3Text.setText(points_3);
                        points4Text.setText(points_4);
                        points5Text.setText(points_5);
                        points6Text.setText(points_6);
                        allHacksText.setText(all_hacks);
                        hacks1Text.setText(hacks_1);
                        hacks2Text.setText(hacks_2);
                        hacks3Text.setText(hacks_3);
                        hacks4Text.setText(hacks_4);
                        hacks5Text.setText(hacks_5);
                        hacks6Text.setText(hacks_6);
                        refferersText.setText(refferers);
                        // Quests are shown as done over cancelled, as in the player profile
                        // dialog.
                        questsText.setText(quests_done + " / " + quests_cancelled);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // This runs after the catch, so the progress dialog is closed even when decryption
                // or parsing fails.
                loading.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failed request leaves the ranking entirely: after the toast, the back button's
                // handler finishes this activity and opens GameActivity.
                throwable.printStackTrace();
                Toast.makeText(RankActivity.this, getString(R.string.error_fail), Toast.LENGTH_SHORT).show();
                backButton.callOnClick();
                loading.dismiss();
            }
        });
    }

    /**
     * Assigned in onCreate; kept as fields because loadRanking recolours them for each tab.
     */
    Button playersButton, clansButton;

    @Override
    public void onBackPressed() {
        // The system back key takes the same path as the on-screen back arrow: it plays the click
        // sound and returns to GameActivity instead of only closing this screen.
        backButton.callOnClick();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The immersive flags are set again on every resume, since returning to the activity can
        // bring the system bars back.
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
        // If the session key has been cleared while the user was away, the login screen is opened
        // with clear-top so this screen is closed above it.
        if (AppState.privateKey == null) {
            Intent intent = new Intent(RankActivity.this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These MediaPlayers were created in onCreate; they are released only after the superclass
        // call.
        abortSound.release();
        successSound.release();
        clickSound.release();
    }


}
