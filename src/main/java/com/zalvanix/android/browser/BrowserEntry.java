/*
 * Wraps one catalog entity (channel, package or video), or a bare file path, so a media browser
 * can show its name and thumbnail and launch a player. The constructors fix the entry's kind and
 * where its media lives, and most getters then branch on the concrete entity class, giving "" or a
 * negative id when nothing applies. Thumbnails are looked up in this order: files on the device
 * for local entries, then the icons cache, then an HTTP download that is written back to the
 * cache. Remote entries need setActivity before any thumbnail call, because cache bookkeeping goes
 * through the activity's database methods.
 */
package com.zalvanix.android.browser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.StrictMode;
import android.widget.ImageView;

import com.im360.Config;
import com.im360.ws.entities.ChannelEntity;
import com.im360.ws.entities.IEntity;
import com.im360.ws.entities.PackageEntity;
import com.im360.ws.entities.VideoEntity;
import com.zalvanix.android.BaseActivity;
import com.zalvanix.android.Log;
import com.zalvanix.android.downloader.DownloadImagesTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class BrowserEntry {
	private static final String   TAG = "im360BrowserEntry";
	
	/**
	 * Kind of entry; the entity constructors derive it from the entity class, and the file-name
	 * constructor takes it directly.
	 */
	public static enum BrowserEntryType {
		PACAKAGE,
		VIDEO,
		STILL,
		CHANNEL,
		SCENE
	}
	
	/**
	 * Where the media lives: REMOTE is the default, and both LOCAL values make thumbnails and
	 * player intents use files already on the device.
	 */
	public static enum BrowserEntrySource {
		REMOTE,
		LOCAL_INSTALLED,
		LOCAL_PUBLIC
	}
	
	private IEntity _entity = null;
	private BaseActivity _base = null;
	/**
	 * When set, loadFromDisk reads this file in place of any cached or local thumb, and saveToDisk
	 * writes nothing.
	 */
	private String _customThumbImageFileName = null;
	private String _customName = null;
	private String _customMeta = null;
	
	private BrowserEntryType _type = BrowserEntryType.VIDEO;
	private BrowserEntrySource _src = BrowserEntrySource.REMOTE;
	private Context _context = null;
	/**
	 * Set only by the file-name constructor; it serves as the display name and as the local path
	 * for stills and LOCAL_PUBLIC entries.
	 */
	private String _filename;
	/**
	 * Passed to the player with remote entries; it stays 0 unless setSourceId is called.
	 */
	private long   _sourceId = 0;
	
	public BrowserEntry(IEntity entity) {
		_entity = entity;
		setSrcBasedOnEntity();
	}
	public BrowserEntry(IEntity entity, BrowserEntrySource src) {
		_entity = entity;
		_src = src;
		setSrcBasedOnEntity();
	}
	
	
	/**
	 * No entity is stored here, so the entity-based getters return "" or a negative id, and the
	 * name falls back to this file name.
	 */
	public BrowserEntry(String customFileName, BrowserEntrySource src, BrowserEntryType type) {
		_filename = customFileName;
		_src = src;
		_type = type;		
	}
	
	
	/**
	 * Later checks overwrite earlier ones, and isVideo reads _type, which is still VIDEO at
	 * construction; so a ChannelEntity ends as CHANNEL, a PackageEntity as PACAKAGE, and any other
	 * entity stays VIDEO.
	 */
	private void setSrcBasedOnEntity() {
		if(isChannel()) _type = BrowserEntryType.CHANNEL;
		if(isPackage()) _type = BrowserEntryType.PACAKAGE;
		if(isStill()) _type = BrowserEntryType.STILL;
		if(isVideo()) _type = BrowserEntryType.VIDEO;
	}
	public IEntity getEntity() { return _entity; }
	
	public boolean isChannel() { return (_entity != null && _entity instanceof ChannelEntity); }
	public boolean isPackage() { return (_entity != null && _entity instanceof PackageEntity); }
	/**
	 * True whenever _type is VIDEO, whatever the entity; otherwise true only for a VideoEntity.
	 */
	public boolean isVideo() {
		boolean result = true;
		if(_type == BrowserEntryType.VIDEO) return true;
		if(_entity == null) result = false; else
		if(!(_entity instanceof VideoEntity)) result = false;
		return result;
	}
	public boolean isStill() { return _type == BrowserEntryType.STILL; }
	public boolean isScene() { return _type == BrowserEntryType.SCENE; }
	
	public boolean isLocalMediaInstalled() { return _src ==  BrowserEntrySource.LOCAL_INSTALLED; }
	public boolean isLocalMediaPublic() { return _src == BrowserEntrySource.LOCAL_PUBLIC; }
	
	
	public PackageEntity getPackageEntity() { return (_entity !=null && _entity instanceof PackageEntity) ? (PackageEntity)_entity : null; }
	public VideoEntity getVideoEntity() { return (_entity !=null && _entity instanceof VideoEntity) ? (VideoEntity)_entity : null; }
	public String getDateUpdated() { 
		if(_entity == null) return "";
		if(_entity instanceof ChannelEntity) {
			return ((ChannelEntity)_entity).getChannelDateUpdated();
		}
		if(_entity instanceof PackageEntity) {
			return ((PackageEntity)_entity).getPackageDateUpdated();
		}
		if(_entity instanceof VideoEntity) {
			return ((VideoEntity)_entity).getVideoDateUpdated();
		}
		return "";
	}
	/**
	 * -1 marks "not a video"; otherwise the width comes from the video entity.
	 */
	public int getWidth() { return (_entity != null && _entity instanceof VideoEntity) ? ((VideoEntity)_entity).getVideoWidth() : -1; } 
	
	public long getChannelId() {  return (isChannel()) ? ((ChannelEntity)_entity).getChannelId() : -1; }
	public long getPackageId() {  return (isPackage()) ? ((PackageEntity)_entity).getPackageId() : -1; }
	public long getVideoId() { return (isVideo()) ? ((VideoEntity)_entity).getVideoId() : -1; }
	
	/**
	 * -2 means no entity at all, and -1 means an entity that is none of the three known kinds.
	 */
	public long getId() {
		if(_entity == null) return -2;
		if(isChannel()) return ((ChannelEntity)_entity).getChannelId();
		if(isPackage()) return ((PackageEntity)_entity).getPackageId();
		if(isVideo()) return ((VideoEntity)_entity).getVideoId();
		return -1;
	}
	
	public long getSourceId() { return _sourceId; }
	public void setSourceId(long value) { _sourceId = value; }
	
	public void setName(String theName) {
		_customName = theName;
	}
	
	/**
	 * Priority: a name set with setName, then the constructor file name, then the entity's own
	 * name, else "".
	 */
	public String getName() {
		if(_customName != null) return _customName;
		if(_filename != null) return _filename;
		if(_entity == null) return "";
		if(_entity instanceof ChannelEntity) {
			return ((ChannelEntity)_entity).getChannelName();
		}
		if(_entity instanceof PackageEntity) {
			return ((PackageEntity)_entity).getPackageName();
		}
		if(_entity instanceof VideoEntity) {
			return ((VideoEntity)_entity).getVideoName();
		}
		return "";
	}
	public String getDownloadUrl() {
		if(_entity == null) return "";
		if(_entity instanceof ChannelEntity) {
			return "";
		}
		if(_entity instanceof PackageEntity) {
			return ((PackageEntity)_entity).getPackageUrl();
		}
		if(_entity instanceof VideoEntity) {
			return ((VideoEntity)_entity).getVideoUrl();
		}
		return "";
	}	
	public String getFile() {
		if(_entity == null) return "";
		if(_entity instanceof ChannelEntity) {
			return "";
		}
		if(_entity instanceof PackageEntity) {
			return ((PackageEntity)_entity).getPackageFile();
		}
		if(_entity instanceof VideoEntity) {
			return ((VideoEntity)_entity).getVideoFile();
		}
		
		return "";
	}
	
	/**
	 * Stills and LOCAL_PUBLIC entries use the constructor path; videos use getVideoPath here,
	 * whereas getFile returns getVideoFile.
	 */
	public String getLocalFileFullPath() {
		if(isStill()) return _filename;
		if(isLocalMediaPublic()) return _filename;
		if(_entity == null) return "";
		if(_entity instanceof ChannelEntity) {
			return "";
		}
		if(_entity instanceof PackageEntity) {
			return ((PackageEntity)_entity).getPackageFile();
		}
		if(_entity instanceof VideoEntity) {
			return ((VideoEntity)_entity).getVideoPath();
		}
		return "";
	}
	public String getThumbUrl() {
		if(_entity == null) return "";
		if(_entity instanceof ChannelEntity) {
			return ((ChannelEntity)_entity).getChannelThumbUrl();
		}
		if(_entity instanceof PackageEntity) {
			return ((PackageEntity)_entity).getPackageThumbUrl();
		}
		if(_entity instanceof VideoEntity) {
			return ((VideoEntity)_entity).getVideoThumbUrl();
		}
		return "";
	}	
	
	/**
	 * Channels are keyed by id, so channel 42 gives "42.jpg"; packages and videos reuse the path
	 * part of their thumbnail URL as a relative cache name.
	 */
	public String getThumbFileName() {
		String thumbFileName = "";
		if(_entity == null) thumbFileName = "";
		else {
			if(_entity instanceof ChannelEntity) {
				thumbFileName = Long.toString(((ChannelEntity)_entity).getChannelId())+".jpg";
			}
			if(_entity instanceof PackageEntity || _entity instanceof VideoEntity) {
				String url = getThumbUrl();
				Log.d(TAG,"getThumbFileName(): from url: "+url);
				try {
				  URL u = new URL(url);
				  // Drops the leading slash, so a URL whose path is /thumbs/7.jpg yields
				  // "thumbs/7.jpg", which thumbCachePath appends to the cache folder.
				  thumbFileName = u.getPath().substring(1, u.getPath().length());
				} catch(MalformedURLException e){
					Log.d(TAG,"getThumbFileName exception - url: "+url);
					if(_entity instanceof PackageEntity) {
						thumbFileName = ((PackageEntity)_entity).getPackageFile();
					}
					if(_entity instanceof VideoEntity) {
						thumbFileName = ((VideoEntity)_entity).getVideoFile();
					}
				}
			}
		}
		return thumbFileName; 
	}	
	
	public void setActivity(BaseActivity activity) {
		_base = activity;
	}
	
	public void setCustomThumbImageFile(String customFile) {
		_customThumbImageFileName = customFile;
	}
	
	public void setCustomMeta(String meta) { _customMeta = meta; }
	public String getCustomMeta() { return _customMeta; }
	
	public Drawable getThumbImage() {
		return getThumbImage(false);
	}
	
	
	/**
	 * Local entries are decoded on the calling thread; remote ones come from the cache if the
	 * database says it is current, otherwise a background DownloadImagesTask fetches the image
	 * into the view.
	 */
	public void getAsyncThumbImageForView(Context context, ImageView view, Boolean roundCorners) {	
		String thumbFileName = getThumbFileName();
			
		
		if(isLocalMediaInstalled() || isLocalMediaPublic()) {
			Drawable d = loadFromDisk();
			 
			view.setImageDrawable(d);
			return;
		}
		
		// Needs _base set through setActivity; the database, not the file system, decides whether
		// the cached thumb is current.
		boolean doWeHaveDownloadedThumb = _base.dbDoWeHaveCurrentThumbNail(this);

		if(doWeHaveDownloadedThumb) {
		  Drawable d = loadFromDisk();
		  Log.d(TAG,"async file is already downloaded : "+thumbFileName+" "+getThumbUrl());
		  view.setImageDrawable(d);
		  
		} else {		
			Log.d(TAG,"async file is NOT is not downloaded. "+thumbFileName+" "+getThumbUrl());
			// Tags the view with the URL being fetched and blanks it, so the view shows nothing
			// while the download runs.
			view.setTag(getThumbUrl());
		    view.setImageResource(0); // reset image
		    
		    String cachePath = thumbCachePath();
		    // A thumb name that would resolve outside the cache folder is not downloaded at all,
		    // and the view stays blank.
		    if(cachePath == null) {
		    	Log.d(TAG,"thumb file name outside of cache: "+thumbFileName);
		    	return;
		    }
		    
		    DownloadImagesTask task = new DownloadImagesTask(view);
		    task.setFilePathToSaveImage(cachePath);
		    task.setRoundedCorners(roundCorners);
		    task.setBaseActivityToUseOnFinish(_base);
		    task.setBrowserEntryToUseOnFinish(this);
		    task.execute(view);
		  
		}
	}
	
	/**
	 * Synchronous counterpart of getAsyncThumbImageForView: it checks the file itself and
	 * downloads on the calling thread. It returns null when the download yields no stream.
	 */
	public Drawable getThumbImage(Boolean forceDownloadEvenIfWeHaveIt) {
		Drawable thumb = null;
		// if it's already on the phone, just return that
		
		if(isLocalMediaInstalled() || isLocalMediaPublic()) {
			return loadFromDisk();
		}
		
		String thumbFileName = getThumbFileName();
		boolean fileExists = false;
		
		// already downloaded, just return it.
		String cachePath = thumbCachePath();
		// Counts as cached only if the path lies inside the cache, its folder exists and the file
		// is non-empty.
		fileExists = cachePath != null && doesFileExist(cachePath);
		
		
		if(fileExists) {
		   thumb=loadFromDisk();
		   Log.d(TAG,"sync file is already downloaded : "+thumbFileName);
		} else {
		   Log.d(TAG,"sync file is NOT is not downloaded. "+thumbFileName);
		   InputStream is = null;
		
		   try {
			        is = (InputStream) fetch(getThumbUrl());
		   } catch (MalformedURLException e) {
				   e.printStackTrace();
		   } catch (IOException e) {
			   Log.d(TAG,"getThumbImage() ERROR: "+e.toString());
			   e.printStackTrace();
		   }
		   // A null stream means the fetch failed, so nothing is decoded or saved.
		   if(is == null) {
		     thumb = null;
		   } else {
		     thumb = Drawable.createFromStream(is, "src");
		     saveToDisk(thumb);
		   }
		}
		return thumb;
	}
	
	/**
	 * Picks the image file by priority: custom thumb, then the still's own file, then the thumb
	 * URL used as a path for local entries, then the cache path. Any decode exception returns
	 * null.
	 */
	private Drawable loadFromDisk() {
		BitmapDrawable thumb = null;
		String filename = "";
		if(_customThumbImageFileName != null) {
			filename = _customThumbImageFileName;
			Log.d(TAG,"loadFromDisk() (customfile):"+filename);
		} else if (isStill()) {
			filename = getLocalFileFullPath();
		} else if (isLocalMediaInstalled() || isLocalMediaPublic()) {
			if(isVideo() && _entity != null) {
				Log.d(TAG,"getVideoThumb(): "+((VideoEntity)_entity).getVideoThumb());
			}
			// For locally installed or public entries the thumb URL is already a path on the
			// device.
			filename = getThumbUrl();
			Log.d(TAG,"loadFromDisk() (localfile):"+filename);
		} else {
			filename = thumbCachePath();
			Log.d(TAG,"loadFromDisk() file:"+filename);
			if(filename == null) return null;
		}
		try {
			Bitmap b = null;
			// A still's full-size image is cropped to thumbnail form, but a custom thumb file is
			// decoded as is.
			if(isStill() && _customThumbImageFileName == null) {
		    	// we need to crop the image for thumb nail
		    	Log.d(TAG,"loadFromDisk() (still image) cropping image");
		    	Bitmap croppedBitmap = ImageHelper.cropLargeImage(filename);
		    	thumb = new BitmapDrawable(croppedBitmap);
		    } else {
		        b = BitmapFactory.decodeFile(filename,null);
		        thumb = new BitmapDrawable(b);			
		    }
		} catch(Exception e) {
			Log.d(TAG,"loadFromDisk() ERROR: "+e.toString());
			e.printStackTrace();
			Log.d(TAG,"loadFromDisk() returning null");
			return null;
		}
		return (Drawable)thumb;
	} 
	
	/**
	 * Writes a fetched thumb into the cache and then records it through _base, which
	 * getAsyncThumbImageForView later consults.
	 */
	private void saveToDisk(Drawable draw) {
		
		if(_customThumbImageFileName != null) return; // no saving necessary -- custom thumbs in cache already.
		String filename = thumbCachePath();
		if(filename == null) {
			Log.d(TAG,"saveToDisk() thumb file name outside of cache: "+getThumbFileName());
			return;
		}
		try {
		    File file = new File(filename);
		    Log.d(TAG,"saveToDisk() : "+file.getName());
			
		    // Gets the parent folder by removing the first match of the file name from the path;
		    // mkdirs then creates any missing folders.
		    String justPath = filename.replaceFirst(file.getName(), "");
		    File dir = new File(justPath);
		    
		    Log.d(TAG,"saveToDisk() path: "+justPath);
		    if(!dir.isDirectory()) {
		    	boolean result = false;
		    	result = dir.mkdirs(); // create it!!
		    	Log.d(TAG,"directory does not exists.. making dir result "+result);
		    }
		
			FileOutputStream out = new FileOutputStream(file);
			Bitmap b = ((BitmapDrawable)draw).getBitmap();
			// PNG is lossless, so the quality value 90 has no effect on the output.
			b.compress(Bitmap.CompressFormat.PNG, 90, out);
		} catch (Exception e) {
			Log.d(TAG,"Error saving file: "+filename+" -- "+e.toString());
		    e.printStackTrace();
		}		
		// Runs after the write attempt, whether or not the write threw.
		_base.dbDownloadedThumbnail(this);
	} 
	
	/**
	 * Appends the thumb name directly to the configured cache folder, so that setting must end
	 * with a separator. With base /cache/icons/ and "thumbs/7.jpg" the result is
	 * /cache/icons/thumbs/7.jpg. A name like "../x.jpg" resolves outside the folder and returns
	 * null, as does any canonicalisation error.
	 */
	private String thumbCachePath() {
		String base = Config.instance().getString("icons.cache");
		if(base == null) base = "";
		String path = base + getThumbFileName();
		try {
			String basePath = new File(base.length() == 0 ? "." : base).getCanonicalPath();
			if(!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
			String filePath = new File(path.length() == 0 ? "." : path).getCanonicalPath();
			// Comparing canonical forms stops ".." segments or links from escaping the folder; the
			// trailing separator keeps /cache/icons2 from passing as /cache/icons.
			if(!filePath.startsWith(basePath)) return null;
		} catch(IOException e) {
			return null;
		}
		return path;
	}
	
	/**
	 * True only when the parent folder exists, the file exists and it has at least one byte; any
	 * exception gives false.
	 */
	private boolean doesFileExist(String filename) {
		boolean result = false;
	    try {
	    	boolean problem = false;
	        File file = new File(filename);
	        Log.d(TAG,"doesFileExist() : "+file.getName());
	    	
	        String justPath = filename.replaceFirst(file.getName(), "");
	        File dir = new File(justPath);
	        
	        Log.d(TAG,"doesFileExist() path: "+justPath);
	        if(!dir.isDirectory()) {
	        	problem = true;
	        	Log.d(TAG,"doesFileExist directory does not exists");
	        }
	        if(!file.exists() && !problem) {
	           problem = true;
	           Log.d(TAG,"doesFileExist file does not exists");
	        }
	        if(file.length() == 0 && !problem) {
	        	problem = true;
	        	Log.d(TAG,"file exists but is zero bytes size");
	        }
	       
	        if(!problem) return true; else return false;
	    } catch (Exception e) {
	    	Log.d(TAG,"doesFileExist Exception "+filename+" -- "+e.toString());
	    }	
		return result;
	}
	
	
	private InputStream fetch(String urlString) throws MalformedURLException, IOException {
		InputStream content = null;
		
		try {
		  // The LAX policy permits network calls on this thread, including the UI thread, and it
		  // stays in force for the thread after this call.
		  StrictMode.ThreadPolicy tp = StrictMode.ThreadPolicy.LAX;
		  StrictMode.setThreadPolicy(tp); 
		
		  DefaultHttpClient httpClient = new DefaultHttpClient(); 
		  HttpGet request = new HttpGet(urlString);
		  HttpResponse response = httpClient.execute(request);
		  // The caller reads the response body from this stream; an IllegalStateException during
		  // the request gives null.
		  content = response.getEntity().getContent();
		} catch(java.lang.IllegalStateException e) {
			Log.d(TAG,"Error downloading :"+urlString);
			e.printStackTrace();
		}
		
		return content;
	}
	
	
	/**
	 * Local entries get a file path for videos and stills (stills also get an isStill flag) or a
	 * package id, plus any custom meta. Remote videos get their URL, entity JSON and source id.
	 * For a local entry that is none of those three kinds, only the custom meta is added.
	 */
	public Intent buildIntentForPlayer(Intent i) {
		
		if(_src == BrowserEntrySource.LOCAL_PUBLIC || _src == BrowserEntrySource.LOCAL_INSTALLED) {
			if(getCustomMeta() != null) {
				i.putExtra("metaContent", getCustomMeta());
				Log.d(TAG,"on click found custom meta file :"+ getCustomMeta());
			}
			if(isVideo()) {
				i.putExtra("mediaFile",getLocalFileFullPath());
				Log.d(TAG,"mediaFile: "+getLocalFileFullPath());
			} else if(isPackage()) {
				i.putExtra("packageId", getPackageId());
			} else if(isStill()) {
				 i.putExtra("mediaFile",getLocalFileFullPath());
				 i.putExtra("isStill", true);
				 Log.d(TAG,"mediaFile: "+getLocalFileFullPath());
			}
		}
		
		if(_src == BrowserEntrySource.REMOTE) {
			if(isVideo()) {
		        i.putExtra("mediaFile", getDownloadUrl());
		        i.putExtra("videoEntityAsJSON", getEntity().getJson());
		        i.putExtra("sourceId", getSourceId());
			} else {
				// Any remote non-video is sent as a package; getPackageId gives -1 if it is not
				// one.
				i.putExtra("packageId", getPackageId());
				i.putExtra("sourceId", getSourceId());
			}
		}
		return i;
	}
}
