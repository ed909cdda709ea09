/*
 * Runs a short-lived connection that queues one command and turns the server's reply block into
 * app messages about licenses and payments. onBlockReceived handles blocks tagged !10_, !11_ or
 * !12_. It posts license summaries as message 73 and new-payment notices as message 71, marks each
 * listed order processed in the tracker tied to that tag, and then closes. A deadline 120 s after
 * construction is checked by onTick, which runs both from run() and from a one-second watcher
 * thread. The handler is closed once that time has passed.
 */
package com.torvofen;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import app.billing.BillingManager;
import codec.PayloadDecodeException;
import codec.PayloadDecoder;
import orders.AmazonOrderTracker;
import orders.OrderTracker;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class PaymentMessageHandler extends SocketConnectionThread {
    /**
     * Fixed when the object is created, so onTick closes the handler two minutes later whether or
     * not a reply has arrived.
     */
    long deadline = System.currentTimeMillis() + 120000L;

    public PaymentMessageHandler(Context context, String changeSubscriptionUuid) {
        super(false, null, 0, null, null);
        // The trust store is loaded before start(), so it is in place before the connection thread
        // begins.
        AppState.loadTrustStore(context);
        this.start();
        queueCommand(changeSubscriptionUuid, false, false, false);
        // run() ticks only while connected; while no server answers, connectLoop keeps retrying,
        // so this watcher ticks too, until the handler is closed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (PaymentMessageHandler.this.running) {
                    onTick();
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }).start();
    }

    @Override
    final public void onBlockReceived(byte[] data) {
        try {
            // The whole block is read as one UTF-8 string, and only its prefix chooses a branch.
            // Any other prefix goes straight to close().
            String message = new String(data, "UTF-8");
            if (message.startsWith("!10_")) {
                // A limit of -1 keeps trailing empty fields, so "!10_1_A_B_" gives five parts, the
                // last one empty. The expected layout is tag, status, encoded licenses, encoded
                // payments and parent phone id.
                String[] parts = message.split("_", -1);
                try {
                    // Only status "1" is acted on. Any other status, or a block without a second
                    // field, goes straight to close() through the catches.
                    if(parts[1].equals("1")) {
                        try{
                            // If decoding or JSON parsing fails here, only the license notice is
                            // lost; the payments below are still processed.
                            JSONObject licenses = new JSONObject(new String(PayloadDecoder.decode(parts[2]), "UTF-8"));
                            notifyLicenses(licenses);
                        }catch (PayloadDecodeException | JSONException ignored){}

                        // parts[4] is read before the payments are parsed. If it is missing, the
                        // ArrayIndexOutOfBoundsException skips the whole payment loop, although
                        // the licenses were already posted.
                        String parentPhoneUID = AppState.normalizeId(parts[4]);
                        try {
                            JSONObject payments = new JSONObject(new String(PayloadDecoder.decode(parts[3]), "UTF-8"));
                            // names() returns null for an empty object, so no order is marked and
                            // no message is posted.
                            JSONArray orderIds = payments.names();
                            if(orderIds != null) {
                                for (int i = 0; i < orderIds.length(); i++) {
                                    String orderIdGoogle = orderIds.getString(i);
                                    // A JSONException partway through stops the loop, and orders
                                    // handled before it stay marked.
                                    JSONObject pti = payments.getJSONObject(orderIdGoogle);

                                    boolean newPayment = pti.optBoolean("newPayment", false);
                                    if (newPayment) {
                                        // One notice is posted per order flagged newPayment, so
                                        // two new orders give two message-71 posts with the same
                                        // parent id.
                                        SessionController.postMessage(71, parentPhoneUID, false);
                                    }

                                    // Every listed order is marked processed, whether it is new or
                                    // not.
                                    OrderTracker.markProcessed(orderIdGoogle);
                                }
                                if (orderIds.length() > 0) {
                                    // Posted once after the loop, and only when at least one order
                                    // was listed. Only the !10_ branch does this.
                                    SessionController.postMessage(74, null, false);
                                }
                            }
                        }catch (PayloadDecodeException | JSONException ignored) {}
                    }
                }catch (ArrayIndexOutOfBoundsException ignored) {}
            } else if (message.startsWith("!11_")) {
                String[] parts = message.split("_", -1);
                try {
                    // For !11_, parts[2] is a wrapper object holding a user id and the licenses.
                    // It is parsed whenever the field exists, whatever the status.
                    if (parts.length >= 3) {
                        try {
                            JSONObject linkedSubscriptions = new JSONObject(new String(PayloadDecoder.decode(parts[2]), "UTF-8"));

                            // With a null default, the user id is stored only when the wrapper
                            // contains one.
                            String currentUserId = linkedSubscriptions.optString("userId", null);
                            if (currentUserId != null) {
                            	AmazonOrderTracker.setUserId(currentUserId);
                            }

                            // optJSONObject returns null when "licenses" is absent or is not an
                            // object, and notifyLicenses then posts nothing.
                            JSONObject licenses = linkedSubscriptions.optJSONObject("licenses");
                            notifyLicenses(licenses);
                        } catch (PayloadDecodeException | JSONException ex) {
                        }
                    }
                    // Trace for "!11_1": there are only two parts, so the license step is skipped.
                    // Status "1" passes, then parts[4] throws, and the outer catch drops the rest.
                    if(parts[1].equals("1")) {
                        String parentPhoneUID = AppState.normalizeId(parts[4]);
                        try {
                            JSONObject payments = new JSONObject(new String(PayloadDecoder.decode(parts[3]), "UTF-8"));
                            JSONArray orderIds = payments.names();
                            if(orderIds != null) {
                                for (int i = 0; i < orderIds.length(); i++) {
                                    String orderIdGoogle = orderIds.getString(i);
                                    JSONObject pti = payments.getJSONObject(orderIdGoogle);

                                    boolean newPayment = pti.optBoolean("newPayment", false);
                                    if (newPayment) {
                                        SessionController.postMessage(71, parentPhoneUID, false);
                                    }

                                    // Each order's fulfillmentState string is stored before the
                                    // order is marked processed. A missing key stores null.
                                    AmazonOrderTracker.setFulfillmentState(orderIdGoogle, pti.optString("fulfillmentState", null));
                                    AmazonOrderTracker.markProcessed(orderIdGoogle);
                                }
                            }
                        }catch (PayloadDecodeException | JSONException ignored) {}
                    }
                }catch (ArrayIndexOutOfBoundsException ignored) {}
            }
            // The three tags are distinct prefixes, so at most one of these branches runs for a
            // block.
            if (message.startsWith("!12_")) {
                String[] parts = message.split("_", -1);
                try {
                    // Same layout and flow as !10_, except that orders are marked through
                    // BillingManager and message 74 is not posted.
                    if(parts[1].equals("1")) {
                        try{
                            JSONObject licenses = new JSONObject(new String(PayloadDecoder.decode(parts[2]), "UTF-8"));
                            notifyLicenses(licenses);
                        }catch (PayloadDecodeException | JSONException ignored){}

                        String parentPhoneUID = AppState.normalizeId(parts[4]);
                        try {
                            JSONObject payments = new JSONObject(new String(PayloadDecoder.decode(parts[3]), "UTF-8"));
                            JSONArray orderIds = payments.names();
                            if(orderIds != null) {
                                for (int i = 0; i < orderIds.length(); i++) {
                                    String orderIdGoogle = orderIds.getString(i);
                                    JSONObject pti = payments.getJSONObject(orderIdGoogle);

                                    boolean newPayment = pti.optBoolean("newPayment", false);
                                    if (newPayment) {
                                        SessionController.postMessage(71, parentPhoneUID, false);
                                    }
                                    BillingManager.markProcessed(orderIdGoogle);
                                }
                            }
                        }catch (PayloadDecodeException | JSONException ignored) {}
                    }
                }catch (ArrayIndexOutOfBoundsException ignored) {}
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached after every block, whether it matched a tag or not and even after a parse
        // failure.
        this.close();
    }

    @Override
    final public void onMessageReceived(byte[] payload) {
    }

    @Override
    final void onTick() {
        // The check is strictly greater-than, so the close happens on the first tick after the
        // two-minute mark.
        if (System.currentTimeMillis() > deadline) {
            this.close();
        }
    }

    /**
     * Builds one string of uuid_oneTimeHours_subscriptionHours% records and posts it as message
     * 73. For example,
     * {"u1":{"remainingHoursOneTimePayment":"5","remainingHoursSubscription":"0"}} gives
     * "u1_5_0%". Null or empty input posts nothing.
     */
    private static void notifyLicenses(JSONObject licenses) {
        try{
            if(licenses != null && licenses.length() > 0) {
                String uuidAndLicenses = "";
                JSONArray orderIds = licenses.names();
                if(orderIds != null) {
                    for (int i = 0; i < orderIds.length(); i++) {
                        String uuid = orderIds.getString(i);
                        JSONObject license = licenses.getJSONObject(uuid);
                        // getString throws when either hours key is missing. The catch then drops
                        // the whole string, so one bad entry suppresses the notice for every
                        // license.
                        uuidAndLicenses += uuid + "_" + license.getString("remainingHoursOneTimePayment") + "_" + license.getString("remainingHoursSubscription")+"%";
                    }
                }
                SessionController.postMessage(73, uuidAndLicenses, false);
            }
        }catch (JSONException ex) {}
    }
}
