/*
 * Each public method is one call of call(). The send methods post a catalog and drop the answer,
 * the fetch methods post an empty body and return the answer text, and verifyRootHash turns the
 * answer into a boolean. The endpoint must be set through _setProperty before any call, since
 * every URL is built from it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.xml.rpc.Stub;

/**
 * Client of the sync web service. Each operation is an HTTP POST to the
 * endpoint address plus the operation's name, with the argument as the UTF-8
 * body; the body of the answer is the result.
 */
public final class SyncService {
    private String address;

    /**
     * Only the standard endpoint address property is kept; any other name is ignored.
     */
    public final void _setProperty(String name, Object value) {
        if (Stub.ENDPOINT_ADDRESS_PROPERTY.equals(name)) {
            address = (String) value;
        }
    }

    public final boolean verifyRootHash(String rootHash) throws IOException {
        // Only the exact answer "true" counts; "TRUE", "true" followed by a newline, or any other
        // body gives false.
        return "true".equals(call("verifyRootHash", rootHash));
    }

    public final void sendDeleted(String catalog) throws IOException {
        call("sendDeleted", catalog);
    }

    public final void sendNew(String catalog) throws IOException {
        call("sendNew", catalog);
    }

    public final void sendUpdated(String catalog) throws IOException {
        call("sendUpdated", catalog);
    }

    public final String fetchDeleted() throws IOException {
        return call("fetchDeleted", "");
    }

    public final String fetchNew() throws IOException {
        return call("fetchNew", "");
    }

    public final String fetchUpdated() throws IOException {
        return call("fetchUpdated", "");
    }

    private String call(String operation, String argument) throws IOException {
        // The address and the operation name are joined with no separator, so the address must end
        // where the name should start, such as with a slash.
        HttpConnection hc = (HttpConnection) Connector.open(address + operation);
        try {
            // Content-Length is the byte count of the UTF-8 body, not the character count: "é" is
            // one character but two bytes.
            byte[] body = argument.getBytes("UTF-8");
            hc.setRequestMethod(HttpConnection.POST);
            hc.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            hc.setRequestProperty("Content-Length", Integer.toString(body.length));
            OutputStream os = hc.openOutputStream();
            os.write(body);
            os.close();
            int status = hc.getResponseCode();
            // Any status other than 200 becomes an IOException that names the operation, such as
            // "fetchNew: HTTP status 500".
            if (status != HttpConnection.HTTP_OK) {
                throw new IOException(operation + ": HTTP status " + status);
            }
            InputStream is = hc.openInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads in 1 KB chunks until end of stream, so the answer can be of any length.
            for (int n = is.read(buffer); n != -1; n = is.read(buffer)) {
                answer.write(buffer, 0, n);
            }
            is.close();
            // Decoding only after the whole body is read keeps a multi-byte UTF-8 character that
            // straddles two chunks intact.
            return new String(answer.toByteArray(), "UTF-8");
        } finally {
            hc.close();
        }
    }
}
