/*
 * Gates a native racing game behind a license check and an EULA prompt, then hands native code its
 * data file and serves its save, configuration and analytics calls. onCreate either asks the
 * license checker for access or, when a stored access key pair verifies, goes straight to
 * checkEula; the LicenseCallback result then leads to checkEula, startGame or the unlicensed
 * dialog. checkEula calls startGame at once when the accept marker file matches, and otherwise
 * wires the accept and decline buttons. startGame must load the native library before any native
 * method is called, and it sets nativeReady last. Save and configuration data live in two private
 * files that are written and read as raw byte arrays.
 */
package uk.co.pellatra.bangbangracing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.android.vending.licensing.ValidationException;
import com.flurry.android.FlurryAgent;
import com.belrilor.android.PbActivity;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class bangbangracing extends PbActivity {

    /**
     * Set to this in onCreate while still null; checkEula and startGame reach the activity through
     * it, so it must be set before the license callback or startGame can run.
     */
    private bangbangracing instance;
    public SharedPreferences preferences;
    
    /**
     * Reset to false on each onCreate and set true only in LicenseCallback.allow, after the access
     * keys have been stored.
     */
    private boolean licensed;
    /**
     * When false, onCreate skips the license check and the EULA and calls startGame directly;
     * nothing in this class changes it.
     */
    private boolean checkLicense = true;

    private TextView statusText;

    /**
     * Created on the thread that runs onCreate and only when licenses are checked; showStatus
     * posts through it, so status updates run on that thread even when a license result comes from
     * elsewhere.
     */
    private Handler statusHandler;
    private LicenseChecker licenseChecker;
    private LicenseCheckerCallback licenseCallback;

    public AESObfuscator obfuscator;

    private String storeId = "YOUR_TSTORE_APP_ID";
	    
    private final static byte[] obfuscationSalt = new byte[]{0, 0, 0, 0, 0, 0, 0, 0,   0, 0, 0, 0, 0, 0, 0, 0,   0, 0, 0, 0};

    /**
     * Besides setting the text, this hides the title-bar progress spinner that onCreate turns on
     * before the license check.
     */
    private void showStatus(final String message) {
        statusHandler.post(new Runnable() {
            public void run() {
                statusText.setText(message);
                setProgressBarIndeterminateVisibility(false);
            }
        });
    }

    /**
     * Returns true only when the private license_check file holds exactly the marker that
     * acceptEula writes; a missing or unreadable file counts as not accepted.
     */
    private boolean isLicenseFileValid() {
        // Create a new file input stream
        FileInputStream fIn;
        try {
            fIn = openFileInput("license_check");
            // Read the data as a string
            StringBuffer inputBuffer = new StringBuffer("");
            // The marker is 25 bytes long, so the first read fills this buffer exactly and the
            // next read returns -1.
            byte[] inputByte = new byte[25];

            while (fIn.read(inputByte) != -1) {
                inputBuffer.append(new String(inputByte));
            }
            fIn.close();

            if (inputBuffer.toString().compareTo("Playbox Grants You Access") == 0) {
                return true;
            }
        } catch (IOException ex) {}
        return false;
    }

    /**
     * Overwrites any earlier license_check file with the marker; a write failure is only logged,
     * so the EULA is shown again on the next launch.
     */
    protected final void acceptEula() {
        try {
            FileOutputStream outStream = openFileOutput("license_check", MODE_PRIVATE);
            outStream.write("Playbox Grants You Access".getBytes());
            outStream.close();

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    protected final void startGame() {
    	// The library must be loaded before bindGameFunctions or setPakFile is called.
    	System.loadLibrary("racing10");
    	bindGameFunctions();
    	instance.createSurface();
    	
        //get pak file offset
        try {
        	// Computes a CRC32 over the whole classes.dex entry of this APK and passes it to
        	// native code along with the data file location.
        	ZipFile aFile = new ZipFile(getPackageCodePath());
        	ZipEntry zipEntry = aFile.getEntry("classes.dex");
        	CRC32 crc = new CRC32();
        	// The entry size is cast to int to size the buffer, and readFully either fills it
        	// completely or throws.
        	byte[] buf = new byte[(int)zipEntry.getSize()];
        	new DataInputStream(aFile.getInputStream(zipEntry)).readFully(buf);
        	crc.update(buf);
        	long crcDex = crc.getValue();
        	aFile.close();
        	
        	// The game data sits in an asset under a different name; setPakFile receives the APK's
        	// file descriptor plus the asset's start offset and length within it.
        	AssetFileDescriptor afd = getAssets().openFd("bangbangracing.midi");
        	setPakFile("bangbangracing.pak", afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength(), crcDex);
        	
        } catch (IOException ex) {
        	ex.printStackTrace();
        }
    	
    	// Set even when reading the data file failed, since the IOException is only logged.
    	instance.nativeReady = true;
    }
    
    
    /**
     * Synchronized because it is reached both from onCreate and from the license callback.
     */
    public final synchronized void checkEula() {

        // Check if the EULA has been accepted
        if (!isLicenseFileValid()) {
            showStatus(getString(R.string.EULA_title));

            // Setup the OK click
            final Button okButton = this.findViewById(R.id.accept_EULA_button);
            okButton.setOnClickListener(new View.OnClickListener() {

                public final void onClick(View v) {

                    // The marker is written before the game starts, so later launches skip the
                    // prompt.
                    acceptEula();
                    startGame();
                }
            });

            // Setup the Cancel click
            final Button cancelButton = this.findViewById(R.id.decline_EULA_button);
            cancelButton.setOnClickListener(new View.OnClickListener() {

                public final void onClick(View v) {
                    finish();
                }
            });
        }

        // EULA has already been accept
        else {
            startGame();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A debuggable build never runs the game; it opens this package's store page and finishes.
        if ((getApplicationInfo().flags &ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        {
        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName())));
        	finish();
        	return;
        }
        
        
        if (instance == null)
    	{
    		instance = this;
    	}
        
        preferences = getSharedPreferences("BBRLicenseCheck", Context.MODE_PRIVATE);
        
        multiTouchEnabled = true;	//enable multitouch.
        gles2Enabled = true;
        fixedWidth = 1280;
        fixedHeight = 720;

        licensed = false;

        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.main);
        statusText = findViewById(R.id.status_text);

        if (checkLicense) {
            if (statusHandler == null) {
                statusHandler = new Handler();
            }

            if (licenseCallback == null) {
                licenseCallback = new LicenseCallback();
            }

            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            obfuscator = new AESObfuscator(obfuscationSalt, getPackageName(), deviceId);
            
            // licensed was just reset to false, so this branch depends only on a verified stored
            // key pair, which skips the network check.
            if (!licensed && !hasStoredAccessKey()) {
            	licenseChecker = new LicenseChecker(this,
                    new ServerManagedPolicy(this,
                    obfuscator),
            		"YOUR_LVL_PUBLIC_KEY");
	            setProgressBarIndeterminateVisibility(true);
	            statusText.setText(R.string.checking_license);
	            // The result arrives through one of the LicenseCallback methods.
	            licenseChecker.checkAccess(licenseCallback);
            }
            else {
                checkEula();
            }
        }
        else {
        	startGame();
        }

    }
    
    /**
     * Called when a Market license status is returned
     */
    private final class LicenseCallback implements LicenseCheckerCallback {

        @Override
        public final void allow() {
            // Store our secret key if we need to
            SharedPreferences storedPreferences = getSharedPreferences("BBRLicenseCheck", MODE_PRIVATE);
            SharedPreferences.Editor editablePreferences = storedPreferences.edit();
            String PbAccessKey = UUID.randomUUID().toString();
            if (false == storedPreferences.contains("PbAccessKey")) {
                // Store our secret key
                editablePreferences.putString("PbAccessKey", PbAccessKey);
                editablePreferences.commit();
            }
            if (false == storedPreferences.contains("PbObFuAccessKey")) {
                // Store our secret key
                editablePreferences.putString("PbObFuAccessKey", obfuscator.obfuscate(PbAccessKey));
                editablePreferences.commit();
            }

            // The keys are still stored, but nothing else happens once the activity is finishing.
            if (isFinishing()) {
                return;
            }
            licensed = true;
            showStatus(getString(R.string.allow));
            
            instance.checkEula();
        }

        /**
         * A verified stored key still starts the game, skipping the EULA check; the start is
         * posted to the UI thread.
         */
        @Override
        public final void applicationError(LicenseCheckerCallback.ApplicationErrorCode reason) {
            if (hasStoredAccessKey()) {
                runOnUiThread(new Runnable() {
                    public void run() { startGame(); }
                });
            }
            else {
            	if (isFinishing()) {
            		return;
            	}  
            	// The error code is formatted into the application_error string resource.
            	String result = String.format(getString(R.string.application_error), reason);
            	showStatus(result);
            }
        }

        /**
         * Like applicationError, a verified stored key starts the game; otherwise the unlicensed
         * dialog is requested with id 0.
         */
        @Override
        public final void dontAllow() {
            if (hasStoredAccessKey()) {
                runOnUiThread(new Runnable() {
                    public void run() { startGame(); }
                });
            }
            else {
	            if (isFinishing()) {
	                return;
	            }
	            showStatus(getString(R.string.dont_allow));
	            showDialog(0);
            }
        }
    }

    /**
     * Builds the unlicensed dialog for any id; both buttons finish the activity, and the buy
     * button first opens this package's store page.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.unlicensed_dialog_title)
                .setMessage(R.string.unlicensed_dialog_body)
                .setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialog, int which) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                        startActivity(marketIntent);
                        
                        finish();
                    }
                })
                .setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();
    }
    
    public final boolean hasStoredAccessKey() {
    	
    	SharedPreferences storedPreferences = getSharedPreferences("BBRLicenseCheck", MODE_PRIVATE);
        if (storedPreferences.contains("PbAccessKey") &&
                storedPreferences.contains("PbObFuAccessKey")) {
        	String storedAccessKey = storedPreferences.getString("PbAccessKey", "");
        	String storedAccessKeyObfuscated = storedPreferences.getString("PbObFuAccessKey", "");
        	
        	try {
	        	if (storedAccessKey.equals(obfuscator.unobfuscate(storedAccessKeyObfuscated)))
	        	{
	        		return true;
	        	}
        	} catch (ValidationException e) {
                e.printStackTrace();
        	}
        }
        return false;
    }

    /**
     * With fast set, it only finishes; otherwise it clears the license handler and callback and
     * kills its own process, so the calls after killProcess may never run.
     */
    public void beginShutdown(boolean fast) {
    	System.out.println("beginShutdown");
        if (true == fast) {
            finish();
        }
        else {
        	statusHandler = null;
        	licenseCallback = null;
        	
            android.os.Process.killProcess(android.os.Process.myPid());
            onDestroy();
            
        	finish();
        }
    }
    
    /**
     * Replaces the whole save_data file with data; errors are only logged.
     */
    public synchronized void saveGameData(byte[] data) {
		try {
			FileOutputStream fOut = openFileOutput("save_data",MODE_PRIVATE);
	
			fOut.write(data);
			fOut.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a dataSize-byte array that stays zero-filled when the file cannot be opened; a
	 * single read fills it from the start of the file.
	 */
	public synchronized byte[] loadGameData(int dataSize) {		
		FileInputStream fIn;
		byte[] data = new byte[dataSize];
		
		try {
			fIn = openFileInput("save_data");
	
			//read save data
			fIn.read(data);
			fIn.close();
			
		} catch (IOException e) {}
	
		return data;
	}
	
	public synchronized void saveConfigurationData(byte[] data) {
		try {
			FileOutputStream fOut = openFileOutput("save_configuration",MODE_PRIVATE);
	
			fOut.write(data);
			fOut.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same contract as loadGameData, but for the save_configuration file.
	 */
	public synchronized byte[] loadConfigurationData(int dataSize) {		
		FileInputStream fIn;
		byte[] data = new byte[dataSize];
		
		try {
			fIn = openFileInput("save_configuration");
	
			//read save data
			fIn.read(data);
			fIn.close();
			
		} catch (IOException e) {}
	
		return data;
	}
	
	/**
	 * Checks only that save_data can be opened, not its size or content.
	 */
	public synchronized boolean checkSaveData() {

		FileInputStream fIn;
		boolean ret = false;
		try {
			fIn = openFileInput("save_data");		
			fIn.close();
			ret = true;
		} catch (IOException e){}
		return ret;
	}
	
	/**
	 * Opens a fixed product page rather than one built from getPackageName, unlike the unlicensed
	 * dialog.
	 */
	public synchronized void openMarketPage() {
		/* Tstore */
		Intent gameIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.tstore.co.kr/mp.jsp?pid=0000253255"));
		startActivity(gameIntent);	  
	}
	
	public synchronized void openFeintDashboard() {
	}
	
	//flurry
	@Override
	public void onStart() 
	{
	   super.onStart();
	   // Opens one analytics session per visible period, paired with onEndSession in onStop.
	   FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() 
	{
	   super.onStop();
	   FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Uses only the first numParameters entries of keys and values, so both arrays must hold at
	 * least that many; a repeated key keeps its last value.
	 */
	public void sendFlurryEvent(String name, String[] keys, String[] values, int numParameters) {
		HashMap<String, String> myMap = new HashMap<String, String>();
		
		for (int x = 0; x < numParameters; ++x) {
			myMap.put(keys[x], values[x]);
		}
		
		FlurryAgent.logEvent(name, myMap);
	}
	
    /**
     * Both native methods resolve against the library loaded in startGame, so calling them earlier
     * throws UnsatisfiedLinkError.
     */
    public native void bindGameFunctions();
    public native void setPakFile(String name, FileDescriptor fileDescriptor, long offset, long length, long crcDex);
    
	//placeholder ads
    public void startAdverts(boolean show) {
    }
    
    //no achievements or leaderboards
    public boolean isAchievementUnlocked(int achievement) {
    	// Reports every achievement as locked, since no achievement support is wired up.
    	return false;
    }
    public void unlockAchievement(int achievement) {
    }
    public void submitLeaderboardScore(int leaderboard, long score, String player) {
    }
}
