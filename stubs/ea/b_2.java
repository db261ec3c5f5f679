package ea;

/** Stand-in for MPAndroidChart's ComponentBase (also the legend), under the name its callers use. */
public class b_2 {
    /** setEnabled(enabled): drawing is not rebuilt. */
    public void g(boolean enabled) {
    }
}
