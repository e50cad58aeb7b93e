/*
 * Working replacement for the EasyProtector library's emulator callback (com.lahm.library), which
 * is not served here. Only the member the project calls.
 */
package com.lahm.library;

public interface EmulatorCheckCallback {
    /** An emulator was found; info lists the signs that gave it away. */
    void findEmulator(String info);
}
