/*
 * Gets the game's data onto the device before the game runs, and checks the Google Play license
 * along the way. On resume it looks first for the expected containers among the bundled assets,
 * then for the expansion file in the OBB folder; if neither is found, a license check runs. Its
 * callback ends the activity through JobDone with an OK or cancelled result. If the user agrees to
 * download, chooseDataLocation checks free space, sets the static cachePath and starts
 * DownloadFileAsync, which streams each entry of fileList into cachePath and reports progress.
 * Managed dialogs keyed by the DIALOG_* ids carry the user between the progress, cancel and retry
 * states.
 */
package com.android.Game11Bits;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every exit goes through JobDone, which tells BaseActivity whether the result was RESULT_OK and
 * finishes the activity.
 */
public class LoaderActivity extends Activity
{
	/**
	 * Set to true only when the license callback allows access; assets or a valid OBB file found
	 * on resume leave it unchanged.
	 */
	public static boolean IsInitialized = false;
	
	/**
	 * Ids passed to showDialog and handled in onCreateDialog; the activity caches each built
	 * dialog under its id.
	 */
	static private final int DIALOG_PROGRESS = 164;
	static private final int DIALOG_CANCEL = 165;
	static private final int DIALOG_RETRY = 166;
	static private final int DOWNLOAD_DIALOG = 167;
	static private final int GOOGLE_PLAY_DIALOG = 168;
	
	/**
	 * Id of the dialog that asks whether to contact Google again; its Yes button shows
	 * GOOGLE_PLAY_DIALOG and reruns the license check.
	 */
	static private final int GOOGLE_PLAY_RETRY = 667;
	
	/**
	 * Download results beside Activity.RESULT_OK (-1) and RESULT_CANCELED (0); JobDone treats each
	 * of these as not OK.
	 */
	static public final int RESULT_CONNECTION = 1;
    static private final int RESULT_NOMEM = 2;
    
    /**
     * The %s receives the exception message from the failed download.
     */
    public static final String RetryDownloadPrompt = "There was a problem downloading files. (%s) Would you like to retry the download process?";
    public static final String CancelDownloadPrompt = "Would you like to cancel the download process?";
    public static final String DataDownloadInProgress = "Data download in progress...";
    /**
     * Filled with the product_name resource and the obb_size resource in whole megabytes.
     */
    public static final String DataDownloadPrompt = "%s requires to download %dMB of assets from Google servers. Would you like to download it now?";
    public static final String noMemMessage = "There is not enough space to store required game data.";
    public static final String GooglePlayReceivingDataPrompt = "%s is retrieving data from Google... Please wait...";
    public static final String GoogleRetryDownloadPrompt = "Failed to contact Google servers. Would you like to try again?";
    
	private static final String SD_CARD = "SD Card";
    private static final String PHONE = "Phone";

	/**
	 * Built in onCreate as a single expansion-file entry; download, space checks and progress
	 * maximum all iterate over it.
	 */
	private RemoteFile[] fileList;
	/**
	 * Each file in DownloadFileAsync is fetched from this URL.
	 */
	protected String currentDownloadUrl = "";
	
	/**
	 * Names the containers that must all be present in the APK assets for CheckFiles(null) to
	 * succeed; a name also matches with a ".jet" suffix.
	 */
	private RemoteFile[] fileListInternal =
		{
			new RemoteFile( "start.mp4",        32625786, 0L ),
			new RemoteFile( "animations.dat", 	5307, 0L ),
			new RemoteFile( "animations.idx", 	283, 0L ),
			new RemoteFile( "common.dat",		7095799, 0L ),
			new RemoteFile( "common.idx",		3207, 0L ),
			new RemoteFile( "scenes.dat",		40251238, 0L ),
			new RemoteFile( "scenes.idx",		1541, 0L ),
			new RemoteFile( "sounds.dat",		10340550, 0L ),
			new RemoteFile( "sounds.idx",		1949, 0L ),
			new RemoteFile( "templates.dat",	2618614, 0L ),
			new RemoteFile( "templates.idx",	9939, 0L ),
			new RemoteFile( "voices.dat",		9182244, 0L ),
			new RemoteFile( "voices.idx",		4414, 0L ),
			new RemoteFile( "videos.dat",		0, 0L ),
			new RemoteFile( "videos.idx",		11, 0L ),
			new RemoteFile( "textures.dat",		19468123, 0L ),
			new RemoteFile( "textures.idx",		4176, 0L ),
			new RemoteFile( "textures-pvr.dat",	8646567, 0L ),
			new RemoteFile( "textures-pvr.idx",	3768, 0L ),
			new RemoteFile( "textures-ati.dat",	14237223, 0L ),
			new RemoteFile( "textures-ati.idx",	3768, 0L ),
			new RemoteFile( "textures-s3.dat",	14578922, 0L ),
			new RemoteFile( "textures-s3.idx",	3768, 0L )
		};
	
	
	
	
    /**
     * Joins the server_url resource with the expansion file name, so the resource value must end
     * with its own separator.
     */
    protected String getDefaultDownloadUrl() {
    	return GLHelper.getStringResource(this, "server_url") + fileList[0].fileName;
    }
    
