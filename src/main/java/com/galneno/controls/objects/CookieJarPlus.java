/*
 * Implements OkHttp's CookieJar with an in-memory map shared by every request that uses this jar.
 * Each cookie is keyed by the MD5 of "name|domain|path", so a newer cookie with the same three
 * parts replaces the older one. Cookies arrive through saveFromResponse or the SaveCookie methods.
 * loadForRequest returns those that are unexpired and match the URL. Expired cookies are skipped
 * but stay in the map until they are overwritten. ConcurrentHashMap lets calls on different
 * threads share the store. In debug mode both directions are logged.
 */
package com.galneno.controls.objects;

import android.util.Log;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

@SuppressWarnings("WeakerAccess")
public class CookieJarPlus implements CookieJar
{
	public static final String TAG = "COOKIE_JAR";

	/**
	 * For example, a cookie named sid with domain example.com and path / is stored under
	 * MD5("sid|example.com|/").
	 */
	private final ConcurrentHashMap<String, Cookie> cookie_store = new ConcurrentHashMap<>();

	// MARK: PUBLIC METHODS

	public ConcurrentHashMap<String, Cookie> GetCookieStore()
	{
		// Returns the live map, not a copy, so changes made through it affect later requests.
		return cookie_store;
	}

	public boolean SaveCookie(String name, String value, long expires_at, String domain, String path, boolean is_secure, boolean is_http_only)
	{
		try
		{
			// Invalid parts make OkHttp's builder throw. The error is then reported and false
			// returned.
			Cookie.Builder builder = new Cookie.Builder()
					.name(name)
					.value(value)
					.expiresAt(expires_at)
					.domain(domain)
					.path(path);

			if (is_secure)
				builder.secure();

			if (is_http_only)
				builder.httpOnly();

			return this.SaveCookie(builder.build());
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}

		return false;
	}

	public boolean SaveCookie(Cookie cookie)
	{
		try
		{
			final String FINGER_PRINT = Strings.MD5(Strings.NullToEmpty(cookie.name() + "|" + cookie.domain() + "|" + cookie.path()));
			this.cookie_store.put(FINGER_PRINT, cookie);
			return true;
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}

		return false;
	}

	@Override
	public void saveFromResponse(HttpUrl url, List<Cookie> cookies)
	{
		try
		{
			StringBuilder cookies_log = new StringBuilder();
			cookies_log.append(" \n").append("Response cookies original:\n");

			if (cookies != null && Application.isDebugMode())
				for (Cookie c : cookies)
					cookies_log.append("  --> ").append(c.toString()).append("\n");

			// Each response cookie overwrites any stored cookie with the same name, domain and
			// path, whatever its expiry.
			if (cookies != null)
				for (Cookie cookie : cookies)
				{
					final String FINGER_PRINT = Strings.MD5(Strings.NullToEmpty(cookie.name() + "|" + cookie.domain() + "|" + cookie.path()));
					this.cookie_store.put(FINGER_PRINT, cookie);
				}

			cookies_log.append(" \n");

			if (Application.isDebugMode())
				Log.e(TAG, cookies_log.toString());
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}

	@Override
	public List<Cookie> loadForRequest(HttpUrl url)
	{
		try
		{
			StringBuilder cookies_log = new StringBuilder();
			cookies_log.append(" \n").append("Request cookies:\n");
			List<Cookie> valid_cookies = new ArrayList<>();

			// Expiry is checked against the current wall-clock time in milliseconds, the unit
			// OkHttp uses for expiresAt.
			final long NOW = System.currentTimeMillis();

			for (String key : this.cookie_store.keySet())
			{
				Cookie cookie = this.cookie_store.get(key);
				// matches(url) applies OkHttp's domain, path and secure rules, so only cookies
				// meant for this URL are sent.
				if (cookie == null || cookie.expiresAt() < NOW || !cookie.matches(url))
					continue;

				valid_cookies.add(cookie);
				cookies_log.append("  --> ").append(cookie.toString()).append("\n");
			}

			cookies_log.append(" \n");

			if (Application.isDebugMode())
				Log.e(TAG, cookies_log.toString());

			return valid_cookies;
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}

		// On failure the request goes out with no cookies rather than failing.
		return new ArrayList<>();
	}
}
