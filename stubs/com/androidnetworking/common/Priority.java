package com.androidnetworking.common;

/** Stand-in for Fast Android Networking's Priority. */
public enum Priority {
    /**
     * Only two levels here; the library also has MEDIUM and IMMEDIATE.
     */
    LOW, HIGH
}
