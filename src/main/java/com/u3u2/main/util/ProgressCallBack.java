package com.u3u2.main.util;

/** What MultiDownLoadManager reports to its caller. */
public interface ProgressCallBack {
    /** Speed in KB a second. */
    void updateSpeed(float speed);

    /** Progress in percent. */
    void updateProgress(float progress);

    /** MultiDownLoadManager.DOWN_LOAD_SUCCESS or DOWN_LOAD_ERROR. */
    void downFinished(int result);
}
