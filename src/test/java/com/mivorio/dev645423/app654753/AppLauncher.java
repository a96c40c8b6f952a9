/*
 * Opens one activity under Robolectric with the app's services hosted by this class, prints its
 * visible texts and saves a picture of its window. Binders are registered first, so binds made
 * while the activity is set up find them. After setup, the main looper is drained and each started
 * intent is delivered to a cached service instance until none are left. The decor view is then
 * measured, laid out and drawn at a fixed 480×800 size. The services map ties the two phases
 * together, so a service that is both bound and started is one instance with one onCreate.
 */
package com.mivorio.dev645423.app654753;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric: the home screen, or the activity named by -Dactivity=..., prints
 * the texts on screen and writes a PNG of the window (-Dshot=..., default target/<Activity>.png).
 * The app's services are hosted here: bound ones get their binders, started ones are run.
 * Run with: mvn -B test -Dtest=AppLauncher [-Dactivity=Audio180626]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        String name = System.getProperty("activity", HomeActivity.class.getName());
        // A bare class name gets HomeActivity's package, so -Dactivity=Audio180626 becomes
        // com.mivorio.dev645423.app654753.Audio180626; a name with any dot is used as given.
        if (name.indexOf('.') < 0) {
            name = HomeActivity.class.getPackage().getName() + "." + name;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        // Must come before setup: a bindService made while the activity is created, started or
        // resumed would otherwise find no binder.
        hostBoundServices();
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        runStartedServices();

        View decor = activity.getWindow().getDecorView();
        // Without an exact measure and layout the decor has no size to draw; the bitmap below uses
        // the same w and h, so the picture holds the whole window.
        int w = 480, h = 800;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);

        System.out.println("== " + cls.getSimpleName() + ": texts on screen");
        printTexts(decor);

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("shot", "target/" + cls.getSimpleName() + ".png"));
        // getAbsoluteFile is needed because a bare name such as "x.png" has a null parent; mkdirs
        // creates the default target folder if it is missing.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== window written to " + file.getAbsolutePath());
    }

    /** Robolectric runs no service by itself: the app's services here are made once and kept. */
    private final Map<String, Service> services = new HashMap<String, Service>();
    /**
     * Every intent passed to bindable, kept so runStartedServices can skip the bind calls
     * Robolectric also lists as started.
     */
    private final List<Intent> bindIntents = new ArrayList<Intent>();

    /** Hands the bound services' binders to the screens' bindService calls. */
    private void hostBoundServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        bindable(new Intent(app.getPackageName() + ".audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    private void bindable(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        bindIntents.add(intent);
        // The binder comes from the cached service's onBind for this exact intent, so the service
        // is created here once, before any screen binds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(intent.getComponent().getClassName()).onBind(intent));
    }

    private Service service(String name) throws Exception {
        // Services are cached by class name, and create() runs only on a miss, so a service's
        // onCreate runs at most once per launch.
        Service service = services.get(name);
        if (service == null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
            service = Robolectric.buildService(cls).create().get();
            services.put(name, service);
        }
        return service;
    }

    /** Runs what the screen started (an IntentService's work on this thread), until nothing is left. */
    private void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A cap of 20 deliveries ends the loop even if handling an intent keeps starting new ones;
        // skipped bind intents count toward it too.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                // The pause lets background threads finish and post to the main looper; if a
                // second drain still starts nothing, the run is over.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(app).getNextStartedService();
                if (intent == null)
                    return;
            }
            if (isBindIntent(intent))
                continue;
            Service service = service(intent.getComponent().getClassName());
            if (service instanceof IntentService) {
                // onHandleIntent is protected, so it is reached by reflection; invoke dispatches
                // to the subclass's override and runs it on this thread, finished before the next
                // round.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Robolectric lists a bindService call among the started services too. */
    private boolean isBindIntent(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            // filterEquals compares action, data, type, class and categories but not extras, so a
            // started intent matching a bind intent is skipped.
            if (bindIntent.filterEquals(intent))
                return true;
        }
        return false;
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped along with its whole subtree, and empty texts are
        // not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
