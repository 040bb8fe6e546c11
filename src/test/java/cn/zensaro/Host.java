package cn.zensaro;

import org.robolectric.RuntimeEnvironment;

import cn.zensaro.biz.JMessageGlobals;
import cn.zensaro.biz.Settings;
import cn.zensaro.common.event.EventBus;
import cn.zensaro.stubs.MessagingServiceStub;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The host app's part for the tests: user 1 ("me") logged in, notifications off, the service stand-in. */
public final class Host {

    /**
     * A thread-safe list, because receivers may be called from library threads.
     */
    public static final List<Object> events = new CopyOnWriteArrayList<>();
    /**
     * Kept in a field so that unregister gets the same object that was registered; a fresh method
     * reference would not equal it.
     */
    private static final EventBus.Receiver receiver = events::add;

    private Host() {
    }

    /** Starts the stand-in with users 1 to 5 ("me", "user2" ...) and points the library at it. */
    public static MessagingServiceStub start() throws Exception {
        JMessageGlobals.appContext = RuntimeEnvironment.getApplication();
        JMessageGlobals.notificationsDisabled = true;
        Settings.setMyUserId(1);
        MessagingServiceStub stub = new MessagingServiceStub();
        for (long uid = 1; uid <= 5; uid++) {
            stub.addUser(uid, uid == 1 ? "me" : "user" + uid, "app");
        }
        JMessageGlobals.serverUrl = stub.getUrl();
        events.clear();
        // Unregistering first keeps a later start from registering the receiver twice, which would
        // record every event twice.
        EventBus.getInstance().unregister(receiver);
        EventBus.getInstance().register(receiver);
        return stub;
    }

    /** The events of that class posted so far. */
    public static <T> List<T> posted(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object event : events) {
            if (type.isInstance(event)) {
                found.add(type.cast(event));
            }
        }
        return found;
    }
}
