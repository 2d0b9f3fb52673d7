package cyvirel.aifargotof.main;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.android.vending.billing.StandInStore;

import cyvirel.aifargotof.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, with Robolectric as the device: binds the store's stand-in, starts MainActivity,
 * waits for the first tip's image, writes target/screen.png of the window and prints the title and
 * the pages' captions. Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Device.bindStore(new StandInStore());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = activity.findViewById(R.id.pagerGaleria);
		Device.pumpUntil(() -> Device.loadedImage(pager, activity.getString(R.string.paso1)) != null);

		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			Device.draw(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("Title: " + activity.toolbar_title.getText());
		// On the middle page the pager holds all three.
		pager.setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		for (String caption : Device.captions(pager)) {
			System.out.println("Page: " + caption);
		}
		System.out.println("Wrote target/screen.png");
	}
}
