package ea;

/** Stand-in for MPAndroidChart's Description, under the name its callers use. */
public class c_2 extends b_2 {
    private String text = "Description Label";

    /** setText(text) */
    public void l(String text) {
        this.text = text;
    }
}
