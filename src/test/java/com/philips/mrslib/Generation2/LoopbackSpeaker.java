package com.philips.mrslib.Generation2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * Test stand-in for one speaker: answers the node API (/fsapi, see notes/wire.md) on a free port
 * of a loopback address, from in-memory node values. A SET is stored and queued as a notification for the
 * session; LIST_GET_NEXT pages through the list items given to putListItem.
 */
class LoopbackSpeaker {

    private final HttpServer mServer;
    /** node path (lower case) -> typed value, e.g. "<u8>1</u8>" */
    private final Map<String, String> mValues = new HashMap<String, String>();
    /** list node path (lower case) -> key -> item fields */
    private final Map<String, TreeMap<Long, Map<String, String>>> mLists = new HashMap<String, TreeMap<Long, Map<String, String>>>();
    private final List<String> mNotifies = new ArrayList<String>();
    private String mSessionId = null;
    private int mNextSessionId = 1000;

    LoopbackSpeaker(String address) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(address, 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/fsapi", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    /** @return "address:port", the host part of the speaker's node API URL */
    String host() {
        return mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
    }

    void start() {
        mServer.start();
    }

    void stop() {
        mServer.stop(0);
    }

    synchronized void put(String node, String type, Object value) {
        mValues.put(node.toLowerCase(), "<" + type + ">" + value + "</" + type + ">");
    }

    synchronized void putListItem(String node, long key, Map<String, String> fields) {
        TreeMap<Long, Map<String, String>> items = mLists.get(node.toLowerCase());
        if (items == null) {
            items = new TreeMap<Long, Map<String, String>>();
            mLists.put(node.toLowerCase(), items);
        }
        items.put(key, fields);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, List<String>> query = new HashMap<String, List<String>>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (!query.containsKey(name)) {
                    query.put(name, new ArrayList<String>());
                }
                query.get(name).add(value);
            }
        }
        if (!query.containsKey("pin") || !"1234".equals(query.get("pin").get(0))) {
            reply(exchange, 403, "");
            return;
        }
        String op = path.length > 2 ? path[2] : "";
        String node = path.length > 3 ? path[3].toLowerCase() : null;
        String sid = query.containsKey("sid") ? query.get("sid").get(0) : null;
        synchronized (this) {
            if (sid != null && !sid.equals(mSessionId) && !op.equals("CREATE_SESSION")) {
                reply(exchange, 404, "");
                return;
            }
        }
        String body;
        if (op.equals("CREATE_SESSION")) {
            synchronized (this) {
                mSessionId = String.valueOf(mNextSessionId++);
                mNotifies.clear();
                body = "<status>FS_OK</status><sessionId>" + mSessionId + "</sessionId>";
            }
        } else if (op.equals("DELETE_SESSION")) {
            synchronized (this) {
                mSessionId = null;
            }
            body = "<status>FS_OK</status>";
        } else if (op.equals("GET")) {
            body = get(node);
        } else if (op.equals("SET")) {
            synchronized (this) {
                String old = mValues.get(node);
                String type = old == null ? "u32" : old.substring(1, old.indexOf('>'));
                put(node, type, query.get("value").get(0));
                if (mSessionId != null) {
                    mNotifies.add("<notify node=\"" + node + "\"><value>" + mValues.get(node) + "</value></notify>");
                    notifyAll();
                }
            }
            body = "<status>FS_OK</status>";
        } else if (op.equals("LIST_GET_NEXT")) {
            body = listNext(node, Long.parseLong(path[4]), Integer.parseInt(query.get("maxItems").get(0)));
        } else if (op.equals("GET_MULTIPLE")) {
            StringBuilder multi = new StringBuilder("<fsapiGetMultipleResponse>");
            for (String n : query.get("node")) {
                multi.append("<fsapiResponse><node>").append(n).append("</node>").append(get(n.toLowerCase())).append("</fsapiResponse>");
            }
            reply(exchange, 200, multi.append("</fsapiGetMultipleResponse>").toString());
            return;
        } else if (op.equals("GET_NOTIFIES")) {
            body = waitForNotifies();
        } else {
            body = "<status>FS_FAIL</status>";
        }
        reply(exchange, 200, "<fsapiResponse>" + body + "</fsapiResponse>");
    }

    private synchronized String get(String node) {
        String value = mValues.get(node);
        if (value == null) {
            return "<status>FS_NODE_DOES_NOT_EXIST</status>";
        }
        return "<status>FS_OK</status><value>" + value + "</value>";
    }

    private synchronized String listNext(String node, long startKey, int maxItems) {
        TreeMap<Long, Map<String, String>> items = mLists.get(node);
        if (items == null) {
            return "<status>FS_NODE_DOES_NOT_EXIST</status>";
        }
        StringBuilder body = new StringBuilder("<status>FS_OK</status>");
        int count = 0;
        Long last = null;
        for (Map.Entry<Long, Map<String, String>> item : items.tailMap(startKey, false).entrySet()) {
            if (count++ == maxItems) {
                break;
            }
            body.append("<item key=\"").append(item.getKey()).append("\">");
            for (Map.Entry<String, String> field : item.getValue().entrySet()) {
                String type = field.getValue().matches("\\d+") ? "u8" : "c8_array";
                body.append("<field name=\"").append(field.getKey()).append("\"><").append(type).append(">")
                        .append(field.getValue()).append("</").append(type).append("></field>");
            }
            body.append("</item>");
            last = item.getKey();
        }
        if (last == null) {
            return "<status>FS_LIST_END</status>";
        }
        if (last.equals(items.lastKey())) {
            body.append("<listend/>");
        }
        return body.toString();
    }

    private synchronized String waitForNotifies() {
        long end = System.currentTimeMillis() + 5000;
        while (mNotifies.isEmpty() && System.currentTimeMillis() < end) {
            try {
                wait(end - System.currentTimeMillis());
            } catch (InterruptedException e) {
                break;
            }
        }
        if (mNotifies.isEmpty()) {
            return "<status>FS_TIMEOUT</status>";
        }
        StringBuilder body = new StringBuilder("<status>FS_OK</status>");
        for (String notify : mNotifies) {
            body.append(notify);
        }
        mNotifies.clear();
        return body.toString();
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
