package callbacks;

import android.content.Context;
import android.util.JsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import app.scan.SignatureEntry;
import app.sync.SignatureListener;

/**
 * Saves a new signature database as signatures.downloaded.json in the files folder, where
 * CacheSpec.loadSignatureDb looks first, in the JSON that CacheSpec.parseSignatureDb reads.
 */
public final class ContextCallback implements SignatureListener {
    public final int kind;
    public final Context context;

    public ContextCallback(int kind, Context context) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public void onSignaturesUpdated(String version, long generatedAt, List<SignatureEntry> entries) throws IOException {
        File target = new File(context.getFilesDir(), "signatures.downloaded.json");
        File temp = new File(context.getFilesDir(), "signatures.downloaded.json.tmp");
        try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8))) {
            writer.beginObject();
            writer.name("version").value(version);
            writer.name("generatedAt").value(generatedAt);
            writer.name("entries").beginArray();
            for (SignatureEntry entry : entries) {
                writer.beginObject();
                writer.name("sha256").value(entry.sha256);
                writer.name("threatName").value(entry.threatName);
                writer.name("family").value(entry.family);
                writer.name("severity").value(entry.severity.name().toLowerCase(Locale.ROOT));
                writer.name("reference").value(entry.reference);
                writer.endObject();
            }
            writer.endArray();
            writer.endObject();
        }
        if (!temp.renameTo(target)) {
            throw new IOException("cannot replace " + target);
        }
    }
}
