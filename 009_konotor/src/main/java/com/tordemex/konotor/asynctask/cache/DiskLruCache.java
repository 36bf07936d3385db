package com.tordemex.konotor.asynctask.cache;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A bounded cache of files in one directory, with the API of the Apache-2.0 DiskLruCache library.
 * Each key has valueCount values, stored as the files "key.0", "key.1", … An edit writes to
 * "key.N.tmp" files that commit renames into place, so readers never see half-written values.
 * When the values grow past maxSize bytes, the least recently used entries are deleted.
 *
 * No journal is kept: recency lives in memory and in the files' modification times, which open()
 * reads back. A small "cache.version" file records appVersion and valueCount; when either differs
 * the old entries are dropped.
 */
public final class DiskLruCache implements Closeable {

    private static final String VERSION_FILE = "cache.version";
    private static final String TEMP_SUFFIX = ".tmp";
    private static final Pattern KEY_PATTERN = Pattern.compile("[a-z0-9_-]{1,120}");

    private final File directory;
    private final int appVersion;
    private final int valueCount;
    private final long maxSize;
    private long size = 0;
    private boolean closed = false;

    /** Access order, so iteration starts at the least recently used entry. */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<String, Entry>(0, 0.75f, true);

    private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize) {
        this.directory = directory;
        this.appVersion = appVersion;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /**
     * Opens the cache in directory, creating it if needed, and loads the entries already there.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        if (valueCount <= 0) {
            throw new IllegalArgumentException("valueCount <= 0");
        }
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
        if (!cache.versionMatches()) {
            deleteContents(directory);
            cache.writeVersion();
        }
        cache.loadEntries();
        cache.trimToSize();
        return cache;
    }

    /**
     * Returns a snapshot of the entry, or null when it is absent or not readable. The snapshot's
     * streams are opened here, so a later removal does not affect a reader.
     */
    public synchronized Snapshot get(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        Entry entry = entries.get(key);
        if (entry == null || !entry.readable) {
            return null;
        }
        InputStream[] ins = new InputStream[valueCount];
        try {
            for (int i = 0; i < valueCount; i++) {
                ins[i] = new FileInputStream(entry.getCleanFile(i));
            }
        } catch (FileNotFoundException e) {
            // A file was removed behind the cache's back; the entry is dropped.
            for (InputStream in : ins) {
                closeQuietly(in);
            }
            removeEntry(entry);
            return null;
        }
        entry.getCleanFile(0).setLastModified(System.currentTimeMillis());
        return new Snapshot(key, ins);
    }

    /**
     * Returns an editor for the entry, or null when another edit of it is in progress.
     */
    public synchronized Editor edit(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry(key);
            entries.put(key, entry);
        } else if (entry.currentEditor != null) {
            return null;
        }
        Editor editor = new Editor(entry);
        entry.currentEditor = editor;
        return editor;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    /**
     * Makes sure the size bound holds. Values are written straight to their files, so there is
     * nothing else to write out.
     */
    public synchronized void flush() throws IOException {
        checkNotClosed();
        trimToSize();
    }

    /**
     * Aborts edits in progress and closes the cache. Calling it again does nothing.
     */
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        for (Entry entry : new ArrayList<Entry>(entries.values())) {
            if (entry.currentEditor != null) {
                entry.currentEditor.abortUnlocked();
            }
        }
        trimToSize();
        closed = true;
    }

    /**
     * Closes the cache and deletes the directory with everything in it.
     */
    public void delete() throws IOException {
        close();
        deleteContents(directory);
        directory.delete();
    }

    private void checkNotClosed() {
        if (closed) {
            throw new IllegalStateException("cache is closed");
        }
    }

    private void validateKey(String key) {
        if (key == null || !KEY_PATTERN.matcher(key).matches()) {
            throw new IllegalArgumentException("keys must match " + KEY_PATTERN.pattern() + ": \"" + key + "\"");
        }
    }

    private void trimToSize() throws IOException {
        Iterator<Entry> it = new ArrayList<Entry>(entries.values()).iterator();
        while (size > maxSize && it.hasNext()) {
            Entry eldest = it.next();
            if (eldest.currentEditor == null && eldest.readable) {
                removeEntry(eldest);
            }
        }
    }

    private void removeEntry(Entry entry) throws IOException {
        for (int i = 0; i < valueCount; i++) {
            File file = entry.getCleanFile(i);
            if (file.exists() && !file.delete()) {
                throw new IOException("failed to delete " + file);
            }
            size -= entry.lengths[i];
            entry.lengths[i] = 0;
        }
        entry.readable = false;
        entries.remove(entry.key);
    }

    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        Entry entry = editor.entry;
        if (entry.currentEditor != editor) {
            throw new IllegalStateException("edit already finished");
        }
        if (success && !entry.readable) {
            // A new entry needs every value.
            for (int i = 0; i < valueCount; i++) {
                if (!editor.written[i] || !entry.getDirtyFile(i).exists()) {
                    abortUnlocked(editor);
                    throw new IllegalStateException("Newly created entry didn't create value for index " + i);
                }
            }
        }
        for (int i = 0; i < valueCount; i++) {
            File dirty = entry.getDirtyFile(i);
            if (success && editor.written[i] && dirty.exists()) {
                File clean = entry.getCleanFile(i);
                if (clean.exists() && !clean.delete()) {
                    throw new IOException("failed to delete " + clean);
                }
                if (!dirty.renameTo(clean)) {
                    throw new IOException("failed to rename " + dirty);
                }
                long newLength = clean.length();
                size = size - entry.lengths[i] + newLength;
                entry.lengths[i] = newLength;
            } else {
                dirty.delete();
            }
        }
        entry.currentEditor = null;
        if (success) {
            entry.readable = true;
        } else if (!entry.readable) {
            entries.remove(entry.key);
        }
        trimToSize();
    }

    private void abortUnlocked(Editor editor) {
        Entry entry = editor.entry;
        for (int i = 0; i < valueCount; i++) {
            entry.getDirtyFile(i).delete();
        }
        entry.currentEditor = null;
        if (!entry.readable) {
            entries.remove(entry.key);
        }
    }

    private boolean versionMatches() {
        File file = new File(directory, VERSION_FILE);
        if (!file.exists()) {
            return false;
        }
        char[] buf = new char[64];
        FileReader reader = null;
        try {
            reader = new FileReader(file);
            int n = reader.read(buf);
            return n > 0 && new String(buf, 0, n).trim().equals(appVersion + " " + valueCount);
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(reader);
        }
    }

    private void writeVersion() throws IOException {
        FileWriter writer = new FileWriter(new File(directory, VERSION_FILE));
        try {
            writer.write(appVersion + " " + valueCount + "\n");
        } finally {
            writer.close();
        }
    }

    /**
     * Rebuilds the entries from the files in the directory. Leftover temp files and entries that
     * miss a value are deleted. Older files count as less recently used.
     */
    private void loadEntries() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        Map<String, File[]> found = new HashMap<String, File[]>();
        for (File file : files) {
            String name = file.getName();
            if (name.equals(VERSION_FILE)) {
                continue;
            }
            if (name.endsWith(TEMP_SUFFIX)) {
                file.delete();
                continue;
            }
            int dot = name.lastIndexOf('.');
            int index = -1;
            if (dot > 0) {
                try {
                    index = Integer.parseInt(name.substring(dot + 1));
                } catch (NumberFormatException e) {
                    index = -1;
                }
            }
            String key = dot > 0 ? name.substring(0, dot) : name;
            if (index < 0 || index >= valueCount || !KEY_PATTERN.matcher(key).matches()) {
                file.delete();
                continue;
            }
            File[] values = found.get(key);
            if (values == null) {
                values = new File[valueCount];
                found.put(key, values);
            }
            values[index] = file;
        }
        List<Entry> loaded = new ArrayList<Entry>();
        for (Map.Entry<String, File[]> e : found.entrySet()) {
            File[] values = e.getValue();
            if (Arrays.asList(values).contains(null)) {
                for (File f : values) {
                    if (f != null) {
                        f.delete();
                    }
                }
                continue;
            }
            Entry entry = new Entry(e.getKey());
            for (int i = 0; i < valueCount; i++) {
                entry.lengths[i] = values[i].length();
                size += entry.lengths[i];
            }
            entry.readable = true;
            entry.lastUsed = values[0].lastModified();
            loaded.add(entry);
        }
        Collections.sort(loaded, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return a.lastUsed < b.lastUsed ? -1 : (a.lastUsed == b.lastUsed ? 0 : 1);
            }
        });
        for (Entry entry : loaded) {
            entries.put(entry.key, entry);
        }
    }

    private static void deleteContents(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            if (!file.delete() && file.exists()) {
                throw new IOException("failed to delete " + file);
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The values of one entry as they were when get() returned.
     */
    public final class Snapshot implements Closeable {
        private final String key;
        private final InputStream[] ins;

        private Snapshot(String key, InputStream[] ins) {
            this.key = key;
            this.ins = ins;
        }

        public InputStream getInputStream(int index) {
            return ins[index];
        }

        @Override
        public void close() {
            for (InputStream in : ins) {
                closeQuietly(in);
            }
        }
    }

    /**
     * Writes new values for one entry; nothing is visible until commit().
     */
    public final class Editor {
        private final Entry entry;
        private final boolean[] written;

        private Editor(Entry entry) {
            this.entry = entry;
            this.written = new boolean[valueCount];
        }

        public OutputStream newOutputStream(int index) throws IOException {
            synchronized (DiskLruCache.this) {
                if (entry.currentEditor != this) {
                    throw new IllegalStateException("edit already finished");
                }
                File dirty = entry.getDirtyFile(index);
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                OutputStream out = new FileOutputStream(dirty);
                written[index] = true;
                return out;
            }
        }

        public void commit() throws IOException {
            completeEdit(this, true);
        }

        private void abortUnlocked() {
            DiskLruCache.this.abortUnlocked(this);
        }
    }

    private final class Entry {
        private final String key;
        private final long[] lengths;
        private boolean readable;
        private long lastUsed;
        private Editor currentEditor;

        private Entry(String key) {
            this.key = key;
            this.lengths = new long[valueCount];
        }

        File getCleanFile(int i) {
            return new File(directory, key + "." + i);
        }

        File getDirtyFile(int i) {
            return new File(directory, key + "." + i + TEMP_SUFFIX);
        }
    }
}
