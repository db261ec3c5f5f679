package y4;

/** Stand-in for Fast Android Networking's Priority, under the name its callers use. */
public enum e_2 {
    LOW, HIGH
}
