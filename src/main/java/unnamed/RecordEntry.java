package unnamed;

/**
 * An entry of the safe: title and content, with the times at which it was
 * created, modified and last synchronized (0 when never), and whether it is
 * marked deleted. recordId is the id of its record in the "safe" record store.
 */
public class RecordEntry {
    public String title;
    public String content;
    public long creationTime;
    public long modifiedTime;
    public long synchronizedTime;
    public boolean deleted;
    public int recordId;

    /** A new entry: created and modified now, never synchronized. */
    public RecordEntry(String title, String content) {
        this(title, content, System.currentTimeMillis(), 0, 0, false);
        this.modifiedTime = this.creationTime;
    }

    public RecordEntry(String title, String content, long creationTime, long modifiedTime,
            long synchronizedTime, boolean deleted) {
        this(title, content, creationTime, modifiedTime, synchronizedTime, deleted, 0);
    }

    public RecordEntry(String title, String content, long creationTime, long modifiedTime,
            long synchronizedTime, boolean deleted, int recordId) {
        this.title = title;
        this.content = content;
        this.creationTime = creationTime;
        this.modifiedTime = modifiedTime;
        this.synchronizedTime = synchronizedTime;
        this.deleted = deleted;
        this.recordId = recordId;
    }
}
