// Stand-in backend helper: one stored table (rows keyed by id) kept as one JSON file in the data folder.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Table {
    private final File file;
    public final Map<String, Map<String, Object>> rows = new LinkedHashMap<String, Map<String, Object>>();

    @SuppressWarnings("unchecked")
    public Table(File dataDir, String name) throws IOException {
        file = new File(dataDir, name + ".json");
        if (file.exists()) {
            Map<String, Object> m = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Map.Entry<String, Object> e : m.entrySet())
                rows.put(e.getKey(), (Map<String, Object>) e.getValue());
        }
    }

    /** The next numeric key: one above the largest stored, or first when the table is empty. */
    public long nextId(long first) {
        long max = first - 1;
        for (String k : rows.keySet())
            max = Math.max(max, Long.parseLong(k));
        return max + 1;
    }

    public void save() {
        try {
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), Json.write(rows).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
