/*
 * Bound and started service that checks or completes the unlock purchase through BillingHelper and
 * reports the outcome to registered Messenger clients. Clients register through
 * RegistrationHandler on the binder returned by onBind. onStartCommand then starts a worker thread
 * that sets up billing and, depending on the requested action, queries inventory or broadcasts 20
 * so the client launches the purchase flow. Results go out as 16 (unlocked), 10 (locked) and 0
 * (done or failed), and the busy flag keeps a single worker chain running until a listener clears
 * it.
 */
package com.ralnora.systemglow.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;

import com.ralnora.systemglow.utils.SystemGlowUtils;
import com.ralnora.systemglow.utils.billing.BillingHelper;
import com.ralnora.systemglow.utils.billing.BillingInventory;
import com.ralnora.systemglow.utils.billing.BillingPurchase;
import com.ralnora.systemglow.utils.billing.BillingResult;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Service that checks the unlock state and handles purchases through in-app billing.
 */
public class IabService extends Service {
    /**
     * Shared across instances and nulled in onDestroy; onPurchaseFinished treats null as disposal.
     */
    public static BillingHelper helper;
    /**
     * Static and assigned only by the worker thread, so it stays null until onStartCommand has run
     * once.
     */
    public static BillingHelper.PurchaseListener purchaseListener;
    public static String lastState;
    /**
     * CopyOnWriteArrayList lets broadcast iterate a snapshot while RegistrationHandler adds or
     * removes clients, without ConcurrentModificationException.
     */
    private static List<Messenger> clients = new CopyOnWriteArrayList<>();
    public static int connectionCount;
    private BillingHelper.InventoryListener queryListener;
    private String action;
    /**
     * Set when a worker starts and cleared by finish or the inventory listener; while it is true,
     * further starts only update action.
     */
    private boolean busy;
    /**
     * Its binder is what onBind returns, so client messages 45 and 46 land in RegistrationHandler.
     */
    final Messenger messenger = new Messenger(new RegistrationHandler());

