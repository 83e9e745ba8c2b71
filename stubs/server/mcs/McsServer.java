/*
 * Stand-in for the customer-service server, which can't be had: a small HTTP server on
 * loopback with its state in memory, answering the SDK's /mcs/*.do requests and the base
 * SDK stand-in's login and push poll (wire format at the top of RKServiceBase). Its
 * enterprises come from mcs/enterprises.json. The agents' console is another program and is
 * not rebuilt: the public agent* methods below stand in for it.
 */
package mcs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class McsServer {

    /** An agent of an enterprise, as the data file gives it, and the chats it holds now. */
    static class Agent {
        JSONObject data;
        JSONObject enterprise;
        int groupId;
        List<Chat> chats = new ArrayList<Chat>();

        int id() {
            return data.optInt("id");
        }

        boolean hasRoom() {
            return data.optBoolean("online") && chats.size() < data.optInt("max");
        }
    }

    /** A chat of a customer: with the robot, waiting in the queue (agent null), or with an agent. */
    static class Chat {
        String id;
        Customer customer;
        Agent agent;
        int wantGroup;
        int wantAgent;
        boolean robot;
        int level;
        int reminders;
        List<JSONObject> messages = new ArrayList<JSONObject>();
    }

    static class Customer {
        String uid;
        String token;
        JSONObject enterprise;
        Chat chat;
        Chat robotChat;
        boolean blacklisted;
        List<JSONObject> pending = new ArrayList<JSONObject>();
    }

    private final HttpServer http;
    private final Map<String, JSONObject> enterprises = new HashMap<String, JSONObject>();
    private final Map<Integer, Agent> agents = new LinkedHashMap<Integer, Agent>();
    private final Map<String, Customer> customers = new HashMap<String, Customer>();
    private final Map<String, Chat> chats = new HashMap<String, Chat>();
    private final List<Chat> queue = new ArrayList<Chat>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<Integer, List<JSONObject>> notes = new HashMap<Integer, List<JSONObject>>();
    private final List<String> requestedPaths = new ArrayList<String>();
    private long counter = 1000;

    private McsServer() throws Exception {
        JSONArray list = new JSONObject(new String(IOUtils.toByteArray(resource("mcs/enterprises.json")), "UTF-8")).getJSONArray("enterprises");
        for (int i = 0; i < list.length(); i++) {
            JSONObject ent = list.getJSONObject(i);
            enterprises.put(ent.getString("key"), ent);
            JSONArray groups = ent.getJSONArray("groups");
            for (int g = 0; g < groups.length(); g++) {
                JSONArray members = groups.getJSONObject(g).getJSONArray("agents");
                for (int a = 0; a < members.length(); a++) {
                    Agent agent = new Agent();
                    agent.data = members.getJSONObject(a);
                    agent.enterprise = ent;
                    agent.groupId = groups.getJSONObject(g).getInt("id");
                    agents.put(agent.id(), agent);
                }
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /** Starts a server on a free loopback port. */
    public static McsServer start() throws Exception {
        McsServer server = new McsServer();
        server.http.start();
        return server;
    }

    public String getHost() {
        return http.getAddress().getAddress().getHostAddress();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Every path asked for so far, in order. */
    public synchronized List<String> getRequestedPaths() {
        return new ArrayList<String>(requestedPaths);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
        byte[] answer;
        int status = 200;
        synchronized (this) {
            requestedPaths.add(path);
            if ("GET".equals(exchange.getRequestMethod())) {
                answer = file(path.substring(1));
                status = answer == null ? 404 : 200;
            } else {
                JSONObject json;
                try {
                    json = answer(path, params(exchange.getRequestHeaders().getFirst("Content-Type"), body));
                } catch (Exception e) {
                    json = code(9999);
                }
                answer = json.toString().getBytes("UTF-8");
            }
        }
        exchange.sendResponseHeaders(status, answer == null ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        if (answer != null) {
            out.write(answer);
        }
        out.close();
    }

    private byte[] file(String fp) throws IOException {
        if (files.containsKey(fp)) {
            return files.get(fp);
        }
        InputStream in = fp.startsWith("avatars/") ? resource("mcs/" + fp) : null;
        return in == null ? null : IOUtils.toByteArray(in);
    }

    private JSONObject answer(String path, Map<String, Object> p) throws Exception {
        if ("/sdk/login.do".equals(path)) {
            return login(p);
        }
        Customer c = customers.get(str(p, "uid"));
        if (c == null || !c.token.equals(str(p, "token"))) {
            return code(1);
        }
        if ("/sdk/getPush.do".equals(path)) {
            JSONObject json = code(0).put("msgs", new JSONArray(c.pending));
            c.pending.clear();
            return json;
        } else if ("/mcs/custAllotAgent.do".equals(path)) {
            return allot(c, Integer.parseInt(str(p, "groupid")), Integer.parseInt(str(p, "agentid")));
        } else if ("/mcs/custGetWaitNumber.do".equals(path)) {
            return code(0).put("waitnum", queue.indexOf(chats.get(str(p, "chatid"))) + 1);
        } else if ("/mcs/sendMessage.do".equals(path) || "/mcs/sendMms.do".equals(path)) {
            return receive(c, p);
        } else if ("/mcs/getHisMessage.do".equals(path)) {
            return history(c, str(p, "chatid"), Long.parseLong(str(p, "sl")), Integer.parseInt(str(p, "lt")));
        } else if ("/mcs/custCommentAgent.do".equals(path)) {
            Chat chat = chats.get(str(p, "chatid"));
            int level = Integer.parseInt(str(p, "level"));
            if (chat == null || chat.customer != c || level < 1 || level > 4) {
                return code(1);
            }
            chat.level = level;
            return code(0);
        } else if ("/mcs/custNote.do".equals(path)) {
            return note(p);
        } else if ("/mcs/custLogout.do".equals(path)) {
            Chat chat = chats.get(str(p, "chatid"));
            if (chat != null && chat.customer == c) {
                end(chat);
            }
            return code(0);
        } else if ("/mcs/sendMessageToRobot.do".equals(path)) {
            return robot(c, p);
        }
        return code(1);
    }

    private JSONObject login(Map<String, Object> p) throws JSONException {
        JSONObject ent = enterprises.get(str(p, "key"));
        if (ent == null) {
            return code(2004).put("msg", "unknown enterprise key");
        }
        Customer c = new Customer();
        c.uid = "1".equals(str(p, "anonymous")) ? "guest" + next() : str(p, "uid");
        c.token = "t" + next();
        c.enterprise = ent;
        Customer old = customers.put(c.uid, c);
        if (old != null) {
            c.chat = old.chat;
            c.blacklisted = old.blacklisted;
            if (c.chat != null) {
                c.chat.customer = c;
            }
        }
        JSONObject json = code(0).put("uid", c.uid).put("token", c.token);
        for (String key : new String[] {"entname", "wec", "tot1", "tot2", "notetip", "status", "mmsmaxsize", "audiomaxduration"}) {
            json.put(key, ent.get(key));
        }
        if ("1".equals(ent.getString("status"))) {
            c.robotChat = newChat(c);
            c.robotChat.robot = true;
            for (String key : new String[] {"robotwec", "robotid", "robotname", "robotavatar"}) {
                json.put(key, ent.get(key));
            }
            json.put("chatid", c.robotChat.id);
        }
        return json;
    }

    private JSONObject allot(Customer c, int groupId, int agentId) throws JSONException {
        if (c.blacklisted) {
            return code(3010);
        }
        if (c.chat != null && c.chat.agent != null) {
            return assigned(code(3013), c.chat);
        }
        if (c.chat != null) {
            return code(3003).put("chatid", c.chat.id).put("waitnum", queue.indexOf(c.chat) + 1);
        }
        Agent fixed = agents.get(agentId);
        if (agentId != 0 && (fixed == null || fixed.enterprise != c.enterprise || !fixed.data.optBoolean("online"))) {
            return code(3006);
        }
        Chat chat = newChat(c);
        chat.wantGroup = groupId;
        chat.wantAgent = agentId;
        c.chat = chat;
        for (Agent agent : agents.values()) {
            if (agent.hasRoom() && serves(agent, chat)) {
                take(agent, chat);
                return assigned(code(0), chat);
            }
        }
        queue.add(chat);
        return code(3003).put("chatid", chat.id).put("waitnum", queue.indexOf(chat) + 1);
    }

    private JSONObject receive(Customer c, Map<String, Object> p) throws Exception {
        Chat chat = chats.get(str(p, "chatid"));
        if (chat == null || chat != c.chat) {
            return code(2001);
        }
        JSONObject msg = message(chat, 1, c.uid, chat.agent == null ? 0 : chat.agent.id())
                .put("msgid", str(p, "msgid")).put("mime", str(p, "mime"));
        if (p.get("file") instanceof byte[]) {
            byte[] data = (byte[]) p.get("file");
            if (data.length > c.enterprise.optLong("mmsmaxsize")) {
                return code(2002);
            }
            msg.put("type", "MMS");
            media(msg, str(p, "fname"), data, Integer.parseInt(str(p, "duration")));
        } else {
            msg.put("type", "TXT").put("text", str(p, "text"));
        }
        chat.messages.add(msg);
        return code(0);
    }

    private JSONObject history(Customer c, String chatId, long sl, int lt) throws JSONException {
        Chat chat = chats.get(chatId);
        if (chat == null || chat.customer != c) {
            return code(1);
        }
        List<JSONObject> older = new ArrayList<JSONObject>();
        for (JSONObject msg : chat.messages) {
            if ((sl == 0 || msg.getLong("sl") < sl) && ("TXT".equals(msg.get("type")) || "MMS".equals(msg.get("type")))) {
                older.add(msg);
            }
        }
        int unread = 0;
        for (JSONObject msg : c.pending) {
            unread += chatId.equals(msg.optString("chatid")) ? 1 : 0;
        }
        return code(0).put("msglist", new JSONArray(older.subList(Math.max(0, older.size() - lt), older.size()))).put("new", unread);
    }

    private JSONObject note(Map<String, Object> p) throws JSONException {
        if (str(p, "name") == null || str(p, "content") == null || (str(p, "tel") == null && str(p, "mail") == null)) {
            return code(1);
        }
        int agentId = Integer.parseInt(str(p, "agentid"));
        if (!notes.containsKey(agentId)) {
            notes.put(agentId, new ArrayList<JSONObject>());
        }
        notes.get(agentId).add(new JSONObject().put("uid", str(p, "uid")).put("name", str(p, "name"))
                .put("tel", str(p, "tel")).put("mail", str(p, "mail")).put("content", str(p, "content")));
        return code(0);
    }

    private JSONObject robot(Customer c, Map<String, Object> p) throws JSONException {
        Chat chat = chats.get(str(p, "chatid"));
        if (chat == null || chat != c.robotChat) {
            return code(2001);
        }
        String text = str(p, "text");
        chat.messages.add(message(chat, 1, c.uid, c.enterprise.getInt("robotid")).put("type", "TXT")
                .put("mime", "robot").put("msgid", str(p, "msgid")).put("text", text));
        JSONArray questions = c.enterprise.getJSONArray("questions");
        JSONArray found = new JSONArray();
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i);
            if ("0".equals(str(p, "qid")) ? q.getString("question").toLowerCase().contains(text.toLowerCase())
                    : q.getString("qid").equals(str(p, "qid"))) {
                found.put(new JSONObject().put("qid", q.getString("qid")).put("question", q.getString("question")).put("answer", q.getString("answer")));
            }
        }
        JSONObject reply = message(chat, 2, c.enterprise.getInt("robotid"), 0)
                .put("type", "TXT").put("mime", "robot").put("msgid", "r" + next());
        if (found.length() == 1) {
            reply.put("anstype", "1").put("text", found.getJSONObject(0).getString("answer"));
        } else if (found.length() > 1) {
            for (int i = 0; i < found.length(); i++) {
                found.getJSONObject(i).remove("answer");
            }
            reply.put("anstype", "2").put("text", "Which of these questions do you mean? Answer with its number.").put("qlist", found.toString());
        } else {
            reply.put("anstype", "1").put("text", "Sorry, I found no answer to that. Ask for an agent to talk to a person.");
        }
        push(chat, reply);
        return code(0);
    }

    // ---- the agents' side ----

    /** The chats that an agent holds now, newest last. */
    public synchronized List<String> agentChats(int agentId) {
        List<String> ids = new ArrayList<String>();
        for (Chat chat : agents.get(agentId).chats) {
            ids.add(chat.id);
        }
        return ids;
    }

    /** The messages customers left for an agent. */
    public synchronized List<JSONObject> agentNotes(int agentId) {
        return notes.containsKey(agentId) ? new ArrayList<JSONObject>(notes.get(agentId)) : new ArrayList<JSONObject>();
    }

    /** The rating that the customer gave a chat, 0 when none. */
    public synchronized int chatLevel(String chatId) {
        return chats.get(chatId).level;
    }

    /** The agent of a chat sends it a text (TXT push). */
    public synchronized void agentSendText(String chatId, String text) throws JSONException {
        Chat chat = chats.get(chatId);
        JSONObject msg = fromAgent(chat).put("type", "TXT").put("mime", "text").put("msgid", "m" + next()).put("text", text);
        chat.messages.add(msg);
        push(chat, msg);
    }

    /** The agent of a chat sends it a file (MMS push); mime is image, audio or file. */
    public synchronized void agentSendFile(String chatId, String mime, String fname, byte[] data, int duration) throws Exception {
        Chat chat = chats.get(chatId);
        JSONObject msg = fromAgent(chat).put("type", "MMS").put("mime", mime).put("msgid", "m" + next());
        media(msg, fname, data, duration);
        chat.messages.add(msg);
        push(chat, msg);
    }

    /** The agent leaves: the chat ends and the agent is free for the queue (LEV push). */
    public synchronized void agentLeave(String chatId) throws JSONException {
        Chat chat = chats.get(chatId);
        push(chat, fromAgent(chat).put("type", "LEV").put("nick", chat.agent.data.getString("nick")));
        end(chat);
    }

    /** The agent hands the chat to another agent, in a new chat (TSF push, flag 2). */
    public synchronized void agentTransfer(String chatId, int toAgentId) throws JSONException {
        Chat chat = chats.get(chatId);
        Agent to = agents.get(toAgentId);
        Chat moved = newChat(chat.customer);
        JSONObject msg = fromAgent(chat).put("type", "TSF").put("flag", 2).put("newchatid", moved.id)
                .put("sender", to.id()).put("nick", to.data.getString("nick")).put("avatar", to.data.getString("avatar"));
        push(chat, msg);
        end(chat);
        chat.customer.chat = moved;
        take(to, moved);
    }

    /** The agent puts the chat back in a queue for a group or an agent, in a new chat (TSF push, flag 4). */
    public synchronized void agentTransferToQueue(String chatId, int groupId, int agentId) throws JSONException {
        Chat chat = chats.get(chatId);
        Chat moved = newChat(chat.customer);
        moved.wantGroup = groupId;
        moved.wantAgent = agentId;
        JSONObject msg = fromAgent(chat).put("type", "TSF").put("flag", 4).put("newchatid", moved.id)
                .put("tsfgroupid", groupId).put("tsfagentid", agentId).put("waitnum", queue.size() + 1);
        push(chat, msg);
        end(chat);
        chat.customer.chat = moved;
        queue.add(moved);
    }

    /** The agent invites the customer to rate the chat (AVC push). */
    public synchronized void agentInviteRating(String chatId) throws JSONException {
        Chat chat = chats.get(chatId);
        push(chat, fromAgent(chat).put("type", "AVC"));
    }

    /** The agent blacklists the customer: the chat ends and no agent is given again (AUB push). */
    public synchronized void agentBlacklist(String chatId) throws JSONException {
        Chat chat = chats.get(chatId);
        push(chat, fromAgent(chat).put("type", "AUB"));
        chat.customer.blacklisted = true;
        end(chat);
    }

    /** The idle reminder of a chat that the customer leaves unanswered: TOT flag 1, then 2. */
    public synchronized void agentIdleReminder(String chatId) throws JSONException {
        Chat chat = chats.get(chatId);
        chat.reminders = Math.min(chat.reminders + 1, 2);
        push(chat, fromAgent(chat).put("type", "TOT").put("flag", chat.reminders));
    }

    // ---- state ----

    private Chat newChat(Customer c) {
        Chat chat = new Chat();
        chat.id = "chat" + next();
        chat.customer = c;
        chats.put(chat.id, chat);
        return chat;
    }

    private void take(Agent agent, Chat chat) {
        queue.remove(chat);
        chat.agent = agent;
        agent.chats.add(chat);
    }

    private boolean serves(Agent agent, Chat chat) {
        return agent.enterprise == chat.customer.enterprise && (chat.wantAgent != 0 ? chat.wantAgent == agent.id()
                : chat.wantGroup == 0 || chat.wantGroup == agent.groupId);
    }

    /** Ends a chat; a freed agent takes the first queued chat that it serves, and the queue hears its new places. */
    private void end(Chat chat) throws JSONException {
        queue.remove(chat);
        if (chat.customer.chat == chat) {
            chat.customer.chat = null;
        }
        Agent agent = chat.agent;
        if (agent == null) {
            return;
        }
        agent.chats.remove(chat);
        for (Chat waiting : new ArrayList<Chat>(queue)) {
            if (agent.hasRoom() && serves(agent, waiting)) {
                take(agent, waiting);
                push(waiting, fromAgent(waiting).put("type", "WEC").put("nick", agent.data.getString("nick"))
                        .put("avatar", agent.data.getString("avatar")));
            }
        }
        for (Chat waiting : queue) {
            push(waiting, message(waiting, 2, waiting.customer.uid, 0).put("type", "WAT").put("waitnum", queue.indexOf(waiting) + 1));
        }
    }

    private void push(Chat chat, JSONObject msg) {
        chat.customer.pending.add(msg);
    }

    private JSONObject fromAgent(Chat chat) throws JSONException {
        return message(chat, 2, chat.agent.id(), 0);
    }

    private JSONObject message(Chat chat, int direct, Object sender, int dest) throws JSONException {
        return new JSONObject().put("chatid", chat.id).put("sl", next()).put("direct", direct).put("sender", sender)
                .put("dest", dest).put("time", System.currentTimeMillis() / 1000);
    }

    /** Stores a file under a new fp, an image also as a thumbnail of at most 200 pixels a side. */
    private void media(JSONObject msg, String fname, byte[] data, int duration) throws Exception {
        String fp = "mms/" + next();
        files.put(fp, data);
        msg.put("fp", fp).put("fname", fname).put("size", data.length).put("duration", duration);
        BufferedImage image = "image".equals(msg.getString("mime")) ? ImageIO.read(new ByteArrayInputStream(data)) : null;
        if (image != null) {
            double scale = Math.min(1.0, 200.0 / Math.max(image.getWidth(), image.getHeight()));
            BufferedImage thumb = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)),
                    Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
            thumb.getGraphics().drawImage(image, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(thumb, "jpg", out);
            files.put(fp + "_thumb", out.toByteArray());
            msg.put("fpthumb", fp + "_thumb").put("width", image.getWidth()).put("height", image.getHeight());
        }
    }

    private JSONObject assigned(JSONObject json, Chat chat) throws JSONException {
        return json.put("agentid", chat.agent.id()).put("nick", chat.agent.data.getString("nick"))
                .put("avatar", chat.agent.data.getString("avatar")).put("chatid", chat.id);
    }

    private long next() {
        return ++counter;
    }

    private static JSONObject code(int code) {
        try {
            return new JSONObject().put("code", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(Map<String, Object> p, String key) {
        return (String) p.get(key);
    }

    /** The fields of a form or multipart body; a file part stays bytes. */
    private static Map<String, Object> params(final String contentType, final byte[] body) throws Exception {
        Map<String, Object> p = new HashMap<String, Object>();
        if (contentType != null && contentType.startsWith("multipart/")) {
            FileItemIterator items = new FileUpload().getItemIterator(new RequestContext() {
                public String getCharacterEncoding() {
                    return "UTF-8";
                }

                public String getContentType() {
                    return contentType;
                }

                public int getContentLength() {
                    return body.length;
                }

                public InputStream getInputStream() {
                    return new ByteArrayInputStream(body);
                }
            });
            while (items.hasNext()) {
                FileItemStream item = items.next();
                byte[] data = IOUtils.toByteArray(item.openStream());
                p.put(item.getFieldName(), item.isFormField() ? new String(data, "UTF-8") : data);
            }
            return p;
        }
        for (String pair : new String(body, "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return p;
    }

    private static InputStream resource(String name) {
        return McsServer.class.getClassLoader().getResourceAsStream(name);
    }
}
