package com.jalvafen;

import com.jalvafen.rpc.model.LPDevice;
import com.jalvafen.rpc.model.LPPreviousMessage;

import java.util.List;

/**
 * Callbacks are made on the client's background thread, not the main thread, so UI work must be
 * posted to the main thread.
 */
public interface LPPushClientListener {

    /**
     * Called whenever the device registration was successful. This notification is sent regardless
     * of the trigger for registration.
     *
     * @param device The device for which registration was successful.
     */
    public void deviceRegisteredSuccessfully(LPDevice device);

    /**
     * Called whenever device registration failed. This notification is sent regardless of the
     * trigger for registration.
     *
     * @param device The device for which registration failed.
     * @param error The error message.
     */
    public void deviceRegistrationFailed(LPDevice device, String error);

    /**
     * Called whenever the device unregistration was successful. This notification is sent
     * regardless of the trigger for unregistration.
     *
     * @param device The device for which unregistration was successful.
     */
    public void deviceUnregisteredSuccessfully(LPDevice device);

    /**
     * Called whenever device unregistration failed. This notification is sent regardless of the
     * trigger for unregistration.
     * @param device The device for which unregistration failed.
     * @param error The error message.
     */
    public void deviceUnregistrationFailed(LPDevice device, String error);

    /**
     * The inbox with the previous messages was retrieved successfully.
     *
     * @param inbox The list of the last messages.
     */
    public void messageInboxReceived(List<LPPreviousMessage> inbox);

    /**
     * The inbox with the previous messages could not be retrieved.
     *
     * @param error The error message.
     */
    public void messageInboxRetrievalFailed(String error);

    /**
     * An error has occurred with the push notification service (Google Cloud Messaging).
     *
     * @param errorId The error id reported by GCM.
     */
    public void gcmErrorOccurred(String errorId);
}
