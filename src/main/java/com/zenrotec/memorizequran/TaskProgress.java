package com.zenrotec.memorizequran;

/**
 * One progress step of DownloadAyatsTask: the running file count and the title shown for it.
 */
public class TaskProgress {
    public int percentage;
    public String message;

    public TaskProgress(int percentage, String message) {
        this.percentage = percentage;
        this.message = message;
    }
}
