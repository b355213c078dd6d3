/*
 * Stand-in for the renamed root-shell library the app was built with (not served by any
 * registry): thrown when the su shell does not run as root.
 */
package com.b.a.a;

public class a extends Exception {
    public a(String message) {
        super(message);
    }
}
