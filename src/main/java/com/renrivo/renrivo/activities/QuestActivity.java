/*
 * Lists the player's quests under two tabs, pending and finished, and lets the player accept an
 * open quest. loadQuests posts an encrypted getQuests request, optionally with a quest id. It then
 * decrypts, URL-decodes and parses the JSON reply, clears questList and calls addQuestView for
 * each quest whose done flag matches the filter field. The tab buttons set filter before
 * reloading, and accepting a quest calls loadQuests with that quest's id, so the rebuilt list
 * comes from the same reply. onCreate must create the sounds, views and client timeouts before the
 * first load it starts.
 */
package com.renrivo.renrivo.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.renrivo.renrivo.R;
import com.renrivo.renrivo.helpers.AesCipher;
import com.renrivo.renrivo.helpers.AppState;

import java.net.URLDecoder;

import org.json.JSONObject;

public class QuestActivity extends AppCompatActivity
{
    // screen elements
    TextView botnetsView;
    TextView moneyView;
    TextView firewallView;
    ImageView backButton;
    LinearLayout questList;
    Button pendingTabButton;
    Button doneTabButton;
    /**
     * Chosen in onCreate by SDK level and left at 0 below Jelly Bean. It is set again in onResume
     * and whenever the system clears FULLSCREEN.
     */
    int uiFlags;

    // asynchronous http client
    AsyncHttpClient client = new AsyncHttpClient();

    // media player
    MediaPlayer abortSound;
    MediaPlayer successSound;
    MediaPlayer clickSound;

    // cryptography
    AesCipher crypto = new AesCipher();

    // filter
    int filter = 0;

    /**
     * Builds one quest row and appends it to questList; the returned view is already attached.
     * dateAdd, timeEnd, done and info are accepted but not shown. A type outside "1" to "6"
     * leaves the layout's default texts and icon.
     */
    public View addQuestView(final String idQuest, final String type, final String count, final String countDone,
                             final String dateAdd, final String dateStart, final String dateEnd, final String timeEnd,
                             final String formatedTime, final String formatedTimeTo, final String done, final String info, final String prize)
    {
        // inflater to create quest view
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // get view
        final View questView = inflater.inflate(R.layout.quest_list_element, null);

        // elements
        TextView title = (TextView) questView.findViewById(R.id.title);
        TextView description = (TextView) questView.findViewById(R.id.desc);
        TextView prizeView = (TextView) questView.findViewById(R.id.prize);
        TextView countView = (TextView) questView.findViewById(R.id.count);
        TextView time = (TextView) questView.findViewById(R.id.time);
        Button start = (Button) questView.findViewById(R.id.start);
        ImageView icon = (ImageView) questView.findViewById(R.id.icon);

        // typeface
        start.setTypeface(AppState.typeface);

        // type 1
        if(type.equals("1"))
        {
            // Every type branch fills the same five fields; only the title, description strings
            // and icon differ from type to type.
            title.setText(getString(R.string.quest_title_type_1));
            description.setText(getString(R.string.quest_desc_type_1));
            prizeView.setText(prize);
            time.setText(formatedTime);
            // Progress shows as done over target, so countDone "3" and count "10" display as "3 /
            // 10".
            countView.setText(countDone + " / " + count);
            icon.setImageResource(R.drawable.botnet);
        }

        // type 2
        if(type.equals("2"))
        {
            title.setText(getString(R.string.quest_title_type_2));
            description.setText(getString(R.string.quest_desc_type_2));
            prizeView.setText(prize);
            time.setText(formatedTime);
            countView.setText(countDone + " / " + count);
            icon.setImageResource(R.drawable.place_1);
        }

        // type 3
        if(type.equals("3"))
        {
            title.setText(getString(R.string.quest_title_type_3));
            description.setText(getString(R.string.quest_desc_type_3));
            prizeView.setText(prize);
            time.setText(formatedTime);
            countView.setText(countDone + " / " + count);
            icon.setImageResource(R.drawable.human_2);
        }

        // type 4
        if(type.equals("4"))
        {
            title.setText(getString(R.string.quest_title_type_4));
            description.setText(getString(R.string.quest_desc_type_4));
            prizeView.setText(prize);
            time.setText(formatedTime);
            countView.setText(countDone + " / " + count);
            icon.setImageResource(R.drawable.skill);
        }

        // type 5
        if(type.equals("5"))
        {
            title.setText(getString(R.string.quest_title_type_5));
            description.setText(getString(R.string.quest_desc_type_5));
            prizeView.setText(prize);
            time.setText(formatedTime);
            countView.setText(countDone + " / " + count);
            icon.setImageResource(R.drawable.money);
        }

        // type 6
        if(type.equals("6"))
        {
            title.setText(getString(R.string.quest_title_type_6));
            description.setText(getString(R.string.quest_desc_type_6));
            prizeView.setText(prize);
            time.setText(formatedTime);
            countView.setText(countDone + " / " + count);
            icon.setImageResource(R.drawable.place_2);
        }

        // quest accepted
        if(!dateStart.equals("") && dateEnd.equals(""))
        {
            // Started but not ended: the button gets a fixed colour and the remaining-time text,
            // and it has no listener, so the quest cannot be accepted again.
            start.setBackgroundColor(Color.parseColor("#A43D35"));
            start.setText(formatedTimeTo);
        }
        else
        {
            // quest done
            if(!dateEnd.equals(""))
            {
                // Ended: a second colour and the end date as the label, also with no listener.
                // Only rows with both dates empty become clickable.
                start.setBackgroundColor(Color.parseColor("#1DA362"));
                start.setText(dateEnd);
            }
            else
            {
                // accept quest on click
                start.setOnClickListener(new View.OnClickListener() {
                    // Accepting sends this quest's id through loadQuests, and the reply rebuilds
                    // the whole list, this row included.
                    @Override
                    public void onClick(View v) {
                        // play sound
                        clickSound.start();

                        // load quests
                        loadQuests(idQuest);
                    }
                });
            }
        }

        // add element to list
        questList.addView(questView);

        // return view
        return questView;
    }

