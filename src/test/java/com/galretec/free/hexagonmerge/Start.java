// The start launcher: does Android's part under Robolectric. Run with mvn -q test -Dtest=Start [-Dcalls=FILE].
package com.galretec.free.hexagonmerge;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Prints the page loaded at launch. When no -Dcalls property is given, nothing more runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(shadowOf(activity.m_WebView).getLastLoadedUrl());
        String calls = System.getProperty("calls");
        if (calls == null) return;
        // Each line of the file is one Exec command. Queued work runs before the resulting URL,
        // the latest toast and every HexagonCfg preference entry are printed.
        for (String line : Files.readAllLines(Paths.get(calls))) {
            activity.Exec(line);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("> " + line);
            System.out.println("  url:   " + shadowOf(activity.m_WebView).getLastLoadedUrl());
            // This is the latest toast so far, so it can repeat one shown for an earlier line.
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            System.out.println("  prefs: " + activity.getSharedPreferences("HexagonCfg", Context.MODE_PRIVATE).getAll());
        }
    }
}
