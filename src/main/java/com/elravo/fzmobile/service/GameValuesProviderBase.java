package com.elravo.fzmobile.service;

import java.io.Serializable;

/**
 * Base of the game's values provider.
 */
public abstract class GameValuesProviderBase implements GameValuesProvider, Serializable {
}
