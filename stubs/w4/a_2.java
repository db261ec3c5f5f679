package w4;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import b5.c_2;
import b5.f_2;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import y4.e_2;

/**
 * Stand-in for Fast Android Networking (AndroidNetworking), which no registry serves, under the
 * names its callers use. It hands the work to OkHttp: a form POST sent on a background thread,
 * answered on the main thread.
 */
public class a_2 {
    private static OkHttpClient client = new OkHttpClient();

    /** initialize(context, client) */
    public static void a(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    /** post(url) */
    public static PostRequest b(String url) {
        return new PostRequest(url);
    }

    public static class PostRequest {
        private final String url;
        private final FormBody.Builder form = new FormBody.Builder();

        PostRequest(String url) {
            this.url = url;
        }

        /** addBodyParameter(key, value) */
        public PostRequest s(String key, String value) {
            form.add(key, value == null ? "" : value);
            return this;
        }

        /** setPriority(priority): requests here are sent in order, whatever their priority. */
        public PostRequest u(e_2 priority) {
            return this;
        }

        /** build() */
        public PostRequest t() {
            return this;
        }

        /** getAsString(listener) */
        public void p(f_2 listener) {
            send(body -> listener.b(body), listener::a);
        }

        /** getAsJSONObject(listener) */
        public void o(c_2 listener) {
            send(body -> listener.b(new JSONObject(body)), listener::a);
        }

        private interface Success {
            void on(String body) throws JSONException;
        }

        private interface Failure {
            void on(a5.a_2 error);
        }

        private void send(Success success, Failure failure) {
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                try (Response response = client.newCall(new Request.Builder().url(url).post(form.build()).build()).execute()) {
                    String body = response.body() == null ? "" : response.body().string();
                    if (!response.isSuccessful()) {
                        main.post(() -> failure.on(new a5.a_2(response.code(), body)));
                        return;
                    }
                    main.post(() -> {
                        try {
                            success.on(body);
                        } catch (JSONException e) {
                            failure.on(new a5.a_2(0, String.valueOf(e.getMessage())));
                        }
                    });
                } catch (Exception e) {
                    main.post(() -> failure.on(new a5.a_2(0, String.valueOf(e.getMessage()))));
                }
            }).start();
        }
    }
}
