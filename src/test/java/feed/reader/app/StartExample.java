package feed.reader.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import feed.reader.app.ui.MainActivity;

/**
 * The app's start, as a user would see it: serves the sample feed (stubs/servers/data/feed) and
 * video catalog, launches MainActivity as the launcher does, lets the first refresh run, then
 * prints the title, the tabs and the rows of the first tab, and saves the window as
 * target/start.png. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        AndroidSystem.startServers(new File("stubs/servers/data"),
                new File("stubs/servers/data/youtube-catalog.json"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AndroidSystem.runStartedServices();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50); // lets Picasso fetch the images
            AndroidSystem.idle();
        }

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.append(i == 0 ? "" : " | ").append(tabs.getTabAt(i).getText());
        }
        System.out.println("Tabs: " + names);

        RecyclerView list = activity.findViewById(R.id.recycler_view_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.titleTextView)).getText()
                    + "  (" + ((TextView) row.findViewById(R.id.dateTextView)).getText() + ")");
        }

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }
}