    /**
     * With a null questId this only fetches; a non-null id adds an encrypted id_quest, which is
     * how the accept button works. The progress dialog stays up until one of the callbacks closes
     * it.
     */
    public void loadQuests(final String questId)
    {
        // params to send
        RequestParams params = new RequestParams();

        // encrypt params
        try
        {
            params.put("type", crypto.toHex(crypto.encrypt("getQuests")));
            params.put("private_key", crypto.toHex(crypto.encrypt(AppState.privateKey)));

            // add id_quest param
            if(questId != null)
                params.put("id_quest", crypto.toHex(crypto.encrypt(questId)));
        }
        catch (Exception e)
        {
            // Encryption errors are only printed, and the request is still posted with whatever
            // params were added before the failure.
            e.printStackTrace();
        }

        // create progress dialog
        final ProgressDialog progress = AppState.showProgressDialog(QuestActivity.this, null);

        // send request
        client.post(AppState.apiUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString)
            {
                // Any decrypt, decode or JSON error skips the rest of the block. questList then
                // keeps its old rows, ends up empty or is only partly filled, depending on where
                // the error hit. The progress dialog is dismissed after the catch either way.
                try
                {
                    // decrypt server response
                    String response = new String(crypto.decrypt(responseString), "UTF-8");

                    // URL-decode response
                    response = URLDecoder.decode(response, "UTF-8");

                    // make jSON from response
                    JSONObject json = new JSONObject(response);

                    // clear view
                    questList.removeAllViews();

                    // number of quests
                    int countQuests = Integer.parseInt(json.getJSONObject("response").getString("count_quests"));

                    // add quests to view
                    for(int i=0;i<countQuests;i++)
                    {
                        // id quest
                        String id = json.getJSONObject("response").getJSONObject("quest" + i).getString("id");
                        // Quests arrive as keys quest0 up to quest(count_quests-1) under response,
                        // so count_quests "2" reads quest0 and quest1. A missing key or field
                        // throws and ends the loop early.
                        String type = json.getJSONObject("response").getJSONObject("quest" + i).getString("type");
                        String count = json.getJSONObject("response").getJSONObject("quest" + i).getString("count");
                        String countDone = json.getJSONObject("response").getJSONObject("quest" + i).getString("count_done");
                        String dateAdd = json.getJSONObject("response").getJSONObject("quest" + i).getString("date_add");
                        String dateStart = json.getJSONObject("response").getJSONObject("quest" + i).getString("date_start");
                        String dateEnd = json.getJSONObject("response").getJSONObject("quest" + i).getString("date_end");
                        // done is compared only with "0" and "1", so any other value shows the
                        // quest under neither tab.
                        String done = json.getJSONObject("response").getJSONObject("quest" + i).getString("done");
                        String addInfo = json.getJSONObject("response").getJSONObject("quest" + i).getString("add_info");
                        String timeEnd = json.getJSONObject("response").getJSONObject("quest" + i).getString("time_end");
                        String prize = json.getJSONObject("response").getJSONObject("quest" + i).getString("prize");
                        String formatedTime = json.getJSONObject("response").getJSONObject("quest" + i).getString("formated_time");
                        String formatedTimeTo = json.getJSONObject("response").getJSONObject("quest" + i).getString("formated_time_to_end");

                        // active quests
                        if(filter == 0 && done.equals("0"))
                            addQuestView(id, type, count, countDone, dateAdd, dateStart, dateEnd, timeEnd, formatedTime, formatedTimeTo, done, addInfo, prize);

                        // finished quests
                        if(filter == 1 && done.equals("1"))
                            addQuestView(id, type, count, countDone, dateAdd, dateStart, dateEnd, timeEnd, formatedTime, formatedTimeTo, done, addInfo, prize);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // hide progress
                progress.dismiss();
            }

            // A network or HTTP failure leaves this screen: after the toast, the back button's
            // handler opens GameActivity.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                throwable.printStackTrace();
                Toast.makeText(QuestActivity.this, getString(R.string.error_fail), Toast.LENGTH_SHORT).show();

                // return from quests
                backButton.callOnClick();

                // hide progress
                progress.dismiss();
            }
        });
    }

    /**
     * Back runs the on-screen back button's handler instead of finishing this activity.
     */
    @Override
    public void onBackPressed()
    {
        backButton.callOnClick();
    }
    /**
     * Sounds, views, client timeouts and listeners are set up here before the first loadQuests at
     * the end, because its callbacks use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quest);

        // canvas configuration
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // fullscreen mode
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // From KitKat on, IMMERSIVE_STICKY hides swiped-in bars again by itself; older levels rely
        // on the listener below.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
             uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        // apply flags
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiFlags);

        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {
                // When the system clears FULLSCREEN, the saved flags are set again.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    decorView.setSystemUiVisibility(uiFlags);
            }
        });

        // create mp3 instances
        abortSound = MediaPlayer.create(this, R.raw.abort);
        successSound = MediaPlayer.create(this, R.raw.success);
        clickSound = MediaPlayer.create(QuestActivity.this, R.raw.klick);

        // set volume for mp3 files
        abortSound.setVolume(AppState.volume, AppState.volume);
        successSound.setVolume(AppState.volume, AppState.volume);
        clickSound.setVolume(AppState.volume, AppState.volume);

        // asynchronous http client config
        client.setTimeout(AppState.httpTimeout);
        client.setConnectTimeout(AppState.httpTimeout);
        client.setResponseTimeout(AppState.httpTimeout);

        // get elements
        botnetsView = (TextView) findViewById(R.id.tvBotnets);
        moneyView = (TextView) findViewById(R.id.tvMoney);
        firewallView = (TextView) findViewById(R.id.tvFirewall);
        questList = (LinearLayout) findViewById(R.id.llList);
        pendingTabButton = (Button) findViewById(R.id.tab0);
        doneTabButton = (Button) findViewById(R.id.tab1);

        // default  typeface
        pendingTabButton.setTypeface(AppState.typeface);
        doneTabButton.setTypeface(AppState.typeface);

        // set state informations
        botnetsView.setText(AppState.botnets + " / " + AppState.botnetCapacity);
        // These counters are copied from AppState only here; loadQuests does not refresh them.
        moneyView.setText(AppState.money + "");
        firewallView.setText(AppState.firewall + "%");

        // back button
        backButton = (ImageView) findViewById(R.id.btnBack);

        // go back to main activity
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // player sound
                clickSound.start();

                // Intent to the main activity
                Intent intent = new Intent(QuestActivity.this, GameActivity.class);
                // With CLEAR_TOP, an existing GameActivity in the task is brought forward and the
                // activities above it are removed instead of a new copy being stacked. This screen
                // is not finished explicitly.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                QuestActivity.this.startActivity(intent);
                QuestActivity.this.overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
            }
        });

        // load quests with no quest id
        pendingTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // set filter on click
                clickSound.start();
                // filter is set before loadQuests because onSuccess reads it only when the reply
                // arrives. Switching tabs while a request is pending changes the filter applied to
                // that reply as well.
                filter = 0;
                // The two tabs swap the same pair of colours, so the selected tab is the one with
                // the second colour.
                doneTabButton.setBackgroundColor(Color.parseColor("#aa1CA261"));
                pendingTabButton.setBackgroundColor(Color.parseColor("#aa3E5C8C"));

                // load quests
                loadQuests(null);
            }
        });

        // load quests with no quest id
        doneTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // set filter on click
                clickSound.start();
                // Selects finished quests, those with done equal to "1", for the reload below.
                filter = 1;
                pendingTabButton.setBackgroundColor(Color.parseColor("#aa1CA261"));
                doneTabButton.setBackgroundColor(Color.parseColor("#aa3E5C8C"));

                // load quests
                loadQuests(null);
            }
        });

        // load quests
        loadQuests(null);
    }

    /**
     * The fullscreen flags are set again on every return. Without a private key, the login screen
     * is started, but this activity is not finished.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // fullscreen mode
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);

        // not logged in
        if(AppState.privateKey == null)
        {
            // start login activity
            Intent intent = new Intent(QuestActivity.this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            QuestActivity.this.startActivity(intent);
            QuestActivity.this.overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
        }
    }

    /**
     * Releases the three players from onCreate, so no listener may play a sound after this.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        abortSound.release();
        successSound.release();
        clickSound.release();
    }
}
