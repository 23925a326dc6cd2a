/*
 * Robolectric tests of the premium screen, logged in as buyer. Premium comes either from an SMS
 * code the server holds as paid or from a Google Play purchase through IabHelper, and each test
 * checks AppState.isPremium, premiumDate and the title and date text. Expected dates are
 * yyyy-MM-dd strings counted from today, read before and after the request so a run across
 * midnight still passes.
 */
package com.renrivo.renrivo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.renrivo.renrivo.R;
import com.renrivo.renrivo.TestHost;
import com.renrivo.renrivo.billing.IabHelper;
import com.renrivo.renrivo.helpers.AppState;
import com.renrivo.renrivo.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {
    GameServer server;
    PremiumActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        Accounts.logIn(server, "buyer");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    PremiumActivity open() {
        activity = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();   // billing setup
        return activity;
    }

    static String inDays(int days) {
        // The L makes days * 86400000 a long product: 30 days is 2592000000 ms, already past the
        // int range.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    String status() {
        return activity.titleText.getText() + " / " + activity.dateText.getText();
    }

    /** The premium end the server gave: the given days from now (read before and after, for midnight). */
    void assertPremiumFor(int days, String before) {
        assertTrue(AppState.isPremium);
        // premiumDate must equal the date read before the request or the one read now.
        assertTrue(AppState.premiumDate.equals(before) || AppState.premiumDate.equals(inDays(days)));
        assertEquals("Premium account active / Valid until: " + AppState.premiumDate, status());
    }

    void sendSms(String code) {
        // sms2Button opens smsDialog, whose code field gets the code; resetting the toast makes
        // the wait below see only this request's answer.
        activity.sms2Button.performClick();
        ((EditText) activity.smsDialog.findViewById(R.id.code)).setText(code);
        ShadowToast.reset();
        activity.acceptButton.performClick();
        TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void aPaidSmsCodeMakesThePlayerPremiumAndTheNextLoginShowsIt() {
        open();
        assertEquals("No premium account / ----------", status());

        server.addPaidSmsCode("A1B2");
        String before = inDays(30);
        sendSms("A1B2");
        assertEquals(activity.getString(R.string.success_premium), ShadowToast.getTextOfLatestToast());
        assertPremiumFor(30, before);
        assertFalse(activity.smsDialog.isShowing());
        String date = AppState.premiumDate;

        // Clearing premium in memory and logging in again as buyer shows that the login reply
        // restores premium with the same date.
        AppState.isPremium = false;
        AppState.premiumDate = null;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login)).setText("buyer");
        ((EditText) login.findViewById(R.id.password)).setText(Accounts.PASSWORD);
        login.findViewById(R.id.btnlogin).performClick();
        TestHost.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        open();
        assertEquals("Premium account active / Valid until: " + date, status());
    }

    @Test
    public void anUnknownSmsCodeIsRefusedAndAFailedRequestShowsTheError() {
        open();
        sendSms("NOPE");
        assertEquals(activity.getString(R.string.bad_sms), ShadowToast.getTextOfLatestToast());
        assertFalse(AppState.isPremium);

        // An apiUrl that does not serve the API makes the request fail, so error_fail shows
        // instead of bad_sms.
        AppState.apiUrl = server.getUrl() + "avatars/none";
        sendSms("NOPE");
        assertEquals(activity.getString(R.string.error_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGooglePlayPurchaseGrantsPremiumOnlyWhenPaid() {
        open();
        // Buying the 360 product without marking it paid leaves the player without premium.
        activity.payButton360.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppState.isPremium);
        assertEquals("No premium account / ----------", status());

        // Marking the 90-day product as paid lets that purchase go through and add 90 days.
        IabHelper.setPaid("com.renrivo.renrivo.premium90");
        String before = inDays(90);
        activity.payButton90.performClick();
        TestHost.waitFor(() -> AppState.isPremium);
        assertPremiumFor(90, before);
        assertEquals(activity.getString(R.string.success_premium), ShadowToast.getTextOfLatestToast());
    }
}
