/*
 * Cordova plugin that downloads a zipped schedule database into the app's private files folder,
 * then extracts the first entry into the app's `schedules` database path. Progress is pushed to
 * the web page as JavaScript calls. `execute` starts one AsyncTask per action and keeps a
 * reference to it, so `cancelScheduleSynchronization` can stop it. Each task's finish handler
 * clears that reference and answers the JavaScript callback. Extraction deletes the zip
 * afterwards, and the static `unzip` helper does a similar single-entry extraction into a folder
 * chosen by the caller.
 */
package com.renvovia.plugins.scheduleSynchronize;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ScheduleSynchronize extends CordovaPlugin {
    /**
     * Every `execute` call pushes its context here; only an unknown action pops.
     */
    private Stack<CallbackContext> cbContexts = new Stack<CallbackContext>();
    /**
     * Set by each `execute` call; null before the first one.
     */
    private static ScheduleSynchronize sharedInstance = null;
    /**
     * Non-null from the start of a download until its finish handler runs or a cancel clears it.
     */
    private DownloadScheduleDatabaseTask downloadScheduleTask;
    /**
     * Non-null from the start of an extraction until its finish handler runs or a cancel clears
     * it.
     */
    private UnzipScheduleDatabaseTask unzipScheduleTask;
    
    public static ScheduleSynchronize getSharedInstance() {
        if (sharedInstance != null) {
            return ScheduleSynchronize.sharedInstance;
        }
        return null;
    }

    /**
     * Extracts only the first entry of the zip at `filePath` into `unzipFolderPath` and returns
     * that entry's name. It returns an empty string if the zip has no entries or anything fails;
     * errors are logged and never thrown.
     */
    public static String unzip(String filePath, String unzipFolderPath) 
    {
        String zipFolderRelativePath = "";
        FileOutputStream fos = null;
        BufferedOutputStream buffer = null;
        ZipInputStream zis;
        try 
        {
              int size;
              byte[] buf = new byte[1024];
              // Adds a trailing slash so the entry name can be appended directly: "/data/x" plus
              // "a.db" gives "/data/x/a.db".
              if (!unzipFolderPath.endsWith("/")) {
            	  unzipFolderPath = unzipFolderPath + "/";
              }
              File unzipFolder = new File(unzipFolderPath);
              if (!unzipFolder.isDirectory()) {
            	  unzipFolder.mkdirs();
              }
              zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(filePath), 1024));
              
              try 
              {
            	  ZipEntry ze = null;
                  // An `if` rather than a loop, so any entries after the first are skipped.
                  if ((ze = zis.getNextEntry()) != null) 
                  {
                      String unzipFilePath = unzipFolderPath + ze.getName();
                      
                      // An entry named "../a.db" resolves to the folder's parent, so the check
                      // below throws, the write is skipped and the result stays empty.
                      File unzipFile = new File(unzipFilePath);
                      /* refuse entries that would be written outside the target folder */
                      if (!unzipFile.getCanonicalPath().startsWith(unzipFolder.getCanonicalPath() + File.separator)) {
                          throw new IOException("Zip entry outside of target folder: " + ze.getName());
                      }
                      File unzipFileDirectory = unzipFile.getParentFile();
                      /* make sure the directory exists */
                      if (unzipFileDirectory != null) 
                      {
                          if (!unzipFileDirectory.isDirectory()) 
                          {
                              unzipFileDirectory.mkdirs();
                          }
                      }
                      
                      // The `false` argument overwrites any existing file rather than appending to
                      // it.
                      fos = new FileOutputStream(unzipFile, false);
                      buffer = new BufferedOutputStream(fos, 1024);
                      try
                      {
                          while ((size = zis.read(buf, 0, buf.length)) != -1) {
                              buffer.write(buf, 0, size);
                          }
                          
                          zis.closeEntry();
                          buffer.flush();
                          buffer.close();
                          
                          // Set only after the entry has been written completely, so a partial
                          // write leaves the result empty.
                          zipFolderRelativePath = ze.getName();
                      } catch (IOException ex) {
                          buffer.flush();
                          buffer.close();
                          throw ex;
                      }
                  }
              } catch (IOException ex) {
                  // Catches both the path rejection and write errors; the zip stream is still
                  // closed below.
                  ex.printStackTrace();
              }
              
              zis.close();
              
        } catch (Exception e) {
            Log.e("GTFS_SYNCHRONIZE", "Unzip exception", e);
        }
        
        return zipFolderRelativePath;
        
    }

    /**
     * Each branch either starts a task or answers `cbCtx` right away. A missing argument for
     * either task action is reported as "Invalid database URL".
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext cbCtx) throws JSONException
    {
        this.cbContexts.push(cbCtx);
        ScheduleSynchronize.sharedInstance = this;
        if (action.equals("downloadScheduleDatabase"))
        {
            try
            {
                String dbUrl = args.getString(0);
                this.downloadScheduleTask = new DownloadScheduleDatabaseTask(this, cbCtx);
                this.downloadScheduleTask.execute(dbUrl);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                cbCtx.error("Invalid database URL");
                return false;
            }
        }
        else if (action.equals("extractScheduleDatabase"))
        {
        	try {
            String dbFileName = args.getString(0);
            this.unzipScheduleTask = new UnzipScheduleDatabaseTask(this, cbCtx);
            this.unzipScheduleTask.execute(dbFileName);
        	} catch (JSONException e) {
                e.printStackTrace();
                cbCtx.error("Invalid database URL");
                return false;
            }
        }
        else if (action.equals("cancelScheduleSynchronization"))
        {
        	// When both tasks are referenced, only the download is cancelled. A cancelled
        	// AsyncTask runs `onCancelled` instead of `onPostExecute`, so the task's finish
        	// handler is not reached.
        	if(downloadScheduleTask != null)
        	{
        		downloadScheduleTask.cancel(true);
        		this.downloadScheduleTask = null;
        	}
        	else if(unzipScheduleTask != null)
        	{
        		unzipScheduleTask.cancel(true);
        		this.unzipScheduleTask = null;
        	}
        	
            // Success is sent whether or not a task was running.
            cbCtx.success();
        }
        else
        {
            this.cbContexts.pop().error("Invalid Action");
            return false;
        }
        
        return true;
    }

    public void onDownloadScheduleDatabaseFinished(boolean success, CallbackContext cbCtx, String fileName)
    {
    	// Clears the field first so a later cancel does not target a finished task; `fileName` is
    	// the zip path.
    	this.downloadScheduleTask = null;
        if (success) {
            cbCtx.success(fileName);
        } else {
        	cbCtx.error("Impossible de télécharger le fichier de données.");
        }
    }
    
    public void onUnzipScheduleDatabaseFinished(CallbackContext cbCtx, String folderrelativePath)
    {
    	this.unzipScheduleTask = null;
        // An empty path is how every failure in the unzip task shows up here.
        if (!folderrelativePath.isEmpty()) {
            cbCtx.success(folderrelativePath);
        } else {
        	cbCtx.error("Impossible de décompresser les données.");
        }
    }
    
    public void setScheduleDownloadProgressValue(int loaded, int total)
    {
        // Concatenates the numbers into a script call: loaded 2048 and total 10000 give
        // "APP.currentView.setScheduleDownloadProgressValue(2048,10000);".
        webView.sendJavascript("APP.currentView.setScheduleDownloadProgressValue(" + loaded + "," + total + ");");
    }
    
    public void setScheduleUnzipProgressValue(long loaded, long total)
    {
        webView.sendJavascript("APP.currentView.setScheduleUnzipProgressValue(" + loaded + "," + total + ");");
    }
    
    /**
     * Extracts the first zip entry into the schedules database file, reports bytes written as
     * progress, then deletes the zip.
     */
    public class UnzipScheduleDatabaseTask extends AsyncTask<String, Long,String>
    {
        private CallbackContext cbCtx;
        private ScheduleSynchronize handler;
        private String zipFilePath;
        private String extractionDir;
        
        public UnzipScheduleDatabaseTask(ScheduleSynchronize handler, CallbackContext cbCtx)
        {
            this.handler = handler;
            this.cbCtx = cbCtx;
        }
        
        @Override
        public String doInBackground(String... paths)
        {
        	byte[] buf = new byte[1024];
        	String folderrelativePath = "";
            FileOutputStream fos = null;
            BufferedOutputStream buffer = null;
            ZipInputStream zis;
        	
        	// The output file is the database path itself, so the entry's content becomes the file
        	// named `schedules` whatever the entry is called; only the entry name is returned.
        	String unzipFolderPath = ScheduleSynchronize.this.webView.getContext().getDatabasePath("schedules").getAbsolutePath();
            this.zipFilePath = paths[0];
        	try 
            {
                  int size;
                  zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFilePath), 1024));
                  
                  try 
                  {
                	  ZipEntry ze = null;
                      // Only the first entry is read; any others are ignored.
                      if ((ze = zis.getNextEntry()) != null) 
                      {
                          long totalRead = 0;
                          File unzipFile = new File(unzipFolderPath);
                          File unzipFileDirectory = unzipFile.getParentFile();
                          /* make sure the directory exists */
                          if (unzipFileDirectory != null) 
                          {
                              if (!unzipFileDirectory.isDirectory()) 
                              {
                                  unzipFileDirectory.mkdirs();
                              }
                          }
                          
                          fos = new FileOutputStream(unzipFile, false);
                          buffer = new BufferedOutputStream(fos, 1024);
                          try
                          {
                              while ((size = zis.read(buf, 0, buf.length)) != -1) {
                                  buffer.write(buf, 0, size);
                                  totalRead+= size;
                                  // Reports bytes written so far against the entry's declared
                                  // size, which `ZipEntry.getSize` gives as -1 when unknown.
                                  publishProgress(totalRead, ze.getSize());
                              }
                              
                              zis.closeEntry();
                              buffer.flush();
                              buffer.close();
                              
                              // The entry name becomes the result only after a complete write.
                              folderrelativePath = ze.getName();
                          } catch (IOException ex) {
                              buffer.flush();
                              buffer.close();
                              throw ex;
                          }
                      }
                  } catch (IOException ex) {
                      ex.printStackTrace();
                  }
                  
                  zis.close();
                  
            } catch (Exception e) {
                Log.e("GTFS_SYNCHRONIZE", "Unzip exception", e);
            }
        	
        	// DELETE ZIP FILE.
        	File zipFile = new File(zipFilePath);
        	// Runs on success and failure alike, so after a failed extraction the zip is gone and
        	// must be downloaded again.
        	zipFile.delete();
            
            return folderrelativePath;
        }
        
        @Override
        public void onPostExecute(String folderPath)
        {
            // Runs on the UI thread with the entry name, or an empty string on failure.
            handler.onUnzipScheduleDatabaseFinished(this.cbCtx, folderPath);
        }
        
        @Override
        protected void onProgressUpdate(Long... progress) {
            // `progress[0]` is the bytes written and `progress[1]` is the entry size.
            handler.setScheduleUnzipProgressValue(progress[0], progress[1]);
        }
    }
    
    /**
     * Downloads a URL into `sbm_schedule.zip` in the app's files folder and reports cumulative
     * bytes as progress.
     */
    public class DownloadScheduleDatabaseTask extends AsyncTask<String, Integer, Boolean>
    {
        private CallbackContext cbCtx;
        private ScheduleSynchronize handler;
        private String fileDir;
		private String filePath;
		/**
		 * The streams are kept as fields so that `onCancelled` can close them.
		 */
		private InputStream input;
		private FileOutputStream output;
		private URLConnection connection;
        
        public DownloadScheduleDatabaseTask(ScheduleSynchronize handler, CallbackContext cbCtx)
        {
            this.handler = handler;
            this.cbCtx = cbCtx;
            this.input = null;
            this.output = null;
            // Resolved in the constructor, on the thread that creates the task.
            this.fileDir = ScheduleSynchronize.this.webView.getContext().getFilesDir().getAbsolutePath();
            this.filePath = this.fileDir + "/sbm_schedule.zip";
        }
        
        @Override
        public Boolean doInBackground(String... string)
        {
            try
            {
                URL url = new URL(string[0]);
                // Used only for the content length, which `getContentLength` returns as -1 when
                // the server does not send it.
                this.connection = url.openConnection();
                this.connection.connect();
                
             // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();

                // download the file
                this.input = new BufferedInputStream(url.openStream(), 8192);
                
                //Open a stream to memory card to write file
                this.output = null;
                
                File file = new File(filePath);
                // `FileOutputStream` truncates any earlier zip at this path.
                this.output = new FileOutputStream(file);

                byte buffer[] = new byte[1024];
                //Read bytes to the Buffer until there is nothing more to read(-1).
                int total = 0;
                int count;
                while ((count = this.input.read(buffer)) != -1){
                    total += count;
                    // Sends the running total and the content length after each read, for example
                    // (1024, 5000) and then (2048, 5000).
                    publishProgress(total, fileLength);
                    
                    this.output.write(buffer, 0, count);
                }

                //Close all connection after doing task
                this.output.flush();
                this.output.close();
                this.input.close();
                
                return true;
            } catch (MalformedURLException e) {
                // Errors are only printed; returning false below makes `onPostExecute` report the
                // fixed failure message.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if(this.input != null) {
                        this.input.close();
                    }
                    if(this.output != null) {
                        this.output.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return false;
        }

		@Override
		protected void onCancelled() {
			try {
				if(this.input != null) {
					this.input.close();
				}
				if(this.output != null) {
					this.output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			super.onCancelled();
		}
		
        @Override
        public void onPostExecute(Boolean result)
        {
            // `filePath` is passed in both cases, but the handler uses it only on success.
            handler.onDownloadScheduleDatabaseFinished(result, cbCtx, filePath);
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress) {
            handler.setScheduleDownloadProgressValue(progress[0], progress[1]);
        }
    }
}
