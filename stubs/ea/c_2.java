package ea;

/** Stand-in for MPAndroidChart's Description, under the name its callers use. */
public class c_2 extends b_2 {
    /** setText(text): drawing is not rebuilt. */
    public void l(String text) {
    }
}
