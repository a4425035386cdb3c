// Stand-in for Bukkit's org.bukkit.configuration.file.YamlConfiguration: loads and saves YAML through SnakeYAML; maps
// read from YAML become sections, maps inside lists stay maps.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

import standin.StandInServer;

/**
 * Parsing stays private here, with no public loadFromString or load(File). A bad document raises
 * IllegalArgumentException inside loadConfiguration, where Bukkit raises
 * InvalidConfigurationException, and both are logged there. Comments and headers are neither kept
 * on load nor written on save, unlike Bukkit, which carries them through.
 */
public class YamlConfiguration extends FileConfiguration {

    public YamlConfiguration() {
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException | NoSuchFileException missing) {
            // A missing file reads as an empty configuration.
        } catch (IOException | RuntimeException error) {
            StandInServer.severe("Cannot load " + file, error);
        }
        return configuration;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            for (int read; (read = reader.read(buffer)) != -1; ) text.append(buffer, 0, read);
            configuration.load(text.toString());
        } catch (IOException | RuntimeException error) {
            StandInServer.severe("Cannot load configuration from stream", error);
        }
        return configuration;
    }

    @Override
    public String saveToString() {
        if (map.isEmpty()) return "";
        return yaml().dump(plain(this));
    }

    private void load(String text) {
        Object root = yaml().load(text);
        if (root == null) return;
        if (!(root instanceof Map<?, ?> values)) throw new IllegalArgumentException("Top level is not a Map.");
        fill(this, values);
    }

    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> child) fill(section.createSection(key), child);
            else section.set(key, entry.getValue());
        }
    }

    /** Sections, at any depth, are written as plain maps. */
    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) copy.put(key, plain(section.get(key)));
            return copy;
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            map.forEach((key, child) -> copy.put(key, plain(child)));
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            list.forEach(child -> copy.add(plain(child)));
            return copy;
        }
        return value;
    }

    private static Yaml yaml() {
        DumperOptions dumper = new DumperOptions();
        dumper.setIndent(2);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setSplitLines(false);
        LoaderOptions loader = new LoaderOptions();
        return new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
    }
}
