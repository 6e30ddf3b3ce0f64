/*
 * Hosts four tab fragments (explore, downloads, search, more) in one container through
 * FragNavController, switched by the tab bar buttons and popped by Back. It also keeps the
 * application's offline mode in step with connectivity. It sets that mode once from the current
 * network state in onCreate, then from a network watcher's callbacks. It passes onResume, onPause
 * and onDestroy on to that watcher.
 */
package com.dd.template.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.dd.template.android.ApplicationConfig;
import com.dd.template.android.ApplicationMain;
import com.dd.template.android.R;
import com.dd.template.android.fragments.FragmentDownloads;
import com.dd.template.android.fragments.FragmentExploreProperties;
import com.dd.template.android.fragments.FragmentMore;
import com.dd.template.android.fragments.FragmentSearch;
import com.dd.template.android.helpers.DDTester;
import com.dd.template.android.helpers.DDUtilities;
import com.dd.template.android.libs.DDNetworkWatcher.DDNetworkListener;
import com.dd.template.android.libs.DDNetworkWatcher.DDNetworkWatcher;
import com.ncapdevi.fragnav.FragNavController;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The tabbed main screen: Explore, Downloads, Search and More, each with its own fragment stack.
 */
public class ActivityMain extends AppCompatActivity {
    public static final String TAG = ActivityMain.class.getSimpleName();

    /**
     * Public and shared with hosted code; a tab index from 0 to 3 is the position in the fragment
     * list built in onCreate.
     */
    public FragNavController fragNavController;
    /** Set by the Explore tab when the organization has one property, which it then opens. */
    public boolean singleProperty;

    LinearLayout llActivityMainTabBar;
    DDNetworkWatcher networkWatcher;

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, ActivityMain.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        llActivityMainTabBar = (LinearLayout) findViewById(R.id.llActivityMainTabBar);

        // The list order fixes the tab indexes (0 explore, 1 downloads, 2 search, 3 more), and the
        // button array below must keep the same order.
        fragNavController = new FragNavController(getSupportFragmentManager(), R.id.flActivityMainContainer,
                new ArrayList<Fragment>(Arrays.asList(new FragmentExploreProperties(), new FragmentDownloads(), new FragmentSearch(), new FragmentMore())));
        // Starts on tab 0, the explore fragment.
        fragNavController.switchTab(0);

        // When ApplicationConfig.testPlayerStream is set, DDTester launches its test stream from
        // this activity on every creation.
        if (ApplicationConfig.testPlayerStream) DDTester.launchTestStream(this);

        final ApplicationMain app = (ApplicationMain) getApplication();
        // Sets offline mode from the network state at creation; after that, the watcher's two
        // callbacks set it.
        app.setOfflineMode(!DDUtilities.Network.isNetworkAvailable(this));
        networkWatcher = new DDNetworkWatcher(getApplicationContext());
        networkWatcher.addListener(new DDNetworkListener() {
            @Override
            public void onNetworkAvailable() {
                app.setOfflineMode(false);
            }

            @Override
            public void onNetworkUnavailable() {
                app.setOfflineMode(true);
            }
        });

        final int[] tabs = {R.id.btnActivityMainExplore, R.id.btnActivityMainDownloads, R.id.btnActivityMainSearch, R.id.btnActivityMainMore};
        for (int i = 0; i < tabs.length; i++) {
            // The anonymous listener can only capture an effectively final local, so i is copied
            // and each button keeps its own index.
            final int index = i;
            findViewById(tabs[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragNavController.switchTab(index);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The watcher is resumed here and paused in onPause, so it follows the activity's
        // foreground state; onDestroy releases it.
        networkWatcher.resume();
    }

    @Override
    protected void onPause() {
        networkWatcher.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        networkWatcher.destroy();
        super.onDestroy();
    }

    /** Back pops the selected tab's stack; at its root it leaves as usual. */
    @Override
    public void onBackPressed() {
        if (fragNavController.isRootFragment()) {
            super.onBackPressed();
        } else {
            fragNavController.pop();
        }
    }

    /**
     * Sets the bar visible; it is public so code outside this activity can call it.
     */
    public void showTabBar() {
        llActivityMainTabBar.setVisibility(View.VISIBLE);
    }
}
