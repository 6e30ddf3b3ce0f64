/*
 * Shows a grid of channels and media, either fetched online from a web service or found on the
 * device, depending on the "isLocalMyMedia" intent extra read in onCreate. Each load runs on a
 * worker thread. loadChannel records the channel id in a history stack, builds a fresh list of
 * BrowserEntry items, and posts UI-thread runnables that hand the list to the ImageAdapter, set
 * the header and dismiss the progress dialog. Tapping a channel loads it; other entries are played
 * or broadcast for download. The back key, the header and the back button pop the history stack,
 * while broadcast receivers and the menus reload the channel on top of it through refreshView.
 */
package com.zalvanix.android.browser;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.im360.Config;
import com.im360.catalog.Catalog;
import com.im360.util.StringUtil;
import com.im360.ws.Ws360;
import com.im360.ws.entities.ChannelEntity;
import com.im360.ws.entities.PackageEntity;
import com.im360.ws.entities.SourceEntity;
import com.im360.ws.entities.VideoEntity;
import com.zalvanix.android.BaseActivity;
import com.zalvanix.android.IM360Activity;
import com.zalvanix.android.Log;
import com.zalvanix.android.R;
import com.zalvanix.android.Util;
import com.zalvanix.android.player.PlayVideoActivity;

import java.io.File;
import java.util.Stack;
import java.util.Vector;

/**
 * Activity whose fields are shared between the UI thread and the loader threads started by
 * loadChannelViaThread and goBackOneChannel.
 */
public class ChannelBrowser extends BaseActivity
{

    private final static String TAG = "im360ChannelBrowser";

    private float _screenDensity;

    private GridView _grid;

    private ImageAdapter _imgAdapter;

    private TextView _header;

    /**
     * List built by the most recent loadChannel run; each load replaces it with a new Vector that
     * the last UI runnable hands to the adapter, so clicks and the grid index into the same list
     * once that runnable has run.
     */
    Vector<BrowserEntry> _entries = new Vector<BrowserEntry>();
    /** The receiver registered in onCreate, unregistered in onDestroy. */
    private BroadcastReceiver _receiver;
    /**
     * Ids of the visited channels, with the channel on screen at the top and the root as id 0.
     * Example: browsing 0, then 12, then 34 gives [0, 12, 34]; going back pops 34 and reloads 12,
     * which is not pushed again because it already equals the top.
     */
    Stack<Long> _channelHistory = new Stack<Long>();
    /**
     * The dialog most recently shown by loadChannelViaThread or goBackOneChannel; it is dismissed
     * from the handler and from loadChannel's UI runnables, and ChannelReceiver checks whether it
     * is still showing.
     */
    private ProgressDialog _progressDialog;

