// Stand-in for Bukkit's org.bukkit.configuration.file.FileConfiguration: a configuration that can be written to a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.MemorySection;

/**
 * Only save(File) and saveToString are kept, without Bukkit's load methods or options.
 */
public abstract class FileConfiguration extends MemorySection {
    protected FileConfiguration() {
    }

    public abstract String saveToString();

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
