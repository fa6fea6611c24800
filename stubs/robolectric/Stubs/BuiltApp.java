// Stand-in for what the built app gives the push SDK, which Robolectric does not read here: the
// merged manifest's meta-data and requested permissions, and WorkManager's start (its
// initializer needs resources that the libraries' classes.jar files do not carry); and the phone's
// network, connected and validated, which the SDK's background work waits for.
package Stubs;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.concurrent.Executors;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class BuiltApp {
    public static void install(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        info.applicationInfo.metaData = new Bundle();
        info.requestedPermissions = new String[] {
            Manifest.permission.INTERNET, Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.VIBRATE,
            Manifest.permission.ACCESS_NETWORK_STATE, "com.google.android.c2dm.permission.RECEIVE"};
        Shadows.shadowOf(context.getPackageManager()).installPackage(info);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities network = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(network).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(network).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), network);
        // WorkManager's bookkeeping on a thread of its own (on the caller's thread its locks can
        // deadlock), each piece of work run at once there, and an in-memory database.
        Configuration work = new Configuration.Builder().setExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, work,
                new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()), true));
    }
}
