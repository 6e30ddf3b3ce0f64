/*
 * Queues downloads requested through app broadcasts, hands them one at a time to the Android
 * system DownloadManager, and tracks their progress until they finish and are passed on for
 * installation. Broadcasts reach the inner receiver, which adds a DownloadItem to the shared
 * _downloads list and starts it only when nothing else is running. Completion broadcasts and the
 * checkDownloadEvents poll match system rows to items by their enqueue id, then update progress,
 * errors and the UI. setDownloaderActivity must be called before any broadcast or poll, because
 * both dereference the activity without a null check.
 */
package com.zalvanix.android.downloader;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.im360.Config;
import com.im360.ws.entities.PackageEntity;
import com.im360.ws.entities.VideoEntity;
import com.zalvanix.android.Log;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Vector;

public class IM360DownloadManager
{
	private final static String TAG = "im360DownloadManager";
	
	private Context _context;
	private DownloadManager _dm;
	/**
	 * Ordered list of every known download. Position is what getDownloadItemInPosition indexes and
	 * the order in which downloadNextInQue picks queued items. Vector makes each single call
	 * synchronized, but the loops over it are not.
	 */
	public Vector<DownloadItem> _downloads;
	private DownloaderActivity _downloadActivity;
	
	public IM360DownloadManager(Context thisContext)
	{
		Log.d(TAG,"DownloadManager created.");
		this._downloads = new Vector<DownloadItem>();
		this._context = thisContext;

		
		// Registration happens before _dm is assigned. The receivers only read _dm inside
		// onReceive, not at registration time.
		registerForIntents();
				
		this._dm = (DownloadManager) _context.getSystemService(Context.DOWNLOAD_SERVICE);
	}
	
	public void registerForIntents()
	{
		Log.d(TAG,"Register for ACTION_DOWNLOAD_COMPLETE");
		// The first receiver instance handles both the package action and the system completion
		// broadcast. Video and custom-URL actions each get their own instance; all three run the
		// same onReceive dispatch.
		IntentFilter filter = new IntentFilter("com.com.im360.DOWNLOAD_PACKAGE");
		
		DownloadReceiver theReceiver = new DownloadReceiver();
		_context.registerReceiver(theReceiver, filter);
		
		_context.registerReceiver(theReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		
		IntentFilter videofilter = new IntentFilter("com.com.im360.DOWNLOAD_VIDEO");
		DownloadReceiver theVideoReceiver = new DownloadReceiver();
		_context.registerReceiver(theVideoReceiver, videofilter);
		
		IntentFilter customUrlfilter = new IntentFilter("com.com.im360.DOWNLOAD_CUSTOM_URL");
		DownloadReceiver customUrlReceiver = new DownloadReceiver();
		_context.registerReceiver(customUrlReceiver, customUrlfilter);
	}
	
	
	/**
	 * Dispatches on the intent action. The branches are separate ifs rather than else-ifs, but
	 * each compares against a distinct action string, so at most one runs per broadcast.
	 */
	public class DownloadReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    { 
	    	String action = intent.getAction();
	    	Log.d(TAG,"download manager onReceive action: "+action);
	    	
	    	if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
	    	{
	    		// A missing extra yields 0, which matches an item only if its enqueue id is 0.
	    		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
	    		
	    		// find the id of the download manager item, the download complete script is called even when the download fails.
	    		for(int i=0; i<_downloads.size(); i++)
	    		{
	    	    	DownloadItem dloadItem = _downloads.get(i);
	    	    	
	    	        if(dloadItem.getEnqueue() == downloadId)
	    	        {
	    	        	DownloadManager.Query query = new DownloadManager.Query();
	    	        	query.setFilterById(dloadItem.getEnqueue());
	    	        	Cursor c;
	    	        	try
	    	        	{
	    	        	// A query failure is logged and treated like a null cursor, so the item is
	    	        	// left untouched instead of the receiver throwing.
	    	        	c = _dm.query(query);
	    	        	}
	    	        	catch(Exception e)
	    	        	{
	    	        		Log.e(TAG,"error during _dm.query(query)");
	    	        		e.printStackTrace();
	    	        		c = null;
	    	        	}
	    		        
		    	    	if(c == null)
		    	    	{
		    	    		Log.d(TAG,"A download complete but the dl cursor is null");
		    	    	}
		    	    	else
		    	    	{
	    	        		if (c.moveToFirst())
	    	        		{
	    	        			int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);

	    	        			// only install items that are not already being installed or in error
	    	        			if(dloadItem.getStatus() != DownloadItem.DOWNLOAD_STATUS_INSTALLING && dloadItem.getStatus() != DownloadItem.DOWNLOAD_STATUS_ERROR
	    	        					&& DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex))
	    	        			{
				    	        
				    	        	// Stores the system's local URI for the saved file on the item
				    	        	// before installDownloadItem reads it.
				    	        	String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				    	        	
				    	        	dloadItem.setLocalFile(uriString);
				    	        	
				    	        	Log.d(TAG,"DOWNLOAD COMPLETED: ("+dloadItem.getId()+") "+dloadItem.getName()+" URL:"+ dloadItem.getDownloadUrl());
				    	        	Log.d(TAG,"DOWNLOAD SAVED TO: ("+uriString+")");
				    	        	
				    	        	// Installs first, then lets downloadNextInQue start the
				    	        	// following queued item, then redraws so the list shows both
				    	        	// changes.
				    	        	_downloadActivity.installDownloadItem(dloadItem);
				    	        	downloadNextInQue();
				    	        	_downloadActivity.redraw();
	    	        			}
	    	        		}
	    	        	}
	    	        }
	    		}
	    		

	    	}
	    	
