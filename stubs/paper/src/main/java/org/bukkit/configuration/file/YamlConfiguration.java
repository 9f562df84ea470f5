// Stand-in of the Paper API: org.bukkit.configuration.file.YamlConfiguration, YAML through SnakeYAML with comments kept.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.AnchorNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    /** Builds ConfigurationSerializable objects from maps that carry their "==" type. */
    private static final class Constructor extends SafeConstructor {
        Constructor(LoaderOptions options) {
            super(options);
            yamlConstructors.put(Tag.MAP, new ConstructYamlMap() {
                @Override
                public Object construct(Node node) {
                    if (node.isTwoStepsConstruction()) throw new YAMLException("Unexpected referential mapping structure. Node: " + node);
                    Map<?, ?> raw = (Map<?, ?>) super.construct(node);
                    if (!raw.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) return raw;
                    Map<String, Object> typed = new LinkedHashMap<>();
                    raw.forEach((k, v) -> typed.put(k.toString(), v));
                    try {
                        return ConfigurationSerialization.deserializeObject(typed);
                    } catch (IllegalArgumentException ex) {
                        throw new YAMLException("Could not deserialize object", ex);
                    }
                }
            });
        }

        Object construct(Node node) {
            return constructObject(node);
        }

        void flatten(MappingNode node) {
            flattenMapping(node);
        }
    }

    /** Writes sections as maps and ConfigurationSerializable objects as maps with their "==" type. */
    private static final class YamlRepresenter extends Representer {
        YamlRepresenter(DumperOptions options) {
            super(options);
            multiRepresenters.put(ConfigurationSection.class, data -> represent(((ConfigurationSection) data).getValues(false)));
            multiRepresenters.put(ConfigurationSerializable.class, data -> {
                Map<String, Object> values = new LinkedHashMap<>();
                values.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, ConfigurationSerialization.getAlias(((ConfigurationSerializable) data).getClass()));
                values.putAll(((ConfigurationSerializable) data).serialize());
                return represent(values);
            });
            multiRepresenters.remove(Enum.class);
        }
    }

    @Override
    public String saveToString() {
        DumperOptions dumper = new DumperOptions();
        dumper.setIndent(options().indent());
        dumper.setWidth(options().width());
        dumper.setProcessComments(options().parseComments());
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        YamlRepresenter representer = new YamlRepresenter(dumper);
        representer.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        MappingNode node = toNodeTree(representer, this);
        StringBuilder out = new StringBuilder();
        // The header is written here as plain text, each line as "# " plus the line, with null or
        // empty lines as bare blank lines, then one blank line after it; Paper instead sets the
        // header as block comments on the root node for SnakeYAML to emit.
        for (String line : options().getHeader()) out.append(line == null || line.isEmpty() ? "" : "# " + line).append('\n');
        if (!options().getHeader().isEmpty()) out.append('\n');
        if (!node.getValue().isEmpty()) {
            StringWriter writer = new StringWriter();
            new Yaml(new Constructor(new LoaderOptions()), representer, dumper).serialize(node, writer);
            out.append(writer);
        }
        // The footer is appended after the body as plain "# " lines, whereas Paper sets it as end
        // comments on the root node.
        for (String line : options().getFooter()) out.append(line == null || line.isEmpty() ? "" : "# " + line).append('\n');
        return out.toString();
    }

    private MappingNode toNodeTree(Representer representer, ConfigurationSection section) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            Node key = representer.represent(entry.getKey());
            Node value = entry.getValue() instanceof ConfigurationSection child ? toNodeTree(representer, child) : representer.represent(entry.getValue());
            key.setBlockComments(commentLines(section.getComments(entry.getKey()), CommentType.BLOCK));
            List<CommentLine> inline = commentLines(section.getInlineComments(entry.getKey()), CommentType.IN_LINE);
            if (value instanceof MappingNode || value instanceof SequenceNode) key.setInLineComments(inline);
            else value.setInLineComments(inline);
            tuples.add(new NodeTuple(key, value));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    private static List<CommentLine> commentLines(List<String> comments, CommentType type) {
        List<CommentLine> lines = new ArrayList<>();
        for (String comment : comments) {
            lines.add(comment == null ? new CommentLine(null, null, "", CommentType.BLANK_LINE) : new CommentLine(null, null, " " + comment, type));
        }
        return lines;
    }

    private static List<String> commentLines(List<CommentLine> comments) {
        List<String> lines = new ArrayList<>();
        if (comments == null) return lines;
        for (CommentLine comment : comments) {
            if (comment.getCommentType() == CommentType.BLANK_LINE) lines.add(null);
            else lines.add(comment.getValue().startsWith(" ") ? comment.getValue().substring(1) : comment.getValue());
        }
        return lines;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions loader = new LoaderOptions();
        loader.setProcessComments(options().parseComments());
        loader.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loader.setCodePointLimit(Integer.MAX_VALUE);
        loader.setNestingDepthLimit(100);
        DumperOptions dumper = new DumperOptions();
        Constructor constructor = new Constructor(loader);
        Yaml yaml = new Yaml(constructor, new YamlRepresenter(dumper), dumper, loader);
        Node raw;
        try {
            raw = yaml.compose(new java.io.StringReader(contents));
        } catch (YAMLException ex) {
            throw new InvalidConfigurationException(ex);
        }
        if (raw != null && !(raw instanceof MappingNode)) throw new InvalidConfigurationException("Top level is not a Map.");
        for (String key : new ArrayList<>(getKeys(false))) set(key, null);
        MappingNode node = (MappingNode) raw;
        if (node == null) return;
        List<String> header = new ArrayList<>();
        if (!node.getValue().isEmpty()) {
            // The comment lines above the first key up to the last blank line are the header.
            Node first = node.getValue().get(0).getKeyNode();
            List<CommentLine> lines = first.getBlockComments();
            int blank = -1;
            for (int i = 0; lines != null && i < lines.size(); i++) {
                if (lines.get(i).getCommentType() == CommentType.BLANK_LINE) blank = i;
            }
            if (blank >= 0) {
                header = commentLines(lines.subList(0, blank));
                first.setBlockComments(new ArrayList<>(lines.subList(blank + 1, lines.size())));
            }
        }
        while (!header.isEmpty() && header.get(header.size() - 1) == null) header.remove(header.size() - 1);
        options().setHeader(header);
        options().setFooter(commentLines(node.getEndComments()));
        try {
            fromNodeTree(constructor, node, this);
        } catch (YAMLException | ClassCastException ex) {
            throw new InvalidConfigurationException(ex);
        }
    }

    private void fromNodeTree(Constructor constructor, MappingNode input, ConfigurationSection section) {
        constructor.flatten(input);
        for (NodeTuple tuple : input.getValue()) {
            Node keyNode = tuple.getKeyNode();
            Node valueNode = tuple.getValueNode();
            while (valueNode instanceof AnchorNode anchor) valueNode = anchor.getRealNode();
            String key = String.valueOf(constructor.construct(keyNode));
            if (valueNode instanceof MappingNode mapping && !serialized(mapping)) {
                fromNodeTree(constructor, mapping, section.createSection(key));
            } else {
                section.set(key, constructor.construct(valueNode));
            }
            section.setComments(key, commentLines(keyNode.getBlockComments()));
            section.setInlineComments(key, commentLines(valueNode instanceof MappingNode || valueNode instanceof SequenceNode
                    ? keyNode.getInLineComments() : valueNode.getInLineComments()));
        }
    }

    private static boolean serialized(MappingNode node) {
        for (NodeTuple tuple : node.getValue()) {
            if (tuple.getKeyNode() instanceof ScalarNode scalar && ConfigurationSerialization.SERIALIZED_TYPE_KEY.equals(scalar.getValue())) return true;
        }
        return false;
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) options = new YamlConfigurationOptions(this);
        return (YamlConfigurationOptions) options;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // A missing file is an empty configuration.
        } catch (IOException | InvalidConfigurationException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }
}
