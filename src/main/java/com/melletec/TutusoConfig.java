/*
 * Static helpers for app-wide settings, all working over one stored context. init must be called
 * first, and TutusoApplication.onCreate does so. The gender, host, preference and secret-key
 * helpers then read through that context; gender is cached in TutusoApplication and persisted in
 * default shared preferences. The server host comes from a JSON value in MobclickAgent online
 * config, chosen by gender, with fixed hosts as fallback. The rest reads package metadata and
 * version info, supplies cache durations and URL suffixes, and holds flags and an icon table
 * shared by other screens.
 */
package com.melletec;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.melletec.object.HostUrl;

import java.util.HashMap;
import java.util.Map;

public class TutusoConfig {



    /**
     * Set by init. getGender, setGender and getSecretKey call methods on it directly, so they
     * throw NullPointerException if called before init.
     */
    private static Context sCtx = null;

    /**
     * Gender codes; getGender and setGender turn any other value into Female.
     */
    public static final int Female = 1001;
    public static final int Male = 1002;

    public static Map<Integer, Integer> CollectionMap = new HashMap<Integer, Integer>();

    public static boolean isWifi = true;

    public static boolean isChangeGender = false;// 是否重新设置了 新的性别
    public static boolean isChangeFace = false;
    public static boolean isChangeGenderForSwitch = false;
    public static boolean MainActivityOnReStart = false;


    public static void init(Context ctx){
        sCtx = ctx;
    }

    /**
     * One day is 86,400,000 ms; the list duration below is one hour, 3,600,000 ms.
     */
    public static long getProductDetailCacheDuration(){
        return DateUtils.DAY_IN_MILLIS;
    }
    public static long getProductListCacheDuration(){
        return DateUtils.HOUR_IN_MILLIS ;
    }

    /**
     * Uses the application's cached value and reads preferences only while that value is negative.
     * Example: a stored 1002 returns Male and is cached. A stored 7, or no stored value, returns
     * Female, which is cached but not written back.
     */
    public static int getGender(){
        TutusoApplication app = (TutusoApplication) sCtx.getApplicationContext();
        int gender = app.GetGender();
        if(gender <0){
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(sCtx);
            gender = prefs.getInt("gender", Female);
            if( gender != Female && gender != Male ){
                gender = Female;
            }
            app.SetGender(gender);
        }
        return gender;
    }

    /**
     * Parses the host_url online parameter into a HostUrl and returns its female or male URL,
     * according to the current gender.
     */
    public static String getHttpHostName(){
        Gson gson = new Gson();
        HostUrl result = null;

        try
        {
            result = gson.fromJson(MobclickAgent.getConfigParams(sCtx, "host_url"), HostUrl.class);
        }
        catch (JsonSyntaxException e)
        {
            e.printStackTrace();
        }

        // Null when parsing threw, and also when the parameter is absent, because Gson returns
        // null for null input; in both cases the fixed hosts below are used.
        if (result!=null)
        {
            if (getGender()==Female)
            {
                return  result.getFemaleUrl();
            }
            else
            {
                return  result.getMaleUrl();
            }
        }
        else
        {
            if (getGender()==Female)
            {
                return "http://shop.example";
            }
            else
            {
                return "http://men.shop.example";
            }

        }
    }

