// Stand-in for the Xiaomi push SDK's client: keeps the registration and topics in the app's
// preferences and answers each command to the app's push receiver with a broadcast (extra key_command);
// deliver() hands a pushed message to that receiver (extra key_message), as the push service would.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class MiPushClient {

	public static final String COMMAND_REGISTER = "register";
	public static final String COMMAND_SET_ALIAS = "set-alias";
	public static final String COMMAND_UNSET_ALIAS = "unset-alias";
	public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
	public static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscribe-topic";
	public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences("mipush_stub", Context.MODE_PRIVATE);
	}

	/**
	 * The regId is made here and kept in preferences, unlike the push SDK, whose regId comes from
	 * the push service; later calls reuse the stored one.
	 */
	public static void registerPush(Context ctx, String appId, String appKey) {
		String regId = getRegId(ctx);
		if (regId == null) {
			regId = UUID.randomUUID().toString();
			prefs(ctx).edit().putString("regId", regId).commit();
		}
		answer(ctx, COMMAND_REGISTER, regId);
	}

	public static void subscribe(Context ctx, String topic, String category) {
		change(ctx, "topics", topic, true);
		answer(ctx, COMMAND_SUBSCRIBE_TOPIC, topic);
	}

	public static void unsubscribe(Context ctx, String topic, String category) {
		change(ctx, "topics", topic, false);
		answer(ctx, COMMAND_UNSUBSCRIBE_TOPIC, topic);
	}

	public static void setAlias(Context ctx, String alias, String category) {
		answer(ctx, COMMAND_SET_ALIAS, alias);
	}

	public static void unsetAlias(Context ctx, String alias, String category) {
		answer(ctx, COMMAND_UNSET_ALIAS, alias);
	}

	public static String getRegId(Context ctx) {
		return prefs(ctx).getString("regId", null);
	}

	public static List<String> getAllTopic(Context ctx) {
		return new ArrayList<String>(prefs(ctx).getStringSet("topics", new HashSet<String>()));
	}

	private static void change(Context ctx, String key, String value, boolean add) {
		Set<String> set = new HashSet<String>(prefs(ctx).getStringSet(key, new HashSet<String>()));
		if (add) {
			set.add(value);
		} else {
			set.remove(value);
		}
		prefs(ctx).edit().putStringSet(key, set).commit();
	}

	/** The push service's part (for a run or test): delivers a pushed message to the app's receiver. */
	public static void deliver(Context ctx, MiPushMessage message) {
		send(ctx, PushMessageReceiver.KEY_MESSAGE, message);
	}

	/**
	 * Every command answers ErrorCode.SUCCESS at once, whereas the push SDK reports the service's
	 * result, which may be an error.
	 */
	private static void answer(Context ctx, String command, String argument) {
		Logger.log("MiPushClient " + command + " " + argument);
		send(ctx, PushMessageReceiver.KEY_COMMAND, new MiPushCommandMessage(command,
				new ArrayList<String>(Arrays.asList(argument)), ErrorCode.SUCCESS, null));
	}

	private static void send(Context ctx, String key, Serializable message) {
		Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
		intent.setPackage(ctx.getPackageName());
		intent.putExtra(key, message);
		List<ResolveInfo> receivers = ctx.getPackageManager().queryBroadcastReceivers(intent, 0);
		for (ResolveInfo info : receivers) {
			Intent explicit = new Intent(intent);
			explicit.setClassName(info.activityInfo.packageName, info.activityInfo.name);
			ctx.sendBroadcast(explicit);
		}
	}
}
