/*
 * Checks StringSplitter.split on a literal separator: two adjacent separators give an empty middle
 * part, and input without the separator comes back whole.
 */
package com.selvevik.asiamessenger.support;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StringSplitterTest {

    @Test
    public void splitsOnTheLiteralSeparatorKeepingEmptyParts() {
        assertArrayEquals(new String[]{"12:05", "", "Today"}, StringSplitter.split("12:05%%%%Today", "%%"));
        assertArrayEquals(new String[]{"a.b"}, StringSplitter.split("a.b", "%%"));
    }
}
