/*
 * Stand-in for the messaging service, which can't be had here: a small HTTP server on a loopback port
 * that answers the REST calls of the fetch tasks (a user by uid or by app key and username, a group,
 * a group's members) from the users and groups put into it, and 404 for anything else.
 * Tests and the example start it and point JMessageGlobals.serverUrl at getUrl().
 */
package cn.zensaro.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cn.jpush.im.android.api.model.GroupMemberInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MessagingServiceStub {

    private final HttpServer server;
    private final Map<Long, JsonObject> users = new ConcurrentHashMap<>();
    private final Map<Long, JsonObject> groups = new ConcurrentHashMap<>();
    private final Map<Long, JsonArray> members = new ConcurrentHashMap<>();

    public MessagingServiceStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void addUser(long uid, String username, String appKey) {
        JsonObject user = new JsonObject();
        user.addProperty("userID", uid);
        user.addProperty("userName", username);
        user.addProperty("appKey", appKey);
        users.put(uid, user);
    }

    public void addGroup(long groupId, String name, long ownerUid, long... memberUids) {
        JsonObject group = new JsonObject();
        group.addProperty("groupID", groupId);
        group.addProperty("groupName", name);
        groups.put(groupId, group);
        JsonArray list = new JsonArray();
        for (long uid : memberUids) {
            JsonObject member = new JsonObject();
            member.addProperty("uid", uid);
            member.addProperty("type", (uid == ownerUid ? GroupMemberInfo.Type.group_owner
                    : GroupMemberInfo.Type.group_member).getValue());
            list.add(member);
        }
        members.put(groupId, list);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Object body = null;
        try {
            if (path.length == 3 && path[1].equals("users")) {
                body = users.get(Long.parseLong(path[2]));
            } else if (path.length == 4 && path[1].equals("users")) {
                for (JsonObject user : users.values()) {
                    if (user.get("appKey").getAsString().equals(path[2])
                            && user.get("userName").getAsString().equals(path[3])) {
                        body = user;
                    }
                }
            } else if (path.length == 3 && path[1].equals("groups")) {
                body = groups.get(Long.parseLong(path[2]));
            } else if (path.length == 4 && path[1].equals("groups") && path[3].equals("members")) {
                body = members.get(Long.parseLong(path[2]));
            }
        } catch (NumberFormatException e) {
            body = null;
        }
        byte[] bytes = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