	    	if(DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action))
	    	{
	    		// the user clicked on an element in the notification tray
	    		Log.d(TAG,"DownloadManager.ACTION_NOTIFICATION_CLICKED");
	    		Intent i = new Intent();
	    		i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
	    		_context.startActivity(i);
	    	}
	    	
	    	
	    	
	    	// Package and video requests share the extras Name, Url, File, EntityAsJSON and Id.
	    	// They differ only in which entity type parses the JSON.
	    	if("com.com.im360.DOWNLOAD_PACKAGE".equals(action) || "com.com.im360.DOWNLOAD_VIDEO".equals(action))
	    	{	    		
	    		DownloadItem dloadItem = null;
	    		
	    		// get info from the intent ..
	    		String Name = intent.getExtras().getString("Name");
	    		String Url = intent.getExtras().getString("Url");
	    		String File = intent.getExtras().getString("File");
	    		String EntityAsJSON = intent.getExtras().getString("EntityAsJSON");
	    		long EntityId = intent.getExtras().getLong("Id");
	    		
	    		// check to see if this item is already in the list...
	    		if(getDownloadItemForId(EntityId) != null)
	    		{
	    			Toast.makeText(_context, Name+" already in your downloads.", Toast.LENGTH_LONG).show();
	    		}
	    		else
	    		{
	    		
		    		// add item to list..
		    		if("com.com.im360.DOWNLOAD_PACKAGE".equals(action))
		    		{    		
			    		long packageId = intent.getExtras().getLong("Id");
			    		if(getDownloadItemForId(packageId) != null)
			    		{
				    		Log.d(TAG,"DOWNLOAD_PACKAGE_INTENT item is already being downloaded.. so skip");
				    		return;
			    		}
			    		else
			    		{
				    		
		    	    		PackageEntity e = new PackageEntity();
		    	    		e.parseJson(EntityAsJSON);
				    		// The item starts as IN_QUE; whether it runs now is decided after the
				    		// list grows.
				    		dloadItem = new DownloadItem(Name,packageId,Url,File);
				    		dloadItem.setEntity(e);
				    		dloadItem.setStatus(DownloadItem.DOWNLOAD_STATUS_IN_QUE);
				    		addDownLoadItem(dloadItem);
				    		Log.d(TAG,"dload PACKAGE added "+Name+" ");
			    		}
		    			   				    		
		    		}
		    		
		    		if("com.com.im360.DOWNLOAD_VIDEO".equals(action))
		    		{
		    			long videoId = intent.getExtras().getLong("Id");
			    		if(getDownloadItemForId(videoId) != null)
			    		{
				    		Log.d(TAG,"DOWNLOAD_VIDEO_INTENT item is already being downloaded.. so skip");
				    		return;
			    		}
			    		else
			    		{
			    			VideoEntity e = new VideoEntity();
			    			e.parseJson(EntityAsJSON);
			    			dloadItem = new DownloadItem(Name,videoId,Url,File);
			    			dloadItem.setEntity(e);
			    			dloadItem.setStatus(DownloadItem.DOWNLOAD_STATUS_IN_QUE);
			    			addDownLoadItem(dloadItem);
			    			Log.d(TAG,"dload VIDEO added "+Name+" ");
			    		}
		    		}
		    		
		    		_downloadActivity.redraw();
		    		Log.d(TAG,"current number of downloads in que "+_downloads.size());
		    		// Auto-start only when this item is the sole entry. With others present, it
		    		// waits for downloadNextInQue to reach it after a completion or removal.
		    		if(_downloads.size() == 1)
		    		{
		    			Log.d(TAG,"dload Auto start downloading");
		    			startDownloading(dloadItem);
		    			_downloadActivity.redraw();
		    		}
	    		}
	    	}
	    	
	    	if("com.com.im360.DOWNLOAD_CUSTOM_URL".equals(action))
	    	{
	    		String url = intent.getExtras().getString("Url");
	    		String name = intent.getExtras().getString("Name");
	    		Log.d(TAG,"Adding custom url to downloads name:"+name+" url:"+url);
	
	    		// Custom URLs have no Id-based dedupe. They are always appended and then offered
	    		// to downloadNextInQue, which starts them only if no other item is STARTED.
	    		DownloadItem dloadItem = new DownloadItem(url);
	    		if(name != null && name.length() > 0)
	    			dloadItem.setName(name);
	    		
	    		dloadItem.setStatus(DownloadItem.DOWNLOAD_STATUS_IN_QUE);
	    		addDownLoadItem(dloadItem);		    		
	    		downloadNextInQue();
	    		_downloadActivity.redraw();
     		
	    	}
	    	
	    }
	}
	
    
    
    public void setDownloaderActivity(DownloaderActivity dla)
    {
    	this._downloadActivity = dla;
    }
    
    /*
     * 
     * Polls the download service and updates the download items and the UI
     * 
     * */
    public void checkDownloadEvents()
    {
    	
    	if (_downloads.size() > 0)
    		Log.d(TAG,"checkDownloadEvents: ("+_downloads.size()+" items in _downloads)");
    		
    	for(int i=0; i<_downloads.size(); i++)
    	{
    		
	    	DownloadItem dloadItem = _downloads.get(i);
	    	Log.d(TAG,"checkDownloadEvents: "+i+")dloaditem:"+dloadItem.getEnqueue()+" status:"+dloadItem.getStatus());
	    	if(dloadItem.getStatus() == DownloadItem.DOWNLOAD_STATUS_STARTED)
	    	{
		    	DownloadManager.Query query = new DownloadManager.Query();
		        query.setFilterById(dloadItem.getEnqueue());
		        
		        // No try/catch here, unlike the completion handler, so a query exception
		        // propagates to the caller.
		        Cursor c = _dm.query(query);
		    
		        if(c == null)
		        {
		        	Log.d(TAG,"download queue returned null");
		        }
		        else
		        {
		        
			    if (c.moveToFirst()) {
			        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
			        int status = c.getInt(columnIndex);
			        int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
			        int reason = c.getInt(columnReason);
			        int theId = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_ID));
		
			        if(status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_FAILED)
			        {
			        	// nothing to update while paused or failed
			        }else if (status == DownloadManager.STATUS_RUNNING) {
			            
			        	double bytesTotal = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
			            double bytesSoFar =  c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			            int percent = 0;
			            
			            // Percent comes from bytes so far over total. When the total is still
			            // unknown (0), a 40 KB total is assumed. For example, 10240 bytes so far
			            // gives 10240/40960 = 25%. With a real total of 20 MB and 5 MB so far, the
			            // size is recorded and the percent is 25.
			            if(bytesSoFar > 0)
			            {
			            	if(bytesTotal == 0)
			            		bytesTotal = 1024 * 40; // fake 40k until we have the actual value;
			            	else
			            		dloadItem.setFilesize(bytesTotal);
			            	
			            	percent = (int)((bytesSoFar/bytesTotal)*100);	
			            }
		
			            DecimalFormat df = new DecimalFormat("#.00");
			            String MBSofar = " ("+df.format(bytesSoFar / Math.pow(1024,2))+"MB)"; //1024 * 1024
			            
			            dloadItem.setProgressLevel(percent);
			    		
			            
			            _downloadActivity.redraw();
			        } else if (status == DownloadManager.STATUS_PENDING) {
			
			        	Log.d(TAG,"pending % : "+ dloadItem.getFile()+" name:"+ dloadItem.getName()+" enque:"+dloadItem.getEnqueue()+" Status:"+ status+ " Reason:"+ reason+ " id:"+ theId);
			            
			        } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
			        	Log.d(TAG,"download DownloadManager.STATUS_SUCCESSFUL");
			            
			        }
		
			        // COLUMN_REASON carries an error code for failed rows and a pause code for
			        // paused rows. Error codes set a readable message on the item; pause codes
			        // leave it unchanged.
			        switch (reason) {
		
			            case DownloadManager.ERROR_UNKNOWN:
			            	dloadItem.setErrorMessage("ERROR_UNKNOWN");
			                break;
			            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
		                    dloadItem.setErrorMessage("DEVICE_NOT_FOUND");
			            	break;
			            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
			            	dloadItem.setErrorMessage("FILE ALREADY EXISTS");
			                break;
			            case DownloadManager.ERROR_FILE_ERROR:
			            	dloadItem.setErrorMessage("FILE ERROR");
			                break;
			            case DownloadManager.ERROR_HTTP_DATA_ERROR:
			            	dloadItem.setErrorMessage("HTTP DATA ERROR");
			                break;
			            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
			            	dloadItem.setErrorMessage("INSUFFICIENT SPACE");
			                break;
			            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
			            	dloadItem.setErrorMessage("TOO_MANY_REDIRECTS");
			                break;
			            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
			            	dloadItem.setErrorMessage("UNHANDLED_HTTP_CODE");
			                break;
			                
			            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
			                break;
			            case DownloadManager.PAUSED_UNKNOWN:
			                break;
			            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
			                break;
			            case DownloadManager.PAUSED_WAITING_TO_RETRY:
			                break;
		
			        }
			        
			        _downloadActivity.redraw();
			        
			    }
		        }
	    	}
	    	else if(dloadItem.getStatus() == DownloadItem.DOWNLOAD_STATUS_COMPLETED)
	    	{
	    		// completed items leave the list
	    		_downloads.remove(i);
	    		_downloadActivity.redraw();
	    	}
	    	else if(dloadItem.getStatus() == DownloadItem.DOWNLOAD_STATUS_IN_QUE)
	    	{
	    		dloadItem.setProgressLevel(0);
	    	} 	
    	
    	}
    	
    }
    
    /**
     * Keeps at most one download running at a time. If any item is STARTED, nothing happens.
     * Otherwise the first IN_QUE item in list order is started, and nothing happens on an empty
     * list.
     */
    public void downloadNextInQue()
    {
    	Log.d(TAG,"download next in que");
    	
    	//if there is a download going on...
    	for(int i=0, length = _downloads.size(); i<length; i++)
    	{
    		
	    	DownloadItem dloadItem = _downloads.get(i);
	    	if(dloadItem.getStatus() == DownloadItem.DOWNLOAD_STATUS_STARTED)
	    	{
	    		Log.d(TAG,"already found one downloading.. SKIPPING");	    	
	    		return;
	    	}
    	}
    	
    	
    	for(int i=0, length = _downloads.size(); i<length; i++)
    	{
	    	DownloadItem dloadItem = _downloads.get(i);
	    	
	    	if(dloadItem.getStatus() == DownloadItem.DOWNLOAD_STATUS_IN_QUE )
	    	{
	    			    		
	    		Log.d(TAG,"next download in que: "+dloadItem.getName());
	    		startDownloading(dloadItem);
	    		return;
	    	}
    	}
    	
    }
    

	/**
	 * Builds a system request whose destination is the configured "paths.temp" value concatenated
	 * directly with the item's file name. That path therefore needs a trailing separator, or the
	 * file name becomes a suffix of its last segment. On success the item records the enqueue id,
	 * the base path and STARTED status.
	 */
	public void startDownloading(DownloadItem dloadItem)
	{
		// Items already carrying an error are not enqueued and keep their current status.
		if(dloadItem.isError())
		{
			Log.d(TAG,"can't download.. there is a error: "+dloadItem.getErrorMessage());
		}
		else
		{
			DownloadManager.Request req = new DownloadManager.Request(Uri.parse(dloadItem.getDownloadUrl()));
			
			req.setTitle("im360: "+dloadItem.getName());
			
			String pathToSaveTo = Config.instance().getString("paths.temp");
			
			String saveto = pathToSaveTo + dloadItem.getFile();
			
			// If the joined path resolves outside the base folder, the item gets "FILE ERROR" and
			// stays unenqueued with its status unchanged.
			if(!isInsideFolder(pathToSaveTo, saveto))
			{
				Log.d(TAG,"can't download.. file is outside the download folder: "+dloadItem.getFile());
				dloadItem.setErrorMessage("FILE ERROR");
				return;
			}
			
			req.setDestinationUri(Uri.parse("file:"+saveto));
			
			Log.d(TAG,"addDownLoadItemToDLManager() SAVING TO: ("+saveto + ") ");
			
			long enqueue = _dm.enqueue(req);
	
			dloadItem.setEnqueue(enqueue);
			dloadItem.setDownloadPath(pathToSaveTo);
			dloadItem.setStatus(DownloadItem.DOWNLOAD_STATUS_STARTED);
		}
	}
    
    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. With base "/data/tmp/" and file "../x", the target resolves to "/data/x" and fails the
     * "/data/tmp/" prefix. Any IOException counts as outside.
     */
    private static boolean isInsideFolder(String pathToSaveTo, String saveto)
    {
    	try
    	{
    		String base = (pathToSaveTo == null) ? "" : pathToSaveTo;
    		File baseDir;
    		// A base ending in a separator is itself the folder, and an empty base means the
    		// current directory. Otherwise the base ends in a name prefix, so its parent folder is
    		// used: "/data/tmp/pre_" checks against "/data/tmp/".
    		if(base.length() == 0 || base.endsWith("/") || base.endsWith(File.separator))
    			baseDir = new File(base.length() == 0 ? "." : base);
    		else
    			baseDir = new File(base).getAbsoluteFile().getParentFile();
    		if(baseDir == null)
    			return false;
    		String basePath = baseDir.getCanonicalPath();
    		// Appending the separator stops a sibling such as "/data/tmpX/file" from passing the
    		// prefix test for "/data/tmp".
    		if(!basePath.endsWith(File.separator))
    			basePath = basePath + File.separator;
    		String target = new File(saveto).getCanonicalPath();
    		return target.startsWith(basePath);
    	}
    	catch(IOException e)
    	{
    		return false;
    	}
    }
    
    public void addDownLoadItem(DownloadItem dloadItem)
    {
    	_downloads.add(dloadItem);
    }
    
    /**
     * The item leaves the list before downloadNextInQue runs, so a removed running item no longer
     * blocks the next queued one. When the enqueue id is -1, nothing is removed from the system
     * and no next item is started.
     */
    public void removeDownLoadItem(DownloadItem dl)
    {
    	this._downloads.remove(dl);
    	if(dl.getEnqueue() != -1)
    	{
    		_dm.remove(dl.getEnqueue());
    		downloadNextInQue();
    	}
    }
    
    /**
     * Linear scan by entity Id that returns the first match, or null on an empty list or no match.
     */
    public DownloadItem getDownloadItemForId(long id)
    {
    	Log.d(TAG,"getDownloadItemForId: looking for "+id);
    	for(int i=0, length = _downloads.size(); i<length; i++)
    	{
    		DownloadItem dloadItem = _downloads.get(i);
    	
    		if(dloadItem.getId() == id)
    		{
    			Log.d(TAG,"getDownloadItemForId: found "+dloadItem.getEnqueue()+" "+dloadItem.getName());
    			return(dloadItem);
    		}
    	}
    	Log.d(TAG,"getDownloadItemForId: not found");
    	return(null);
    }
    
    /**
     * Returns the first item in list order with INSTALLING status, or null.
     */
    public DownloadItem getDownloadItemWithStatusInstalling()
    {
    	Log.d(TAG,"getDownloadItemWithStatusInstalling");
    	for(int i=0, length = _downloads.size(); i<length; i++)
    	{
	    	DownloadItem dloadItem = _downloads.get(i);
	
	    	if(dloadItem.getStatus() == DownloadItem.DOWNLOAD_STATUS_INSTALLING)
    		{
	    		Log.d(TAG,"getDownloadItemWithStatusInstalling: found "+dloadItem.getEnqueue()+" "+dloadItem.getName());
	    		return(dloadItem);
    		}
    	}
    	Log.d(TAG,"getDownloadItemWithStatusInstalling: not found");
    	return(null);
    }
    
    
    /**
     * pos must be within 0 to totalDownloads()-1, otherwise Vector.get throws
     * ArrayIndexOutOfBoundsException.
     */
    public DownloadItem getDownloadItemInPosition(int pos)
    {
    	return (DownloadItem)_downloads.get(pos);
    }
    
    public int totalDownloads()
    {
    	return(_downloads.size());
    }
    
}
