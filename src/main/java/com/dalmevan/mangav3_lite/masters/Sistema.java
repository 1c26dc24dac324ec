/*
 * Holds process-wide settings in static fields and offers static helpers for HTTP, number parsing,
 * files, bitmaps and dialogs. InicializaEntorno fills web, source, BD_PATH and StatusBarHeight
 * from a Context; until it runs they keep their empty or zero defaults, and sendError and
 * tryStartDebug build their targets from them. Every HTTP helper gets its connection from the
 * private open, which sets 40-second timeouts and a fixed User-Agent, and the download helpers
 * stream the body through copy. Most helpers catch every exception and hand back "", false, null
 * or 0, or log through c_ControlErrores.addToLog, so callers never see the failure.
 */
package com.dalmevan.mangav3_lite.masters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.util.Log;
import android.view.WindowManager;

import com.dalmevan.mangav3_lite.Application;
import com.dalmevan.mangav3_lite.BuildConfig;
import com.dalmevan.mangav3_lite.R;
import com.jalnenor.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Process-wide settings and helpers. web and source point at the app's server; both come from the
 * server_web setting (res/values/settings.xml).
 */
public class Sistema {

    /**
     * Sent as the User-Agent header on every connection made by open.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13";

    /**
     * Empty until InicializaEntorno; source is then web plus "/datasource/", so sendError posts to
     * web + "/datasource/app_errors.php".
     */
    public static String web = "";
    public static String source = "";
    /**
     * Set with a trailing "/", so callers append names directly, as tryStartDebug does with
     * "debug".
     */
    public static String BD_PATH = "";
    public static String country = "";
    public static String rutaMangas = "";
    public static String zipDescarga = "ZIP";
    public static int idioma = 0;
    public static boolean stupidVariable = false;
    public static boolean parentalControl = true;
    public static boolean auto_descarga_favorito = false;
    public static boolean invertirLectura = false;
    public static boolean isDebug = BuildConfig.DEBUG;
    public static boolean sinPublicidad = false;
    public static int lastRowDisplaySelected = 0;
    public static int pagina_inicio = 0;
    public static int modo_descarga = 1;
    /**
     * Stays 0 unless the platform dimension status_bar_height exists when InicializaEntorno runs.
     */
    public static int StatusBarHeight = 0;

    public enum Network { NONE, WIFI, GPRS }

    public static class c_ControlErrores {

        public enum ErrorLevel { Advertencia, Grave, Critico }

        public static void addToLog(String msg) {
            // String.valueOf turns a null message into the text "null", so logging null never
            // throws.
            Log.e("MangaWorld", String.valueOf(msg));
        }

        /** Logs the error; a critical one is also reported to the server. */
        public static void Error(Exception e, ErrorLevel level) {
            // The enum name leads the line, e.g. "Grave: java.io.IOException: ...".
            addToLog(level + ": " + e);
            // Only Critico reaches the server; Advertencia and Grave are only logged.
            if (level == ErrorLevel.Critico)
                sendError(e.toString());
        }
    }

