// Stand-in server: a plug-in's java.util.logging.Logger, printing "[Name] message", "[Name] WARN: message" or
// "[Name] SEVERE: message", followed by the exception when there is one.
package standin;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

final class StandInLogger extends Logger {
    private static final SimpleFormatter FORMATTER = new SimpleFormatter();
    private final String prefix;

    StandInLogger(String pluginName) {
        super(pluginName, null);
        this.prefix = "[" + pluginName + "] ";
        setUseParentHandlers(false);
    }

    @Override
    public void log(LogRecord record) {
        if (!isLoggable(record.getLevel())) return;
        int level = record.getLevel().intValue();
        String tag = level >= Level.SEVERE.intValue() ? "SEVERE: " : level >= Level.WARNING.intValue() ? "WARN: " : "";
        StandInServer.printWithError(prefix + tag + FORMATTER.formatMessage(record), record.getThrown());
    }
}
