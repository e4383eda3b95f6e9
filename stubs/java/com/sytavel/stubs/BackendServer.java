// Stand-in for the app's backend server, for tests and local runs; not the real service.
package com.sytavel.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * In-memory server for the paths under /api/ that DataContext calls. State comes from the
 * classpath resource /backend-seed.json, freshly on every start(); every write changes later reads.
 * The token travels in the header "token"; success is HTTP 200, failures are 401/404/400 with no body.
 */
public class BackendServer {

    /** One received request; path is relative to url() and keeps its query string. */
    public static class Request {
        public final String method;
        public final String path;
        public final String token;
        public final byte[] body;

        Request(String method, String path, String token, byte[] body) {
            this.method = method;
            this.path = path;
            this.token = token;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            super("HTTP " + code, null, false, false);
            this.code = code;
        }
    }

    private static final String RESULT = "{\"result\":true}";
    private static final String NEW_VEHICLE = "{'adresseConcession':null,'lienAvisConcession':null,"
            + "'urlPlanningConcession':null,'numContrat':null,'controleTechnique':null,'listContact':["
            + "{'type':'3','telephone':'','url':null,'rappel':false,'id':null,'libelle':'Assureur','nom':''},"
            + "{'type':'4','telephone':'','url':null,'rappel':false,'id':null,'libelle':'Assistance','nom':''}]}";

    private final HttpServer server;
    private final JsonObject db;
    private final List<Request> log = new ArrayList<>();
    private int nextId = 1000;

    private BackendServer(HttpServer server, JsonObject db) {
        this.server = server;
        this.db = db;
        server.createContext("/api/", this::handle);
    }

