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
 * The host's part that Robolectric leaves out when it starts an application: a new process, so
 * no Picasso singleton from the application before, and the manifest's content providers created
 * before Application.onCreate (Robolectric issue 8461). Done here when the application's onCreate
 * reaches Application.onCreate.
 */
@Implements(Application.class)
public class HostApplication extends ShadowApplication {
    @RealObject
    private Application realApplication;

    @Implementation
    protected void onCreate() throws Exception {
        java.lang.reflect.Field picasso = com.squareup.picasso.Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
        PackageInfo info = realApplication.getPackageManager().getPackageInfo(realApplication.getPackageName(), PackageManager.GET_PROVIDERS);
        if (info.providers == null) return;
        for (ProviderInfo p : info.providers) {
            ContentProvider provider = (ContentProvider) Class.forName(p.name).getDeclaredConstructor().newInstance();
            provider.attachInfo(realApplication, p);
        }
    }
}
