/*
 * OkHttp interceptor that passes each request on unchanged and logs every Set-Cookie header of the
 * response, one per line, at error level under the tag "REMOTE"; the response itself is returned
 * untouched.
 */
package com.galneno.controls.objects;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ResponseCookiesInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response originalResponse = chain.proceed(request);

        if (!originalResponse.headers("Set-Cookie").isEmpty()) {
            StringBuilder cookies = new StringBuilder();
            cookies.append(" \n");
            cookies.append("Response cookies:\n");
            for (String cookie : originalResponse.headers("Set-Cookie")) {
                cookies.append("  --> ").append(cookie).append("\n");
            }
            cookies.append(" \n");

            Log.e("REMOTE", cookies.toString());
        }

        return originalResponse;
    }
}
