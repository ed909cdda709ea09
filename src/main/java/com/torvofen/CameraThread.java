/*
 * Wraps a legacy Camera behind one fair lock that guards every camera call and flag, plus a
 * polling thread. openCamera checks permission, opens the camera by id through reflection with
 * Camera.open() as fallback, applies or reads the torch state, and only then starts the thread.
 * The preview can run only after a first startPreviewSafe(true). Each start arms autoOffTime from
 * videoSenderStandbySeconds, and run checks it every 250 ms, stopping the preview unless an
 * attached preview callback has suspended auto-stop. run also applies a callback that was stored
 * before preview was enabled. Preview starts and stops are announced as messages 9 and 8.
 */
package com.torvofen;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import androidx.core.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A camera class to wrap the deprecated camera API,
 * with support for switching the torch
 */
public final class CameraThread extends Thread {
    /**
     * Assigned only in openCamera; every method checks it for null before use.
     */
    Camera camera;
    /**
     * previewEnabled latches on the first startPreviewSafe(true) and gates all preview starts.
     * previewSuspended keeps the preview from auto-stopping while a callback is attached.
     */
    boolean running, previewSuspended, previewing, standbyRequested, previewEnabled;
    /**
     * Callback waiting for previewEnabled; run applies it once and clears it.
     */
    Camera.PreviewCallback previewCallback;
    /**
     * Wall-clock millisecond deadline at which run stops the preview; -1 means no auto-stop is
     * pending.
     */
    long autoOffTime;
    /**
     * Fair and reentrant, so a method already holding it can call another locked method. run
     * relies on this when calling stopPreviewSafe and setPreviewCallbackSafe.
     */
    ReentrantLock lock;

    /**
     * Until previewEnabled is set, the callback is only stored, and run applies it later. After
     * that, a non-null callback suspends auto-stop and starts the preview first, and null lifts
     * the suspension.
     */
    public final void setPreviewCallbackSafe(Camera.PreviewCallback callback) {
        this.lock.lock();

        try {
            if (this.camera != null) {
                if (previewEnabled != true) {
                    this.previewCallback = callback;
                } else {
                    if (callback != null) {
                        // Suspending before the preview starts keeps run from auto-stopping it
                        // while the callback receives frames.
                        this.previewSuspended = true;
                        try {
                            // Passing false is enough here because previewEnabled is already true
                            // in this branch; the call also re-arms the auto-off timer.
                            this.startPreviewSafe(false);
                        } catch (Exception e) {
                        }
                    }
                    try {
                        if (this.camera != null) {
                            this.camera.setPreviewCallback(callback);
                        }
                        if (callback == null) {
                            this.previewSuspended = false;
                            if (AppState.videoSenderStandbySeconds > 0 || this.standbyRequested) {
                                // let the run loop stop the preview shortly after the callback is removed
                                this.autoOffTime = System.currentTimeMillis() + 500;
                            }
                        }
                    } catch (RuntimeException exception) {
                    }
                }
            }
        } finally {
            this.lock.unlock();
        }
    }

    @TargetApi(9)
    private static void readCameraInfo(int cameraId) {
        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        AppState.isFrontCamera = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        AppState.cameraOrientation = cameraInfo.orientation;
    }

    static int getNumberOfCameras() {

        try {
            java.lang.Class<?> cameraClass = java.lang.Class.forName("android.hardware.Camera");
            final java.lang.reflect.Method numberOfCamerasMethod = cameraClass.getMethod("getNumberOfCameras", (java.lang.Class[]) null);
            if (numberOfCamerasMethod != null)
                return (Integer) numberOfCamerasMethod.invoke(null, (java.lang.Object[]) null);

        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        } catch (SecurityException e) {
        }

        return 1;
    }

    public static CameraThread openCamera(BabyPhone activity, int cameraId) {
        // Without camera permission nothing is opened and isCameraAvailable is cleared.
        int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            AppState.isCameraAvailable = false;
            return null;
        }

