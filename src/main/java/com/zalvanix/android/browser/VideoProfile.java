/*
 * Returns a video profile id, cached in the default shared preferences under "videoProfileId".
 * When no id is stored, it builds a query from the device model, system name and system version
 * read from Config and sends an HTTP GET. It reads the response body line by line, parses it as
 * JSON, and stores the "profileId" field before returning it. If the request or the parsing fails,
 * it returns an empty string and stores nothing, so the next call tries the network again. The
 * request blocks the calling thread until it finishes.
 */
package com.zalvanix.android.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.im360.Config;
import com.zalvanix.android.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONObject;

public class VideoProfile {
  private static final String TAG = "im360VideoProfile";
  
  public static String getVideoProfileId(Context context) {
    
    String profileId="";
    
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    // The empty default means that a missing key and a stored empty string both fall through to
    // the fetch.
    profileId = sharedPrefs.getString("videoProfileId","");
    if (profileId != null && profileId.length() > 0) {
      Log.d(TAG, "getVideoProfileId return existing profile: " + profileId);
      return profileId;
      
    } else {
      //fetch video profile.
      DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
      String urlstring = "";
      try {
        // Each value is URL-encoded as UTF-8, so spaces or symbols in a model name or version
        // cannot break the query string.
        urlstring = "http://profiles.example/ws/jaxrs/videoDeviceProfiles/acquire?" +
            "dm=" + URLEncoder.encode(Config.instance().getString("info.deviceModel"), "utf-8") +
            "&sn=" + URLEncoder.encode(Config.instance().getString("info.systemName"), "utf-8") + 
            "&os=" + URLEncoder.encode(Config.instance().getString("info.systemVersion"), "utf-8");
        Log.d(TAG, "getVideoProfileId calling: " + urlstring);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }   
      
      HttpGet request = new HttpGet(urlstring);
      request.setHeader("Content-type", "application/json");

      InputStream inputStream = null;
      String result = null;
      
      try {
        HttpResponse response = httpclient.execute(request);           
        HttpEntity resEntity = response.getEntity();
        inputStream = resEntity.getContent();
        BufferedReader br = new BufferedReader(
                new InputStreamReader(inputStream, "UTF-8"), 8);
        StringBuilder sb = new StringBuilder();
        String line = null;
        // A newline is appended after each line, so the text ends in "\n"; this trailing
        // whitespace does not affect parsing the JSON object.
        while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
        }
        result = sb.toString();
        Log.d(TAG, "getVideoProfileId json is: " + result);
        
        JSONObject jResult = new JSONObject(result);
        // getString throws when the key is absent, which leads to the catch below, so the result
        // is "".
        profileId = jResult.getString("profileId");
        
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("videoProfileId", profileId);           
        // commit writes synchronously, so the id is saved before it is returned and later calls
        // take the cached branch.
        editor.commit();
        return profileId;
      }catch(Exception e){
        Log.d(TAG, "getVideoProfileId error " + e.toString());
        profileId = "";
      }finally {
        // The finally block closes the stream both after the successful return and on the error
        // path; any exception from close is ignored.
        try {if(inputStream != null)inputStream.close();} catch(Exception e){}
      }
      
      Log.d(TAG, "getVideoProfileId unknown profile id.");        
      return profileId;
    }
  }
  
  
}
