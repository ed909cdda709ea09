/*
 * Checks the parcel creators and binder stubs of the location package against the Play services
 * library. Each sample pairs a creator, set up with a kind number, with a value that Play services
 * writes. The tests read that value back through the creator and compare the bytes of a second
 * write. Other tests build SafeParcel objects by hand with SafeParcelWriter to cover unknown field
 * ids, field order, repeated fields, absent fields and a length that runs past its object. The
 * last test sends calls through a Binder that only forwards transact, so each proxy must marshal
 * its arguments and each stub must unmarshal them.
 */
package com.torvofen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.common.internal.ConnectionTelemetryConfiguration;
import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.RootTelemetryConfiguration;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.zzaj;
import com.google.android.gms.location.zzr;
import com.google.android.gms.location.zzu;
import com.google.android.gms.signin.internal.zag;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import location.ActivityEventCreator;
import location.DeviceOrientationListener;
import location.DeviceOrientationListenerStub;
import location.LocationCallbackStub;
import location.LocationListenerStub;
import location.LocationParcelCreator;
import location.LocationSettingsAndTransitionCreator;
import location.MethodInvocationCreator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** location/: the merged parcel creators against Play services' SafeParcelWriter, and the binder stubs and proxies. */
@RunWith(RobolectricTestRunner.class)
public class LocationPartsTest {

	/** Each creator and kind, with a value of the type it builds, written by Play services itself. */
	private static Object[][] samples() {
		// These values are built once so they appear both on their own and nested inside
		// LocationSettingsResult, ActivityTransitionRequest and ApiFeatureRequest.
		LocationSettingsStates states = new LocationSettingsStates(true, false, false, true, true, false);
		ClientIdentity identity = new ClientIdentity(10042, "com.example.client");
		Feature feature = new Feature("location_updates", 3, 17L);
		ActivityTransition transition = new ActivityTransition.Builder().setActivityType(7).setActivityTransition(1).build();
		// The extras hold one entry, so the round trip carries a bundle with content.
		Bundle extras = new Bundle();
		extras.putString("source", "test");
		// Each creator class builds several types, chosen by the int it is constructed with.
		// read() checks that the value's class matches the creator's array type, so a wrong
		// pairing fails there.
		return new Object[][] {
			{new LocationParcelCreator(0), states},
			{new LocationParcelCreator(1), new ActivityTransitionResult(Arrays.asList(
					new ActivityTransitionEvent(7, 0, 100L), new ActivityTransitionEvent(8, 1, 200L)), extras)},
			{new LocationParcelCreator(2), new zag(Arrays.asList("scope.a", "scope.b"), "token")},
			{new LocationParcelCreator(3), identity},
			{new LocationParcelCreator(4), new ConnectionTelemetryConfiguration(
					new RootTelemetryConfiguration(2, true, false, 30, 40), true, false, new int[] {5, 6}, 7, new int[] {8})},
			{new LocationParcelCreator(5), new ModuleAvailabilityResponse(true, 2)},
			{new LocationParcelCreator(6), new ApiFeatureRequest(Collections.singletonList(feature), true, "session", "com.example")},
			{new LocationSettingsAndTransitionCreator(0), new LocationSettingsResult(Status.RESULT_TIMEOUT, states)},
			{new LocationSettingsAndTransitionCreator(1), new ActivityTransitionRequest(
					Collections.singletonList(transition), "tag", Collections.singletonList(identity), "attribution")},
			{new ActivityEventCreator(0), new ActivityTransitionEvent(7, 1, 123_456_789_000L)},
			{new ActivityEventCreator(1), feature},
			{new MethodInvocationCreator(0), new zzaj(22, 30, 6, 15)},
			{new MethodInvocationCreator(1), new MethodInvocation(11, 12, 13, 14L, 15L, "module", "entry", 18, 19)},
		};
	}

	/**
	 * Serializes a value with no flags and returns the raw parcel bytes, so two values can be
	 * compared byte for byte.
	 */
	private static byte[] bytes(Object value) {
		Parcel parcel = Parcel.obtain();
		((Parcelable) value).writeToParcel(parcel, 0);
		return parcel.marshall();
	}

	/** Reads the parcel through the creator, checks it was read to its end, and returns the value. */
	private static Object read(Parcelable.Creator<?> creator, Parcel parcel) {
		// The caller has just written the parcel, which leaves the position at its end, so it is
		// rewound before reading.
		parcel.setDataPosition(0);
		Object value = creator.createFromParcel(parcel);
		// Ending exactly at dataSize proves the creator consumed the whole object, including any
		// fields it skipped.
		assertEquals(parcel.dataSize(), parcel.dataPosition());
		// The value must be exactly the component class of the creator's arrays, not a subclass or
		// a different type.
		assertSame(creator.newArray(1).getClass().getComponentType(), value.getClass());
		return value;
	}

