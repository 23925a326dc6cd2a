/*
 * Shows a chat with one other user and keeps it current by polling a server. Every request is a
 * POST to AppState.apiUrl, and each parameter, including the request type, is encrypted with
 * AesCipher and hex-encoded. A poll reply is decrypted and parsed as JSON. pollRunnable calls
 * pollMessages every 2000 ms from onCreate onward, and each successful send triggers one extra
 * poll. pollMessages skips a reply identical to the previous one, adds rows only for ids not yet
 * in shownIds, and keeps at most 50 rows. The partner, the user's key and the server address all
 * come from static AppState fields.
 */
package com.renrivo.renrivo.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.renrivo.renrivo.R;
import com.renrivo.renrivo.helpers.AesCipher;
import com.renrivo.renrivo.helpers.AppState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity{

    /**
     * Public and static, so it can be read without an instance and is shared by all instances; it
     * is true between onStart and onStop.
     */
    public static boolean active = false;

    /**
     * One cipher instance encrypts every request parameter and decrypts every poll reply.
     */
    AesCipher cipher = new AesCipher();
    /**
     * Its three timeouts are set in onCreate, before the first request.
     */
    AsyncHttpClient client = new AsyncHttpClient();
    MediaPlayer abortSound,successSound,clickSound;
    int uiFlags;
    ImageView backButton;
    TextView titleView;
    EditText messageInput;
    Button sendButton;
    LinearLayout messageList;
    ScrollView scrollView;
    ProgressBar progressBar;
    /**
     * Created at the end of onCreate. pollRunnable, the back button and onStop all go through this
     * one handler.
     */
    Handler handler;
    int counter = 0;

    /**
     * Reschedules itself after every poll. It stops through removeCallbacks in the back button
     * handler and in onStop, and onRestart starts it again.
     */
    Runnable pollRunnable = new Runnable(){
        @Override
        public void run(){
            pollMessages();
            handler.postDelayed(pollRunnable,2000);
        }
    };

    /**
     * Holds the last decrypted poll reply. It starts as the text "null", so the first real reply
     * differs and is processed. Later identical replies are skipped entirely, including the
     * scroll.
     */
    String lastResponse = "null";
    /**
     * Ids of every message already added as a row. Entries are not removed when the 50-row cap
     * drops a row, so a dropped message is not added back on later polls.
     */
    List<String> shownIds = new ArrayList<>();
    /**
     * Stays true until the first changed poll reply, which clears any views already in messageList
     * before it adds rows.
     */
    boolean firstLoad = true;

    /**
     * Inflates one message row. A message whose fromId equals AppState.currentUserId is right-aligned and
     * tinted, with no avatar. Any other message shows AppState.chatUserAvatar once it is loaded.
     * dateShow is accepted but not used.
     */
    public View addMessageView(LinearLayout container, String fromId, String text, String dateAdd, String dateShow){

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so layout attributes on the root of msg_element are not
        // applied. The view is attached below with container.addView.
        View view = inflater.inflate(R.layout.msg_element,null);

        LinearLayout element = (LinearLayout) view.findViewById(R.id.element);
        LinearLayout elementLayout = (LinearLayout) view.findViewById(R.id.element_layout);
        TextView textView = (TextView) view.findViewById(R.id.text);
        TextView dateView = (TextView) view.findViewById(R.id.date);
        ImageView avatarView = (ImageView) view.findViewById(R.id.avatar);

        textView.setText(text);
        dateView.setText(dateAdd);

        // equals is called on fromId, so fromId must not be null.
        if(fromId.equals(AppState.currentUserId)){
            element.setGravity(Gravity.RIGHT);
            elementLayout.setGravity(Gravity.RIGHT);
            textView.setBackgroundColor(Color.parseColor("#aa4C8BF5"));
            avatarView.setVisibility(View.GONE);
        } else {
            if(AppState.chatUserAvatar!=null)
                avatarView.setImageBitmap(AppState.chatUserAvatar);
        }

        // Each row is appended at the bottom of container.
        container.addView(view);
        return view;
    }

    /**
     * The caller hides sendButton and shows progressBar first, and both callbacks restore them. On
     * success, pollMessages runs at once, so the new message appears without waiting for the next
     * 2000 ms tick.
     */
    public void sendMessage(String message){

        RequestParams params = new RequestParams();
        try {
            params.put("type", AesCipher.toHex(cipher.encrypt("sendMsg")));
            params.put("private_key", AesCipher.toHex(cipher.encrypt(AppState.privateKey)));
            params.put("to_id", AesCipher.toHex(cipher.encrypt(AppState.chatUserId)));
            params.put("text", AesCipher.toHex(cipher.encrypt(message)));
        } catch (Exception e){
            e.printStackTrace();
        }

        client.post(AppState.apiUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The reply body is not read. Success is judged from the HTTP status alone.
                pollMessages();

                // Input is cleared only on success, so after a failure the text stays in the box
                // and can be sent again.
                messageInput.setText("");
                sendButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                throwable.printStackTrace();
                Toast.makeText(ChatActivity.this, getString(R.string.error_fail), Toast.LENGTH_SHORT).show();
                sendButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Each call sends its own request, so replies to overlapping calls are filtered the same way,
     * through lastResponse and shownIds.
     */
    public void pollMessages(){

        RequestParams params = new RequestParams();
        try {
            params.put("type", AesCipher.toHex(cipher.encrypt("getMsg")));
            params.put("private_key", AesCipher.toHex(cipher.encrypt(AppState.privateKey)));
            params.put("id", AesCipher.toHex(cipher.encrypt(AppState.chatUserId)));
        } catch (Exception e){
            e.printStackTrace();
        }

        client.post(AppState.apiUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    // The reply is decrypted to bytes and decoded as UTF-8. A failure in
                    // decryption, JSON parsing or the count goes to the catch below, which only
                    // logs it.
                    String response = new String(cipher.decrypt(responseString),"UTF-8");
                    if (!lastResponse.equals(response)) {
                        lastResponse = response;

                        if(firstLoad) {
                            messageList.removeAllViews();
                            firstLoad = false;
                        }

                        JSONObject json = new JSONObject(response);
                        // The reply is expected to hold "response" with a string count_msgs and
                        // objects msg0 through msg(count-1). Each object carries id, from_id, msg,
                        // date_add and date_show.
                        int count = Integer.parseInt(json.getJSONObject("response").getString("count_msgs"));
                        // Runs from the highest index down to 0. For count 3 the rows are appended
                        // as msg2, msg1, msg0, so msg0 ends up as the bottom row.
                        for(int i=count-1; i>=0; i--){
                            String id = json.getJSONObject("response").getJSONObject("msg"+i).getString("id");
                            String fromId = json.getJSONObject("response").getJSONObject("msg"+i).getString("from_id");
                            String msg = json.getJSONObject("response").getJSONObject("msg"+i).getString("msg");
                            String dateAdd = json.getJSONObject("response").getJSONObject("msg"+i).getString("date_add");
                            String dateShow = json.getJSONObject("response").getJSONObject("msg"+i).getString("date_show");

                            if(!shownIds.contains(id)){
                                shownIds.add(id);
                                // At 50 rows the top row, the earliest added, is removed before
                                // the new one is appended, so the list never exceeds 50.
                                if(messageList.getChildCount()>=50)
                                    messageList.removeView(messageList.getChildAt(0));
                                addMessageView(messageList,fromId,msg,dateAdd,dateShow);
                            }
                        }
                        // Posted to the ScrollView's queue so the scroll runs after the new rows
                        // are laid out. Scrolling at once would use the old content height.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Poll failures are only logged; the next tick of pollRunnable tries again.
                throwable.printStackTrace();
            }
        });
    }

    public void hideKeyboard() {

        // The window token comes from the focused view, so nothing is hidden when no view has
        // focus.
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the system back key through backButton, so it also plays the click, stops polling
        // and opens MessagesActivity.
        backButton.callOnClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Keeps the screen on, goes fullscreen, and starts with the soft keyboard hidden.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        /*########### GLOBALS #########*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Both branches set the same flags, so uiFlags is identical on Jelly Bean and later.
            // Below Jelly Bean it stays 0.
            uiFlags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiFlags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }

        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiFlags);
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // When the system clears the fullscreen bit, the stored flags are applied again so
                // the status bar hides.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(uiFlags);
                }
            }
        });

        // Each player is created per activity and released in onDestroy. Each is set to
        // AppState.volume on both channels.
        abortSound = MediaPlayer.create(this,R.raw.abort);
        successSound = MediaPlayer.create(this,R.raw.success);
        clickSound = MediaPlayer.create(this,R.raw.klick);

        abortSound.setVolume(AppState.volume,AppState.volume);
        successSound.setVolume(AppState.volume,AppState.volume);
        clickSound.setVolume(AppState.volume,AppState.volume);

        // The same timeout is passed to all three client timeout setters, before any request is made.
        client.setTimeout(AppState.httpTimeout);
        client.setConnectTimeout(AppState.httpTimeout);
        client.setResponseTimeout(AppState.httpTimeout);

        /*######### VIEWS ########*/
        progressBar = (ProgressBar) findViewById(R.id.progress);
        sendButton = (Button) findViewById(R.id.send);
        messageInput = (EditText) findViewById(R.id.text);
        titleView = (TextView) findViewById(R.id.titleLogin);
        messageList = (LinearLayout) findViewById(R.id.llList);
        scrollView = (ScrollView) findViewById(R.id.svScroll);

        /*######### UI #########*/
        messageInput.setTypeface(AppState.typeface);
        sendButton.setTypeface(AppState.typeface);
        titleView.setText(AppState.chatUserLogin);

        backButton = (ImageView) findViewById(R.id.btnBack);
        // Finishes this screen and opens MessagesActivity with CLEAR_TOP and NEW_TASK, so an
        // existing MessagesActivity in the task is brought to the top and anything above it is
        // cleared.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                clickSound.start();
                // Polling is stopped before finish(), so no poll starts after the screen is gone.
                handler.removeCallbacks(pollRunnable);
                finish();
                Intent intent = new Intent(ChatActivity.this, MessagesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.intent_in,R.anim.intent_out);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                clickSound.start();
                // Empty input only plays the click. The text is not trimmed, so whitespace alone
                // is still sent.
                if(messageInput.getText().toString().length()>0) {
                    // The button stays hidden until a callback in sendMessage restores it, so the
                    // same text cannot be sent twice while a request is in flight.
                    sendButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    hideKeyboard();
                    sendMessage(messageInput.getText().toString());
                }
            }
        });

        handler = new Handler();
        // A 1 ms delay runs the first poll almost at once, after onCreate returns, instead of
        // waiting 2000 ms.
        handler.postDelayed(pollRunnable,1);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Reapplies the fullscreen flags each time the screen returns to the front.
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);

        // With no private key, the screen closes and LoginActivity opens instead.
        if(AppState.privateKey==null){
            finish();
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.intent_in,R.anim.intent_out);
        }
    }

    @Override protected void onStart() {
        super.onStart();
        active=true;
    }

    @Override protected void onStop() {
        super.onStop();
        active=false;
        // Stops polling while the screen is not visible.
        handler.removeCallbacks(pollRunnable);
    }

    @Override protected void onRestart() {
        super.onRestart();
        // onRestart follows onStop, which removed the callbacks, so this starts the polling loop
        // again.
        handler.postDelayed(pollRunnable,1);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Frees the three players created in onCreate.
        abortSound.release();
        successSound.release();
        clickSound.release();
    }
}
