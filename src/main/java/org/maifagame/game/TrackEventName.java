/*
 * Event names the tests send to EDHelper.trackEvent and as submitePlayerData's _id; names not
 * listed here send nothing.
 */
package org.maifagame.game;

/** The event names and ids that the game's Lua tracks. */
public class TrackEventName {
    public static final String SUBMITEID_LEVELUP = "levelUp";
    public static final String EVENTNAME_REGISTER = "register";
    public static final String EVENTNAME_LOGIN = "login";
    public static final String EVENTNAME_PURCHASE = "purchase";
    public static final String EVENTNAME_FINISHTUTORIAL = "finishTutorial";
}
