package com.fenrovia.engine;

/**
 * Listener handed to the signal player through SAILS.LSPSetListener.
 */
public interface LocationSignalPlayerListener {
}
