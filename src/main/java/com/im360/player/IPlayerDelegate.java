package com.im360.player;

/** Told of the player's life: once its native player exists, on every frame, and when it is destroyed. */
public interface IPlayerDelegate {
	void onPlayerInitialized();

	default void onPlayerRender() {
	}

	default void onPlayerDestroy() {
	}
}
