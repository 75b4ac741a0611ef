// Small working replacement for Google's instance-ID service, which is neither served nor reachable
// here. It keeps an instance id for the app in its SharedPreferences and issues tokens made from that
// id, the sender id and the scope.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private static final String PREFS_NAME = "com.google.android.gms.iid";
	private static final String ID_KEY = "instance_id";

	private final SharedPreferences mPrefs;

	private InstanceID(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	// The same token for the same sender and scope until the instance id is deleted
	public synchronized String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
		if (authorizedEntity == null || authorizedEntity.isEmpty()) {
			throw new IOException("INVALID_SENDER");
		}
		String id = mPrefs.getString(ID_KEY, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			mPrefs.edit().putString(ID_KEY, id).commit();
		}
		return id + ":" + UUID.nameUUIDFromBytes((id + authorizedEntity + scope).getBytes("UTF-8"));
	}

	public synchronized void deleteInstanceID() throws IOException {
		mPrefs.edit().remove(ID_KEY).commit();
	}
}
