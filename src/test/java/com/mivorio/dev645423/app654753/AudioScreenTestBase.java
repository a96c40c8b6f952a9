package com.mivorio.dev645423.app654753;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the Audio180708 and Audio180714 screen tests share: the screen opened on the real
 * AudioService and AudioCacheService, what it starts handed to them and to its manager, its menus
 * built as a user opens them, and a stream status page served on 127.0.0.1.
 */
abstract class AudioScreenTestBase<S extends Activity> {

    static final String PKG = "com.mivorio.dev645423.app654753";

    final Application app = RuntimeEnvironment.getApplication();
    private final Class<S> screenClass;
    private final Class<?> managerClass;
    AudioService audio;
    AudioCacheService cache;
    final List<Intent> otherStarts = new ArrayList<>();
    final List<String> startedActions = new ArrayList<>();
    ActivityController<S> controller;
    S screen;
    private HttpServer server;

    AudioScreenTestBase(Class<S> screenClass, Class<?> managerClass) {
        this.screenClass = screenClass;
        this.managerClass = managerClass;
    }

    /** Hands an intent to the screen's playlist manager. */
    abstract void toManager(Intent intent);

    /** The screen's track list. */
    abstract ListView list();

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent start = new Intent(PKG + ".audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), audio.onBind(start));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        deliverStarted();
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
        DataSource.reset();
    }

    /** Hands what the screen started to the real manager and player, until nothing more is started. */
    void deliverStarted() {
        Intent intent;
        int id = 1;
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String cls = intent.getComponent().getClassName();
            startedActions.add(intent.getAction());
            if (cls.equals(managerClass.getName()))
                toManager(intent);
            else if (cls.equals(AudioService.class.getName()))
                audio.onStartCommand(intent, 0, id++);
            else
                otherStarts.add(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    AudioItem item(int position) {
        return (AudioItem) list().getAdapter().getItem(position);
    }

    /** The row's context menu as a long press builds it; the item of that group. */
    MenuItem contextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        }
        return null;
    }

    Menu optionsMenu() {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Presses a button of the latest dialog (the permission requests). */
    void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** Serves /7.html with the code and page given once release opens; returns the stream's URI. */
    String serveStatus(int code, String page, CountDownLatch release, AtomicInteger hits) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** A text of the info dialog (dialog 2), null while its section is hidden. */
    String infoText(int id) {
        TextView view = (TextView) shadowOf(screen).getDialogById(2).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    boolean showing(int dialog) {
        Dialog d = shadowOf(screen).getDialogById(dialog);
        return d != null && d.isShowing();
    }
}
