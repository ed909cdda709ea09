/*
 * Shows a camera preview inside a view group. onMeasure picks previewSize from supportedSizes for
 * the measured area, and onLayout centres child 0 scaled to that size's aspect ratio.
 * surfaceChanged pushes the size into the camera from cameraHolder and starts the preview. The
 * cameraRotation of phone decides whether width and height are swapped, both when measuring and
 * when laying out. If the camera rejects the size, the camera's own current size is adopted
 * instead; a second failure stops the controller service.
 */
package com.torvofen;

import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

final class CameraPreviewView extends ViewGroup
        implements SurfaceHolder.Callback {
    SurfaceView surfaceView;
    /**
     * Supplies the Camera and the startPreviewSafe/stopPreviewSafe calls; while it is null, the
     * surface callbacks do nothing.
     */
    CameraThread cameraHolder;
    /**
     * Set by onMeasure and read by onLayout and surfaceChanged; after a rejected size it holds the
     * camera's own size.
     */
    Camera.Size previewSize;
    final BabyPhone phone;
    /**
     * Raw list of Camera.Size; while it is null, onMeasure keeps the previous previewSize.
     */
    List supportedSizes;
    TextView noCameraText;

    CameraPreviewView(BabyPhone babyPhone, BabyPhone phone) {
        super(phone);

        this.phone = babyPhone;
        this.surfaceView = new SurfaceView(phone);
        this.noCameraText = new TextView(phone);
        this.noCameraText.setText(babyPhone.getString(R.string.MAIN_No_camera_found));
        this.noCameraText.setTextColor(Color.BLACK);
        this.noCameraText.setBackgroundColor(Color.WHITE);
        SurfaceHolder surface = this.surfaceView.getHolder();
        surface.addCallback(this);
        surface.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    // Prefers a size close to 1080 lines with the view's aspect ratio, loosening the ratio step by step
    private static Camera.Size chooseOptimalSize(List sizes, int width, int height) {
        // Computed before the null check. A zero height gives an infinite or NaN ratio, which
        // fails both ratio passes and leaves the choice to the last pass.
        double targetRatio = (double) width / height;
        if (sizes == null) {
            return null;
        } else {
            Camera.Size optimalSize = null;
            double minDiff = Double.MAX_VALUE;
            int targetHeight = 1080;

            for (Object item : sizes) {
                Camera.Size size = (Camera.Size) item;
                double ratio = (double) size.width / (double) size.height;
                // Pass one requires a ratio within 0.1 and more than 600 lines, then takes the
                // height closest to 1080; the strict < keeps the earlier of two equally close
                // sizes. For example, target 1.778 with 1280x720 and 1920x1080 picks 1920x1080,
                // difference 0.
                if (Math.abs(ratio - targetRatio) <= 0.1D && Math.abs(size.height - targetHeight) < minDiff && size.height > 600) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }

            if (optimalSize == null) {
                minDiff = Double.MAX_VALUE;

                for (Object item : sizes) {
                    Camera.Size size = (Camera.Size) item;
                    double ratio = (double) size.width / (double) size.height;
                    // Pass two drops the 600-line floor and widens the tolerance to 0.25. A 4:3
                    // size (ratio 1.333) is still 0.444 away from 1.778 and is skipped.
                    if (Math.abs(ratio - targetRatio) <= 0.25D && Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }

            if (optimalSize == null) {
                minDiff = Double.MAX_VALUE;

                for (Object item : sizes) {
                    Camera.Size size = (Camera.Size) item;
                    // Pass three ignores the ratio, so any non-empty list yields a size and only
                    // an empty list returns null.
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }

            return optimalSize;
        }
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Runs only when the bounds changed, so a new previewSize on its own does not move the
        // child.
        if (changed && this.getChildCount() > 0) {
            View child = this.getChildAt(0);
            int width = right - left;
            int height = bottom - top;
            int previewWidth = width;
            int previewHeight = height;
            if (this.previewSize != null) {
                // A cameraRotation of 90 or 270 swaps the preview's width and height before ratios
                // are compared; any other value uses them as they are.
                if (this.phone.cameraRotation != 90 && this.phone.cameraRotation != 270) {
                    previewWidth = this.previewSize.width;
                    previewHeight = this.previewSize.height;
                } else {
                    previewWidth = this.previewSize.height;
                    previewHeight = this.previewSize.width;
                }
            }
            // On isQnxRim the child fills the whole view with no aspect correction.
            if (AppState.isQnxRim()) {
                child.layout(0, 0, width, height);
            } else if (width * previewHeight > height * previewWidth) {
                int scaledChildWidth = previewWidth * height / previewHeight;
                child.layout((width - scaledChildWidth) / 2, 0, (width + scaledChildWidth) / 2, height);
            } else {
                int scaledChildHeight = previewHeight * width / previewWidth;
                child.layout(0, (height - scaledChildHeight) / 2, width, (height + scaledChildHeight) / 2);
            }
        }


    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An exact spec yields the parent's size; other specs yield at most the suggested minimum.
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        this.setMeasuredDimension(width, height);
        if (this.supportedSizes != null) {
            // At 90 or 270 degrees the view's sides are swapped before choosing. For example, a
            // 1080x1920 view then targets ratio 1920/1080 = 1.778.
            if (this.phone.cameraRotation != 90 && this.phone.cameraRotation != 270) {
                this.previewSize = chooseOptimalSize(this.supportedSizes, width, height);
            } else {
                this.previewSize = chooseOptimalSize(this.supportedSizes, height, width);
            }
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (this.cameraHolder != null) {
            Camera camera = this.cameraHolder.camera;
            Camera.Parameters cameraParameters = null;
            if (camera != null) {
                cameraParameters = camera.getParameters();
            }
            if (cameraParameters != null) {
                // The camera's current size is kept as the fallback for the catch block below.
                Camera.Size previewSize = cameraParameters.getPreviewSize();
                if (previewSize != null) {
                    try {
                        cameraParameters.setPreviewSize(this.previewSize.width, this.previewSize.height);
                        this.requestLayout();
                        // On isQnxRim, when both torch and off modes are supported, the torch is
                        // applied and the preview is started and stopped once. The earlier flash
                        // mode is then put back into the parameters, which are applied below.
                        if (AppState.isQnxRim()) {
                            List flashModes = cameraParameters.getSupportedFlashModes();
                            if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH) && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                                String flashMode = cameraParameters.getFlashMode();
                                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                if (this.cameraHolder.camera != null) {
                                    this.cameraHolder.camera.setParameters(cameraParameters);
                                }
                                this.cameraHolder.startPreviewSafe(true);
                                this.cameraHolder.stopPreviewSafe(true);
                                cameraParameters.setFlashMode(flashMode);
                            }
                        }

                        if (this.cameraHolder.camera != null) {
                            this.cameraHolder.camera.setParameters(cameraParameters);
                        }

                        this.cameraHolder.startPreviewSafe(true);
                    } catch (Exception e) {
                        // Any exception, from setParameters or from starting the preview, makes
                        // the code fall back to the camera's previous size and retry once.
                        try {
                            this.previewSize = previewSize;
                            cameraParameters.setPreviewSize(this.previewSize.width, this.previewSize.height);
                            this.requestLayout();
                            if (this.cameraHolder.camera != null) {
                                this.cameraHolder.camera.setParameters(cameraParameters);
                            }
                            this.cameraHolder.startPreviewSafe(true);
                        } catch (Exception e2) {
                            // If the fallback fails too, the controller service is stopped and
                            // message 7 is posted.
                            AppState.stopControllerService(false);
                            SessionController.postMessage(7, null, false);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        // Attaches the new surface only when a camera exists; an IOException is swallowed.
        try {
            if (this.cameraHolder != null && this.cameraHolder.camera != null) {
                this.cameraHolder.camera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
        }

    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        if (this.cameraHolder != null) {
            this.cameraHolder.stopPreviewSafe(true);
        }

    }
}
