package com.norranor.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: with the server stand-ins running, launches the manifest's launcher
 * activity, lets the splash hand over to Main, prints the texts on screen and saves a PNG of it
 * (target/start.png). Run only by name: mvn test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        System.out.println("course server stand-in on " + server.appUrl() + ", chat server stand-in on " + server.chatUrl());
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // The launcher class is loaded by name from the manifest's launch Intent, so the run
        // follows whatever the manifest names.
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Intent[] next = new Intent[1];
        // next is a one-element array because a lambda cannot assign a local; the condition stores
        // the started Intent and holds once it is non-null.
        waitFor(() -> (next[0] = nextStarted(splash)) != null);
        Activity main = start(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]);
        View root = main.getWindow().getDecorView();
        waitFor(() -> {
            // A null loading view means the layout is not in place yet, so it counts as not ready.
            View loading = main.findViewById(R.id.loading_panel);
            return loading != null && !loading.isShown();
        });
        System.out.println("screen " + main.getClass().getSimpleName() + ":");
        print(root);
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first, skipping any view that is not VISIBLE together with all its
     * children, and prints each non-empty TextView text indented by two spaces.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
