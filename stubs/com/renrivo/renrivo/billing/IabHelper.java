// Stand-in for the Play in-app billing helper class of the same name (Google Play billing is not
// served): setup succeeds, and every purchase answers unpaid unless a test has set its SKU paid.
package com.renrivo.renrivo.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class IabHelper {
    static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;
    private static final int RESPONSE_ITEM_NOT_OWNED = 8;

    private static final SecureRandom random = new SecureRandom();
    private static final Set<String> paidSkus = Collections.synchronizedSet(new HashSet<String>());
    // purchaseToken -> original JSON of every paid purchase issued here.
    private static final Map<String, String> issued = new ConcurrentHashMap<String, String>();
    private static final Set<String> consumed = Collections.synchronizedSet(new HashSet<String>());

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    private boolean setupDone;
    private boolean disposed;
    private String asyncOperation;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabException extends Exception {
        IabException(String message) {
            super(message);
        }
    }

    // The public key would check Google's signatures; this stand-in signs nothing with a key.
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    // For tests only: from now on, purchases of this SKU answer paid.
    public static void setPaid(String sku) {
        paidSkus.add(sku);
    }

    // What a game server learns from Google: true only for the original JSON of a paid purchase
    // issued here.
    public static boolean isPaidPurchase(String purchaseJson) {
        if (purchaseJson == null) {
            return false;
        }
        String json = purchaseJson.trim();
        try {
            String original = issued.get(new JSONObject(json).optString("purchaseToken"));
            return original != null && original.equals(json);
        } catch (JSONException e) {
            return false;
        }
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of.");
        }
        // A second call after setup just posts another success here; the billing sample throws
        // IllegalStateException when setup is already done.
        log("Starting in-app billing setup.");
        handler.post(new Runnable() {
            @Override
            public void run() {
                setupDone = true;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
                }
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData)
            throws IabException {
        // act and requestCode go unused and the answer is posted straight back; the billing sample
        // instead starts Google Play's purchase screen on act with requestCode and answers through
        // handleActivityResult.
        startAsync("launchPurchaseFlow");
        IabResult result;
        Purchase purchase = null;
        if (paidSkus.contains(sku)) {
            try {
                purchase = issue(sku, extraData);
                result = new IabResult(RESPONSE_OK, "Success");
            } catch (JSONException e) {
                result = new IabResult(RESPONSE_USER_CANCELED, "Purchase failed: " + e);
            }
        } else {
            result = new IabResult(RESPONSE_USER_CANCELED, "Purchase of " + sku + " not paid.");
        }
        log("Purchase of " + sku + ": " + result);
        final IabResult answer = result;
        final Purchase paid = purchase;
        handler.post(new Runnable() {
            @Override
            public void run() {
                asyncOperation = null;
                if (listener != null) {
                    listener.onIabPurchaseFinished(answer, paid);
                }
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabException {
        startAsync("consume");
        final IabResult result;
        // The outcome is decided on the calling thread before posting, while the billing sample
        // runs the consume against Google Play on a background thread.
        if (purchase != null && issued.containsKey(purchase.token) && consumed.add(purchase.token)) {
            result = new IabResult(RESPONSE_OK, "Successful consume of sku " + purchase.getSku());
        } else {
            result = new IabResult(RESPONSE_ITEM_NOT_OWNED, "Error consuming: item not owned.");
        }
        log("Consume: " + result);
        handler.post(new Runnable() {
            @Override
            public void run() {
                asyncOperation = null;
                if (listener != null) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    // No purchase screen is ever started, so no activity result is this helper's.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
        setupDone = false;
        handler.removeCallbacksAndMessages(null);
    }

    private void startAsync(String operation) throws IabException {
        // A disposed or unset helper throws the checked IabException here, while the billing
        // sample throws IllegalStateException with these same messages.
        if (disposed) {
            throw new IabException("IabHelper was disposed of.");
        }
        if (!setupDone) {
            throw new IabException("IAB helper is not set up. Can't perform operation: " + operation);
        }
        if (asyncOperation != null) {
            throw new IabException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }

    private Purchase issue(String sku, String developerPayload) throws JSONException {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        JSONObject o = new JSONObject();
        o.put("orderId", String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)));
        o.put("packageName", context.getPackageName());
        o.put("productId", sku);
        o.put("purchaseTime", System.currentTimeMillis());
        o.put("purchaseState", 0);
        o.put("developerPayload", developerPayload == null ? "" : developerPayload);
        o.put("purchaseToken", token);
        String json = o.toString();
        issued.put(token, json);
        return new Purchase(json, signature(json));
    }

    // A digest of the JSON, shaped like a signature; no key signs it.
    private static String signature(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void log(String message) {
        if (debugLogging) {
            Log.d("IabHelper", message);
        }
    }
}
