/*
 * Static helpers that show errors as long toasts, report installed packages and their versions as
 * JSON built from the package manager, and read a hardware address by running a shell command. The
 * two JSON builders catch JSONException and send its text to displayExceptionMessage instead of
 * throwing, so callers still get an object or array back. getDeviceMacAddress depends on callCmd,
 * which returns the first output line that contains a filter string.
 */
package com.pelvarex.atvdownloader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PelvarexUtils {


    public static void displayExceptionMessage(Context ctx, String msg)
    {
        // Display the error in a toast.
        Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Presence is decided only by whether getPackageInfo throws NameNotFoundException; flags 0
     * requests no extra details.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    public static JSONArray getPackagesInstalled(Context ctx)
    {
        PackageManager manager =  ctx.getPackageManager();
        List<PackageInfo> packages = manager.getInstalledPackages(PackageManager.GET_META_DATA);
        JSONArray apps_array = new JSONArray();
        for (PackageInfo app : packages) {
            JSONObject appjson = new JSONObject();
            try {
                appjson.put("package",app.packageName);
                appjson.put("version",String.valueOf(app.versionCode));
                // String.valueOf turns a null versionName into the text "null" instead of leaving
                // the key out.
                appjson.put("versionName",String.valueOf(app.versionName));

            } catch (JSONException e) {
                displayExceptionMessage(ctx,e.toString());
            }
            // The object is appended even when a put failed, so such an entry may lack the later
            // keys.
            apps_array.put(appjson);
        }
        return apps_array;
    }


    public static JSONObject getPackageVersion(Context ctx,String packageName)
    {
        PackageManager manager =  ctx.getPackageManager();
        List<PackageInfo> packages = manager.getInstalledPackages(PackageManager.GET_META_DATA);
        JSONObject appjson = new JSONObject();

        Log.i("Get Package Version >>",packageName);

        try {
            // These defaults are returned when no installed package matches, echoing the name
            // exactly as the caller passed it.
            appjson.put("status","not_found");
            appjson.put("package",packageName);
            for (PackageInfo app : packages) {

                // Names are compared without regard to case, and the loop stops at the first
                // match.
                if (packageName.toLowerCase().equals(app.packageName.toLowerCase())) {
                    // A fresh object drops the "not_found" status and the caller's spelling, so
                    // the installed package's own name is reported.
                    appjson = new JSONObject();
                    appjson.put("status", "found");
                    appjson.put("package", app.packageName);
                    appjson.put("version", String.valueOf(app.versionCode));
                    appjson.put("versionName", String.valueOf(app.versionName));
                    break;
                }

            }
        } catch (JSONException e) {
            displayExceptionMessage(ctx,e.toString());
        }
        Log.i("Installed Version >>",appjson.toString());
        return appjson;
    }

    // Reads the MAC address from the first ifconfig line that reports an HWaddr
    public static String getDeviceMacAddress(Context ctx) {
        String mac="";
        String ret = callCmd("busybox ifconfig","HWaddr");

        // Null here means the command ran but printed no line containing HWaddr.
        if( ret == null){
            return "no mac address";
        }

        if( ret.length() > 0 && ret.contains("HWaddr")){
            // indexOf+6 skips the six letters of "HWaddr" and length()-1 drops the line's last
            // character; for "x HWaddr AA:BB " this gives " AA:BB", which the space removal turns
            // into "AA:BB".
            mac = ret.substring(ret.indexOf("HWaddr")+6, ret.length()-1);
            if( mac.length() > 1){
                mac = mac.replaceAll(" ","");
            }
        }

        return mac;

    }

    // Returns the first output line of cmd containing filter, null if none matches, "" on error
    public static String callCmd(String cmd,String filter) {
        String result = "";
        String line = "";
        try {
            Process proc = Runtime.getRuntime().exec(cmd);
            BufferedReader mReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            while ((line = mReader.readLine()) != null) {
                if( line.contains(filter)){
                    break;
                }
            }
            mReader.close();
            proc.destroy();
            return line;
        }catch (Exception e) {
            e.printStackTrace();
            // A failure to start or read the command yields "", which getDeviceMacAddress passes
            // through as an empty address.
            return result;
        }
    }

}