    public static BackendServer start(int port) {
        try (Reader in = new InputStreamReader(
                BackendServer.class.getResourceAsStream("/backend-seed.json"), StandardCharsets.UTF_8)) {
            BackendServer b = new BackendServer(HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0),
                    JsonParser.parseReader(in).getAsJsonObject());
            b.server.start();
            return b;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8089).url());
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(log);
    }

    public synchronized Request last(String method, String pathPrefix) {
        for (int i = log.size() - 1; i >= 0; i--) {
            Request r = log.get(i);
            if (r.method.equals(method) && r.path.startsWith(pathPrefix)) {
                return r;
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().substring("/api/".length());
        String query = ex.getRequestURI().getRawQuery();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        Request r = new Request(ex.getRequestMethod(), query == null ? path : path + "?" + query,
                ex.getRequestHeaders().getFirst("token"), body.toByteArray());
        log.add(r);
        Map<String, String> q = new HashMap<>();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        int code = 200;
        byte[] out;
        try {
            out = route(r, path, q).getBytes(StandardCharsets.UTF_8);
        } catch (Fail f) {
            code = f.code;
            out = new byte[0];
        } catch (RuntimeException e) { // unreadable or incomplete body
            code = 400;
            out = new byte[0];
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private String route(Request r, String path, Map<String, String> q) {
        String id = path.substring(path.lastIndexOf('/') + 1);
        String key = r.method + " " + path.replaceAll("/\\d+$", "/*");
        if (key.equals("POST connexion")) {
            JsonObject o = body(r);
            JsonObject u = find(arr("users"), "login", s(o, "login"));
            String pwd = s(o, "password");
            if (u == null || pwd == null || !pwd.equals(s(u, "password"))) {
                throw new Fail(401);
            }
            String token = UUID.randomUUID().toString();
            db.getAsJsonObject("sessions").addProperty(token, s(u, "login"));
            u.add("deviceToken", o.get("deviceToken"));
            JsonObject res = new JsonObject();
            res.addProperty("token", token);
            return res.toString();
        }
        if (key.equals("POST inscriptionlibre")) {
            JsonObject o = body(r);
            String login = s(o, "login");
            if (login == null) {
                throw new Fail(400);
            }
            if (find(arr("users"), "login", login) != null) {
                return "#420";
            }
            JsonObject u = new JsonObject();
            for (String k : new String[]{"login", "password", "civilite", "nom", "prenom", "codePostal", "telephone", "deviceToken"}) {
                u.add(k, o.get(k));
            }
            u.add("vehicules", new JsonArray());
            u.add("messages", new JsonArray());
            o.add("kilometrageActuel", o.get("kilometrageDepart"));
            o.add("kilometrageAnnuel", o.get("kilometrage"));
            addVehicle(u, o);
            arr("users").add(u);
            return "true";
        }
        if (key.equals("POST inscription")) {
            if (r.body.length == 0) {
                throw new Fail(400);
            }
            JsonObject p = new JsonObject();
            for (String k : new String[]{"login", "kilometrage", "deviceToken", "os"}) {
                p.addProperty(k, q.get(k));
            }
            p.addProperty("imageSize", r.body.length);
            arr("inscriptions").add(p);
            return RESULT;
        }
        String login = r.token == null ? null : s(db.getAsJsonObject("sessions"), r.token);
        JsonObject u = find(arr("users"), "login", login);
        if (u == null) {
            throw new Fail(401);
        }
        JsonArray vehicles = u.getAsJsonArray("vehicules");
        switch (key) {
            case "PUT connexion":
                u.add("deviceToken", body(r).get("deviceToken"));
                return RESULT;
            case "GET vehicule":
                return list(vehicles);
            case "PUT vehicule/*":
                vehicle(u, id).addProperty("kilometrageAnnuel", Integer.parseInt(q.get("kmAnnuel")));
                return RESULT;
            case "POST vehicule": {
                JsonObject res = new JsonObject();
                res.addProperty("id", addVehicle(u, body(r)));
                return res.toString();
            }
            case "POST controletechnique": {
                JsonObject o = body(r);
                JsonObject ct = new JsonObject();
                ct.addProperty("date", o.get("date").getAsString());
                ct.addProperty("isPremier", o.get("isPremier").getAsBoolean());
                vehicle(u, s(o, "vehicule")).add("controleTechnique", ct);
                return RESULT;
            }
            case "PUT document/*": {
                JsonObject o = body(r);
                JsonObject d = new JsonObject();
                d.addProperty("vehiculeDocumentTitre", o.get("vehiculeDocumentTitre").getAsString());
                d.addProperty("vehiculeDocumentPhoto", o.get("vehiculeDocumentPhoto").getAsString());
                d.addProperty("id", newId());
                d.addProperty("vehiculeId", s(vehicle(u, id), "id"));
                d.addProperty("isValid", false);
                arr("documents").add(d);
                return RESULT;
            }
            case "GET document/list/*":
                return list(where("documents", "vehiculeId", s(vehicle(u, id), "id")));
            case "POST linkcontact": {
                JsonObject o = body(r);
                JsonObject v = vehicle(u, s(o, "vehicule"));
                String type = "3";
                JsonObject c = find(arr("assureurs"), "id", s(o, "contact"));
                if (c == null) {
                    type = "4";
                    c = find(arr("assistances"), "id", s(o, "contact"));
                }
                if (c == null) {
                    throw new Fail(404);
                }
                JsonObject slot = find(v.getAsJsonArray("listContact"), "type", type);
                if (slot == null) {
                    slot = new JsonObject();
                    slot.addProperty("type", type);
                    slot.add("url", JsonNull.INSTANCE);
                    v.getAsJsonArray("listContact").add(slot);
                }
                for (String k : new String[]{"id", "nom", "telephone", "libelle"}) {
                    slot.add(k, c.get(k));
                }
                slot.addProperty("rappel", true);
                return RESULT;
            }
            case "POST rappeler/*": {
                boolean known = false;
                for (JsonElement v : vehicles) {
                    known |= find(v.getAsJsonObject().getAsJsonArray("listContact"), "id", id) != null;
                }
                if (!known) {
                    throw new Fail(404);
                }
                JsonObject c = new JsonObject();
                c.addProperty("login", login);
                c.addProperty("contact", id);
                arr("rappels").add(c);
                return RESULT;
            }
            case "GET allcontactassurance":
            case "GET allcontactassistance": {
                JsonArray out = new JsonArray();
                for (JsonElement c : arr(key.endsWith("assurance") ? "assureurs" : "assistances")) {
                    out.add(pick(c.getAsJsonObject(), "id", "nom"));
                }
                return list(out);
            }
            case "GET contactassurance":
            case "GET contactassistance": {
                JsonArray out = new JsonArray();
                for (JsonElement e : vehicles) {
                    JsonObject v = e.getAsJsonObject();
                    JsonArray contacts = contacts(v, key.endsWith("assurance") ? "3" : "4");
                    if (contacts.size() > 0) {
                        JsonObject vc = new JsonObject();
                        vc.addProperty("vehiculeId", s(v, "id"));
                        vc.addProperty("vehiculeName", s(v, "libelleAffiche"));
                        vc.add("contacts", contacts);
                        out.add(vc);
                    }
                }
                return out.toString();
            }
            case "GET contactconcession": {
                JsonObject dealer = db.getAsJsonObject("dealer").deepCopy();
                JsonObject nomTypes = db.getAsJsonObject("nomTypes");
                JsonArray vcs = new JsonArray();
                for (JsonElement e : vehicles) {
                    JsonArray contacts = new JsonArray();
                    for (String type : nomTypes.keySet()) {
                        for (JsonElement c : contacts(e.getAsJsonObject(), type)) {
                            c.getAsJsonObject().add("nomType", nomTypes.get(type));
                            contacts.add(c);
                        }
                    }
                    JsonObject vc = new JsonObject();
                    vc.addProperty("vehicule", s(e.getAsJsonObject(), "libelleAffiche"));
                    vc.add("contacts", contacts);
                    vcs.add(vc);
                }
                dealer.add("vehiculeContact", vcs);
                JsonArray out = new JsonArray();
                out.add(dealer);
                return out.toString();
            }
            case "GET messagenonlu":
            case "GET messagelu":
                return list(where(u.getAsJsonArray("messages"), "statut", key.endsWith("nonlu") ? "2" : "3"));
            case "PUT messagelu":
                for (JsonElement m : where(u.getAsJsonArray("messages"), "vehicule", s(vehicle(u, q.get("vehicule")), "id"))) {
                    m.getAsJsonObject().addProperty("statut", "3");
                }
                return RESULT;
            case "GET entretien":
                return list(where("entretiens", "vehicule", s(vehicle(u, q.get("vehicule")), "id")));
            case "POST entretien": {
                JsonObject o = body(r);
                List<String> labels = new ArrayList<>();
                for (JsonElement p : o.getAsJsonArray("prestations")) {
                    labels.add(s(find(arr("prestations"), "id", s(p.getAsJsonObject(), "id")), "libelle"));
                }
                JsonObject m = new JsonObject();
                m.addProperty("id", newId());
                m.addProperty("date", o.get("date").getAsString());
                m.addProperty("type", "0");
                m.addProperty("niveauUrgence", "0");
                m.addProperty("prestations", String.join(", ", labels));
                m.addProperty("montant", o.get("montant").getAsDouble());
                m.addProperty("kilometrage", o.get("kilometrage").getAsInt());
                m.add("numFact", o.get("numFact"));
                m.addProperty("vehicule", s(vehicle(u, s(o, "vehicule")), "id"));
                m.addProperty("raisonAnnule", "");
                m.addProperty("isCertified", false);
                m.addProperty("isAnnule", false);
                m.addProperty("photoFacture", "");
                arr("entretiens").add(m);
                return RESULT;
            }
            case "POST entretien/cancel": {
                JsonObject o = body(r);
                JsonObject m = find(arr("entretiens"), "id", s(o, "id"));
                if (m == null) {
                    throw new Fail(404);
                }
                vehicle(u, s(m, "vehicule"));
                m.addProperty("isAnnule", true);
                m.addProperty("raisonAnnule", o.has("raisonAnnule") ? o.get("raisonAnnule").getAsString() : "");
                return RESULT;
            }
            case "GET entretien/last/*": {
                JsonObject best = null;
                for (JsonElement e : where("entretiens", "vehicule", s(vehicle(u, id), "id"))) {
                    JsonObject m = e.getAsJsonObject();
                    if (!m.get("isAnnule").getAsBoolean() && !"1".equals(s(m, "type"))
                            && (best == null || s(m, "date").compareTo(s(best, "date")) > 0)) {
                        best = m;
                    }
                }
                if (best == null) {
                    return "{}";
                }
                JsonObject res = pick(best, "id", "date", "numFact", "kilometrage", "isCertified", "photoFacture", "vehicule");
                res.add("vehiculeLib", best.get("prestations"));
                res.addProperty("montant", best.get("montant").getAsString());
                return res.toString();
            }
            case "POST photofacture/*": {
                if (r.body.length == 0) {
                    throw new Fail(400);
                }
                JsonObject f = new JsonObject();
                f.addProperty("vehicule", s(vehicle(u, id), "id"));
                f.addProperty("photo", Base64.getEncoder().encodeToString(r.body));
                arr("factures").add(f);
                return RESULT;
            }
            case "GET prestation":
                vehicle(u, q.get("vehicule"));
                return list(arr("prestations"));
            case "GET marque":
                return list(arr("marques"));
            case "GET modele": {
                JsonArray out = new JsonArray();
                for (JsonElement e : q.containsKey("marque") ? where("modeles", "marque", q.get("marque")) : arr("modeles")) {
                    JsonObject m = pick(e.getAsJsonObject(), "id");
                    m.addProperty("suggestion", s(find(arr("marques"), "id", s(e.getAsJsonObject(), "marque")), "suggestion")
                            + " - " + s(e.getAsJsonObject(), "nom"));
                    out.add(m);
                }
                return list(out);
            }
            case "GET version": {
                JsonArray out = new JsonArray();
                for (JsonElement e : q.containsKey("marque") ? where("versions", "marque", q.get("marque")) : arr("versions")) {
                    out.add(pick(e.getAsJsonObject(), "id", "lib"));
                }
                return list(out);
            }
            case "GET version/*": {
                JsonObject v = find(arr("versions"), "id", id);
                if (v == null) {
                    throw new Fail(404);
                }
                return pick(v, "id", "lib").toString();
            }
            case "GET photo/list/*":
                return list(where("photos", "vehiculeId", s(vehicle(u, id), "id")));
            case "PUT photo/*": {
                if (r.body.length == 0) {
                    throw new Fail(400);
                }
                JsonObject p = new JsonObject();
                p.addProperty("id", newId());
                p.addProperty("vehiculePhoto", Base64.getEncoder().encodeToString(r.body));
                p.addProperty("vehiculeId", s(vehicle(u, id), "id"));
                p.addProperty("photo", "photo_" + s(p, "id") + ".jpg");
                arr("photos").add(p);
                return RESULT;
            }
            case "DELETE photo/*": {
                JsonObject p = find(arr("photos"), "id", id);
                if (p == null) {
                    throw new Fail(404);
                }
                vehicle(u, s(p, "vehiculeId"));
                arr("photos").remove(p);
                return RESULT;
            }
            case "PUT sell": {
                JsonObject o = body(r);
                if (s(o, "vehicule_id") == null) {
                    throw new Fail(400);
                }
                vehicle(u, s(o, "vehicule_id"));
                JsonObject sale = new JsonObject();
                sale.addProperty("login", login);
                sale.add("vente", o);
                arr("ventes").add(sale);
                return RESULT;
            }
            default:
                throw new Fail(404);
        }
    }

    private String addVehicle(JsonObject u, JsonObject o) {
        String plate = s(o, "immatriculation");
        if (plate == null || plate.isEmpty()) {
            throw new Fail(400);
        }
        JsonArray vehicles = u.getAsJsonArray("vehicules");
        JsonObject v = JsonParser.parseString(NEW_VEHICLE).getAsJsonObject();
        v.addProperty("id", newId());
        String caption = ((s(o, "marque") == null ? "" : s(o, "marque")) + " " + (s(o, "modele") == null ? "" : s(o, "modele"))).trim();
        v.addProperty("libelleAffiche", caption.isEmpty() ? plate : caption);
        for (String k : new String[]{"marque", "modele", "versionId", "immatriculation", "miseEnCirculation"}) {
            v.add(k, s(o, k) == null ? JsonNull.INSTANCE : new JsonPrimitive(s(o, k)));
        }
        v.addProperty("ordre", vehicles.size() + 1);
        int current = s(o, "kilometrageActuel") == null ? 0 : o.get("kilometrageActuel").getAsInt();
        v.addProperty("kilometrageActuel", current);
        v.addProperty("kilometrageDepart", s(o, "kilometrageDepart") == null ? current : o.get("kilometrageDepart").getAsInt());
        v.addProperty("kilometrageAnnuel", s(o, "kilometrageAnnuel") == null ? 0 : o.get("kilometrageAnnuel").getAsInt());
        vehicles.add(v);
        return s(v, "id");
    }

    /** The user's vehicle with that id, or 404. */
    private JsonObject vehicle(JsonObject u, String id) {
        JsonObject v = find(u.getAsJsonArray("vehicules"), "id", id);
        if (v == null) {
            throw new Fail(404);
        }
        return v;
    }

    /** The vehicle's contacts of that type that have an id, every key a value ("" for null). */
    private JsonArray contacts(JsonObject v, String type) {
        JsonArray out = new JsonArray();
        for (JsonElement e : where(v.getAsJsonArray("listContact"), "type", type)) {
            if (s(e.getAsJsonObject(), "id") != null) {
                out.add(pick(e.getAsJsonObject(), "id", "type", "nom", "url", "telephone", "rappel", "libelle"));
            }
        }
        return out;
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    private JsonArray arr(String name) {
        return db.getAsJsonArray(name);
    }

    private JsonArray where(String name, String key, String value) {
        return where(arr(name), key, value);
    }

    private static JsonArray where(JsonArray a, String key, String value) {
        JsonArray out = new JsonArray();
        for (JsonElement e : a) {
            if (value != null && value.equals(s(e.getAsJsonObject(), key))) {
                out.add(e);
            }
        }
        return out;
    }

    private static JsonObject find(JsonArray a, String key, String value) {
        JsonArray found = where(a, key, value);
        return found.size() == 0 ? null : found.get(0).getAsJsonObject();
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject pick(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) {
            o.add(k, src.get(k) == null || src.get(k).isJsonNull() ? new JsonPrimitive("") : src.get(k));
        }
        return o;
    }

    private static String list(JsonArray a) {
        JsonObject o = new JsonObject();
        o.add("list", a);
        return o.toString();
    }

    private static JsonObject body(Request r) {
        return JsonParser.parseString(r.text()).getAsJsonObject();
    }
}
