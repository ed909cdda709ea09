/*
 * Carries the ControllerService it was built with, so a client that gets this binder can reach
 * that service directly.
 */
package com.torvofen;

import android.os.Binder;

final public class ControllerBinder extends Binder {
    final ControllerService service;

    public ControllerBinder(ControllerService service) {
        this.service = service;
    }
}
