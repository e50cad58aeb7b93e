package org.brinomex.cocoslib.core.functions;

/**
 * The kind of device the game runs on, as GetDeviceInfoFunction works it out.
 */
public enum DeviceType {
    TV,
    TABLET,
    HANDSET,
    UNKNOWN
}
