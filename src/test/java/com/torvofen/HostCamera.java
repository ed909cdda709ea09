/*
 * Simulates the phone's cameras and preview frames under Robolectric. input() builds the shadow
 * cameras from a spec (facing, orientation, optional torch, permission) or loads the picture they
 * see. It also registers a single ticker, which calls the preview SurfaceView's created, changed
 * and destroyed callbacks as the view attaches or leaves. While the open camera previews, the
 * ticker also pushes the picture to it as an NV21 frame. print() reports the open camera's state
 * only when it changes, and CameraShadow makes Camera.open fail or return null as a phone would.
 */
package com.torvofen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part for the camera (--camera SPEC through the Camera shadow) and its preview frames
 * (--frames IMAGE, in NV21).
 *
 * <pre>
 * --camera none        the phone has no camera (Camera.open fails, as on such a phone)
 * --camera CAM[,CAM][,ungranted]
 *                      one or two cameras, CAM = back|front[@DEGREES][+torch]: the sensor's
 *                      orientation (default back 90, front 270), and flash modes off and torch
 *                      (without +torch the camera has no flash); the user has granted the camera
 *                      permission, or with "ungranted" not yet (the permission dialog is then
 *                      answered with allow:CAMERA or deny:CAMERA)
 * --frames IMAGE       the picture the cameras see (any file ImageIO reads), handed to the app's
 *                      preview callback in NV21 at the preview size while the preview runs
 * screen output:       [camera] the open camera, its preview, torch and preview callback
 * </pre>
 *
 * While the app runs it also does the system's part for the sender's preview: the SurfaceView's
 * surface is created and changed once it is laid out in the window, and destroyed when it leaves.
 */
public final class HostCamera {

	private static boolean ungranted;
	private static BufferedImage image;
	/**
	 * NV21 frames cached by preview size, such as "640x480"; cleared when a new picture is loaded.
	 */
	private static final Map<String, byte[]> frames = new HashMap<>();
	private static boolean ticking;
	/**
	 * The SurfaceView whose surface tick() last reported as created, or null.
	 */
	private static SurfaceView surface;
	/**
	 * The last printed state, so an unchanged camera prints nothing.
	 */
	private static String printed;

	private HostCamera() {
	}

	static void input(Phone phone, String name, String value) throws Exception {
		if (name.equals("camera")) {
			// Each spec replaces every camera; ids are assigned from 0 in order, and the none and
			// ungranted entries take no id.
			ShadowCamera.clearCameraInfo();
			ungranted = false;
			String[] cams = value.split(",");
			int id = 0;
			for (String cam : cams) {
				if (cam.equals("none"))
					continue;
				if (cam.equals("ungranted")) {
					ungranted = true;
					continue;
				}
				Camera.CameraInfo info = new Camera.CameraInfo();
				// Strips the @degrees and +torch parts, leaving the facing; e.g. "front@90+torch"
				// gives front, orientation 90 and a torch.
				String facing = cam.replaceAll("[@+].*", "");
				if (!facing.equals("back") && !facing.equals("front"))
					throw new IllegalArgumentException("camera " + cam + ": back or front");
				info.facing = facing.equals("front") ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
				java.util.regex.Matcher degrees = java.util.regex.Pattern.compile("@(\\d+)").matcher(cam);
				info.orientation = degrees.find() ? Integer.parseInt(degrees.group(1)) : facing.equals("front") ? 270 : 90;
				ShadowCamera.addCameraInfo(id, info);
				// the shadow keeps one Parameters per camera id for every later open
				Camera camera = Camera.open(id);
				Camera.Parameters parameters = camera.getParameters();
				if (cam.contains("+torch")) {
					shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				} else {
					// Without +torch, the camera is given an empty list of flash modes.
					shadowOf(parameters).setSupportedFlashModes();
				}
				// The camera is released so the app can open it itself; the parameters set here
				// stay with the id.
				camera.release();
				id++;
			}
			if (ungranted)
				shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
			else
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		} else {
			image = ImageIO.read(new File(value));
			if (image == null)
				throw new IllegalArgumentException("no image ImageIO can read: " + value);
			frames.clear();
		}
		// One ticker serves both inputs and is added only once.
		if (!ticking) {
			ticking = true;
			phone.tickers.add(() -> tick(phone));
		}
	}

