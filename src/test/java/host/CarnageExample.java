/*
 * Runs each public call of the Carnage client against a local content server, one at a time,
 * printing what its success or failure callback gets. Each call goes through call(), which starts
 * the request and then drives the main looper until print has counted one more answer or ten
 * seconds pass. Calls share state through fields: first is the first media any list call returned
 * and feeds the thumbnail, meta, metrics, like and follow calls, and userId comes from the account
 * call and feeds the avatar call. The server starts once before the class and is stopped when the
 * example ends, even after an exception.
 */
package host;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.dd.template.android.ApplicationConfig;
import com.dradevik.carnage.android.Carnage;
import com.dradevik.carnage.android.models.AssetModel;
import com.dradevik.carnage.android.models.MediaModel;
import com.dradevik.carnage.android.models.MetricsModel;
import com.dradevik.carnage.android.models.NotificationModel;
import com.dradevik.carnage.android.models.OrganizationModel;
import com.dradevik.carnage.android.models.UserModel;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stub.content.ContentServer;

/**
 * An example of the Carnage client's calls: starts the content server stand-in, makes each public
 * call through Carnage as a caller would, one after another, and prints what each callback
 * receives. Run by the README's example command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class CarnageExample {
    private static ContentServer server;
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Counts callbacks of either kind; call() compares it before and after each request.
     */
    private final AtomicInteger answers = new AtomicInteger();
    /**
     * Null until a list call returns at least one item; the later content calls need it set.
     */
    private MediaModel first;
    /**
     * Set by the account callback and read by the avatar call, so the account call must answer
     * first.
     */
    private String userId;

    /** Before the application starts, so that its Carnage settings point at the server. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServer.startLocal();
    }

    private void print(String call, Object received) {
        // Printing comes before the count, so the output is out before call() sees the answer and
        // goes on.
        System.out.println(call + " -> " + received);
        answers.incrementAndGet();
    }

    private static String bitmap(Bitmap b) {
        // Summarises a bitmap by size only, for example a 64 by 32 image prints "bitmap 64x32".
        return "bitmap " + b.getWidth() + "x" + b.getHeight();
    }

    private String titles(List<MediaModel> list) {
        List<String> titles = new ArrayList<>();
        // Each item becomes "id title", so two items give a list printed as [id1 title1, id2
        // title2].
        for (MediaModel m : list) titles.add(m.getId() + " " + m.getTitle());
        // Keeps the first item of the first non-empty list only; later lists leave it unchanged.
        if (first == null && !list.isEmpty()) first = list.get(0);
        return titles.toString();
    }

    /** Makes the call and waits for its callback (Carnage answers on the main looper). */
    private void call(Runnable go) throws InterruptedException {
        // Taken before the request, so a callback that runs inside go still counts as the answer.
        int before = answers.get();
        go.run();
        for (long end = System.currentTimeMillis() + 10000; answers.get() == before && System.currentTimeMillis() < end; ) {
            // Callbacks are posted to the main looper, which Robolectric only runs when idled, so
            // without this the loop would never see an answer.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A missing answer is only printed; the example goes on with the next call.
        if (answers.get() == before) System.out.println("no answer");
    }

    @Test
    public void example() throws Exception {
        try {
            call(() -> new Carnage.Organization.OnGetOrganizationListCallback() {
                public void onGetOrganizationListSuccess(List<OrganizationModel> list) {
                    List<String> names = new ArrayList<>();
                    for (OrganizationModel o : list) names.add(o.getId() + " " + o.getName());
                    print("organization list", names);
                }
                public void onGetOrganizationListFailure(Exception e) { print("organization list failed", e); }
            }.go(ctx));
            // The logo callback is an inner class, so it needs an Organization instance to be
            // created, unlike the static nested callbacks around it.
            call(() -> new Carnage.Organization().new OnGetOrganizationLogoCallback() {
                public void onGetOrganizationLogoSuccess(Bitmap logo) { print("organization logo", bitmap(logo)); }
                public void onGetOrganizationLogoFailure(Exception e) { print("organization logo failed", e); }
            }.go(ctx, ApplicationConfig.orgId));
            call(() -> new Carnage.Notification.OnGetNotificationsLatestCallback() {
                public void onGetNotificationsLatestSuccess(ArrayList<NotificationModel> list) {
                    List<String> json = new ArrayList<>();
                    for (NotificationModel n : list) json.add(n.jsonSource);
                    print("latest notifications", json);
                }
                public void onGetNotificationsLatestFailure(Exception e) { print("latest notifications failed", e); }
            }.go(ctx));
            call(() -> new Carnage.Application.OnGetApplicationAssetsCallback() {
                public void onGetApplicationAssetsSuccess(ArrayList<AssetModel> assets) {
                    List<String> names = new ArrayList<>();
                    for (AssetModel a : assets) names.add(a.getName());
                    print("application assets", names);
                }
                public void onGetApplicationAssetsFailure(Exception e) { print("application assets failed", e); }
            }.go(ctx, ApplicationConfig.appId));

            call(() -> new Carnage.Content.OnGetContentSponsoredCallback() {
                public void onGetContentSponsoredSuccess(ArrayList<MediaModel> list) { print("sponsored", titles(list)); }
                public void onGetContentSponsoredFailure(Exception e) { print("sponsored failed", e); }
            }.go(ctx));
            // NO_OFFSET is tried first, then offset 2; each pass gets its own offset variable,
            // which the callback below may capture.
            for (int offset : new int[] {Carnage.Content.OnGetContentLatestCallback.NO_OFFSET, 2}) {
                call(() -> new Carnage.Content.OnGetContentLatestCallback() {
                    public void onGetContentLatestSuccess(ArrayList<MediaModel> list) {
                        // NO_OFFSET is inherited from the callback type, so it needs no qualifier
                        // here.
                        print(offset == NO_OFFSET ? "latest" : "latest, offset " + offset, titles(list));
                    }
                    public void onGetContentLatestFailure(Exception e) { print("latest failed", e); }
                }.go(ctx, offset));
            }
            call(() -> new Carnage.Content.OnGetContentPopularCallback() {
                public void onGetContentPopularSuccess(ArrayList<MediaModel> list) { print("popular, offset 1", titles(list)); }
                public void onGetContentPopularFailure(Exception e) { print("popular failed", e); }
            }.go(ctx, 1));
            call(() -> new Carnage.Content.OnGetContentFeaturedCallback() {
                public void onGetContentFeaturedSuccess(ArrayList<MediaModel> list) { print("featured", titles(list)); }
                public void onGetContentFeaturedFailure(Exception e) { print("featured failed", e); }
            }.go(ctx));
            call(() -> new Carnage.Content.OnGetContentThumbnailCallback() {
                // first is read when the callback runs, so it holds the item kept by the earlier
                // list calls.
                public void onGetContentThumbnailSuccess(Bitmap bm) { print("thumbnail of " + first.getId(), bitmap(bm)); }
                public void onGetContentThumbnailFailure(Exception e) { print("thumbnail failed", e); }
            }.go(ctx, first));
            call(() -> new Carnage.Content.OnGetContentMetaCallback() {
                public void onGetContentMetaSuccess(JSONObject meta) { print("meta of " + first.getId(), meta); }
                public void onGetContentMetaFailure(Exception e) { print("meta failed", e); }
            }.go(ctx, first));
            // Two searches, the second with a query that is expected to match nothing.
            for (String query : new String[] {"nature", "no such film"}) {
                call(() -> new Carnage.Content.OnGetContentSearchResults() {
                    public void onGetContentSearchResultsSuccess(ArrayList<MediaModel> list) { print("search \"" + query + "\"", titles(list)); }
                    public void onGetContentSearchResultsFailure(Exception e) { print("search failed", e); }
                }.go(ctx, query, 0, 10));
            }
            // The id is read once, so the metrics runnable and the calls below all use the same
            // item.
            String id = first.getId();
            // Built once and run three times: before like and follow, between them and unlike and
            // unfollow, and after, so the prints show each pair's effect.
            Runnable metrics = () -> new Carnage.Content.OnGetContentMetricsResults() {
                public void onGetContentMetricsResultsSuccess(MetricsModel m) { print("metrics of " + id, m.jsonSource); }
                public void onGetContentMetricsResultsFailure(Exception e) { print("metrics failed", e); }
            }.go(ctx, id);
            call(metrics);
            call(() -> new Carnage.Content.OnGetContentLikeResults() {
                public void onGetContentLikeSuccess(String results) { print("like", results); }
                public void onGetContentLikeFailure(Exception e) { print("like failed", e); }
            }.go(ctx, id));
            call(() -> new Carnage.Content.OnGetContentFollowResults() {
                public void onGetContentFollowSuccess() { print("follow", "done"); }
                public void onGetContentFollowFailure(Exception e) { print("follow failed", e); }
            }.go(ctx, id));
            call(metrics);
            call(() -> new Carnage.Content.OnGetContentUnlikeResults() {
                public void onGetContentUnlikeSuccess() { print("unlike", "done"); }
                public void onGetContentUnlikeFailure(Exception e) { print("unlike failed", e); }
            }.go(ctx, id));
            call(() -> new Carnage.Content.OnGetContentUnfollowResults() {
                public void onGetContentUnfollowSuccess() { print("unfollow", "done"); }
                public void onGetContentUnfollowFailure(Exception e) { print("unfollow failed", e); }
            }.go(ctx, id));
            call(metrics);

            // JSONObject.put returns the object itself, which lets the form be built in one chain.
            JSONObject form = new JSONObject().put("screen_name", "ana").put("first_name", "Ana").put("email", "ana@example.com");
            call(() -> new Carnage.User.OnCreateUserAccountCallback() {
                public void onCreateUserAccountSuccess(String message) { print("signup", message); }
                public void onCreateUserAccountFailure(Exception e) { print("signup failed", e); }
            }.go(ctx, form));
            // Run before and after the edit, so the second print shows the changed last name.
            Runnable account = () -> new Carnage.User.OnGetUserAccountCallback() {
                public void onGetAccountSuccess(UserModel user) {
                    userId = user.getId();
                    print("account", user.jsonSource);
                }
                public void onGetAccountFailure(Exception e) { print("account failed", e); }
            }.go(ctx);
            call(account);
            JSONObject edit = new JSONObject().put("last_name", "Lee");
            call(() -> new Carnage.User.OnEditUserAccountCallback() {
                public void onEditUserAccountSuccess(String userId) { print("edit account", userId); }
                public void onEditUserAccountFailure(Exception e) { print("edit account failed", e); }
            }.go(ctx, edit));
            call(account);
            call(() -> new Carnage.User.OnGetUserAvatarCallback() {
                public void onGetAvatarSuccess(Bitmap avatar) { print("avatar", bitmap(avatar)); }
                public void onGetAvatarFailure(Exception e) { print("avatar failed", e); }
            }.go(ctx, userId));
        } finally {
            // In finally so the server stops also when a call or a JSON put throws.
            server.stop();
        }
    }
}
