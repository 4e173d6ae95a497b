/*
 * Network calls block the calling thread on one shared OkHttp client and turn each failure into a
 * console line plus null, an empty reply or no file, rather than an exception. The typeface
 * helpers work as a pair: getParentView finds the outermost group and applyTypeface walks down
 * from it.
 */
package mobile.mahavira.zorex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Shared helpers: fonts, keypad, network state, the Solar Hijri date, and the HTTP calls to the
 * cloud.
 */
public class Func {
  /**
   * One client for all calls, so its 10 s connect and 20 s read limits apply to every request.
   */
  private static final OkHttpClient client = new OkHttpClient.Builder ()
      .connectTimeout (10, TimeUnit.SECONDS)
      .readTimeout (20, TimeUnit.SECONDS)
      .build ();
  private static final MediaType JSON = MediaType.parse ("application/json; charset=utf-8");

  /**
   * The outermost ViewGroup that holds the view, so a typeface reaches the whole screen.
   */
  static ViewGroup getParentView (View view) {
    // Starts from the view itself when it is a group; the result stays null only when the view is
    // not a group and has no group parent.
    ViewGroup parent = view instanceof ViewGroup ? (ViewGroup) view : null;
    ViewParent temp = view.getParent ();
    while (temp instanceof ViewGroup) {
      parent = (ViewGroup) temp;
      temp = temp.getParent ();
    }
    return parent;
  }

  static Typeface getTypeface (Context context) {
    return Typeface.createFromAsset (context.getAssets (), "bakh.ttf");
  }

  /**
   * Sets the typeface on every TextView inside the group, at any depth.
   */
  static void applyTypeface (ViewGroup group, Typeface typeface) {
    if (group == null) {
      return;
    }
    for (int i = 0; i < group.getChildCount (); i++) {
      View child = group.getChildAt (i);
      // Buttons and edit boxes are TextViews too, so they get the font; a TextView is not searched
      // further.
      if (child instanceof TextView) {
        ((TextView) child).setTypeface (typeface);
      } else if (child instanceof ViewGroup) {
        applyTypeface ((ViewGroup) child, typeface);
      }
    }
  }

  static void setFont (Context context, TextView view, String asset) {
    view.setTypeface (Typeface.createFromAsset (context.getAssets (), asset));
  }

  static void showKeypad (Context context, View view) {
    InputMethodManager imm = (InputMethodManager) context.getSystemService (Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput (view, InputMethodManager.SHOW_IMPLICIT);
  }

  static void hideKeypad (Context context, View view) {
    InputMethodManager imm = (InputMethodManager) context.getSystemService (Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow (view.getWindowToken (), 0);
  }

  static boolean isNetworkAvailable (Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo ();
    // No active network gives false instead of a dereference of null.
    return info != null && info.isConnected ();
  }

  /**
   * Gregorian year, month (1-12) and day to the Solar Hijri {year, month (1-12), day}.
   */
  static int[] convertCalendar (int year, int month, int day) {
    int[] days_before_month = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
    // The current year's leap day is counted only from March on: for 2024, month 2 gives (2024 +
    // 3) / 4 = 506 and month 3 gives (2025 + 3) / 4 = 507.
    int leap_year = month > 2 ? year + 1 : year;
    // For 2024-03-20: leap_year 2025, days = 355666 + 738760 + 507 - 21 + 6 + 20 + 59 = 1094997.
    long days = 355666 + 365L * year + (leap_year + 3) / 4 - (leap_year + 99) / 100 + (leap_year + 399) / 400
        + day + days_before_month[month - 1];
    // 12053 is the days in 33 years with 8 leap days and 1461 in 4 years with one; 1094997 = 90 *
    // 12053 + 10227 gives 1375, then 10227 = 7 * 1461 + 0 adds 28, so 1403 with days 0.
    long solar_year = -1595 + 33 * (days / 12053);
    days %= 12053;
    solar_year += 4 * (days / 1461);
    days %= 1461;
    // In a 4-year block the first year holds days 0 to 365 and each later year 365 days, hence the
    // shift by one.
    if (days > 365) {
      solar_year += (days - 1) / 365;
      days = (days - 1) % 365;
    }
    int solar_month;
    int solar_day;
    // The first six months have 31 days (6 * 31 = 186) and the rest 30, so days 0 gives month 1
    // day 1 and 2024-03-20 becomes {1403, 1, 1}.
    if (days < 186) {
      solar_month = 1 + (int) (days / 31);
      solar_day = 1 + (int) (days % 31);
    } else {
      solar_month = 7 + (int) ((days - 186) / 30);
      solar_day = 1 + (int) ((days - 186) % 30);
    }
    return new int[] {(int) solar_year, solar_month, solar_day};
  }

  static JSONObject sendData (JSONObject json, String url) {
    return sendData (json, url, true);
  }

  /**
   * Posts the JSON and returns the reply's JSON, or null without a connection or a JSON reply.
   */
  static JSONObject sendData (JSONObject json, String url, boolean show_log) {
    // The body is read whatever the HTTP status; a body that is not JSON makes the JSONObject
    // constructor throw, so it is logged once more as the error and null comes back.
    Request request = new Request.Builder ().url (url).post (RequestBody.create (JSON, json.toString ())).build ();
    try (Response response = client.newCall (request).execute ()) {
      String text = response.body ().string ();
      C.consoleLog ("post " + url + ": " + text, show_log);
      return new JSONObject (text);
    } catch (Exception e) {
      C.consoleLog ("post " + url + ": " + e, show_log);
      return null;
    }
  }

  /**
   * Posts the form and returns the reply's text, or "" when it fails.
   */
  static String sendData (FormBody form, String url) {
    Request request = new Request.Builder ().url (url).post (form).build ();
    try (Response response = client.newCall (request).execute ()) {
      // Any HTTP status returns its body text; only a transport or read failure takes the catch.
      return response.body ().string ();
    } catch (Exception e) {
      C.consoleLog (e);
      return "";
    }
  }

  static void downloadFile (String url, String path) {
    Request request = new Request.Builder ().url (url).build ();
    try (Response response = client.newCall (request).execute ()) {
      // A non-success status writes no file and logs nothing.
      if (response.isSuccessful ()) {
        FileOutputStream out = new FileOutputStream (path);
        // The whole body is held in memory before it is written.
        out.write (response.body ().bytes ());
        out.close ();
      }
    } catch (Exception e) {
      C.consoleLog (e);
    }
  }

  static void showUrl (String url, Context context) {
    context.startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse (url)));
  }
}
