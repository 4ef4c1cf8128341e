package com.norbero.client.weave.config;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Checks LibraryScript ordering: start levels sort ascending, and equal levels sort by script text
 * descending. A null, non-numeric or negative level ("-5") reads back as 4000, so c, d, e and f
 * tie and come out as f, e, d, c.
 */
public class LibraryScriptTest {

    @Test
    public void scriptsSortByStartLevelThenByTextInReverse() {
        List<LibraryScript> scripts = new ArrayList<LibraryScript>(Arrays.asList(
                new LibraryScript("c", null), new LibraryScript("a", "100"), new LibraryScript("d", "-5"),
                new LibraryScript("b", "100"), new LibraryScript("e", "high"), new LibraryScript("f", "default"),
                new LibraryScript("g", "0")));
        Collections.sort(scripts);

        StringBuilder order = new StringBuilder();
        for (LibraryScript script : scripts) {
            order.append(script.getScript()).append(script.getStartLevel()).append(' ');
        }
        // b and a share level 100, so b comes first.
        assertEquals("g0 b100 a100 f4000 e4000 d4000 c4000 ", order.toString());
    }
}
