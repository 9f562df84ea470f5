// Stand-in of PlaceholderAPI's PlaceholderExpansion: the %identifier_params% placeholders of one plug-in.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import me.clip.placeholderapi.PlaceholderHook;

public abstract class PlaceholderExpansion extends PlaceholderHook {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /**
     * Always true in this stub; PlaceholderAPI's version also checks that the expansion's required
     * plug-in, if one is named, is loaded.
     */
    public boolean canRegister() {
        return true;
    }

    public boolean isRegistered() {
        return PlaceholderAPIPlugin.getInstance().getLocalExpansionManager().getExpansion(getIdentifier()) == this;
    }

    public boolean register() {
        if (isRegistered()) throw new IllegalStateException("Expansion " + getIdentifier() + " is already registered");
        return PlaceholderAPIPlugin.getInstance().getLocalExpansionManager().register(this);
    }

    public boolean unregister() {
        return PlaceholderAPIPlugin.getInstance().getLocalExpansionManager().unregister(this);
    }
}
