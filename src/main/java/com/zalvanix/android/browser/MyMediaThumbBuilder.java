/*
 * Renders a folder icon for a channel: a 3x3 grid of thumbnails drawn on a folder background and
 * saved as a PNG in the icons cache. buildForChannelId collects entries for the channel's
 * subchannels, plus the first package and first video of each source. Each subchannel's own icon
 * is built first by a new builder, recursing through the whole channel tree, and is used as that
 * entry's custom thumb. build then draws at most nine entries in the order they were added and
 * returns the saved path, or null on failure.
 */
package com.zalvanix.android.browser;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.im360.Config;
import com.im360.catalog.Catalog;
import com.im360.ws.entities.ChannelEntity;
import com.im360.ws.entities.PackageEntity;
import com.im360.ws.entities.SourceEntity;
import com.im360.ws.entities.VideoEntity;
import com.zalvanix.android.BaseActivity;
import com.zalvanix.android.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Vector;

public class MyMediaThumbBuilder {

	private final static String TAG = "im360MyMediaThumbBuilder";
	   /**
	    * Grows with each addBrowserEntry call and is never cleared, so one builder holds one
	    * channel's entries.
	    */
	   Vector<BrowserEntry> _entries = new Vector<BrowserEntry>();
	   private BaseActivity _base = null;
	   
	   /**
	    * Used for the asset manager that loads the folder and shadow images.
	    */
	   Context _context;
	   
	   public MyMediaThumbBuilder(Context context) {
		 _context  = context;
	   }
	   
	   
	   
	   public void setActivity(BaseActivity activity) { _base  = activity; } 
	   
	   public String buildForChannelId(long channelId) {
   
		   // The last three arguments are 0 for channel 0 and 1 for any other channel.
		   ChannelEntity theChannel =  Catalog.instance().getChannel(channelId,(channelId==0) ? 0 : 1,(channelId==0) ? 0 : 1,(channelId==0) ? 0 : 1);
			
			Vector<ChannelEntity> channelList = theChannel.getChannels(); 
			
			
			// add any subchannels -- these will make the entries as nested folders....
			if(channelList != null) {
				for(int i=0;i<channelList.size();i++) {
					ChannelEntity cha = channelList.get(i);		
					BrowserEntry be = new BrowserEntry(cha,BrowserEntry.BrowserEntrySource.LOCAL_INSTALLED);
					  be.setActivity(_base); 
					  // Each subchannel gets a fresh builder so its entries stay separate; its
					  // returned icon path, possibly null, becomes the custom thumb.
					  MyMediaThumbBuilder subChannelBuilder = new MyMediaThumbBuilder(_context); 
					  subChannelBuilder.setActivity(_base);
					  
					  String subChannelThumbFileName = subChannelBuilder.buildForChannelId(be.getChannelId());
					  Log.i(TAG,"building for subChannel "+be.getChannelId());
					  be.setCustomThumbImageFile(subChannelThumbFileName);
					  addBrowserEntry(be);
				}
			
			}
            
			
			Vector<SourceEntity> sources = theChannel.getSources();
			if(sources != null) {
				for(int si=0; si < sources.size(); si++) {
					SourceEntity source = sources.get(si);
				
					Vector<PackageEntity> packages = source.getPackages(); 
					if(packages != null && packages.size() > 0) {
						 // Only the first package and the first video of each source are shown.
						 PackageEntity pkg = packages.get(0);
						 if(pkg != null) {
							 BrowserEntry be = new BrowserEntry(pkg,BrowserEntry.BrowserEntrySource.LOCAL_INSTALLED);
							 be.setActivity(_base);
							 addBrowserEntry(be);
						 }							
					}
					
					Vector<VideoEntity> videos = source.getVideos();
					if(videos != null && videos.size() > 0) {
						VideoEntity vid = videos.get(0);
						if(vid != null) {
							BrowserEntry be = new BrowserEntry(vid,BrowserEntry.BrowserEntrySource.LOCAL_INSTALLED);
							be.setActivity(_base);
							addBrowserEntry(be);	
					    }
				    }
			     }	
			}		
			// Icons are named by channel id, so channel 5 gives "myMedia-5.png" in the cache
			// folder.
			String fullPath = build("myMedia-"+channelId+".png");
		
			return fullPath;
	   }
	
