/*
 * Shows the signed-in user's list of conversations from the API, lets them search for other users
 * in a dialog, and opens a chat with the user they pick. onCreate sets up fullscreen mode, sounds,
 * HTTP timeouts and the buttons, then calls loadMessages. loadMessages posts an encrypted request,
 * decrypts the reply and inflates one row per message through addMessageView. The search dialog
 * calls searchUsers, which fills the dialog's list through addUserView. Tapping any row calls
 * openChat, which stores the chosen user in AppState static fields and switches to ChatActivity.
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
import android.widget.Button;
import android.widget.EditText;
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
import com.renrivo.renrivo.helpers.MapIconLoader;
import com.renrivo.renrivo.helpers.AppState;

import java.net.URLDecoder;

import org.json.JSONObject;

public class MessagesActivity extends AppCompatActivity {
  // Sounds
  MediaPlayer abortSound;
  MediaPlayer successSound;
  MediaPlayer klickSound;
  // UI
  int uiFlags;
  /**
   * The system back key and a failed loadMessages both trigger this button's click handler.
   */
  ImageView backButton;
  /**
   * Holds the most recent dialog opened by the new-message button, so openChat can close it. It
   * stays null until that button is first tapped.
   */
  Dialog searchDialog;
  Button newMessageButton;
  LinearLayout messageList;
  /**
   * Static so other code can tell whether this screen is showing without holding an instance. It
   * is set true in onStart and false in onStop.
   */
  public static boolean visible = false;
  // Helpers
  AesCipher codec = new AesCipher();
  /**
   * Shared by searchUsers and loadMessages; its timeouts are set in onCreate before the first
   * request.
   */
  AsyncHttpClient apiClient = new AsyncHttpClient();

  /**
   * Inflates one search-result row, appends it to llRoot and returns it. MapIconLoader puts the
   * avatar into the row's image, and the row's button hands that image's bitmap to openChat.
   */
  public View addUserView(LinearLayout llRoot, String userId, String login,
                          String avatar) {
    LayoutInflater inflater = (LayoutInflater) getApplicationContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View rowView = inflater.inflate(R.layout.users_list_element, null);

    TextView loginText = (TextView) rowView.findViewById(R.id.text);
    loginText.setTypeface(AppState.typeface);
    loginText.setText(login);

    final ImageView avatar_view = (ImageView) rowView.findViewById(R.id.avatar);
    MapIconLoader avatar_loader = new MapIconLoader(avatar);
    avatar_loader.loadAvatarInto(avatar_view);

    Button msgButton = (Button) rowView.findViewById(R.id.msg);
    msgButton.setTypeface(AppState.typeface);

    msgButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        klickSound.start();
        // Reuses the bitmap already shown in the row for the other user's messages in the chat;
        // before the loader has set the avatar, that is the layout's placeholder.
        Bitmap avatar_bitmap = ((BitmapDrawable) avatar_view.getDrawable()).getBitmap();
        openChat(userId, login, avatar_bitmap);
      }
    });

    llRoot.addView(rowView);

    return rowView;
  }

  /**
   * Builds one conversation row from a message record and appends it to llRoot. fromId is compared
   * with AppState.currentUserId to choose both the text prefix and the highlight.
   */
  public View addMessageView(LinearLayout llRoot, String userId, String login,
                             String msg, String dateAdd, String fromId, String dateShow, String avatar) {
    LayoutInflater inflater = (LayoutInflater) getApplicationContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View rowView = inflater.inflate(R.layout.users_msg_list_element, null);

    TextView tvLogin = (TextView) rowView.findViewById(R.id.text);
    TextView tvMsg = (TextView) rowView.findViewById(R.id.msg);
    TextView tvDate = (TextView) rowView.findViewById(R.id.date);


    final ImageView avatar_view = (ImageView) rowView.findViewById(R.id.avatar);
    MapIconLoader avatar_loader = new MapIconLoader(avatar);
    avatar_loader.loadAvatarInto(avatar_view);

    tvLogin.setText(login);

    // Messages sent by the current user get the localized "you" string and a space put in front of
    // them.
    if (fromId.equals(AppState.currentUserId)) {
      tvMsg.setText(getString(R.string.you) + " " + msg);
    } else {
      tvMsg.setText(msg);
    }

    tvDate.setText(dateAdd);

    LinearLayout element = (LinearLayout) rowView.findViewById(R.id.element);

    // Only incoming messages whose date_show is exactly the empty string get the tinted
    // background. For example, fromId "7" with currentUserId "3" and dateShow "" is tinted, while
    // the same message with any non-empty dateShow keeps the layout's background.
    if (!fromId.equals(AppState.currentUserId)) {
      if (dateShow.equals("")) {
        element.setBackgroundColor(Color.parseColor("#aaDE5347"));
      }
    }

    // The whole row is clickable, not just a button, and opens the chat with the row's user and
    // the avatar bitmap currently shown.
    element.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        klickSound.start();
        Bitmap avatar_bitmap = ((BitmapDrawable) avatar_view.getDrawable()).getBitmap();
        openChat(userId, login, avatar_bitmap);
      }
    });

    llRoot.addView(rowView);

    return rowView;
  }

  /**
   * Each request field is AES-encrypted and hex-encoded. If encryption throws, the trace is
   * printed and the request is still sent with whatever fields were added before the failure.
   */
  public void searchUsers(String search, final LinearLayout list){
    RequestParams requestParams = new RequestParams();

    try {
      requestParams.put("type", AesCipher.toHex(codec.encrypt("searchUsers")));
      requestParams.put("private_key", AesCipher.toHex(codec.encrypt(AppState.privateKey)));
      requestParams.put("login", AesCipher.toHex(codec.encrypt(search)));
    } catch (Exception e) {
      e.printStackTrace();
    }

    apiClient.post(AppState.apiUrl, requestParams, new TextHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers,
                               String responseString) {
        try {
          // The reply is decrypted and then URL-decoded before it is parsed; loadMessages skips
          // the URL-decoding step.
          String decryptedString = new String(codec.decrypt(responseString), "UTF-8");
          decryptedString = URLDecoder.decode(decryptedString, "UTF-8");
          JSONObject response = new JSONObject(decryptedString);

          // The list is cleared only after the reply parses as JSON, so a failed decrypt or parse
          // leaves the earlier results on screen.
          list.removeAllViews();

          // Users arrive under "response" as keys user0 to userN-1, with N sent as the string
          // count_users. For example, "2" reads user0 and user1. A missing key throws, which ends
          // the loop and keeps the rows already added.
          int count_users = Integer.parseInt(response.getJSONObject("response").getString("count_users"));
          for (int i = 0; i < count_users; i++) {
            String userId = response.getJSONObject("response").getJSONObject("user" + i).getString("id");
            String login = response.getJSONObject("response").getJSONObject("user" + i).getString("login");
            String avatar = response.getJSONObject("response").getJSONObject("user" + i).getString("avatar");
            addUserView(list, userId, login, avatar);
          }

        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString,
                               Throwable throwable) {
        throwable.printStackTrace();
        Toast.makeText(MessagesActivity.this, getString(R.string.error_fail), Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * AppState.chatUserId, chatUserLogin and chatUserAvatar must be set before the chat activity
   * starts, because they are the only way the chosen user is passed on; the intent carries no
   * extras.
   */
  public void openChat(String userId, String login, Bitmap avatarBitmap){
    AppState.chatUserId = userId;
    AppState.chatUserLogin = login;
    AppState.chatUserAvatar = avatarBitmap;

    // This screen is finished before the chat opens, so the back path goes through ChatActivity
    // and not back here. A search dialog that is still open is closed with it.
    if (searchDialog != null) searchDialog.dismiss();
    finish();
    final Intent intent = new Intent(this, ChatActivity.class);
    // CLEAR_TOP together with NEW_TASK reuses an existing ChatActivity instance in the task rather
    // than stacking a second one.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
    // The custom transition must be set right after startActivity for it to replace the default
    // animation.
    MessagesActivity.this.overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
  }

  /**
   * Fetches the user's conversations and rebuilds messageList, showing a progress dialog while the
   * request runs.
   */
  public void loadMessages(){
    RequestParams requestParams = new RequestParams();
    try {
      requestParams.put("type", AesCipher.toHex(codec.encrypt("getUsersMsg")));
      requestParams.put("private_key", AesCipher.toHex(codec.encrypt(AppState.privateKey)));
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Both callbacks dismiss the dialog. On success the dismiss sits after the try/catch, so it
    // closes even when parsing throws.
    final ProgressDialog progressDialog = AppState.showProgressDialog(this, null);
    apiClient.post(AppState.apiUrl, requestParams, new TextHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] header, String responseString) {
        try {
          String decryptedString = new String(codec.decrypt(responseString), "UTF-8");
          JSONObject response = new JSONObject(decryptedString);

          // count_msgs is parsed before the list is cleared, so a reply without it leaves the old
          // rows. Each record is read from keys msg0 to msgN-1.
          int countMsgs = Integer.parseInt(response.getJSONObject("response").getString("count_msgs"));
          messageList.removeAllViews();

          for(int i = 0;i<countMsgs;i++){
            String userId = response.getJSONObject("response").getJSONObject("msg"+i).getString("id");
            String login = response.getJSONObject("response").getJSONObject("msg"+i).getString("login");
            String msg = response.getJSONObject("response").getJSONObject("msg"+i).getString("msg");
            String dateAdd = response.getJSONObject("response").getJSONObject("msg"+i).getString("date_add");
            String dateShow = response.getJSONObject("response").getJSONObject("msg"+i).getString("date_show");
            String fromId = response.getJSONObject("response").getJSONObject("msg"+i).getString("from_id");
            String avatar = response.getJSONObject("response").getJSONObject("msg"+i).getString("avatar");

            addMessageView(messageList, userId, login, msg, dateAdd, fromId, dateShow, avatar);
          }

        } catch (Exception e) {
          e.printStackTrace();
        }

        progressDialog.dismiss();
      }

      @Override
      public void onFailure(int statusCode, Header[] header, String responseString,
                               Throwable throwable) {
        throwable.printStackTrace();
        Toast.makeText(MessagesActivity.this, getString(R.string.error_fail), Toast.LENGTH_SHORT).show();
        // After a failed load the screen leaves for GameActivity through the back button's
        // handler.
        backButton.callOnClick();
        progressDialog.dismiss();
      }
    });
  }

  @Override
  public void onBackPressed() {
    // Routes the system back key through the on-screen back button, so it plays the click and goes
    // to GameActivity instead of just closing this screen.
    backButton.callOnClick();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_messages);

    // Keep screen on
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Fullscreen
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // Sdk 16-18
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
      // API 16–18 have no immersive-sticky flag, so navigation and status bars are only hidden.
      // Below API 16 uiFlags stays 0.
      uiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
              View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    }

    // Sdk 19+
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
      // From API 19 the sticky immersive flag is added, so bars revealed by a swipe hide again on
      // their own.
      uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
              View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
              View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    final View decorView = getWindow().getDecorView();
    decorView.setSystemUiVisibility(uiFlags);

    decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
      @Override
      public void onSystemUiVisibilityChange(int visibility) {
        // If anything clears the fullscreen bit, the stored flags are put back at once to keep the
        // screen fullscreen.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
          decorView.setSystemUiVisibility(uiFlags);
        }
      }
    });

    // Load sounds
    abortSound = MediaPlayer.create(this, R.raw.abort);
    successSound = MediaPlayer.create(this, R.raw.success);
    klickSound = MediaPlayer.create(this, R.raw.klick);
    // All three players start at the shared AppState.volume, which is in the 0–1 range set by the
    // options screen.
    abortSound.setVolume(AppState.volume, AppState.volume);
    successSound.setVolume(AppState.volume, AppState.volume);
    klickSound.setVolume(AppState.volume, AppState.volume);

    // Init API client
    apiClient.setTimeout(AppState.httpTimeout);
    apiClient.setConnectTimeout(AppState.httpTimeout);
    apiClient.setResponseTimeout(AppState.httpTimeout);

    // Map UI
    newMessageButton = (Button) findViewById(R.id.newMessage);
    messageList = (LinearLayout) findViewById(R.id.llList);

    newMessageButton.setTypeface(AppState.typeface);

    // UI controls
    backButton = (ImageView) findViewById(R.id.btnBack);
    // Closes this screen and goes to GameActivity with the same flags and animation that openChat
    // uses.
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        klickSound.start();
        finish();
        final Intent intent = new Intent(MessagesActivity.this, GameActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        MessagesActivity.this.overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
      }
    });

    // Each tap builds a new search dialog and replaces searchDialog with it; results from earlier
    // dialogs are not kept.
    newMessageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        klickSound.start();

        final Dialog dialog = new Dialog(MessagesActivity.this);
        searchDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_search_users);

        final LinearLayout llList = (LinearLayout) dialog.findViewById(R.id.llList);
        final EditText etLogin = (EditText) dialog.findViewById(R.id.login);

        etLogin.setTypeface(AppState.typeface);

        Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
        cancelButton.setTypeface(AppState.typeface);

        cancelButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            klickSound.start();
            dialog.dismiss();
          }
        });

        Button search = (Button) dialog.findViewById(R.id.search);
        search.setTypeface(AppState.typeface);

        search.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            klickSound.start();
            // The typed text is sent as it is; an empty field still makes a request.
            searchUsers(etLogin.getText().toString(), llList);
          }
        });

        dialog.show();
      }
    });

    // Called last because its callbacks use messageList and backButton, which are bound above.
    loadMessages();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The flags are reapplied on every resume, because the system can reset UI visibility while
    // the activity is in the background.
    getWindow().getDecorView().setSystemUiVisibility(uiFlags);

    // Go to login screen if not logged
    if (AppState.privateKey == null) {
      // Without a private key, API calls cannot be signed, so the screen closes and sends the user
      // to LoginActivity.
      finish();
      final Intent intent = new Intent(this, LoginActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
      MessagesActivity.this.overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    visible = true;
  }

  @Override
  protected void onStop() {
    super.onStop();
    visible = false;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Frees the three players created in onCreate.
    abortSound.release();
    successSound.release();
    klickSound.release();
  }
}
