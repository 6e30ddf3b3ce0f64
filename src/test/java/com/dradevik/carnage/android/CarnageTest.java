/*
 * Robolectric tests that drive Carnage's request callbacks the way app code does: create an
 * anonymous callback, call go, then wait for its answer. Each callback writes into an
 * AtomicReference on success and a marker value on failure, so await returns either way and the
 * assertion shows which path ran. The tests cover paged content lists, search with offset and
 * limit, the Content-Length header, likes and follows and their undoing, notifications,
 * organizations, the user account and avatar, model equality, and failures from a local HTTP
 * server sending broken or late replies. Metrics change between requests, so their checks compare
 * against values read first.
 */
package com.dradevik.carnage.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.dd.template.android.Stub;
import com.dradevik.carnage.android.models.MediaModel;
import com.dradevik.carnage.android.models.MetricsModel;
import com.dradevik.carnage.android.models.NotificationModel;
import com.dradevik.carnage.android.models.OrganizationModel;
import com.dradevik.carnage.android.models.UserModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Carnage's calls against the content server stand-in, as a caller makes them. */
@RunWith(RobolectricTestRunner.class)
public class CarnageTest extends Stub {
    /**
     * Application context that every request is made with.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Polls until the callback has stored a value; the callbacks here store a non-null marker on
     * failure, so a failure still ends the wait.
     */
    private static <T> T await(AtomicReference<T> answer) {
        Stub.waitFor(() -> answer.get() != null);
        return answer.get();
    }

    private static List<String> ids(List<MediaModel> media) {
        List<String> ids = new ArrayList<>();
        for (MediaModel m : media) ids.add(m.getId());
        return ids;
    }

    /**
     * Fetches one page of latest content from the offset and returns its ids, or a single "failed"
     * entry.
     */
    private List<String> latest(int offset) {
        AtomicReference<List<String>> answer = new AtomicReference<>();
        new Carnage.Content.OnGetContentLatestCallback() {
            public void onGetContentLatestSuccess(ArrayList<MediaModel> latest) { answer.set(ids(latest)); }
            public void onGetContentLatestFailure(Exception e) { answer.set(List.of("failed")); }
        }.go(ctx, offset);
        return await(answer);
    }

    @Test
    public void contentListsComeInPagesFromTheOffset() {
        // With no offset the first page holds two items, offset 2 leaves one, and offset 5, past
        // the end, gives an empty list rather than a failure.
        assertEquals(List.of("video3", "video2"), latest(Carnage.Content.OnGetContentLatestCallback.NO_OFFSET));
        assertEquals(List.of("video1"), latest(2));
        assertEquals(List.of(), latest(5));

        // All three requests go out before any is awaited, so they are in flight together and each
        // writes only to its own reference.
        AtomicReference<List<String>> popular = new AtomicReference<>(), featured = new AtomicReference<>(), sponsored = new AtomicReference<>();
        new Carnage.Content.OnGetContentPopularCallback() {
            public void onGetContentPopularSuccess(ArrayList<MediaModel> list) { popular.set(ids(list)); }
            public void onGetContentPopularFailure(Exception e) { popular.set(List.of("failed")); }
        }.go(ctx, 1);
        new Carnage.Content.OnGetContentFeaturedCallback() {
            public void onGetContentFeaturedSuccess(ArrayList<MediaModel> list) { featured.set(ids(list)); }
            public void onGetContentFeaturedFailure(Exception e) { featured.set(List.of("failed")); }
        }.go(ctx);
        new Carnage.Content.OnGetContentSponsoredCallback() {
            public void onGetContentSponsoredSuccess(ArrayList<MediaModel> list) { sponsored.set(ids(list)); }
            public void onGetContentSponsoredFailure(Exception e) { sponsored.set(List.of("failed")); }
        }.go(ctx);
        assertEquals(List.of("video1", "video2"), await(popular));
        assertEquals(List.of("video1", "video3"), await(featured));
        assertEquals(List.of("video2"), await(sponsored));
    }

