/*
 * Sets blocked words on the filter from getInstance, checks one masked sentence, and empties the
 * list again after each test.
 */
package com.veltavo.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class ProfanityFilterTest {

    @After
    public void clear() {
        // getInstance is called anew in each test, so the list is reset here to keep words from
        // one test out of the next.
        ProfanityFilter.getInstance().setBlockedWords(new String[0]);
    }

    @Test(timeout = 10000)
    public void blockedWordsAreMaskedInAnyCaseAndAOneLetterWordInTheListStopsNothing() {
        ProfanityFilter.getInstance().setBlockedWords(new String[] {"a", "damn"});

        // Each listed match keeps its first letter and its case, so "Damn" gives "D***" and
        // "damnation" gives "d***ation", while the lone "a" stays as it is.
        assertEquals("D*** it, what a d***ation", ProfanityFilter.getInstance().maskProfanity("Damn it, what a damnation"));
    }
}
