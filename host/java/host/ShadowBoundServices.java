package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The system's part of binding to one of the app's own services: Robolectric hands a connection a
 * null binder, where a device creates the service (once) and hands on what its onBind returns.
 * Extends the SD card's shadow, as both stand for ContextImpl.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowBoundServices extends ShadowSdCard {
    private static final Map<String, Service> bound = new HashMap<>();

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName name = intent.getComponent();
        if (name != null && name.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            Service service = bound.get(name.getClassName());
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(e);
                }
                bound.put(name.getClassName(), service);
            }
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
        return super.bindService(intent, connection, flags);
    }

    /** Forgets the services bound so far (each run starts with none). */
    public static void reset() {
        bound.clear();
    }
}
