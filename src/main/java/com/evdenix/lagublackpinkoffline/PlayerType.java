package com.evdenix.lagublackpinkoffline;

/** How AudioService plays; its ordinal is the PLAYER_TYPE extra. */
public enum PlayerType { STREAM }
