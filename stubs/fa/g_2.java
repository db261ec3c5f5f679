package fa;

/** Stand-in for MPAndroidChart's LineData, under the name its callers use. */
public class g_2 extends e_2 {
    public g_2(h_2... dataSets) {
        super(dataSets);
    }
}
