// Stand-in for com.google.android.gms.iid.InstanceID from Google Play services, which no registry
// serves. With no Google server to issue tokens, the instance id and each token are random values
// made on first request on this device and kept in the private preferences file
// "com.google.android.gms.iid", so the same app install always gets the same token.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * The app install's identity for push: an id and, per sender and scope, a token of the form
 * "id:secret" (55 characters, URL-safe Base64).
 */
public class InstanceID
{
	private static final String StoreName = "com.google.android.gms.iid";
	private static final String IdKey = "id";
	private static final int IdBytes = 8;
	private static final int SecretBytes = 32;
	private static final int Base64Flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	private static InstanceID instance;

	private final SharedPreferences store;
	private final SecureRandom random = new SecureRandom();

	private InstanceID(Context context)
	{
		store = context.getApplicationContext().getSharedPreferences(StoreName, Context.MODE_PRIVATE);
	}

	public static synchronized InstanceID getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new InstanceID(context);
		}
		return instance;
	}

	/**
	 * @param authorizedEntity the sender id allowed to push with the token
	 * @param scope what the token is for, e.g. "GCM"
	 * @throws IOException when no sender id is given or the token cannot be stored
	 */
	public synchronized String getToken(String authorizedEntity, String scope) throws IOException
	{
		if (authorizedEntity == null || authorizedEntity.length() == 0)
		{
			throw new IOException("INVALID_PARAMETERS");
		}

		String tokenKey = "token|" + authorizedEntity + "|" + scope;
		String token = store.getString(tokenKey, null);
		if (token == null)
		{
			token = getId() + ":" + RandomText(SecretBytes);
			if (!store.edit().putString(tokenKey, token).commit())
			{
				throw new IOException("SERVICE_NOT_AVAILABLE");
			}
		}
		return token;
	}

	private String getId()
	{
		String id = store.getString(IdKey, null);
		if (id == null)
		{
			id = RandomText(IdBytes);
			store.edit().putString(IdKey, id).commit();
		}
		return id;
	}

	private String RandomText(int byteCount)
	{
		byte[] bytes = new byte[byteCount];
		random.nextBytes(bytes);
		return Base64.encodeToString(bytes, Base64Flags);
	}
}
