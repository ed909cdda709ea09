package com.torvofen;

final class ControllerWakeThread extends Thread {
    final ControllerService service;

    ControllerWakeThread(ControllerService handler) {
        this.service = handler;
    }

    /**
     * Stops video off the caller's thread; does nothing when no controller is set.
     */
    @Override
    final public void run() {
        if (service.controller != null) {
            service.controller.stopVideo(true);
        }
    }
}
