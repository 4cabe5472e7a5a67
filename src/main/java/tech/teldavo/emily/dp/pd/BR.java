/*
 * Holds a single binding-id constant, _all, set to 0.
 */
package tech.teldavo.emily.dp.pd;

public class BR {
    public static final int _all = 0;
}
