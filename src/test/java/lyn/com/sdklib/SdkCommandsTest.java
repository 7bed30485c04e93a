/*
 * Sends the game's numbered commands through U3D and checks the replies, the messages Unity
 * receives and the log tags of the channel and the store SDK. Most tests call AppHarness.start
 * first, so the core is loaded and the data unpacked. The store's products are reset after each
 * test.
 */
package lyn.com.sdklib;

import static lyn.com.sdklib.AppHarness.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.bradanix.GameCaffSDK;
import com.bradanix.billing.SkuDetails;
import com.lansatra.ty.Source;
import com.zenmerel.game.communication.U3D;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The game's commands through U3D, the SDK core and the channel. */
@RunWith(RobolectricTestRunner.class)
public class SdkCommandsTest {
    /**
     * Suffixes of the store product ids, eight in all; the 120 one answers for game product 1.
     */
    private static final String[] PRODUCTS = {"120", "600", "1180", "1780", "2980", "5980", "10780", "980"};
    /**
     * Unity receives these prices when the store gives no matching answer: eight fixed entries,
     * with Product_id 101 last.
     */
    private static final String DEFAULT_PRICES = "GameCenter.GetRechargeFromSDK {\"cmd\":-99999,\"data\":[{\"Product_id\":\"1\",\"Price\":\"NT$66\",\"Money\":\"66\"},"
            + "{\"Product_id\":\"2\",\"Price\":\"NT$320\",\"Money\":\"320\"},{\"Product_id\":\"3\",\"Price\":\"NT$650\",\"Money\":\"650\"},"
            + "{\"Product_id\":\"4\",\"Price\":\"NT$980\",\"Money\":\"980\"},{\"Product_id\":\"5\",\"Price\":\"NT$1640\",\"Money\":\"1640\"},"
            + "{\"Product_id\":\"6\",\"Price\":\"NT$3250\",\"Money\":\"3250\"},{\"Product_id\":\"7\",\"Price\":\"NT$5970\",\"Money\":\"5970\"},"
            + "{\"Product_id\":\"101\",\"Price\":\"NT$99\",\"Money\":\"99\"}]}";
    /**
     * The payment reads its server and level from this data, so command 7 has to be sent before
     * command 4.
     */
    private static final String LEVEL = "{\"Level\":\"12\",\"ServerNo\":\"S1\"}";
    /**
     * Replacing "1" with "99" changes only ProductID, which gives a product with no store mapping.
     */
    private static final String PAY = "{\"ProductID\":\"1\",\"PayMoney\":\"66\",\"OrderId\":\"A1\"}";

    @After
    public void noStore() {
        // Clears any products a test has set, so the next test starts with no store answer.
        GameCaffSDK.setProducts(null);
    }

    private static String last(List<String> messages) {
        return messages.get(messages.size() - 1);
    }

    @Test
    public void initLoadsTheCoreAndStartsTheChannel() {
        AppHarness app = new AppHarness().launch().grantStorage();
        // Before init there is no NotifyInterface, a malformed command replies "exception", and
        // command 24 replies that init is running.
        assertEquals("NotifyInterface is null", send(1, ""));
        assertEquals("exception", U3D.U3dToSdk("{\"cmd\":"));
        assertEquals("init ing!", send(24, ""));
        // Init reports to WaitSDK, sets the store's app info, stores a 32-hex-digit device number
        // and removes the splash from the player.
        assertTrue(unity().contains("WaitSDK.OnSDKInited {\"cmd\":-99999,\"data\":\"Authorized completion\"}"));
        assertTrue(logs("GameCaffSDK").contains("setAppInfo YOUR_APP_ID tw_tyzz"));
        assertTrue(SDCard.getString("DeviceNo").matches("[0-9a-f]{32}"));
        assertEquals(0, app.player().getChildCount());
    }

    @Test
    public void loginSendsTheAccountToUnityAndItsResultReachesTheChannel() {
        new AppHarness().start();
        // Login replies with its cmd and sends Unity a comma-separated account: device id, stored
        // device number, 0, an empty field, source id and store session id.
        assertEquals("{\"cmd\":1}", send(1, "{\"DeviceID\":\"dev1\",\"SourceID\":\"src1\"}"));
        String sid = GameCaffSDK.getUserInfo(null).sid;
        assertEquals("SDKCenter.SdkToU3d {\"cmd\":-99999,\"data\":\"dev1," + SDCard.getString("DeviceNo") + ",0,,src1," + sid + "\"}", last(unity()));
        // No user info right after the sign-in: the second sign-in that it shows logs the game in.
        GameCaffSDK.setUserInfoPending();
        // With the user info pending, the sign-in runs a second time and the new session id
        // reaches Unity.
        send(1, "");
        assertTrue(last(unity()).endsWith(",src1," + GameCaffSDK.getUserInfo(null).sid + "\"}"));
        assertNotEquals(sid, GameCaffSDK.getUserInfo(null).sid);
        // Commands 2 and 3 pass their raw data to the channel's success and failure hooks.
        send(2, "{\"uid\":\"7\"}");
        send(3, "{\"code\":\"9\"}");
        assertTrue(logs("Source").contains("loginSuccess{\"uid\":\"7\"}"));
        assertTrue(logs("Source").contains("loginFail: {\"code\":\"9\"}"));
    }

