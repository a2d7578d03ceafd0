/*
 * Turns a JSON description of a VPN endpoint into a WireGuard text profile, stores it under the
 * app cache as a plain .conf or a one-entry zip, and hands it to the WireGuard app. A caller
 * builds the text with buildConfig, writes it with writeConf or writeZip, then passes the file to
 * importConfToWireGuard or importZipToWireGuard. Those import methods expose the file through a
 * FileProvider URI and try a chain of intents until one starts. Each of them, like connectTunnel,
 * first checks that the WireGuard package is present and otherwise sends the user to its store
 * page. connectTunnel later asks that app to bring up the tunnel named TUNNEL_NAME and opens it
 * for the user.
 */
package com.ralsara.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * WireGuard integration.
 *
 * Builds a .conf profile from the endpoint data and hands it to the WireGuard app.
 */
public class WireGuardHelper {
    /**
     * Used both as the profile file name and as the tunnel name that connectTunnel sends, so
     * changing it changes both together.
     */
    public static final String TUNNEL_NAME = "RalsaRa";
    public  static final String WG_PKG = "com.wireguard.android";

    public static String buildConfig(JSONObject vpn) throws Exception {
        return "[Interface]\n" +
            "PrivateKey = " + vpn.getString("clientPrivateKey") + "\n" +
            "Address = " + vpn.getString("assignedIp") + "/32\n" +
            "DNS = 1.1.1.1, 8.8.8.8\n\n" +
            "[Peer]\n" +
            "PublicKey = " + vpn.getString("serverPublicKey") + "\n" +
            "Endpoint = " + vpn.getString("serverEndpoint") + "\n" +
            "AllowedIPs = 0.0.0.0/0\n" +
            "PersistentKeepalive = 25\n";
    }

    /**
     * Writes to a fixed path under the cache directory, so each call overwrites the previous
     * profile; importZipToWireGuard relies on finding this file next to the zip.
     */
    public static File writeConf(Context context, String conf) throws IOException {
        File dir = new File(context.getCacheDir(), "wireguard");
        if (!dir.exists()) dir.mkdirs();
        File confFile = new File(dir, TUNNEL_NAME + ".conf");
        try (FileOutputStream out = new FileOutputStream(confFile)) {
            out.write(conf.getBytes(StandardCharsets.UTF_8));
        }
        return confFile;
    }

