/*
 * Maps each kind of stored file to a fixed path under the files dir, which is taken once in the
 * constructor. Car models, foil textures and PDFs go through file(). The database, the selector
 * folder and the custom images are returned without creating anything.
 */
package com.meldenex.common.utils;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps its files, all under its private files dir. The folders of downloaded files
 * are made when asked for, so a caller can write at once.
 */
public class FileManager {
    private final File filesDir;

    public FileManager(Context context) {
        filesDir = context.getFilesDir();
    }

    public File getDatabase() {
        return new File(filesDir, "database.db");
    }

    public File getCarModel(long carId) {
        return file("cars", carId + ".cw3d");
    }

    /**
     * A texture of a foil, e.g. its color_fan_thumbnail image.
     */
    public File getFoilFile(long selectorId, long foilId, String textureName) {
        // For selector 3 and foil 17 this is selectors/3/17/textureName, with both folder levels
        // created.
        return file("selectors/" + selectorId + "/" + foilId, textureName);
    }

    /**
     * The folder of a selector's downloaded files: its foils' textures and its PDFs.
     */
    public File getSelectorFolder(long selectorId) {
        // Unlike file(), this does not create the folder, so it may not exist yet.
        return new File(filesDir, "selectors/" + selectorId);
    }

    public File getPdfFile(long selectorId, String fileName) {
        return file("selectors/" + selectorId, fileName);
    }

    public File getFileForCustomBackground() {
        return new File(filesDir, "custom_background.png");
    }

    public File getFileForCustomLogo() {
        return new File(filesDir, "custom_logo.png");
    }

    private File file(String dir, String name) {
        File folder = new File(filesDir, dir);
        // mkdirs creates every missing level and leaves an existing folder as it is.
        folder.mkdirs();
        return new File(folder, name);
    }
}