    /**
     * Runs a search and returns the ids found, or a single "failed" entry.
     */
    private List<String> search(String query, int offset, int limit) {
        AtomicReference<List<String>> answer = new AtomicReference<>();
        new Carnage.Content.OnGetContentSearchResults() {
            public void onGetContentSearchResultsSuccess(ArrayList<MediaModel> media) { answer.set(ids(media)); }
            public void onGetContentSearchResultsFailure(Exception e) { answer.set(List.of("failed")); }
        }.go(ctx, query, offset, limit);
        return await(answer);
    }

    @Test
    public void searchMatchesTitlesDescriptionsAndTagsWithinOffsetAndLimit() {
        assertEquals(List.of("video2"), search("night", 0, 10));
        assertEquals(List.of("video3"), search("Coral", 0, 10));
        assertEquals(List.of("video1", "video3"), search("nature", 0, 10));
        // "nature" finds two items; with offset 1 and limit 1 the first, video1, is skipped and
        // only video3 is kept.
        assertEquals(List.of("video3"), search("nature", 1, 1));
        assertEquals(List.of(), search("no such film", 0, 10));
    }

    @Test
    public void theLengthHeaderCountsTheBodyInUtf8Bytes() {
        // The body has 16 characters, but é takes two bytes in UTF-8, so the header must read 17;
        // counting characters would give 16.
        String body = "{\"query\":\"caf\u00e9\"}";
        assertEquals("17", Carnage.CustomRequest.getCustomHeader("/content/search", body, null).get("Content-Length"));
    }

