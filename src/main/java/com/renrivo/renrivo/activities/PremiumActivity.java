/*
 * Shows the player's premium status and lets them buy premium either through in-app billing or by
 * entering a code received by SMS. onCreate sets immersive full-screen mode, loads sounds, starts
 * IabHelper setup and wires every button. A billing button launches a purchase flow whose result
 * comes back through onActivityResult to purchaseFinishedListener, which consumes the purchase;
 * consumeFinishedListener then posts the encrypted purchase data to the server. The SMS path posts
 * the encrypted code from a reusable dialog instead. On a success status both paths set
 * AppState.isPremium and AppState.premiumDate and redraw the labels through updatePremiumStatus,
 * which reads only that shared AppState.
 */
package com.renrivo.renrivo.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.renrivo.renrivo.R;
import com.renrivo.renrivo.billing.IabBroadcastReceiver;
import com.renrivo.renrivo.billing.IabHelper;
import com.renrivo.renrivo.billing.Purchase;
import com.renrivo.renrivo.billing.IabResult;
import com.renrivo.renrivo.helpers.AesCipher;
import com.renrivo.renrivo.helpers.AppState;

import java.net.URLDecoder;

import org.json.JSONObject;

public class PremiumActivity extends AppCompatActivity implements IabBroadcastReceiver.IabBroadcastListener {
    /**
     * Reapplied in onResume and whenever the bars reappear. It stays 0 below Jelly Bean, so
     * setSystemUiVisibility then clears every flag instead of hiding anything.
     */
    int systemUiFlags;
    ImageView backButton;
    Dialog smsDialog;
    Button acceptButton;
    TextView titleText;
    TextView premiumText;
    TextView dateText;
    TextView smsTypeText;
    EditText codeEditText;
    Button sms1Button;
    Button sms2Button;
    Button sms3Button;
    Button payButton30;
    Button payButton90;
    Button payButton180;
    Button payButton360;
    MediaPlayer abortSound;
    MediaPlayer successSound;
    MediaPlayer clickSound;
    /**
     * Shared by both server paths: each outgoing parameter is encrypted and hex-encoded with it,
     * and each response body is decrypted with it before URL-decoding and JSON parsing.
     */
    AesCipher encryptionHelper = new AesCipher();
    AsyncHttpClient apiClient = new AsyncHttpClient();
    /**
     * Set to null in onDestroy after dispose; the billing callbacks test for null so that a
     * callback arriving after destruction does nothing.
     */
    IabHelper iabHelper;
    IabBroadcastReceiver iabBroadcastReceiver;
    /**
     * Handed to the IabHelper constructor in onCreate.
     */
    String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqaWHcbmiTo7x0V7dcFJ/AUCLXYC4vFFM77rzz394l4R+6Ia5IXQ5zRfNFxNKQhPb8lIUJvJ28XMWyWZ/Lvz3oMwyHGM2bGcy7lfBiSBI7CKHC1ML48hLiyWvY/NIfJPpEo3gkgY5hZ8+XAWi2ip///vhOhPCnkBGi1s7PXUsp7VyLPcc+pSiMiJvyXiIoNcOH+e5gqwgMxEn0TB0/SO8HjR2uvuV4pYG5I521OssqE8SycdYxc5Fw/wqRV3n+MBdjPDFdm2vP9z29r++94Igcc+1KRJgtig7CYV1Y3x+m0fkxfEn16AdJ/3xDfmQ/9nECO1CXRwzKHJpbP+fx9YjWwIDAQAB";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // IMMERSIVE_STICKY only exists from KitKat on, so Jelly Bean up to KitKat gets the same
        // flags without it. The two version ranges don't overlap, so at most one branch assigns
        // systemUiFlags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(systemUiFlags);
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // When the fullscreen bit clears, for example after the user swipes the bars into
                // view, the stored flags are set again so the bars hide.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(systemUiFlags);
                }
            }
        });

        abortSound = MediaPlayer.create(this, R.raw.abort);
        successSound = MediaPlayer.create(this, R.raw.success);
        clickSound = MediaPlayer.create(this, R.raw.klick);
        // AppState.volume is applied to both the left and right channel of each player, so all
        // three sounds play at the same level.
        abortSound.setVolume(AppState.volume, AppState.volume);
        successSound.setVolume(AppState.volume, AppState.volume);
        clickSound.setVolume(AppState.volume, AppState.volume);

        // All three timeouts use the same AppState value, so both the SMS request and the billing
        // confirmation request share it.
        apiClient.setTimeout(AppState.httpTimeout);
        apiClient.setConnectTimeout(AppState.httpTimeout);
        apiClient.setResponseTimeout(AppState.httpTimeout);

        iabHelper = new IabHelper(this, this.publicKey);
        iabHelper.enableDebugLogging(false);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                } else {
                    // The receiver is only created and registered once setup succeeds and the
                    // helper still exists; onDestroy relies on this by unregistering only when
                    // iabBroadcastReceiver is non-null.
                    if (iabHelper != null) {
                        iabBroadcastReceiver = new IabBroadcastReceiver(PremiumActivity.this);
                        IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                        registerReceiver(iabBroadcastReceiver, broadcastFilter);
                    }
                }
            }
        });

        titleText = (TextView) findViewById(R.id.tvTitle);
        premiumText = (TextView) findViewById(R.id.tvPremium);
        dateText = (TextView) findViewById(R.id.tvDate);
        // Must come after the three findViewById calls above, because updatePremiumStatus writes
        // straight into those views.
        updatePremiumStatus();
        backButton = (ImageView) findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();
                // The activity finishes first and then starts GameActivity with CLEAR_TOP, so an
                // instance already in the task is brought forward with the activities above it
                // closed.
                finish();
                Intent intent = new Intent(PremiumActivity.this, GameActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                PremiumActivity.this.overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
            }
        });

        sms1Button = (Button) findViewById(R.id.sms1);
        sms2Button = (Button) findViewById(R.id.sms2);
        sms3Button = (Button) findViewById(R.id.sms3);
        payButton30 = (Button) findViewById(R.id.pay1);
        payButton90 = (Button) findViewById(R.id.pay2);
        payButton180 = (Button) findViewById(R.id.pay3);
        payButton360 = (Button) findViewById(R.id.pay4);

        // The dialog is built once and reused; showSmsDialog only changes its text and the accept
        // listener before showing it.
        smsDialog = new Dialog(this);
        smsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        smsDialog.setContentView(R.layout.dialog_sms);
        smsTypeText = (TextView) smsDialog.findViewById(R.id.sms_type);
        codeEditText = (EditText) smsDialog.findViewById(R.id.code);
        acceptButton = (Button) smsDialog.findViewById(R.id.accept);
        Button cancelButton = (Button) smsDialog.findViewById(R.id.cancel);
        // Only the cancel button needs no later access, so it stays a local; it just plays the
        // click and dismisses without clearing the typed code.
        cancelButton.setTypeface(AppState.typeface);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();
                smsDialog.dismiss();
            }
        });
        sms1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();
                showSmsDialog(1);
            }
        });

        sms2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();
                showSmsDialog(2);
            }
        });

        sms3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();
                showSmsDialog(3);
            }
        });

        payButton30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();
                try {
                    // All four purchase buttons use request code 10001 and the same listener and
                    // differ only in the product ID. If the flow cannot start, the exception is
                    // only logged and no message is shown.
                    iabHelper.launchPurchaseFlow(PremiumActivity.this,
                            "com.renrivo.renrivo.premium30",
                            10001, purchaseFinishedListener, "");
                } catch (IabHelper.IabException e) {
                    e.printStackTrace();
                }
            }
        });

        payButton90.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();
                try {
                    iabHelper.launchPurchaseFlow(PremiumActivity.this,
                            "com.renrivo.renrivo.premium90",
                            10001, purchaseFinishedListener, "");
                } catch (IabHelper.IabException e) {
                    e.printStackTrace();
                }
            }
        });

        payButton180.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();
                try {
                    iabHelper.launchPurchaseFlow(PremiumActivity.this,
                            "com.renrivo.renrivo.premium180",
                            10001, purchaseFinishedListener, "");
                } catch (IabHelper.IabException e) {
                    e.printStackTrace();
                }
            }
        });

        payButton360.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();
                try {
                    iabHelper.launchPurchaseFlow(PremiumActivity.this,
                            "com.renrivo.renrivo.premium360",
                            10001, purchaseFinishedListener, "");
                } catch (IabHelper.IabException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("RenriVo", "Purchase finished: " + result + ", purchase: " + purchase);
            // Returns at once when onDestroy has already disposed and nulled the helper.
            if (iabHelper == null) return;
            if (result.isFailure()) {

            } else if (!verifyPurchase(purchase)) {
                Toast.makeText(PremiumActivity.this, "Error purchasing. Authenticity verification failed.",
                        Toast.LENGTH_SHORT).show();
            } else {
                // Only the four product IDs offered by the buttons are consumed; any other SKU is
                // left unconsumed and nothing is sent to the server. The server call waits for
                // consumeFinishedListener, so it only happens after consumption succeeds.
                if (purchase.getSku().equals("com.renrivo.renrivo.premium30")
                        || purchase.getSku().equals("com.renrivo.renrivo.premium90")
                        || purchase.getSku().equals("com.renrivo.renrivo.premium180")
                        || purchase.getSku().equals("com.renrivo.renrivo.premium360")) {
                    try {
                        iabHelper.consumeAsync(purchase, consumeFinishedListener);
                    } catch (IabHelper.IabException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    // The payload is read but not checked; every purchase is accepted.
    boolean verifyPurchase(Purchase purchase) {
        @SuppressWarnings("UnusedDeclaration")
        String payload = purchase.getDeveloperPayload();
        return true;
    }

    /**
     * Type 1 to 3 picks the two fixed values inserted into the sms_type text and is also sent as
     * the typed parameter. Any other value keeps the previous text but still shows the dialog and
     * sends that type.
     */
    public void showSmsDialog(final int type) {
        if (type == 1) {
            String message = String.format(getResources().getString(R.string.sms_type), "7136", "1,23");
            smsTypeText.setText(message);
        }
        if (type == 2) {
            String message = String.format(getResources().getString(R.string.sms_type), "7355", "3,69");
            smsTypeText.setText(message);
        }
        if (type == 3) {
            String message = String.format(getResources().getString(R.string.sms_type), "91955", "23,37");
            smsTypeText.setText(message);
        }
        // The listener is replaced on every call so it captures the current type. Because the
        // dialog and field are reused, a code typed earlier stays there until a success clears it.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();
                // An empty field does nothing: no request is sent and the dialog stays open.
                if (codeEditText.getText().toString().length() > 0) {
                    RequestParams requestParams = new RequestParams();
                    // If any encryption step throws, the error is only logged and the post still
                    // goes out with whatever parameters were added before the failure.
                    try {
                        requestParams.put("type", AesCipher.toHex(encryptionHelper.encrypt("getPremiumSMS")));
                        requestParams.put("private_key", AesCipher.toHex(encryptionHelper.encrypt(AppState.privateKey)));
                        requestParams.put("typed", AesCipher.toHex(encryptionHelper.encrypt(type + "")));
                        requestParams.put("code", AesCipher.toHex(encryptionHelper.encrypt(codeEditText.getText().toString())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    apiClient.post(AppState.apiUrl, requestParams, new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            try {
                                // Reverses the request encoding: decrypt the body, read the bytes
                                // as UTF-8, URL-decode, then parse JSON shaped as response.status
                                // and response.date. Any exception here, including a missing key,
                                // is only logged and the user sees no message.
                                String response = new String(encryptionHelper.decrypt(responseString), "UTF-8");
                                response = URLDecoder.decode(response, "UTF-8");
                                JSONObject jObj = new JSONObject(response);
                                // A success writes the premium flag and date into shared AppState,
                                // clears the field and closes the dialog; any other status keeps
                                // the dialog open with the bad_sms toast.
                                if (jObj.getJSONObject("response").getString("status").equals("success")) {
                                    AppState.isPremium = true;
                                    AppState.premiumDate = jObj.getJSONObject("response").getString("date");
                                    updatePremiumStatus();
                                    codeEditText.setText("");
                                    smsDialog.dismiss();
                                    Toast.makeText(PremiumActivity.this, getString(R.string.success_premium), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(PremiumActivity.this, getString(R.string.bad_sms), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // Network errors and non-2xx responses land here; the dialog stays
                            // open with the typed code kept.
                            Toast.makeText(PremiumActivity.this, getString(R.string.error_fail), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        smsDialog.show();
    }

    @Override
    public void onBillingReset() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("RenriVo", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Billing results must reach handleActivityResult for purchaseFinishedListener to fire;
        // results the helper does not claim go to the default handler.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("RenriVo", "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Runs when consumption ends. On success it posts request type getPremiumGP with the product
     * ID, the raw purchase JSON and its signature, each encrypted and hex-encoded.
     */
    IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase,
                                              IabResult result) {
            if (iabHelper != null) {
                // A failed consume sends nothing to the server and shows no message.
                if (result.isSuccess()) {
                    RequestParams requestParams = new RequestParams();
                    try {
                        requestParams.put("type", AesCipher.toHex(encryptionHelper.encrypt("getPremiumGP")));
                        requestParams.put("private_key", AesCipher.toHex(encryptionHelper.encrypt(AppState.privateKey)));
                        requestParams.put("productId", AesCipher.toHex(encryptionHelper.encrypt(purchase.getSku())));
                        requestParams.put("purchase_data", AesCipher.toHex(encryptionHelper.encrypt(purchase.getOriginalJson())));
                        requestParams.put("signature", AesCipher.toHex(encryptionHelper.encrypt(purchase.getSignature())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    apiClient.post(AppState.apiUrl, requestParams, new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            try {
                                String response = new String(encryptionHelper.decrypt(responseString), "UTF-8");
                                response = URLDecoder.decode(response, "UTF-8");
                                JSONObject jObj = new JSONObject(response);
                                // Unlike the SMS path, a non-success status shows no toast here.
                                // The field clear and dialog dismiss also run on this path,
                                // resetting the SMS dialog although this purchase did not use it.
                                if (jObj.getJSONObject("response").getString("status").equals("success")) {
                                    AppState.isPremium = true;
                                    AppState.premiumDate = jObj.getJSONObject("response").getString("date");
                                    updatePremiumStatus();
                                    codeEditText.setText("");
                                    smsDialog.dismiss();
                                    Toast.makeText(PremiumActivity.this, getString(R.string.success_premium), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            Toast.makeText(PremiumActivity.this, getString(R.string.error_fail), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    };

    public void updatePremiumStatus() {
        // Example: with isPremium true and premiumDate D, dateText reads the premium_date string,
        // a space, then D. Both backgrounds use alpha 0xaa, about two-thirds opaque, and differ
        // only in colour.
        if (AppState.isPremium == true) {
            titleText.setText(getString(R.string.premium1));
            premiumText.setText(getString(R.string.premium2));
            premiumText.setBackgroundColor(Color.parseColor("#aaFFCE44"));
            dateText.setText(getString(R.string.premium_date) + " " + AppState.premiumDate);
        } else {
            titleText.setText(getString(R.string.no_premium1));
            premiumText.setText(getString(R.string.no_premium2));
            premiumText.setBackgroundColor(Color.parseColor("#aa000000"));
            dateText.setText("----------");
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the system back key through the back button, so it plays the same click and
        // navigates to GameActivity the same way.
        backButton.callOnClick();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // All three players are released here, so no click or other sound may be started after
        // destruction.
        abortSound.release();
        successSound.release();
        clickSound.release();
        // Any exception while unregistering or disposing is only logged, and nulling iabHelper
        // makes later billing callbacks return early.
        try {
            if (iabBroadcastReceiver != null) {
                unregisterReceiver(iabBroadcastReceiver);
            }
            if (iabHelper != null) {
                iabHelper.dispose();
                iabHelper = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied because leaving and returning to the activity can bring the system bars back.
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
        // When AppState.privateKey is null, LoginActivity is started with the same flags and
        // transition used for GameActivity; this activity does not call finish here.
        if (AppState.privateKey == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
        }
    }
}
