package a5;

/** Stand-in for Fast Android Networking's ANError, under the name its callers use. */
public class a_2 extends Exception {
    private final int code;
    private final String body;

    public a_2(int code, String body) {
        super(body);
        this.code = code;
        this.body = body;
    }

    /** The error body, or the reason when no answer came. */
    public String c() {
        return body;
    }

    /** The HTTP status, 0 when no answer came. */
    public int d() {
        return code;
    }
}
