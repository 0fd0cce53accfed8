package com.ralnora.minimap;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part that Robolectric only records: it creates the services that the app starts, delivers
 * their start commands, and hands a binding component the binder of the service it binds.
 */
public class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> bindable = new HashSet<>();

    /** The running service of that class, created as Android creates it on its first start or bind. */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return type.cast(controller.get());
    }

    /** Lets later bindService calls for that class connect to it, binding it as Android does. */
    public void bindable(Class<? extends Service> type) {
        Intent intent = new Intent(app, type);
        bindable.add(type.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service(type).onBind(intent));
    }

    /** Delivers every start command the app has sent, then runs what the main thread has queued. */
    public void run() throws Exception {
        for (int round = 0; round < 20; round++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null)
                // Robolectric records binds among the starts: a plain intent to a bindable service is its bind
                if (!(bindable.contains(started.getComponent().getClassName()) && started.filterEquals(new Intent().setComponent(started.getComponent()))))
                    service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(started, 0, 1);
            // Started services may work on threads of their own that post back to the main thread
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
