package b5;

import org.json.JSONObject;

import a5.a_2;

/** Stand-in for Fast Android Networking's JSONObjectRequestListener, under the name its callers use. */
public interface c_2 {
    void b(JSONObject response);

    void a(a_2 error);
}
