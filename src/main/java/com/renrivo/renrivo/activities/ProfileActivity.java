/*
 * Shows the signed-in user's profile and lets the user change the password, pick and upload a new
 * avatar, or log out. Requests go through one AsyncHttpClient to AppState.apiUrl. The type and key
 * values are AES-encrypted and hex-encoded by the shared AesCipher. A successful password reply is
 * decrypted and becomes the new AppState.privateKey. The gallery pick returns to onActivityResult,
 * which uploads the file and replaces AppState.playerAvatar. onCreate must run before any handler
 * because it creates the sound players and views they use, and onResume sends the user to the
 * login screen whenever AppState.privateKey is null.
 */
package com.renrivo.renrivo.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.renrivo.renrivo.R;
import com.renrivo.renrivo.helpers.AesCipher;
import com.renrivo.renrivo.helpers.AppState;
import com.renrivo.renrivo.helpers.PreferenceStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The view, sound and client fields are filled in onCreate, and every handler and callback below
 * assumes onCreate has already run.
 */
public class ProfileActivity extends AppCompatActivity
{
    // screen elements
    Button setAvatarButton;
    Button setPasswordButton;
    Button logoutButton;
    ImageView backButton;
    ImageView avatarView;
    TextView loginView;
    TextView emailView;
    /**
     * Chosen in onCreate by SDK level and left at 0 below Jelly Bean, where setting it hides
     * nothing. It is set on the decor view again in onResume and whenever the system clears
     * FULLSCREEN.
     */
    int uiFlags;

    // asynchronous http client
    AsyncHttpClient client = new AsyncHttpClient();

    // cryptography
    AesCipher crypto = new AesCipher();

    // media player
    MediaPlayer abortSound;
    MediaPlayer successSound;
    MediaPlayer clickSound;

    // request codes for Intents
    int pickRequestCode = 3000;

