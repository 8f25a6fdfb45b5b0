package fota;

/**
 * Stand-in for the GAIA client library's stages of a firmware update's progress.
 */
public enum ProgressStage {
    UPLOAD_PROGRESS,
    CONFIRMATION,
    END
}
