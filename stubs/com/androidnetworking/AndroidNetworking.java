package com.androidnetworking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Fast Android Networking, which no registry serves. It hands the work to OkHttp: a
 * form POST sent on a background thread, answered on the main thread.
 */
public class AndroidNetworking {
    private static OkHttpClient client = new OkHttpClient();

    public static void initialize(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static PostRequestBuilder post(String url) {
        return new PostRequestBuilder(url);
    }

    public static class PostRequestBuilder {
        private final String url;
        private final FormBody.Builder form = new FormBody.Builder();

        PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            form.add(key, value == null ? "" : value);
            return this;
        }

        /** Requests here are sent in order, whatever their priority. */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        /**
         * build hands back this same builder, while the library's build returns an ANRequest that
         * the getAs calls are then made on.
         */
        public PostRequestBuilder build() {
            return this;
        }

        public void getAsString(StringRequestListener listener) {
            send(listener::onResponse, listener::onError);
        }

        public void getAsJSONObject(JSONObjectRequestListener listener) {
            send(body -> listener.onResponse(new JSONObject(body)), listener::onError);
        }

        private interface Success {
            void on(String body) throws JSONException;
        }

        private interface Failure {
            void on(ANError error);
        }

        private void send(Success success, Failure failure) {
            Handler main = new Handler(Looper.getMainLooper());
            // Every request gets a new thread of its own here, while the library runs requests on
            // its own executor.
            new Thread(() -> {
                try (Response response = client.newCall(new Request.Builder().url(url).post(form.build()).build()).execute()) {
                    String body = response.body() == null ? "" : response.body().string();
                    if (!response.isSuccessful()) {
                        main.post(() -> failure.on(new ANError(response.code(), body)));
                        return;
                    }
                    main.post(() -> {
                        try {
                            success.on(body);
                        } catch (JSONException e) {
                            failure.on(new ANError(0, String.valueOf(e.getMessage())));
                        }
                    });
                } catch (Exception e) {
                    main.post(() -> failure.on(new ANError(0, String.valueOf(e.getMessage()))));
                }
            }).start();
        }
    }
}
