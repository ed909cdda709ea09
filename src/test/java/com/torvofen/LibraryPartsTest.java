package com.torvofen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import app.billing2.AppDetailsLauncher;
import app.billing2.IapRequestException;
import app.billing2.IapRequestLock;
import app.connection.ConnectionManager;
import app.payload.CopiedBytes;
import app.payload.Envelope;
import app.payload.MarkerPayload;
import app.payload.ResponsePayload;
import billing.model.FulfillmentStatus;
import billing.model.ProductType;
import billing.model.Receipt;
import billing.task.PurchaseTask;
import data.PurchaseItem;
import data.ResponseStatus;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import listener.PurchaseListener;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import protocol.Payload;
import purchase.ReceiptInfo;
import service.BillingService;

/** The library parts' public calls (app/connection, app/payload, app/billing2, billing/**), as their callers make them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

	@Test
	public void connectionManagerUnbindsTwiceWithoutThrowing() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceConnection connection = new ServiceConnection() {
			@Override public void onServiceConnected(ComponentName name, IBinder service) {}
			@Override public void onServiceDisconnected(ComponentName name) {}
		};
		ConnectionManager manager = ConnectionManager.getInstance();
		assertSame(manager, ConnectionManager.getInstance());
		app.bindService(new Intent().setClassName(app, "com.example.Service"), connection, Context.BIND_AUTO_CREATE);
		manager.unbindSafely(app, connection);
		// After one unbindSafely the connection appears exactly once among the unbound
		// connections.
		assertEquals(Collections.singletonList(connection), shadowOf(app).getUnboundServiceConnections());
		// Android refuses a connection that is no longer bound with IllegalArgumentException.
		shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
		manager.unbindSafely(app, connection);
	}

	@Test
	public void payloadsCopyOrKeepTheirBytes() {
		byte[] source = {1, 2, 3, 4};
		CopiedBytes meta = new CopiedBytes(source, 2);
		Envelope envelope = new Envelope(meta, source);
		// The source is changed after construction: meta still holds its first 2 bytes [1, 2] and
		// the envelope still holds [1, 2, 3, 4], so both copied their input.
		source[0] = 9;
		assertArrayEquals(new byte[] {1, 2}, meta.getData());
		assertArrayEquals(new byte[] {1, 2, 3, 4}, envelope.getData());
		assertSame(meta, envelope.getMeta());

		ResponsePayload response = new ResponsePayload(meta, 200, source);
		// ResponsePayload, unlike the other two, keeps the very array it was given.
		assertSame(source, response.getData());
		assertSame(meta, response.getHeader());
		assertEquals(200, response.getCode());
		Payload marker = new MarkerPayload();
		assertTrue(marker instanceof MarkerPayload && !(marker instanceof ResponsePayload));
	}

	@Test
	public void receiptWritesAndReadsItsModel() throws Exception {
		// A fixed millisecond time keeps the purchase date the same on every run.
		Date bought = new Date(1_700_000_000_000L);
		Receipt receipt = new Receipt(new ReceiptInfo("r1", "sku.month", ProductType.SUBSCRIPTION, bought, null));
		JSONObject json = new JSONObject(receipt.toString());
		assertEquals("r1", json.getString("receiptId"));
		assertEquals("sku.month", json.getString("sku"));
		assertSame(ProductType.SUBSCRIPTION, ProductType.valueOf(json.getString("itemType")));
		// The purchase date is written as Date.toString(), and a null end date leaves out the
		// endDate key.
		assertEquals(bought.toString(), json.getString("purchaseDate"));
		assertTrue(!json.has("endDate"));
		assertSame(ProductType.SUBSCRIPTION, receipt.getItemType());

		Receipt same = new Receipt(new ReceiptInfo("r1", "sku.month", ProductType.SUBSCRIPTION, new Date(bought.getTime()), null));
		// Receipts compare by value: a separate Date with the same time gives an equal receipt and
		// hash code, while a different end date breaks equality.
		assertEquals(receipt, same);
		assertEquals(receipt.hashCode(), same.hashCode());
		assertNotEquals(receipt, new Receipt(new ReceiptInfo("r1", "sku.month", ProductType.SUBSCRIPTION, bought, bought)));
		// Only a subscription needs its purchase date; sku and type are always needed.
		new Receipt(new ReceiptInfo(null, "sku.once", ProductType.CONSUMABLE, null, null));
		for (ReceiptInfo missing : new ReceiptInfo[] {
				new ReceiptInfo("r2", "sku.month", ProductType.SUBSCRIPTION, null, null),
				new ReceiptInfo("r3", null, ProductType.ENTITLED, bought, null),
				new ReceiptInfo("r4", "sku", null, bought, null)}) {
			try {
				new Receipt(missing);
				fail("accepted " + missing.getReceiptId());
			} catch (IllegalArgumentException expected) {
			}
		}
		// The enum must have exactly these two values, in this order.
		assertEquals(Arrays.asList(FulfillmentStatus.FULFILLED, FulfillmentStatus.UNAVAILABLE), Arrays.asList(FulfillmentStatus.values()));
		assertSame(FulfillmentStatus.UNAVAILABLE, FulfillmentStatus.valueOf(FulfillmentStatus.UNAVAILABLE.name()));
	}

	@Test
	public void purchaseTaskReportsTheServicesPurchases() throws Exception {
		// The stand-in service answers an unpaid device: success, no purchases.
		Result unpaid = run(new BillingService());
		// Code 0 with test mode on and an empty list is the unpaid answer.
		assertEquals(0, unpaid.status.getCode());
		assertTrue(unpaid.status.isTestMode());
		assertEquals(0, unpaid.items.size());

		String[] asked = new String[3];
		Result owned = run(new BillingService() {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String productType) {
				// The override records the arguments it gets: API version 6 and the "item" type
				// come from the task's constructor in run.
				asked[0] = apiVersion + "";
				asked[1] = packageName;
				asked[2] = productType;
				Bundle bundle = super.getPurchases(apiVersion, packageName, productType);
				// A valid entry plus one that is not JSON: both become items, and the unparsable
				// one has an empty purchase id.
				bundle.putStringArrayList("RESULT_LIST", new ArrayList<>(Arrays.asList(
						"{\"mPurchaseId\":\"p7\",\"mStatusString\":\"ok\",\"mStatusCode\":3}", "not json")));
				return bundle;
			}
		});
		assertArrayEquals(new String[] {"6", RuntimeEnvironment.getApplication().getPackageName(), "item"}, asked);
		assertEquals(2, owned.items.size());
		PurchaseItem item = owned.items.get(0);
		assertEquals("p7", item.getPurchaseId());
		assertEquals("ok", item.getStatusString());
		assertEquals(3, item.getStatusCode());
		assertEquals("", owned.items.get(1).getPurchaseId());

		Result failed = run(new BillingService() {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String productType) {
				// A null bundle from the service ends as status -1002 with the app's unknown-error
				// string.
				return null;
			}
		});
		assertEquals(-1002, failed.status.getCode());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mids_sapps_pop_unknown_error_occurred), failed.status.getMessage());
	}

	private static final class Result {
		/**
		 * The listener fills these fields; they stay null if it is never called.
		 */
		ResponseStatus status;
		List<? extends PurchaseItem> items;
	}

	private static Result run(BillingService service) throws Exception {
		Result result = new Result();
		PurchaseListener listener = (status, items) -> {
			result.status = status;
			result.items = items;
		};
		// get waits up to 10 s for the background work; idling the main looper then runs whatever
		// the task posted to the main thread before the result is read.
		new PurchaseTask(RuntimeEnvironment.getApplication(), service, "item", true, 6, null, listener).execute().get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	@Test
	public void iapRequestLockRefusesASecondRequest() throws Exception {
		// The lock is static: a second beginRequest before endRequest throws IapRequestException,
		// endRequest frees it again, and the final endRequest leaves it free for other tests.
		IapRequestLock.beginRequest();
		try {
			IapRequestLock.beginRequest();
			fail("second request let through");
		} catch (IapRequestException expected) {
			assertEquals("The IAP request is being processed!", expected.getMessage());
		}
		IapRequestLock.endRequest();
		IapRequestLock.beginRequest();
		IapRequestLock.endRequest();
	}

	@Test
	public void appDetailsLauncherOpensTheStoresSettings() {
		// openAppDetails must start the store package's app-details settings for result with
		// request code 3 and finish the calling activity.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new AppDetailsLauncher(activity).openAppDetails();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", started.intent.getAction());
		assertEquals("package:com.sec.android.app.samsungapps", started.intent.getDataString());
		assertEquals(3, started.requestCode);
		assertTrue(activity.isFinishing());
	}
}
