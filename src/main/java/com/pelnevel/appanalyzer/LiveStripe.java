/*
 * Draws a small translucent strip over other apps showing live download and upload speeds, a
 * warning icon when a bandwidth estimate is active, and the current radio technology with its
 * signal strength. One shared instance owns the window and its view. onStart reads the placement
 * and attaches the view, the scan callbacks feed speeds, the signal and Wi-Fi callbacks feed
 * technology and signal, and onShutdown detaches the view. Each callback caches its values in
 * fields, so an update from one source redraws the whole strip with the last values from the
 * others. The inner view posts every change to the main thread, so callers may run on any thread.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

class LiveStripe {
    private static final String TAG = "LiveStrip";

    private static final int WIFI_LOWER_LIMIT = 3000;

    Context ctx;
    private WindowManager wmgr;

    /**
     * While true, cellular signal updates are ignored, so the Wi-Fi signal and label stay on
     * screen until onWifiDisconnected clears this flag.
     */
    private boolean wifiConnected;

    private WindowManager.LayoutParams overlayParams;
    private HUDView overlayView;

    private int optHudLocation;
    private boolean optShowMonitorOnlyOnBWEstimate;
    private boolean enabled;

    /**
     * These are the last values from each source. A scan update redraws with the last signal and
     * tech, and a signal or Wi-Fi update redraws with the last speeds.
     */
    private double dspeed;
    private double uspeed;
    private double dest;
    private double uest;
    private int signalStrength;
    private String tech;


    /**
     * Created once by getInstance. The Context passed on the first call is kept, and Contexts
     * passed on later calls are ignored.
     */
    private static volatile LiveStripe INSTANCE;

    synchronized static LiveStripe getInstance(Context ctx) {
        if (INSTANCE == null) {
            INSTANCE = new LiveStripe(ctx);
        }
        return INSTANCE;
    }

    private LiveStripe(Context ctx) {
        this.ctx = ctx;
        wmgr = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Placements 1 to 6 pick a screen corner or edge centre, and any other value turns the strip
     * off and removes its view. A valid placement rebuilds the view only when it differs from the
     * current one, so repeating the same value does nothing. Example: with current 2, a new 5
     * removes the view and sets it up at the bottom end, while 0 or 7 resets the placement to 0
     * and removes it.
     */
    void setPlacement(int placement) {
        Log.d(TAG, "Setting placement");
        enabled = placement > 0 && placement < 7;

        if(!enabled) {
            optHudLocation = 0;
            removeOverlayView();
        }

        if(enabled && optHudLocation != placement) {
            optHudLocation = placement;
            removeOverlayView();
            setUpOverlayView();
        }

    }

    private void showOverlayView() {
        if(overlayView != null)
            overlayView.show();
    }

    private void hideOverlayView() {
        if(overlayView != null)
            overlayView.hide();
    }

    /**
     * Detaches the view and drops the reference, so the next setUpOverlayView creates and adds a
     * fresh view. With no view attached it does nothing.
     */
    void removeOverlayView() {
        if(overlayView != null) {
            wmgr.removeView(overlayView);
            overlayView = null;
        }
    }

    /**
     * Does nothing until a view exists. The view is made visible on every update, so a hidden
     * strip reappears with the next data.
     */
    private void setOverlayInfo(double downSpeed, double upSpeed, double downEstimate, double upEstimate, String radioTech, int signalStrength) {
        if(overlayView != null) {
            long low = NetInfo.isWifiConnected() ? WIFI_LOWER_LIMIT : 0;
            boolean vis = true;
            overlayView.setOverlayInfo(downSpeed, upSpeed, downEstimate, upEstimate, radioTech, signalStrength, vis);
        }
    }

    private long lastPermissionCheck;
    private final long checkInterval = 15000;

    /**
     * Returns without a view when the strip is disabled, when the device is below API 23, or when
     * the app may not draw overlays, so callers must tolerate overlayView staying null. The window
     * is neither focusable nor touchable, so taps pass through to the app below. From Android O
     * on, apps must use TYPE_APPLICATION_OVERLAY, which is why the window type is chosen by
     * version.
     */
    private void setUpOverlayView() {
        long timeNow = Time.getMonotonicTimeInMillis();

        if (!enabled || Build.VERSION.SDK_INT < 23)
            return;
        lastPermissionCheck = timeNow;
        if (!Settings.canDrawOverlays(ctx)) {
            Log.d(TAG, "No permission to show live stripe / live stripe disabled");
            return;
        }
        overlayParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        // Placement codes: 1 top start, 2 top end, 3 top centre, 4 bottom start, 5 bottom end, 6
        // bottom centre. Any other value falls back to top centre.
        switch (optHudLocation) {
            case 1:
                overlayParams.gravity = Gravity.TOP | Gravity.START; // "START" is language-independdent so it works on RTL languages
                break;
            case 2:
                overlayParams.gravity = Gravity.TOP | Gravity.END;
                break;
            case 3:
                overlayParams.gravity = Gravity.TOP | Gravity.CENTER;
                break;
            case 4:
                overlayParams.gravity = Gravity.BOTTOM | Gravity.START;
                break;
            case 5:
                overlayParams.gravity = Gravity.BOTTOM | Gravity.END;
                break;
            case 6:
                overlayParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
                break;
            default:
                overlayParams.gravity = Gravity.TOP | Gravity.CENTER;
                break;
        }
        // An existing view is repositioned with the new parameters rather than added a second
        // time, which the window manager would reject.
        if(overlayView == null) {
            overlayView = new HUDView(ctx);
            wmgr.addView(overlayView, overlayParams);
        } else
            wmgr.updateViewLayout(overlayView, overlayParams);
        Log.d("Strip", "initializing strip");
    }

    /**
     * The strip itself is a vertical layout inflated from the hud layout on a semi-transparent
     * black background. It starts hidden until the first update.
     */
    class HUDView extends LinearLayout {

        private Handler UIthread;
        private TextView textD, textU, textTech, textSignal;
        private ImageView iconD, iconU;
        private final static String uploadPrefix = "↑ ";
        private final static String downloadPrefix = "↓ ";

        public HUDView(final Context context) {
            super(context);
            // Bound to the main looper, so posted updates touch the views on the UI thread
            // whichever thread calls show, hide or setOverlayInfo.
            UIthread = new Handler(context.getMainLooper());

            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setBackgroundColor(Color.BLACK);
            getBackground().setAlpha(135);
            setVisibility(GONE);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflate the layout into this View
            inflater.inflate(R.layout.hud, this, true);

            textD = (TextView) findViewById(R.id.downText);
            textU = (TextView) findViewById(R.id.upText);

            iconD = (ImageView) findViewById(R.id.dwarning);
            iconU = (ImageView) findViewById(R.id.uwarning);

            textTech = (TextView) findViewById(R.id.techText);
            textSignal = (TextView) findViewById(R.id.signalText);

            textD.setText(downloadPrefix + Util.formatSpeed(0.0));
            textU.setText(uploadPrefix + Util.formatSpeed(0.0));
        }

        /**
         * A nonzero estimate marks that direction as estimated: its warning icon shows and its
         * speed turns bold. Only a negative signal strength is shown, as dBm, so 0 or 1 hides the
         * signal text. The tech label width grows with its length in three steps. For example, 5G
         * gives 16 pixels, LTE or Wi-Fi gives 32, and a six-character label gives 40.
         */
        public void setOverlayInfo(final double downSpeed, final double upSpeed, final double downEstimate, final double upEstimate, final String radioTech, final int signalStrength, final boolean vis) {
            UIthread.post(new Runnable() {
                @Override
                public void run() {
                    setVisibility(vis ? VISIBLE : GONE);
                    if(downEstimate != 0) {
                        iconD.setVisibility(View.VISIBLE);
                        textD.setTypeface(null, Typeface.BOLD);
                        textD.setText(downloadPrefix + Util.formatSpeed(downSpeed));
                    } else {
                        iconD.setVisibility(View.GONE);
                        textD.setTypeface(null, Typeface.NORMAL);
                        textD.setText(downloadPrefix + Util.formatSpeed(downSpeed));
                    }
                    if(upEstimate != 0) {
                        iconU.setVisibility(View.VISIBLE);
                        textU.setTypeface(null, Typeface.BOLD);
                        textU.setText(uploadPrefix + Util.formatSpeed(upSpeed));
                    } else {
                        iconU.setVisibility(View.GONE);
                        textU.setTypeface(null, Typeface.NORMAL);
                        textU.setText(uploadPrefix + Util.formatSpeed(upSpeed));
                    }
                    if(signalStrength < 0) {
                        textSignal.setText(signalStrength + "dBm");
                        textSignal.setWidth(46);
                        textSignal.setVisibility(View.VISIBLE);
                    } else {
                        textSignal.setText("");
                        textSignal.setWidth(0);
                        textSignal.setVisibility(View.GONE);
                    }
                    if(radioTech != null && !radioTech.isEmpty()) {
                        int width;
                        int strlen = radioTech.length();
                        if(strlen <= 2)
                            width = 16;
                        else if (strlen <= 5)
                            width = 32;
                        else
                            width = 40;
                        textTech.setText(radioTech);
                        textTech.setWidth(width);
                        textTech.setVisibility(View.VISIBLE);
                        textTech.setGravity(Gravity.CENTER_HORIZONTAL);
                    } else {
                        textTech.setText("");
                        textTech.setWidth(0);
                        textTech.setVisibility(View.GONE);
                    }

                }
            });
        }
        public void hide() {
            UIthread.post(new Runnable() {
                @Override
                public void run() {
                    setVisibility(GONE);
                }
            });
        }
        public void show() {
            UIthread.post(new Runnable() {
                @Override
                public void run() {
                    setVisibility(VISIBLE);
                }
            });
        }
    }

    /**
     * Reads the stored placement with the same 1 to 6 rule as setPlacement, then attaches the view
     * if allowed. The annotation matches the overlay permission check, which needs API 23.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onStart() {
        optShowMonitorOnlyOnBWEstimate = false;
        optHudLocation = InternalSettings.getHUDPlacement();
        enabled = optHudLocation > 0 && optHudLocation < 7;
        setUpOverlayView();
    }

    /**
     * Idle and stop only hide the strip. It stays attached, so the next update shows it again.
     */
    public void onScanIdle() {
        hideOverlayView();
    }

    public void onScanUpdate(double dspeed, double uspeed, double dest, double uest) {
        this.dspeed = dspeed;
        this.uspeed = uspeed;
        this.dest = dest;
        this.uest = uest;
        setOverlayInfo(dspeed, uspeed, dest, uest, tech, signalStrength);
    }

    public void onSignalStrengthUpdate(int signalStrength, String tech) {
        Log.d(TAG, "onSignalStrengthUpdate, wifiConnected: " + wifiConnected);
        if(wifiConnected) {
            // If wifi is connected we ignore all other signal updates
            return;
        }
        this.signalStrength = signalStrength;
        this.tech = tech;
        setOverlayInfo(this.dspeed, this.uspeed, this.dest, this.uest, this.tech, this.signalStrength);
    }

    /**
     * The Wi-Fi signal replaces the cellular values and stays until onWifiDisconnected, because
     * signal updates are ignored in the meantime.
     */
    public void onWifiConnected() {
        wifiConnected = true;
        signalStrength = NetInfo.getWifiSignalStrength();
        tech = "Wi-Fi";
        Log.d(TAG, "onWifiConnected");
        setOverlayInfo(dspeed, uspeed, dest, uest, tech, signalStrength);
    }

    /**
     * A signal of 1 and an empty tech hide both the signal text and the tech label until the next
     * cellular signal update fills them.
     */
    public void onWifiDisconnected() {
        if(!wifiConnected) return;
        Log.d(TAG, "onWifiDisconnected");
        wifiConnected = false;
        signalStrength = 1;
        tech = "";
        setOverlayInfo(this.dspeed, this.uspeed, this.dest, this.uest, this.tech, this.signalStrength);
    }

    public void onScanStop() {
        hideOverlayView();
    }

    public void onShutdown() {
        removeOverlayView();
    }

}