	@Test
	public void eachCreatorReadsBackWhatPlayServicesWrote() {
		// Round-trips every sample: Play services writes the value, the creator reads it, and Play
		// services writes the result again.
		for (Object[] sample : samples()) {
			Parcel parcel = Parcel.obtain();
			((Parcelable) sample[1]).writeToParcel(parcel, 0);
			Object value = read((Parcelable.Creator<?>) sample[0], parcel);
			// Written again, the value gives the same bytes, so every field came back in its place.
			assertArrayEquals(sample[1].getClass().getSimpleName(), bytes(sample[1]), bytes(value));
		}
	}

	@Test
	public void unknownFieldsAreSkippedInEachKind() {
		char[] longText = new char[40_000]; // over 64 KiB: its header carries the size in a second int
		Arrays.fill(longText, 'x');
		for (Object[] sample : samples()) {
			Parcel known = Parcel.obtain();
			((Parcelable) sample[1]).writeToParcel(known, 0);
			Parcel parcel = Parcel.obtain();
			// The object is built as unknown field 999 first, then the known fields, then unknown
			// fields 1000 and 0xFFFE, so skipping is tested before, between and after known ids.
			int header = SafeParcelWriter.beginObjectHeader(parcel);
			SafeParcelWriter.writeString(parcel, 999, new String(longText), false);
			// The 8 bytes skipped are the header word and the length word, so only the field
			// records are copied.
			parcel.appendFrom(known, 8, known.dataSize() - 8); // the known fields, after their object header
			SafeParcelWriter.writeLong(parcel, 1000, 77L);
			SafeParcelWriter.writeIntArray(parcel, 0xFFFE, new int[] {1, 2, 3}, false);
			// Finishing the header writes a total length that covers the unknown fields. The
			// reader therefore has to skip each one by its size to land exactly on the end.
			SafeParcelWriter.finishObjectHeader(parcel, header);
			Object value = read((Parcelable.Creator<?>) sample[0], parcel);
			assertArrayEquals(sample[1].getClass().getSimpleName(), bytes(sample[1]), bytes(value));
		}
	}

	@Test
	public void fieldsAreTakenByIdInAnyOrderAndTheLastRepeatWins() {
		Parcel parcel = Parcel.obtain();
		int header = SafeParcelWriter.beginObjectHeader(parcel);
		// Field 2 is written twice, first 99 and then 30. The expected zzaj(22, 30, 6, 15) shows
		// that each id maps to its argument whatever the order, and that the later value is kept.
		SafeParcelWriter.writeInt(parcel, 4, 15);
		SafeParcelWriter.writeInt(parcel, 2, 99);
		SafeParcelWriter.writeInt(parcel, 3, 6);
		SafeParcelWriter.writeInt(parcel, 1, 22);
		SafeParcelWriter.writeInt(parcel, 2, 30);
		SafeParcelWriter.finishObjectHeader(parcel, header);
		assertEquals(new zzaj(22, 30, 6, 15), read(new MethodInvocationCreator(0), parcel));
	}

	@Test
	public void absentFieldsKeepTheirDefaults() {
		// Feature: field 3 absent leaves the version at -1, so the legacy version (field 2) is reported.
		Parcel parcel = Parcel.obtain();
		int header = SafeParcelWriter.beginObjectHeader(parcel);
		SafeParcelWriter.writeString(parcel, 1, "legacy", false);
		SafeParcelWriter.writeInt(parcel, 2, 5);
		SafeParcelWriter.finishObjectHeader(parcel, header);
		Feature feature = (Feature) read(new ActivityEventCreator(1), parcel);
		assertEquals("legacy", feature.getName());
		assertEquals(5L, feature.getVersion());

		// MethodInvocation: an empty object gives zeros, nulls and a latency of -1.
		Parcel empty = Parcel.obtain();
		// Begins and ends an object header with no fields between them, so the object's length is
		// zero and every field keeps its reader default.
		SafeParcelWriter.finishObjectHeader(empty, SafeParcelWriter.beginObjectHeader(empty));
		// The expected instance spells out the defaults. Comparing by written bytes means any
		// default the creator gets wrong changes the output.
		assertArrayEquals(bytes(new MethodInvocation(0, 0, 0, 0L, 0L, null, null, 0, -1)),
				bytes(read(new MethodInvocationCreator(1), empty)));
	}

