package net.talnevik.soundtrackofpes2018;

/**
 * How the player reaches remote tracks.
 */
public enum PlayerType {
	STREAM
}
