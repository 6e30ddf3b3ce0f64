/*
 * Wraps a signed JSON-over-HTTP API for Android on top of Volley, keeping host, port, version
 * path, key, secret and an optional test key in static fields that init and setTestKey fill and
 * every request reads. Each callback class has a go method that builds an endpath and hands it to
 * CustomRequest.go; the image callbacks build a Volley ImageRequest instead. CustomRequest.go
 * turns the endpath into a full URL, attaches headers from getCustomHeader (including an
 * HMAC-SHA512 signature over the endpath) and enqueues the request on one shared, lazily created
 * RequestQueue. Response strings are parsed with org.json into model objects before the callback's
 * own abstract success method runs; transport errors go to the matching failure method. init
 * should run before the first request, because until then the base URL is built from an empty host
 * and port -1.
 */
package com.dradevik.carnage.android;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dradevik.carnage.android.models.ApplicationModel;
import com.dradevik.carnage.android.models.AssetModel;
import com.dradevik.carnage.android.models.CollectionModel;
import com.dradevik.carnage.android.models.MediaModel;
import com.dradevik.carnage.android.models.MetricsModel;
import com.dradevik.carnage.android.models.NotificationModel;
import com.dradevik.carnage.android.models.OrganizationModel;
import com.dradevik.carnage.android.models.PropertyModel;
import com.dradevik.carnage.android.models.UserModel;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Carnage {

	public final static String   version = "0.9.7";
	
    /**
     * Log tag passed to CustomLog.logDebug when CustomRequest.go logs each outgoing URL.
     */
    public final static String TAG = Carnage.class.getSimpleName();
    private final static boolean useDevServer = false;

    // Request type code
    public static final int GET = Request.Method.GET;
    public static final int POST = Request.Method.POST;
    public static final int PUT = Request.Method.PUT;
    public static final int DELETE = Request.Method.DELETE;

    /**
     * Replaced on every init call; getBaseUrl places it between the scheme and the optional port
     * suffix.
     */
    private static String _host = "";
    private static int _port = -1;
    /**
     * Holds the API version string, not a transport protocol. It feeds both _apiUrl and the
     * Protocol-Version header, so after init the URL path and that header always agree.
     */
    private static String _protocol = "";
    /**
     * Path prefix that generateApiUrl puts between the base URL and the endpath. The thumbnail
     * request builds its URL from getBaseUrl directly and does not include it.
     */
    private static String _apiUrl = "";
    /**
     * Sent unchanged as the Key header on every request. Because it is public it can also be
     * assigned directly, bypassing init.
     */
    public static String _apiKey = "";
    /**
     * Used only as the HMAC key in getSignedSecret; getCustomHeader never places it in a header
     * itself.
     */
    public static String _apiSecret = "";
    /**
     * Null and the empty string both mean no api-debug header is added. setTestKey stores whatever
     * it is given, and clearTestKey resets the field to empty rather than null.
     */
    private static String _testKey = ""; // if api-debug is present in header key as this value with request, a test key header will be injected

    /**
     * Created by the first addToQueue call from the Context passed then, and shared by every later
     * request. getQueue returns null until that first call.
     */
    private static RequestQueue queue = null;

    @Override
    public String toString() {
        // Lists the static configuration one value per line, including the API key and secret, so
        // the output is not meant for logs that others can read.
        return String.format(
                "Carnage:\n%s\n%s\n%s\n%s\n%s\n%s",
                (_host),
                (_port),
                (_protocol),
                (_apiUrl),
                (_apiKey),
                (_apiSecret),
                (_testKey)
        );
    }

    /**
     * Does nothing: all state is static, so every instance, and code with no instance at all,
     * shares the same configuration.
     */
    public Carnage() {

    }

    /**
     * Sets the host and port on every call: the config's, when it names them, else the fixed
     * ones. Key and secret are replaced only by non-null
     * values from config, so a null config or null field keeps whatever was set before.
     */
    public static void init(Config config) {

        // host
        _host = config != null && config.host != null ? config.host : "api.mediaservice.example";

        // port
        _port = config != null && config.port > 0 ? config.port : 443;

        // Fixed here whatever the config says. _apiUrl is derived from it on the next line, for
        // example "/api/v" plus "1.1" gives "/api/v1.1".
        _protocol = "1.1";
        _apiUrl = "/api/v" + _protocol;

        // assign api key and secret passed in via config
        if (config != null) {
            Carnage._apiKey = config.apiKey != null ? config.apiKey : Carnage._apiKey;
            Carnage._apiSecret = config.apiSecret != null ? config.apiSecret : Carnage._apiSecret;
        }
    }

    /**
     * Headers are computed in getHeaders, which Volley calls when it performs the request. A
     * request queued before this call can therefore still carry the new value.
     */
    public static void setTestKey(String testKey) {
        _testKey = testKey;
    }

    /**
     * Applies the same non-null, non-empty test that getCustomHeader uses to decide whether to add
     * the api-debug header.
     */
    public static boolean hasTestKey() {
        return _testKey != null && !_testKey.isEmpty();
    }

    public static void clearTestKey() {
        _testKey = "";
    }

    /**
     * Only the Context from the first call is used to build the queue; the Contexts of later calls
     * are ignored once the queue exists.
     */
    private static void addToQueue(Context ctx, Request req) {
        if (queue == null)
            queue = Volley.newRequestQueue(ctx);
        queue.add(req);
    }

    /**
     * Cancels every queued or in-flight request through a filter that accepts all of them, and
     * returns at once if no request was ever queued. Volley does not deliver responses to
     * cancelled requests, so their success and failure callbacks are not called.
     */
    public static void cancelAllRequests(Context ctx) {
        if (queue == null)
            return;
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override public boolean apply(final Request<?> request) {
                return true;
            }
        });
    }

    public static String getApiSecret() {
        return _apiSecret;
    }

    public static String getApiKey() {
        return _apiKey;
    }

    /**
     * Returns the HMAC-SHA512 of the endpath, keyed by _apiSecret, through CarnageUtilities. Only
     * the endpath (including any query string) is signed; the host, version prefix, method and
     * body are not part of the input.
     */
    public static String getSignedSecret(String endpath) throws NoSuchAlgorithmException, SignatureException, InvalidKeyException {
        return CarnageUtilities.generateHmacSha512(_apiSecret, endpath);
    }

    public static String generateApiUrl(String endpath) {
        return getBaseUrl() + _apiUrl + endpath;
    }

    public static String getBaseUrl() {
        return (_port == 443 ? "https://" : "http://") +
                _host +
                (_port != 80 && _port != 443 ? ":" + _port : "");
    }

    /**
     * Returns null until the first request has created the queue.
     */
    public static  RequestQueue getQueue() { return queue; }

    // ////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////
    /*
        API calls
     */

    public static abstract class CustomRequest {

        /*
            available callbacks
         */

        public abstract void onSuccess(String response);
        /**
         * Receives an Exception whose message is the text from
         * CarnageUtilities.extractVolleyError; the VolleyError is not attached as the cause.
         */
        public abstract void onFailure(Exception error);

        /*
            send out request
         */

        public void go(Context ctx, final int method, final String endpath, final HashMap<String, String> extraHeaderParams, String bodyContent) {
            // Converts the body to UTF-8 bytes and delegates to the byte overload, turning null
            // into an empty array, so a null body and "" send the same empty payload. UTF-8 is a
            // charset every Java platform must support.
            try {
                go(ctx, method, endpath, extraHeaderParams, bodyContent != null ? bodyContent.getBytes("UTF-8") : "".getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds the URL from the static state at call time, wraps it in a StringRequest that
         * forwards to onSuccess or onFailure, and enqueues it. Volley delivers these callbacks on
         * the main thread of the queue it created.
         */
        public void go(Context ctx, final int method, final String endpath, final HashMap<String, String> extraHeaderParams, final byte[] bodyContentData) {
            // The URL is fixed here, when go runs, while the headers are computed later in
            // getHeaders. A config change in between can therefore affect the headers but not the
            // URL.
            String url = generateApiUrl(endpath);

            // debug log
            CustomLog.logDebug(TAG, url);

            StringRequest req = new StringRequest(method, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            onSuccess(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Only the message text produced by extractVolleyError survives; the status
                    // code and response data stay on the VolleyError.
                    Exception e = new Exception(CarnageUtilities.extractVolleyError(error));
                    onFailure(e);
                }
            }) {

                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    // The body bytes are decoded back to a string only so getCustomHeader can
                    // compute Content-Length. It re-encodes the string as UTF-8, so a UTF-8 body
                    // gets its exact byte count; "é" gives Content-Length "2".
                    String strBodyContent = "";
                    try {
                        strBodyContent = new String(bodyContentData, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // extraHeaderParams is passed through so getCustomHeader can lay it over the
                    // defaults last.
                    return getCustomHeader(endpath, strBodyContent, extraHeaderParams);
                }

                @Override
                public byte[] getBody() throws AuthFailureError
                {
                    // Null becomes an empty array. A body that came through the String overload is
                    // never null here.
                    return bodyContentData != null ? bodyContentData : new byte[0];
                }
            };

            // Zero retries: a failed request reaches onFailure once and is never resent. This
            // matters for POST, PUT and DELETE calls, which would otherwise be repeated. A reply
            // that stalls fails after Volley's default timeout.
            req.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));

            // Enqueueing is the last step, so a request is only dispatched once its URL,
            // listeners, headers override and retry policy are all in place.
            addToQueue(ctx, req);
        }

        /*
            generate custom header
         */

        public static Map<String, String> getCustomHeader(String endpath, String bodyContent, Map<String, String> extraHeaderParams) {

            // A new map is built on every call, so changes callers make to the returned map never
            // reach another request.
            Map<String, String> params = new HashMap<String, String>();

            // Set on every request, including GETs with an empty body and image fetches.
            params.put("Content-Type", "application/json");
            // Counts UTF-8 bytes, not characters: "héllo" is 5 characters but gives "6". A null
            // body, as passed by the image callbacks, gives "0".
            params.put("Content-Length", ""+(bodyContent != null ? bodyContent.getBytes(StandardCharsets.UTF_8).length : 0));
            // Carries the same version that is already in the URL path.
            params.put("Protocol-Version", _protocol);
            // Sent even when empty, which is the case if init never supplied a key.
            params.put("Key", _apiKey);

            // if api-debug is present in header key as this value with request, a test key header will be injected
            if (_testKey != null && !_testKey.isEmpty())
                params.put("api-debug", _testKey);

            try {

                // If signing throws one of the three caught exceptions, the stack trace is printed
                // and the request still goes out without a Signature header. Other exceptions are
                // not caught here.
                String sig = getSignedSecret(endpath);
                params.put("Signature", sig);

            } catch (SignatureException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }

            // Applied last, so a caller's entry replaces any default, including Key and Signature.
            // HashMap keys are case-sensitive, so "content-type" would be added beside
            // "Content-Type" rather than replace it.
            if (extraHeaderParams != null)
                params.putAll(extraHeaderParams);

            return params;
        }
    }

    /**
     * Groups the organization calls. Each callback class builds its own endpath and parses its own
     * response key.
     */
    public static class Organization {

        /**
         * Unlike every other callback class in Carnage, this one is not static, so subclasses must
         * be created through an Organization instance.
         */
        public abstract class OnGetOrganizationLogoCallback {

            public abstract void onGetOrganizationLogoSuccess(Bitmap avatar);
            public abstract void onGetOrganizationLogoFailure(Exception error);

            /**
             * Fetches a bitmap directly with ImageRequest. Widths 0 and 0 tell Volley not to scale
             * it, and headers come from getCustomHeader with no body. No retry policy is set, so
             * Volley's default applies instead of the zero-retry policy used in CustomRequest.go.
             */
            public void go(Context ctx, String orgId) {

                // orgId is inserted as is, so "42" gives "/organizations/42" and null gives
                // "/organizations/null". The same string is used in the URL and as the signed
                // endpath.
                final String endpath = String.format("/organizations/%s", orgId);
                ImageRequest req = new ImageRequest(generateApiUrl(endpath),
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                onGetOrganizationLogoSuccess(response);
                            }
                        }, 0, 0, null,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Exception e = new Exception(CarnageUtilities.extractVolleyError(error));
                                // The VolleyError itself, which is an Exception, is what reaches
                                // the callback.
                                onGetOrganizationLogoFailure(error);
                            }
                        }) {

                    /**
                     * Passing some request headers
                     * */
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // No body and no extra headers, so Content-Length is "0" and the signature
                        // covers the endpath alone.
                        return CustomRequest.getCustomHeader(endpath, null, null);
                    }

                };

                addToQueue(ctx, req);
            }
        }

        public static abstract class OnGetOrganizationListCallback {
            public abstract void onGetOrganizationListSuccess(List<OrganizationModel> assets);
            public abstract void onGetOrganizationListFailure(Exception error);

            /**
             * String.format with no arguments returns the literal unchanged.
             */
            public void go(Context ctx) {

                final String endpath = String.format("/organizations/list");
                CustomRequest request = new CustomRequest() {

                    @Override
                    public void onSuccess(String response) {
                        // The list is created before parsing, so parse errors never reach the
                        // failure callback. Malformed JSON or a missing "organizations" key gives
                        // an empty list, and an error partway through gives the items parsed so
                        // far; success is called in every case.
                        List<OrganizationModel> organizations = new ArrayList<OrganizationModel>();
                        try {
                            JSONObject jo = new JSONObject(response);
                            if (jo.has("organizations")) {
                                JSONArray ja = jo.getJSONArray("organizations");
                                for (int i = 0; i < ja.length(); i++) {
                                    JSONObject joOrganization = ja.getJSONObject(i);
                                    organizations.add(new OrganizationModel(joOrganization));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        onGetOrganizationListSuccess(organizations);
                    }

                    @Override
                    public void onFailure(Exception error) {
                        onGetOrganizationListFailure(error);
                    }
                };

                // The cast selects the String overload, because a bare null would match both the
                // String and byte[] versions of go. That overload then sends an empty body.
                request.go(ctx, GET, endpath, null, (String)null);
            }
        }

        public static abstract class OnGetOrganizationCallback {
            public abstract void onGetOrganizationSuccess(OrganizationModel organization);
            public abstract void onGetOrganizationFailure(Exception error);

            public void go(Context ctx, String orgId) {

                // Uses the singular "/organization/" path, while the logo and list calls use
                // "/organizations/".
                final String endpath = String.format("/organization/%s", orgId);
                CustomRequest request = new CustomRequest() {

                    @Override
                    public void onSuccess(String response) {
                        // Stays null when the "organization" key is missing or the JSON is
                        // malformed, and success is still called with it, so implementations must
                        // accept a null model.
                        OrganizationModel organization = null;
                        try {
                            JSONObject jo = new JSONObject(response);
                            if (jo.has("organization")) {
                                JSONObject joOrg = jo.getJSONObject("organization");
                                organization = new OrganizationModel(joOrg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        onGetOrganizationSuccess(organization);
                    }

                    @Override
                    public void onFailure(Exception error) {
                        onGetOrganizationFailure(error);
                    }
                };

                request.go(ctx, GET, endpath, null, (String)null);
            }
        }
    }

    public static class Collection
    {
        public static abstract class OnGetCollectionCallback {

            public abstract void onGetCollectionSuccess(CollectionModel collection);
            public abstract void onGetCollectionFailure(Exception e);

            /**
             * collectionId is inserted unescaped into the endpath, which is also the signed
             * string.
             */
            public void go(Context ctx, String collectionId) {
                final String endpath = String.format("/collection/%s", collectionId);

                CustomRequest request = new CustomRequest() {

                    @Override
                    public void onSuccess(String response) {
                        try {
                            // getJSONObject throws when "collection" is missing. The catch takes
                            // any Exception, so errors from the CollectionModel constructor are
                            // reported as failures too.
                            JSONObject jo = new JSONObject(response).getJSONObject("collection");
                            CollectionModel collection = new CollectionModel(jo);
                            onGetCollectionSuccess(collection);
                        } catch (Exception e) {
                            // onGetCollectionSuccess runs inside the try, so an exception thrown
                            // by the implementation's own success handler also arrives here as a
                            // failure.
                            onGetCollectionFailure(e);
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        onGetCollectionFailure(error);
                    }
                };

                request.go(ctx, GET, endpath, null, (String)null);
            }
        }
    }

    public static class Notification
    {
        public static abstract class OnGetNotificationsLatestCallback {

            public abstract void onGetNotificationsLatestSuccess(ArrayList<NotificationModel> notifications);
            public abstract void onGetNotificationsLatestFailure(Exception error);

            public void go(Context ctx) {
                final String endpath = "/notifications/latest";
                CustomRequest request = new CustomRequest() {

                    @Override
                    public void onSuccess(String response) {
                        // Same tolerance as the organization list: malformed JSON or a missing
                        // "notifications" key gives an empty list, and success is still reported.
                        ArrayList<NotificationModel> list = new ArrayList<>();
                        try {
                            JSONObject jo = new JSONObject(response);
                            if (jo.has("notifications")) {
                                JSONArray ja = jo.getJSONArray("notifications");
                                for (int i = 0; i < ja.length(); i++) {
                                    JSONObject joNotification = ja.getJSONObject(i);
                                    list.add(new NotificationModel(joNotification));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        onGetNotificationsLatestSuccess(list);
                    }

                    @Override
                    public void onFailure(Exception error) {
                        onGetNotificationsLatestFailure(error);
                    }
                };

                request.go(ctx, GET, endpath, null, (String)null);
            }
        }
    }

    public static class Property {
        public static abstract class OnGetPropertyCallback {

            public abstract void onGetPropertySuccess(PropertyModel property);
            public abstract void onGetPropertyFailure(Exception e);

            public void go(Context ctx, String propertyId) {
                final String endpath = String.format("/property/%s", propertyId);

                CustomRequest request = new CustomRequest() {

                    @Override
                    public void onSuccess(String response) {
                        try {
                            // As in the collection call, a missing "property" key or any exception
                            // from PropertyModel or onGetPropertySuccess goes to
                            // onGetPropertyFailure.
                            JSONObject jo = new JSONObject(response).getJSONObject("property");
                            PropertyModel property = new PropertyModel(jo);
                            onGetPropertySuccess(property);
                        } catch (Exception e) {
                            onGetPropertyFailure(e);
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        onGetPropertyFailure(error);
                    }
                };

                request.go(ctx, GET, endpath, null, (String)null);
            }
        }
    }

    public static class Application
    {
        public static abstract class OnGetApplicationAssetsCallback {

            public abstract void onGetApplicationAssetsSuccess(ArrayList<AssetModel> assets);
            public abstract void onGetApplicationAssetsFailure(Exception error);

            public void go(Context ctx, String appId) {
                final String endpath = String.format("/application/%s/assets", appId);
                CustomRequest request = new CustomRequest() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jo = new JSONObject(response);
                            // getJSONArray throws when "assets" is missing, so unlike the
                            // organization list this call reports a failure rather than an empty
                            // list.
                            JSONArray ja = jo.getJSONArray("assets");
                            ArrayList<AssetModel> list = new ArrayList<AssetModel>();
                            for (int i = 0; i < ja.length(); i++) {
                                list.add(new AssetModel(ja.getJSONObject(i)));
                            }
                            // Called inside the try, but the catch only takes JSONException, so
                            // other exceptions from the success handler are not turned into
                            // failures.
                            onGetApplicationAssetsSuccess(list);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onGetApplicationAssetsFailure(e);
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        onGetApplicationAssetsFailure(error);
                    }
                };

                request.go(ctx, GET, endpath, null, (String)null);
            }
        }

        public static abstract class OnGetApplicationCallback {

            public abstract void onGetApplicationSuccess(ApplicationModel application);
            public abstract void onGetApplicationFailure(Exception error);

            public void go(Context ctx, String appId) {
                final String endpath = String.format("/application/%s", appId);
                CustomRequest request = new CustomRequest() {

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jo = new JSONObject(response);
                            // The whole response object goes to ApplicationModel, not an inner key
                            // as in the collection or property calls.
                            ApplicationModel app = new ApplicationModel(jo);
                            onGetApplicationSuccess(app);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onGetApplicationFailure(e);
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        onGetApplicationFailure(error);
                    }
                };

                request.go(ctx, GET, endpath, null, (String)null);
            }
        }
    }

    public static class User {
        public static abstract class OnGetUserAvatarCallback {

            public abstract void onGetAvatarSuccess(Bitmap avatar);
            public abstract void onGetAvatarFailure(Exception error);

            /**
             * Same pattern as the organization logo: an unscaled bitmap, headers signed over the
             * avatar endpath, and Volley's default retry policy.
             */
            public void go(Context ctx, String userId) {

                final String endpath = String.format("/user/%s/avatar", userId);
                ImageRequest req = new ImageRequest(generateApiUrl(endpath),
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                onGetAvatarSuccess(response);
                            }
                        }, 0, 0, null,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Exception e = new Exception(CarnageUtilities.extractVolleyError(error));
                                // As with the logo, the raw VolleyError is passed rather than an
                                // exception built from extractVolleyError.
                                onGetAvatarFailure(error);
                            }
                        }) {

                    /**
                     * Passing some request headers
                     * */
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return CustomRequest.getCustomHeader(endpath, null, null);
                    }

                };

                addToQueue(ctx, req);
            }
        }

        public static abstract class OnGetUserAccountCallback {
            public abstract void onGetAccountSuccess(UserModel user);
            public abstract void onGetAccountFailure(Exception error);

            public void go(Context ctx) {

                final String endpath = "/user/account";

                CustomRequest request = new CustomRequest() {

                    @Override
                    public void onSuccess(String response) {
                        // Declared outside the try so success can be called after it. A
                        // JSONException in onGetAccountSuccess is then not caught here.
                        UserModel user;
                        try {
                            JSONObject jo = new JSONObject(response);
                            user = new UserModel(jo);
                        } catch (JSONException e) {
                            onGetAccountFailure(e);
                            // Returning here keeps a failed parse from also reaching
                            // onGetAccountSuccess.
                            return;
                        }

                        onGetAccountSuccess(user);
                    }

                    @Override
                    public void onFailure(Exception error) {
                        onGetAccountFailure(error);
                    }
                };

                request.go(ctx, GET, endpath, null, (String)null);
            }
        }

        public static abstract class OnCreateUserAccountCallback {
            public abstract void onCreateUserAccountSuccess(String message);
            public abstract void onCreateUserAccountFailure(Exception error);

            /**
             * jsonFormData must not be null, since its toString() becomes the request body.
             */
            public void go(Context ctx, JSONObject jsonFormData) {

                final String endpath = "/signup";

                CustomRequest request = new CustomRequest() {

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jo = new JSONObject(response);
                            // A response without a "success" string is reported through
                            // onCreateUserAccountFailure.
                            String message = jo.getString("success");
                            onCreateUserAccountSuccess(message);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onCreateUserAccountFailure(new Exception(e));
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        onCreateUserAccountFailure(error);
                    }
                };

                // Sent as POST with the zero-retry policy from CustomRequest.go, so a timeout
                // reports failure instead of submitting the signup a second time.
                request.go(ctx, POST, endpath, null, jsonFormData.toString());
            }
        }

        public static abstract class OnEditUserAccountCallback {
            public abstract void onEditUserAccountSuccess(String userId);
            public abstract void onEditUserAccountFailure(Exception error);

            public void go(Context ctx, JSONObject jsonBody) {

                final String endpath = "/user/account";

                CustomRequest request = new CustomRequest() {
                    @Override
                    public void onSuccess(String response) {
                        // Passes the raw response body unparsed.
                        onEditUserAccountSuccess(response);
                    }
                    @Override
                    public void onFailure(Exception error) {
                        onEditUserAccountFailure(error);
                    }
                };

                // PUT to the same endpath that OnGetUserAccountCallback reads with GET; the HTTP
                // method alone decides which operation runs.
                request.go(ctx, PUT, endpath, null, jsonBody.toString());
            }
        }
    }

    public static class Content {

        public static abstract class OnGetContentCallback {

            public abstract void onGetContentSuccess(MediaModel media);
            public abstract void onGetContentFailure(Exception e);

            public void go(Context ctx, String id) {

                // id is inserted unescaped, and null becomes "/content/null".
                final String endpath = String.format("/content/%s", id);

                CustomRequest request = new CustomRequest() {
                    @Override
                    public void onSuccess(String response) {
                        try {

                            // Logs the full response body at debug level before parsing.
                            CustomLog.logDebug(response);

                            JSONObject joSource = new JSONObject(response);
                            // The whole response object goes to MediaModel; any JSONException
                            // reaches onGetContentFailure wrapped in a new Exception.
                            MediaModel media = new MediaModel(joSource);

                            onGetContentSuccess(media);

                        } catch (JSONException e) {
                            onGetContentFailure(new Exception(e));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        onGetContentFailure(error);
                    }
                };

                request.go(ctx, GET, endpath, null, (String)null);
            }
        }

        public static abstract class OnGetContentSponsoredCallback {

            public abstract void onGetContentSponsoredSuccess(ArrayList<MediaModel> sponsored);
            public abstract void onGetContentSponsoredFailure(Exception e);

            public void go(Context ctx) {

                final String endpath = "/content/sponsored";

                CustomRequest request = new CustomRequest() {
                    @Override
                    public void onSuccess(String response) {
                        try {

                            CustomLog.logDebug(response);

                            ArrayList<MediaModel> list = new ArrayList<>();
                            // getJSONArray throws when "sponsored" is missing, so an absent key is
                            // reported as a failure, not an empty list.
                            JSONArray jaSource = new JSONObject(response).getJSONArray("sponsored");
                            for (int i = 0; i < jaSource.length(); i++) {
                                MediaModel media = new MediaModel(jaSource.getJSONObject(i));
                                list.add(media);
                            }

                            onGetContentSponsoredSuccess(list);

                        } catch (JSONException e) {
                            onGetContentSponsoredFailure(new Exception(e));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        onGetContentSponsoredFailure(error);
                    }
                };

                request.go(ctx, GET, endpath, null, (String)null);
            }
        }

        public static abstract class OnGetContentLatestCallback {

            /**
             * Sentinel for "no offset". Only the value -1 leaves out the query parameter; 0 and
             * other negative numbers are sent as given.
             */
            public static int NO_OFFSET = -1;

            public abstract void onGetContentLatestSuccess(ArrayList<MediaModel> latest);
            public abstract void onGetContentLatestFailure(Exception e);

            /**
             * Holds the offset of the most recent go call. The endpath is built from it later in
             * the same call, before anything asynchronous happens.
             */
            int offset = NO_OFFSET;

            public void go(Context ctx) {
                // Delegates with NO_OFFSET, so the endpath has no query string.
                go(ctx, NO_OFFSET);
            }

            public void go(Context ctx, int _offset) {

                // Stored before the request object is built; only the endpath further down reads
                // it.
                offset = _offset;

                // create request
                CustomRequest request = new CustomRequest() {
                    @Override
                    public void onSuccess(String response) {
                        try {

                            CustomLog.logDebug(response);

                            // A missing "latest" key throws, which is reported through
                            // onGetContentLatestFailure rather than as an empty list.
                            JSONArray jsonContentLatest = new JSONObject(response).getJSONArray("latest");
                            ArrayList<MediaModel> listMedia = new ArrayList<>();
                            for (int i = 0; i < jsonContentLatest.length(); i++) {
                                JSONObject jo = jsonContentLatest.getJSONObject(i);
                                listMedia.add(new MediaModel(jo));
                            }

                            onGetContentLatestSuccess(listMedia);

                        } catch (JSONException e) {
                            onGetContentLatestFailure(new Exception(e));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        onGetContentLatestFailure(error);
                    }
                };

                // create endpath
                String endpath = "/content/latest";
                // Offset 20 gives "/content/latest?offset=20". The query string is part of the
                // endpath and is therefore included in the signed input.
                endpath += offset == NO_OFFSET ? "" : "?offset=" + offset;

                // go
                request.go(ctx, GET, endpath, null, (String)null);
            }
        }

        public static abstract class OnGetContentPopularCallback {

            public static int NO_OFFSET = -1;

            public abstract void onGetContentPopularSuccess(ArrayList<MediaModel> popular);
            public abstract void onGetContentPopularFailure(Exception e);

            int offset = NO_OFFSET;

            public void go(Context ctx) {
                go(ctx, NO_OFFSET);
            }

            public void go(Context ctx, int _offset) {

                // Works like the latest call, with a different endpath and the response key
                // "popular".
                offset = _offset;

                // create request
                CustomRequest request = new CustomRequest() {
                    @Override
                    public void onSuccess(String response) {
                        try {

                            CustomLog.logDebug(response);

                            // Missing "popular" key or an element that MediaModel cannot parse
                            // produces a failure; no partial list is delivered.
                            JSONArray jsonContentPopular = new JSONObject(response).getJSONArray("popular");
                            ArrayList<MediaModel> listMedia = new ArrayList<>();
                            for (int i = 0; i < jsonContentPopular.length(); i++) {
                                JSONObject jo = jsonContentPopular.getJSONObject(i);
                                listMedia.add(new MediaModel(jo));
                            }

                            onGetContentPopularSuccess(listMedia);

                        } catch (JSONException e) {
                            onGetContentPopularFailure(new Exception(e));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        onGetContentPopularFailure(error);
                    }
                };

                // create endpath
                String endpath = "/content/popular";
                // Offset 10 gives "/content/popular?offset=10"; NO_OFFSET gives
                // "/content/popular".
                endpath += offset == NO_OFFSET ? "" : "?offset=" + offset;

                // go
                request.go(ctx, GET, endpath, null, (String)null);
            }
        }

        public static abstract class OnGetContentFeaturedCallback {

            public static int NO_OFFSET = -1;

            public abstract void onGetContentFeaturedSuccess(ArrayList<MediaModel> featured);
            public abstract void onGetContentFeaturedFailure(Exception e);

            int offset = NO_OFFSET;

            public void go(Context ctx) {
                go(ctx, NO_OFFSET);
            }

            public void go(Context ctx, int _offset) {

                // Works like the latest call, with a different endpath and the response key
                // "featured".
                offset = _offset;

                // create request
                CustomRequest request = new CustomRequest() {
                    @Override
                    public void onSuccess(String response) {
                        try {

                            CustomLog.logDebug(response);

                            JSONArray jsonContentFeatured = new JSONObject(response).getJSONArray("featured");
                            ArrayList<MediaModel> listMedia = new ArrayList<>();
                            for (int i = 0; i < jsonContentFeatured.length(); i++) {
                                JSONObject jo = jsonContentFeatured.getJSONObject(i);
                                listMedia.add(new MediaModel(jo));
                            }

                            onGetContentFeaturedSuccess(listMedia);

                        } catch (JSONException e) {
                            onGetContentFeaturedFailure(new Exception(e));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        onGetContentFeaturedFailure(error);
                    }
                };

                // create endpath
                String endpath = "/content/featured";
                // The offset is appended to the endpath before signing, so the signature changes
                // with every page.
                endpath += offset == NO_OFFSET ? "" : "?offset=" + offset;

                // go
                request.go(ctx, GET, endpath, null, (String)null);
            }
        }

        public static abstract class OnGetContentThumbnailCallback {

            public abstract void onGetContentThumbnailSuccess(Bitmap bm);
            public abstract void onGetContentThumbnailFailure(Exception e);

            /**
             * mediaItem and its screenshot must be non-null, since getScreenShot().getFilepath()
             * is read at once.
             */
            public void go(Context ctx, MediaModel mediaItem) {

                final String imageEndpath = "/content/" + mediaItem.getScreenShot().getFilepath();
                String imageUrl = Carnage.getBaseUrl() + imageEndpath;

                ImageRequest req = new ImageRequest(imageUrl,
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                // The qualified this reaches the callback object from inside the
                                // anonymous listener.
                                OnGetContentThumbnailCallback.this.onGetContentThumbnailSuccess(response);
                            }
                        }, 0, 0, null,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Exception e = new Exception(CarnageUtilities.extractVolleyError(error));
                                // The raw VolleyError is what reaches the failure callback.
                                OnGetContentThumbnailCallback.this.onGetContentThumbnailFailure(error);
                            }
                        }) {

                    /**
                     * Passing some request headers
                     * */
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // The signature covers imageEndpath, which is the URL path without a
                        // version prefix, unlike the API calls that sign only the part after
                        // "/api/v1.1".
                        return CustomRequest.getCustomHeader(imageEndpath, null, null);
                    }

                };

                addToQueue(ctx, req);
            }
        }

        public static abstract class OnGetContentMetaCallback {

            public abstract void onGetContentMetaSuccess(JSONObject meta);
            public abstract void onGetContentMetaFailure(Exception e);

            public void go(Context ctx, MediaModel mediaItem) {

                // Uses the model's getId for the path rather than a string argument.
                final String endpath = String.format("/content/%s/meta", mediaItem.getId());

                CustomRequest request = new CustomRequest() {
                    @Override
                    public void onSuccess(String response) {

                        try {
                            JSONObject joResponse = new JSONObject(response);
                            // The parsed response is handed back as a JSONObject with no model
                            // built around it.
                            onGetContentMetaSuccess(joResponse);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onGetContentMetaFailure(new Exception(e));
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        onGetContentMetaFailure(error);
                    }
                };

                request.go(ctx, GET, endpath, null, (String)null);
            }
        }

        public static abstract class OnGetContentSearchResults {

            public abstract void onGetContentSearchResultsSuccess(ArrayList<MediaModel> media);
            public abstract void onGetContentSearchResultsFailure(Exception e);

            /**
             * The search parameters travel in a POST body instead of the query string, so they are
             * not part of the signed endpath.
             */
            public void go(Context ctx, String searchQuery, int offset, int limit) {

                final String endpath = "/content/search";

                JSONObject joBody = new JSONObject();
                try {
                    // Android's org.json removes a key when the value is null, so a null
                    // searchQuery leaves "query" out of the body.
                    joBody.put("query", searchQuery);
                    joBody.put("offset", offset);
                    joBody.put("limit", limit);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The body is serialized once here, and the same string is used for both the
                // payload and the Content-Length header.
                String strBody = joBody.toString();

                // create request
                CustomRequest request = new CustomRequest() {
                    @Override
                    public void onSuccess(String response) {

                        CustomLog.logDebug(response);

                        // Created before parsing, so malformed JSON or a missing "search" key
                        // gives an empty list, and an error partway gives a partial one; success
                        // is still reported.
                        ArrayList<MediaModel> listMedia = new ArrayList<>();
                        try {
                            JSONArray jsonContentLatest = new JSONObject(response).getJSONArray("search");
                            for (int i = 0; i < jsonContentLatest.length(); i++) {
                                JSONObject jo = jsonContentLatest.getJSONObject(i);
                                listMedia.add(new MediaModel(jo));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        onGetContentSearchResultsSuccess(listMedia);
                    }

                    @Override
                    public void onFailure(Exception error) {
                        onGetContentSearchResultsFailure(error);
                    }
                };

                // go
                request.go(ctx, POST, endpath, null, strBody);
            }
        }

        public static abstract class OnGetContentMetricsResults {

            public abstract void onGetContentMetricsResultsSuccess(MetricsModel metrics);
            public abstract void onGetContentMetricsResultsFailure(Exception e);

            public void go(Context ctx, String uuid) {

                // uuid is concatenated unescaped, and null becomes "/content/null/metrics".
                final String endpath = "/content/" + uuid + "/metrics";

                // create request
                CustomRequest request = new CustomRequest() {
                    @Override
                    public void onSuccess(String response) {
                        try {

                            JSONObject jo = new JSONObject(response);
                            // The whole response object goes to MetricsModel; a JSONException from
                            // it is reported as a wrapped failure.
                            onGetContentMetricsResultsSuccess(new MetricsModel(jo));

                        } catch (JSONException e) {
                            e.printStackTrace();
                            onGetContentMetricsResultsFailure(new Exception(e));
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        onGetContentMetricsResultsFailure(error);
                    }
                };

                // go
                request.go(ctx, GET, endpath, null, (String)null);
            }
        }

        public static abstract class OnGetContentLikeResults {

            public abstract void onGetContentLikeSuccess(String results);
            public abstract void onGetContentLikeFailure(Exception e);

            public void go(Context ctx, String uuid) {

                // Like and unlike share this path; POST here and DELETE in
                // OnGetContentUnlikeResults select the operation.
                final String endpath = "/content/" + uuid + "/like";

                // create request
                CustomRequest request = new CustomRequest() {
                    @Override
                    public void onSuccess(String response) {
                        // Passes the raw response body unparsed.
                        onGetContentLikeSuccess(response);
                    }

                    @Override
                    public void onFailure(Exception error) {
                        onGetContentLikeFailure(error);
                    }
                };

                // go
                request.go(ctx, POST, endpath, null, (String)null);
            }
        }

        public static abstract class OnGetContentUnlikeResults {

            public abstract void onGetContentUnlikeSuccess();
            public abstract void onGetContentUnlikeFailure(Exception e);

            public void go(Context ctx, String uuid) {

                // Same endpath as the like call, sent with DELETE and an empty body.
                final String endpath = "/content/" + uuid + "/like";

                // create request
                CustomRequest request = new CustomRequest() {
                    @Override
                    public void onSuccess(String response) {
                        // The response body is discarded; any reply that Volley treats as success
                        // counts as success.
                        onGetContentUnlikeSuccess();
                    }

                    @Override
                    public void onFailure(Exception error) {
                        onGetContentUnlikeFailure(error);
                    }
                };

                // go
                request.go(ctx, DELETE, endpath, null, (String)null);
            }
        }

        public static abstract class OnGetContentFollowResults {

            public abstract void onGetContentFollowSuccess();
            public abstract void onGetContentFollowFailure(Exception e);

            public void go(Context ctx, String uuid) {

                // Follow and unfollow share this path; POST here and DELETE in
                // OnGetContentUnfollowResults select the operation.
                final String endpath = "/content/" + uuid + "/follow";

                // create request
                CustomRequest request = new CustomRequest() {
                    @Override
                    public void onSuccess(String response) {
                        onGetContentFollowSuccess();
                    }

                    @Override
                    public void onFailure(Exception error) {
                        onGetContentFollowFailure(error);
                    }
                };

                // go
                request.go(ctx, POST, endpath, null, (String)null);
            }
        }

        public static abstract class OnGetContentUnfollowResults {

            public abstract void onGetContentUnfollowSuccess();
            public abstract void onGetContentUnfollowFailure(Exception e);

            public void go(Context ctx, String uuid) {

                // DELETE with an empty body and zero retries, so a timeout reports failure without
                // sending the request again.
                final String endpath = "/content/" + uuid + "/follow";

                // create request
                CustomRequest request = new CustomRequest() {
                    @Override
                    public void onSuccess(String response) {
                        // The response body is ignored; only the fact that the request succeeded
                        // is reported.
                        onGetContentUnfollowSuccess();
                    }

                    @Override
                    public void onFailure(Exception error) {
                        onGetContentUnfollowFailure(error);
                    }
                };

                // go
                request.go(ctx, DELETE, endpath, null, (String)null);
            }
        }
    }
}
