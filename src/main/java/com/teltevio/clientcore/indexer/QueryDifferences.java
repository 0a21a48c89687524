/*
 * Integer codes marking queries as same, different, or differing only by page or sort.
 */
package com.teltevio.clientcore.indexer;

public interface QueryDifferences {
    int IS_SAME = 1;
    int IS_DIFFERENT = -1;
    int ONLY_PAGE_OR_SORT_IS_DIFFERENT = -2;
}
