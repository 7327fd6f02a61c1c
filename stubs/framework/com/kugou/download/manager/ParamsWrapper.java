/*
 * Stand-in for the maker's download library (com.kugou.download), which no registry serves:
 * written from this SDK's callers, with only the members that they use.
 */
package com.kugou.download.manager;

import android.content.ContentValues;

/**
 * What a download is asked for. The values are kept under the column names of the stored
 * downloads, so a record is written and read back as they are.
 */
public class ParamsWrapper {

    private final ContentValues values = new ContentValues();

    public ParamsWrapper() {
    }

    protected ParamsWrapper(ParamsWrapper params) {
        values.putAll(params.values);
    }

    /**
     * The stored columns, for the download records.
     */
    public ContentValues getValues() {
        return values;
    }

    protected long getLong(String column) {
        Long value = values.getAsLong(column);
        return value == null ? 0 : value;
    }

    public String getKey() {
        return values.getAsString("key");
    }

    public void setKey(String key) {
        values.put("key", key);
    }

    public String getResUrl() {
        return values.getAsString("resUrl");
    }

    public void setResUrl(String resUrl) {
        values.put("resUrl", resUrl);
    }

    public String getFilePath() {
        return values.getAsString("filePath");
    }

    public void setFilePath(String filePath) {
        values.put("filePath", filePath);
    }

    public String getFileName() {
        return values.getAsString("fileName");
    }

    public void setFileName(String fileName) {
        values.put("fileName", fileName);
    }

    public long getFileSize() {
        return getLong("fileSize");
    }

    public void setFileSize(long fileSize) {
        values.put("fileSize", fileSize);
    }

    public int getClassId() {
        return (int) getLong("classid");
    }

    public void setClassId(int classId) {
        values.put("classid", classId);
    }

    public String getExt1() {
        return values.getAsString("ext1");
    }

    public void setExt1(String ext1) {
        values.put("ext1", ext1);
    }

    public String getExt2() {
        return values.getAsString("ext2");
    }

    public void setExt2(String ext2) {
        values.put("ext2", ext2);
    }

    public String getExt3() {
        return values.getAsString("ext3");
    }

    public void setExt3(String ext3) {
        values.put("ext3", ext3);
    }

    public String getExt4() {
        return values.getAsString("ext4");
    }

    public void setExt4(String ext4) {
        values.put("ext4", ext4);
    }

    public String getExt5() {
        return values.getAsString("ext5");
    }

    public void setExt5(String ext5) {
        values.put("ext5", ext5);
    }

    public String getExt6() {
        return values.getAsString("ext6");
    }

    public void setExt6(String ext6) {
        values.put("ext6", ext6);
    }
}
