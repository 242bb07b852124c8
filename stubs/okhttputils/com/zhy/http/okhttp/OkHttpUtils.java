/*
 * Stand-in for the okhttputils library (com.zhy.http.okhttp), which no registry here serves: a small
 * replacement with just the members the app calls, handing the work on to OkHttp 3. Requests run on OkHttp's
 * threads; Callback.parseNetworkResponse runs there too, and the rest of the callback on the main thread.
 */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {

    private static OkHttpClient client = new OkHttpClient();

    /** Hands in the client that every later request goes through. */
    public static void initClient(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    /** Runs the task on the main thread. */
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static class GetBuilder {
        private final Request.Builder request = new Request.Builder();

        public GetBuilder url(String url) {
            request.url(url);
            return this;
        }

        public GetBuilder addHeader(String name, String value) {
            request.addHeader(name, value);
            return this;
        }

        public RequestCall build() {
            return new RequestCall(client.newCall(request.build()));
        }
    }

    public static class RequestCall {
        private static final int ID = 0;
        private final Call call;

        RequestCall(Call call) {
            this.call = call;
        }

        public <T> void execute(final Callback<T> callback) {
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    sendError(call, e, callback);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (Response body = response) {
                        if (!response.isSuccessful()) {
                            throw new IOException("request failed, response's code is : " + response.code());
                        }
                        final T result = callback.parseNetworkResponse(response, ID);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResponse(result, ID);
                                callback.onAfter(ID);
                            }
                        });
                    } catch (Exception e) {
                        sendError(call, e, callback);
                    }
                }
            });
        }

        private static void sendError(final Call call, final Exception e, final Callback<?> callback) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(call, e, ID);
                    callback.onAfter(ID);
                }
            });
        }
    }
}
