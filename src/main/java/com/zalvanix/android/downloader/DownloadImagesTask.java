/*
 * Downloads a bitmap on a background thread from the URL held in the target ImageView's tag. Back
 * on the UI thread, it can round the bitmap's corners and save it as a PNG, then it shows the
 * bitmap in the view. When both a BaseActivity and a BrowserEntry were supplied, it then tells the
 * activity through dbDownloadedThumbnail. Call the setters before execute, because onPostExecute
 * reads the fields they fill.
 */
package com.zalvanix.android.downloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zalvanix.android.BaseActivity;
import com.zalvanix.android.Log;
import com.zalvanix.android.browser.BrowserEntry;
import com.zalvanix.android.browser.ImageHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadImagesTask extends AsyncTask<ImageView, Void, Bitmap> {
  private static final String TAG = "im360DownloadImagesTask";
  
  ImageView _imageView=null;
  Boolean _roundCornersAfterDownload = false;
  String _urlToDownload = "";
  String _filePathImage = "";
  BaseActivity _base = null;
  BrowserEntry _browserEntry = null;
  
  public DownloadImagesTask(ImageView newImageView){
    _imageView=newImageView;
  }
  
  public void setRoundedCorners(Boolean toRound) {
    _roundCornersAfterDownload = toRound;
  }
  public void setFilePathToSaveImage(String strFile) {
    _filePathImage = strFile;
  }
  public void setBaseActivityToUseOnFinish(BaseActivity base) {
    _base = base;
  }
  public void setBrowserEntryToUseOnFinish(BrowserEntry be) {
    _browserEntry = be;
  }
  
  @Override
  protected Bitmap doInBackground(ImageView... imageViews) {
      // The view passed to execute replaces the one given to the constructor, and its tag must
      // hold the URL as a String or the cast fails.
      _imageView = imageViews[0];
      _urlToDownload = (String) _imageView.getTag();
      return download_Image(_urlToDownload);
  }

  @Override
  protected void onPostExecute(Bitmap result) {
    Log.d(TAG, "async onPostExecute setting bitmap: " + _urlToDownload);
    if (_roundCornersAfterDownload) {
      // Rounding happens before saving, so the file on disk also has the rounded corners.
      result = ImageHelper.getRoundedCornerBitmap(result, 8);
    }
    
    // The default empty path means nothing is written to disk.
    if (_filePathImage.length()>0) {
      saveToDisk(_filePathImage, result);
    }
    _imageView.setImageBitmap(result);
    
    if (_base!=null && _browserEntry != null) {
      ((BaseActivity)_base).dbDownloadedThumbnail(_browserEntry);
    }
      
  }
  
  private void saveToDisk(String filename, Bitmap b) {
    try {
      File file = new File(filename);
      Log.d(TAG, "async saveToDisk() : " + file.getName() );
      // Removing the file name from the full path leaves its directory, e.g. "/a/b/c.png" gives
      // "/a/b/", which is created if it does not exist yet.
      String justPath = filename.replaceFirst(file.getName(), "");
      File dir = new File(justPath);
      Log.d(TAG, "asyncsaveToDisk() path: " + justPath);
      
      if (!dir.isDirectory()) { 
        boolean result = dir.mkdirs();
        Log.d(TAG, "async directory does not exists.. making dir result " + result);
      }   
      
      FileOutputStream out = new FileOutputStream(file);
      // PNG is lossless, so compress ignores the quality value of 90.
      b.compress(Bitmap.CompressFormat.PNG, 90, out);
      out.close();
      
    }catch(Exception e){
      Log.d(TAG, "async Error saving file: " + filename + " -- " + e.toString());
    }
  }
  
  private Bitmap download_Image(String url) {
    Bitmap bm = null;
    try {
        URL aURL = new URL(url);
        URLConnection conn = aURL.openConnection();
        conn.connect();
        InputStream is = conn.getInputStream();
        BufferedInputStream bis = new BufferedInputStream(is);
        // decodeStream returns null when the data cannot be decoded as an image, and bm also stays
        // null when an IOException is caught.
        bm = BitmapFactory.decodeStream(bis);
        bis.close();
        is.close();
    } catch (IOException e) {
        Log.e(TAG, "Error getting the image from server : " + e.getMessage().toString());
    }
    return bm;
  }
 
}
