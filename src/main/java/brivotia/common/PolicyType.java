/*
 * Selects which action rule PolicyMTJ.getAction(SparseVector) applies.
 */
package brivotia.common;

public enum PolicyType {
    QMDP, RANDOM
}
