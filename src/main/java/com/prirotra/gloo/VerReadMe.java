/*
 * Shows a "What's New" dialog once per app version. show() compares the version saved in private
 * preferences with the static version last given to setNewVersion, so that value should be set
 * before show() runs. If the saved version is empty or older, the dialog text is read from a
 * bundled text asset and its links are made tappable. Pressing OK saves the new version and calls
 * back into the activity if it implements OnReadMeAgreedTo. Cancel, or dismissing the dialog,
 * finishes the activity.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;

public class VerReadMe {
    
    private final static String PREFERENCES_README = "readme";
    private final static String PREFERENCE_README_ACCEPTED = "readme.accepted";
    private final static String ASSET_README = "README.txt";
    private final static String ASSET_AMAZON_README = "AMAZON-README.txt";
    
    /**
     * The version the dialog announces, shared across all callers. accept() writes this exact
     * string to preferences, so it becomes the saved value for later comparisons.
     */
    private static String newVersion = null;
    
    public static void setNewVersion(String newversion){
    	newVersion = newversion;
    }
    
    interface OnReadMeAgreedTo {
        void onReadMeAgreedTo();
    }
    
    /**
     * Returns true when the current version was already accepted and no dialog appears. Returns
     * false when the dialog is shown, in which case the outcome arrives later through the OK
     * callback or by the activity finishing.
     */
    public static boolean show(final Activity activity) {
        final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_README, Context.MODE_PRIVATE);
        String accepted = preferences.getString(PREFERENCE_README_ACCEPTED, "");
        
        // The empty-string default covers a first run. A saved value that compares lower also
        // reopens the dialog; for example, saved "1.9" against new "1.10" compares 9 with 10,
        // which gives a negative result.
        if (accepted == null || compareVersions(accepted, newVersion) < 0 || "".equals(accepted)) {
        	
        	// popup what's new list...
        	
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("What's New");
            builder.setIcon(R.drawable.air_share);
            builder.setCancelable(true);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	accept(preferences);
                    if (activity instanceof OnReadMeAgreedTo) {
                        ((OnReadMeAgreedTo)activity).onReadMeAgreedTo();
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	refuse(activity);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            	public void onCancel(DialogInterface dialog) {
            		refuse(activity);
            	}
            });
            builder.setMessage(readREADME(activity));
            final AlertDialog dialog = builder.create();
            dialog.show();
            
            // Make the textview clickable. Must be called after show()
            ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            return false;
        }
        return true;
    }
    
    private static void accept(SharedPreferences preferences) {
        // commit() writes synchronously, so a show() right after OK already sees the new version
        // and returns true.
        preferences.edit().putString(PREFERENCE_README_ACCEPTED, newVersion).commit();
    }
    
    private static void refuse(Activity activity) {
        activity.finish();
    }
    
    /**
     * Compares dotted version names part by part, numeric parts as numbers, so 1.9 comes before 1.10.
     */
    private static int compareVersions(String a, String b) {
        // The dot is escaped because split takes a regex. Parts that are both all digits are
        // compared as BigInteger, so long digit runs cannot overflow. Mixed or non-numeric parts
        // are compared as plain strings.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < x.length && i < y.length; i++) {
            int c = x[i].matches("\\d+") && y[i].matches("\\d+")
                    ? new BigInteger(x[i]).compareTo(new BigInteger(y[i])) : x[i].compareTo(y[i]);
            if (c != 0) {
                return c;
            }
        }
        // When all shared parts match, the shorter name counts as older; for example, "2.1"
        // against "2.1.3" gives 2 - 3 = -1.
        return x.length - y.length;
    }
    
    private static CharSequence readREADME(Activity activity) {
        final PackageManager pm = activity.getPackageManager();
        // The installer package name picks the asset. Only the one named installer gets the
        // alternate file. Any other installer, or none, gets the default README, since
        // equalsIgnoreCase returns false for null.
        String install = pm.getInstallerPackageName("com.prirotra.gloo");
        BufferedReader in = null;
        try {
            String filename = ASSET_README;
            if("com.amazon.venezia".equalsIgnoreCase(install)) {
                filename = ASSET_AMAZON_README;
            }
            
            in = new BufferedReader(new InputStreamReader(activity.getAssets().open(filename)));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null) {
                // readLine strips line endings, so each one is added back to keep the file's line
                // breaks in the message.
                buffer.append(line).append('\n');
            }
            Spannable span = new SpannableString(buffer);
            // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses
            // into spans. They respond to taps only because show() sets the link movement method
            // on the message view.
            Linkify.addLinks(span, Linkify.ALL);
            return span;
        } catch (IOException e) {
            // A read failure leaves the dialog with an empty message rather than failing show().
            // The finally block still closes the reader.
            return "";
        } finally {
        	closeStream(in);
        }
    }
    
    /**
     * Closes the specified stream.
     */
    private static void closeStream(Closeable stream) {
    	// Accepts null because the reader is never created when opening the asset throws. Close
    	// errors are swallowed so they cannot replace the value readREADME already returned.
    	try {
    		if (stream != null) {
    			stream.close();
    		}
    	} catch (IOException e) {
    		// Ignore
    	}
    }
    
}
