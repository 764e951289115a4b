/*
 * Routes messages arriving on IabService's binder: 45 adds msg.replyTo to the broadcast client
 * list, 46 removes it, and other codes go to Handler's default handling.
 */
package com.ralnora.systemglow.services;

import android.os.Handler;
import android.os.Message;

public class RegistrationHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // register a client
            case 45:
                IabService.addClient(msg.replyTo);
                break;
            // unregister a client
            case 46:
                IabService.removeClient(msg.replyTo);
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
