/*
 * Holds the state of one download: its name, target file, URL, numeric status and error message,
 * plus an optional ProgressBar that mirrors its progress level. An item is built either from a
 * name, id, URL and file, or from a custom URL alone; in the second case the URL is checked and
 * the file name is taken from it. Setting an error message also sets the status to error. The
 * completed and installing statuses force the progress to 100. isError looks at the message, not
 * the status.
 */
package com.zalvanix.android.downloader;

import android.widget.ProgressBar;

import com.im360.ws.entities.IEntity;
import com.im360.ws.entities.PackageEntity;
import com.im360.ws.entities.VideoEntity;
import com.zalvanix.android.Log;
import com.zalvanix.android.Util;

public class DownloadItem {
  
  /**
   * DownloadItemAdapter shows text for the queued, started, installing, completed and error
   * statuses; for not-started and canceled items it leaves the row's text as it was.
   */
  public final static int DOWNLOAD_STATUS_NOT_STARTED = 0;
  public final static int DOWNLOAD_STATUS_IN_QUE = 1;
  public final static int DOWNLOAD_STATUS_STARTED = 2;
  public final static int DOWNLOAD_STATUS_COMPLETED = 3;
  public final static int DOWNLOAD_STATUS_INSTALLING = 4;
  public final static int DOWNLOAD_STATUS_CANCELED = 10;
  public final static int DOWNLOAD_STATUS_ERROR = 50;
  
  /**
   * Stored by setErrorType apart from the message; nothing in this class sets or reads it.
   */
  public final static int ERROR_NONE = 0;
  public final static int ERROR_DOWNLOADING = 1;
  public final static int ERROR_INSTALLING = 2;
  
  private static final String TAG = "im360DownloadItem";
  
  private int _downloadstatus = DOWNLOAD_STATUS_NOT_STARTED;
  private String _name = "";
  private String _file = "";
  private String _localfile = "";
  /**
   * Stays -1 for items built from a custom URL, since only the first constructor sets it.
   */
  private long   _id      = -1;
  
  private String _downloadUrl = "";
  private String _dlpath = "";
  
  private long _enqueue = -1;
  private ProgressBar _progressBar=null;
  /**
   * DownloadItemAdapter divides this by 1024² to show megabytes, so it is read as bytes.
   */
  private double _filesize = 0.0;
  
  /**
   * Read as a percentage, because setProgressBar sets the bar's maximum to 100.
   */
  private int _progressLevel = 0;
  private String _errorMessage = "";
  private int  _errorMessageType;
  private boolean _isCustomUrl = false;
  private boolean _isImage = false;
  private IEntity _entity;
  
  public DownloadItem(String theName, long theId, String theUrl, String theFile) {
    _downloadstatus = DOWNLOAD_STATUS_NOT_STARTED; 
    _downloadUrl = theUrl;
    _id = theId;
    _name = theName;
    _file = theFile;
    Log.d(TAG,"new: (" + theId + ") " + theName + " URL:" + theUrl + " file:" + theFile);
  }
  
  public DownloadItem(String customUrl) {
    _isCustomUrl = true;
    _downloadUrl = customUrl;
    // The test finds the substrings anywhere in the URL, not only as the extension; e.g. "x/b.mp4"
    // passes and "x/b.gif" fails.
    if ( _downloadUrl.indexOf("jpg") == -1 && _downloadUrl.indexOf("png") == -1
        && _downloadUrl.indexOf("mp4") == -1) {
      Log.d(TAG,"new - IMAGE file not detected : " + _downloadUrl);
      // This also sets the status to error, while _file and _name stay "" and _isImage stays
      // false.
      setErrorMessage("Url must be a image file ");
    }else {
      //parse download url
      try {
        
        _file = Util.getFilenameFromURL(_downloadUrl);
        _name = _file;
        Log.d(TAG,"new - url parsed :" + _downloadUrl );
        
      } catch ( Exception e ) {
        setErrorMessage("Error with filename: " + e.toString()  );
        // Returning here skips the line below, so an item whose file name cannot be parsed does
        // not report as an image.
        return;
      }
      // This is also reached for URLs containing "mp4", so isImage is true for any URL that passed
      // the check above.
      _isImage = true;
    }
  }
  