    /**
     * Falls back to 0 when the package lookup fails; the version code is part of the expansion
     * file name.
     */
    public int getVersion() {
    	int v = 0;
    	try {
            v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
    	return v;
    }
	

	/**
	 * Each call creates a new task, and the retry dialog uses this to start over; the task is kept
	 * in the static downloadTask so onResume can find it again.
	 */
	private void BeginDownloadingFiles()
	{
		downloadTask = new DownloadFileAsync(this);
		downloadTask.execute("dupa");
	}
	
	/**
	 * Delegates to GameLib.crcCheck and only adds a warning log when the check fails.
	 */
	public boolean crcCheck(String filePath, long crc)
	{
		boolean result = GameLib.crcCheck(filePath, crc);
		if( !result ) {
			Log.w("LoaderActivity", "CRC check failed for: " + filePath );
		}
		
		return result;
	}
	
	/**
	 * A null path means checking the bundled assets; any other path must end with a separator,
	 * because the file name is appended directly.
	 */
	private boolean CheckFiles(String path)
	{
		if( path == null ) {
			// internal assets, update path and skip file checks
			try {
				// Only top-level asset names are listed, so containers in asset subfolders would
				// not match.
				String assets[] = this.getAssets().list("");
			
				Log.i("LoaderActivity", "Found " + assets.length + " assets");
			
				for(int i = 0; i < this.fileListInternal.length; ++ i) {
					RemoteFile rf = this.fileListInternal[i];
					boolean fileFound = false;
					for(int j = 0; j < assets.length; ++ j) {
						// Names are compared ignoring case; for example an asset "Common.idx.jet"
						// satisfies the entry "common.idx".
						if( assets[j].equalsIgnoreCase(rf.fileName) || assets[j].equalsIgnoreCase(rf.fileName + ".jet") ) {
							fileFound = true;
							Log.i("LoaderActivity", "Found expected asset: " + rf.fileName );
							break;
						}
					}
				
					if( !fileFound ) {
						Log.i("LoaderActivity", "----> Expected asset (" + rf.fileName + ") not found! Skipping..." );
						return false;
					}
				}
			} catch (Exception e) {
				return false;
			}
			
			// An empty cachePath marks that data is read from the assets rather than from a
			// folder.
			this.cachePath = "";
			
		} else {

			// The resource gives the exact byte length the expansion file must have.
			int size = GLHelper.getIntResource(this, "obb_size");
			Log.i("LoaderActivity", "obbSize retrieved from strings.xml: " + size);
			
			// For version code 12 this gives path + "main.12.com.android.Game11Bits.obb".
			File f = new File(path + "main." + getVersion() + "." + getPackageName() + ".obb");
	    	Log.i("LoaderActivity", "actual size: " + (f == null ? "NO FILE FOUND!" : f.length()));
	    	
	    	// A missing file has length 0, so it fails here like a file whose size is wrong.
	    	if( f == null || f.length() == 0 || f.length() != size ) {
	    		return false;
	    	}
	    	
	    	this.cachePath = path;
		}
    	
    	// file list is OK
    	Log.w("LoaderActivity", "Cache path set to: " + cachePath );
    	
    	return true;
	}
	
	/**
	 * Counts the bytes still to be written into cachedLocation, creating the folder first so that
	 * listing it works.
	 */
	private long getRequiredSpace(String cachedLocation)
	{
		Log.w("getRequiredSpace", cachedLocation);
		
    	File dir = new File(cachedLocation);
    	dir.mkdirs();

    	// The lookup uses exact file names, unlike the case-insensitive asset check.
    	List<String> fileArray = Arrays.asList(dir.list());
    	long required = 0;

    	for(RemoteFile rf: fileList) {
    		
    		// A missing file needs its full size.
    		if( !fileArray.contains(rf.fileName) ) {
    			required += rf.byteSize;
    		} else {
    			File f = new File(dir, rf.fileName);
    			// A partial file needs only the rest: for a 100 MB entry with 40 MB on disk this
    			// adds 60 MB; a file longer than expected adds a negative amount.
    			if( f.length() != rf.byteSize ) {
    				required += (rf.byteSize - f.length());
    			}
    		}
    	}
    	
		Log.i("required space", cachedLocation + ": " + required);
		
		return required;
	}
	
	/**
	 * Accepts the OBB folder only if the free space reported for the external cache folder covers
	 * what getRequiredSpace computes for the OBB folder.
	 */
	protected void chooseDataLocation()
	{
    	int extNeeds = 0;
    	for(RemoteFile rf: fileList) {
    		extNeeds += rf.byteSize;
    	}
    	
    	Log.i("internal", "" + getBytesFreeInternal());
    	Log.i("phone", "" + getBytesFreePhone());
    	Log.i("external", "" + getBytesFreeExternal());
    	

    	List<String> option = new ArrayList<String>();
    	
    	// Nothing is offered when external storage is unmounted or has no app files folder, which
    	// leads to the not-enough-space alert.
    	if( hasInternalMem() )
    	{
    		long intNeeds = getRequiredSpace( getInternalDir() );

    		long intFree = getBytesFreeInternal();
    		// Equal values are enough, so zero bytes still needed always passes.
    		if( intFree >= intNeeds )
    		{
    			option.add(SD_CARD);
    		}
    	}
		
		// With no usable location the alert's OK button ends the activity with RESULT_NOMEM.
		if( option.size() == 0 )
		{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Not enough space")
                    .setMessage(noMemMessage)
                    .setCancelable(false)
                    .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    JobDone(LoaderActivity.RESULT_NOMEM);
                                }
                                });
            AlertDialog alert = builder.create();
            alert.show();
		}
		else if( option.size() == 1 )
		{
			// cachePath must be set before BeginDownloadingFiles, because the task reads it when
			// it starts writing.
			if( option.get(0).equals(SD_CARD) ) {
				cachePath = getInternalDir();
			}
			
			BeginDownloadingFiles();
		}
	}
	
	/**
	 * A null location is ignored; each fileList entry is deleted from location, and a failed
	 * delete is not reported.
	 */
	private void deleteFiles(String location)
	{
		if( location == null )
			return;
		
		for(int i = 0; i < fileList.length; ++i)
		{
			RemoteFile rf = fileList[i];
            File f = new File(location, rf.fileName);
            f.delete();
		}
	}
	
	
	// discover/determine external memory paths and free space
	private boolean hasExternalMem()
	{
		// Only the MEDIA_MOUNTED state counts; read-only mounts report as unavailable.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Any StatFs failure, such as a folder that doesn't exist, yields 0 free bytes.
	 */
	private long getBytesFreeExternal()
	{
		if( !hasExternalMem() ) {
			return 0;
		}
		
    	try
    	{
			StatFs statFs = new StatFs( Environment.getExternalStorageDirectory().getPath() + "/" + "_ExternalSD" + "/" );
			
			long blocks = statFs.getAvailableBlocks();
			long size = statFs.getBlockSize();
			// Both factors are long, so the product can exceed the int range.
			return blocks * size;
    	}
    	catch (Exception e)
    	{
    		return 0;
    	}

	}
    
    /**
     * Measures the external cache folder; 0 when external files storage is unavailable.
     */
    private long getBytesFreeInternal()
    {
    	if( !hasInternalMem() ) {
    		return 0;
    	}
    	
    	StatFs st = new StatFs( getApplication().getExternalCacheDir().getPath() );
        // The cast comes before the multiply: 4096-byte blocks × 1,000,000 blocks = 4,096,000,000,
        // which would overflow an int.
        return (long) st.getBlockSize() * st.getAvailableBlocks();
    }
    
    private long getBytesFreePhone()
    {
    	if( !hasPhoneMem() ) {
    		return 0;
    	}
    	
    	// Measures the app's private files folder on the phone, again in long arithmetic.
    	StatFs st = new StatFs( getPhoneDir() );
        return (long) st.getBlockSize() * st.getAvailableBlocks();
    }
    
    
    // internal memory
    private static String cachePath;
    /**
     * Static so that a recreated activity can see a download started by an earlier instance.
     */
    private static DownloadFileAsync downloadTask;
    private static final String serverExtraExtension = "";
    // Generate your own 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[] {
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    
    /**
     * Returns the folder chosen for the data, or "" when the data comes from assets; null until
     * one has been set.
     */
    public static String getCachePath() {
    	return cachePath;
    }
    
    // discover/determine internal memory paths and free space
    private boolean hasInternalMem()
    {
    	// Requires both a mounted card and a non-null external files folder, because either can be
    	// missing on its own.
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && getApplication().getExternalFilesDir(null) != null;
    }
    
    private String getInternalDir()
    {
    	return getObbMainFileDir();
    }
    
    // discover/determine internal CACHE paths and free space
    private boolean hasInternalCache()
    {
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && getApplication().getExternalCacheDir() != null;
    }
    
    private String getInternalCacheDir()
    {
    	return getApplication().getExternalCacheDir().getPath();
    }
    
    // discover/determine phone memory paths and free space
    private boolean hasPhoneMem()
    {
    	// The phone and phone-cache checks only test that the folder getter returns non-null.
    	return getFilesDir() != null;
    }
    
    private String getPhoneDir()
    {
    	return getApplication().getFilesDir().getPath();
    }
    
    private boolean hasPhoneCache()
    {
    	return getCacheDir() != null;
    }
    
    private String getPhoneCacheDir()
    {
    	return getApplication().getCacheDir().getPath();
    }
    
    /**
     * Always ends with "/", which CheckFiles relies on when it appends the file name.
     */
    private String getObbMainFileDir() {
    	
    	// /Android/obb/packageName
    	return Environment.getExternalStorageDirectory() + "/Android/obb/" + getPackageName() + "/";
    }

    
    /**
     * When true, onCreate builds no license checker.
     */
    protected boolean force11BitDownloaderFlag = false;
    
    
	/**
	 * Activity.RESULT_OK is -1, so only a successful result reports true to BaseActivity;
	 * cancelled, connection and no-memory results all report false.
	 */
	private void JobDone(int result)
	{
		// downloadTask is cleared before finishing so a later activity does not reattach to a task
		// that has ended.
		BaseActivity.OnChildActivityFinished(result == -1);
		downloadTask = null;
		if( cancelDialog != null )
			cancelDialog.dismiss();
		this.finish();
	}
	
	// called when the activity is first created
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// fileList must be filled in before anything else runs, because onResume, the dialogs and
		// the space checks all read it.
		Log.w("LoaderActivity", "onCreate");
		
		// The only entry is the expansion file, with its expected size taken from the obb_size
		// resource.
		this.fileList = new RemoteFile[] {
			new RemoteFile("main." + getVersion() + "." + getPackageName() + ".obb", GLHelper.getIntResource(this, "obb_size"), 0L)
		};
		
		super.onCreate(savedInstanceState);
		
		// remove flickering
		overridePendingTransition(0, 0);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// The policy caches license responses encrypted with SALT, the package name and the
		// device's ANDROID_ID.
		if( !force11BitDownloaderFlag ) {
		
			String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
	        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
	        mPolicy = new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(), deviceId));
	        mChecker = new LicenseChecker(this, mPolicy, BASE64_PUBLIC_KEY);
	        mChecker.checkAccess(mLicenseCheckerCallback);
		}
	}
	
	
	// called on resume
	@Override
	protected void onResume()
	{
		Log.w("LoaderActivity", "onResume");
		
		super.onResume();
		
		// A task that has already posted its result is cancelled and dropped so that a new check
		// can start.
		if( downloadTask != null && false == downloadTask.isActive() ) {
			// download task already finished
			downloadTask.cancel(true);
			downloadTask = null;
		}
		
		// A task that is still running gets its progress dialog back after the activity returns to
		// the foreground.
		if( downloadTask != null ) {
			// resume download on activity resume? will need local file check
			showDialog(DIALOG_PROGRESS);
		} else {
			// Assets are checked first and win over an OBB file; BaseActivity is told the
			// containers live in assets.
			if( CheckFiles(null) ) {
				// data found in assets
				BaseActivity.FindContainersInAssets = true;
				JobDone(RESULT_OK);
			} else if( CheckFiles( getObbMainFileDir() ) ) {
				JobDone(RESULT_OK);
			} else {
				// best place for licensing check
				mChecker.checkAccess(mLicenseCheckerCallback);
			}
		}
	}
	
	/**
	 * Writes the static field shared with the download task, even though the write goes through
	 * this.
	 */
	public void setCachePath(String cachePath)
	{
		this.cachePath = cachePath;
	}

	
	/**
	 * Dismisses the retry, cancel, download and Google dialogs so none is left showing while
	 * paused; the progress dialog is left as it is.
	 */
	@Override
	protected void onPause()
	{
		if( retryDialog != null ) {
			retryDialog.dismiss();
		}
		
		if( cancelDialog != null ) {
			cancelDialog.dismiss();
		}
		
		if( downloadDialog != null ) {
			downloadDialog.dismiss();
		}
		
		if( googleDialog != null ) {
			googleDialog.dismiss();
		}
		
		if( googleRetryDialog != null ) {
			googleRetryDialog.dismiss();
		}
		
		super.onPause();
	}
	
	/**
	 * Yes moves on to the space check, which may start the download; No ends the activity as
	 * cancelled.
	 */
	DialogInterface.OnClickListener downloadConfirmationDialogClickListener =
		new DialogInterface.OnClickListener()
	{
        @Override
        public void onClick(DialogInterface dialog, int choice)
        {
        	switch (choice)
            {
        	case DialogInterface.BUTTON_NEGATIVE:
            {
            	// no
            	Log.w("LoaderActivity", "cancel");
            	JobDone(RESULT_CANCELED);
                break;
            }

            case DialogInterface.BUTTON_POSITIVE:
            {
            	// yes
            	Log.w("LoaderActivity", "BeginDownloadingFiles");
            	chooseDataLocation();
                break;
            }
            }
        }
	};
	
	/**
	 * Yes starts a new task, which deletes and downloads each file again from the start.
	 */
	DialogInterface.OnClickListener retryConfirmationDialogClickListener =
		new DialogInterface.OnClickListener()
	{
        @Override
        public void onClick(DialogInterface dialog, int choice)
        {
        	switch (choice)
            {
        	case DialogInterface.BUTTON_NEGATIVE:
            {
            	// no
            	Log.w("LoaderActivity", "cancel");
            	JobDone(RESULT_CANCELED);
                break;
            }

            case DialogInterface.BUTTON_POSITIVE:
            {
            	// yes
            	Log.w("LoaderActivity", "BeginDownloadingFiles");
            	BeginDownloadingFiles();
                break;
            }
            }
        }
	};
	
	/**
	 * Yes shows the waiting dialog and asks the license server again.
	 */
	DialogInterface.OnClickListener googleRetryConfirmationDialogClickListener =
		new DialogInterface.OnClickListener()
	{
        @Override
        public void onClick(DialogInterface dialog, int choice)
        {
        	switch (choice)
            {
        	case DialogInterface.BUTTON_NEGATIVE:
            {
            	// no
            	Log.w("LoaderActivity", "Google retry cancel");
                JobDone(RESULT_CANCELED);
                break;
            }

            case DialogInterface.BUTTON_POSITIVE:
            {
            	// ok
            	Log.w("LoaderActivity", "Google retry ok");
            	
            	// The waiting dialog has no buttons; only back or the license callback's JobDone
            	// removes it.
            	showDialog(GOOGLE_PLAY_DIALOG);
            	mChecker.checkAccess(mLicenseCheckerCallback);
                break;
            }
            }
        }
	};
	
	DialogInterface.OnCancelListener downloadConfirmationDialogCancelListener =
		new DialogInterface.OnCancelListener()
	{
		public void onCancel(DialogInterface dialog) {
			Log.w("LoaderActivity", "LoaderActivity::CANCEL");
            JobDone(RESULT_CANCELED);
		}
	};
	
	/**
	 * No brings the progress dialog back; Yes stops any running task and ends the activity.
	 */
	DialogInterface.OnClickListener downloadCancelDialogClickListener =
		new DialogInterface.OnClickListener()
	{
        @Override
        public void onClick(DialogInterface dialog, int choice)
        {
        	switch (choice)
            {
            case DialogInterface.BUTTON_NEGATIVE:
            {
                showDialog(DIALOG_PROGRESS);
                break;
            }
            case DialogInterface.BUTTON_POSITIVE:
            {
            	// The task is cleared here, so JobDone's own clearing finds nothing left to stop.
            	if( downloadTask != null ) {
            		downloadTask.cancel(true);
                	downloadTask = null;
            	}
                JobDone(RESULT_CANCELED);
                break;
            }
            }
        }
	};
	
	/**
	 * Back on the cancel prompt means keep downloading.
	 */
	DialogInterface.OnCancelListener downloadCancelDialogCancelListener =
		new DialogInterface.OnCancelListener()
	{
		// this could be the back button
		public void onCancel(DialogInterface dialog)
		{
			showDialog(DIALOG_PROGRESS);
		}
	};
	
	/**
	 * Back on the progress dialog asks for confirmation instead of stopping at once.
	 */
	DialogInterface.OnCancelListener progressDialogCancelListener = new DialogInterface.OnCancelListener()
	{
        @Override
        public void onCancel(DialogInterface dialog)
        {
            showDialog(DIALOG_CANCEL);
        }
	};
	
	private ProgressDialog progressDialog;
	private AlertDialog retryDialog;
	private Dialog cancelDialog;
	private AlertDialog downloadDialog;
	private AlertDialog googleDialog;
	private AlertDialog googleRetryDialog;
	
	private String downloadErrorCause = "";
	
	
	/**
	 * Runs once per id until removeDialog; later showDialog calls reuse the dialog built here.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle b)
	{
		// The sum of fileList sizes sets the progress bar maximum, which matches the cumulative
		// byte count the task publishes.
		int totalSize = 0;
		for(RemoteFile r: fileList) {
			totalSize += r.byteSize;
		}
		
		switch( id ) {
		case DIALOG_PROGRESS:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(DataDownloadInProgress);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Progress is counted in bytes across all files, not in files.
			progressDialog.setMax(totalSize);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(progressDialogCancelListener);
			return progressDialog;
		case DIALOG_CANCEL:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(CancelDownloadPrompt);
						
			builder.setPositiveButton("Yes", downloadCancelDialogClickListener);
			builder.setNegativeButton("No", downloadCancelDialogClickListener);
			builder.setOnCancelListener(downloadCancelDialogCancelListener);
						
			cancelDialog = builder.create();
			return cancelDialog;
		}
		case DIALOG_RETRY:
        {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage(String.format(RetryDownloadPrompt, downloadErrorCause));
        				
			builder.setPositiveButton("Yes", retryConfirmationDialogClickListener);
			builder.setNegativeButton("No", retryConfirmationDialogClickListener);
			builder.setOnCancelListener(downloadConfirmationDialogCancelListener);
						
			retryDialog = builder.create();
			return retryDialog;
		}
		case DOWNLOAD_DIALOG:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Integer division rounds down: an obb_size of 157,286,400 shows 150MB, and anything
			// below 1,048,576 shows 0MB.
			builder.setMessage( String.format(
									DataDownloadPrompt,
									GLHelper.getStringResource(this, "product_name"),
									( GLHelper.getIntResource(this, "obb_size") / 1024 / 1024 )
								)
			);
						
			builder.setPositiveButton("Yes", downloadConfirmationDialogClickListener);
			builder.setNegativeButton("No", downloadConfirmationDialogClickListener);
			
			builder.setOnCancelListener(downloadConfirmationDialogCancelListener);
						
			downloadDialog = builder.create();
			return downloadDialog;
		}
		case GOOGLE_PLAY_DIALOG:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(String.format(GooglePlayReceivingDataPrompt, GLHelper.getStringResource(this, "product_name")));
						
			builder.setOnCancelListener(downloadConfirmationDialogCancelListener);
						
			googleDialog = builder.create();
			return googleDialog;
		}
		// Both buttons share one listener that switches on which button was pressed.
		case GOOGLE_PLAY_RETRY:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(GoogleRetryDownloadPrompt);
						
			builder.setPositiveButton("Yes", googleRetryConfirmationDialogClickListener);
			builder.setNegativeButton("No", googleRetryConfirmationDialogClickListener);
			builder.setOnCancelListener(downloadConfirmationDialogCancelListener);
						
			googleRetryDialog = builder.create();
			return googleRetryDialog;
		}
		default:
			// Unknown ids are passed on to Activity.
			return super.onCreateDialog(id, b);
		}
	}
	
	
	/*************************************** LVL ******************************************/
	// You must use the public key belonging to your publisher account
    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    
    /**
     * The checker is null when force11BitDownloaderFlag is set, since onCreate then skips creating
     * it.
     */
    private LicenseCheckerCallback mLicenseCheckerCallback;
    private LicenseChecker mChecker;
   
    private ServerManagedPolicy mPolicy;
    
   /**
    * Each callback first returns early if the activity is already finishing, so a late answer
    * never calls JobDone a second time.
    */
   private class MyLicenseCheckerCallback implements LicenseCheckerCallback
   {
        public void allow(int policyReason)
        {
            // The early return ignores a response that arrives after the activity has begun
            // finishing.
            if (isFinishing())
            {
                // Don't update UI if Activity is finishing.
                return;
            }
            
            Log.i("LoaderActivity", "================================ ALLOW " + policyReason);
            IsInitialized = true;
            JobDone(RESULT_OK);
        }

        public void dontAllow(int policyReason)
        {
        	if (isFinishing())
        	{
        		// Don't update UI if Activity is finishing.
        		return;
        	}
			
        	
        	Log.i("LoaderActivity", "================================ DON'T ALLOW " + policyReason);
        	// The checker opens the last licensing URL it received, using the main context from
        	// GLHelper, before the activity closes.
        	mChecker.followLastLicensingUrl(GLHelper.getMainContext());
        	
        	JobDone(RESULT_CANCELED);
        }
        
        public void applicationError(int errorCode)
        {
        	if( isFinishing() )
        		return;
        	
        	Log.e("LoaderActivity", "===================== ERROR " + errorCode);
        	mChecker.followLastLicensingUrl(GLHelper.getMainContext());

        	JobDone(RESULT_CANCELED);
        }
    }
   
   /**
    * Calls the license checker's onDestroy after the activity's own teardown.
    */
   @Override
   protected void onDestroy()
   {
	   super.onDestroy();  
	   mChecker.onDestroy();
   }
   // end lvl

