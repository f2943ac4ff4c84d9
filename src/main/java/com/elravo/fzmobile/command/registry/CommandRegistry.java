package com.elravo.fzmobile.command.registry;

import com.elravo.fzmobile.fzview.CommandBase;

import java.util.Map;

/**
 * Maps the names of the page's commands to the classes that run them.
 */
public interface CommandRegistry {

    Map<String, Class<? extends CommandBase>> getCommands();
}
