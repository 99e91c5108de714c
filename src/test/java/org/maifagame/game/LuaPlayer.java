/*
 * Plays a script of EDHelper calls. Each line is split into JSON values, the first naming the
 * method. Every public EDHelper method with that name and argument count is invoked statically.
 * The main looper is then idled for about half a second, so that answers from other threads are
 * printed through logcat.
 */
package org.maifagame.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brasafen.plugin.eddakings.EDHelper;

import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: starts the game's Activity with the Spine server stand-in (products from
 * -Dproducts) and plays the game's Lua from -Dlua, an EDHelper call a line: its name, then its
 * arguments, a JSON object, a "string" or a word, and a number for each Lua callback id.
 * Everything that reaches logcat, Lua's callbacks too, is printed.
 */
public class LuaPlayer extends AppTestBase {
    @Test
    public void play() throws Exception {
        // Sends everything logged, the Lua callbacks included, to standard output.
        ShadowLog.stream = System.out;
        start(Files.readAllLines(Paths.get(System.getProperty("products", "samples/products.txt"))).toArray(new String[0]));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("lua", "samples/game.lua")))) {
            // Only lines starting with -- in their first column are skipped; an indented one is
            // parsed as a call.
            if (line.trim().isEmpty() || line.startsWith("--")) {
                continue;
            }
            System.out.println("> " + line);
            // JSONTokener reads a bare word as a string, so a line made of a word and 7 gives that
            // word as the name and 7 as an Integer.
            JSONTokener tokens = new JSONTokener(line.trim());
            String name = tokens.nextValue().toString();
            List<Object> args = new ArrayList<Object>();
            while (tokens.more()) {
                args.add(tokens.nextValue());
            }
            for (Method method : EDHelper.class.getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.size()) {
                    for (int i = 0; i < args.size(); i++) {
                        // An int parameter keeps the parsed number; anything else is passed as
                        // text, so a JSON object arrives as its JSON string.
                        args.set(i, method.getParameterTypes()[i] == int.class ? args.get(i) : args.get(i).toString());
                    }
                    // Invoking with null works only for static methods; every overload that
                    // matches the name and count is called.
                    method.invoke(null, args.toArray());
                }
            }
            // Twenty rounds of 25 ms, half a second per line, for the answers to arrive.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
