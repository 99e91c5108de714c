/*
 * Strings handed back to Lua callbacks; the tests see the JSON forms for purchases and sdk start,
 * and the plain words for products.
 */
package org.maifagame.game;

/** The results that Lua gets: a plain word, or a JSON object whose "result" holds it. */
public class ApiResult {
    public static final String successed = "successed";
    public static final String failure = "failure";
    public static final String json_successed = "{\"result\":\"successed\"}";
    public static final String json_failure = "{\"result\":\"failure\"}";
    public static final String json_cancel = "{\"result\":\"cancel\"}";
}
