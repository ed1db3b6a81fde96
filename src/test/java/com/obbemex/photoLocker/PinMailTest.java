/*
 * Checks that five wrong PINs on the login screen offer to mail the PIN, and that accepting the
 * offer delivers the PIN to the recovery address. The mail goes to a local GreenMail SMTP server
 * found through system properties, and AsyncTask work runs inline so that sending finishes inside
 * the test.
 */
package com.obbemex.photoLocker;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class PinMailTest extends AppTestBase {
    private GreenMail smtp;

    @After
    public void stopServer() {
        if (smtp != null) smtp.stop();
        // The SMTP properties are process-wide and would otherwise leak into later tests.
        System.clearProperty("mail.smtp.host");
        System.clearProperty("mail.smtp.port");
    }

    @Test
    public void fiveWrongPinsOfferToMailThePin() throws Exception {
        // Port 0 with dynamicPort() lets the server pick a free port; authentication is disabled,
        // so the client needs no login.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort())
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        smtp.start();
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        setUpVault(PIN, EMAIL);
        // Resets the static login field so LoginScreen starts without one left over from an
        // earlier test.
        setStatic(Login.class, "login", null);
        Activity screen = Robolectric.buildActivity(LoginScreen.class).setup().get();
        View pad = screen.findViewById(R.id.login_panel);
        for (int i = 0; i < 4; i++) enterPin(pad, "9999");
        // Four wrong PINs open no dialog; the offer appears only on the fifth.
        assertNull(ShadowDialog.getLatestDialog());
        enterPin(pad, "9999");
        MaterialDialog offer = dialog();
        assertEquals(app.getString(R.string.err_password_forget, EMAIL), offer.getContentView().getText().toString());
        press(offer, DialogAction.POSITIVE);

        // Waits up to 10 seconds for exactly one message.
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage m = smtp.getReceivedMessages()[0];
        assertEquals(EMAIL, GreenMailUtil.getAddressList(m.getAllRecipients()));
        assertTrue(GreenMailUtil.getBody(m).contains("Your PIN is " + PIN + "."));
        idle();
        // The success toast shows only after the main looper has drained.
        assertEquals(app.getString(R.string.msg_send_pin_success), lastToast());
    }
}
