/*
 * Handles sign-in with a social platform through the Umeng social SDK, then a site login that
 * returns a session cookie, plus favourite calls that need that cookie. The cookie and the user
 * are static, so every instance shares them, and isLogined only tests the cookie. login runs
 * loginFromSns, which fetches the platform profile and builds user, and then loginFromSite, which
 * exchanges user for a cookie through a cached RoboSpice LoginRequest. The favourite methods log
 * in first when no cookie is held and then call themselves again. The platform comes from the
 * "platform" preference, which logout clears; results reach callers through ICallback.
 */
package com.melletec.service;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.readystatesoftware.notificationlog.Log;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.melletec.R;
import com.melletec.TutusoConfig;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.lib.TutusoRequestListener;
import com.melletec.object.Product;
import com.melletec.object.User;
import com.melletec.util.ContactConfig;
import com.melletec.util.DevicesUtil;
import com.melletec.util.JsonUtil;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UserService {

    protected SpiceManager mSpiceManager;

    private UMSocialService mController;
    protected TutusoBaseFragmentActivity activity;
    /**
     * Null means not logged in; set by loginFromSite, cleared by logout, and sent as the Cookie
     * header on favourite requests.
     */
    public static String sidCookie;
    /**
     * Built by loginFromSns; loginFromSite and the share-state calls read user.name, so
     * loginFromSns must have succeeded first.
     */
    public static User user;

    public UserService(TutusoBaseFragmentActivity activity) {
        this.mSpiceManager = activity.getSpiceManager();
        this.activity = activity;

        this.mController = UMServiceFactory
                .getUMSocialService("com.umeng.share");
        // App id and secret passed to the handler that adds the WEIXIN platform to the social SDK.
        String appId = "YOUR_WEIXIN_APP_ID";
        String appSecret = "YOUR_WEIXIN_APP_SECRET";
        // 添加微信平台
        UMWXHandler wxHandler = new UMWXHandler(activity, appId, appSecret);
        wxHandler.addToSocialSDK();

    }

    public boolean isLogined() {
        return sidCookie != null;
    }

    public boolean isAuthed() {
        String platform = TutusoConfig.getPreference("platform");
        // Any non-empty platform preference counts as authorised; the platform itself is not
        // contacted.
        return StringUtils.isNotEmpty(platform);
    }

    /**
     * With a cookie the cached user is returned at once; otherwise the profile is fetched and then
     * the site login runs. Every error reaches the callback, but only codes other than 42001 are
     * also reported to analytics.
     */
    public void login(final ICallback<User> callback) {
        if (isLogined()) {
            callback.onSuccess(user);
            Log.e("login", "you cookeie");
        } else {
            loginFromSns(new ICallback<User>() {

                @Override
                public void onSuccess(User data) {
                    loginFromSite(callback);
                    Log.e("login", "mei cookeie");
                }

                @Override
                public void onError(int errCode, Exception ex) {
                    if (errCode != 42001) {
                        MobclickAgent
                                .reportError(
                                        activity,
                                        "登陆:"
                                                + activity
                                                        .getString(R.string.error_login_binding_data)
                                                + errCode);
                    }
                    callback.onError(errCode, ex);
                    Log.e("login", "mei cookeie error");
                }

            });
        }
    }

    /**
     * Maps the platform preference to a SHARE_MEDIA value; any other or empty value fails at once
     * with -2. A non-200 status or a null info map is passed on as the error code.
     */
    public void loginFromSns(final ICallback<User> callback) {
        final String platform = TutusoConfig
                .getPreference("platform");
        if ("qq".equals(platform)) {
            this.mController.getPlatformInfo(this.activity,
                    SHARE_MEDIA.QZONE, new SocializeListeners.UMDataListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onComplete(int status,
                                Map<String, Object> info) {
                            if (status == 200 && info != null) {
                                user = new User();
                                user.platformId = info.get("uid").toString();
                                // The profile comes from QZONE but the name is taken from the QQ
                                // constant.
                                user.platformName = SHARE_MEDIA.QQ.toString();
                                user.nick = info.get("screen_name").toString();
                                user.avatar = info.get("profile_image_url")
                                        .toString();
                                // Builds the site account name, e.g. uid "123" gives the QQ
                                // constant's text followed by "_123".
                                user.name = user.platformName + '_'
                                        + user.platformId;
                                callback.onSuccess(user);
                            } else {
                                callback.onError(status, null);
                            }
                        }
                    });
        } else if ("weibo".equals(platform)) {
            this.mController.getPlatformInfo(this.activity,
                    SHARE_MEDIA.SINA, new SocializeListeners.UMDataListener() {

                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onComplete(int status,
                                Map<String, Object> info) {
                            if (status == 200 && info != null) {
                                user = new User();
                                user.platformId = info.get("uid").toString();
                                user.platformName = SHARE_MEDIA.SINA.toString();
                                user.nick = info.get("screen_name").toString();
                                user.avatar = info.get("profile_image_url")
                                        .toString();
                                user.name = user.platformName + '_'
                                        + user.platformId;
                                callback.onSuccess(user);
                            } else {
                                callback.onError(status, null);
                            }
                        }
                    });
        } else if ("weixin".equals(platform)) {
            this.mController.getPlatformInfo(this.activity,
                    SHARE_MEDIA.WEIXIN, new SocializeListeners.UMDataListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onComplete(int status,
                                Map<String, Object> info) {
                            if (status == 200 && info != null) {
                                user = new User();
                                // openid is optional; without it platformId stays null and the
                                // name ends in "_null".
                                if (info.get("openid") != null) {
                                    user.platformId = info.get("openid")
                                            .toString();
                                }
                                // The WEIXIN account uses the fixed name "wxsession" rather than
                                // the enum text.
                                user.platformName = "wxsession";
                                user.nick = info.get("nickname").toString();
                                user.avatar = info.get("headimgurl").toString();
                                user.name = user.platformName + '_'
                                        + user.platformId;
                                callback.onSuccess(user);
                            } else {
                                callback.onError(status, null);
                            }
                        }
                    });
        } else {
            callback.onError(-2, null);
        }
    }

    /**
     * Caches the login result under "login:" plus user.name for the product-detail cache duration,
     * so within that window the cookie may come from cache. A null cookie gives -1 and analytics
     * code "-1"; a request failure also gives -1 to the callback but reports "-2".
     */
    private void loginFromSite(final ICallback<User> callback) {
        if (sidCookie != null) {
            callback.onSuccess(user);
        } else {
            RequestListener<String> requestListener = new RequestListener<String>() {

                @Override
                public void onRequestSuccess(String cookie) {
                    sidCookie = cookie;
                    if (sidCookie != null) {
                        callback.onSuccess(user);
                        // Once a cookie is held, the server's share flag and the local one are
                        // brought into line.
                        judgeIsRecordShareToHttp();
                    } else {

                        callback.onError(-1, null);
                        MobclickAgent.reportError(
                                activity,
                                "登陆:"
                                        + activity
                                                .getString(R.string.error_backend_unkonw)
                                        + "-1");
                    }

                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    MobclickAgent.reportError(activity, "登陆:"
                            + activity.getString(R.string.error_backend_unkonw)
                            + "-2");
                    callback.onError(-1, spiceException);
                }
            };
            LoginRequest loginRequest = new LoginRequest(user, this.activity);
            mSpiceManager.getFromCacheAndLoadFromNetworkIfExpired(loginRequest,
                    "login:" + user.name,
                    TutusoConfig.getProductDetailCacheDuration(),
                    requestListener);
        }
    }

    /**
     * Maps the platform like loginFromSns, leaving null for an unknown value. Whatever status
     * deleteOauth reports, the preference is cleared, the cookie dropped and the callback given
     * true; user itself is kept.
     */
    public void logout(final ICallback<Boolean> callback) {
        String platform = TutusoConfig
                .getPreference("platform");
        SHARE_MEDIA setPlatform = null;
        if ("qq".equals(platform)) {
            setPlatform = SHARE_MEDIA.QZONE;
        } else if ("weibo".equals(platform)) {
            setPlatform = SHARE_MEDIA.SINA;
        } else if ("weixin".equals(platform)) {
            setPlatform = SHARE_MEDIA.WEIXIN;
        }
        this.mController.deleteOauth(this.activity, setPlatform,
                new SocializeListeners.SocializeClientListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onComplete(int status, SocializeEntity entity) {
                        TutusoConfig
                                .savePreference(
                                        "platform",
                                        "");
                        sidCookie = null;

                        callback.onSuccess(true);
                    }
                });
    }

    public void addFav(Product product, final ICallback<Boolean> callback) {
        updateFav(true, product, callback);
    }

    public void delFav(Product product, final ICallback<Boolean> callback) {
        updateFav(false, product, callback);
    }

    /**
     * Without a cookie it logs in and then calls itself again, forwarding login errors. Sends
     * itemId, sid (the device IMEI) and imageId, and posts to the add or remove URL chosen by add.
     */
    private void updateFav(boolean add, final Product product, final ICallback<Boolean> callback) {
        if (sidCookie == null) {
            this.login(new ICallback<User>() {

                @Override
                public void onSuccess(User data) {
                    updateFav(add, product, callback);
                }

                @Override
                public void onError(int errCode, Exception ex) {
                    callback.onError(errCode, ex);
                }

            });
        } else {
            String url;
            if (add) {
                url = ContactConfig.addFavUrl(activity);
            } else {
                url = ContactConfig.removeFavUrl(activity);
            }
            SpicePostRequest spiceRequest = new SpicePostRequest(url);
            spiceRequest.setCookie(sidCookie);
            spiceRequest.addParma("itemId", product.getId() + "");
            spiceRequest.addParma("sid", DevicesUtil.getDevicesIMEI(activity));
            spiceRequest.addParma("imageId", product.getMainImageId() + "");
            RequestListener<String> requestListener = new TutusoRequestListener(
                    this.activity) {
                @Override
                public void onRequestSuccess(String strResult) {
                    // A null body produces no callback at all.
                    if (strResult != null) {
                        JsonObject jo = (JsonObject) new JsonParser()
                                .parse(strResult);
                        JsonElement err = jo.get("err");
                        // An err value of 1 gives onSuccess(null); otherwise the server's isFav
                        // boolean is passed on.
                        if (err != null && err.getAsInt() == 1) {
                            callback.onSuccess(null);
                        } else {
                            callback.onSuccess(jo.get("isFav").getAsBoolean());
                        }
                    }
                }
            };
            mSpiceManager.execute(spiceRequest, requestListener);

        }
    }

    /**
     * Without a cookie it logs in first and retries, like updateFav.
     */
    public void listFav(final ICallback<List<Product>> callback) {
        if (sidCookie == null) {
            this.login(new ICallback<User>() {

                @Override
                public void onSuccess(User data) {
                    listFav(callback);
                }

                @Override
                public void onError(int errCode, Exception ex) {
                    callback.onError(errCode, ex);
                }

            });
        } else {
            String url = ContactConfig.getFavListUrl(activity);
            SpiceGetRequest spiceRequest = new SpiceGetRequest(url);
            spiceRequest.setCookie(sidCookie);
            RequestListener<String> requestListener = new TutusoRequestListener(
                    this.activity) {
                @Override
                public void onRequestSuccess(String strResult) {
                    JsonUtil jsonUtil = new JsonUtil(strResult);
                    List<Product> products = jsonUtil.readJsonContent();
                    if (products != null) {
                        // Records each listed product's id in CollectionMap, as both key and
                        // value, adding only ids not present yet.
                        for (Product product : products) {
                            if (!TutusoConfig.CollectionMap.containsKey(product
                                    .getId())) {
                                TutusoConfig.CollectionMap.put(product.getId(),
                                        product.getId());
                            }
                        }
                        // Called only when the parser returns a list; a null parse result produces
                        // no callback.
                        callback.onSuccess(products);
                    }
                }
            };
            mSpiceManager.execute(spiceRequest, requestListener);
        }

    }

    /**
     * Same login-then-retry pattern; a null body returns with no callback, and err 1 gives
     * onSuccess(null).
     */
    public void isFav(final Product product, final ICallback<Boolean> callback) {
        if (sidCookie == null) {
            this.login(new ICallback<User>() {

                @Override
                public void onSuccess(User data) {
                    isFav(product, callback);
                }

                @Override
                public void onError(int errCode, Exception ex) {
                    callback.onError(errCode, ex);
                }

            });
        } else {

            String url = ContactConfig.isFavByIdUrl(product.getId(), activity);
            SpiceGetRequest spiceRequest = new SpiceGetRequest(url);
            spiceRequest.setCookie(sidCookie);
            RequestListener<String> requestListener = new TutusoRequestListener(
                    this.activity) {
                @Override
                public void onRequestSuccess(String strResult) {
                    if (strResult == null) {
                        return;
                    }
                    JsonObject jo = (JsonObject) new JsonParser()
                            .parse(strResult);
                    JsonElement err = jo.get("err");
                    if (err != null && err.getAsInt() == 1) {
                        callback.onSuccess(null);
                    } else {
                        callback.onSuccess(jo.get("isFav").getAsBoolean());
                    }
                }
            };
            mSpiceManager.execute(spiceRequest, requestListener);
        }
    }

    /**
     * Asks the server whether this user has shared. "1" makes sure the local "isShared" preference
     * says "share"; any other answer, when the local preference already says "share", pushes that
     * state to the server.
     */
    protected void judgeIsRecordShareToHttp() {
        String url = ContactConfig.getShareStateUrl(user.name,
                this.activity);
        SpiceGetRequest spiceRequest = new SpiceGetRequest(url);
        RequestListener<String> requestListener = new TutusoRequestListener(
                this.activity) {
            @Override
            public void onRequestSuccess(String strResult) {
                String succ = getShareState(strResult);
                if ("1".equals(succ)) {
                    String isShared = TutusoConfig
                            .getPreference("isShared");
                    if (!"share".equals(isShared)) {
                        TutusoConfig.savePreference("isShared",
                                "share");
                    }
                } else {
                    String isShared = TutusoConfig
                            .getPreference("isShared");
                    if ("share".equals(isShared)) {
                        setShareStateToHttp();
                    }
                }
            }
        };
        mSpiceManager.execute(spiceRequest, requestListener);
    }

    protected void setShareStateToHttp() {
        String url = ContactConfig.getSetShareStateUrl(user.name,
                this.activity);
        SpiceGetRequest spiceRequest = new SpiceGetRequest(url);
        RequestListener<String> requestListener = new TutusoRequestListener(
                this.activity) {
            @Override
            public void onRequestSuccess(String strResult) {
                String succ = getShareState(strResult);
                // The reply is parsed, but a "1" result leads to no further action.
                if ("1".equals(succ)) {

                }
            }
        };
        mSpiceManager.execute(spiceRequest, requestListener);
    }

    /**
     * Walks the top-level JSON object and returns the "succ" member as text; other members are
     * skipped with nextString, which reads string or number values. Any exception, including a
     * null input, leaves the result null, as does a missing "succ".
     */
    public String getShareState(String Jid) {
        String succ = null;
        try {
            String jsonString = Jid;
            JsonReader reader = new JsonReader(new StringReader(jsonString));

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("succ")) {
                    succ = reader.nextString();
                } else {
                    reader.nextString();
                }
            }
            reader.endObject();
            reader.close();
        } catch (Exception e) {
        }
        return succ;
    }
}
