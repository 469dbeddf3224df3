/*
 * Stand-in for Safe's sync server, which can't be had: a small working
 * server, JDK only, for trying and testing the synchronization.
 *
 *   java stubs/SyncServer.java ROOTPASSWORD FOLDER
 *
 * listens on port 8080 under /services/. Each operation is a POST to
 * /services/OPERATION with the argument as the UTF-8 body; the answer's body
 * is the result.
 *   verifyRootHash  "true" only for the Base64 of the MD5 of ROOTPASSWORD
 *   sendNew         adds the catalog's entries to FOLDER/safe.xml
 *   sendUpdated     replaces the entries with the same creation time
 *   sendDeleted     removes the entries with the same creation time
 *   fetchNew, fetchUpdated, fetchDeleted
 *                   hand out at most ten entries of FOLDER/new.xml,
 *                   updated.xml and deleted.xml, taking them from the file;
 *                   an empty catalog when none are left
 * Catalogs are version 2, as Safe's CatalogWriter writes them.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SyncServer {
    private static final String ENTRY = "EncryptedSafeElement";
    private static final String CREATED = "Создан";

    private final String rootHash;
    private final File folder;

    SyncServer(String rootPassword, File folder) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(rootPassword.getBytes(StandardCharsets.UTF_8));
        this.rootHash = Base64.getEncoder().encodeToString(md5);
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args[1]);
        folder.mkdirs();
        SyncServer server = new SyncServer(args[0], folder);
        HttpServer http = HttpServer.create(new InetSocketAddress(8080), 0);
        http.createContext("/services/", server::handle);
        http.start();
        System.out.println("SyncServer listening on port 8080, keeping " + new File(folder, "safe.xml"));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String operation = exchange.getRequestURI().getPath().substring("/services/".length());
        String argument = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        try {
            answer = call(operation, argument);
        } catch (Exception e) {
            e.printStackTrace();
            answer = null;
        }
        System.out.println(operation + " -> " + (answer == null ? "error" : answer.length() + " chars"));
        byte[] body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 500 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private String call(String operation, String argument) throws Exception {
        File safe = new File(folder, "safe.xml");
        switch (operation) {
            case "verifyRootHash":
                return Boolean.toString(rootHash.equals(argument));
            case "sendNew": {
                List<Element> entries = read(safe);
                entries.addAll(parse(argument));
                write(safe, entries);
                return "";
            }
            case "sendUpdated":
            case "sendDeleted": {
                List<Element> entries = read(safe);
                for (Element sent : parse(argument)) {
                    entries.removeIf(e -> created(e).equals(created(sent)));
                    if (operation.equals("sendUpdated")) {
                        entries.add(sent);
                    }
                }
                write(safe, entries);
                return "";
            }
            case "fetchNew":
                return handOut(new File(folder, "new.xml"));
            case "fetchUpdated":
                return handOut(new File(folder, "updated.xml"));
            case "fetchDeleted":
                return handOut(new File(folder, "deleted.xml"));
            default:
                throw new IllegalArgumentException("unknown operation " + operation);
        }
    }

    /** Takes at most ten entries from the file and returns them as a catalog. */
    private String handOut(File file) throws Exception {
        List<Element> entries = read(file);
        List<Element> out = new ArrayList<>(entries.subList(0, Math.min(10, entries.size())));
        if (!out.isEmpty()) {
            write(file, entries.subList(out.size(), entries.size()));
        }
        ByteArrayOutputStream catalog = new ByteArrayOutputStream();
        serialize(out, new StreamResult(catalog));
        return catalog.toString(StandardCharsets.UTF_8);
    }

    private static String created(Element entry) {
        return entry.getElementsByTagName(CREATED).item(0).getTextContent().trim();
    }

    private static List<Element> read(File file) throws Exception {
        if (!file.exists()) {
            return new ArrayList<>();
        }
        return entries(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file));
    }

    private static List<Element> parse(String catalog) throws Exception {
        return entries(DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(catalog.getBytes(StandardCharsets.UTF_8))));
    }

    private static List<Element> entries(Document document) {
        List<Element> entries = new ArrayList<>();
        NodeList nodes = document.getDocumentElement().getElementsByTagName(ENTRY);
        for (int i = 0; i < nodes.getLength(); i++) {
            entries.add((Element) nodes.item(i));
        }
        return entries;
    }

    private static void write(File file, List<Element> entries) throws Exception {
        serialize(entries, new StreamResult(file));
    }

    private static void serialize(List<Element> entries, StreamResult result) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = document.createElement("SafeCatalog");
        root.setAttribute("version", "2");
        document.appendChild(root);
        for (Element entry : entries) {
            Node copy = document.importNode(entry, true);
            root.appendChild(copy);
        }
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), result);
    }
}
