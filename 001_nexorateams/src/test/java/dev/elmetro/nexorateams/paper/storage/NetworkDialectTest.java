/*
 * Runs one end-to-end scenario once for each network dialect. The nt_ tables are wiped over plain
 * JDBC, and then a test server starts with a database.yml that points at that dialect. A team gets
 * a bank deposit and a home, the server restarts, and each value is read back through player
 * commands. After close, a direct query checks that exactly one team row, Alpha, is stored, so the
 * second migration neither duplicated nor lost it. connect and dropTables use the same host,
 * database name and credentials as the generated database.yml.
 */
package dev.elmetro.nexorateams.paper.storage;

import dev.elmetro.nexorateams.paper.TestServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The plug-in on the loopback MariaDB and PostgreSQL servers the README sets up (MYSQL uses the
 * MySQL driver against MariaDB): a team, its bank and a home survive a restart, which runs the
 * migration a second time. The tables are dropped first, so every run starts empty.
 */
class NetworkDialectTest {
    @ParameterizedTest
    @EnumSource(value = DatabaseManager.Dialect.class, names = {"MARIADB", "MYSQL", "POSTGRESQL"})
    void keepsTeamBankAndHomeAcrossRestart(DatabaseManager.Dialect dialect) throws SQLException {
        // Dropping before start means rows left by an earlier failed run cannot make the final
        // name check see more than one team.
        dropTables(dialect);
        // The enum constant is written straight into the type key, so the config reads, for
        // example, type: POSTGRESQL.
        TestServer server = TestServer.start(List.<String[]>of(new String[]{"database.yml", "type: " + dialect
                + "\nhost: 127.0.0.1\ndatabase: nexorateams\nusername: nexorateams\npassword: nexorateams\n"}));
        try {
            server.team("alice", "Alpha", "ALP");
            // eco first gives alice 100, so the deposit of 10 can succeed and the bank can show
            // 10.00 after the restart.
            server.run("eco alice 100", "alice: /team deposit 10").await("Team balance: $10.00");
            server.run("alice: /team sethome base").await("Home base saved");
            // restart returns a new server object. It is reassigned so that the finally block
            // closes the running instance and not the stopped one.
            server = server.restart();
            // settle is used because the join has no single reply line to await.
            server.run("join alice").settle();
            server.run("alice: /team info").await("[alice] Alpha");
            server.run("alice: /team bank").await("| 10.00");
            server.run("alice: /team homes").await("0: base |");
        } finally {
            server.close();
        }
        // This runs after close, so it reads what the plug-in wrote to the database.
        try (Connection connection = connect(dialect); Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT name FROM nt_teams")) {
            List<String> names = new ArrayList<>();
            while (result.next()) names.add(result.getString(1));
            assertEquals(List.of("Alpha"), names);
        }
    }

    private static Connection connect(DatabaseManager.Dialect dialect) throws SQLException {
        // 5432 for PostgreSQL. Both MariaDB and MySQL use 3306 because both drivers reach the same
        // MariaDB server.
        int port = dialect == DatabaseManager.Dialect.POSTGRESQL ? 5432 : 3306;
        return DriverManager.getConnection("jdbc:" + dialect.name().toLowerCase(Locale.ROOT) + "://127.0.0.1:" + port
                + "/nexorateams", "nexorateams", "nexorateams");
    }

    private static void dropTables(DatabaseManager.Dialect dialect) throws SQLException {
        try (Connection connection = connect(dialect); Statement statement = connection.createStatement()) {
            List<String> tables = new ArrayList<>();
            // Names are collected first and dropped afterwards, so no DROP runs while the metadata
            // result set is open. In this pattern the underscore is itself a one-character
            // wildcard, as % is for any run.
            try (ResultSet result = connection.getMetaData().getTables(connection.getCatalog(), null, "nt_%",
                    new String[]{"TABLE"})) {
                while (result.next()) tables.add(result.getString("TABLE_NAME"));
            }
            for (String table : tables) statement.execute("DROP TABLE " + table);
        }
    }
}
