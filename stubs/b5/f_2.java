package b5;

import a5.a_2;

/** Stand-in for Fast Android Networking's StringRequestListener, under the name its callers use. */
public interface f_2 {
    void b(String response);

    void a(a_2 error);
}
