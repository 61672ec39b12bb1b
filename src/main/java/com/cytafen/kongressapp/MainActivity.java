/*
 * Starts the Cordova web app, then sets up push: it loads the push configuration, asks for GCM and
 * server registration, and reports the app launch to the push server.
 */
package com.cytafen.kongressapp;

import android.os.Bundle;

import com.jalvafen.LPPushClient;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);

        LPPushClient pushClient = LPPushClient.getInstance();
        // This must run first, because it sets the sender id and creates the RPC client that the
        // calls below depend on.
        pushClient.initWithConfiguration(getApplicationContext(), "jalvafen.xml");
        pushClient.registerDevice(getApplicationContext());
        // On a first launch, registration is still in progress at this point, so the launch is
        // only logged and not sent.
        pushClient.notifyAppLaunch(getApplicationContext());
    }
}