	@Test
	public void aFieldRunningPastItsObjectIsRefused() {
		Parcel parcel = Parcel.obtain();
		int header = SafeParcelWriter.beginObjectHeader(parcel);
		SafeParcelWriter.writeInt(parcel, 1, 10042);
		SafeParcelWriter.finishObjectHeader(parcel, header);
		// Position 4 holds the object length that finishObjectHeader wrote, right after the header
		// word. Field 1 itself takes 8 bytes: its header int and its int value.
		parcel.setDataPosition(4);
		parcel.writeInt(4); // the object now claims to end inside field 1's value
		parcel.setDataPosition(0);
		// The reader must throw ParseException. A normal return reaches fail(), and any other
		// exception escapes and fails the test.
		try {
			new LocationParcelCreator(3).createFromParcel(parcel);
			fail("overread accepted");
		} catch (SafeParcelReader.ParseException expected) {
		}
	}

	/** A binder in "another process": no local interface, calls reach the stub only through transact. */
	private static IBinder remote(Binder stub) {
		// This anonymous Binder never attaches an interface, so queryLocalInterface on it finds
		// nothing, and asInterface has to build a proxy instead of returning the stub.
		return new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return stub.transact(code, data, reply, flags);
			}
		};
	}

	@Test
	public void stubsAndProxiesDeliverLocationCallbackAndOrientation() throws Exception {
		// Every callback appends to this one list, so its order records the order in which the
		// overrides ran.
		List<Object> got = new ArrayList<>();
		LocationListenerStub listener = new LocationListenerStub() {
			@Override public void zzd(Location location) { got.add(location); }
			@Override public void zze() { got.add("listener removed"); }
		};
		LocationCallbackStub callback = new LocationCallbackStub() {
			@Override public void zzd(LocationAvailability availability) { got.add(availability); }
			@Override public void zze(LocationResult result) { got.add(result); }
			@Override public void zzf() { got.add("callback removed"); }
		};
		DeviceOrientationListenerStub orientation = new DeviceOrientationListenerStub() {
			@Override public void onDeviceOrientationChanged(Bundle values) { got.add(values); }
		};
		// Given the stub itself, asInterface returns it unchanged, because a local binder answers
		// with its own interface.
		assertSame(listener, LocationListenerStub.asInterface(listener));
		assertSame(callback, LocationCallbackStub.asInterface(callback));
		assertSame(orientation, DeviceOrientationListenerStub.asInterface(orientation));

		Location location = new Location("fused");
		location.setLatitude(48.2);
		location.setLongitude(16.4);
		// Through remote(), the same calls travel as parcels: the proxy writes the arguments, and
		// the stub reads them and calls the overridden method.
		zzu listenerProxy = LocationListenerStub.asInterface(remote(listener));
		listenerProxy.zzd(location);
		listenerProxy.zze();
		zzr callbackProxy = LocationCallbackStub.asInterface(remote(callback));
		callbackProxy.zze(LocationResult.create(Collections.singletonList(location)));
		callbackProxy.zzd(LocationAvailability.zza);
		callbackProxy.zzf();
		Bundle values = new Bundle();
		values.putFloatArray("attitude", new float[] {0.1f, 0.2f, 0.3f, 0.9f});
		DeviceOrientationListener orientationProxy = DeviceOrientationListenerStub.asInterface(remote(orientation));
		orientationProxy.onDeviceOrientationChanged(values);

		// None of the proxies is its stub, so every delivery above went through transact.
		assertFalse(listenerProxy == listener || callbackProxy == callback || orientationProxy == orientation);
		// Six calls were made through proxies: two on the listener, three on the callback and one
		// for orientation. Each arrives once, in the order it was sent.
		assertEquals(6, got.size());
		assertEquals(16.4, ((Location) got.get(0)).getLongitude(), 0);
		assertEquals("listener removed", got.get(1));
		// The last location keeps the latitude 48.2 set above, so a Location nested inside a
		// LocationResult survives the parcel.
		assertEquals(48.2, ((LocationResult) got.get(2)).getLastLocation().getLatitude(), 0);
		assertEquals(LocationAvailability.zza, got.get(3));
		assertEquals("callback removed", got.get(4));
		assertArrayEquals(new float[] {0.1f, 0.2f, 0.3f, 0.9f}, ((Bundle) got.get(5)).getFloatArray("attitude"), 0);

		// A call code the interface does not know is left unhandled.
		Parcel data = Parcel.obtain();
		// With the interface's own token written, only the code 9 is unknown. transact returns
		// false without reaching any override, so the list stays at six.
		data.writeInterfaceToken("com.google.android.gms.location.ILocationListener");
		assertFalse(listener.transact(9, data, null, 0));
		assertEquals(6, got.size());
	}
}
