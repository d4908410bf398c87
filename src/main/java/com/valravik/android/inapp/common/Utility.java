package com.valravik.android.inapp.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.List;

public class Utility {

    /**
     * Returns true after starting the matching activity, or false after showing a long toast when
     * the package manager finds no activity for the URI. Any context passed in is used both for
     * the query and for starting the activity.
     */
    public static boolean openDeepLink(final Context context, final String deeplinkUrl) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(deeplinkUrl));

        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(browserIntent, PackageManager.MATCH_ALL);
        if (activities != null && !activities.isEmpty()) {
            context.startActivity(browserIntent);
            return true;
        } else {
            Toast.makeText(context, "Cannot resolve the given URL", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    public static String getObfuscatedString(String stringToBeObfuscated, String salt, String deliminator) {
        StringBuilder obfuscatedString;
        String reverseString = new StringBuilder(stringToBeObfuscated).reverse().toString();
        String reverseSaltString = new StringBuilder(salt).reverse().toString();
        String specialCharacterDelimiter = "[]{}@%$#^!";
        // The capacity covers the reversed value, the reversed salt, one inserted character per
        // character of the value, and the two delimiters.
        obfuscatedString = new StringBuilder(reverseString.length() + reverseSaltString.length() + reverseString.length() + (deliminator.length() * 2));
        obfuscatedString.append(reverseString);
        obfuscatedString.append(reverseSaltString);

        // One random character from the special set is inserted per character of the value. The
        // insert position comes from nextInt(length), which is below the current length, so the
        // last character of the reversed salt always stays last. For example, value "abc", salt
        // "xy" and delimiter "|" give "cbayx" plus three random characters inside, for ten
        // characters in all.
        for(int i = 1; i <= reverseString.length(); i++) {

            SecureRandom r = new SecureRandom();
            char rc = specialCharacterDelimiter.charAt(r.nextInt(specialCharacterDelimiter.length()));
            obfuscatedString = obfuscatedString.insert(r.nextInt(obfuscatedString.length()), rc);

        }

        return deliminator + obfuscatedString.toString() + deliminator;
    }
}
