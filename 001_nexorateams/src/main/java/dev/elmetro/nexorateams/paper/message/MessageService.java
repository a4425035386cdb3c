package dev.elmetro.nexorateams.paper.message;

import dev.elmetro.nexorateams.paper.config.ConfigManager;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;

/** Renders MiniMessage templates, most of them read from messages.yml. */
public final class MessageService {
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private final ConfigManager configs;

    public MessageService(ConfigManager configs) { this.configs = configs; }

    public void send(CommandSender target, String key) { send(target, key, Map.of()); }

    /**
     * messages.yml is looked up on every call, because a reload replaces it. A null target (a
     * player who has left) and a missing key send nothing.
     */
    public void send(CommandSender target, String key, Map<String, Component> placeholders) {
        if (target == null) return;
        String template = configs.messages().getString(key);
        if (template == null) return;
        target.sendMessage(raw(template, placeholders));
    }

    /**
     * Each entry fills the tag of the same name with its component as given; the component's text
     * is not parsed as MiniMessage.
     */
    public Component raw(String template, Map<String, Component> placeholders) {
        TagResolver.Builder resolvers = TagResolver.builder();
        placeholders.forEach((key, value) ->
                resolvers.resolver(Placeholder.component(key, value == null ? Component.empty() : value)));
        return MINI_MESSAGE.deserialize(template, resolvers.build());
    }

    /** Renders each line of a string list, e.g. "about". */
    public List<Component> list(String key) {
        return configs.messages().getStringList(key).stream().map(line -> raw(line, Map.of())).toList();
    }
}
