/*
 * Feeds synthetic pictures as NV21 preview frames to a VideoTransmitter and decodes the JPEG it
 * queues. The tests cover colour conversion, night-mode equalising, the width chosen from the
 * receiver's view, the resolution and interval caps, and the turn from camera and screen rotation.
 * The @Before method resets the static AppState and BabyPhone fields and opens a shadow camera,
 * which send() reconfigures to each picture's size. CameraPreviewView's private size chooser is
 * reached by reflection.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** The sender's rules for a frame: NV21 to colours or equalised grey, the size it is sent at, and its turn. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {

	private Camera camera;

	@Before
	public void camera() {
		// the links' status table, which the app sets up at its start
		AppState.linkStatus = new java.util.HashMap();
		// a back camera at 0 degrees on an unturned screen
		AppState.cameraOrientation = 0;
		AppState.isFrontCamera = false;
		BabyPhone.naturalRotation = 0;
		// Registering camera 0 lets Camera.open(0) succeed under the shadow.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		camera = Camera.open(0);
	}

	/** Hands three preview frames of PICTURE to a transmitter set up by SETTINGS (a snapshot at the frame's size by default); returns the JPEG it queued. */
	private BufferedImage send(BufferedImage picture, Consumer<VideoTransmitter> settings) throws Exception {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(picture.getWidth(), picture.getHeight());
		camera.setParameters(parameters);
		VideoTransmitter transmitter = new VideoTransmitter(null, 0, "test");
		// The target starts at the frame's own size, so a test that sets nothing gets an unscaled
		// snapshot; settings may then override any field.
		transmitter.targetWidth = picture.getWidth();
		transmitter.targetHeight = picture.getHeight();
		transmitter.jpegQuality = 90;
		settings.accept(transmitter);
		byte[] frame = HostCamera.toNv21(picture, picture.getWidth(), picture.getHeight());
		try {
			for (int i = 0; i < 3; i++)
				transmitter.onPreviewFrame(frame, camera);
			// Waits up to 200 × 50 ms, 10 s, for the encoder to queue a packet, then decodes the
			// first one.
			for (int i = 0; i < 200 && transmitter.packetQueue.isEmpty(); i++)
				Thread.sleep(50);
			return VideoLinks.image((byte[]) transmitter.packetQueue.firstElement());
		} finally {
			transmitter.close();
		}
	}

	/**
	 * Each channel must lie within 47 of the expected value, to absorb the YUV and JPEG losses;
	 * e.g. (230,20,20) is near red, but (200,60,20) is not, since its green is off by 60.
	 */
	private static boolean near(Color expected, int rgb) {
		Color c = new Color(rgb);
		return Math.abs(c.getRed() - expected.getRed()) < 48 && Math.abs(c.getGreen() - expected.getGreen()) < 48
				&& Math.abs(c.getBlue() - expected.getBlue()) < 48;
	}

	private static void assertColor(Color expected, int rgb) {
		assertTrue(expected + " " + new Color(rgb), near(expected, rgb));
	}

	@Test
	public void nv21FrameGivesTheColourPicture() throws Exception {
		// The assertions expect VideoLinks.picture to hold red, green, blue and white quadrants,
		// which are sampled at their centres.
		BufferedImage jpeg = send(VideoLinks.picture(64, 48), t -> { });
		assertEquals(64, jpeg.getWidth());
		assertColor(Color.RED, jpeg.getRGB(16, 12));
		assertColor(Color.GREEN, jpeg.getRGB(48, 12));
		assertColor(Color.BLUE, jpeg.getRGB(16, 36));
		assertColor(Color.WHITE, jpeg.getRGB(48, 36));
	}

	@Test
	public void nightModeGivesAGreyEqualisedPicture() throws Exception {
		BufferedImage dark = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dark.createGraphics();
		// Four dim bands, from (20,20,30) up to (65,50,60), span only 45 levels of red. Equalising
		// must stretch them so the brightest exceeds 230 and lies more than 150 above the darkest.
		for (int i = 0; i < 4; i++) {
			g.setColor(new Color(20 + 15 * i, 20 + 10 * i, 30 + 10 * i));
			g.fillRect(i * 16, 0, 16, 48);
		}
		g.dispose();
		BufferedImage jpeg = send(dark, t -> t.equalize = true);
		Color darkest = new Color(jpeg.getRGB(8, 24));
		Color brightest = new Color(jpeg.getRGB(56, 24));
		assertTrue("grey " + brightest, Math.abs(brightest.getRed() - brightest.getBlue()) < 10
				&& Math.abs(brightest.getGreen() - brightest.getBlue()) < 10);
		assertTrue("spread over the whole range: " + darkest + " " + brightest,
				brightest.getRed() > 230 && brightest.getRed() - darkest.getRed() > 150);
	}

	@Test
	public void scalesDownToTheReceiversViewButNeverUp() throws Exception {
		BufferedImage picture = VideoLinks.picture(64, 48);
		// A 32 × 24 target halves the 64 × 48 frame, while 128 × 96 would enlarge it, so the width
		// stays 64.
		assertEquals(32, send(picture, t -> { t.targetWidth = 32; t.targetHeight = 24; }).getWidth());
		assertEquals(64, send(picture, t -> { t.targetWidth = 128; t.targetHeight = 96; }).getWidth());
		// a portrait view takes a landscape frame at the size that fits it turned
		assertEquals(32, send(picture, t -> { t.targetWidth = 24; t.targetHeight = 32; }).getWidth());
	}

	@Test
	public void seriesAreCappedByTheResolutionSettingOrTheInterval() throws Exception {
		BufferedImage picture = VideoLinks.picture(640, 480);
		assertEquals(320, send(picture, t -> { t.scaleToReceiver = true; t.resolutionSetting = "320x240"; }).getWidth());
		// With scaleToReceiver and no resolution setting, a 640-wide series is cut to 160 at a 500
		// ms interval and to 320 at 2000 ms, and is left whole at 10000 ms.
		assertEquals(160, send(picture, t -> { t.scaleToReceiver = true; t.frameInterval = 500; }).getWidth());
		assertEquals(320, send(picture, t -> { t.scaleToReceiver = true; t.frameInterval = 2000; }).getWidth());
		assertEquals(640, send(picture, t -> { t.scaleToReceiver = true; t.frameInterval = 10000; }).getWidth());
		// a single snapshot is not capped
		assertEquals(640, send(picture, t -> t.resolutionSetting = "320x240").getWidth());
	}

	@Test
	public void turnsByTheCameraOrientationAgainstTheScreenRotation() throws Exception {
		BufferedImage picture = VideoLinks.picture(64, 48);
		AppState.cameraOrientation = 90;
		// A back camera at 90 degrees turns the frame to portrait, so its width becomes the
		// height, 48.
		assertEquals("back camera at 90 degrees", 48, send(picture, t -> { }).getWidth());
		BabyPhone.naturalRotation = 90;
		BufferedImage upright = send(picture, t -> { });
		assertEquals("screen turned by 90 as well", 64, upright.getWidth());
		assertColor(Color.RED, upright.getRGB(16, 12));
		// With the front camera the two turns add up instead of cancelling, so the size stays 64
		// wide but the top-left quadrant no longer holds red.
		AppState.isFrontCamera = true;
		BufferedImage front = send(picture, t -> { });
		assertEquals("front camera: the turns add up to 180", 64, front.getWidth());
		assertFalse("turned", near(Color.RED, front.getRGB(16, 12)));
	}

	@Test
	public void previewSizeIsTheNearestTo1080LinesOfTheViewsShape() throws Exception {
		List<Camera.Size> sizes = Arrays.asList(camera.new Size(640, 480), camera.new Size(1280, 720),
				camera.new Size(1440, 1080), camera.new Size(1920, 1080));
		Method choose = CameraPreviewView.class.getDeclaredMethod("chooseOptimalSize", List.class, int.class, int.class);
		choose.setAccessible(true);
		// A 1920 × 1080 view matches exactly. For an 800 × 600 view, 1440 × 1080 has the same 4:3
		// shape with 1080 lines, so it wins over 640 × 480.
		assertEquals(1920, ((Camera.Size) choose.invoke(null, sizes, 1920, 1080)).width);
		assertEquals(1440, ((Camera.Size) choose.invoke(null, sizes, 800, 600)).width);
		// no shape within 0.1: within 0.25; none within that either: any shape
		assertEquals(1920, ((Camera.Size) choose.invoke(null, sizes, 2000, 1000)).width);
		// A square view has no shape within 0.25 (4:3 is 0.33 away), so any size may be taken, and
		// 1440 × 1080 is expected.
		assertEquals(1440, ((Camera.Size) choose.invoke(null, sizes, 1000, 1000)).width);
	}
}
