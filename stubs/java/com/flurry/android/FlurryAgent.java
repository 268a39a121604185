/*
 * Stand-in for the Flurry analytics SDK, which is not part of this project: prints each session
 * and each event instead of sending it.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent
{
    public static void onStartSession(Context context, String apiKey)
    {
        System.out.println("FlurryAgent: session started with key " + apiKey);
    }

    public static void onEndSession(Context context)
    {
        System.out.println("FlurryAgent: session ended");
    }

    public static void logEvent(String eventId, Map<String, String> parameters)
    {
        System.out.println("FlurryAgent: event " + eventId + " " + parameters);
    }
}
