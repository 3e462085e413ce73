package android.support.v4.util;

import java.util.HashSet;

/**
 * Stands in for the Android Support Library's ArraySet; written from this project's calls
 * (a Set of pending URLs), so a plain HashSet does its job.
 */
public class ArraySet<E> extends HashSet<E> {
}
