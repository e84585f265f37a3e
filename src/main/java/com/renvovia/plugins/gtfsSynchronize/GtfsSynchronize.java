/*
 * Exposes a Cordova plugin that downloads a GTFS database to a fixed file on external storage,
 * deletes that file on request, and can close the app. `execute` dispatches on the action name. A
 * download first checks for storage-write permission. With permission it starts
 * `DownloadDatabaseTask` at once. Without it, it asks for permission and starts the task later in
 * `onRequestPermissionResult`, using the URL kept in `sharedDatabaseUrl` and the top of
 * `cbContexts`. The task streams the URL into the file on a worker thread and reports through
 * `onDownloadDataBaseFinished`.
 */
package com.renvovia.plugins.gtfsSynchronize;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.bookbeo.starbusmetro.MainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Stack;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class GtfsSynchronize extends CordovaPlugin {
	/**
	 * Every `execute` call pushes its callback context here, and only the invalid-action branch
	 * pops, so the top is always the latest call's context.
	 */
	private Stack<CallbackContext> cbContexts = new Stack<CallbackContext>();
	/**
	 * Set to whichever instance last ran `execute`; null until then.
	 */
	private static GtfsSynchronize sharedInstance = null;
	private static final String DOWNLOAD_DIRECTORY_NAME = "starbusmetro";
	/**
	 * Holds the URL of the last `downloadDatabase` call so that it is still available after the
	 * permission prompt returns.
	 */
	private String sharedDatabaseUrl = "";

	public GtfsSynchronize() {
	}
	
	/**
	 * Returns the instance recorded by `execute`, or null if `execute` has never run.
	 */
	public static GtfsSynchronize getSharedInstance() {
		if(sharedInstance != null) { 
			return sharedInstance;
		} else {
			return null;
		}
	}
	
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext cbCtx) throws JSONException {
		this.cbContexts.push(cbCtx);
		sharedInstance = this;

		try {
			if (action.equals("downloadDatabase")) {
				((MainActivity) this.cordova.getActivity()).acquireLock();
				
				String dbUrl = args.getString(0);
				this.sharedDatabaseUrl = dbUrl;
				// If permission is already held, the download starts now; otherwise it starts from
				// `onRequestPermissionResult`, and request code 0 is not checked there.
				if(this.cordova.hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					DownloadDatabaseTask task = new DownloadDatabaseTask(this, cbCtx);
					task.execute(dbUrl);
				} else {
					getPermission(0, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
			} else if(action.equals("close")) {
				((MainActivity) this.cordova.getActivity()).releaseLock();
				this.cordova.getActivity().finish();
				// Ends the process right after finishing the activity, so this action never calls
				// `cbCtx`.
				System.exit(0);
			} else if(action.equals("releaseLock")) {

				try {
					String mFile = Environment.getExternalStorageDirectory() + "/" + DOWNLOAD_DIRECTORY_NAME + "/server_sbm_gtfs.db";
					File myfile = new File(mFile);
					// `File.delete` on a directory only succeeds when the directory is empty, so
					// the folder is removed only if nothing else is left in it.
					if (myfile.exists()) {
						myfile.delete();
						File mFolder = myfile.getParentFile();
						mFolder.delete();
					} else {
						if (myfile.getParentFile().exists()) {
							File mFolder = myfile.getParentFile();
							mFolder.delete();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				((MainActivity) this.cordova.getActivity()).releaseLock();
				cbCtx.success();
			} else {
				// Pops the context pushed at the start of this call and rejects it.
				this.cbContexts.pop().error("Invalid Action");
				return false;
			}
		} catch(JSONException e) {
			e.printStackTrace();
			cbCtx.error("Invalid database URL");
			return false;
		}
		
		return true;
	}

	protected void getPermission(int requestCode, String permission) {
		cordova.requestPermission(this, requestCode, permission);
	}
	
	/**
	 * On failure, an empty `errMessage` selects the fixed French message; otherwise the given text
	 * is sent, which the task fills with a stack trace.
	 */
	public void onDownloadDataBaseFinished(boolean success, CallbackContext cbCtx, String errMessage) {
		Log.d("SynchroActivity", "download finished");
		if(success) {
			cbCtx.success(Environment.getExternalStorageDirectory() + "/" + DOWNLOAD_DIRECTORY_NAME + "/server_sbm_gtfs.db");
		} else {
			if(errMessage.isEmpty()) {
				cbCtx.error("Impossible de télécharger les informations du réseau.");
			} else {
				cbCtx.error(errMessage);
			}
		}
	}

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException
    {
		// Starts true only when at least one result came back, so an empty result array counts as
		// a denial, as does any `PERMISSION_DENIED`.
		boolean haveAllPermissions = grantResults.length > 0;
		for(int r:grantResults)
		{
			// can be DENIED or GRANT
			if(r == PackageManager.PERMISSION_DENIED)
			{
				Log.i("Floatie", "Permission Denied");
				haveAllPermissions = false;
				break;
			}
		}

		if(haveAllPermissions)
		{
			Log.i("Floatie", "Permission Granted");
			// Replies to the top of `cbContexts`, which is the context of the most recent
			// `execute` call.
			DownloadDatabaseTask task = new DownloadDatabaseTask(this, cbContexts.lastElement());
			task.execute(this.sharedDatabaseUrl);
		}
		else
		{
			// The dialog can't be dismissed except through Ok, and Ok finishes the activity.
			final AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
			builder.setMessage("Vous devez accepter les permissions pour que l'application puisse fonctionner. L'application va maintenant fermer.")
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							cordova.getActivity().finish();
						}
					});
			final AlertDialog alert = builder.create();
			alert.show();
		}
    }

    /**
     * Runs `doInBackground` on a worker thread and `onPostExecute` on the UI thread; the URL is
     * the single argument.
     */
    public class DownloadDatabaseTask extends AsyncTask<String, Integer,Boolean> {
		private CallbackContext callbackContext;
		private GtfsSynchronize handler;
		
		public DownloadDatabaseTask(GtfsSynchronize handler, CallbackContext cbCtx) {
			this.handler = handler;
			this.callbackContext = cbCtx;
		}
		
		@Override
		public Boolean doInBackground(String... string) {
			InputStream input = null;
			FileOutputStream output = null;
			try {
				URL url = new URL(string[0]);
				// This connection is used only for its content length; the data is read through
				// `url.openStream`, which opens a connection of its own.
				URLConnection connection = url.openConnection();
				connection.connect();
				
				// this will be useful so that you can show a typical 0-100% progress bar
				int fileLength = connection.getContentLength();

				// download the file
				input = new BufferedInputStream(url.openStream(), 8192);
				
				//Open a stream to memory card to write file
				String mFile = Environment.getExternalStorageDirectory() + "/" + DOWNLOAD_DIRECTORY_NAME + "/server_sbm_gtfs.db";
				File myfile = new File(mFile);
				// `mkdir` creates only the last folder level. An existing file is deleted and
				// recreated, so each download starts from an empty file.
				if (!myfile.exists()) {
					if(!myfile.getParentFile().exists())
					{
						myfile.getParentFile().mkdir();
					}
					myfile.createNewFile();
				} else {
					myfile.delete();
					myfile.createNewFile();
				}
				
				output = new FileOutputStream(myfile);
				
				byte buffer[] = new byte[1024];
				//Read bytes to the Buffer until there is nothing more to read(-1).
				long total = 0;
				int count;
                while ((count = input.read(buffer)) != -1){
                    total += count;
                    // Computes the percentage of bytes read so far in long arithmetic. For
                    // example, 2048 of 8192 bytes gives 100*2048/8192 = 25. No `onProgressUpdate`
                    // is overridden, so AsyncTask's default handler receives it.
                    int progressPercent = (int) (100L * total / fileLength);
                    publishProgress(progressPercent);
                    output.write(buffer, 0, count);
                }

                //Close all connection after doing task
                output.flush();
                output.close();
                input.close();
                return true;
			}  catch (MalformedURLException e) {
				Log.d("LOG", e.getMessage());
				e.printStackTrace();
				// Each failure sends the full stack trace text as the error message, straight from
				// the worker thread, and the method then falls through to return false.
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				//Update UI
				handler.onDownloadDataBaseFinished(false, this.callbackContext, sw.toString());
			} catch (IOException e) {
				Log.d("LOG", e.getMessage());
				e.printStackTrace();
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				//Update UI
				handler.onDownloadDataBaseFinished(false, this.callbackContext, sw.toString());
			} finally {
				// Runs on both paths; on success the streams were already closed above.
				try {
					if(input != null) {
						input.close();
					}
					if(output != null) {
						output.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// Reached only after a caught exception, so `onPostExecute` sends nothing more.
			return false;
		}
		
		@Override
	    public void onPostExecute(Boolean result) {
			// a failure was already reported where it was caught
			if(result) {
				handler.onDownloadDataBaseFinished(result, this.callbackContext, "");
			}
	    }
	}
}
