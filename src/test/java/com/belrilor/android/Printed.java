package com.belrilor.android;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.rules.ExternalResource;

/**
 * Collects what a test prints, where the engine and analytics stand-ins report their calls.
 */
public class Printed extends ExternalResource
{
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private PrintStream console;

    @Override protected void before()
    {
        console = System.out;
        System.setOut(new PrintStream(bytes, true));
    }

    @Override protected void after()
    {
        // Runs even when the test fails, so later tests print to the console again.
        System.setOut(console);
    }

    /** What was printed since the last call. */
    public String take()
    {
        String text = bytes.toString();
        // Reset so the next call sees only later output.
        bytes.reset();
        return text;
    }
}