    /**
     * Chooses local or online mode; it stays false when the intent has no extras, so browsing is
     * online by default.
     */
    private boolean _isLocalMyMedia = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gridview);

        _header = (TextView) this.findViewById(R.id.textViewChannelHeader);
        // Tapping the header text goes back one channel, the same as the back button below.
        _header.setOnClickListener(mGoBackClickListener);

        // hide back 1 channel button on root channel
        TableLayout header = (TableLayout) findViewById(R.id.TableLayoutChannelBrowserHeader);
        // The header starts hidden; the last runnable posted by loadChannel shows it whenever the
        // channel on top of the history is not the root.
        header.setVisibility(View.GONE);
        ImageButton button = (ImageButton) findViewById(R.id.buttonBackChannel);
        button.setOnClickListener(mGoBackClickListener);

        _grid = (GridView) findViewById(R.id.GridView01);
        _imgAdapter = new ImageAdapter(this);
        _grid.setAdapter(_imgAdapter);
        _grid.setOnItemClickListener(itemClickListener);

        // initialise the database tables
        dbInitTables();

        // The mode must be known before the receiver is registered below, because it decides which
        // receiver and which action are used.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            _isLocalMyMedia = bundle.getBoolean("isLocalMyMedia");
        }

        // A long press on a grid cell now calls onCreateContextMenu with that cell's position.
        registerForContextMenu(_grid);

        // setup broadcast receiver
        IntentFilter filter = null;
        // Only one receiver is registered. It is kept in _receiver so that onDestroy unregisters
        // the same instance.
        if (_isLocalMyMedia) {
            filter = new IntentFilter("com.com.im360.PACKAGE_INSTALLED");
            LocalChannelReceiver theReceiver = new LocalChannelReceiver();
            registerReceiver(theReceiver, filter);
            _receiver = theReceiver;
        } else {
            filter = new IntentFilter("com.com.im360.GOTO_CHANNEL");
            ChannelReceiver theReceiver = new ChannelReceiver();
            registerReceiver(theReceiver, filter);
            _receiver = theReceiver;
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Display density read once at creation; in this class it is only logged.
        _screenDensity = metrics.density;
        Log.d(TAG, "screen _screenDensity : " + _screenDensity);

        // start at the root channel
        loadChannelViaThread(0L);
    }

    @Override
    protected void onDestroy()
    {
        unregisterReceiver(_receiver);
        super.onDestroy();
    }

    /**
     * Channels are loaded in place and become the new top of the history; packages, videos and
     * stills go to clickedOnBrowserEntry. An entry that matches none of the four kinds is ignored.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            Log.d(TAG, "Position Clicked [" + position + "]");

            // Position comes from the grid, so it is valid for _entries only while the adapter
            // holds that same vector.
            BrowserEntry b = _entries.get(position);

            // check current _imgAdapter item is a channel
            if (b.isChannel()) {
                Log.d(TAG, "is channel");
                loadChannelViaThread(b.getChannelId());

            } else if (b.isPackage()) {

                Log.d(TAG, "is package");

                clickedOnBrowserEntry(b);

            } else if (b.isVideo()) {

                Log.d(TAG, "is video");

                clickedOnBrowserEntry(b);

            } else if (b.isStill()) {

                Log.d(TAG, "is still image");

                clickedOnBrowserEntry(b);
            }
        }
    };

    // download or play an object clicked in the browser
    private void clickedOnBrowserEntry(BrowserEntry b)
    {
        // In local mode every entry that reaches this method is played. Channels never arrive
        // here, because the click listener loads them instead. Online, videos are streamed and any
        // other kind is sent for download.
        Log.d(TAG, "on click id: " + b.getId() + " name:" + b.getName() + " file:" + b.getFile());

        // local media: play it
        if (_isLocalMyMedia) {
            Intent intent = new Intent(ChannelBrowser.this, PlayVideoActivity.class);
            intent = b.buildIntentForPlayer(intent);
            startActivity(intent);
            return;
        }

        // Online -- play videos
        if (!_isLocalMyMedia && b.isVideo()) {
            Intent intentVideo = new Intent(ChannelBrowser.this, PlayVideoActivity.class);
            intentVideo = b.buildIntentForPlayer(intentVideo);
            startActivity(intentVideo);
            return;
        }

        // default download it
        downloadBrowserEntry(b);
    }

    // download a package or video from the browser
    private void downloadBrowserEntry(final BrowserEntry b)
    {
        // The download request goes out as a broadcast carrying id, name, URL, file name and, for
        // packages and videos, the entity as JSON. The action is set only in those two branches.
        Log.d(TAG, "downloadBrowserEntry " + b.getId() + " name:" + b.getName() + " file:"
                + b.getFile());

        Intent intent = new Intent();
        intent.putExtra("Id", b.getId());
        intent.putExtra("Name", b.getName());
        intent.putExtra("Url", b.getDownloadUrl());
        intent.putExtra("File", b.getFile());

        if (b.isPackage()) {
            intent.setAction("com.com.im360.DOWNLOAD_PACKAGE");
            intent.putExtra("EntityAsJSON", b.getPackageEntity().getJson());
        }

        if (b.isVideo()) {
            intent.setAction("com.com.im360.DOWNLOAD_VIDEO");
            intent.putExtra("EntityAsJSON", b.getVideoEntity().getJson());
        }

        // The dialog below only confirms that the request was broadcast, not that any download has
        // finished.
        sendBroadcast(intent);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(b.getName() + " added to your downloads.")
                .setPositiveButton("Ok", null).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first back event of a press is handled, so holding the key does not pop several
        // channels. With one channel or fewer in the history, the key goes to the superclass
        // handler.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // takes us back one channel
            if (_channelHistory.size() > 1) {
                return goBackOneChannel();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true when a reload of the previous channel has been started and false when the
     * history holds only the current channel, so callers can tell whether the key was used.
     */
    public boolean goBackOneChannel()
    {
    	boolean result = true;
        Log.d(TAG, "back: history is " + _channelHistory.size());
        // only way we go back past current channel
        if (_channelHistory.size() > 1) {

            // The dialog is shown on the calling thread, which must be the UI thread. That is why
            // loadChannel posts its call to this method through runOnUiThread.
            _progressDialog = ProgressDialog.show(ChannelBrowser.this, "", "Loading Previous...");

            new Thread() {
                public void run()
                {
                    // Pop and then peek. With a history of [0, 12], 12 is popped and 0 is
                    // reloaded; loadChannel does not push 0 again because it already equals the
                    // top.
                    _channelHistory.pop();
                    Long lastChannel = _channelHistory.peek();

                    Log.d(TAG, "last channel is " + lastChannel);
                    loadChannel(lastChannel);
                    // Tells the UI-thread handler to dismiss the dialog once loadChannel has
                    // returned.
                    handler.sendEmptyMessage(0);
                }
            }.start();
        }else{
        	result = false;
        }
        return result;
    }

    /**
     * Online mode expects this activity to be hosted inside an IM360Activity and asks it for
     * connectivity. When offline, only a toast is shown, so neither the history nor the grid
     * changes.
     */
    private void loadChannelViaThread(final long channelId)
    {

        if (!_isLocalMyMedia) {
            IM360Activity ParentActivity = (IM360Activity) getParent();
            if (!ParentActivity.isOnline()) {
                Toast.makeText(this, "No Internet Connetion Found.", Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The dialog is created before the thread starts, so _progressDialog is already set when
        // loadChannel's runnables dismiss it.
        _progressDialog = ProgressDialog.show(this, "", "Loading...");
        new Thread() {
            public void run()
            {
                loadChannel(channelId);
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Created while the activity is being constructed on the main thread, so handleMessage runs on
     * the UI thread and can touch the dialog.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            _progressDialog.dismiss();
        }
    };

    /**
     * Runs on a worker thread. It updates the history, builds a new entry list, and posts every
     * view change through runOnUiThread, in the order posted.
     */
    private void loadChannel(final long channelId)
    {
        // history keeps records of visited channels
        // if this is not the first call and it is not the current channel
        // then we need to add to the history
        if (!_channelHistory.empty()) {
            // A reload of the channel already on top, such as from refreshView or a back step,
            // leaves the history unchanged.
            if (_channelHistory.peek().longValue() != channelId) {
                _channelHistory.push(new Long(channelId));
            }
        } else {
            // always add the first channel to start
            _channelHistory.push(new Long(channelId));
        }

        // The grid's list changes on the UI thread only; this load fills a new one, handed to the
        // grid below.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // clear empties the vector the adapter still holds, which is the previous load's
                // list. Runnables from one thread run in the order they are posted, so this always
                // runs before the runnable that installs the new list.
                _imgAdapter.clear();
                _imgAdapter.notifyDataSetChanged();
            }
        });
        // A new vector means the worker never adds to the list the grid is currently drawing.
        _entries = new Vector<BrowserEntry>();

        if (_isLocalMyMedia) {

            // do we have any local myMedia packages/videos kept track of by db?
            long packageCount = Catalog.instance().getInstalledPackageCount();
            // Both counts are only logged; they do not affect what is listed.
            long videoCount = Catalog.instance().getInstalledVideoCount();
            Log.i(TAG, "local myMedia: get installed packages/videos channel: " + channelId
                    + " videos:" + videoCount + " pkgs:" + packageCount);

            // get current local/installed channel
            ChannelEntity theChannel = Catalog.instance().getChannel(channelId,
                channelId == 0L ? 0 : 1,
                channelId == 0L ? 0 : 1,
                channelId == 0L ? 0 : 1);

            // Loose files in the public folder are listed only at the root, and before the catalog
            // entries, so they appear first in the grid.
            if (channelId == 0L) {

                // find local files...
                Log.i(TAG, "listing local files in public dir");
                // The folder path comes from the "paths.public" config key. listFiles gives null
                // for a missing folder, which the loop condition below treats as empty.
                File fileList[] = new File(Config.instance().getString("paths.public")).listFiles();
                // a missing or unreadable folder lists nothing
                for (int i = 0; fileList != null && i < fileList.length; i++) {
                    String file = fileList[i].getAbsolutePath();
                    Log.i(TAG, "local public file found: " + file);
                    // The extension is compared in lower case, so "CLIP.MP4" is treated as an mp4
                    // video.
                    String ext = StringUtil.getExtension(file).toLowerCase();

                    // MP4/AVI
                    if (ext.equals("mp4") || ext.equals("avi")) {
                        // Later checks override earlier ones, so the thumbnail priority is
                        // file_thumb.png, then file_thumb.jpg, then a .png of the same name, then
                        // a .jpg. Example: with a.mp4, a.jpg and a.mp4_thumb.png present, the
                        // thumbnail is a.mp4_thumb.png. With none of these, it stays an empty
                        // string.
                        String thumbFile = "";

                        if (Util.doesFileExist(file.replace("." + ext, ".jpg")))
                            thumbFile = file.replace("." + ext, ".jpg");

                        if (Util.doesFileExist(file.replace("." + ext, ".png")))
                            thumbFile = file.replace("." + ext, ".png");

                        if (Util.doesFileExist(file + "_thumb.jpg")) {
                            thumbFile = file + "_thumb.jpg";
                        }

                        if (Util.doesFileExist(file + "_thumb.png")) {
                            thumbFile = file + "_thumb.png";
                        }
                        
                        // A .meta file of the same base name can carry custom video options for
                        // this file.
                        String metaFile = file.replace("." + ext, ".meta");

                        // The display name is the file name without its extension, with dots
                        // turned into spaces, so "my.trip.mp4" becomes "my trip".
                        String name = fileList[i].getName().replace("." + ext, "");
                        name = name.replaceAll("\\.", " ");

                        BrowserEntry be = new BrowserEntry(file, BrowserEntry.BrowserEntrySource.LOCAL_PUBLIC,
                            BrowserEntry.BrowserEntryType.VIDEO);

                        // get custom meta file with custom video options if it exists
                        if (Util.doesFileExist(metaFile)) {
                            try {
                                // If the meta file cannot be read, the error is printed and the
                                // video is still listed, without custom meta.
                                be.setCustomMeta(Util.getFileContents(this, metaFile));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Set even when no thumbnail was found, in which case it is the empty
                        // string.
                        be.setCustomThumbImageFile(thumbFile);
                        be.setName(name);
                        be.setActivity(this);
                        _entries.add(be);
                    }

                    // JPG/PNG
                    if ((ext.equals("jpg") || ext.equals("png")) && !file.contains("_thumb")) {
                        // An image is listed as a still only when it is neither a thumbnail (its
                        // path contains "_thumb") nor the companion of an mp4, avi or json file of
                        // the same base name. For example, a.jpg next to a.mp4 is not listed.
                        String mp4File = file.replace("." + ext, ".mp4");
                        String aviFile = file.replace("." + ext, ".avi");
                        String jsonFile = file.replace("." + ext, ".json");
                        String metaFile = file.replace("." + ext, ".meta");
                        // Stays null unless a _thumb file exists; it is passed to the entry only
                        // when set.
                        String thumbFile = null;

                        if (Util.doesFileExist(file + "_thumb.jpg")) {
                            thumbFile = file + "_thumb.jpg";
                        }

                        if (Util.doesFileExist(file + "_thumb.png")) {
                            thumbFile = file + "_thumb.png";
                        }

                        // if no mp4/avi file or json exists alongside the image,
                        // then add it
                        if (!Util.doesFileExist(mp4File) && !Util.doesFileExist(aviFile)
                                && !Util.doesFileExist(jsonFile)) {
                            String name = fileList[i].getName().replace("." + ext, "");
                            name = name.replaceAll("\\.", " ");

                            BrowserEntry be = new BrowserEntry(file,
                                BrowserEntry.BrowserEntrySource.LOCAL_PUBLIC, BrowserEntry.BrowserEntryType.STILL);

                            // get custom meta file with custom video options if it exists
                            if (Util.doesFileExist(metaFile)) {
                                try {
                                    be.setCustomMeta(Util.getFileContents(this, metaFile));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            be.setName(name);

                            if (thumbFile != null)
                                be.setCustomThumbImageFile(thumbFile);

                            be.setActivity(this);
                            _entries.add(be);
                        }
                    }
                }
            }

            // The catalog gives null when this channel is not stored locally. The header text is
            // set on the UI thread because this method runs on a worker thread.
            if (theChannel != null) {

                final String channelName = theChannel.getChannelName();
                runOnUiThread(new Runnable()
                {

                    public void run()
                    {
                        _header.setText(channelName);
                    }
                });

                // get child channels
                Vector<ChannelEntity> channelList = theChannel.getChannels();
                if (channelList != null) {
                    for (int i = 0; i < channelList.size(); i++) {
                        ChannelEntity cha = channelList.get(i);
                        BrowserEntry be = new BrowserEntry(cha, BrowserEntry.BrowserEntrySource.LOCAL_INSTALLED);
                        be.setActivity(this);

                        // A thumbnail file is built for each installed child channel, and the
                        // resulting file name becomes that entry's custom thumbnail.
                        MyMediaThumbBuilder builder = new MyMediaThumbBuilder(this);
                        builder.setActivity(this);
                        String newThumbFileName = builder.buildForChannelId(cha.getChannelId());
                        Log.i(TAG, "my media created thumb for channel: " + cha.getChannelId()
                                + " filename:" + newThumbFileName);
                        be.setCustomThumbImageFile(newThumbFileName);
                        _entries.add(be);
                    }
                }

                // add packages per channel source
                Vector<SourceEntity> sources = theChannel.getSources();
                if (sources != null) {
                    Log.d(TAG, "browser theChannel.getSources() Sources Found: " + sources.size());
                    for (int si = 0; si < sources.size(); si++) {
                        SourceEntity source = sources.get(si);

                        // get highest quality package?
                        Vector<PackageEntity> list = source.getPackages();
                        if (list != null && list.size() > 0) {
                            // Only the last package of each source is listed, so a source adds at
                            // most one package and one video.
                            PackageEntity pkg = list.get(list.size() - 1);
                            if (pkg != null) {
                                BrowserEntry be = new BrowserEntry(pkg,
                                    BrowserEntry.BrowserEntrySource.LOCAL_INSTALLED);
                                be.setSourceId(source.getSourceId());
                                be.setActivity(this);
                                _entries.add(be);
                            }
                        }

                        // get highest quality video?
                        Vector<VideoEntity> vids = source.getVideos();
                        if (vids != null && vids.size() > 0) {
                            Log.d(TAG, "browser source.getVideos() Videos Found: " + vids.size());
                            // As with packages, the last video in the source's list is the only
                            // one shown.
                            VideoEntity vid = vids.get(vids.size() - 1);
                            if (vid != null) {
                                BrowserEntry be = new BrowserEntry(vid,
                                    BrowserEntry.BrowserEntrySource.LOCAL_INSTALLED);
                                be.setSourceId(source.getSourceId());
                                be.setActivity(this);
                                _entries.add(be);
                            }
                        }
                    }
                }
            } else {
                Log.i(TAG, "local channel media is null.. no install videos found using the "
                        + "com.im360.im360 lib");

                // When the channel is missing and nothing else was found, the browser steps back.
                // At a history of one, goBackOneChannel returns false and the grid is simply left
                // empty.
                if (_entries.size() == 0) {
                    // TODO: should we go to MyMedia?

                    Log.i(TAG, "No channels found.. going back one channel.");
                    // the way back shows a dialog, so it starts on the UI thread
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            goBackOneChannel();
                        }
                    });
                }
            }
        } else {
            // Online, the root lists only the top-level channels; any other id loads that
            // channel's videos and children.
            Log.i(TAG, "loadChannel: id " + channelId);
            // are we at root?
            if (channelId == 0L)
                loadOnlineRootChannel();
            else
                loadOnlineLibrary(channelId, true);
        }

        // show the loaded entries on the UI thread
        runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                // The adapter now holds the new _entries vector itself, not a copy, so later
                // clears act on the list that is shown.
                _grid.setAdapter(_imgAdapter);
                _imgAdapter.setEntries(_entries);
                _grid.requestLayout();

                _progressDialog.dismiss();

                // hide back 1 channel button on root channel
                TableLayout headerLayout = (TableLayout) findViewById(R.id.TableLayoutChannelBrowserHeader);
                // peek cannot fail here, because loadChannel pushed onto the history before
                // posting this runnable.
                if (_channelHistory.peek().longValue() == 0L) {
                    headerLayout.setVisibility(View.GONE);
                } else {
                    headerLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    // root channel lists the top level channels
    public void loadOnlineRootChannel()
    {
        Log.d(TAG, "loading channel root\n");
        // Each top-level channel becomes one entry. A null reply leaves _entries empty, so the
        // grid shows nothing.
        Vector<ChannelEntity> channels = Ws360.loadChannels("channels/tree/root");
        if (channels == null) {
            Log.d(TAG, "no channels found!\n");
        } else {
            // create a library entry for each channel found
            for (int i = 0; i < channels.size(); i++) {
                ChannelEntity chan = channels.get(i);
                Log.d(TAG, "loadOnlineLibrary: Adding channel " + chan.getChannelId() + "\n");
                BrowserEntry be = new BrowserEntry(chan);
                be.setActivity(this);
                _entries.add(be);
            }
        }
    }

    // TODO: HIGH: use JSON for this!
    public void loadOnlineLibrary(final long channelId, boolean loadSubChannels)
    {
        // The device's video profile id is sent with the query, so the server can choose the
        // videos it returns.
        String videoProfileId = VideoProfile.getVideoProfileId(getApplicationContext());

        // query string retrieves one channel level deep, none for the root (channelId 0)
        int channelDepth = (channelId == 0) ? 0 : 1;
        // Example for channel 12:
        // "channels/12?videoLevel=2&sourceLevel=2&channelDepth=1&noarray=true&sourceMerge=true&videoProfileId="
        // followed by the profile id.
        String query = "?videoLevel=2&sourceLevel=2&channelDepth=" + channelDepth + "&noarray=true";
        query += "&sourceMerge=true&videoProfileId=" + videoProfileId;

        ChannelEntity channel = Ws360.loadChannel("channels/" + channelId + query);
        if (channel == null) {
            Log.d(TAG, "loadOnlineLibrary: channel not loaded\n");
        } else {
            Log.d(TAG, "loadOnlineLibrary: loaded channel: " + channel.getChannelName() + " query: "
                    + query + "\n");

            // save browsed for use offline
            Catalog.instance().installChannel(channel);

            // Read into a final local so the UI runnable can use it.
            final String channelName = channel.getChannelName();
            runOnUiThread(new Runnable()
            {

                public void run()
                {
                    _header.setText(channelName);
                    // The dialog is dismissed as soon as the header is set, before the entries
                    // reach the grid.
                    _progressDialog.dismiss();
                }
            });

            // create a video entry
            Vector<SourceEntity> sources = channel.getSources();
            if (sources != null) {
                for (int si = 0; si < sources.size(); si++) {
                    SourceEntity source = sources.get(si);
                    Log.d(TAG, "loadOnlineLibrary: source: " + source.getSourceName() + "\n");

                    // get footage if have them for that source
                    Vector<VideoEntity> videos = source.getVideos();
                    if (videos != null) {
                        Log.d(TAG, "loadOnlineLibrary: get last video.. which is highest res.\n");
                        // Only the last video of each source is listed, so each source gives at
                        // most one video entry.
                        if (videos.size() > 0) {
                            final int i = videos.size() - 1;
                            VideoEntity vid = videos.get(i);

                            Log.d(TAG, "loadOnlineLibrary: video " + vid.getVideoId() + " - " + vid.getVideoWidth()
                                    + "x" + vid.getVideoHeight() + " - " + vid.getVideoCodec() + ", "
                                    + vid.getVideoDuration() + "\n");

                            BrowserEntry be = new BrowserEntry(vid);
                            be.setSourceId(source.getSourceId());
                            be.setActivity(this);
                            _entries.add(be);
                        }
                    }
                }
            }
            // create a library entry for each channel found
            Vector<ChannelEntity> channels = channel.getChannels();
            // Child channels are added after the videos, so the grid shows videos first.
            if (channels != null) {
                Log.d(TAG, "loadOnlineLibrary: - channels");
                for (int i = 0; i < channels.size(); i++) {
                    ChannelEntity chan = channels.get(i);
                    Log.d(TAG, "loadOnlineLibrary: Adding channel " + chan.getChannelId() + "\n");
                    BrowserEntry be = new BrowserEntry(chan);
                    be.setActivity(this);
                    _entries.add(be);
                }
            }
        }
    }

    /**
     * Reloads the channel on top of the history. An empty history makes peek throw, and the root
     * is loaded instead. The reload pushes nothing, because the id already equals the top.
     */
    public void refreshView()
    {

        try {
            Long currentChannel = _channelHistory.peek();

            loadChannelViaThread(currentChannel);
        } catch (Exception e) {
            loadChannelViaThread(0);
        }
    }

    /**
     * Linear search over the current entries by getId for any entry kind; the first match wins,
     * and null means not found.
     */
    public BrowserEntry getBrowserEntryForPackageId(long id)
    {

        BrowserEntry item;
        for (int i = 0; i < _entries.size(); i++) {
            item = _entries.get(i);
            if (item.getId() == id)
                return item;
        }

        return null;
    };

    /**
     * Holds whatever vector setEntries was given, by reference, and draws one cell per element.
     */
    public class ImageAdapter extends BaseAdapter
    {

        public static final int ACTIVITY_CREATE = 10;
        Vector<BrowserEntry> _gridEntries = null;
        Context _context;

        public ImageAdapter(Context c)
        {
            _context = c;
        }

        /**
         * Empties the shared vector itself, so the list the activity handed over is emptied too.
         */
        public void clear()
        {
            if (_gridEntries != null) {
                _gridEntries.clear();
            }
        }

        public void setEntries(Vector<BrowserEntry> entries)
        {
            _gridEntries = entries;
        }

        @Override
        public int getCount()
        {
            // Reports zero cells until setEntries has been called.
            return _gridEntries == null ? 0 : _gridEntries.size();
        }

        /**
         * Reuses a recycled cell when one is given, then sets the label and thumbnail for this
         * position. Packages get a "(p)" suffix so they can be told apart from videos.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // reuse the cached view if there is one
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(_context);
                v = vi.inflate(R.layout.grid_thumb, null);
            }

            Log.d(TAG, "getView: postion:" + position);

            // text
            final TextView tv = (TextView) v.findViewById(R.id.icon_text);
            tv.setText(_gridEntries.get(position).getName());
            if (_gridEntries.get(position).isVideo()) {
                tv.setText(_gridEntries.get(position).getName());
            }
            if (_gridEntries.get(position).isPackage()) {
                tv.setText(_gridEntries.get(position).getName() + "(p)");
            }

            final ImageView iv = (ImageView) v.findViewById(R.id.icon_image);
            // Clearing the image first keeps a recycled cell from showing the previous entry's
            // thumbnail while the new one loads.
            iv.setImageResource(0);

            // packages and videos get rounded corners, channels don't
            Boolean roundTheCorners = false;
            // Packages and videos get rounded corners; channels don't. The flag is used only by
            // the online branch below.
            if (_gridEntries.get(position).isPackage()) {
                roundTheCorners = true;
            }
            if (_gridEntries.get(position).isVideo()) {
                roundTheCorners = true;
            }
            if (_gridEntries.get(position).isChannel()) {
                roundTheCorners = false;
            }

            if (_isLocalMyMedia) {
                Log.d(TAG, "local media: getView: " + position + " name:"
                        + _gridEntries.get(position).getName());
                BrowserEntry be = _gridEntries.get(position);
                Drawable d = be.getThumbImage(); // bitmap

                // no d/w black thumb found?
                if (d != null && d.getIntrinsicWidth() == 0) {
                    int id = getResources().getIdentifier(
                        "drawable/icon", null, getPackageName());
                    d = getResources().getDrawable(id);
                }

                // round the corners on local videos and stills
                if (be.isLocalMediaPublic() || be.isStill())
                    d = ImageHelper.getRoundedCornerDrawable(d, 8);

                iv.setImageDrawable(d);

            } else {
                // Online, the thumbnail is fetched asynchronously into this ImageView, with
                // corners rounded according to the flag.
                _gridEntries.get(position).getAsyncThumbImageForView(_context, iv, 
            		roundTheCorners);
            }

            // The entry name is kept as the cell's tag.
            v.setTag(_gridEntries.get(position).getName());
            v.invalidate();

            return v;
        }

        public BrowserEntry getItem(int position)
        {
            return _gridEntries.get(position);
        }

        /**
         * The item id is the position, which the context menu also uses as the menu item id.
         */
        public long getItemId(int position)
        {
            return position;
        }
    }

    public class ChannelReceiver extends BroadcastReceiver
    {
        /**
         * Loads the channel given by the "GotoChannel" extra. If a loading dialog is still
         * showing, the load is retried once, one second later on the main looper; it then runs
         * whether or not the dialog is gone.
         */
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Log.d(TAG, "Channel Browser recieve Intent: " + action);

            if ("com.com.im360.GOTO_CHANNEL".equals(action)) {
                final int GotoChannel = intent.getExtras().getInt("GotoChannel");
                if (ChannelBrowser.this._progressDialog != null && ChannelBrowser.this._progressDialog.isShowing()) {
                    // a loading indicator is still showing,
                    // so delay the requested channel load by 1 second

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ChannelBrowser.this.loadChannelViaThread(GotoChannel);
                        }
                    },
                        1000);

                } else {
                    ChannelBrowser.this.loadChannelViaThread(GotoChannel);
                }
            }
        }
    }

    private View.OnClickListener mGoBackClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            goBackOneChannel();

        }
    };

    private class LocalChannelReceiver extends BroadcastReceiver
    {
        /**
         * Any install broadcast reloads the channel currently shown, so the new item appears in
         * the grid.
         */
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.com.im360.PACKAGE_INSTALLED".equals(action)) {
                Log.d(TAG, "LocalChannelReceiver : new package/video/still was installed.");

                refreshView();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Each menu item's id is the grid position, which lets onContextItemSelected fetch the
        // entry with getItem. Local mode offers Play for everything except channels, plus Delete.
        // Online mode builds a menu only for videos.
        if (_isLocalMyMedia) {
            super.onCreateContextMenu(menu, v, menuInfo);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            BrowserEntry be = _imgAdapter.getItem(info.position);

            menu.setHeaderTitle(be.getName());

            if (!be.isChannel()) {
                menu.add(0, info.position, 0, "Play");
            }

            // channels, packages and videos can be delete
            menu.add(0, info.position, 0, "Delete");

        } else {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            BrowserEntry be = _imgAdapter.getItem(info.position);
            if (be.isVideo()) {
                super.onCreateContextMenu(menu, v, menuInfo);
                menu.setHeaderTitle("Video: " + be.getName());
                menu.add(0, info.position, 0, "Stream");

                // only allow download if the video is not installed
                if (be.isVideo() && !Catalog.instance().isVideoInstalled(be.getVideoId())) {
                    menu.add(0, info.position, 0, "Download");
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        // The menu item id was set to the grid position in onCreateContextMenu.
        BrowserEntry b = _imgAdapter.getItem(item.getItemId());
        Log.d(TAG, "context menu for item selected for " + b.getName());

        // Each branch matches one of the titles added in onCreateContextMenu.
        if (item.getTitle() == "Play") {
            handled = true;
            Toast.makeText(this, "Playing: " + b.getName(), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, PlayVideoActivity.class);
            intent = b.buildIntentForPlayer(intent);
            startActivity(intent);

        } else if (item.getTitle() == "Delete") {
            handled = true;
            if (b.isChannel()) {
                Log.d(TAG, "delete channel: " + b.getName() + " (" + b.getId() + ")");
                Toast.makeText(this, "Channel Deleted: " + b.getName(), Toast.LENGTH_SHORT).show();

                // Deleting a channel removes its packages and videos from the catalog; the channel
                // entry itself goes only after the refresh rebuilds the list.
                Catalog.instance().deletePackagesInChannel((ChannelEntity) b.getEntity());
                Catalog.instance().deleteVideosInChannel((ChannelEntity) b.getEntity());

            } else if (b.isPackage()) {
                Log.d(TAG, "delete package:  " + b.getName() + " (" + b.getId() + ")");
                Toast.makeText(this, "Package Deleted: " + b.getName(), Toast.LENGTH_SHORT).show();
                Catalog.instance().deletePackage(b.getPackageId());

            } else if (b.isVideo()) {
                Log.d(TAG, "delete video:  " + b.getName() + " (" + b.getId() + ")");

                Toast.makeText(this, "Video Deleted: " + b.getName(), Toast.LENGTH_SHORT).show();

                // if this is from the "My Media" folder
                if (b.isLocalMediaPublic()) {
                    // remove the local media
                    Util.deleteFile(b.getLocalFileFullPath());
                } else {
                    Catalog.instance().deleteVideo(b.getVideoId());
                }

            } else if (b.isStill()) {
                Log.d(TAG, "delete still:  " + b.getName());
                Toast.makeText(this, "Still Image Deleted: " + b.getName(), Toast.LENGTH_SHORT)
                    .show();

                // remove the local image file
                Util.deleteFile(b.getLocalFileFullPath());
            }

            // refresh the library view
            refreshView();

        } else if (item.getTitle() == "Stream") {
            handled = true;
            Toast.makeText(this, "Streaming: " + b.getName(), Toast.LENGTH_SHORT).show();
            Intent intentVideo = new Intent(this, PlayVideoActivity.class);
            // Streaming hands the player the download URL, together with the entity JSON and the
            // source id, instead of a local file.
            intentVideo.putExtra("mediaFile", b.getDownloadUrl());
            intentVideo.putExtra("videoEntityAsJSON", b.getEntity().getJson());
            intentVideo.putExtra("sourceId", b.getSourceId());

            startActivity(intentVideo);

            // refresh the library view
            refreshView();

        } else if (item.getTitle() == "Download") {
            handled = true;

            downloadBrowserEntry(b);

        } else {
            // there are no other context menu items
            return handled;
        }

        return true;
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
    	// Only online mode gets the refresh menu. Returning false means no options menu is shown
    	// in local mode.
    	boolean result = false;
    	if (!_isLocalMyMedia) {
    		MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.channelbrowseroptions, menu);
            result = true;
    	}
    	return result;
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId()) {
            // Refresh reloads the channel on top of the history.
            case R.id.refresh_webview:
                Log.d(TAG, "refresh clicked ");
                refreshView();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        Log.d(TAG, "onConfigurationChanged()");
        // Only the new display width, height and rotation are logged; the grid, history and loaded
        // entries are left as they are.
        super.onConfigurationChanged(newConfig);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        int orientation = display.getRotation();

        Log.d(TAG, "Orientation Change...");
        Log.d(TAG, "width:" + width + " height:" + height + " orientation:" + orientation);
    }
}
