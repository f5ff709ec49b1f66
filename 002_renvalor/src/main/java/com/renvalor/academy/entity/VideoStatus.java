/*
 * Holds a video's two playback states; lineantValueOf matches a constant name ignoring case, so
 * "completed" gives COMPLETED, while null or any other text gives null.
 */
package com.renvalor.academy.entity;

public enum VideoStatus {
    IN_PROGRESS, COMPLETED;

    public static VideoStatus lineantValueOf(String videoStatus) {
        if (videoStatus == null) {
            return null;
        }

        if (videoStatus.equalsIgnoreCase(IN_PROGRESS.toString())) {
            return VideoStatus.IN_PROGRESS;
        }

        if (videoStatus.equalsIgnoreCase(COMPLETED.toString())) {
            return VideoStatus.COMPLETED;
        }

        return null;
    }
}
