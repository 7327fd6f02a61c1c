/*
 * Thin wrappers over java.io.File that report failure by returning false rather than throwing.
 */
package com.fenrelia.appcenter.download2;

import java.io.File;
import java.io.IOException;

/**
 * 文件操作工具类
 */
public class FileUtil {

    /**
     * The text after the last dot of the name, e.g. "apk" for "/x/game.apk"; "" without one.
     */
    public static String getExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // Only the file name is searched, so dots in folder names are ignored: "a.tar.gz" gives
        // "gz", "name." gives "" and ".hidden" gives "hidden".
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static boolean renameFile(String fromPath, String toPath) {
        // renameTo signals failure, for example across file systems, by returning false.
        return new File(fromPath).renameTo(new File(toPath));
    }

    public static boolean createDir(String path) {
        // Also false when the folder already exists, because mkdirs then creates nothing.
        return new File(path).mkdirs();
    }

    /**
     * Creates an empty file, and its missing folders first when mkdirs is true.
     */
    public static boolean createFile(String path, boolean mkdirs) {
        File file = new File(path);
        if (mkdirs) {
            file.getParentFile().mkdirs();
        }
        try {
            // False when the file already exists; an IOException is printed and also gives false.
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A file, not a folder, that holds at least one byte.
     */
    public static boolean isValidFile(String path) {
        File file = new File(path);
        return file.isFile() && file.length() > 0;
    }

    public static boolean isFileExists(String path) {
        return new File(path).exists();
    }
}
