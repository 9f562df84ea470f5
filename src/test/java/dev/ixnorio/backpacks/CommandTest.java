/*
 * Covers /backpack from the console and from a player: give, help, the console-only refusals,
 * unknown sub-commands, missing permissions, and tab completion that offers only what the sender
 * may use. The answer helper returns the first line told to the console, or an empty string when
 * nothing was told.
 */
package dev.ixnorio.backpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** J3 and J4: /backpack give, help, the console, unknown sub-commands, permissions, completion. */
class CommandTest extends PluginTest {

    private String answer(String command) {
        List<String> told = console(command);
        return told.isEmpty() ? "" : plain(told.get(0));
    }

    @Test
    void giveGivesSeparateBackpacksOrSaysWhyNot() throws Exception {
        start();
        StandInPlayer steve = server.join("Steve");

        // Two backpacks are given as two stacks of 1 in slots 0 and 1, never one stack of 2, since
        // each backpack is its own item.
        assertEquals("[BackPacks] Gave 2 Small Backpack to Steve.", answer("backpack give Small Steve 2"));
        assertEquals(1, steve.getInventory().getItem(0).getAmount());
        assertEquals(1, steve.getInventory().getItem(1).getAmount());
        assertEquals("[BackPacks] You received 2 Small Backpack.", plain(steve.messages().get(0)));

        assertEquals("[BackPacks] There is no backpack called Tiny.", answer("backpack give Tiny Steve"));
        assertEquals("[BackPacks] Alex is not online.", answer("backpack give Small Alex"));
        String badArgs = "[BackPacks] Wrong arguments. See /backpack help.";
        // Amounts of 0 and 65 are rejected, and so is a missing player name. All three get the
        // same wrong-arguments reply.
        assertEquals(badArgs, answer("backpack give Small Steve 0"));
        assertEquals(badArgs, answer("backpack give Small Steve 65"));
        assertEquals(badArgs, answer("backpack give Small"));
    }

    @Test
    void answersHelpConsoleUnknownAndRefusals() throws Exception {
        start();
        // Help prints 10 lines to the console.
        assertEquals(10, console("backpack help").size());
        assertEquals("[BackPacks] Only players can do that.", answer("backpack"));
        assertEquals("[BackPacks] Only players can do that.", answer("backpack open"));
        assertEquals("[BackPacks] Wrong arguments. See /backpack help.", answer("backpack nonsense"));

        StandInPlayer steve = server.join("Steve");
        // Without the give permission the player sees only the refusal and receives nothing.
        server.dispatch(steve, "backpack give Small Steve");
        assertEquals(List.of("[BackPacks] You do not have permission to do that."), steve.messages().stream().map(PluginTest::plain).toList());
        assertTrue(steve.getInventory().isEmpty());
    }

    @Test
    void completesWhatTheSenderMayUse() throws Exception {
        start();
        StandInPlayer steve = server.join("Steve");
        // The command is offered under its plain name and under the plugin's namespace.
        assertEquals(List.of("backpack", "backpacksplus:backpack"), server.complete(steve, "backp"));
        assertEquals(List.of("open"), server.complete(steve, "backpack "));
        // A player without give permission gets no completions for its arguments.
        assertEquals(List.of(), server.complete(steve, "backpack give "));

        assertEquals(List.of("reload", "restore"), server.complete(server.console(), "backpack re"));
        // The short form g completes backpack type names the same way give does.
        assertEquals(List.of("Medium"), server.complete(server.console(), "backpack g M"));
        assertEquals(List.of("Steve"), server.complete(server.console(), "backpack give Small S"));
        assertEquals(List.of("Steve"), server.complete(server.console(), "backpack view "));
    }
}
