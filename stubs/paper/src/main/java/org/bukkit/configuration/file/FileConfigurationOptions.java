// Stand-in of the Paper API: org.bukkit.configuration.file.FileConfigurationOptions.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.bukkit.configuration.MemoryConfigurationOptions;

public class FileConfigurationOptions extends MemoryConfigurationOptions {
    private List<String> header = List.of();
    private List<String> footer = List.of();
    private boolean parseComments = true;

    protected FileConfigurationOptions(FileConfiguration configuration) {
        super(configuration);
    }

    @Override
    public FileConfiguration configuration() {
        return (FileConfiguration) super.configuration();
    }

    @Override
    public FileConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    @Override
    public FileConfigurationOptions pathSeparator(char value) {
        super.pathSeparator(value);
        return this;
    }

    public List<String> getHeader() {
        return header;
    }

    public FileConfigurationOptions setHeader(List<String> value) {
        header = value == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(value));
        return this;
    }

    public List<String> getFooter() {
        return footer;
    }

    public FileConfigurationOptions setFooter(List<String> value) {
        footer = value == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(value));
        return this;
    }

    @Deprecated
    public String header() {
        return header.isEmpty() ? null : String.join("\n", header);
    }

    @Deprecated
    public FileConfigurationOptions header(String value) {
        return setHeader(value == null ? null : Arrays.asList(value.split("\n")));
    }

    public boolean parseComments() {
        return parseComments;
    }

    public FileConfigurationOptions parseComments(boolean value) {
        parseComments = value;
        return this;
    }
}
