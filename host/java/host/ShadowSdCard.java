package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's part of a removable SD card: Robolectric's context lists one external files folder
 * only, where a phone with a card lists the card's app folder as well. {@link #insert()} mounts a
 * card; while one is in, getExternalFilesDirs lists its app folder after the built-in one.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowSdCard extends ShadowContextImpl {
    private static File card;
    private static File appFolder;

    /** Mounts a removable card beside the built-in storage (which is mounted too, as on a phone) and returns it. */
    public static File insert() {
        card = ShadowEnvironment.addExternalDir("sdcard1");
        appFolder = new File(card, "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files");
        appFolder.mkdirs();
        // Robolectric answers per folder where a phone answers per volume: the card and the app's folder on it.
        for (File onCard : new File[] {card, appFolder}) {
            ShadowEnvironment.setExternalStorageRemovable(onCard, true);
            ShadowEnvironment.setExternalStorageState(onCard, Environment.MEDIA_MOUNTED);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return card;
    }

    /** Takes the card out (the state each run starts from). */
    public static void remove() {
        card = null;
    }

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        File builtIn = getExternalFilesDir(type);
        if (card == null) {
            return new File[] {builtIn};
        }
        File onCard = type == null ? appFolder : new File(appFolder, type);
        onCard.mkdirs();
        return new File[] {builtIn, onCard};
    }

    /** The app's services by class name, created once whether started or bound first, as on a device. */
    static final Map<String, ServiceController<? extends Service>> created = new HashMap<>();

    /**
     * The system's part of binding to one of the app's own services (kept here, as Robolectric takes
     * one shadow of ContextImpl per run): Robolectric hands the connection a null binder, where a
     * device creates the service once and hands on what its onBind returns.
     */
    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName name = intent.getComponent();
        if (name != null && name.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            ServiceController<? extends Service> controller = created.get(name.getClassName());
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(e);
                }
                created.put(name.getClassName(), controller);
            }
            Service service = controller.get();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
            // A device calls onServiceDisconnected only when the service's process dies, not on unbindService.
            shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        }
        boolean bound = super.bindService(intent, connection, flags);
        // Robolectric lists a bind among the started services; on a device a bind starts none (no onStartCommand).
        java.util.List<Intent.FilterComparison> started = ReflectionHelpers.getField(
                Shadow.extract(ShadowInstrumentation.getInstrumentation()), "startedServices");
        started.removeIf(recorded -> recorded.getIntent() == intent);
        return bound;
    }

    /** Forgets the services created so far (each run starts with none). */
    public static void forgetServices() {
        created.clear();
    }
}
