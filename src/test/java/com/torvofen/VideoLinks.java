package com.torvofen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import javax.imageio.ImageIO;

/**
 * A session for the video tests: the app on one side, the other device played by a {@link Peer}
 * through the stand-in server, and the video link the two open for a snapshot.
 */
final class VideoLinks implements AutoCloseable {

	Phone phone;
	final Peer peer;
	/** The Peer's device id. */
	String uid;
	Peer video;

	private VideoLinks() throws Exception {
		peer = new Peer();
	}

	/** The test picture: red, green / blue, white quarters, w x h. */
	static BufferedImage picture(int w, int h) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		Color[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
		for (int i = 0; i < 4; i++) {
			g.setColor(colors[i]);
			g.fillRect(i % 2 * w / 2, i / 2 * h / 2, w / 2, h / 2);
		}
		g.dispose();
		return image;
	}

	static byte[] jpeg(BufferedImage image) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	static BufferedImage image(byte[] jpeg) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(jpeg));
	}

	/** The app as sender with --camera SPEC, seeing the test picture; the Peer joins as receiver with the shown code. */
	static VideoLinks sender(String camera) throws Exception {
		File file = File.createTempFile("picture", ".png");
		file.deleteOnExit();
		ImageIO.write(picture(640, 480), "png", file);
		Phone phone = new Phone().pref("serverHost", Peer.loopback());
		phone.input("camera", camera);
		phone.input("frames", file.getPath());
		phone.input("mic", "silence");
		phone.start();
		phone.play("button:OK", "button:Accept", "tap:buttonStartAsSender", "allow:RECORD_AUDIO", "tap:buttonStartAddNewTrustedReceiver");
		String screen = phone.play("tap:buttonStartAddTrustedReceiverPermanently", "wait:1");
		String code = Peer.codeOn(screen);
		assertNotNull(screen, code);
		VideoLinks v = new VideoLinks();
		v.phone = phone;
		v.peer.command("1__" + code + "_5.6");
		v.uid = v.awaitReply(v.peer, "!1_1_").split("_")[2];
		v.ready(v.peer);
		return v;
	}

	/** The app as receiver (with these preferences) that enters the code the Peer got as a sender adding a receiver. */
	static VideoLinks receiver(String... prefs) throws Exception {
		VideoLinks v = new VideoLinks();
		v.peer.command("0__1_1__5.6");
		String[] f = v.peer.reply("!0_1_", 20).split("_");
		v.uid = f[2];
		v.phone = new Phone().pref("serverHost", Peer.loopback());
		for (String pref : prefs)
			v.phone.pref(pref.split("=")[0], pref.split("=")[1]);
		v.phone.start();
		// the new-features dialog is not shown again once its version is stored
		if (!String.join(" ", prefs).contains("newFeaturesAlertDialogShownVersion"))
			v.phone.perform("button:OK");
		v.phone.play("button:Accept", "tap:buttonStartAsReceiver", "tap:buttonStartEnterSenderPassword",
				"type:editTextSenderPassword=" + f[4], "tap:buttonStartConnectToSenderByEnteredPassword");
		v.ready(v.peer);
		return v;
	}

	/** As the receiver: sends COMMAND (#2 one snapshot, #3 a series), joins the video link with these settings, and returns the first JPEG. */
	byte[] snapshot(String command, int width, int height, boolean night) throws Exception {
		peer.send(command);
		String dest = await(peer, "sVT_").text().split("_")[2];
		joinVideo(dest);
		peer.send("vS_" + width + "_" + height + "_90_" + (night ? 1 : 0) + "_200_15000_default");
		return await(video, "").body;
	}

	/** As the sender: waits for the receiver's COMMAND, opens the video link, and returns the receiver's "vS_" settings. */
	String serve(String command) throws Exception {
		await(peer, command);
		peer.command("4_" + uid + "_0_5.6");
		String dest = awaitReply(peer, "!4_1_").split("_")[2];
		peer.send("sVT_1_" + dest);
		joinVideo(dest);
		peer.send("#5");
		String settings = await(peer, "vS_").text();
		ready(video);
		return settings;
	}

	private void joinVideo(String dest) throws Exception {
		if (video != null)
			video.close();
		video = new Peer();
		video.command("3_" + uid + "_" + dest);
		awaitReply(video, "!3_1");
	}

	/** The next frame from the app on that link that starts with PREFIX, while the app runs. */
	Peer.Frame await(Peer from, String prefix) throws Exception {
		for (int i = 0; i < 120; i++) {
			Peer.Frame f = from.data(prefix, 0.1);
			if (f != null)
				return f;
			phone.perform("wait:0.25");
		}
		throw new AssertionError("nothing starting with " + prefix + " came\n" + phone.screen("waiting"));
	}

	String awaitReply(Peer from, String prefix) throws Exception {
		for (int i = 0; i < 80; i++) {
			String reply = from.reply(prefix, 0.1);
			if (reply != null)
				return reply;
			if (phone != null)
				phone.perform("wait:0.25");
		}
		throw new AssertionError("no server reply " + prefix);
	}

	void ready(Peer link) throws Exception {
		for (int i = 0; i < 80 && !link.peerReady; i++)
			phone.perform("wait:0.25");
		assertTrue("the app's link answers the ready probe", link.peerReady);
	}

	@Override
	public void close() throws Exception {
		if (video != null)
			video.close();
		peer.close();
	}
}
