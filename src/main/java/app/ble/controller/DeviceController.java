package app.ble.controller;

/**
 * The watch link as the service hands it out (NormalModeController implements it). Callers cast
 * it to NormalModeController for every call, so it declares no members.
 */
public interface DeviceController {
}