    // permissions for android 6+
    String storagePermissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * The encrypted set_password request is built first, then checked locally before sending. The
     * new password needs at least 6 characters and both copies must match; otherwise the abort
     * sound plays, a toast shows and nothing is sent. For example "abc12" fails the length check,
     * and "abc123" with "abc124" fails the match. A reply of error_old keeps the dialog open; any
     * other decrypted reply is taken as the new private key and closes it.
     */
    public void changePassword(final Dialog dialog, String oldPass, String newPass1, String newPass2)
    {
        // params to send
        RequestParams params = new RequestParams();

        // encrypt params
        try
        {
            // Each value is encrypted and then hex-encoded so it can travel as an ordinary form
            // string; type carries the operation name set_password.
            params.put("type", crypto.toHex(crypto.encrypt("set_password")));
            params.put("private_key", crypto.toHex(crypto.encrypt(AppState.privateKey)));
            params.put("old", crypto.toHex(crypto.encrypt(oldPass)));
            params.put("pass1", crypto.toHex(crypto.encrypt(newPass1)));
            params.put("pass2", crypto.toHex(crypto.encrypt(newPass2)));
        }
        catch (Exception e)
        {
            // A failure here is only printed, so the params that follow are missing, yet the
            // checks below still run and the request can still be posted.
            e.printStackTrace();
        }

        // checking password
        if(newPass1.length() >= 6)
        {
            // passwords equal
            if(newPass2.equals(newPass1))
            {
                // create progress dialog
                final ProgressDialog progress = AppState.showProgressDialog(ProfileActivity.this, null);

                // send request
                client.post(AppState.apiUrl, params, new TextHttpResponseHandler() {
                    // The progress dialog is dismissed before decryption, so a reply that fails to
                    // decrypt leaves no dialog open; it shows the error toast.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString)
                    {
                        // hide progress
                        progress.dismiss();

                        // A decryption or charset error lands in the catch below and shows the
                        // admin error toast, while the password dialog stays open.
                        try
                        {
                            // decrypt server response
                            String response = new String(crypto.decrypt(responseString), "UTF-8");

                            // any error
                            if(response.equals("error_old"))
                            {
                                // The old password was rejected, so the dialog is left open with
                                // its fields as typed and the user can retry.
                                Toast.makeText(ProfileActivity.this, getString(R.string.bad_old_password), Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                // hide dialog
                                if(dialog != null)
                                    dialog.dismiss();

                                // set private_key
                                AppState.privateKey = response;
                                // The saved logon key is replaced only when a non-empty one is
                                // already stored; an empty stored value stays empty, so nothing
                                // new is persisted.
                                Toast.makeText(ProfileActivity.this, getString(R.string.new_password_success), Toast.LENGTH_LONG).show();

                                // stored logon key present
                                if(!PreferenceStore.getPrivateKeyLogon(ProfileActivity.this).equals(""))
                                    PreferenceStore.setPrivateKeyLogon(ProfileActivity.this, AppState.privateKey);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Toast.makeText(ProfileActivity.this, getString(R.string.error_admin), Toast.LENGTH_LONG).show();
                        }
                    }

                    // On a network or HTTP error only the progress dialog closes; the password
                    // dialog stays open with the typed values.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                    {
                        throwable.printStackTrace();
                        Toast.makeText(ProfileActivity.this, getString(R.string.error_fail), Toast.LENGTH_LONG).show();

                        // close progress
                        progress.dismiss();
                    }
                });
            }
            else
            {
                // play sound
                abortSound.start();

                // error
                Toast.makeText(ProfileActivity.this, getString(R.string.bad_passwords), Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // play sound
            abortSound.start();

            // error
            Toast.makeText(ProfileActivity.this, getString(R.string.bad_password), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uploads the chosen image with the encrypted request type and key. If the file cannot be
     * opened, the request still goes out without "uploaded_file". Both outcomes close the progress
     * dialog, a failure also shows the error toast, and the caller updates the local avatar
     * whatever the server replies.
     */
    public void uploadAvatar(File file)
    {
        // params to send
        RequestParams params = new RequestParams();

        // encrypt params
        try
        {
            // The type value is "avatar". The image itself goes as a plain file part next to the
            // two encrypted fields.
            params.put("type", crypto.toHex(crypto.encrypt("avatar")));
            params.put("private_key", crypto.toHex(crypto.encrypt(AppState.privateKey)));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // check file to send
        try
        {
            // add file to send params
            params.put("uploaded_file", file);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }

        // create progress dialog
        final ProgressDialog progress = AppState.showProgressDialog(ProfileActivity.this, null);

        // send request
        client.post(AppState.apiUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString)
            {
                // hide progress
                progress.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                Toast.makeText(ProfileActivity.this, getString(R.string.error_fail), Toast.LENGTH_LONG).show();

                // hide progress
                progress.dismiss();
            }
        });
    }

    /**
     * Both the stored logon key and the in-memory key are cleared, so the onResume checks here and
     * in the other activities see null and redirect to login. The activity is finished before the
     * login screen is started.
     */
    public void logout()
    {
        // play sound
        clickSound.start();

        // clear stored logon key
        PreferenceStore.setPrivateKeyLogon(ProfileActivity.this, "");

        // clear private key
        AppState.privateKey = null;

        // close activity
        ProfileActivity.this.finish();

        // start login activity
        Intent intent = new Intent(ProfileActivity.this, LoginActivity.class);
        // Login is no longer in the back stack, so CLEAR_TOP finds nothing to clear; Back cannot
        // return to the logged-in screens because the login screen ignores Back.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        ProfileActivity.this.startActivity(intent);
        ProfileActivity.this.overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
    }

    /**
     * Acts only on RESULT_OK for pickRequestCode; a cancelled pick or any other request code does
     * nothing. Any exception during the lookup, upload or decoding is printed and the shown avatar
     * stays as it was. If decodeBitmap throws after uploadAvatar, the upload has already been
     * posted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // code OK
        if(resultCode == Activity.RESULT_OK)
        {
            // file choosen
            if(requestCode == pickRequestCode)
            {
                // Get the Uri of the selected file
                Uri uri = data.getData();

                // A null cursor from query makes moveToFirst throw, so the outer catch ends the
                // pick without uploading anything.
                try
                {
                    // query path column of chosen file
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    // Get the cursor
                    Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);

                    // Move to first row
                    cursor.moveToFirst();

                    // getColumnIndex gives -1 when the DATA column is absent. The finally block
                    // closes the cursor whether or not getString throws, and the file path used
                    // afterwards comes from AppState.getRealPath.
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    try
                    {
                        cursor.getString(columnIndex);
                    }
                    finally
                    {
                        cursor.close();
                    }

                    // get absolute file path
                    String absolutePath = AppState.getRealPath(ProfileActivity.this, uri);

                    // read file
                    File file = new File(absolutePath);

                    // upload file
                    uploadAvatar(file);

                    // set image
                    AppState.playerAvatar = AppState.decodeBitmap(file, true);
                    // The bitmap is kept in AppState so that onCreate of a later profile screen
                    // can show it straight away.
                    avatarView.setImageBitmap(AppState.playerAvatar);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Back runs the on-screen back button's handler, which plays the click sound and opens
     * GameActivity, and super is not called, so the activity is not finished here.
     */
    @Override
    public void onBackPressed()
    {
        backButton.callOnClick();
    }

    /**
     * Sound players, views and client timeouts are all set up here before any listener can fire or
     * any request can be sent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // canvas configuration
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // fullscreen mode
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // From KitKat on, IMMERSIVE_STICKY lets swiped-in bars hide again by themselves; older
        // levels rely on the visibility listener below.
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
                // When the system clears FULLSCREEN, for example after a touch brings the bars
                // back, the saved flags are set again.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    decorView.setSystemUiVisibility(uiFlags);
            }
        });

        // create mp3 instances
        abortSound = MediaPlayer.create(this, R.raw.abort);
        successSound = MediaPlayer.create(this, R.raw.success);
        clickSound = MediaPlayer.create(ProfileActivity.this, R.raw.klick);

        // set volume for mp3 files
        abortSound.setVolume(AppState.volume, AppState.volume);
        successSound.setVolume(AppState.volume, AppState.volume);
        clickSound.setVolume(AppState.volume, AppState.volume);

        // asynchronous http client config
        client.setTimeout(AppState.httpTimeout);
        // One AppState value bounds the connect time, the response time and the overall timeout
        // alike.
        client.setConnectTimeout(AppState.httpTimeout);
        client.setResponseTimeout(AppState.httpTimeout);

        // get elements
        avatarView = (ImageView) findViewById(R.id.avatar);
        logoutButton = (Button) findViewById(R.id.logout);
        setPasswordButton = (Button) findViewById(R.id.setPassword);
        backButton = (ImageView) findViewById(R.id.btnBack);
        loginView = (TextView) findViewById(R.id.login);
        emailView = (TextView) findViewById(R.id.email);
        setAvatarButton = (Button) findViewById(R.id.setAvatar);

        // set user data
        loginView.setText(AppState.userLogin);
        emailView.setText(AppState.userEmail);

        // user has avatar
        if(AppState.playerAvatar != null)
            avatarView.setImageBitmap(AppState.playerAvatar);

        // go back to main frame
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // player sound
                clickSound.start();

                // Intent to the main activity
                Intent intent = new Intent(ProfileActivity.this, GameActivity.class);
                // With CLEAR_TOP, an existing GameActivity in the task is brought forward and the
                // activities above it are removed, rather than stacking a new copy on top. This
                // screen is not finished explicitly.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                ProfileActivity.this.startActivity(intent);
                ProfileActivity.this.overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
            }
        });

        // logout
        logoutButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                logout();
            }
        });

        // set avatar
        setAvatarButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // play sound
                clickSound.start();

                // Create intent to Open Image
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The chosen image comes back in onActivityResult under pickRequestCode.
                startActivityForResult(intent, pickRequestCode);
            }
        });

        // set avatar on click
        avatarView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Tapping the avatar runs the same pick flow as the button, click sound included.
                setAvatarButton.performClick();
            }
        });

        // set password
        setPasswordButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // play sound
                clickSound.start();

                // create dialog
                final Dialog dialog = new Dialog(ProfileActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_password);

                // send password on button click
                Button acceptButton = (Button) dialog.findViewById(R.id.accept);
                // Only changePassword closes this dialog, and only after the server accepts.
                // Failed checks and errors keep it open with the typed text.
                acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // play sound
                        clickSound.start();

                        // get elements
                        TextView oldPass = (TextView) dialog.findViewById(R.id.old);
                        TextView newPass1 = (TextView) dialog.findViewById(R.id.pass1);
                        TextView newPass2 = (TextView) dialog.findViewById(R.id.pass2);

                        // change password
                        changePassword(dialog, oldPass.getText().toString(), newPass1.getText().toString(), newPass2.getText().toString());
                    }
                });

                // show dialog
                dialog.show();
            }
        });

        // check android 6+ sdk
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(storagePermissions, 33);
    }

    /**
     * The fullscreen flags are set again on every return. Without a private key, for example after
     * logout, the login screen is started; this activity is not finished here.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        //  fullscreen mode
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);

        // not logged in
        if(AppState.privateKey == null)
        {
            // start login activity
            Intent intent = new Intent(ProfileActivity.this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            ProfileActivity.this.startActivity(intent);
            ProfileActivity.this.overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
        }
    }

    /**
     * Releases the three players created in onCreate; none of them may be started after this.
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
