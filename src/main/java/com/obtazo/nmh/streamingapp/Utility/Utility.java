/*
 * Static helpers for app-level actions: opening the subscription screen, sending the user to the
 * store, and opening feedback with a zipped log attached when one exists, plus a one-line text
 * summary of a UPnP device.
 */
package com.obtazo.nmh.streamingapp.Utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.streamingapp.GoogleSubscriptionActivity;
import com.obtazo.nmh.streamingapp.common.ZipUtils;
import com.obtazo.uicommon.feedback.FeedbackManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.Device;

public class Utility {
    private static final String TAG = "Streaming Utility";

    public static void TriggerUpgrade(Context c) {
        try{
            Intent intent = new Intent(c, GoogleSubscriptionActivity.class);
            c.startActivity(intent);
        } catch (Exception e) {
            // Any failure to start the activity is logged and swallowed, so callers get no signal.
            Log.d(TAG, e.getMessage());
        }

    }
    public static void gotoPlayStore(Context c, String bundle) {
        // Store navigation happens only when the Play services check passes; otherwise the call
        // does nothing.
        if(com.obtazo.commonandroid.Utility. checkGooglePlayServices(c,null, Integer.MIN_VALUE)) {
            com.obtazo.commonandroid.Utility.navigateToGoogleStore(c, bundle);
        }
    }

    public static void showFeedbackActivity(Context c) {
        Uri feedbackLog = exportLogToFile();
        ArrayList<String> tags = new ArrayList<>();
        tags.add("NSP");
        tags.add("Pro");
        InAppBillingStateManager.PurchaseType purchaseType = InAppBillingStateManager.getInstance().getPurchaseType();
        // Paid purchase types are added as an extra tag; Free adds nothing beyond the two fixed
        // tags.
        if (purchaseType != InAppBillingStateManager.PurchaseType.Free) {
            tags.add(purchaseType.toString());
        }

        // With no exported log, the overload without an attachment is used.
        if (feedbackLog != null) {
            FeedbackManager.getInstance().showFeedbackActivity(c,null, tags, feedbackLog);
        }
        else {
            FeedbackManager.getInstance().showFeedbackActivity(c, tags);
        }
    }

    public static Uri exportLogToFile(){
        Uri fileURI = null;

        try {
            // The log and zip are kept in the parent folder of the logger's file; mkdir creates
            // only that last folder level.
            File folder = new File(NSPLoggerManager.getLogPath()).getParentFile();
            if(!folder.exists())
                folder.mkdir();
            String logPath = folder + File.separator + "log.txt";
            String zipPath = folder + File.separator + "log.zip";
            File file=new File(logPath);
            File zipFile = new File(zipPath);
            // Deleting an old zip first means the exists() check after zipping only sees a zip
            // made by this call.
            if (zipFile.exists()) {
                zipFile.delete();
            }
            if(file.exists()){
                List<File> files = new ArrayList<>();
                files.add(new File(logPath));
                ZipUtils.zipFiles(files, new File(zipPath));
                // If zipping produced no file, the raw log is attached instead; when log.txt is
                // absent or anything throws, null is returned.
                if (zipFile.exists()) {
                    fileURI = Uri.fromFile(new File(zipPath));
                } else {
                    fileURI = Uri.fromFile(new File(logPath));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileURI;
    }
    public static String getDeviceInfo(Device device) {
        // Returns an empty string for a null device, otherwise fields as "Label:value;" pairs,
        // e.g. "Model Name:X;Friendly Name:Y;...".
        String deviceInfo = "";

        if(device != null) {
            deviceInfo += "Model Name:" + device.getModelName() + ";";
            deviceInfo += "Friendly Name:" + device.getFriendlyName() + ";";
            deviceInfo += "Location:" + device.getLocation() + ";";
            deviceInfo += "Device Type:" + device.getDeviceType() + ";";
            deviceInfo += "InterfaceAddress:" + device.getInterfaceAddress() + ";";
            deviceInfo += "SSDPIPv4MulticastAddress:" + device.getSSDPIPv4MulticastAddress() + ";";
        }

        return deviceInfo;
    }

}
