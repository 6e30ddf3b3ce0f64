/*
 * Prepares the native engine and its shared settings for an Android app. It loads the native
 * libraries, then fills the `Config` singleton with storage paths, app and device details, and a
 * query string for web service calls. It also opens the log file and copies the bundled shader
 * assets to app-private storage so `ShaderProgramPool` can read them from disk. `initData` does
 * all of this in order: paths are stored before the config file and log file are opened from the
 * public directory built from them.
 */
package com.im360.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.im360.Config;
import com.im360.device.ScreenOrientation;
import com.im360.render.ShaderProgramPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class LibraryUtil {

    /**
     * Loads each library in turn, ending with im360. `System.loadLibrary` throws
     * `UnsatisfiedLinkError` if a library cannot be found, and that stops every load after it.
     */
    public static void loadLibs() {
        System.loadLibrary("zlib");
        System.loadLibrary("unzip");
        System.loadLibrary("devIL");
        System.loadLibrary("json");
        System.loadLibrary("sqlite");
        System.loadLibrary("openal");
        System.loadLibrary("webm");
        System.loadLibrary("vpx");
        System.loadLibrary("bullet");
        // AndroidProxy3 is loaded only on API levels below 14 (Ice Cream Sandwich). Newer devices
        // skip it.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            System.loadLibrary("AndroidProxy3");
        }
        System.loadLibrary("im360");
    }

    /**
     * Calls `loadLibs` itself, so callers need no separate load step. The `Config` keys written
     * here, such as paths.public and info.appVersion, are the ones later code reads back.
     */
    public static void initData(Context context) {
        loadLibs();
        // Both roots end in "/" so sub-paths can be appended directly. For example, an external
        // root of /sdcard gives /sdcard/im360/, then /sdcard/im360/temp/ and
        // /sdcard/im360/public/.
        String im360Path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/im360/";
        String im360PathApp = context.getFilesDir().getAbsolutePath() + "/";
        Config.instance().setString("paths.app", im360PathApp);
        Config.instance().setString("paths.im360", im360Path);
        Config.instance().setString("paths.temp", im360Path + "temp/");
        Config.instance().setString("paths.public", im360Path + "public/");
        // Must come after paths.public is set, because the file location marble360.cfg is built
        // from that value. The log at the next line is opened in the same directory.
        Config.instance().fromFile(new File(Config.instance().getString("paths.public") + "marble360.cfg"));
        Logger.instance().open(new File(Config.instance().getString("paths.public") + "im360.log"));
        // Stores the enum ordinal of `LANDSCAPE_LEFT` or `PORTRAIT`, not a name. The number
        // therefore depends on the declaration order in `ScreenOrientation`.
        Config.instance().setInt("info.screenOrientation", LibraryUtil.getDefaultOrientation(context).ordinal());
        // If `getPackageInfo` throws `NameNotFoundException`, every info key from appVersion
        // onward stays unset and nothing is logged. Only the stack trace is printed, and setup
        // continues.
        try {
            String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            Config.instance().setString("info.appVersion", appVersion);
            Config.instance().setString("info.cpuAbi1", Build.CPU_ABI);
            Config.instance().setString("info.cpuAbi2", Build.CPU_ABI2);
            Config.instance().setString("info.product", Build.PRODUCT);
            Config.instance().setString("info.brand", Build.BRAND);
            Config.instance().setString("info.board", Build.BOARD);
            Config.instance().setString("info.deviceModel", Build.MANUFACTURER + ":" + Build.MODEL);
            Config.instance().setString("info.systemName", Build.HARDWARE + ":" + Build.DEVICE);
            Config.instance().setString("info.systemVersion", "android " + android.os.Build.VERSION.SDK_INT);
            Config.instance().setString("info.uniqueIdentifier", udid);

            Logger.instance().info("im360", "appVersion: " + Config.instance().getString("info.appVersion"));
            Logger.instance().info("im360", "cpuAbi1: " + Config.instance().getString("info.cpuAbi1"));
            Logger.instance().info("im360", "cpuAbi2: " + Config.instance().getString("info.cpuAbi2"));
            Logger.instance().info("im360", "product: " + Config.instance().getString("info.product"));
            Logger.instance().info("im360", "brand: " + Config.instance().getString("info.brand"));
            Logger.instance().info("im360", "board: " + Config.instance().getString("info.board"));
            Logger.instance().info("im360", "deviceModel: " + Config.instance().getString("info.deviceModel"));
            Logger.instance().info("im360", "systemName: " + Config.instance().getString("info.systemName"));
            Logger.instance().info("im360", "systemVersion: " + Config.instance().getString("info.systemVersion"));
            Logger.instance().info("im360", "uniqueIdentifier: " + Config.instance().getString("info.uniqueIdentifier"));

        }
        catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        // Builds a query fragment from the stored version and identifier, e.g.
        // "v=2.0&udid=abc123". If the try block above failed, whatever `Config` returns for the
        // unset keys is used instead.
        String ws_commonparams = "v=" + Config.instance().getString("info.appVersion") + "&udid=" + Config.instance().getString("info.uniqueIdentifier");
        Config.instance().setString("ws.im360.commonParams", ws_commonparams);
        
        File baseDir = context.getFilesDir();
        File shdPath = new File(baseDir.getAbsolutePath() + "/shaders");
        // `mkdir` creates only the last level, which is enough here because `getFilesDir` already
        // exists.
        if( !shdPath.exists() )
        	shdPath.mkdir();

        AssetManager am = context.getAssets();
        
        try {
	        // Copies each file directly under assets/shaders to files/shaders in 1024-byte chunks,
	        // overwriting any file of the same name. An exception stops the remaining copies, but
	        // the root path below is still set.
	        String[] shaders = am.list("shaders");
	        for(int i=0; i < shaders.length; ++i) {
	        	InputStream inStream = am.open("shaders/"+shaders[i]);
	        	File dstFile = new File(shdPath.getAbsolutePath() + "/" + shaders[i]);
	        	FileOutputStream fOutStream = new FileOutputStream(dstFile);
	        	
	        	byte[] buffer = new byte[1024];
	        	int read = 0; 
	        	while( (read = inStream.read(buffer)) != -1 ) {
	        		fOutStream.write(buffer, 0, read);
	        	}
	        	
	        	inStream.close();
	        	fOutStream.close();
	        }
	        
        } catch( Exception ex ) {
        	ex.printStackTrace();
        }
        // The trailing "/" lets the pool append shader file names directly.
        ShaderProgramPool.instance().setRootPath(shdPath.getAbsolutePath() + "/");
    }

    /**
     * Works out the device's natural orientation, not its current one, by undoing the current
     * rotation before comparing sides.
     */
    private static ScreenOrientation getDefaultOrientation(Context context) {
        WindowManager winMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = winMgr.getDefaultDisplay();
        int rotation = d.getRotation();
        int width = 0;
        int height = 0;
        // A phone turned to landscape reports rotation 90 with width 1920 and height 1080. The
        // swap gives width 1080 and height 1920, so the result is `PORTRAIT`.
        switch (rotation) {
        case Surface.ROTATION_0:
        case Surface.ROTATION_180:
            Logger.instance().debug("im360", "Rotation is: 0 or 180");
            width = d.getWidth();
            height = d.getHeight();
            break;
        case Surface.ROTATION_90:
        case Surface.ROTATION_270:
            // rotated a quarter turn: swap to get the natural dimensions
            Logger.instance().debug("im360", "Rotation is: 90 or 270");
            width = d.getHeight();
            height = d.getWidth();
            break;
        }
        ScreenOrientation so;
        // Equal sides, including the 0 by 0 left when no case matches, give `PORTRAIT`.
        if (width > height) {
            // if the device's natural orientation is landscape:
            Logger.instance().debug("im360", "Normal Orientation is landscape");
            so = ScreenOrientation.LANDSCAPE_LEFT;
        } else {
            // if the device's natural orientation is portrait:
            Logger.instance().debug("im360", "Normal Orientation is portrait");
            so = ScreenOrientation.PORTRAIT;
        }
        return so;

    }
}
