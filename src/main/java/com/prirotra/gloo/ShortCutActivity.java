/*
 * Forwards a share that arrives through a device-specific shortcut to ReceiveLocalIntent,
 * attaching a share token for the paired device the shortcut stands for. activateShortcut picks a
 * static field by the prefix of a paired device's name, stores the full name there and enables the
 * matching component. deActivateShortcut clears that field and disables the component. onCreate
 * reads the same fields back by matching its own activity title against the prefix constants, so a
 * title resolves to a device only after activateShortcut has run in the same process. When
 * PairedList no longer holds that device, the shortcut is deactivated and the intent is still
 * forwarded, just without a token.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.Toast;

import com.prirotra.gloo.debug.Log;


public class ShortCutActivity extends Activity {

	/**
	 * Marks a caller that could not be found. The referrer fallback in onCreate compares against
	 * this exact text, ignoring case, so the two must change together.
	 */
	private  String callingActivity="uknown";
	private static String TAG = ShortCutActivity.class.getSimpleName();
	
	/**
	 * Device name prefixes. activateShortcut and deActivateShortcut match device names with
	 * startsWith, while onCreate compares the whole activity title to them with equalsIgnoreCase.
	 */
	public static String NEXUS_PLAYER ="Asus Nexus Player";
	public static String SONY_BRAVIA ="Sony BRAVIA";
	public static String PHILIPS_Q ="PHILIPS Q";
	public static String NVIDIA_SHIELD ="NVIDIA SHIELD Android TV";
	public static String AMAZON_FIRE_TV="Amazon AFTB";
	public static String FREEBOX_PLAYER ="Freebox Player";
	public static String MY_TV ="My TV";

	/**
	 * Full device names, set by activateShortcut and nulled by deActivateShortcut. They live only
	 * in static memory, so in a new process they are null until activateShortcut runs again, and
	 * onCreate finds no device for the title.
	 */
	static String nexusPlayerGlooDeviceName;
	static String sonyBraviaGlooDeviceName;
	static String philipsQGlooDeviceName;
	static String nvidiaShieldGlooDeviceName;
	static String amazonFireTVGlooDeviceName;
	static String freeboxPlayerGlooDeviceName;
	static String myTV;
	
	static Activity self;
	private static SharedPreferences mPrefs;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Private preferences, read here only for the "noob" flag.
        mPrefs = getSharedPreferences("com.prirotra.gloo_preferences", MODE_PRIVATE);
        // "noob" defaults to true, so until it is set to false every shortcut opens MainActivity
        // at the Help section instead of sharing.
        if (mPrefs.getBoolean("noob", true)){
			Intent i = new Intent(ShortCutActivity.this,MainActivity.class );
            i.putExtra("navToSection",MainActivity.SECT_HELP); 
			startActivity(i);
			finish();
			// Returning right after finish stops the rest of onCreate, including the forwarding,
			// from running while "noob" is still true.
			return;
        	
        }
        
        Log.d(TAG,"who called me..");

        // Find out which activity started us.
        if (getCallingActivity()!=null){
        	// getCallingActivity is non-null only when the starter used startActivityForResult;
        	// for other launches callingActivity stays at the sentinel and the referrer check
        	// below runs.
        	callingActivity=getCallingActivity().getClassName();
        }

        //fallback (try to find caller using android referrer
		if ("uknown".equalsIgnoreCase(callingActivity)&&android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP_MR1){
			try {
				if (getReferrer()!=null){
					callingActivity = getReferrer().toString();
				}
			}catch(android.os.BadParcelableException e){
				e.printStackTrace();
			}
		}


        Log.d(TAG," = "+ callingActivity);

		setContentView(R.layout.activity_short_cut_1);

        // PairedList is initialised here because getIndexByName is called on it below.
        PairedList.init(this);
        

        //Tell the user we are air sharing
		Toast.makeText(this,"Air-Sharing with "+getTitle(), Toast.LENGTH_LONG).show();

		String glooDeviceName = null;
		String shareToken = null;
		// The title picks the device. For example, a title of "sony bravia" matches SONY_BRAVIA
		// ignoring case, and if sonyBraviaGlooDeviceName holds "Sony BRAVIA 4K", that full name is
		// used. A title with no match, or a match whose field is null, leaves glooDeviceName null.
		String shortCutTitle = (String) getTitle();

		if (NEXUS_PLAYER.equalsIgnoreCase(shortCutTitle) && nexusPlayerGlooDeviceName!=null){
			glooDeviceName=nexusPlayerGlooDeviceName;
		}
		else if (SONY_BRAVIA.equalsIgnoreCase(shortCutTitle) && sonyBraviaGlooDeviceName!=null){
			glooDeviceName=sonyBraviaGlooDeviceName;
		}
		else if (PHILIPS_Q.equalsIgnoreCase(shortCutTitle ) && philipsQGlooDeviceName!=null){
			glooDeviceName=philipsQGlooDeviceName;
		}
		else if (FREEBOX_PLAYER.equalsIgnoreCase(shortCutTitle ) && freeboxPlayerGlooDeviceName!=null){
			glooDeviceName=freeboxPlayerGlooDeviceName;
		}
		else if (NVIDIA_SHIELD.equalsIgnoreCase(shortCutTitle) && nvidiaShieldGlooDeviceName!=null){
			glooDeviceName=nvidiaShieldGlooDeviceName;
		}
		else if (MY_TV.equalsIgnoreCase(shortCutTitle) && myTV!=null){
			glooDeviceName=myTV;
		}
        else if (AMAZON_FIRE_TV.equalsIgnoreCase(shortCutTitle) && amazonFireTVGlooDeviceName!=null){
            glooDeviceName = amazonFireTVGlooDeviceName;
        }

		int deviceIndex = PairedList.getIndexByName(glooDeviceName);

		// INVALID_POSITION is the value PairedList returns here for a name it does not hold. In
		// that case no token is issued and the shareToken extra is left off below.
		if (deviceIndex ==AdapterView.INVALID_POSITION){
			//device is no longer available or is not paired anymore...
			//we deactivate that short cut.
			deActivateShortcut(this, glooDeviceName);
		}
		else{
			//issue token to be used by receive intent.
			shareToken = ShareTokens.issueNewToken(deviceIndex,ShortCutActivity.this);

		}

		//we'll send the data to our receiver activity
		try {

			// Copying the incoming intent keeps its action, type, data and extras. setComponent
			// then turns it into an explicit launch of ReceiveLocalIntent in this package.
			Intent i = new Intent(getIntent());

			i.setComponent(new ComponentName("com.prirotra.gloo", "com.prirotra.gloo.ReceiveLocalIntent"));
			if (shareToken !=null){
				i.putExtra("shareToken", shareToken);
			}

			// Holds a class name, a referrer URI string, or the "uknown" sentinel.
			i.putExtra("callingActivity",callingActivity);
			startActivity(i);

		} catch (android.os.BadParcelableException e){
			// A launch failure is only shown in a toast; execution still reaches finish below.
			Toast.makeText(getApplicationContext(), "Bad Share Intent :" + e.toString(),
					Toast.LENGTH_LONG).show();

		} catch (android.content.ActivityNotFoundException e) {
			Toast.makeText(getApplicationContext(), "Trouble Launching share :" + e.toString(),
					Toast.LENGTH_LONG).show();

		}


		// Closes this activity once the intent has been handed on or the failure reported.
		finish();
    }

	/**
	 * Checks the prefixes in a fixed order, and the first match wins. For "Sony BRAVIA 4K" it
	 * stores that full name in sonyBraviaGlooDeviceName, enables the Sony_Bravia component and
	 * returns true. A name matching no prefix returns false. Any exception, such as the one a null
	 * name causes at startsWith or one from PackageManager, is printed and also gives false.
	 * DONT_KILL_APP keeps the app's process running while the component state changes.
	 */
	protected static boolean activateShortcut(Context context, String glooDeviceName){

		try {
			if (glooDeviceName.startsWith(NEXUS_PLAYER)){
				// The full name is stored, not the prefix, because onCreate passes it to
				// PairedList.getIndexByName.
				nexusPlayerGlooDeviceName = glooDeviceName;
				PackageManager pm = context.getPackageManager();
				ComponentName componentName = new ComponentName("com.prirotra.gloo", "com.prirotra.gloo.Nexus_Player");
				pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				return true;
			}
			else if (glooDeviceName.startsWith(SONY_BRAVIA)){
				sonyBraviaGlooDeviceName = glooDeviceName;
				PackageManager pm = context.getPackageManager();
				ComponentName componentName = new ComponentName("com.prirotra.gloo", "com.prirotra.gloo.Sony_Bravia");
				pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				return true;
			}
			else if (glooDeviceName.startsWith(PHILIPS_Q)){
				philipsQGlooDeviceName = glooDeviceName;
				PackageManager pm = context.getPackageManager();
				ComponentName componentName = new ComponentName("com.prirotra.gloo", "com.prirotra.gloo.Philips_Q");
				pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				return true;
			}
			else if (glooDeviceName.startsWith(NVIDIA_SHIELD)){
				nvidiaShieldGlooDeviceName = glooDeviceName;
				PackageManager pm = context.getPackageManager();
				ComponentName componentName = new ComponentName("com.prirotra.gloo", "com.prirotra.gloo.Nvidia_Shield");
				pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				return true;
			}
			else if (glooDeviceName.startsWith(FREEBOX_PLAYER)){
				freeboxPlayerGlooDeviceName = glooDeviceName;
				PackageManager pm = context.getPackageManager();
				ComponentName componentName = new ComponentName("com.prirotra.gloo", "com.prirotra.gloo.Freebox_Player");
				pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				return true;
			}
			else if (glooDeviceName.startsWith(MY_TV)){
				myTV = glooDeviceName;
				PackageManager pm = context.getPackageManager();
				ComponentName componentName = new ComponentName("com.prirotra.gloo", "com.prirotra.gloo.My_TV");
				pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				return true;
			}
            else if (glooDeviceName.startsWith(AMAZON_FIRE_TV)){
                amazonFireTVGlooDeviceName = glooDeviceName;
                PackageManager pm = context.getPackageManager();
                ComponentName componentName = new ComponentName("com.prirotra.gloo", "com.prirotra.gloo.Amazon_Fire_TV");
                pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                return true;
            }
		}catch(Exception e){
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Mirrors activateShortcut with the same prefix order, so the same name selects the same field
	 * and component. Here the field is set to null and the component disabled, so a later onCreate
	 * for that title finds no device name. It returns false when no prefix matches or an exception
	 * is caught, as happens with a null name.
	 */
	protected static boolean deActivateShortcut(Context context, String glooDeviceName){

		try {
			if (glooDeviceName.startsWith(NEXUS_PLAYER)){
				nexusPlayerGlooDeviceName =null;
				PackageManager pm = context.getPackageManager();
				ComponentName componentName = new ComponentName("com.prirotra.gloo", "com.prirotra.gloo.Nexus_Player");
				pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				return true;
			}
			else if (glooDeviceName.startsWith(SONY_BRAVIA)){
				sonyBraviaGlooDeviceName=null;
				PackageManager pm = context.getPackageManager();
				ComponentName componentName = new ComponentName("com.prirotra.gloo", "com.prirotra.gloo.Sony_Bravia");
				pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				return true;
			}
			else if (glooDeviceName.startsWith(PHILIPS_Q)){
				philipsQGlooDeviceName=null;
				PackageManager pm = context.getPackageManager();
				ComponentName componentName = new ComponentName("com.prirotra.gloo", "com.prirotra.gloo.Philips_Q");
				pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				return true;
			}
			else if (glooDeviceName.startsWith(NVIDIA_SHIELD)){
				nvidiaShieldGlooDeviceName=null;
				PackageManager pm = context.getPackageManager();
				ComponentName componentName = new ComponentName("com.prirotra.gloo", "com.prirotra.gloo.Nvidia_Shield");
				pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				return true;
			}
			else if (glooDeviceName.startsWith(FREEBOX_PLAYER)){
				freeboxPlayerGlooDeviceName = null;
				PackageManager pm = context.getPackageManager();
				ComponentName componentName = new ComponentName("com.prirotra.gloo", "com.prirotra.gloo.Freebox_Player");
				pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				return true;
			}
			else if (glooDeviceName.startsWith(MY_TV)){
				myTV = null;
				PackageManager pm = context.getPackageManager();
				ComponentName componentName = new ComponentName("com.prirotra.gloo", "com.prirotra.gloo.My_TV");
				pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				return true;
			}
			else if (glooDeviceName.startsWith(AMAZON_FIRE_TV)){
				amazonFireTVGlooDeviceName = null;
				PackageManager pm = context.getPackageManager();
				ComponentName componentName = new ComponentName("com.prirotra.gloo", "com.prirotra.gloo.Amazon_Fire_TV");
				pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				return true;
			}
		}catch(Exception e){e.printStackTrace();}

		return false;
	}
}