class DownloadFileAsync extends AsyncTask<String, Integer, Integer> {
	/**
	 * Streams each fileList entry to cachePath on a background thread; the connection and input
	 * stream are fields so that onCancelled can close them.
	 */
	HttpURLConnection connection = null;
	String exceptionString;
	InputStream input;
	Context context;
	
	/**
	 * Cleared only in onPostExecute; onResume uses this to tell a finished task from a running
	 * one.
	 */
	Boolean active = true;
	
	public DownloadFileAsync(Context context) {
		this.context = context;
	}
	
	public Boolean isActive() {
		return active;
	}
	
	@Override
	protected Integer doInBackground(String... argument)
	{
		// Starts as RESULT_OK; a cancel inside the read loop sets it to 0 (RESULT_CANCELED) and an
		// exception sets RESULT_CONNECTION.
		int result = RESULT_OK;
		OutputStream output = null;
		try
		{
			// download into the cache path
			(new File(LoaderActivity.cachePath)).mkdirs();
			(new File(LoaderActivity.cachePath + "/")).mkdirs();
			
			long total = 0;			
			// The cancellation check is repeated for each file and for each chunk, so a cancel
			// stops within one 1024-byte read.
			for(int i = 0; i < LoaderActivity.this.fileList.length && !this.isCancelled(); ++ i)
			{
				
				File fileToDownload = new File(LoaderActivity.cachePath + "/" + LoaderActivity.this.fileList[i].fileName);
				// An existing file is always replaced, so a retry downloads everything again
				// rather than resuming.
				if( fileToDownload.exists() ) {
					fileToDownload.delete();
				}
				
				Log.i("LoaderActivity", "========================= Downloading file " + (i + 1) + " from: " + LoaderActivity.this.currentDownloadUrl);
				URL url = new URL(LoaderActivity.this.currentDownloadUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(30000);
				// Asking for identity encoding keeps the byte count equal to the file size used
				// for the progress bar.
				connection.setRequestProperty("Accept-Encoding", "identity");
				input = new BufferedInputStream(connection.getInputStream());
				output = new FileOutputStream(LoaderActivity.cachePath + "/" + LoaderActivity.this.fileList[i].fileName);

				byte data[] = new byte[1024];
				int count;
				
				int progressCount = 0;
				// total carries on across files, so progress keeps rising through the whole list.
				while ( (count = input.read(data)) != -1 )
				{
					if( this.isCancelled() )
					{
						// The loop stops early, and the partial file stays on disk after it is
						// closed.
						result = 0;
						break;
					}
						
					total += count;
					
					// only update each 100-th time to avoid UI slowdowns
					progressCount += 1;
					// With 1024-byte reads, this publishes about every 100 KB.
					if( progressCount % 100 == 0 ) {
						publishProgress((int)total);
					}
					
					output.write(data, 0, count);					
					output.flush();
				}
				
				output.flush();
				output.close();
				input.close();
				connection.disconnect();
				connection = null;
			}
		}
		catch (Exception e)
		{
			// The message is kept for the retry prompt; it may be null for some exceptions.
			Log.e("inbackground", "connection failed", e);
			exceptionString = e.getMessage();
			result = LoaderActivity.RESULT_CONNECTION;
			
			// Cleanup failures are swallowed, since any of the three may be null depending on
			// where the failure happened.
			try
			{
				connection.disconnect();
				connection = null;
				input.close();
				output.close();
			}
			catch (Exception ex) {}
		}
		
		return result;
	}
	
	/**
	 * AsyncTask calls this instead of onPostExecute after cancel, so this path must end the
	 * activity itself.
	 */
	@Override
    protected void onCancelled()
    {
		Log.w("LoaderActivity", "onCancelled");
		
    	try
    	{
			input.close();
			connection.disconnect();
			connection = null;
		}
    	catch (Exception ex) {}
    	
    	// The activity ends as cancelled whatever state the download was in.
    	JobDone(RESULT_CANCELED);
    }
	
	/**
	 * Runs on the main thread; active is cleared first so that onResume treats this task as
	 * finished.
	 */
	@Override
	protected void onPostExecute(Integer result)
	{
		this.active = false;
		
		Log.w("LoaderActivity", "onPostExecute");
		try
		{
			// The exception is ignored because the progress dialog may never have been created.
			dismissDialog(DIALOG_PROGRESS);
		}
		catch (Exception e) {}
		
		// Any result other than RESULT_OK, including a cancel inside the read loop, leads to the
		// retry prompt.
		if( result != RESULT_OK )
		{
            downloadErrorCause = exceptionString;
            // this has to be on the main thread; the dialog is made anew to show this cause
            removeDialog(DIALOG_RETRY);
            // Removing the dialog first makes onCreateDialog format it again with the new cause;
            // otherwise the cached copy would show the old one.
            showDialog(DIALOG_RETRY);
        }
        else
        {
        	JobDone(result);
        }
	}
	
	/**
	 * Runs on the main thread before doInBackground and resets the error text from any earlier
	 * attempt.
	 */
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		// Cleared so that a retry does not show the message from the previous failure.
		exceptionString = "";
		// this has to be on the main thread
        showDialog(DIALOG_PROGRESS);
	}
	

	/**
	 * Sets the progress dialog to the cumulative byte count; this relies on the dialog created by
	 * onPreExecute's showDialog.
	 */
	@Override
    protected void onProgressUpdate(Integer... progress)
	{
		// Bytes were cast to int when published, in the same units as the maximum set in
		// onCreateDialog.
		progressDialog.setProgress(progress[0]);
	}
	
}
	
}
