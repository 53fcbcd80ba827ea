/*
 * Uploads ticket JSON to an HTTPS endpoint on one background thread, stores each ticket in the app
 * database and retries the ones not yet sent. The class is a process-wide singleton obtained
 * through getInstance. When tickets are enabled, the constructor starts a HandlerThread and posts
 * a runnable that queries the database for unsent tickets and hands them to sendUnsentTickets on
 * that same thread. addTicket fills in the installation id and location, then
 * sendTicketAndUpdateDB uploads the ticket, writes it to the database with its sent state and
 * broadcasts the caller's Intent. sendTicket returns the server's ticket id, or an empty string on
 * any failure, which callers read as "not sent".
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class TicketLogic {

    private static final String TAG = "TicketLogic";
    /**
     * Cleared by stop(), so the next getInstance builds a fresh instance with a new thread.
     */
    private static TicketLogic INSTANCE = null;

    private static final int MODE_SAVE=1;
    private static final int MODE_UPDATE=2;

    private DatabaseHelperAppDB databaseHelperApp;
    private ILocationLogic locationLogic;
    private Context context;
    private boolean sessionDataAdded = false;

    private int installationNumber;
    private int sessionNumber;
    private long sessionStartedWallclock;
    private double downloadUnconstrained;
    private double downloadConstrained;
    private double uploadUnconstrained;
    private double uploadConstrained;
    private double latency;


    private boolean radioDataAdded = false;
    // Radio info
    private String mcc; // Mobile country code
    private String mnc; // Mobile network code
    private String radioTech; // data technology (2G/3G/4G/5G)
    private long cellId; // cell id
    private int areaCode; // tracking area code
    private int baseStationId; // CDMA base station id
    private int sectorId; // CDMA sector id
    private int earfcn; // absolute RF channel number
    private int rsrp; // Reference signal receive power.
    private int rsrq; // Reference signal receive quality.
    private int snsr; // Signal Interference Noise Ratio
    private int cqi; // channel quality indicator
    private int nrRsrp; // 5g nr reference signal receive power.
    private String nrState; // 5g nr state

    private HandlerThread thread;
    /**
     * Bound to the sender thread's looper, so uploads and database writes run one at a time, off
     * the caller's thread; it stays null when tickets are disabled, which is why the posting paths
     * check enabled first.
     */
    Handler sendHandler;
    /**
     * Read once from InternalSettings in the constructor; later changes to the setting do not
     * affect an existing instance.
     */
    private boolean enabled;
    private boolean stopped;

    private final Runnable sendUnsentTicketsRunnable;


    /**
     * 60,000 ms between retry rounds; each round re-posts itself with this delay.
     */
    private final int sendInterval;

    private TicketLogic(Context context, ILocationLogic locationLogic){
        this.installationNumber = Util.getInstallationNumber();
        this.context = context;
        this.databaseHelperApp = DatabaseHelperAppDB.getInstance(context);
        this.locationLogic = locationLogic;
        this.enabled = InternalSettings.ticketsEnabled;
        this.stopped = false;
        // Built before the thread starts so the constructor can post it immediately and the
        // runnable can re-post itself through the final field.
        this.sendUnsentTicketsRunnable = createUnsentTicketsRunnable();

        this.sendInterval = 1000 * 60; // a minute

        // When disabled, no thread or handler is created, and every send path returns without
        // doing anything.
        if (enabled) {
            Log.d(TAG, "Tickets enabled");
            thread = new HandlerThread("TicketsSenderThread");
            thread.start();
            sendHandler = new Handler(thread.getLooper());
            sendHandler.postDelayed(sendUnsentTicketsRunnable, 0); // run first round immediately
        }
    }


    /**
     * The first call, and the first after stop(), fixes the context and settings. Later calls
     * only fill in a missing location logic.
     */
    public static TicketLogic getInstance(Context context, ILocationLogic locationLogic) {
        if(INSTANCE == null) {
            INSTANCE = new TicketLogic(context, locationLogic);
        } else {
            // the instance may have been created without location logic;
            // take the given one if it is available now
            if(INSTANCE.locationLogic == null && locationLogic != null) {
                INSTANCE.locationLogic = locationLogic;
            }
        }
        return INSTANCE;
    }

    /**
     * Installation id and a missing location are filled in before sending. A ticket that already
     * has a location keeps it; before the first fix the ticket goes without one.
     */
    void addTicket(Ticket ticket, Intent returnIntent) {
        // The installation number is stored on the ticket as its decimal string, for example 1234
        // becomes "1234".
        ticket.setInstallationId(Integer.toString(installationNumber));

        if (!ticket.hasLocation() && locationLogic != null) {
            Location location = locationLogic.getLastKnownLocation();
            if (location != null) ticket.setLocation(location);
        }
        Log.d(TAG, "Ticket added: " + ticket.toJSONString());

        // Sending and storing happen later on the sender thread; when tickets are disabled this
        // returns at once and returnIntent is never broadcast.
        sendTicketAndUpdateDB(ticket, returnIntent);
    }

    /**
     * Setting stopped keeps the retry runnable from rescheduling. quitSafely (API 18+) lets
     * messages that are already due finish; quit drops all pending ones. The next getInstance
     * creates a new, running instance.
     */
    void stop() {
        stopped = true;
        INSTANCE = null;
        // The thread is null when tickets were disabled at construction, so there is nothing to
        // quit.
        if (thread == null) return;
        if (Build.VERSION.SDK_INT >= 18) {
            thread.quitSafely();
        } else {
            thread.quit();
        }
    }

    /**
     * The runnable keeps itself alive by re-posting on sendHandler after each round; once stopped
     * is set or enabled is false, it returns without re-posting, which ends the loop.
     */
    private Runnable createUnsentTicketsRunnable() {

        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (enabled && !stopped) {
                    Log.d(TAG, "Sending unsent tickets");
                    // The query answers through the listener, whose onResults keeps only
                    // UnsentTicket entries and logs anything else; a query error leaves nothing to
                    // send this round, and the next round asks again.
                    databaseHelperApp.getUnsentTickets(new DatabaseHelperAppDB.DBQueryListener() {
                        @Override
                        public void onWriteComplete(long id) {

                        }

                        @Override
                        public void onResults(List<?> results) {
                            Log.d(TAG, "onResults: " + results.size());
                            List<UnsentTicket> tickets = new ArrayList<>();
                            for (Object result : results) {
                                if (result instanceof UnsentTicket) {
                                    tickets.add((UnsentTicket) result);
                                } else {
                                    Log.d(TAG, result.toString());
                                }
                            }
                            // An empty result posts no send task.
                            if (tickets.size() > 0) {
                                sendUnsentTickets(tickets);
                            }
                        }

                        @Override
                        public void onError(String error) {

                        }
                    });
                    // The next round is scheduled as soon as the query is issued, not when its
                    // results or the sends finish, so rounds start about sendInterval apart.
                    sendHandler.postDelayed(this, sendInterval);
                }
            }
        };
        return r;
    }

    /**
     * Posts a single task that uploads the stored tickets in list order. One ticket's exception,
     * such as malformed stored JSON, is logged and the loop moves on to the next.
     */
    void sendUnsentTickets(final List<UnsentTicket> tickets) {
        Log.d(TAG, "Sending unsent tickets");
        sendHandler.post(new Runnable() {
            @Override
            public void run() {
                for (UnsentTicket unsentTicket : tickets) {
                    try {
                        JSONObject ticketJsonObject = new JSONObject(unsentTicket.json);
                        String response = sendTicket(ticketJsonObject);
                        Log.d(TAG, "Response: " + response);
                        // On success the returned id is added to the stored JSON as "ticket_id"
                        // before the row is marked sent; an empty response leaves the row as it
                        // was, so a later round tries it again.
                        if (!response.isEmpty()) {
                            ticketJsonObject.put("ticket_id", response);
                            Log.d(TAG, "Sent");
                            unsentTicket.json = ticketJsonObject.toString();
                            databaseHelperApp.updateTicketToSent(unsentTicket);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, e.toString());
                    }
                }
            }
        });
    }
    /**
     * Same upload-then-store sequence as sendTicketAndUpdateDB, but it also returns when stopped
     * and puts only the "time" and "saved" extras on the Intent.
     */
    private void addTicketToDB(final Ticket ticket, final Intent returnIntent) {
        if (!enabled || stopped) return;

        sendHandler.post(new Runnable() {
            @Override
            public void run() {
                String ticketId = sendTicket(ticket.toJSONObject());
                Log.d(TAG, "Response: " + ticketId);
                boolean sent = !ticketId.isEmpty();
                if (sent) {
                    ticket.setTicketId(ticketId);
                    ticket.setSent(true);
                }
                returnIntent.putExtra("time", ticket.getTimestamp());
                Log.d(TAG, "saving to db");
                databaseHelperApp.writeToDb(ticket, new DatabaseHelperAppDB.DBQueryListener() {
                    @Override
                    public void onWriteComplete(long id) {
                        returnIntent.putExtra("saved", true);
                        context.sendBroadcast(returnIntent);
                    }

                    @Override
                    public void onResults(List<?> results) {

                    }

                    @Override
                    public void onError(String error) {
                        returnIntent.putExtra("saved", false);
                        context.sendBroadcast(returnIntent);
                    }
                });
            }
        });
    }

    /**
     * The ticket is written to the database whether or not the upload succeeded; only its sent
     * flag and ticket id differ. The broadcast Intent carries "time", "sent", "ticketId" and
     * "saved".
     */
    void sendTicketAndUpdateDB(final Ticket ticket, final Intent returnIntent) {
        if (!enabled ) return;

        sendHandler.post(new Runnable() {
            @Override
            public void run() {
                String ticketId = sendTicket(ticket.toJSONObject());
                Log.d(TAG, "Response: " + ticketId);
                // An empty string is the only failure signal sendTicket gives, whether the cause
                // is a missing key, a network error or a status other than 201.
                boolean sent = !ticketId.isEmpty();
                if (sent) {
                    ticket.setTicketId(ticketId);
                    ticket.setSent(true);
                }
                returnIntent.putExtra("time", ticket.getTimestamp());
                returnIntent.putExtra("sent", sent);
                returnIntent.putExtra("ticketId", ticket.getTicketId());
                Log.d(TAG, "saving to db");
                // The broadcast is sent from the write callbacks, so receivers learn the upload
                // result and the storage result together: "saved" is true on onWriteComplete and
                // false on onError.
                databaseHelperApp.writeToDb(ticket, new DatabaseHelperAppDB.DBQueryListener() {
                    @Override
                    public void onWriteComplete(long id) {
                        returnIntent.putExtra("saved", true);
                        context.sendBroadcast(returnIntent);
                    }

                    @Override
                    public void onResults(List<?> results) {

                    }

                    @Override
                    public void onError(String error) {
                        returnIntent.putExtra("saved", false);
                        context.sendBroadcast(returnIntent);
                    }
                });
            }
        });
    }

    /**
     * Wraps the ticket as {"apiKey": key, "version": 3, "data": ticket}, POSTs it as UTF-8 JSON,
     * and returns the ticket id only when the server answers 201 with a quoted body; every other
     * path returns "".
     */
    private String sendTicket(JSONObject ticket) {
        String apiKey = InternalSettings.getApiKey();
        // Without a key nothing is sent, and the ticket is stored as unsent.
        if (apiKey == null || apiKey.isEmpty()) {
            Log.w(TAG, "API key is " + (apiKey == null ? "null" : "empty") + " cannot send ticket!!!");
            return "";
        }

        final String charset = "utf-8";
        final String method = "POST";
        URL endpointUrl;
        JSONObject baseJson;

        try {
            baseJson = new JSONObject();
            baseJson.put("apiKey", InternalSettings.getApiKey());
            baseJson.put("version", 3);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return "";
        }

        String JSONString;
        try {
            baseJson.put("data", ticket);
            JSONString = baseJson.toString();
            // log only the ticket data, never the API key
            Log.d(TAG, ticket.toString());
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            return "";
        }

        try {
            // The default endpoint is replaced when the license key equals one of two fixed
            // values, compared without regard to case.
            endpointUrl = new URL("https://api.development.tickets.example/csv/ticket");
            if (InternalSettings.getLicenseKey().equalsIgnoreCase("LICENSE_KEY_PLACEHOLDER_1")) {
                endpointUrl = new URL("https://poc.tickets.example/csv/ticket");
            }
            if (InternalSettings.getLicenseKey().equalsIgnoreCase("LICENSE_KEY_PLACEHOLDER_2")) {
                endpointUrl = new URL("https://receiver.tickets.example/csv/ticket");
            }
            Log.d(TAG, endpointUrl.toString());
            String contentType = "application/json";

            final HttpsURLConnection urlConn = (HttpsURLConnection) endpointUrl.openConnection();
            urlConn.setDoOutput(true);
            urlConn.setUseCaches(false);
            urlConn.setRequestProperty("charset", charset);
            urlConn.setRequestMethod(method);
            urlConn.setRequestProperty("Content-Type", contentType);
            urlConn.connect();

            int responseCode;
            try {
                // write JSON to output
                DataOutputStream out = new DataOutputStream(urlConn.getOutputStream());
                try {
                    out.write(JSONString.getBytes("UTF8"));
                    out.flush();
                } finally {
                    out.close();
                }

                // Reading the status completes the request. On an IOException the connection is
                // closed and the exception is rethrown to the outer catch, which returns "".
                responseCode = urlConn.getResponseCode();
            } catch (IOException ioe) {
                urlConn.disconnect();
                throw ioe;
            }
            Log.d(TAG, responseCode + "");
            // Only 201 Created counts as success; a 200, for example, returns "" and the ticket
            // stays unsent.
            if (responseCode != HttpsURLConnection.HTTP_CREATED) {
                urlConn.disconnect();
                return "";
            }
            String response = null;
            try {
                // At this point responseCode is always 201, so readResponse reads the input
                // stream.
                response = readResponse(responseCode, urlConn);
            } catch (IOException ioe) {
                Log.w(TAG, ioe.toString());
                return "";
            } finally {
                urlConn.disconnect();
            }
            // the ticket id is returned as a quoted string
            if (response != null && response.startsWith("\"") && response.endsWith("\"")) {
                // For example, a body of "42" including its quotes yields 42, while 42 without
                // quotes yields "".
                return response.substring(1, response.length() - 1);
            }
            return "";
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            return "";
        }
    }

    /**
     * Concatenates every line of the body with the line breaks removed, reading the input stream
     * for 201 and the error stream for any other code.
     */
    private String readResponse(int responseCode, final HttpsURLConnection urlConn) throws IOException {
        StringBuilder response = new StringBuilder();
        if (responseCode == HttpsURLConnection.HTTP_CREATED) {
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(urlConn.getInputStream()));
            String currentLine;
            while ((currentLine = br.readLine()) != null) {
                response.append(currentLine);
            }
        } else {
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(urlConn.getErrorStream()));
            String currentLine;
            while ((currentLine = br.readLine()) != null) {
                response.append(currentLine);
            }
        }
        return response.toString();
    }

    /**
     * Holds one stored ticket row: its database id, timestamp and JSON text. sendUnsentTickets
     * rewrites json to include the ticket_id before calling updateTicketToSent.
     */
    static class UnsentTicket {
        int id;
        long timestamp;
        String json;

        UnsentTicket(int id, long timestamp, String json) {
            this.id = id;
            this.timestamp = timestamp;
            this.json = json;
        }
    }
}