    public static void InicializaEntorno(Context ctx) {
        web = ctx.getString(R.string.server_web);
        source = web + "/datasource/";
        // The folder sits in the app's internal files directory; mkdirs simply returns false when
        // it already exists.
        File path = new File(ctx.getFilesDir(), "MangaWorld");
        path.mkdirs();
        BD_PATH = path.getAbsolutePath() + "/";
        // getIdentifier returns 0 when no such resource exists, hence the id > 0 guard.
        int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0)
            StatusBarHeight = ctx.getResources().getDimensionPixelSize(id);
    }

    /** Blocking GET of url: the body as text, or "" on any failure. */
    public static String getWebString(String url) {
        try {
            HttpURLConnection con = open(url, null);
            // Any status other than 200, such as 404 or 204, yields "" just like an exception
            // does.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(con.getInputStream(), out);
            // The body is always decoded as UTF-8, whatever charset the response declares, and
            // surrounding whitespace and newlines are dropped.
            return out.toString("UTF-8").trim();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean checkIfURLExists(String url) {
        try {
            HttpURLConnection con = open(url, null);
            // The method must be set before getResponseCode opens the connection; HEAD fetches
            // headers only.
            con.setRequestMethod("HEAD");
            return con.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        }
    }

    /** Sends the text to the server's error script in the background; never fails the caller. */
    public static void sendError(final String text) {
        // The post runs on its own thread, so callers on the main thread avoid Android's
        // NetworkOnMainThreadException and never wait for the server.
        new Thread() {
            @Override
            public void run() {
                try {
                    ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
                    parametros.add(new BasicNameValuePair("comentario", text));
                    // The text travels as the form parameter "comentario".
                    new Post().getServerString(parametros, source + "app_errors.php");
                } catch (Exception e) {
                    Log.e("MangaWorld", "sendError: " + e);
                }
            }
        }.start();
    }

    public static Network chkNetworkStatus2() {
        ConnectivityManager cm = (ConnectivityManager) Application.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, which counts as NONE.
        if (info == null || !info.isConnected())
            return Network.NONE;
        // Any connected type other than Wi-Fi, mobile or otherwise, is reported as GPRS.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? Network.WIFI : Network.GPRS;
    }

    public static Point getScreenSize() {
        Point size = new Point();
        ((WindowManager) Application.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    public static int FromDP2PX(int dp) {
        return Tools.OS.FromDP2PX(Application.getContext(), dp);
    }

    /** Lenient parse: "5" and "5.0" give 5; null, blank or garbage give 0. */
    public static Integer parseInt(CharSequence s) {
        // For example, "7,9" parses to 7.9 and the cast truncates it to 7, "-2.5" gives -2, and
        // values beyond int range clamp to Integer.MAX_VALUE or MIN_VALUE.
        return Integer.valueOf((int) parseDouble(s == null ? null : s.toString()).doubleValue());
    }

    public static Double parseDouble(String s) {
        try {
            // The comma is swapped so "3,5" reads as 3.5; a null s throws inside the try and also
            // yields 0.0.
            return Double.valueOf(s.trim().replace(',', '.'));
        } catch (Exception e) {
            return 0.0;
        }
    }

    public static float parseFloat(String s) {
        return parseDouble(s).floatValue();
    }

    public static long parseLong(String s) {
        // longValue truncates toward zero: "12.9" gives 12.
        return parseDouble(s).longValue();
    }

    /** Opens iuDialogAlert from any thread; no activity is needed. */
    public static void showMessage(Spanned title, Spanned message) {
        Intent intent = new Intent(Application.getContext(), iuDialogAlert.class);
        intent.putExtra(iuDialogAlert.TITULO, title);
        intent.putExtra(iuDialogAlert.MENSAJE, message);
        // Required because the activity is started from the application context rather than from
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Application.getContext().startActivity(intent);
    }

    /** Deletes path and all it holds; the result is that of deleting path itself. */
    public static boolean deleteDirectory(File path) {
        // listFiles gives null when path is not a directory or cannot be read; then only path
        // itself is deleted.
        File[] files = path.listFiles();
        if (files != null)
            for (File f : files)
                if (f.isDirectory())
                    deleteDirectory(f);
                else
                    f.delete();
        // A directory that still holds a child it could not delete is not removed, so this returns
        // false.
        return path.delete();
    }

    public static void descargarArchivo(String url, String destPath) {
        try {
            File dest = new File(destPath);
            // A destination with no parent folder makes getParentFile null; the exception is
            // caught and logged below like any other failure.
            dest.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(dest);
            try {
                copy(open(url, null).getInputStream(), out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            // Errors are only logged; the caller gets no signal that the download failed.
            c_ControlErrores.addToLog("descargarArchivo " + url + ": " + e);
        }
    }

    public static Bitmap getBitmapFromURL(String url, String referer) {
        try {
            // decodeStream returns null when the bytes are not a decodable image, the same result
            // as a failed request.
            return BitmapFactory.decodeStream(open(url, referer).getInputStream());
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes bmp as JPEG to dir/fileName; recycles it afterwards when recycle is set. */
    public static void SaveBitmapToFile(String dir, String fileName, Bitmap bmp, boolean recycle) {
        try {
            new File(dir).mkdirs();
            OutputStream out = new FileOutputStream(new File(dir, fileName));
            try {
                // JPEG at quality 90 of 100, whatever the file name's extension.
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            c_ControlErrores.addToLog("SaveBitmapToFile " + fileName + ": " + e);
        }
        // Recycling happens even when writing failed, so with recycle set the bitmap is unusable
        // afterwards either way.
        if (recycle)
            bmp.recycle();
    }

    /** Pads value with pad up to length, on the left ("I") or on the right ("D"). */
    public static String Rellena(String value, String pad, String side, int length) {
        // The whole pad is added per step, so "7" padded with "0" on "I" to 3 gives "007", but "x"
        // padded with "ab" to 4 gives "ababx"; any side other than "I" pads on the right, and a
        // value already long enough is returned unchanged.
        StringBuilder sb = new StringBuilder(value);
        while (sb.length() < length)
            if ("I".equals(side))
                sb.insert(0, pad);
            else
                sb.append(pad);
        return sb.toString();
    }

    /**
     * Header image lookup for a manga. The image search host is not reachable from the app, so,
     * like CoreManga.getImagenFromGoogleAsynk, this finds none and gives "".
     */
    public static String cargaDeGoogle(CoreManga manga) {
        return "";
    }

    /** In debug mode, asks the last request of post again and keeps the answer in BD_PATH/debug. */
    public static void tryStartDebug(Post post, String fileName) {
        // Release builds write nothing.
        if (!isDebug)
            return;
        try {
            File dir = new File(BD_PATH + "debug");
            dir.mkdirs();
            OutputStream out = new FileOutputStream(new File(dir, fileName));
            try {
                // Writes the text from post.getData() as UTF-8 to BD_PATH/debug/fileName,
                // replacing any earlier file.
                out.write(post.getData().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            c_ControlErrores.addToLog("tryStartDebug " + fileName + ": " + e);
        }
    }

    public static int getNotificationIcon() {
        return R.mipmap.mangaworld;
    }

    private static HttpURLConnection open(String url, String referer) throws Exception {
        // openConnection does not connect yet; the request goes out on getResponseCode or
        // getInputStream, so callers can still change the method.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // 40 seconds to connect, and 40 seconds for each wait on data while reading.
        con.setConnectTimeout(40000);
        con.setReadTimeout(40000);
        con.setRequestProperty("User-Agent", USER_AGENT);
        if (referer != null)
            con.setRequestProperty("Referer", referer);
        return con;
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        } finally {
            // Only the input is closed here; each caller closes its own output.
            in.close();
        }
    }
}