        // Any negative id is treated as camera 0.
        if (cameraId < 0) {
            return openCamera(activity, 0);
        }

        Camera _camera = null;
        try {
            if (cameraId >= 0) {
                final java.lang.Class<?> cameraClass = java.lang.Class.forName("android.hardware.Camera");
                final java.lang.reflect.Method openWithIdMethod = cameraClass.getMethod("open", new java.lang.Class[]{int.class});
                if (openWithIdMethod != null) {
                    // Any failure in the reflective open, including one thrown by open itself,
                    // leaves _camera null and falls through to the no-argument open below.
                    _camera = (Camera) openWithIdMethod.invoke(null, new java.lang.Object[]{cameraId});
                    if (_camera != null) {
                        try {
                            readCameraInfo(cameraId);
                        } catch (RuntimeException e) {
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        } catch (RuntimeException e) {
        }

        // default
        if (_camera == null) {
            try {
                // Camera.open() without an id opens the first back-facing camera and gives null
                // when there is none.
                _camera = Camera.open();
            } catch (RuntimeException e) {
            }
        }
        if (_camera != null) {
            AppState.isCameraAvailable = true;

            CameraThread camera = new CameraThread();
            camera.previewCallback = null;
            camera.camera = _camera;
            camera.running = true;
            camera.autoOffTime = -1;
            camera.previewSuspended = camera.previewing = camera.standbyRequested = camera.previewEnabled = false;
            // The lock is created and held during torch setup. setTorch's own lock call succeeds
            // through reentrancy, and the thread is not started yet.
            camera.lock = new ReentrantLock(true);

            camera.lock.lock();

            if (camera.camera != null)
            {
                Camera.Parameters parameters = null;
                try {
                    parameters = camera.camera.getParameters();
                } catch (RuntimeException e) {
                }
                if (parameters != null) {
                    List<String> flashModes = parameters.getSupportedFlashModes();

                    // Torch control needs both modes. torchState 1 means torch on and
                    // 0 means off. Any other value is replaced by the camera's current mode, or -1
                    // when unknown or unsupported.
                    if ((flashModes != null) && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH) && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                        if (AppState.torchState == 0 || AppState.torchState == 1) {
                            if (AppState.torchState == 1)
                            {
                                // setTorch also calls startPreviewSafe(false), which does nothing
                                // here because previewEnabled is still false.
                                camera.setTorch(true);
                            }
                            else {
                                if (AppState.torchState == 0)
                                {
                                    camera.setTorch(false);
                                }
                            }
                        } else {
                            // get current status and use it for notificationType
                            String flashMode = parameters.getFlashMode();
                            if (flashMode != null) {
                                if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                                    AppState.setTorchState(0);
                                } else if (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                                    AppState.setTorchState(1);
                                } else {
                                    // invalid
                                    AppState.setTorchState(-1);
                                }
                            } else {
                                // invalid
                                AppState.setTorchState(-1);
                            }
                        }
                    } else {
                        // no torch or off mode support
                        AppState.setTorchState(-1);
                    }
                } else {
                    // camera parameter retrieval failed
                    AppState.setTorchState(-1);
                }
            } else {
                AppState.setTorchState(-1);
            }

            camera.lock.unlock();

            // The thread starts only after every field is set, so run never sees a half-built
            // object.
            camera.start();
            return camera;
        } else {
            if (_camera == null) {
                AppState.isCameraAvailable = false;
            } else {
                AppState.isCameraAvailable = true;
            }
            return null;
        }
    }

    /**
     * Starts the preview only when called with true, or after an earlier call with true latched
     * previewEnabled. Each accepted call re-arms the timer: 30 standby seconds give now + 30000 ms,
     * and 0 or less gives -1.
     */
    public final void startPreviewSafe(boolean enable) {
        this.lock.lock();

        try {
            if (enable || this.previewEnabled) {
                // The previewing flag keeps startPreview and message 9 from repeating while the
                // preview is already running.
                if (this.camera != null && !this.previewing) {
                    this.camera.startPreview();
                    this.previewing = true;
                    AppState.removeMessagesOfType(9);
                    SessionController.postMessage(9, null, false);
                }
                // Re-enable the timer if wanted, whether or not the preview
                // just started.
                if (AppState.videoSenderStandbySeconds > 0) {
                    this.autoOffTime = System.currentTimeMillis() + (AppState.videoSenderStandbySeconds * 1000);
                } else {
                    this.autoOffTime = -1;
                }

                if (enable) {
                    this.previewEnabled = true;
                }
            }
        } catch (RuntimeException exception) {
        }

        this.lock.unlock();
    }

    public final void stopPreviewSafe(boolean forceStop) {
        // Stops only a running preview, and only when forced or when no callback has suspended
        // auto-stop. Clearing autoOffTime keeps run from trying again.
        this.lock.lock();

        try {
            if (this.camera != null && this.previewing && (forceStop || !this.previewSuspended)) {
                this.camera.stopPreview();
                this.previewing = false;
                AppState.removeMessagesOfType(8);
                SessionController.postMessage(8, null, false);
                this.autoOffTime = -1;
            }
        } catch (RuntimeException exception) {
        }
        this.lock.unlock();
    }

    /**
     * Returns false when there is no camera, no parameters, no support for the mode, or the camera
     * refuses the parameters. On success it records 1 or 0 as torchState.
     */
    public final boolean setTorch(boolean status) {
        this.lock.lock();

        boolean isSuccess = false;

        try {
            if (this.camera != null) {
                Camera.Parameters parameters = this.camera.getParameters();
                if (parameters != null) {
                    // Torch on needs FLASH_MODE_TORCH and off needs FLASH_MODE_OFF. An unsupported
                    // mode leaves the parameters untouched and returns false.
                    String newMode = status ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
                    List<String> modes = parameters.getSupportedFlashModes();
                    if (modes != null && modes.contains(newMode)) {
                        parameters.setFlashMode(newMode);
                        // setParameters throws a RuntimeException when the camera refuses, which
                        // is caught below; in that case torchState is not updated.
                        this.camera.setParameters(parameters);

                        try {
                            // With false, this restarts the preview only if preview was enabled
                            // earlier; it also re-arms the auto-off timer.
                            this.startPreviewSafe(false);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }

                        if (status) {
                            AppState.setTorchState(1);
                        } else {
                            AppState.setTorchState(0);
                        }

                        isSuccess = true;
                    }
                }
            }
        } catch (RuntimeException exception) {
        }

        this.lock.unlock();
        return isSuccess;
    }

    @Override
    public final void run() {
        final ReentrantLock lock = this.lock;

        while (this.running) {
            // The lock is held across both checks, so calls from other threads cannot change the
            // flags between the test and the action.
            lock.lock();

            if (this.autoOffTime != -1 && System.currentTimeMillis() > this.autoOffTime && this.camera != null && !this.previewSuspended) {
                this.stopPreviewSafe(false);
                // stopPreviewSafe clears this when it stops. Clearing it here also covers the case
                // where the preview was already stopped and nothing happened.
                this.autoOffTime = -1;
            }

            if(this.previewCallback != null && this.previewEnabled) {
                // While a callback set directly keeps auto-stop suspended, the stored callback is
                // dropped without being applied.
                if(!this.previewSuspended) {
                    this.setPreviewCallbackSafe(this.previewCallback);
                }
                this.previewCallback = null;
            }

            lock.unlock();

            try {
                // The 250 ms poll bounds how late the auto-stop can fire after autoOffTime passes.
                Thread.sleep(250);
            } catch(InterruptedException ex) {
            }
        }
    }
}
