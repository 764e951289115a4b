/*
 * Turns numbered messages into OverlayService preference updates. Codes 1 to 24 each pick one
 * preference key and pass it, with the message's Bundle, to onPreferenceChanged. Code 25 applies a
 * license flag, and any other code falls to Handler's default handling. The held context must be
 * an OverlayService, since every case casts it. These codes are separate from the ones
 * ActivityHandler reads, though some numbers coincide.
 */
package com.ralnora.systemglow.services;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * Forwards preference change messages to the OverlayService.
 */
public class OverlaySettingsHandler extends Handler {
	/**
	 * The cast to OverlayService happens on each message rather than at construction.
	 */
	private Context context;

    public OverlaySettingsHandler(Context context) {
		this.context = context;
	}

	@Override
    public void handleMessage(Message msg) {
        // getData never returns null, because Message creates an empty Bundle on demand, so
        // onPreferenceChanged always receives a Bundle.
        switch (msg.what) {
            // Codes map one-to-one to keys; the sender and OverlayService must use the same
            // numbering, since nothing here checks that the Bundle fits the key.
            case 1:
                ((OverlayService) context).onPreferenceChanged("serviceDisabledFromActivity", msg.getData());
                break;
            case 2:
                ((OverlayService) context).onPreferenceChanged("notificationPriority", msg.getData());
                break;
            case 3:
                ((OverlayService) context).onPreferenceChanged("colorCpuBarRed", msg.getData());
                break;
            case 4:
                ((OverlayService) context).onPreferenceChanged("colorCpuFreqBarRed", msg.getData());
                break;
            case 5:
                ((OverlayService) context).onPreferenceChanged("colorNetworkWifiBarRed", msg.getData());
                break;
            case 6:
                ((OverlayService) context).onPreferenceChanged("colorNetworkDataBarRed", msg.getData());
                break;
            case 7:
                ((OverlayService) context).onPreferenceChanged("animate", msg.getData());
                break;
            case 8:
                ((OverlayService) context).onPreferenceChanged("cpuMonitorEnabled", msg.getData());
                break;
            // Codes 8 to 10, 11 to 13, 14 to 16 and 19 to 21 each follow the same order: CPU, CPU
            // frequency, then network.
            case 9:
                ((OverlayService) context).onPreferenceChanged("cpuFreqMonitorEnabled", msg.getData());
                break;
            case 10:
                ((OverlayService) context).onPreferenceChanged("networkMonitorEnabled", msg.getData());
                break;
            case 11:
                ((OverlayService) context).onPreferenceChanged("cpuRefreshRate", msg.getData());
                break;
            case 12:
                ((OverlayService) context).onPreferenceChanged("cpuFreqRefreshRate", msg.getData());
                break;
            case 13:
                ((OverlayService) context).onPreferenceChanged("networkRefreshRate", msg.getData());
                break;
            case 14:
                ((OverlayService) context).onPreferenceChanged("cpuBarHeightDp", msg.getData());
                break;
            case 15:
                ((OverlayService) context).onPreferenceChanged("cpuFreqBarHeightDp", msg.getData());
                break;
            case 16:
                ((OverlayService) context).onPreferenceChanged("networkBarHeightDp", msg.getData());
                break;
            case 17:
                ((OverlayService) context).onPreferenceChanged("networkTrafficMaxBps", msg.getData());
                break;
            case 18:
                ((OverlayService) context).onPreferenceChanged("hideWithStatusBar", msg.getData());
                break;
            case 19:
                ((OverlayService) context).onPreferenceChanged("cpuBarPosition", msg.getData());
                break;
            case 20:
                ((OverlayService) context).onPreferenceChanged("cpuFreqBarPosition", msg.getData());
                break;
            case 21:
                ((OverlayService) context).onPreferenceChanged("networkBarPosition", msg.getData());
                break;
            case 22:
                ((OverlayService) context).onPreferenceChanged("bottomPositionAboveNavBar", msg.getData());
                break;
            case 23:
                ((OverlayService) context).onPreferenceChanged("animateWhileCharging", msg.getData());
                break;
            case 24:
                ((OverlayService) context).onPreferenceChanged("displayText", msg.getData());
                break;
            // Reads the boolean under key A_DESCUIAT. When the key is absent, Bundle.getBoolean
            // yields false, giving the same call ActivityHandler makes for code 10.
            case 25:
                ((OverlayService) context).applyLicenseState(msg.getData().getBoolean("A_DESCUIAT"));
                break;
            // Unknown codes go to Handler's default, which does nothing with them.
            default:
                super.handleMessage(msg);
        }
    }
}