    /**
     * Uses the same cache subdirectory as writeConf and stores the profile as the archive's only
     * entry, named after TUNNEL_NAME.
     */
    public static File writeZip(Context context, String conf) throws IOException {
        File dir = new File(context.getCacheDir(), "wireguard");
        if (!dir.exists()) dir.mkdirs();
        File zip = new File(dir, "ralsara-wireguard.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(TUNNEL_NAME + ".conf"));
            out.write(conf.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return zip;
    }

    public static File copyToDownloads(Context context, File source) throws IOException {
        // On Android 10 and later the file goes through MediaStore instead of a direct path;
        // IS_PENDING stays 1 while bytes are copied and is reset to 0 afterwards, so the entry
        // becomes visible only when complete. This branch returns the source file, not a Downloads
        // file, since the new entry is known only by its content URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME,
                "ralsara-wireguard.zip");
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                "application/zip");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = context.getContentResolver().insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("Could not create Downloads file");
            try (FileInputStream input = new FileInputStream(source);
                 OutputStream output = context.getContentResolver().openOutputStream(uri)) {
                // openOutputStream may return null, so the copy stops with an IOException instead
                // of a NullPointerException.
                if (output == null) throw new IOException("Could not write Downloads file");
                byte[] buffer = new byte[8192];
                int size;
                while ((size = input.read(buffer)) > 0) output.write(buffer, 0, size);
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            context.getContentResolver().update(uri, values, null, null);
            return source;
        }

        // Before Android 10 the zip is copied into the public Downloads directory, replacing any
        // file of the same name, and that copy is returned.
        File dir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS);
        if (!dir.exists()) dir.mkdirs();
        File target = new File(dir, "ralsara-wireguard.zip");
        copyFile(source, target);
        return target;
    }

    /**
     * Copies in 8 KB chunks until read returns -1 at end of stream; both streams are closed even
     * when a write throws.
     */
    private static void copyFile(File source, File target) throws IOException {
        try (FileInputStream input = new FileInputStream(source);
             OutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int size;
            while ((size = input.read(buffer)) > 0) output.write(buffer, 0, size);
        }
    }

    /**
     * The authority must match the FileProvider declared for this app, and getUriForFile throws
     * IllegalArgumentException for a file outside that provider's configured paths.
     */
    public static Uri uriFor(Context context, File file) {
        return FileProvider.getUriForFile(context,
            "com.ralsara.app.fileprovider", file);
    }

    /**
     * Looks up the package with the flags overload on Android 13 and later and the int overload
     * before it. If the lookup throws, a launch-intent query is tried, and false is returned only
     * when that also finds nothing or throws.
     */
    public static boolean isWireGuardInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(WG_PKG, PackageManager.PackageInfoFlags.of(0));
            } else {
                pm.getPackageInfo(WG_PKG, 0);
            }
            return true;
        } catch (Exception ignored) {
            try { return pm.getLaunchIntentForPackage(WG_PKG) != null; }
            catch (Exception ignored2) { return false; }
        }
    }

    /**
     * Shows the hint first, then tries the market: link; if no activity handles it, startActivity
     * throws and the web page for the same package is opened instead.
     */
    public static void openWireGuardStore(Context context) {
        Toast.makeText(context, "Install the official WireGuard app, then come back and tap Import again.",
            Toast.LENGTH_LONG).show();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + WG_PKG));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + WG_PKG));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Grants read access to the WireGuard package directly, in addition to the flag on each
     * intent; a failed grant is ignored so the intent attempts still run.
     */
    public static void grantWg(Context context, Uri uri) {
        try {
            context.grantUriPermission(WG_PKG, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {}
    }

    /**
     * Tries up to four hand-offs in order and stops at the first whose startActivity does not
     * throw. These are a VIEW limited to the WireGuard package with its profile MIME type, the
     * same intent retyped as text/plain, a SEND to that package carrying the URI as a stream, and
     * finally an unrestricted chooser. Only the chooser's start is unguarded, so its failure
     * reaches the caller.
     */
    public static void importConfToWireGuard(Context context, File confFile) {
        if (!isWireGuardInstalled(context)) { openWireGuardStore(context); return; }
        Uri uri = uriFor(context, confFile);
        grantWg(context, uri);

        Intent v = new Intent(Intent.ACTION_VIEW);
        v.setDataAndType(uri, "application/x-wireguard-profile");
        v.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        v.setPackage(WG_PKG);
        try { context.startActivity(v); return; } catch (Exception ignored) {}

        v.setType("text/plain");
        try { context.startActivity(v); return; } catch (Exception ignored) {}

        Intent s = new Intent(Intent.ACTION_SEND);
        s.setType("text/plain");
        s.putExtra(Intent.EXTRA_STREAM, uri);
        s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        s.setPackage(WG_PKG);
        try { context.startActivity(s); return; } catch (Exception ignored) {}

        Intent chooser = Intent.createChooser(
            new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "text/plain")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            "Open " + TUNNEL_NAME + ".conf with WireGuard");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * If writeConf's file sits beside the zip, as it does for the cache zip from writeZip, the
     * plain profile is imported instead and the zip is never offered. Otherwise the zip goes to
     * WireGuard by VIEW, then through a SEND chooser.
     */
    public static void importZipToWireGuard(Context context, File zipFile) {
        File conf = new File(zipFile.getParentFile(), TUNNEL_NAME + ".conf");
        if (conf.exists()) { importConfToWireGuard(context, conf); return; }

        if (!isWireGuardInstalled(context)) { openWireGuardStore(context); return; }
        Uri uri = uriFor(context, zipFile);
        grantWg(context, uri);

        Intent v = new Intent(Intent.ACTION_VIEW);
        v.setDataAndType(uri, "application/zip");
        v.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        v.setPackage(WG_PKG);
        try { context.startActivity(v); return; } catch (Exception ignored) {}

        Intent chooser = Intent.createChooser(
            new Intent(Intent.ACTION_SEND).setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            "Import to WireGuard");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Sends a broadcast asking WireGuard to raise the tunnel named TUNNEL_NAME, ignoring any
     * failure to send, then opens the app and asks the user to switch the tunnel on. The prompt
     * appears whatever the broadcast achieved, since sendBroadcast returns no result.
     */
    public static void connectTunnel(Context context) {
        if (!isWireGuardInstalled(context)) { openWireGuardStore(context); return; }
        Intent up = new Intent("com.wireguard.android.action.SET_TUNNEL_UP");
        up.setPackage(WG_PKG);
        up.putExtra("tunnel", TUNNEL_NAME);
        try { context.sendBroadcast(up); } catch (Exception ignored) {}

        // When no launch intent exists, only the toast is shown and nothing is started.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(WG_PKG);
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
            Toast.makeText(context, "Open " + TUNNEL_NAME + " in WireGuard and turn the switch ON.",
                Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "Open WireGuard and turn " + TUNNEL_NAME + " ON.",
                Toast.LENGTH_LONG).show();
        }
    }
}
