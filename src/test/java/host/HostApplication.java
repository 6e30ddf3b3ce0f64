package host;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part that Robolectric leaves out: Android creates the manifest's content providers
 * before Application.onCreate (Robolectric issue 8461). Done here when the application's
 * onCreate reaches Application.onCreate.
 */
@Implements(Application.class)
public class HostApplication extends ShadowApplication {
    @RealObject
    private Application realApplication;

    @Implementation
    protected void onCreate() throws Exception {
        PackageInfo info = realApplication.getPackageManager().getPackageInfo(realApplication.getPackageName(), PackageManager.GET_PROVIDERS);
        if (info.providers == null) return;
        for (ProviderInfo p : info.providers) {
            ContentProvider provider = (ContentProvider) Class.forName(p.name).getDeclaredConstructor().newInstance();
            provider.attachInfo(realApplication, p);
        }
    }
}
