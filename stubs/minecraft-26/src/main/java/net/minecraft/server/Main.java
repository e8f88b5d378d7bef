// Stand-in for Minecraft 26's dedicated server main: a console server in the working folder (the game
// folder). Its server thread starts the server and ticks it 20 times a second; console lines are handed to
// that thread (see the README for the lines it reads).
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Main {
    private static volatile boolean running = true;

    private Main() {}

    /**
     * The arguments are ignored here, while the game's Main parses options such as nogui and the
     * port.
     */
    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer(Path.of(""), System.out);
        Thread serverThread = new Thread(() -> {
            server.start();
            while (running) {
                long next = System.nanoTime() + 50_000_000L;
                server.tick(1);
                long sleep = (next - System.nanoTime()) / 1_000_000L;
                if (sleep > 0) try { Thread.sleep(sleep); } catch (InterruptedException stop) { running = false; }
            }
            server.stop();
        }, "Server thread");
        serverThread.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String read; (read = console.readLine()) != null && !read.trim().equals("stop"); ) {
            String line = read.stripLeading();
            String[] words = line.trim().split(" +");
            if (words[0].equals("wait") && words.length == 2) Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
            else if (!line.isBlank()) server.execute(() -> handle(server, line, words));
        }
        server.execute(() -> running = false);
        serverThread.join();
    }

    private static void handle(MinecraftServer server, String line, String[] words) {
        try {
            switch (words[0]) {
                case "join" -> server.join(words[1]);
                case "leave" -> server.leave(words[1]);
                case "op" -> server.op(words[1]);
                case "hurt" -> server.hurt(words[1]);
                case "kill" -> server.kill(words[1]);
                case "move" -> server.move(words[1], Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4]), words.length > 5 ? words[5] : null);
                case "tab" -> server.print("[tab] " + String.join(" ",
                        server.suggest(words[1], line.substring(line.indexOf('/') + 1))));
                default -> {
                    // Only a line starting with a slash, or a player name followed by one, runs as
                    // a command; the game's console runs any line as a command, with or without
                    // the slash.
                    if (line.startsWith("/")) server.command(null, line.substring(1));
                    else if (words.length > 1 && words[1].startsWith("/")) server.command(words[0], line.substring(line.indexOf('/') + 1));
                    else server.print("[error] unknown console line: " + line);
                }
            }
        } catch (Exception error) {
            server.print("[error] " + error.getMessage());
        }
    }
}
