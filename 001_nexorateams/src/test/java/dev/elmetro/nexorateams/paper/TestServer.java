package dev.elmetro.nexorateams.paper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the plug-in from target/classes in the stand-in server, as the server loads a plug-in jar,
 * with SQLite in a temporary folder, and reads what players and the console are sent.
 */
public final class TestServer implements AutoCloseable {
    private static final Pattern TOKEN = Pattern.compile("confirm (\\w+) within");
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final StandInServer server;
    private final Path folder;
    private final Set<String> without;
    private int mark;

    private TestServer(Path folder, Set<String> without) {
        this.folder = folder;
        this.without = without;
        server = new StandInServer(folder.toFile(), lines::add, without);
    }

    public static TestServer start(String... without) {
        return start(null, without);
    }

    /** Starts with the given files written into the plug-in's data folder first (name, content). */
    public static TestServer start(List<String[]> files, String... without) {
        try {
            Path folder = Files.createTempDirectory("nexorateams");
            if (files != null) {
                for (String[] file : files) {
                    Path target = folder.resolve("plugins/NexoraTeams").resolve(file[0]);
                    Files.createDirectories(target.getParent());
                    Files.writeString(target, file[1]);
                }
            }
            return launch(folder, Set.of(without), true);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Stops this server and starts a new one on the same folder, as a server restart does. */
    public TestServer restart() {
        close();
        return launch(folder, without, true);
    }

    /** Starts in a new folder without waiting for the plug-in to finish loading. */
    public static TestServer launch() throws IOException {
        return launch(Files.createTempDirectory("nexorateams"), Set.of(), false);
    }

    private static TestServer launch(Path folder, Set<String> without, boolean loaded) {
        TestServer test = new TestServer(folder, without);
        test.server.loadPlugin(new File("target/classes"));
        test.server.start();
        if (loaded) test.await("Loaded successfully");
        return test;
    }

    public Path folder() {
        return folder.resolve("plugins/NexoraTeams");
    }

    /** Runs console lines (see the README's console verbs) and moves the read mark to the end. */
    public TestServer run(String... commands) {
        mark = lines.size();
        for (String command : commands) server.console(command);
        return this;
    }

    /** Waits up to ten seconds for a line after the mark that contains the text; the mark moves past it. */
    public String await(String text) {
        return awaitMatch(Pattern.compile(Pattern.quote(text)));
    }

    /** A player types /team with the command and waits for their line that contains the expected text. */
    public String say(String player, String command, String expected) {
        return run(player + ": /team " + command).await("[" + player + "] " + expected);
    }

    /** The token a player's /team command asks them to confirm. */
    public String token(String player, String command) {
        Matcher matcher = TOKEN.matcher(say(player, command, "Type /team confirm"));
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    public String awaitMatch(Pattern pattern) {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (System.currentTimeMillis() < deadline) {
            for (int i = mark; i < lines.size(); i++) {
                if (pattern.matcher(lines.get(i)).find()) {
                    mark = i + 1;
                    return lines.get(i);
                }
            }
            sleep(20);
        }
        return fail("No line matching " + pattern + " in:\n" + String.join("\n", since(0)));
    }

    /** Lets queued work finish, then returns the lines since the mark. */
    public List<String> settle() {
        int size;
        do {
            size = lines.size();
            server.console("wait 6");
        } while (size != lines.size());
        return since(mark);
    }

    private List<String> since(int from) {
        return new ArrayList<>(lines.subList(Math.min(from, lines.size()), lines.size()));
    }

    /** Creates a team owned by the player (who joins first) and waits until it exists. */
    public TestServer team(String player, String name, String tag) {
        run("join " + player, player + ": /team create " + name + " " + tag);
        await("[" + player + "]");
        settle();
        return this;
    }

    /** Has the owner invite the player (who joins first) and the player accept, and waits until they are in. */
    public TestServer member(String owner, String player, String team) {
        run("join " + player, owner + ": /team invite " + player);
        await("[" + owner + "] Invited");
        run(player + ": /team accept " + team);
        await("[" + player + "] You joined");
        return this;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