	/** Every 50 ms: the preview surface, and a preview frame. */
	private static void tick(Phone phone) {
		if (phone.activityController == null)
			return;
		BabyPhone activity = phone.activityController.get();
		CameraPreviewView preview = activity.cameraPreview;
		// A surface exists only while the SurfaceView sits in the preview, is attached to a window
		// and has been laid out with a width.
		SurfaceView view = preview != null && preview.surfaceView.getParent() == preview && preview.surfaceView.isAttachedToWindow()
				&& preview.surfaceView.getWidth() > 0 ? preview.surfaceView : null;
		// On a change, the old surface's callbacks get surfaceDestroyed before the new one's get
		// surfaceCreated and then surfaceChanged with its size.
		if (view != surface) {
			if (surface != null) {
				SurfaceHolder holder = surface.getHolder();
				// The callback list is copied before the calls, so callbacks added or removed
				// during them do not disturb the loop.
				for (SurfaceHolder.Callback callback : shadowSurface(surface).getCallbacks().toArray(new SurfaceHolder.Callback[0]))
					callback.surfaceDestroyed(holder);
			}
			surface = view;
			if (view != null) {
				SurfaceHolder holder = view.getHolder();
				for (SurfaceHolder.Callback callback : shadowSurface(view).getCallbacks().toArray(new SurfaceHolder.Callback[0]))
					callback.surfaceCreated(holder);
				shadowSurface(view).emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
			}
		}

		CameraThread holder = activity.cameraHolder;
		Camera camera = holder != null ? holder.camera : null;
		// A frame is sent on every tick, but only while a picture is set and the app's camera is
		// previewing.
		if (image != null && camera != null && shadowOf(camera).isPreviewing()) {
			Camera.Size size = camera.getParameters().getPreviewSize();
			// Conversion runs once per preview size, and its result is reused.
			byte[] frame = frames.computeIfAbsent(size.width + "x" + size.height, k -> toNv21(image, size.width, size.height));
			shadowOf(camera).invokePreviewCallback(frame);
		}
	}

	/** Prints what changed on the phone's camera: which one is open, its preview, torch and preview callback. */
	static void print(Phone phone, StringBuilder sb) {
		// Prints nothing until a camera or frames input has set up the ticker.
		if (phone.activityController == null || !ticking)
			return;
		CameraThread holder = phone.activityController.get().cameraHolder;
		Camera camera = holder != null ? holder.camera : null;
		String state = "none open";
		if (camera != null) {
			ShadowCamera shadow = shadowOf(camera);
			// The shadow's camera id and preview callback are private fields, so they are read by
			// reflection.
			int id = org.robolectric.util.ReflectionHelpers.getField(shadow, "id");
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(id, info);
			String flash = camera.getParameters().getFlashMode();
			state = id + " (" + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back") + ")"
					+ (shadow.isPreviewing() ? " previewing" : " preview off")
					+ (Camera.Parameters.FLASH_MODE_TORCH.equals(flash) ? ", torch on" : flash != null ? ", torch off" : ", no flash")
					+ (org.robolectric.util.ReflectionHelpers.getField(shadow, "previewCallback") != null ? ", frames to the app" : "");
		}
		if (!state.equals(printed)) {
			printed = state;
			sb.append("  [camera] ").append(state).append('\n');
		}
	}

	private static ShadowSurfaceView.FakeSurfaceHolder shadowSurface(SurfaceView view) {
		return ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(view)).getFakeSurfaceHolder();
	}

	/**
	 * The picture as a camera gives it at width x height: scaled to cover the frame and cut to it
	 * in the middle, in NV21 (the Y plane, then V and U for every 2 x 2 pixels; BT.601, Y 16..235).
	 */
	static byte[] toNv21(BufferedImage picture, int width, int height) {
		BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// Scales to cover by taking the larger ratio; e.g. a 64 × 48 picture in a 1280 × 720 frame
		// scales by 20 to 1280 × 960, and 120 rows are cut at the top and bottom.
		double scale = Math.max((double) width / picture.getWidth(), (double) height / picture.getHeight());
		int w = (int) Math.ceil(picture.getWidth() * scale);
		int h = (int) Math.ceil(picture.getHeight() * scale);
		g.drawImage(picture, (width - w) / 2, (height - h) / 2, w, h, null);
		g.dispose();
		// A Y plane of width × height bytes, then interleaved chroma at a quarter of the
		// resolution: 3/2 bytes a pixel.
		byte[] nv21 = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int p = rgb.getRGB(x, y);
				int r = (p >> 16) & 0xff, gr = (p >> 8) & 0xff, b = p & 0xff;
				// Integer BT.601 luma with rounding, in the range 16..235.
				nv21[y * width + x] = (byte) (((66 * r + 129 * gr + 25 * b + 128) >> 8) + 16);
				if ((x & 1) == 0 && (y & 1) == 0) {
					// The chroma row for pixel rows y and y+1 is y/2, and an even x indexes the V,
					// U pair for columns x and x+1.
					int uv = width * height + (y >> 1) * width + x;
					nv21[uv] = (byte) (((112 * r - 94 * gr - 18 * b + 128) >> 8) + 128);
					nv21[uv + 1] = (byte) (((-38 * r - 74 * gr + 112 * b + 128) >> 8) + 128);
				}
			}
		}
		return nv21;
	}

	/** Camera.open as on a phone: an id the phone has no camera for fails, and open() finds the first back camera or none. */
	@Implements(Camera.class)
	public static class CameraShadow extends ShadowCamera {

		@Implementation
		protected static Camera open(int cameraId) {
			// An id outside the registered cameras throws, as the platform does, instead of
			// returning a shadow camera.
			if (cameraId < 0 || cameraId >= getNumberOfCameras())
				throw new RuntimeException("Fail to connect to camera service");
			return ShadowCamera.open(cameraId);
		}

		@Implementation
		protected static Camera open() {
			// The no-argument open() returns the first back-facing camera, or null on a phone with
			// only front cameras or with none.
			for (int i = 0; i < getNumberOfCameras(); i++) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
					return open(i);
			}
			return null;
		}
	}
}
