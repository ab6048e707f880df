package com.mivorio.dev547329.app517555;

/**
 * How the screens play a list; this app streams.
 */
public enum PlayerType {
	STREAM
}
