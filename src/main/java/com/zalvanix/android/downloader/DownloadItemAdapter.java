/*
 * Supplies list rows for the downloads held by an IM360DownloadManager, reading the count and each
 * item from the manager by position. Each row shows a status text and a cancel button. Only the
 * item at position 0 gets the row's ProgressBar attached; every other item has its bar detached,
 * so progress updates only reach the first row. Both the manager and the DownloaderActivity must
 * be set before the list uses the adapter, because getView and deleteItem call into them.
 * Canceling marks the item, removes it from the manager, and then refreshes both the activity and
 * the list.
 */
package com.zalvanix.android.downloader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvanix.android.Log;
import com.zalvanix.android.R;

import java.text.DecimalFormat;

public class DownloadItemAdapter extends BaseAdapter implements Filterable {

  private static final String TAG = "im360DownloadItemAdapter";
  private LayoutInflater _mInflater;
  private IM360DownloadManager _dm;
  private DownloaderActivity _downloadActivity;
  private Context _context;
  
  public DownloadItemAdapter(Context context) {
    _mInflater = LayoutInflater.from(context);
    _context = context;
  }
  
  public void setDownloaderActivity(DownloaderActivity dla) {
    _downloadActivity = dla;
  }
  
  public void setDownloadManager(IM360DownloadManager dm) {
    _dm = dm;
  }
  
  @Override
  public int getCount() {
    // setDownloadManager must be called before the adapter is used, because _dm is dereferenced
    // here.
    return _dm.totalDownloads();
  }
  
  @Override
  public Object getItem(int position) {
    DownloadItem downloadItemInPosition;
    try {
      // Any exception from the manager, such as a position outside its range, is caught, and null
      // is returned instead.
      downloadItemInPosition = _dm.getDownloadItemInPosition(position);
    } catch (Exception e) {
      e.printStackTrace();
      downloadItemInPosition = null;
    }
    return downloadItemInPosition;
  }

  @Override
  public long getItemId(int position) { return 0; }

  /**
   * Caches a row's child views so that a recycled view skips findViewById; position is rewritten
   * on each bind, so the listeners always see the row's current position.
   */
  class ViewHolder {
    TextView textLine;
    ImageView iconLine;
    ProgressBar progressBar;
    Button buttonLine;
    int position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    try {
      ViewHolder holder;
      final DownloadItem dl = (DownloadItem)getItem(position);
      if (convertView == null) {
        
        Log.d(TAG, "getView() convertView null creating new viewholder pos:" + position + " file: " + dl.getName() );
        // The layout is inflated without a parent, and the parent's layout parameters are not
        // applied to the row.
        convertView = _mInflater.inflate(R.layout.download_item_adapter, null);

        holder = new ViewHolder();
        holder.textLine = (TextView) convertView.findViewById(R.id.textLine);
        holder.buttonLine = (Button) convertView.findViewById(R.id.buttonLine);
        holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressLine);
        
        //hack - progressbar no show when not in view. so set invisible until its moved so this will remove flash.
        holder.progressBar.setVisibility(View.INVISIBLE );
        
        //setup listeners for row.
        convertView.setOnClickListener(new View.OnClickListener() {    
          // The holder keeps the position this row view shows now, also once it is recycled.
          public void onClick(View v) {
              Toast.makeText(DownloadItemAdapter.this._context, "Click-"+String.valueOf(holder.position), Toast.LENGTH_SHORT).show();

          }
        });
        
        //delete button.
        
        holder.buttonLine.setOnClickListener(new View.OnClickListener() {                  
          // Like the row click, this uses the position the row view currently shows.
          public void onClick(View v) {
            Toast.makeText(DownloadItemAdapter.this._context, "Download Canceled", Toast.LENGTH_SHORT).show();
            // deleteItem looks the item up again by this position and does the canceling and the
            // refresh.
            deleteItem(holder.position);
          }
        });
        
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder)convertView.getTag();
      }

      //Bind the data efficiently with the holder
      holder.position = position;
      // When items shift up, the item that leaves position 0 has its bar detached on its next
      // bind, and the new first item takes over the row's bar.
      if (position == 0) {
        Log.d(TAG, "getView() que pos:" + position + " setting progress bar for : " + dl.getName());
        // setProgressBar also sets the bar's maximum back to 100 on every bind of the first row.
        dl.setProgressBar(holder.progressBar);
        holder.progressBar.setVisibility(View.VISIBLE);
      }else {
        Log.d(TAG, "getView() que pos:" + position + " item  : " + dl.getName()  );
        dl.setProgressBar(null);
      }
      
      // A non-empty message takes priority over the status, so an item with a message shows
      // "Error: <message> <name>" whatever its status.
      if (dl.isError() ) {
        holder.textLine.setText("Error: " + dl.getErrorMessage()   +  " " + dl.getName()  );
      } else if (dl.getStatus()  == DownloadItem.DOWNLOAD_STATUS_ERROR) {
        // Setting a message here means later binds take the first branch, e.g. the row then reads
        // "Error: Download Status Error <name>".
        dl.setErrorMessage("Download Status Error" );
        holder.textLine.setText("Error while downloading: "    + dl.getName() );
      }else if (dl.getStatus() == DownloadItem.DOWNLOAD_STATUS_INSTALLING) {
        if ( dl.isError() ) {
          holder.textLine.setText(dl.getErrorMessage());
        }else {
          holder.textLine.setText("Installing: " + dl.getName());
        }
      } else if (dl.getStatus() == DownloadItem.DOWNLOAD_STATUS_STARTED){
        double filesize = dl.getFilesize();
        String fileDetails="";
        if (filesize > 0 ) {
          DecimalFormat df = new DecimalFormat("#.0");
          // E.g. a file size of 5242880 bytes divided by 1048576 gives "(5.0MB) 42%" at 42
          // percent; the "#.0" pattern drops the leading zero, so 0.5 MB prints as ".5MB".
          fileDetails = " (" + df.format(filesize / Math.pow(1024,2)) + "MB) " + dl.getProgressPercentage() + "%";          
        }
        
        holder.textLine.setText("Downloading: " +  dl.getName() + fileDetails );
      }else if (dl.getStatus() == DownloadItem.DOWNLOAD_STATUS_IN_QUE) {
        holder.textLine.setText("Waiting to download: " +  dl.getName() ) ;
      }else if (dl.getStatus() == DownloadItem.DOWNLOAD_STATUS_COMPLETED) {
        holder.textLine.setText( dl.getName() + " Installed");
      }
      
      // The activity's redraw runs on every row bind, not only when data changes.
      _downloadActivity.redraw();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return convertView;
  }
  
  public void deleteItem(int pos) {
    DownloadItem dl = (DownloadItem)getItem(pos);   
    if (dl != null ) {
      dl.setErrorMessage("Canceled");
      // setErrorMessage has just set the status to error, so this line must come after it for the
      // item to end up canceled.
      dl.setStatus(DownloadItem.DOWNLOAD_STATUS_CANCELED);
      _dm.removeDownLoadItem(dl);
      
      _downloadActivity.redraw();
      // Notifying after the removal makes the list ask for the count again, and the rows below
      // move up one position.
      notifyDataSetChanged();
    }   
  }

  @Override
  public Filter getFilter() {
    return null;
  }

}
