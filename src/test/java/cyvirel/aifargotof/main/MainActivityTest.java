/*
 * Robolectric tests of the main screen under native graphics, so loaded bitmaps and drawn pixels
 * can be read. The first two tests start MainActivity through start(), then check the title and
 * the tip pages, or the page indicator after a page change. The last builds a CirclePageIndicator
 * on its own, with no activity, to check its two IllegalStateException guards.
 */
package cyvirel.aifargotof.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.widget.ImageView;

import cyvirel.aifargotof.R;
import cyvirel.aifargotof.galery.CirclePageIndicator;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	private MainActivity activity;
	private ViewPager pager;

	private void start() throws InterruptedException {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		pager = activity.findViewById(R.id.pagerGaleria);
		// The looper is pumped until the page with the first caption has hidden its loading view
		// and holds an image, so tests never see a half-loaded page.
		Device.pumpUntil(() -> Device.loadedImage(pager, activity.getString(R.string.paso1)) != null);
	}

	@Test
	public void opensWithTheTitleAndThreeTipPages() throws Exception {
		start();
		assertEquals(activity.getString(R.string.app_name), activity.toolbar_title.getText().toString());
		assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
		assertFalse(activity.mProgressDialog.isShowing());
		// The first page shows its tip's image, loaded from the assets.
		ImageView image = Device.loadedImage(pager, activity.getString(R.string.paso1));
		assertEquals(0xFF1E88E5, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));

		// Without smooth scrolling the pager settles on the middle page at once and keeps both
		// neighbours, so all three captions are among its children.
		pager.setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(new TreeSet<String>(Arrays.asList(activity.getString(R.string.paso1),
				activity.getString(R.string.paso2), activity.getString(R.string.paso3))), Device.captions(pager));
	}

	@Test
	public void selectingAPageMovesTheIndicatorAndTheListener() throws Exception {
		start();
		pager.setCurrentItem(2);
		assertEquals(2, activity.listener.getCurrentPage());

		// Only the marked circle has filled pixels: those of the third circle lie right of centre.
		Bitmap drawn = Device.draw(activity.findViewById(R.id.indicatorGaleria));
		int filled = 0;
		for (int x = 0; x < drawn.getWidth(); x++) {
			if (drawn.getPixel(x, drawn.getHeight() / 2) == 0xFF37474F) {
				assertTrue(x > drawn.getWidth() / 2);
				filled++;
			}
		}
		assertTrue(filled > 0);
	}

	@Test
	public void indicatorRefusesAPagerWithoutAdapterAndSetCurrentItemBeforeBinding() {
		CirclePageIndicator indicator = new CirclePageIndicator(RuntimeEnvironment.getApplication(), null);
		// A fresh ViewPager has no adapter, so binding throws; the indicator then stays unbound,
		// and setCurrentItem throws as well.
		assertThrows(IllegalStateException.class, () -> indicator.setViewPager(new ViewPager(RuntimeEnvironment.getApplication())));
		assertThrows(IllegalStateException.class, () -> indicator.setCurrentItem(1));
	}
}
