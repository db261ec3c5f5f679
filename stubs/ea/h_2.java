package ea;

/** Stand-in for MPAndroidChart's YAxis, under the name its callers use. */
public class h_2 extends a_2 {
}