    /**
     * Returns an id's metrics JSON, unwrapped from a "metrics" key when the reply nests it; a
     * failure gives an object with a "failed" key instead.
     */
    private JSONObject metrics(String id) throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        new Carnage.Content.OnGetContentMetricsResults() {
            public void onGetContentMetricsResultsSuccess(MetricsModel metrics) { answer.set(metrics.jsonSource); }
            public void onGetContentMetricsResultsFailure(Exception e) { answer.set("{\"failed\":true}"); }
        }.go(ctx, id);
        JSONObject metrics = new JSONObject(await(answer));
        return metrics.optJSONObject("metrics") != null ? metrics.getJSONObject("metrics") : metrics;
    }

    @Test
    public void likeFollowAndTheirUndoingChangeTheMetrics() throws Exception {
        // Counts are read first and compared as differences, since earlier requests may have
        // changed them.
        JSONObject before = metrics("video1");
        AtomicReference<String> done = new AtomicReference<>();
        new Carnage.Content.OnGetContentLikeResults() {
            public void onGetContentLikeSuccess(String results) { done.set("liked"); }
            public void onGetContentLikeFailure(Exception e) { done.set("failed"); }
        }.go(ctx, "video1");
        assertEquals("liked", await(done));
        // Cleared before each new request, or await would return the previous step's value at
        // once.
        done.set(null);
        new Carnage.Content.OnGetContentFollowResults() {
            public void onGetContentFollowSuccess() { done.set("followed"); }
            public void onGetContentFollowFailure(Exception e) { done.set("failed"); }
        }.go(ctx, "video1");
        assertEquals("followed", await(done));
        JSONObject after = metrics("video1");
        assertEquals(before.getInt("likes") + 1, after.getInt("likes"));
        assertEquals(before.getInt("follows") + 1, after.getInt("follows"));
        // Views must stay the same: liking and following do not count as a view.
        assertEquals(before.getInt("views"), after.getInt("views"));

        done.set(null);
        new Carnage.Content.OnGetContentUnlikeResults() {
            public void onGetContentUnlikeSuccess() { done.set("unliked"); }
            public void onGetContentUnlikeFailure(Exception e) { done.set("failed"); }
        }.go(ctx, "video1");
        assertEquals("unliked", await(done));
        done.set(null);
        new Carnage.Content.OnGetContentUnfollowResults() {
            public void onGetContentUnfollowSuccess() { done.set("unfollowed"); }
            public void onGetContentUnfollowFailure(Exception e) { done.set("failed"); }
        }.go(ctx, "video1");
        assertEquals("unfollowed", await(done));
        // Comparing the whole JSON text means unlike and unfollow must restore every field, not
        // only the two counts.
        assertEquals(before.toString(), metrics("video1").toString());

        // an id the server doesn't know
        assertTrue(metrics("video9").has("failed"));
    }

    @Test
    public void notificationsAndTheOrganizationListComeFromTheData() {
        AtomicReference<List<String>> messages = new AtomicReference<>(), organizations = new AtomicReference<>();
        new Carnage.Notification.OnGetNotificationsLatestCallback() {
            public void onGetNotificationsLatestSuccess(ArrayList<NotificationModel> list) {
                List<String> texts = new ArrayList<>();
                for (NotificationModel n : list) texts.add(n.jsonSource);
                messages.set(texts);
            }
            public void onGetNotificationsLatestFailure(Exception e) { messages.set(List.of("failed")); }
        }.go(ctx);
        new Carnage.Organization.OnGetOrganizationListCallback() {
            public void onGetOrganizationListSuccess(List<OrganizationModel> list) {
                List<String> names = new ArrayList<>();
                for (OrganizationModel o : list) names.add(o.getName());
                organizations.set(names);
            }
            public void onGetOrganizationListFailure(Exception e) { organizations.set(List.of("failed")); }
        }.go(ctx);
        // Both messages are checked through each notification's JSON source, and in this order.
        assertEquals(2, await(messages).size());
        assertTrue(messages.get().get(0).contains("\"message\":\"New this week: Reef Dive\""));
        assertTrue(messages.get().get(1).contains("\"message\":\"City Night Walk is now in 1920p\""));
        assertEquals(List.of("Example Studio", "Harbour Films"), await(organizations));
    }

    /**
     * Reads the current account; a failure gives an account built from empty JSON so the wait
     * still ends.
     */
    private UserModel account() {
        AtomicReference<UserModel> answer = new AtomicReference<>();
        new Carnage.User.OnGetUserAccountCallback() {
            public void onGetAccountSuccess(UserModel user) { answer.set(user); }
            public void onGetAccountFailure(Exception error) { answer.set(new UserModel(new JSONObject())); }
        }.go(ctx);
        return await(answer);
    }

    @Test
    public void signupKeepsTheAccountThatIsThenReadEditedAndShownWithItsAvatar() throws Exception {
        AtomicReference<String> message = new AtomicReference<>(), edited = new AtomicReference<>();
        new Carnage.User.OnCreateUserAccountCallback() {
            public void onCreateUserAccountSuccess(String m) { message.set(m); }
            public void onCreateUserAccountFailure(Exception error) { message.set("failed"); }
        }.go(ctx, new JSONObject().put("screen_name", "ana").put("first_name", "Ana").put("email", "ana@example.com"));
        // The success message names the screen name that was sent.
        assertEquals("Account created for ana", await(message));
        UserModel user = account();
        assertEquals("ana", user.getScreenName());
        assertEquals("Ana", user.getFirstName());

        // The edit sends only last_name; success reports an id that must equal the one read after
        // signup.
        new Carnage.User.OnEditUserAccountCallback() {
            public void onEditUserAccountSuccess(String userId) { edited.set(userId); }
            public void onEditUserAccountFailure(Exception error) { edited.set("failed"); }
        }.go(ctx, new JSONObject().put("last_name", "Lee"));
        assertEquals(user.getId(), await(edited));
        assertEquals("Lee", account().getLastName());

        AtomicReference<Bitmap> avatar = new AtomicReference<>();
        new Carnage.User.OnGetUserAvatarCallback() {
            public void onGetAvatarSuccess(Bitmap bitmap) { avatar.set(bitmap); }
            // A failure gives a 1 by 1 bitmap, so the width check tells a failed avatar from the
            // expected 64-wide one.
            public void onGetAvatarFailure(Exception error) { avatar.set(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)); }
        }.go(ctx, user.getId());
        assertNotNull(await(avatar));
        assertEquals(64, avatar.get().getWidth());
    }

    /**
     * Any model constructor taking a JSONObject, so one loop runs the same checks over six model
     * types.
     */
    private interface Model { Object of(JSONObject jo) throws Exception; }

    @Test
    public void modelsAreEqualByTheirIdAsPlainTextAndHashAlike() throws Exception {
        // The ids a.c and abc would match if the dot were read as a regular-expression wildcard,
        // so unequal results show the ids are compared as plain text.
        JSONObject dotted = new JSONObject("{\"id\":\"a.c\",\"name\":\"a.c\"}");
        JSONObject plain = new JSONObject("{\"id\":\"abc\",\"name\":\"abc\"}");
        JSONObject none = new JSONObject("{}");
        for (Model model : List.<Model>of(OrganizationModel::new, com.dradevik.carnage.android.models.PropertyModel::new,
                UserModel::new, com.dradevik.carnage.android.models.TokenModel::new,
                com.dradevik.carnage.android.models.AssetModel::new, com.dradevik.carnage.android.models.ApplicationModel::new)) {
            assertFalse(model.of(plain).equals(model.of(dotted)));
            // A model without an id must be unequal to one with it, from either side, without
            // throwing.
            assertFalse(model.of(plain).equals(model.of(none)));
            assertFalse(model.of(none).equals(model.of(plain)));
            // A second model from the same JSON is found in the set, which needs equal models to
            // give equal hash codes.
            assertTrue(new java.util.HashSet<>(List.of(model.of(dotted))).contains(model.of(dotted)));
        }
    }

    @Test
    public void aMalformedOrStalledReplyReachesTheFailureCallback() throws Exception {
        // Empties Carnage's static queue field through reflection, so cancelAllRequests runs with
        // no queue at all and must not throw.
        java.lang.reflect.Field queue = Carnage.class.getDeclaredField("queue");
        queue.setAccessible(true);
        queue.set(null, null);
        Carnage.cancelAllRequests(ctx); // a screen torn down before its first request

        // Port 0 lets the system pick a free port, read back below for the config.
        com.sun.net.httpserver.HttpServer broken = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            // Paths containing "stalled" hold their reply for six seconds; the test only asks that
            // its failure callback fires.
            if (exchange.getRequestURI().getPath().contains("stalled")) {
                try { Thread.sleep(6000); } catch (InterruptedException e) { }
            }
            // A JSON object missing its closing brace, so parsing fails even though the status is
            // 200.
            byte[] body = "{\"no\":\"assets\"".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached pool gives each exchange its own thread, so the stalled one does not hold up
        // the others.
        broken.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        broken.start();
        Config config = new Config();
        config.host = "127.0.0.1";
        config.port = broken.getAddress().getPort();
        try {
            // Points Carnage at the local server for the requests below.
            Carnage.init(config);
            AtomicReference<Exception> assets = new AtomicReference<>(), metrics = new AtomicReference<>(), stalled = new AtomicReference<>();
            new Carnage.Application.OnGetApplicationAssetsCallback() {
                public void onGetApplicationAssetsSuccess(ArrayList<com.dradevik.carnage.android.models.AssetModel> list) { }
                public void onGetApplicationAssetsFailure(Exception error) { assets.set(error); }
            }.go(ctx, "app");
            new Carnage.Content.OnGetContentMetricsResults() {
                public void onGetContentMetricsResultsSuccess(MetricsModel m) { }
                public void onGetContentMetricsResultsFailure(Exception e) { metrics.set(e); }
            }.go(ctx, "video1");
            new Carnage.Content.OnGetContentMetricsResults() {
                public void onGetContentMetricsResultsSuccess(MetricsModel m) { }
                public void onGetContentMetricsResultsFailure(Exception e) { stalled.set(e); }
            }.go(ctx, "stalled");
            assertNotNull(await(assets));
            assertNotNull(await(metrics));
            assertNotNull(await(stalled));
        } finally {
            // Resets Carnage to a default Config and stops the server at once, so later tests do
            // not go on using it.
            Carnage.init(new Config());
            broken.stop(0);
        }
    }
}
