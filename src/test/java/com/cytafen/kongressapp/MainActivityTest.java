/*
 * Launches MainActivity through Robolectric's full setup and checks two effects. The web view
 * loads the bundled start page from the app assets, and the shared push client has taken its
 * sender id from the configuration. It also checks that the launch started a GCM REGISTER service
 * request carrying that sender.
 */
package com.cytafen.kongressapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalvafen.LPPushClient;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsStartPageAndAsksForGcmRegistration() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The test expects MainActivity to give its web view the id 100.
        SystemWebView webView = (SystemWebView) controller.get().findViewById(100);

        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("kongressapp-sender", LPPushClient.getInstance().getSenderId());
        // getNextStartedService takes the oldest service intent still recorded, so this is the
        // launch's first started service.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals("kongressapp-sender", request.getStringExtra("sender"));
    }
}
