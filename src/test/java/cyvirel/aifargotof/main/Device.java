package cyvirel.aifargotof.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.StandInStore;

import cyvirel.aifargotof.R;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Plays the device's part under Robolectric, for the start and the tests. */
final class Device {
	/** Hands the store's stand-in to the billing helper's bind. */
	static void bindStore(StandInStore store) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", StandInStore.class.getName()), store);
	}

	/** Runs the main looper, which background threads post back to, until the condition holds. */
	static void pumpUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The view as drawn. */
	static Bitmap draw(View view) {
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		return drawn;
	}

	/** The captions of the pages that the pager holds, sorted. */
	static Set<String> captions(ViewPager pager) {
		Set<String> captions = new TreeSet<String>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			captions.add(((TextView) pager.getChildAt(i).findViewById(R.id.texto)).getText().toString());
		}
		return captions;
	}

	/** The image of the page with the caption once its load has ended, else null. */
	static ImageView loadedImage(ViewPager pager, String caption) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			ImageView image = page.findViewById(R.id.image);
			if (((TextView) page.findViewById(R.id.texto)).getText().toString().equals(caption)
					&& page.findViewById(R.id.loading).getVisibility() == View.GONE && image.getDrawable() != null) {
				return image;
			}
		}
		return null;
	}
}
