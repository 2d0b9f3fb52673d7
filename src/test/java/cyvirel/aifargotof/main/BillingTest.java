package cyvirel.aifargotof.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInStore;

import cyvirel.aifargotof.R;
import cyvirel.aifargotof.utils.IabHelper;
import cyvirel.aifargotof.utils.IabResult;
import cyvirel.aifargotof.utils.Inventory;
import cyvirel.aifargotof.utils.Purchase;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private static final String RETRY = "Favor de intantarlo de nuevo.";
	private final StandInStore store = new StandInStore();
	/** The billing helper's background work, run when the test says. */
	private final PausedExecutorService background = new PausedExecutorService();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/** Starts the app, taps the title and lets the store connect: setup's inventory query waits. */
	private void openDialog(boolean withStore) {
		if (withStore) {
			Device.bindStore(store);
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		ShadowPausedAsyncTask.overrideExecutor(background);
		activity.toolbar_title.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void runBackground() {
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String purchaseData(String sku) throws Exception {
		return new JSONObject().put("productId", sku).put("purchaseToken", "token-" + sku).toString();
	}

	@Test
	public void titleOpensTheDialogAndSetupBindsTheStore() {
		openDialog(true);
		assertTrue(activity.alert_listado.isShowing());
		for (int id : new int[] {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.restart, R.id.cerrar}) {
			assertTrue(activity.alert_listado.findViewById(id).isShown());
		}
		runBackground();
		// Setup succeeded against the stand-in, so the inventory was queried.
		assertEquals(Arrays.asList("getPurchases"), store.calls);
	}

	@Test
	public void withNoStoreSetupFailsAndABuyTapShowsTheToast() {
		openDialog(false);
		activity.btn1.performClick();
		assertEquals(RETRY, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void buyAsksTheStoreWhichAnswersUnpaid() {
		openDialog(true);
		// Setup's inventory query is still running: the tap is refused and clears the busy state.
		activity.btn2.performClick();
		assertEquals(RETRY, ShadowToast.getTextOfLatestToast());
		runBackground();
		ShadowToast.reset();

		activity.btn1.performClick();
		runBackground();
		// Had the purchase succeeded, its listener would have queried the inventory again.
		assertEquals(Arrays.asList("getPurchases", "buy " + MainActivity.ITEM_h50 + " $50"), store.calls);
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void restoreClosesTheDialogAndRefusesTheUnsignedPurchase() throws Exception {
		store.own(MainActivity.ITEM_h50);
		openDialog(true);
		runBackground();
		activity.reiniciar.performClick();
		assertFalse(activity.alert_listado.isShowing());
		runBackground();
		// Listed twice, but never consumed: the purchase has no valid signature.
		assertEquals(Arrays.asList("getPurchases", "getPurchases"), store.calls);
	}

	@Test
	public void closeCancelsTheDialogAndDestroyDisposesTheHelper() {
		openDialog(true);
		assertTrue(shadowOf(activity.alert_listado).isCancelableOnTouchOutside());
		activity.cerrar.performClick();
		assertFalse(activity.alert_listado.isShowing());

		controller.destroy();
		assertNull(activity.mHelper);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void activityResultsAndTheInventoryListenerFollowTheirRules() throws Exception {
		openDialog(true);
		runBackground();
		activity.btn1.performClick();
		store.calls.clear();
		// Another request code is not the helper's; a purchase whose signature fails is refused.
		assertFalse(activity.mHelper.handleActivityResult(1, Activity.RESULT_OK, new Intent()));
		Intent paid = new Intent().putExtra("INAPP_PURCHASE_DATA", purchaseData(MainActivity.ITEM_h50))
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		assertTrue(activity.mHelper.handleActivityResult(10001, Activity.RESULT_OK, paid));
		runBackground();
		assertTrue(store.calls.isEmpty());

		// Of the owned products, the first in the listener's fixed order is consumed.
		store.own(MainActivity.ITEM_150);
		Inventory inventory = new Inventory();
		for (String sku : new String[] {MainActivity.ITEM_45, MainActivity.ITEM_150, MainActivity.ITEM_95}) {
			inventory.addPurchase(new Purchase(purchaseData(sku)));
		}
		activity.mReceivedInventoryListener.onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "listed"), inventory);
		runBackground();
		assertEquals(Arrays.asList("consume token-" + MainActivity.ITEM_150), store.calls);
	}
}
