package cn.obrotec.sa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import backend.Backend;
import cn.obrotec.sa.dto.TokenDTO;
import cn.obrotec.sa.dto.base.UserDTO;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.base.UserRemoteService;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.ui.MainScreen;
import cn.obrotec.sa.util.http.AsyncCallBack;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Does the host's part for tests: the backend replacement, a fresh app state, idling, starting screens. */
public final class TestHost {
    private static Backend backend;
    private static HttpServer server;
    private static int port;

    private TestHost() {
    }

    /**
     * Starts the backend replacement with its seed (on the port of the last one, so the app's base URL holds) and
     * gives the app a fresh process state: no cached database, user or service singletons.
     */
    public static void freshStart() throws Exception {
        // work a previous test left in flight ends first, under that test's state
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (server != null) {
            server.stop(0);
        }
        backend = Backend.seeded();
        server = Backend.serve(port, backend);
        port = server.getAddress().getPort();
        System.setProperty("sa.base.url", "http://127.0.0.1:" + port);
        for (String name : new String[]{"cn.obrotec.sa.App", "cn.obrotec.sa.util.UIUtil"}) {
            clearStatics(Class.forName(name));
        }
        for (Class<?> c : singletons()) {
            clearStatics(c);
        }
    }

    /** No network: the backend's server stops; the backend keeps what it holds. */
    public static void stopBackend() {
        server.stop(0);
    }

    /** The network is back: the same backend answers again on its port. */
    public static void startBackend() throws Exception {
        server = Backend.serve(port, backend);
    }

    private static Class<?>[] singletons() throws Exception {
        String[] names = {
                "service.base.InsuranceCompanyService", "service.base.JobGroupService", "service.base.LoseReasonService",
                "service.base.TrackStateService", "service.base.UserService", "service.contact.ArriveTaskService",
                "service.contact.HistoryService", "service.contact.InsuranceService", "service.contact.RetouchTaskService",
                "service.contact.VoiceRecordService", "service.lead.CustomerService"};
        Class<?>[] out = new Class<?>[names.length];
        for (int i = 0; i < names.length; i++) {
            out[i] = Class.forName("cn.obrotec.sa." + names[i]);
        }
        return out;
    }

    private static void clearStatics(Class<?> c) throws Exception {
        for (Field f : c.getDeclaredFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive() && f.getType() != App.class) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
    }

    /** Runs the main looper until the condition holds, waiting for replies from other threads; false after 10 s. */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Logs in through the app's own remote calls, as LoginScreen does, and waits until the user is stored. */
    public static void login(String name, String password) throws Exception {
        UserRemoteService.getInstance().login(name, password, null, null, null, null, null, null,
                new AsyncCallBack<Response<TokenDTO>>() {
                    @Override
                    public void onSuccess(Response<TokenDTO> response) {
                        App.setToken(response.getData().getToken());
                        UserRemoteService.getInstance().authUser(new AsyncCallBack<Response<UserDTO>>() {
                        });
                    }
                });
        idleUntil(() -> App.getCurrentUser() != null);
    }

    /** Starts, as the system would, the activity the given one asked for last; null when it asked for none. */
    public static <T extends Activity> T startNext(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        return controller.get();
    }

    /** The phone-task list opens at today's tasks; a user scrolls up to the earlier ones. Always true, to wait on. */
    public static boolean showFirstTasks(MainScreen main) {
        ListView list = (ListView) main.findViewById(R.id.list_view_retouch_task_list_fragment);
        if (list != null) {
            list.setSelection(0);
        }
        return true;
    }

    /** The backend replacement the app talks to, to read what it holds. */
    /** A private field of a screen or view, read as the screen holds it. */
    public static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Backend backend() {
        return backend;
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public static android.content.Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
