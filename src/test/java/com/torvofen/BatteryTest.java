/*
 * Joins a receiver Phone, with its battery input at 40, to a Peer sender. The sender must receive
 * a "#21" request; it answers "b_0.37", and the test polls the battery gauge's drawn text for 37%.
 * Then "bW_0.05" and lowering the phone's battery to 13 must each bring up a low-battery dialog.
 * drawnText draws a view onto a bitmap canvas and joins the texts that the legacy Robolectric
 * canvas recorded.
 */
package com.torvofen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import server.StandInServer;

/** The receiver shows the sender's battery level and its low-battery warning, and warns of its own low battery. */
@RunWith(RobolectricTestRunner.class)
public class BatteryTest {

	@Test
	public void receiverShowsSenderBatteryAndWarnings() throws Exception {
		try (StandInServer server = Peer.startServer(); Peer sender = new Peer()) {
			Phone receiver = new Phone().pref("serverHost", Peer.loopback());
			receiver.input("battery", "40");
			Peer.joinAsReceiver(receiver.start(), sender);
			assertNotNull("the receiver asks for the battery level", sender.data("#21", 10));
			sender.send("b_0.37");
			// The level 0.37 is drawn as 37%; polling goes on for up to 10 s (20 half-second
			// steps).
			for (int i = 0; i < 20 && !drawnText(receiver, "viewRemoteDeviceBatteryLevel").contains("37%"); i++)
				receiver.perform("wait:0.5");
			String gauge = drawnText(receiver, "viewRemoteDeviceBatteryLevel");
			assertTrue("the gauge shows the sender's level: " + gauge, gauge.contains("37%"));

			sender.send("bW_0.05");
			SensorChoiceTest.press(receiver, "The sender's battery level is low: 5%", "OK");
			receiver.perform("set:battery=13");
			SensorChoiceTest.press(receiver, "Battery level is low: 13%", "OK");
		}
	}

	/** The texts the view draws (LEGACY graphics record them). */
	static String drawnText(Phone phone, String id) {
		View v = phone.view(id);
		// Math.max(1, …) keeps a view that hasn't been laid out from giving createBitmap a zero
		// size, which it rejects.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888));
		v.draw(canvas);
		// The cast holds only under legacy graphics, whose canvas shadow keeps a history of drawn
		// text events.
		ShadowLegacyCanvas shadow = (ShadowLegacyCanvas) Shadow.extract(canvas);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++)
			sb.append(shadow.getDrawnTextEvent(i).text).append(' ');
		return sb.toString();
	}
}
