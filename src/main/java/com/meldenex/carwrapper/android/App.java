/*
 * Holds the objects that the whole app shares: each getter builds its object on first use and then
 * returns the same one for the life of the process. The image loader and notification channels are
 * set up once, in onCreate. Objects are built in order of need: AppSettings reads Prefs, Dao takes
 * AppSettings, and UpdateManager takes Dao, FileManager and AppSettings, so asking for a later one
 * builds the earlier ones too. Only the GL cache getters and getDao hold the App lock.
 */
package com.meldenex.carwrapper.android;

import android.app.Application;
import android.content.Context;

import com.meldenex.carwrapper.android.fcm.FcmMessageService;
import com.meldenex.carwrapper.android.utils.Prefs;
import com.meldenex.carwrapper.android.utils.SessionManager;
import com.meldenex.common.IAppSettings;
import com.meldenex.common.UpdateManager;
import com.meldenex.common.gl.core.ShaderCache;
import com.meldenex.common.gl.core.TextureCache;
import com.meldenex.common.model.dao.Dao;
import com.meldenex.common.utils.FileManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * The application: holds the app-wide objects that every screen reaches through App.get(context).
 */
public class App extends Application {

    private Prefs prefs;
    private IAppSettings appSettings;
    private final Map<String, ShaderCache> shaderCaches = new HashMap<>();
    private final Map<String, TextureCache> textureCaches = new HashMap<>();
    private Dao dao;
    private FileManager fileManager;
    private UpdateManager updateManager;

    public static App get(Context context) {
        // The cast assumes the application context is an App, so this works from any activity or
        // service of the app.
        return (App) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done at process start so that ImageLoader is initialised before any screen loads an
        // image through it.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        FcmMessageService.createChannels(this);
    }

    public Prefs getPrefs() {
        // Built on first request and then reused, so every caller shares one Prefs.
        if (prefs == null) {
            prefs = new Prefs(this);
        }
        return prefs;
    }

    public IAppSettings getAppSettings() {
        if (appSettings == null) {
            // AppSettings takes the App and reads Prefs through getPrefs, which builds Prefs first
            // if needed.
            appSettings = new AppSettings(this);
        }
        return appSettings;
    }

    /**
     * One shader cache per GL cache id, that is per kind of GL surface.
     */
    public synchronized ShaderCache getShaderCache(String glCacheId) {
        // computeIfAbsent builds a cache only the first time an id is asked for; a second call
        // with the same id returns that instance, so two surfaces with one id share a ShaderCache.
        // The method lock guards the HashMap, which does not lock on its own.
        return shaderCaches.computeIfAbsent(glCacheId, id -> new ShaderCache(this));
    }

    /**
     * One texture cache per GL cache id, that is per kind of GL surface.
     */
    public synchronized TextureCache getTextureCache(String glCacheId) {
        // Same keying as the shader caches, in a separate map, so one id can have both a shader
        // cache and a texture cache.
        return textureCaches.computeIfAbsent(glCacheId, id -> new TextureCache(this));
    }

    public synchronized Dao getDao() {
        if (dao == null) {
            // Dao needs the settings, so getAppSettings builds them first if they do not exist
            // yet.
            dao = new Dao(this, getAppSettings());
        }
        return dao;
    }

    public FileManager getFileManager() {
        if (fileManager == null) {
            fileManager = new FileManager(this);
        }
        return fileManager;
    }

    public UpdateManager getUpdateManager() {
        if (updateManager == null) {
            // The first call builds Dao, FileManager and AppSettings as needed before building the
            // UpdateManager.
            updateManager = new UpdateManager(this, getDao(), getFileManager(), getAppSettings());
        }
        return updateManager;
    }

    /**
     * A new one each time, so that it reads the account as Prefs holds it now.
     */
    public SessionManager getSessionManager() {
        return new SessionManager(this);
    }
}
