/*
 * Robolectric tests of EDHelper, the plugin that Lua calls. Each test calls EDHelper as the game
 * would and checks what reaches Lua, the analytics and marketing logs, the Facebook events and the
 * test server's orders. Callbacks posted to the main looper run only once the test idles it, and
 * work on request threads is awaited with waitFor.
 */
package com.brasafen.plugin.eddakings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.util.PlayStore;
import com.android.vending.billing.util.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.maifagame.game.AppTestBase;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class EDHelperTest extends AppTestBase {
    /**
     * Field mapping the order test checks: order_id goes out as cp_order_id, user_id as rid,
     * server_id as sid and recharge_id as identifier.
     */
    private static final String PURCHASE = "{\"user_id\":\"r1\",\"server_id\":\"s1\",\"recharge_id\":\"gem_1\","
            + "\"product_desc\":\"60 gems\",\"order_id\":\"o1\",\"price\":6}";

    @Before
    public void setUp() throws Exception {
        // These two products are what the shop test reads back from the server.
        start("gem_1 USD 0.99", "gem_2 EUR 4.99");
    }

    private void initSdk() {
        EDHelper.initSdk("{\"app_key\":\"k1\",\"app_secret\":\"s1\"}", 1);
        // Idling runs the callbacks that initSdk posted, including the answer to Lua.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initSdkStartsEachSdkThenAnswersLua() {
        initSdk();
        assertEquals(Collections.singletonList("initWithAppKey app_key=k1 app_secret=s1"), logs("HUAnalytics"));
        assertEquals(Collections.singletonList("reportAllChannels"), logs("HUMarketing"));
        assertTrue(facebook().contains("\"_eventName\":\"fb_mobile_activate_app\""));
        assertEquals(Collections.singletonList("Lua callback 1: {\"result\":\"successed\"}"), lua());
    }

    @Test
    public void initSdkWithoutSecretFailsAtOnceAndStartsNothing() {
        // Without app_secret the failure reaches Lua before any idle, and no SDK is started even
        // after idling.
        EDHelper.initSdk("{\"app_key\":\"k1\"}", 1);
        assertEquals(Collections.singletonList("Lua callback 1: {\"result\":\"failure\"}"), lua());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logs("HUAnalytics").isEmpty());
        assertTrue(logs("HUMarketing").isEmpty());
    }

    @Test
    public void loginAnswersTheAccountType() {
        // Here 2 is the callback handle that the answer names.
        EDHelper.login(2, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("Lua callback 2: {\"account_type\":\"eddakings\",\"result\":\"successed\"}"), lua());
    }

    @Test
    public void levelUpReachesFacebookAndOtherIdsDoNothing() {
        initSdk();
        // Only the levelUp id becomes a Facebook level event, with user_level as fb_level;
        // enterGame adds nothing.
        EDHelper.submitePlayerData("{\"_id\":\"levelUp\",\"user_level\":\"7\"}");
        EDHelper.submitePlayerData("{\"_id\":\"enterGame\",\"user_level\":\"8\"}");
        String events = facebook();
        assertTrue(events.contains("\"_eventName\":\"fb_mobile_level_achieved\"") && events.contains("\"fb_level\":\"7\""));
        assertFalse(events.contains("\"fb_level\":\"8\""));
    }

    @Test
    public void trackedEventsReachEverySdkWithComputedValues() {
        initSdk();
        // register needs id, name and server_name; the missing-key test shows that dropping
        // server_name sends nothing.
        EDHelper.trackEvent("register", "{\"id\":\"r1\",\"name\":\"Hero\",\"server_name\":\"S1\"}");
        EDHelper.trackEvent("login", "{\"id\":\"r1\",\"user_level\":\"12\",\"vip_level\":\"3\",\"server_name\":\"S1\"}");
        EDHelper.trackEvent("purchase", "{\"id\":\"r1\",\"level\":\"12\",\"vip\":\"3\",\"server_name\":\"S1\",\"order_id\":\"o1\","
                + "\"currency\":\"USD\",\"price\":\"4.99\",\"source\":\"google\",\"recharge_type\":\"diamond\",\"diamond\":\"60\","
                + "\"total_diamond\":\"160\"}");
        EDHelper.trackEvent("finishTutorial", "{\"id\":\"r1\"}");
        String analytics = logs("HUAnalyticsLogger").toString();
        assertTrue(analytics.contains("characterSignup {") && analytics.contains("\"rn\":\"Hero\""));
        // String values become numbers in the analytics log: "12" becomes rl 12, "3" becomes rvl
        // 3, price "4.99" becomes pa 4.99, and diamond and total_diamond become ga 60 and gl 160.
        assertTrue(analytics.contains("\"rl\":12") && analytics.contains("\"rvl\":3"));
        assertTrue(analytics.contains("\"pa\":4.99") && analytics.contains("\"ga\":60") && analytics.contains("\"gl\":160"));
        String marketing = logs("HUMarketing").toString();
        // Each event, launch included, must reach both the appsflyer and gocpa channels.
        for (String event : Arrays.asList("register", "launch", "login", "finishTutorial")) {
            assertTrue(marketing.contains("customEvent appsflyer {\"event\":\"" + event + "\"}"));
            assertTrue(marketing.contains("customEvent gocpa {\"event\":\"" + event + "\"}"));
        }
        assertTrue(marketing.contains("pay {") && marketing.contains("\"value\":\"4.99\""));
        String events = facebook();
        assertTrue(events.contains("\"_eventName\":\"fb_mobile_complete_registration\""));
        assertTrue(events.contains("\"_valueToSum\":4.99") && events.contains("\"fb_content_id\":\"o1\""));
        assertTrue(events.contains("\"_eventName\":\"fb_mobile_tutorial_completion\""));
    }

    @Test
    public void trackEventWithAMissingKeyOrAnUnknownNameSendsNothing() {
        initSdk();
        EDHelper.trackEvent("register", "{\"id\":\"r1\",\"name\":\"Hero\"}");
        EDHelper.trackEvent("openShop", "{\"id\":\"r1\"}");
        assertTrue(logs("HUAnalyticsLogger").isEmpty());
        // Only the reportAllChannels entry from initSdk remains, so neither bad call reached
        // marketing.
        assertEquals(Collections.singletonList("reportAllChannels"), logs("HUMarketing"));
        assertFalse(facebook().contains("fb_mobile_complete_registration"));
    }

    @Test
    public void initProductsAnswersSuccess() {
        EDHelper.initProducts("gem_1,gem_2", 4);
        // Answers at once with the plain word, without idling.
        assertEquals(Collections.singletonList("Lua callback 4: successed"), lua());
    }

    @Test
    public void shopDataTakesStoreDetailsWhereTheStoreListsTheProduct() throws Exception {
        // The store's JPY 120 replaces gem_1's server price, while gem_2 keeps EUR 4.99. Each
        // product's value is a JSON string nested inside the JSON answer, which is why it is
        // escaped twice.
        PlayStore.list(new SkuDetails("gem_1", "JPY", "120"));
        EDHelper.updateShopData(5);
        waitFor(() -> !lua().isEmpty());
        assertEquals(Collections.singletonList("Lua callback 5: {\"product\":{"
                + "\"gem_1\":\"{\\\"price_currency_code\\\":\\\"JPY\\\",\\\"price\\\":\\\"120\\\"}\","
                + "\"gem_2\":\"{\\\"price_currency_code\\\":\\\"EUR\\\",\\\"price\\\":\\\"4.99\\\"}\"},"
                + "\"result\":\"successed\"}"), lua());
    }

    @Test
    public void shopDataWithoutProductsFails() throws Exception {
        server.stop();
        // Swaps in a server started with no arguments; the test expects no products and the plain
        // failure word.
        server = startServer();
        EDHelper.updateShopData(5);
        waitFor(() -> !lua().isEmpty());
        assertEquals(Collections.singletonList("Lua callback 5: failure"), lua());
    }

    @Test
    public void purchaseAnswersAsTheStoreDoes() throws Exception {
        // Before any store answer is set, a purchase answers json_failure.
        EDHelper.purchase(PURCHASE, 6);
        waitFor(() -> lua().size() == 1);
        assertEquals("Lua callback 6: {\"result\":\"failure\"}", lua().get(0));
        PlayStore.answer(PlayStore.CANCELLED);
        EDHelper.purchase(PURCHASE, 7);
        waitFor(() -> lua().size() == 2);
        assertEquals("Lua callback 7: {\"result\":\"cancel\"}", lua().get(1));
        // Neither the failed nor the cancelled purchase reached the server.
        assertTrue(server.orders.isEmpty());
        PlayStore.answer(PlayStore.PAID);
        EDHelper.purchase(PURCHASE, 8);
        waitFor(() -> lua().size() == 3);
        // A paid order answers with its order_id and identifier, and the server records the mapped
        // fields.
        assertEquals("Lua callback 8: {\"order_id\":\"o1\",\"identifier\":\"gem_1\",\"result\":\"successed\"}", lua().get(2));
        Map<String, String> order = server.orders.get(0);
        assertEquals(Arrays.asList("o1", "r1", "s1", "gem_1"),
                Arrays.asList(order.get("cp_order_id"), order.get("rid"), order.get("sid"), order.get("identifier")));
    }

    @Test
    public void purchaseLackingAFieldGetsNoCallback() throws Exception {
        PlayStore.answer(PlayStore.PAID);
        // Renaming product_desc makes the purchase send no order and answer nothing; the sleep and
        // idle give any thread time to act first.
        EDHelper.purchase(PURCHASE.replace("\"product_desc\"", "\"desc\""), 6);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lua().isEmpty());
        assertTrue(server.orders.isEmpty());
    }

    @Test
    public void reLoginOnlyLogs() throws Exception {
        EDHelper.reLogin();
        waitFor(() -> !logs("onGetProducts").isEmpty());
        // The log shows reLogin's checkout ended with 402, since the store answer here is not
        // PAID, and Lua gets no callback.
        assertEquals(Collections.singletonList("402 and Payment not completed"), logs("launchCheckout"));
        assertTrue(lua().isEmpty());
    }
}