	   public void addBrowserEntry(BrowserEntry be) {
		   _entries.add(be);
		   if(be.isChannel()) Log.d(TAG,"addBrowserEntry: channel: "+be.getName());
		   else if(be.isPackage()) Log.d(TAG,"addBrowserEntry: package: "+be.getName()); 
	       else if(be.isVideo()) Log.d(TAG,"addBrowserEntry: video: "+be.getName());
	   }
	   
	   // output file is a grid of up to 3x3 thumbs drawn onto the folder image
	   private String build(String saveToFilename) {
		   // Cells are 20x16 pixels with steps of 29.5 across and 22 down. Entry 1 lands at (40.5,
		   // 10), drawn at 40 after the int cast, and entry 3 starts row two at (11, 32).
		   String path = null;
		   float thumbW = 20.0f;
		   float thumbH = 16.0f;
		   
		   float xStart = 11.0f;
		   float yStart = 10.0f;
		   
		   float xStep = thumbW + 9.5f;
		   float yStep = thumbH + 6.0f;
		 
		   float x = xStart, y = yStart;
		   
		   Canvas canvas = null;
		   Bitmap folderBase = null;
		   Bitmap thumbShadow = null;
		   
		   try {
		     AssetManager assets = _context.getResources().getAssets();
		     InputStream bufFolder = new BufferedInputStream(assets.open("folderback.png"));
		     Bitmap tempBitmap = BitmapFactory.decodeStream(bufFolder);
		     // Decoded bitmaps are immutable, so a blank bitmap of the same size is made and the
		     // asset drawn onto it, giving the Canvas a mutable target.
		     folderBase = Bitmap.createBitmap(tempBitmap.getWidth(),tempBitmap.getHeight(),tempBitmap.getConfig());
		     
		     InputStream bufShadow = new BufferedInputStream(assets.open("innerThumbShadow.png"));
		     Bitmap tempShadow = BitmapFactory.decodeStream(bufShadow);
		     thumbShadow = Bitmap.createBitmap(tempShadow.getWidth(),tempShadow.getHeight(),tempShadow.getConfig());
		     
		     canvas = new Canvas(folderBase);
		     canvas.drawBitmap(tempBitmap, 0,0,null);
		   } catch(Exception e) {
			   Log.d(TAG,"build() ERROR: "+e.toString());
			   e.printStackTrace();
			   return null;
		   }
		   for(int i=0; i < _entries.size(); i++) {
			   // Every third entry resets x and, after the first row, moves down one step.
			   if(i % 3 == 0) { 
				   x = xStart;
				   if(i > 0) y = y + yStep;
			   }
			   try {
				   BrowserEntry entry = _entries.get(i);
				   // Uses the synchronous path, which may download thumbs on this thread.
				   Drawable drawableThumb = entry.getThumbImage();
				    
				   Bitmap thumb = ((BitmapDrawable)drawableThumb).getBitmap();
				   
				   Log.d(TAG," postion "+i+" name: "+entry.getName()+"("+entry.getId()+") x:"+x+" y:"+y+" file:"+saveToFilename);
				   if(thumb != null) {
					   
					 Bitmap scaledThumb = Bitmap.createScaledBitmap(thumb, (int)thumbW, (int)thumbH, false);					  					  
					   
					 // The shadow is drawn 4 pixels right and down from the cell, then the thumb
					 // on top.
					 canvas.drawBitmap(thumbShadow, (int)x+4, (int)y+4, null);
					 canvas.drawBitmap(scaledThumb, (int)x, (int)y, null);		 
					 
					 Log.d(TAG,"adding bitmap to x"+x+" y:"+y+" file:"+saveToFilename);
					 
				   } else {
					   Log.d(TAG,"unable to get thumbnail "+entry.getThumbFileName());
				   }
				   // An exception before this line skips the advance, so the next entry reuses the
				   // same cell.
				   x += xStep;
				   // Index 8 is the ninth cell, so the loop ends once it has been placed.
				   if(i==8) { 
					   break;
				   }
			   } catch(Exception e) {
				 e.printStackTrace();
				 Log.d(TAG,"build() ERROR: "+e.toString());
			   }
		   }
		   try{
			  // Saved directly under the configured cache folder with no containment check; any
			  // failure returns null.
			  path = Config.instance().getString("icons.cache")+saveToFilename;
			  FileOutputStream out = new FileOutputStream(path);
		      folderBase.compress(Bitmap.CompressFormat.PNG, 90, out);
			  
		   } catch(Exception e) {
			   e.printStackTrace();
			   path = null;
		   }
		   return path;
	   }
}
