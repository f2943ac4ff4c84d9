/*
 * Builds the fixed table that turns a command name sent by the page into the CommandBase subclass
 * that runs it. The constructor fills the table once with eleven entries, and getCommands hands
 * out that same map for lookups.
 */
package com.elravo.fzmobile.command.registry;

import com.elravo.fzmobile.fzview.CommandBase;
import com.elravo.fzmobile.fzview.Commands;

import java.util.HashMap;
import java.util.Map;

/**
 * The commands that the Funzay page sends through FzClient.command.
 */
public class DefaultCommandRegistry implements CommandRegistry {

    /**
     * Keys are the exact, case-sensitive names the page sends; a name not put here has no command
     * class.
     */
    private final Map<String, Class<? extends CommandBase>> commands = new HashMap<String, Class<? extends CommandBase>>();

    public DefaultCommandRegistry() {
        commands.put("jsEvent", Commands.JsEvent.class);
        commands.put("gicResult", Commands.GICResult.class);
        commands.put("show", Commands.Show.class);
        commands.put("showProgress", Commands.ShowProgress.class);
        commands.put("hide", Commands.Hide.class);
        commands.put("userReward", Commands.UserReward.class);
        commands.put("gameCall", Commands.GameCall.class);
        commands.put("facebookToken", Commands.FacebookToken.class);
        commands.put("showNotification", Commands.ShowNotification.class);
        commands.put("runApp", Commands.RunApp.class);
        commands.put("openURL", Commands.OpenURL.class);
    }

    @Override
    public Map<String, Class<? extends CommandBase>> getCommands() {
        // Returns the map itself, not a copy, so a change made by a caller shows in every later
        // lookup.
        return commands;
    }
}
