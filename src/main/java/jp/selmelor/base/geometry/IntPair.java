/*
 * Holds two ints fixed at construction, which subclasses read directly and give meaning to.
 */
package jp.selmelor.base.geometry;

public abstract class IntPair {

    protected final int first;
    protected final int second;

    public IntPair(final int first, final int second) {
        this.first = first;
        this.second = second;
    }
}
