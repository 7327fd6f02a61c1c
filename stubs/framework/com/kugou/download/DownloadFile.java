/*
 * Stand-in for the maker's download library (com.kugou.download), which no registry serves:
 * written from this SDK's callers, with only the members that they use.
 */
package com.kugou.download;

import com.kugou.download.manager.ParamsWrapper;

/**
 * A stored download: its parameters, the bytes read so far and its state, which is the last
 * what code its listeners heard (5 finished).
 */
public class DownloadFile extends ParamsWrapper {

    private long id;
    private boolean newDownload;
    private final Statis statis = new Statis();

    public DownloadFile() {
    }

    public DownloadFile(ParamsWrapper params) {
        super(params);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The file name without its extension.
     */
    public String getDisplayName() {
        String name = getFileName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public long getHaveRead() {
        return getLong("haveRead");
    }

    public void setHaveRead(long haveRead) {
        getValues().put("haveRead", haveRead);
    }

    public int getState() {
        return (int) getLong("state");
    }

    public void setState(int state) {
        getValues().put("state", state);
    }

    /**
     * True when the download started from its first byte.
     */
    public boolean isNewDownload() {
        return newDownload;
    }

    public void setNewDownload(boolean newDownload) {
        this.newDownload = newDownload;
    }

    public Statis getStatis() {
        return statis;
    }

    /**
     * The speed of a running download.
     */
    public static class Statis {

        private int currentSpeed;

        /**
         * In K/s, over the last stretch that was read.
         */
        public int getCurrentSpeed() {
            return currentSpeed;
        }

        public void setCurrentSpeed(int currentSpeed) {
            this.currentSpeed = currentSpeed;
        }
    }
}