    /**
     * Normalizes the code and updates the cache. It then subscribes to the two topics for the new
     * gender and unsubscribes from the other two, and finally persists the value.
     */
    public static void setGender(int nGender){
        TutusoApplication app = (TutusoApplication) sCtx.getApplicationContext();
        if(nGender != Female && nGender != Male ){
            nGender = Female;
        }
        app.SetGender(nGender);
        if (nGender==Female)
        {
            //小米推送
            MiPushClient.subscribe(app, "females", null);
            MiPushClient.unsubscribe(app, "males", null);
            MiPushClient.subscribe(app, "femalesthreezerozero", null);
            MiPushClient.unsubscribe(app, "malesthreezerozero", null);
        }
        else
        {
            //小米推送
            MiPushClient.subscribe(app, "males", null);
            MiPushClient.unsubscribe(app, "females", null);
            MiPushClient.subscribe(app, "malesthreezerozero", null);
            MiPushClient.unsubscribe(app, "femalesthreezerozero", null);
        }

        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(sCtx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("gender", nGender);
        // commit writes synchronously, so the value is stored before the method returns.
        editor.commit();
    }

    public static String getSimilarQualitySuffixUrl(){
        return "&quality=0.1%201%200%200";
    }


    public static String getTxtSearchQualitySuffixUrl(){
        return "&quality=0.01";
    }


    public static String getSecretKey(){
        return ((TutusoApplication)sCtx.getApplicationContext()).getString(R.string.secret_key);

    }
    public static void savePreference(String Key, String Value)
    {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(sCtx);
        prefs.edit().putString(Key, Value).commit();
    }

    public static String getPreference(String Key)
    {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(sCtx);
        // Returns an empty string when the key was never saved.
        return prefs.getString(Key, "");
    }
    public static void saveIntPreference(String Key, int Value)
    {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(sCtx);
        prefs.edit().putInt(Key, Value).commit();
    }

    public static int getIntPreference(String Key)
    {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(sCtx);
        // Defaults to 1, not 0, when the key is missing.
        return prefs.getInt(Key, 1);
    }

    /**
     * 获取当前应用的版本信息（版本代码）
     *
     * @param context
     * @return 返回版本号，出错默认22
     */
    public static int getVersionCode(Context context) {
        // Returned only if looking up this package throws NameNotFoundException.
        int versionCode = 22;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * 获取当前应用的版本信息（版本名）
     *
     * @param context
     * @return 返回版本名称，出错默认3.3.0(2015-3-30)
     */
    public static String getVersionName(Context context) {
        // Returned only if the package lookup throws NameNotFoundException.
        String versionName = "3.3.0(2015-3-30)";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Reads the UMENG_CHANNEL manifest metadata, falling back to "web" when getMetaData returns
     * null.
     */
    public static String getChannelCode(Context context){
        String channel = TutusoConfig.getMetaData(context, "UMENG_CHANNEL");
        if (channel==null)
        {
            channel = "web";
        }

        return channel;
    }

    /**
     * True when the channel code equals the literal on the next line or Build.DEVICE equals one of
     * the listed codes. equals is case-sensitive, which is why both mx4Pro and mx4pro appear.
     */
    public static boolean isMeizuDevice(Context context)
    {
        String channel = TutusoConfig.getChannelCode(context);
        return  channel.equals("meizu")||
            Build.DEVICE.equals("m8")||//meizu m8
            Build.DEVICE.equals("m9") ||//meizu m9
            Build.DEVICE.equals("mx")||//meizu mx
            Build.DEVICE.equals("mx2") ||//meizu mx2
            Build.DEVICE.equals("mx3") ||//meizu mx3
            Build.DEVICE.equals("mx4") ||//meizu mx4
            Build.DEVICE.equals("mx4Pro") ||//meizu mx4 pro
            Build.DEVICE.equals("mx4pro")||//meizu mx4 pro
            Build.DEVICE.equals("mx5") ||//meizu mx5
            Build.DEVICE.equals("mx6");//meizu mx6
    }

    /**
     * Catches every exception, including the NullPointerException raised when the manifest has no
     * metadata bundle, and returns null in that case. It also returns null when the key is absent;
     * non-string values are turned into text with toString.
     */
    private static String getMetaData(Context context, String key) {
        String value = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object a = ai.metaData.get(key);
            if (a != null) {
                value = a.toString();
            }
        }catch (Exception e){

        }
        return value;
    }


    /**
     * Twenty icons in four groups of five: red, blue, cap and crown, each numbered 1 to 5. Index 0
     * is red 1 and index 19 is crown 5.
     */
    public final static int[] SHOP_RANK_ICONS = {
            R.drawable.ic_tb_rank_red_1,
            R.drawable.ic_tb_rank_red_2,
            R.drawable.ic_tb_rank_red_3,
            R.drawable.ic_tb_rank_red_4,
            R.drawable.ic_tb_rank_red_5,

            R.drawable.ic_tb_rank_blue_1,
            R.drawable.ic_tb_rank_blue_2,
            R.drawable.ic_tb_rank_blue_3,
            R.drawable.ic_tb_rank_blue_4,
            R.drawable.ic_tb_rank_blue_5,

            R.drawable.ic_tb_rank_cap_1,
            R.drawable.ic_tb_rank_cap_2,
            R.drawable.ic_tb_rank_cap_3,
            R.drawable.ic_tb_rank_cap_4,
            R.drawable.ic_tb_rank_cap_5,

            R.drawable.ic_tb_rank_crown_1,
            R.drawable.ic_tb_rank_crown_2,
            R.drawable.ic_tb_rank_crown_3,
            R.drawable.ic_tb_rank_crown_4,
            R.drawable.ic_tb_rank_crown_5,
    };
    public static boolean isInitBaiChuan = false;
}
