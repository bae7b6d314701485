/*
 * Static helpers shared across screens: version-dependent wrappers for colors, HTML and locale;
 * alert, password and progress dialogs; link routing; MD5 hashing; and access to the PromoDatabase
 * store. saveValue and lookupValue build the same prefix-plus-MD5 key, so they match on url and
 * prefix. saveOrUpdate inserts new bookmark ids and hands existing ones to insertIfMissing to be
 * rewritten. Each database helper opens its own PromoDatabase per call.
 */
package app.base.lib.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.app.promomaroc.R;
import com.app.promomaroc.app.AppConfig;

import app.database.PromoDatabase;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    public static int getColor2(int unColorId, Context context) {
        int color;
         // API 23 added the theme-aware overload. Older versions only have the one-argument form,
         // which ignores the theme.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            color = context.getResources().getColor(unColorId,context.getTheme());
        }
        else {
            color = context.getResources().getColor(unColorId);
        }
        return color;
    }

    public static Cursor queryAll(Context context) {
        PromoDatabase db;
        db = new PromoDatabase(context);
        return db.getBookmarks();
    }



    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        Spanned result;
        // FROM_HTML_MODE_LEGACY on API 24+ keeps the same block spacing as the older one-argument
        // call, so text renders alike on both paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }


        return result;
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtmlWithHandlers(String html, Html.ImageGetter images, Html.TagHandler tags) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY,images,tags);
        } else {
            result = Html.fromHtml(html,images,tags);
        }


        return result;
    }

    public static String getBasicAuthHeader() {
        String creds = "API_USER:API_SECRET";
        // NO_WRAP keeps the encoded credentials on one line, since a line break inside a header
        // value would break the request.
        String base64EncodedCredentials = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
        return base64EncodedCredentials.trim();
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }


    public static String formatNumber(Integer size) {
        // Grouping and separators follow the default locale, e.g. 1234567 becomes "1,234,567" in
        // English.
        return NumberFormat.getInstance().format(size).toString();
    }

    public static String lookupValue(Context context, String url, String perfix) {
        PromoDatabase db;
        String _result = "";
        String key = buildHashedKey(url, perfix);

        db = new PromoDatabase(context);

        _result = db.getRequestData(key);

        if (_result.equals("") || _result.isEmpty())
        {
            return "";
        }

        return _result;
    }

    private static String buildHashedKey(String url, String  perfix) {

        // Hashing gives a fixed-length key whatever the URL length, e.g. prefix "feed" gives
        // "feed_" followed by 32 hex digits.
        String hashUrl = md5(url);

        return perfix + "_" + hashUrl;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void applyArabicLocale(Activity act) {
        // Configuration.setLocale and setLayoutDirection need API 17, so older devices keep their
        // own locale.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }
        if (AppConfig.forceArabicLocale == Boolean.TRUE) {

            Locale _locale = new Locale("ar");
            // Setting the default locale as well makes locale-dependent formatting such as
            // formatNumber use Arabic, not only resource lookups.
            Locale.setDefault(_locale);
            Configuration config = act.getResources().getConfiguration();
            config.setLocale(_locale);

            config.setLayoutDirection(_locale);

            act.getResources().updateConfiguration(config, act.getResources().getDisplayMetrics());
        }

    }

    public static void showAlert(Activity activity, String title, String message) {

        AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.AlertDialogCustom_Destructive);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.setTitle(title);
        alert.setMessage(message);
        alert.create().show();

    }

    public static void removeEntry(Context context, String id)
    {
        PromoDatabase db = new PromoDatabase(context);
        db.deleteBookmark(id);
    }


    /**
     * The stored password must be the lowercase hex MD5 of the real one, because the typed text is
     * hashed with md5 before the case-sensitive compare. On a match the dialog closes and
     * openIntent starts. Otherwise a toast is shown and the dialog stays open.
     */
    public static void showPasswordDialog(final Context context, final String password, final Intent openIntent)
    {
        final AppCompatDialog dialog = new AppCompatDialog(context, R.style.PasswordDialogStyle);

        dialog.setContentView(R.layout.dialog_password);
        dialog.setTitle(context.getString(R.string.app_name));
        final TextView passwordField = ( TextView) dialog.findViewById(R.id.txtPassword);
        Button positiveButton = (Button) dialog.findViewById(R.id.btnLogin);
        Button negativeButton = (Button) dialog.findViewById(R.id.btnCancel);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (password.equals(AppUtils.md5(passwordField.getText().toString())))
                {
                    dialog.dismiss();
                    context.startActivity(openIntent);
                }else {
                    Toast.makeText(context, "Invalid Password", Toast.LENGTH_LONG).show();
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Upserts by hashed key: an existing row is updated, otherwise one is inserted, so repeated
     * saves for one url and prefix replace the data rather than adding rows.
     */
    public static void saveValue(Context context, String url, String data, String perfix) {

        String key = buildHashedKey(url, perfix);

        PromoDatabase db = new PromoDatabase(context);

        if (db.countRequests(key) > 0)
        {
            db.updateRequestData(key, data);

        }else {

            db.insertRequest(key, data);
        }

    }

    /**
     * Only updates. When a bookmark with the JSON id is found, its row is rewritten from the JSON
     * fields; otherwise nothing is written.
     */
    public static void insertIfMissing(Context context, String id, JSONObject input)
    {
        PromoDatabase db = new PromoDatabase(context);

        try {
            String _id = String.valueOf(input.getInt("id"));

            if (db.countBookmarks(_id) > 0) {

                    // The row is chosen by the id parameter, while the existence check uses the
                    // JSON id. is_protected is stored as 1 for true and 0 for false.
                    // Integer.valueOf throws NumberFormatException for a non-numeric id, and the
                    // JSONException catch does not handle it.
                    db.updateRequest(Integer.valueOf(id), input.getString("name"),input.getString("category"),input.getString("thumbnail"),
                            input.getString("description"),input.getString("url"),input.getString("timeStamp"),input.getString("author"),
                            !input.getBoolean("is_protected") ? 0 : 1, input.getString("post_password"));

            }

        }
        catch (JSONException e) {
            // Entries with missing fields are skipped.
        }
    }

    public static void saveOrUpdate(Context context, JSONObject input)
    {
        PromoDatabase db = new PromoDatabase(context);

        // A required key that is missing or of the wrong type throws JSONException before any
        // write, so nothing is stored for that entry.
        try {
            String _id = String.valueOf(input.getInt("id"));

            // A count of zero means a new id, so the whole record is inserted. An existing id goes
            // to insertIfMissing and is overwritten with the new fields.
            if (db.countBookmarks(_id) <= 0) {

                db.insertBookmark(input.getInt("id"),input.getString("name"),input.getString("category"),input.getString("thumbnail"),
                        input.getString("description"),input.getString("url"),input.getString("timeStamp"),input.getString("author"),
                        !input.getBoolean("is_protected") ? 0 : 1, input.getString("post_password"));

            } else {

                insertIfMissing(context, String.valueOf(input.getInt("id")), input);
            }

        }
        catch (JSONException e) {
            // Entries with missing fields are skipped.
        }
    }

    public static boolean shouldOpenExternally(String url) {

        Log.d("urlShouldOpenExternally", "URL: " + url.toString());
        Log.d("urlShouldOpenExternally", "TW: " + url.contains("twitter.com"));
        Log.d("urlShouldOpenExternally", "FB: " + url.contains("facebook.com"));

        if (url.contains("facebook.com") || url.contains("twitter.com")) return false;

        String[] domains = AppConfig.internalDomains;

        if (domains.length > 0) {

            for (String domain: domains) {

                Log.d("urlShouldOpenExternally", domain + ": " + url.contains(domain));

                if (url.contains(domain)) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Builds the dialog with its message but does not show it. The caller must call show() and
     * later dismiss().
     */
    public static AppCompatDialog showProgressDialog(Context context, String title, String message) {
        final AppCompatDialog dialog =
                new AppCompatDialog(context, R.style.PasswordDialogStyle);

        dialog.setContentView(R.layout.dialog_progress);
        dialog.setTitle(title);

        TextView messageControl = dialog.findViewById(R.id.message);
        messageControl.setText(message);

        return dialog;
    }


    public static String md5(String s) {
        try {

            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Uses the platform default charset, so non-ASCII input is hashed as the bytes of that
            // encoding.
            byte[] bytes = s.getBytes();
            digest.update(bytes, 0, bytes.length);
            // BigInteger drops leading zeros, so %032x pads the hex back to the full 32 digits.
            // Signum 1 keeps the digest positive.
            String hash = String.format("%032x", new BigInteger(1, digest.digest()));
            return hash;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static JSONObject loadJson(Context context, String package_id)
    {
        PromoDatabase db = new PromoDatabase(context);

        return db.getBookmark(package_id);
    }

    public static void shareText(Activity activity, String subject, String body) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(sharingIntent, "Share Using"));

    }
}
