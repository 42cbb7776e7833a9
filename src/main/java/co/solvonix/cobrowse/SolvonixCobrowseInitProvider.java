/*
 * Uses a ContentProvider's startup hook to capture the Application and create an ActivityTracker
 * for it. The Application is then exposed through a static accessor. The query, insert, update,
 * delete and type methods are stubs that return null or 0. attachInfo rejects one fixed authority
 * string before normal attachment.
 */
package co.solvonix.cobrowse;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

/**
 * A Content Provider that initializes cobrowse when the application starts.
 *
 */
public final class SolvonixCobrowseInitProvider extends ContentProvider {
    /**
     * Set only in onCreate. It stays null until the system creates this provider.
     */
    public static Application application;

    /**
     * Throws IllegalStateException instead of returning null when onCreate has not yet stored the
     * Application.
     */
    public static Application getApplicationInstance() {
        if (application != null) {
            return application;
        }
        else {
            String message = "SolvonixCobrowseInitProvider is not initialized. Did you declare it in AndroidManifest.xml with the correct applicationId?";
            throw new IllegalStateException(message);
        }
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // The check runs before super.attachInfo, so the provider never attaches with that
        // authority and the process start fails.
        if ("co.solvonix.cobrowse.blitzzcobrowseioinitprovider".equals(info.authority)) {
            throw new IllegalStateException("Incorrect provider authority in manifest. This is usually caused by a missing applicationId variable in build.gradle.");
        }
        super.attachInfo(context, info);
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // With no context the method still reports success, but application stays null and
        // getApplicationInstance keeps throwing.
        if (context == null) {
            return true;
        }

        application = (Application)context.getApplicationContext();
        // The tracker instance is not kept in this class.
        new ActivityTracker(application);

        return true;
    }
}
