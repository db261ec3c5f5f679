package ea;

/** Stand-in for MPAndroidChart's ComponentBase (also the legend), under the name its callers use. */
public class b_2 {
    protected boolean enabled = true;

    /** setEnabled(enabled) */
    public void g(boolean enabled) {
        this.enabled = enabled;
    }
}
