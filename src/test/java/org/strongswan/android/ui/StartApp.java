/*
 * Builds the activity from a launcher intent and, when ROOKSTRIDE_SCREEN names a screen, navigates
 * there from Home. It then dumps the window's visible view tree as indented text, renders the same
 * window to a bitmap, and prints the text to standard output as well.
 */
package org.strongswan.android.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (scripts/start): launches the app under Robolectric as Android
 * would, and writes what its screen shows to target/screen.txt and target/screen.png. Not a test:
 * surefire's default includes do not match its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test public void start() throws Exception {
    // The same action and category that a launcher tap sends, so the activity starts as on a real
    // launch.
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    // An empty default keeps the screen the app opens at launch.
    String screen = System.getenv().getOrDefault("ROOKSTRIDE_SCREEN", "");
    RookstrideActivity a = Ui.start(launch).get();
    // Home is made the main screen first, so the requested screen is opened on top of it; settling
    // waits for its background work.
    if (!screen.isEmpty()) { a.nav.main("Home"); a.go(screen); Ui.settle(a); }
    View root = a.getWindow().getDecorView();
    StringBuilder tree = new StringBuilder(a.getTitle() + "\n");
    dump(root, "", tree);
    try (FileWriter out = new FileWriter("target/screen.txt")) { out.write(tree.toString()); }
    // Math.max(1, …) guards against a window with no size, since a bitmap cannot be 0 px wide or
    // high; such a window yields a 1×1 image.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      // PNG is lossless, so the quality argument has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.print(tree);
  }

  /**
   * Each line holds the view's class name, then its text in quotes, or its hint when the text is
   * empty; children are indented two more spaces.
   */
  private static void dump(View view, String indent, StringBuilder out) {
    out.append(indent).append(view.getClass().getSimpleName());
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      if (text.getText().length() > 0) out.append(" \"").append(text.getText()).append('"');
      else if (text.getHint() != null) out.append(" hint \"").append(text.getHint()).append('"');
    }
    out.append('\n');
    // Ui.views returns the whole visible subtree flattened, so the parent check keeps only direct
    // children and each view is printed once, at its own depth.
    for (View child : Ui.views(view)) if (child.getParent() == view) dump(child, indent + "  ", out);
  }
}
