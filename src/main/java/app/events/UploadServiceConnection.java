package app.events;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import privero.app.MainActivity;
import privero.app.UploadService;

/** Hands the bound upload service to the main activity. */
public final class UploadServiceConnection implements ServiceConnection {
    public final MainActivity activity;
    public UploadServiceConnection(MainActivity mainActivity){
        this.activity = mainActivity;
    }
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        // Works only with the in-process UploadBinder, since any other binder fails this cast.
        UploadService myService = ((UploadBinder) binder).service;
        activity.uploadService = myService;
        activity.uploadService.mainActivity = activity;
        // The flags are set before the menu refresh so that it already sees the service as bound.
        activity.serviceBound = true;
        activity.serviceBinding = false;
        activity.updateToolbar();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag is reset, and the service reference stays in place.
        activity.serviceBound = false;
    }
}