  public boolean isPackage() {
    // instanceof is false for null, so an item with no entity set is neither a package nor a
    // video.
    return (_entity instanceof PackageEntity);
  }
  
  public boolean isVideo() {
    return (_entity instanceof VideoEntity);
  }
  
  public boolean isImage() {
    return _isImage;
  }
  
  
  public void setEntity(IEntity e) {
    _entity = e;
  }
  
  
  public void setVideoEntity(VideoEntity e) {
    _entity = e;
  }
  
  public IEntity getEntity() {
    return _entity;
  }
  
  public void setDownloadPath(String path) {
    _dlpath = path;
  }
  
  
  public String getDownloadPath() {
    return _dlpath;
  }
  
  public void setProgressBar(ProgressBar theBar) {
    _progressBar = theBar;
    // Each time a bar is attached, its maximum is set back to 100, so levels passed to
    // setProgressLevel read as percentages.
    setMaxProgressLevel(100);
  }
  
  public boolean isProgressBarSet() {
    return _progressBar != null;
}
  
  public void setMaxProgressLevel(int max) {
    
    if (_progressBar != null) {
      _progressBar.setMax(max);
    }
  }
  
  public void setProgressLevel(int currentLevel) {
    // The level is kept even without a bar, so getProgressPercentage works whether or not a view
    // is attached.
    _progressLevel = currentLevel;
    if ( _progressBar != null) {
      _progressBar.setProgress(currentLevel);
    }
  }
  
  public int getProgressPercentage() {
    return _progressLevel;
  }
  
  public void setStatus(int theStatus) {
    _downloadstatus = theStatus;
    
    if (_downloadstatus == DownloadItem.DOWNLOAD_STATUS_COMPLETED 
        || _downloadstatus == DownloadItem.DOWNLOAD_STATUS_INSTALLING) {
      setProgressLevel(100);
    }
    Log.d(TAG,"setStatus: (" + _id + ") to " + theStatus);
    
  }
  
  
  public int getStatus() {
    return _downloadstatus;
  }
  
  public void setEnqueue(long theValue) {
    _enqueue = theValue;
  }
  
  public long getEnqueue() {
    return _enqueue;
  }
  
  public String getName() {
    return _name;
  }
  
  public void setName(String theName) {
    _name = theName;
  }
  
 
  public long getId() {
    return _id;
  }
  
  public String getDownloadUrl() {
    return _downloadUrl;
  }
  
  public String getFile() {
    return _file;
  }
  
  public void setLocalFile(String newFileName) {
    // Only the first occurrence is removed, e.g. "file:/sdcard/x.mp4" becomes "/sdcard/x.mp4", and
    // a path without the prefix is left unchanged.
    _localfile = newFileName.replaceFirst("file:","");    //strip off file: if not already done.
  }
  
  public String getLocalFile() {
    return _localfile;
  }
  
  public void setFilesize(double theValue) {
    _filesize = theValue;
  }
  
  public double getFilesize() {
    return _filesize;
  }
  
  public void setErrorMessage(String msg) {
    _errorMessage = msg;
    // Any message, "Canceled" included, moves the status to error; a caller that wants another
    // status must set it afterwards, as DownloadItemAdapter.deleteItem does.
    setStatus(DownloadItem.DOWNLOAD_STATUS_ERROR);
  }
  
  public String getErrorMessage() {
    return _errorMessage;
  }
  
  public boolean isError() {
    // Errors are judged by the message only, so an item set to the error status through setStatus
    // alone reports false here.
    return _errorMessage.length()>0;
  }
  
  public void setErrorType(int theType) {
    _errorMessageType = theType;
  }
  
  public int getErrorType() {
    return _errorMessageType;
  }
  
}
