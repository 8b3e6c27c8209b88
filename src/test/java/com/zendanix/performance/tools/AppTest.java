/*
 * Checks that App.main prints Hello World! even when given arguments, by sending System.out into a
 * buffer during the call.
 */
package com.zendanix.performance.tools;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AppTest {

    @Test
    public void printsGreetingWhateverTheArguments() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            App.main(new String[] { "a", "b" });
        } finally {
            // Restores System.out even if main throws, so later output is not lost.
            System.setOut(out);
        }
        assertEquals("Hello World!", buffer.toString().trim());
    }
}
