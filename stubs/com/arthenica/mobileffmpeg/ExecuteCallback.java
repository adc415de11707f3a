// Stand-in for mobile-ffmpeg (not served by any registry): run-finished callback.
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
