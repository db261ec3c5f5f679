package ea;

/** Stand-in for MPAndroidChart's XAxis, under the name its callers use. */
public class g_2 extends a_2 {
    /** XAxisPosition */
    public enum a_2 {
        BOTTOM
    }

    /** setPosition(position) */
    public void K(a_2 position) {
    }
}
