// Stand-in for Android's part at the app's process start, which Robolectric leaves to the caller:
// brings up the catalog stand-in and creates the manifest's content providers (Firebase, Picasso,
// the sticker provider, the FileProvider) in their init order.
package com.midatec.whatsappstickers;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Comparator;

public class AndroidHost {
    @SuppressWarnings("unchecked")
    public static void start() throws Exception {
        CatalogServer.start();
        Context app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> -p.initOrder));
        // On a device these providers are created before the Application's onCreate; here the
        // application already exists, so they come after it.
        for (ProviderInfo provider : providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }
}
