/*
 * Drives the launcher path end to end so it can be run from a plain main. main hands the one test
 * to JUnitCore, which uses the Robolectric runner to build the Android environment before start
 * runs. start resolves the launch intent from the manifest and builds SplashActivity from it. It
 * then takes the intent that activity started and builds ActivityMain from it. Finally it walks
 * the visible view tree and renders the decor view to a PNG.
 */
package com.telbevio.bigcontacts;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, not a test: launches SplashActivity as the launcher does,
 * follows it into ActivityMain, prints the texts on the screen and writes target/screens/main.png.
 * Run: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * The exit status is 1 when the run had any failure and 0 otherwise, after each failure's
     * stack trace has been printed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure f : result.getFailures()) System.out.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the activity the manifest declares for the launcher,
        // so the start goes through the same entry as a tap on the icon.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // getNextStartedActivity pops the intent SplashActivity asked to start during setup(); if
        // it started none, next is null and the following line throws NullPointerException.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("SplashActivity started " + next.getComponent().getShortClassName());
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        // ActivityMain may start nothing at all, so a null intent is only skipped here rather than
        // treated as an error.
        Intent opened = shadowOf(main).getNextStartedActivity();
        if (opened != null) System.out.println("ActivityMain opened " + opened.getComponent().getShortClassName());
        View root = main.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out size; createBitmap throws
        // IllegalArgumentException if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/main.png");
        // mkdirs creates target/screens on a first run, where FileOutputStream would otherwise
        // fail because the directory is missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getPath());
    }

    /**
     * Depth-first, parent before children; a view that is not VISIBLE ends the walk for its whole
     * subtree, and text views with empty text print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
