package com.pritelor.NetRemoteLib;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/** Test helper: a speaker's node API (per the wire contract, PIN 1234) over in-memory nodes, on loopback. */
public class FakeSpeaker implements HttpHandler
{
    final Map<String, String> values = new ConcurrentHashMap<String, String>();
    public final Map<String, TreeMap<Integer, String>> lists = new ConcurrentHashMap<String, TreeMap<Integer, String>>();
    final List<String> pendingNotifies = new ArrayList<String>();
    volatile String sessionId;
    private int nextSession = 100;
    public final HttpServer server;

    public FakeSpeaker(String address) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(address, 0), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String base()
    {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void value(String node, String typed)
    {
        values.put(node.toLowerCase(Locale.US), typed);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, List<String>> query = new TreeMap<String, List<String>>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&"))
        {
            String[] kv = pair.split("=", 2);
            if (!query.containsKey(kv[0]))
            {
                query.put(kv[0], new ArrayList<String>());
            }
            query.get(kv[0]).add(kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        if (path.length > 1 && path[1].equals("fsapi") && !"1234".equals(query.containsKey("pin") ? query.get("pin").get(0) : null))
        {
            reply(exchange, 403, "");
            return;
        }
        String sid = query.containsKey("sid") ? query.get("sid").get(0) : null;
        String op = path.length > 2 ? path[2] : "";
        if (sid != null && !sid.equals(sessionId))
        {
            reply(exchange, 404, "");
            return;
        }
        StringBuilder out = new StringBuilder("<fsapiResponse>");
        if (op.equals("GET"))
        {
            nodeReply(out, path[3]);
        }
        else if (op.equals("SET"))
        {
            String node = path[3].toLowerCase(Locale.US);
            String old = values.get(node);
            String tag = old == null ? "u8" : old.substring(1, old.indexOf('>'));
            String typed = "<" + tag + ">" + query.get("value").get(0) + "</" + tag + ">";
            values.put(node, typed);
            synchronized (pendingNotifies)
            {
                pendingNotifies.add("<notify node=\"" + node + "\"><value>" + typed + "</value></notify>");
                pendingNotifies.notifyAll();
            }
            out.append("<status>FS_OK</status>");
        }
        else if (op.equals("LIST_GET_NEXT"))
        {
            TreeMap<Integer, String> list = lists.get(path[3].toLowerCase(Locale.US));
            int max = Integer.parseInt(query.get("maxItems").get(0));
            Map<Integer, String> page = list.tailMap(Integer.parseInt(path[4]), false);
            out.append(page.isEmpty() ? "<status>FS_LIST_END</status>" : "<status>FS_OK</status>");
            int n = 0;
            for (Map.Entry<Integer, String> item : page.entrySet())
            {
                if (n++ == max)
                {
                    break;
                }
                out.append("<item key=\"").append(item.getKey()).append("\">").append(item.getValue()).append("</item>");
                if (item.getKey().equals(list.lastKey()))
                {
                    out.append("<listend/>");
                }
            }
        }
        else if (op.equals("GET_MULTIPLE"))
        {
            out = new StringBuilder("<fsapiGetMultipleResponse>");
            for (String node : query.get("node"))
            {
                out.append("<fsapiResponse><node>").append(node).append("</node>");
                nodeReply(out, node);
                out.append("</fsapiResponse>");
            }
            reply(exchange, 200, out.append("</fsapiGetMultipleResponse>").toString());
            return;
        }
        else if (op.equals("CREATE_SESSION"))
        {
            sessionId = String.valueOf(nextSession++);
            out.append("<status>FS_OK</status><sessionId>").append(sessionId).append("</sessionId>");
        }
        else if (op.equals("GET_NOTIFIES"))
        {
            synchronized (pendingNotifies)
            {
                try
                {
                    if (pendingNotifies.isEmpty())
                    {
                        pendingNotifies.wait(1000);
                    }
                }
                catch (InterruptedException e)
                {
                }
                out.append(pendingNotifies.isEmpty() ? "<status>FS_TIMEOUT</status>" : "<status>FS_OK</status>");
                for (String notify : pendingNotifies)
                {
                    out.append(notify);
                }
                pendingNotifies.clear();
            }
        }
        else if (path.length > 1 && path[1].equals("dd.xml"))
        {
            reply(exchange, 200, "<root><device><modelNumber>" + values.get("modelnumber") + "</modelNumber><iconList><icon><url>/icon.png</url></icon></iconList></device></root>");
            return;
        }
        reply(exchange, 200, out.append("</fsapiResponse>").toString());
    }

    private void nodeReply(StringBuilder out, String node)
    {
        String value = values.get(node.toLowerCase(Locale.US));
        out.append(value == null ? "<status>FS_NODE_DOES_NOT_EXIST</status>" : "<status>FS_OK</status><value>" + value + "</value>");
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException
    {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