    //Generate unique identifier for device
    public static String getDeviceId(Context context) {
        UUID uuid = null;

        try {
            // nameUUIDFromBytes builds a name-based (MD5) UUID, so the same seed always gives the
            // same id; null is returned only if the encoding is unsupported.
            uuid = UUID.nameUUIDFromBytes(buildDeviceSeed(context).getBytes("utf8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return null;
        }
        return uuid.toString();
    }

    //Signal the messengers (if active), stop the service, and unset the busy flag.
    private void finish() {
        // Clients receive 0 first, which ActivityHandler turns into an unbind, and then the
        // service stops; clearing busy last lets the next start run a new worker.
        broadcast(0);
        stopSelf();
        busy = false;
    }

    //Send message to any IPC clients (if active)
    private void broadcast(int message) {
        // The try wraps the whole loop, so the first send that throws ends delivery to the
        // remaining clients, and the error is only logged.
        try {
            for (Messenger messenger : clients)
                if (messenger != null)
                    messenger.send(Message.obtain(null, message));
        } catch (Exception e) {
            e.printStackTrace();
            SystemGlowUtils.logError("SystemGlow.IabService", "Error: "+e.getMessage());
        }
    }

    //Add an IPC client to receive purchase updates
    public static void addClient(Messenger client) {
        clients.add(client);
    }
    //True once more than 12 hours have passed since the given time
    public static boolean isExpired(long time) {
        // 43,200,000 ms is 12 hours: for time 1,000 the result turns true once the clock passes
        // 43,201,000.
        return System.currentTimeMillis()>(time+43200000L) && System.currentTimeMillis()>time;
    }
    //Checks whether purchase belongs to this device.
    public static boolean matchesDeviceId(Context context, String droidId) {
        boolean matches = false;
        try {

            // Recomputes the getDeviceId value, so droidId must equal that exact string; a null
            // droidId gives false.
            matches = UUID.nameUUIDFromBytes(buildDeviceSeed(context).getBytes("utf8")).toString().equals(droidId);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return false;
        }
        if (matches) {
            return true;
        } else {
            return false;
        }
    }

    //Requires Context to access ContentResolver
    private static String buildDeviceSeed(Context context) {
        // The prefix is part of the hashed seed, so changing it changes every device id; a null
        // ANDROID_ID becomes the text null in the seed.
        return "SG_"+Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static void removeClient(Messenger messenger) {
        clients.remove(messenger);
    }

    @Override
    public IBinder onBind(Intent intent) {
        SystemGlowUtils.logDebug("SystemGlow.IabService", "Binding component");
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        SystemGlowUtils.logDebug("SystemGlow.IabService", "onDestroy");

        // The null left here after dispose is what onPurchaseFinished checks to detect disposal.
        if(helper != null) {
            helper.dispose();
            helper = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is taken from every start, even while busy, and falls back to checkIfUnlocked
        // for a null intent or action; onSetupFinished reads whatever value is current.
        if(intent != null) {
            action = intent.getAction();
            if (action == null)
                action = "checkIfUnlocked";
        } else {
            action = "checkIfUnlocked";
        }

        if(!busy) {
            busy = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    helper = new BillingHelper(getApplicationContext(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");

                    queryListener = new BillingHelper.InventoryListener() {
                        @Override
                        public void onQueryInventoryFinished(BillingResult result, BillingInventory inv) {
                            SystemGlowUtils.logDebug("SystemGlow.IabService", "oQIFL");
                            // Is it a failure?
                            if (result.isFailure()) {
                                // A failed query sends only 0, so clients unbind without receiving
                                // an unlock state.
                                broadcast(0);
                            } else {
                                //Check if user owns full version
                                String full = "";
                                // Any owned purchase with SKU buy_unlock marks the full version;
                                // full serves only as a flag string.
                                for (BillingPurchase purchase : inv.getPurchaseMap().values())
                                    if (purchase.getSku().equals("buy_unlock"))
                                        full = "yea";

                                if (full.equals("yea")) {
                                    broadcast(16);
                                } else {
                                    broadcast(10);
                                }
                                SystemGlowUtils.logDebug("SystemGlow.IabService", !full.equals("yea") ? "nuspere" : "are");
                            }
                            // Unlike finish, this path sends no 0 after a successful query; it
                            // stops the service and clears busy directly.
                            stopSelf();
                            busy = false;
                        }
                    };

                    purchaseListener = new BillingHelper.PurchaseListener() {
                        @Override
                        public void onPurchaseFinished(BillingResult result, BillingPurchase purchase) {
                            // if we were disposed, or the purchase failed
                            if (helper == null || result.isFailure()) {
                                finish();
                                return;
                            } else {
                                // An unlock purchase needs both SKU and payload equal to
                                // buy_unlock. It then re-queries inventory, so clients receive 16
                                // or 10 through queryListener.
                                if (purchase.getSku().equals("buy_unlock") && purchase.getPayload().equals("buy_unlock")) {
                                    helper.queryInventory(queryListener);
                                } else if (purchase.getSku().equals("donate_one_dollar")
                                        || purchase.getSku().equals("donate_two_dollars")
                                        || purchase.getSku().equals("donate_five_dollars")
                                        || purchase.getSku().equals("donate_ten_dollars")) {
                                    // bought a donation, consume this purchase
                                    helper.consume(purchase,
                                            new BillingHelper.ConsumeListener() {
                                                @Override
                                                public void onConsumeFinished(BillingPurchase purchase, BillingResult result) {
                                                    BillingHelper current = helper;
                                                    finish();
                                                }
                                            });
                                }
                            }
                        }
                    };

                    helper.startSetup(new BillingHelper.SetupListener() {
                        @Override
                        public void onSetupFinished(BillingResult result) {
                            // A failure finishes at once. checkIfUnlocked queries inventory, while
                            // startPurchase only broadcasts 20, which leaves busy set until
                            // purchaseListener finishes.
                            if (!result.isSuccess()) {
                                // Oh noes, there was a problem.
                                SystemGlowUtils.logDebug("SystemGlow.IabService", "Problem setting up In-app Billing: " + result);
                                finish();
                            } else if(action.equals("checkIfUnlocked")) {
                                // Hooray, IAB is fully set up!
                                SystemGlowUtils.logDebug("SystemGlow.IabService", "Starting qIA");
                                helper.queryInventory(queryListener);
                            } else if(action.equals("startPurchase")) {
                                broadcast(20);
                            }

                        }
                    });
                }
            }).start();
        }

        // If the process dies before stopSelf, Android restarts the service and redelivers the
        // last intent, so the same action runs again.
        return START_REDELIVER_INTENT;
    }
}
