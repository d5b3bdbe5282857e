/*
 * Tests the buy screen against a billing service object registered for the store's component. That
 * object records each buy request and can hold prices and earlier purchases. The tests check
 * prices, selection rules, the path where billing is unsupported, owned items and the screen's
 * links.
 */
package com.tormevan.android.DoItTomorrow.activity;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.tormevan.android.DoItTomorrow.DITApplication;
import com.tormevan.android.DoItTomorrow.DITSettings;
import com.tormevan.android.DoItTomorrow.Launcher;
import com.tormevan.android.DoItTomorrow.R;
import com.tormevan.android.DoItTomorrow.purchase.Google;
import com.tormevan.android.DoItTomorrow.utils.DITUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuyActivityTest {

	/** The products the app asked the store to sell, as "sku payload". */
	private final List<String> asked = new ArrayList<String>();
	/**
	 * Created fresh before each test. addSkuDetails and addPurchase give it the prices and earlier
	 * purchases that a test needs.
	 */
	private IInAppBillingService.Stub store;
	private BuyActivity buy;

	@Before
	public void bindStore() {
		store = new IInAppBillingService.Stub() {
			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
					String developerPayload) {
				// String concatenation writes a null payload as null, hence expected entries such
				// as wpack.1 null.
				asked.add(sku + " " + developerPayload);
				return super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
			}
		};
		// From here on, binding to this component name yields the store above, so the screen talks
		// to it.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(
				"com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The buy screen as the main screen's menu opens it. */
	private void openFromMenu() throws Exception {
		DaysActivity days = (DaysActivity) Launcher.launch().get();
		shadowOf(days).clickMenuItem(R.id.menu_item_purchase);
		// The menu click only records the started intent; the buy screen is then built from that
		// intent here.
		open(shadowOf(days).getNextStartedActivity());
	}

	private void open(Intent intent) throws Exception {
		buy = Robolectric.buildActivity(BuyActivity.class, intent).setup().get();
		Launcher.settle(500);
	}

	private String text(int id) {
		return ((TextView) buy.findViewById(id)).getText().toString();
	}

	private CheckBox box(int id) {
		return (CheckBox) buy.findViewById(id);
	}

	private void click(int id) {
		buy.findViewById(id).performClick();
	}

	@Test
	public void pricesComeFromTheStoreElseFromTheCountryTable() throws Exception {
		// With SIM country de and a store price only for w3x3.1, the medium price comes from the
		// store and the other three from the table for that country.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE))
				.setSimCountryIso("de");
		store.addSkuDetails("w3x3.1", "0.89€");
		openFromMenu();
		assertEquals(Arrays.asList("0.99€", "0.89€", "0.99€", "2.25€"),
				Arrays.asList(text(R.id.widget_small_price), text(R.id.widget_medium_price),
						text(R.id.widget_large_price), text(R.id.widget_pack_price)));
		assertTrue(DITUtils.getPurchase(buy, 0) instanceof Google);
	}

	@Test
	public void singlesMakeThePackAndThePackReplacesThem() throws Exception {
		openFromMenu();
		click(R.id.buy_button);
		// With nothing selected, the buy button only shows a toast.
		assertEquals(buy.getString(R.string.no_widget_selected), ShadowToast.getTextOfLatestToast());

		click(R.id.widget_small);
		click(R.id.widget_medium);
		assertFalse(box(R.id.widget_all).isChecked());
		click(R.id.widget_large);
		// Checking the third single checks the pack box as well.
		assertTrue(box(R.id.widget_all).isChecked());

		click(R.id.widget_all);
		for (int id : new int[] {R.id.widget_small, R.id.widget_medium, R.id.widget_large}) {
			assertFalse(box(id).isChecked());
		}
		// Unchecking the pack clears all three singles and leaves nothing to buy.
		assertFalse(buy.findViewById(R.id.buy_button).isEnabled());

		click(R.id.widget_all);
		for (int id : new int[] {R.id.widget_small, R.id.widget_medium, R.id.widget_large}) {
			assertTrue(box(id).isChecked());
		}
		click(R.id.buy_button);
		// With all three singles and the pack checked, exactly one request is sent, and it is for
		// the pack alone.
		assertEquals(Arrays.asList("wpack.1 null"), asked);
	}

	@Test
	public void buyingFromAnUnboughtWidgetFindsBillingUnavailable() throws Exception {
		// Opened directly with the come_from extra instead of from the menu.
		open(new Intent(app(), BuyActivity.class).putExtra("come_from", "Widget3x3"));
		click(R.id.widget_medium);
		click(R.id.buy_button);

		// The request reached the store, yet the screen ends in the billing-not-supported dialog.
		// It stores no purchase and keeps the medium box selectable.
		assertEquals(Arrays.asList("w3x3.1 null"), asked);
		assertEquals(buy.getString(R.string.billing_not_supported_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(((DITApplication) app()).getDataHelper().queryAllPurchasedItems().isEmpty());
		assertTrue(box(R.id.widget_medium).isEnabled());
	}

	@Test
	public void ownedItemsAreLockedAndAnnounced() throws Exception {
		store.addPurchase("w3x3.1", "order-1", 1000L);
		store.addPurchase("wpack.1", "order-2", 2000L);
		openFromMenu();

		// Owning w3x3.1 and the pack is expected to lock all three singles and to hide the pack
		// row.
		for (int id : new int[] {R.id.widget_small, R.id.widget_medium, R.id.widget_large}) {
			assertTrue(box(id).isChecked());
			assertFalse(box(id).isEnabled());
		}
		assertEquals(View.GONE, buy.findViewById(R.id.all_container).getVisibility());
		List<List<String>> bought = new ArrayList<List<String>>();
		// Collects the widget_id lists of all widget-bought broadcasts in the order they were
		// sent. The test expects one broadcast per owned item, each holding a single SKU.
		for (Intent i : shadowOf(app()).getBroadcastIntents()) {
			if (DITSettings.INTENT_WIDGET_BOUGHT.equals(i.getAction())) {
				bought.add(i.getStringArrayListExtra("widget_id"));
			}
		}
		assertEquals(Arrays.asList(Arrays.asList("w3x3.1"), Arrays.asList("wpack.1")), bought);
	}

	@Test
	public void labelsOpenTheirPreviewAndTheGuideOpensTheBrowser() throws Exception {
		openFromMenu();
		// Each case gives the label to click, the image_drawable extra the preview intent must
		// carry, and the drawable the preview must show as its image's background.
		int[][] cases = {{R.id.small_label, 1, R.drawable.widget_preview_1},
				{R.id.medium_label, 3, R.drawable.widget_preview_3},
				{R.id.large_label, 0, R.drawable.widget_preview_4}};
		for (int[] c : cases) {
			click(c[0]);
			Intent intent = shadowOf(buy).getNextStartedActivity();
			assertEquals(c[1], intent.getIntExtra("image_drawable", -1));
			WidgetPriviewActivity preview = Robolectric
					.buildActivity(WidgetPriviewActivity.class, intent).setup().get();
			View img = preview.findViewById(R.id.img);
			assertEquals(c[2], shadowOf(img.getBackground()).getCreatedFromResId());
			img.performClick();
			// A tap on the preview image closes the preview.
			assertTrue(preview.isFinishing());
		}

		click(R.id.open_page);
		Intent web = shadowOf(buy).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The guide link opens the install_widget_guide_url string through ACTION_VIEW.
		assertEquals(Uri.parse(buy.getString(R.string.install_widget_guide_url)), web.getData());
	}
}
