package unnamed;

/** The optional APIs that the device has, and so the features that Safe offers. */
public final class Features {
    private static Features instance;

    /** The device has the FileConnection API (JSR-75). */
    public final boolean importExportEnabled;
    /** The device has the web-services API that SyncThread is written against. */
    public final boolean syncEnabled;

    private Features() {
        importExportEnabled = System.getProperty("microedition.io.file.FileConnection.version") != null;
        boolean stub;
        try {
            Class.forName("javax.xml.rpc.Stub");
            stub = true;
        } catch (ClassNotFoundException e) {
            stub = false;
        }
        syncEnabled = stub;
    }

    public static synchronized Features getInstance() {
        if (instance == null) {
            instance = new Features();
        }
        return instance;
    }
}
