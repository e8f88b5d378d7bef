package dev.zalvifen.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * All reads and writes run on one non-daemon thread, so a player's saves apply in submission order
 * and close() can wait for them.
 */
public final class JsonHomeStorage implements AutoCloseable {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Type HOMES_TYPE = new TypeToken<Map<String, HomeLocation>>() {}.getType();

    private final Path directory;
    private final Consumer<Throwable> errors;
    private final ExecutorService io = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "ZalviFen-Fabric-Storage");
        thread.setDaemon(false);
        return thread;
    });

    public JsonHomeStorage(Path directory, Consumer<Throwable> errors) {
        this.directory = directory;
        this.errors = errors;
    }

    public CompletableFuture<Map<String, HomeLocation>> load(UUID playerId) {
        try {
            return CompletableFuture.supplyAsync(() -> read(playerId), io);
        } catch (RejectedExecutionException stopped) {
            // After close(), loads yield no homes instead of failing.
            return CompletableFuture.completedFuture(Map.of());
        }
    }

    public CompletableFuture<Void> save(UUID playerId, Map<String, HomeLocation> homes) {
        // Copied before queuing so the caller's later edits never reach this write.
        Map<String, HomeLocation> snapshot = Map.copyOf(homes);
        try {
            return CompletableFuture.runAsync(() -> write(playerId, snapshot), io);
        } catch (RejectedExecutionException stopped) {
            errors.accept(stopped);
            return CompletableFuture.completedFuture(null);
        }
    }

    private Map<String, HomeLocation> read(UUID playerId) {
        Path file = path(playerId);
        // A missing file means the player has no homes yet.
        if (!Files.isRegularFile(file)) return Map.of();
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Map<String, HomeLocation> homes = GSON.fromJson(reader, HOMES_TYPE);
            // Gson returns null for an empty file.
            return homes == null ? Map.of() : Map.copyOf(homes);
        } catch (IOException | JsonParseException | IllegalStateException error) {
            errors.accept(error);
            try {
                // The unreadable file is moved aside under a timestamp suffix, so the next save
                // cannot overwrite its contents.
                Files.move(file, file.resolveSibling(file.getFileName() + ".corrupt-" + System.currentTimeMillis()),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException backupError) {
                errors.accept(backupError);
            }
            return Map.of();
        }
    }

    private void write(UUID playerId, Map<String, HomeLocation> homes) {
        Path file = path(playerId);
        // Writes to a sibling temp file and then moves it over the target, so a failed write
        // leaves the previous file in place.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.createDirectories(directory);
            try (BufferedWriter writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                GSON.toJson(homes, HOMES_TYPE, writer);
            }
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException error) {
            errors.accept(error);
        }
    }

    private Path path(UUID playerId) {
        return directory.resolve(playerId + ".json");
    }

    @Override
    public void close() {
        io.shutdown();
        try {
            // Waits up to 10 seconds for queued saves; whatever is still running after that is
            // interrupted and reported.
            if (!io.awaitTermination(10, TimeUnit.SECONDS)) {
                errors.accept(new IOException("Timed out flushing ZalviFen home storage"));
                io.shutdownNow();
            }
        } catch (InterruptedException interrupted) {
            io.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
