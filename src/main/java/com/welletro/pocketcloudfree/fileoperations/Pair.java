package com.welletro.pocketcloudfree.fileoperations;

/**
 * Two values kept together, e.g. a path and the name shown for it in the path bar.
 */
public class Pair<F, S> {
    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }
}
