/*
 * Checks how messages are chosen: each player's own locale file when Use-Client-Language is true,
 * the configured language for the console, English wherever a file lacks a message or is missing,
 * and how & codes, hex colours and MiniMessage tags combine. refused joins a player with a given
 * locale and runs a command they may not use, then returns the last message they got. plain strips
 * the formatting so that only the text is compared.
 */
package dev.ixnorio.backpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** J17: messages and languages. */
class LanguageTest extends PluginTest {

    /** What a player is told when refused /backpack reload. */
    private String refused(String name, String locale) {
        StandInPlayer player = server.join(name);
        player.setLocale(locale);
        // The player is not granted the reload permission here, so the reply is the
        // General.Permission message of their language.
        server.dispatch(player, "backpack reload");
        return player.messages().getLast();
    }

    @Test
    void eachPlayerReadsTheFileOfTheirLocale() throws Exception {
        write("config.yml", "Config-Version: 4\nLanguage: pt-br\nUse-Client-Language: true\n");
        write("lang/pt-br.yml", "Prefix: '&2[Mochilas] '\nGeneral:\n  Permission: '%prefix%&cSem permissão.'\n");
        start();
        // The client locale pt_BR is matched to lang/pt-br.yml, while en_AU has no file and falls
        // back to English with its default prefix.
        assertEquals("[Mochilas] Sem permissão.", plain(refused("Joao", "pt_BR")));
        assertEquals("[BackPacks] You do not have permission to do that.", plain(refused("Kim", "en_AU")));
        // the console reads the configured language, English where pt-br.yml lacks the message
        assertEquals(List.of("[Mochilas] There is no backpack called Nope."), console("backpack give Nope Kim").stream().map(PluginTest::plain).toList());
    }

    @Test
    void aMissingLanguageWarnsAndReadsEnglish() throws Exception {
        write("config.yml", "Config-Version: 4\nLanguage: de\n");
        start();
        assertTrue(logged("Could not find language file de.yml, using en.yml"));
        // The exact § codes show the default English prefix and message colours, with the backpack
        // name highlighted.
        assertEquals("§8[§6BackPacks§8] §7§cThere is no backpack called §eNope§c.", console("backpack give Nope Kim").getFirst());
    }

    @Test
    void codesHexAndMiniMessageMix() throws Exception {
        write("lang/en.yml", "Prefix: '&#FF8800[BP] '\nGeneral:\n  Permission: '%prefix%<red>No</red> &lway &7at all'\n"
                + "  NotFound: '%prefix%&cNo &#00FF00%backpack%'\n");
        start();
        // after </red> the prefix's colour again; a colour code ends the & bold, as in legacy text
        assertEquals("§x§f§f§8§8§0§0[BP] §cNo§x§f§f§8§8§0§0 §lway §7at all", refused("Kim", "en_us"));
        // &#00FF00 becomes the §x§0§0§f§f§0§0 form placed before the filled-in %backpack% value,
        // and the earlier &c still colours "No".
        assertEquals("§x§f§f§8§8§0§0[BP] §cNo §x§0§0§f§f§0§0Nope", console("backpack give Nope Kim").getFirst());
    }
}