    @Test
    public void payStartsTheStorePaymentOnlyForAMappedProduct() {
        new AppHarness().start();
        // The store call ends with the server and level after the order id, the separator and the
        // money.
        send(7, LEVEL);
        assertEquals("{\"cmd\":4}", send(4, PAY));
        assertEquals("payWithProductID com.lansatra.ty.120 S1 A1[@*L_Y_N*@]66 12", last(logs("GameCaffSDK")));
        assertTrue(logs("Source").contains("出错或支付取消"));
        int payments = logs("GameCaffSDK").size();
        // Product 99 has no mapping, so no store call is logged, yet the reply is the same.
        assertEquals("{\"cmd\":4}", send(4, PAY.replace("\"1\"", "\"99\"")));
        assertEquals(payments, logs("GameCaffSDK").size());
    }

    @Test
    public void payWithoutALevelRepliesException() {
        new AppHarness().start();
        assertEquals("exception", send(4, PAY));
    }

    @Test
    public void logoutSignsInAgain() {
        new AppHarness().start();
        send(1, "");
        String firstLogin = last(unity());
        // Logout signs out of the store and signs in again, so Unity gets a new login message.
        assertEquals("{\"cmd\":5}", send(5, ""));
        assertTrue(logs("GameCaffSDK").contains("signOut"));
        assertTrue(last(unity()).startsWith("SDKCenter.SdkToU3d"));
        assertNotEquals(firstLogin, last(unity()));
    }

    @Test
    public void logoutBeforeTheChannelInitShowsAToast() {
        new AppHarness().start();
        // A new channel object has not been initialised, so its logout only shows a toast.
        new Source().logout();
        assertEquals("初始化失敗，請重啟遊戲", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitAndTheBackKeyAskBeforeEndingTheApp() {
        final AppHarness app = new AppHarness().start();
        // Exit asks first in a dialog, and its negative button leaves the activity running.
        send(6, "");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("確定退出遊戲嗎", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(app.activity.isFinishing());

        // Back opens a new dialog. Its positive button finishes the activity and exits with status
        // 0, which assertExits stops.
        app.activity.onBackPressed();
        final AlertDialog back = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, back);
        assertExits(() -> {
            back.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        });
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void levelTracksTheAccount() {
        new AppHarness().start();
        // Level logs an achievement event first, then tracks the account with server and level.
        assertEquals("{\"cmd\":7}", send(7, LEVEL));
        List<String> calls = logs("GameCaffSDK");
        assertEquals("evtUnlockedAchievement", calls.get(calls.size() - 2));
        assertEquals("trackAccount S1 12", last(calls));
    }

    @Test
    public void pricesAreTheDefaultsThenTheStores() throws Exception {
        new AppHarness().start();
        // With no store set, the last two messages to Unity are both the default prices.
        send(8, "");
        List<String> unity = unity();
        assertEquals(DEFAULT_PRICES, unity.get(unity.size() - 2));
        assertEquals(DEFAULT_PRICES, last(unity));

        // A store that knows none of the products: the defaults again.
        List<SkuDetails> store = new ArrayList<>();
        GameCaffSDK.setProducts(store);
        send(8, "");
        assertEquals(DEFAULT_PRICES, last(unity()));

        // With one answer, only that product is sent, and Money is the price times 100: 3.5 gives
        // 350.0.
        store.add(new SkuDetails("com.lansatra.ty.120", "US$3.50", 3.5f));
        GameCaffSDK.setProducts(store);
        send(8, "");
        assertEquals("GameCenter.GetRechargeFromSDK {\"cmd\":-99999,\"data\":[{\"Product_id\":\"1\",\"Price\":\"US$3.50\",\"Money\":\"350.0\"}]}", last(unity()));

        // More than eight answers: each product once.
        for (String product : PRODUCTS) store.add(new SkuDetails("com.lansatra.ty." + product, "US$1", 1f));
        // Duplicate answers for 120 plus one per suffix still give eight entries, one per product.
        send(8, "");
        String prices = last(unity());
        assertEquals(8, new JSONObject(prices.substring(prices.indexOf('{'))).getJSONArray("data").length());
    }

    @Test
    public void storeReviewReportsOnlyAReview() {
        new AppHarness().start();
        // Command 9 replies with its cmd and shows the review dialog. The neutral and negative
        // buttons only log and send nothing to Unity.
        assertEquals("{\"cmd\":9}", send(9, ""));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        send(9, "");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(List.of("用户点击了下次评分", "用户点击拒绝评分"), logs("UnityMessage"));
        int messages = unity().size();
        send(9, "");
        // The positive button adds exactly one message: GradeActivty with data "1".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(messages + 1, unity().size());
        assertEquals("GameCenter.GradeActivty {\"cmd\":-99999,\"data\":\"1\"}", last(unity()));
    }
}
