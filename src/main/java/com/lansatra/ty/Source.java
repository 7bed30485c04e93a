/*
 * Adapts the game's channel calls to the store SDK. Initialisation registers app credentials and
 * flags the channel ready. Login opens the SDK sign-in and hands the user's sid to DexUtil.login,
 * and payments map the game's tier keys to store product ids. Entering the game pushes a default
 * recharge table of eight tiers to the game layer, then replaces it with prices queried from the
 * store. The isInit field is shared state: logout only signs out and re-opens sign-in after
 * initAfter has set it to 2. Level and server number are read from SDCard storage rather than
 * passed in.
 */
package com.lansatra.ty;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.bradanix.GCUserInfo;
import com.bradanix.GameCaffSDK;
import com.bradanix.billing.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import lyn.com.sdklib.DexUtil;
import lyn.com.sdklib.SDCard;
import lyn.com.sdklib.SdkInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Source implements SdkInterface {
    private static final String TAG = "Source";
    private String currency_code = "NT$";  //货币符号，默认符号
    private Float amount;    //价格
    private String price;
    /**
     * Holds 1 until initAfter has run, then 2; logout checks for 2 to decide whether signing out
     * is possible.
     */
    private int isInit = 1;

    public Source() {

    }

    /**
     * 声明进行sdk初始化之前需要获取的Mate-data 名字
     */
    @Override
    public Map<String, String> initBefore() {
        // Returning null asks for no meta-data values before initialisation.
        return null;
    }

    /**
     * sdk初始化
     */
    @Override
    public void initAfter(Map<String, String> arrayinit, ExecutorService threadinit) {

        String appID = "YOUR_APP_ID";  //	游戏ID
        String appKey = "YOUR_APP_KEY";  //	密钥
        String fuid = "tw_tyzz";  //	厂商名称

        // Credentials are registered against the current activity; nothing here waits for a
        // result, so the channel is reported initialised right after this call.
        GameCaffSDK.setAppInfo(DexUtil.getSdkManagerInstance().getActivity(), appID, appKey, fuid);
        Log.e(TAG, "initAfter:sdk初始化成功");
        DexUtil.getSdkManagerInstance().setChannInitState(true);
        // Marks initialisation as done, which is what lets logout sign out instead of showing the
        // restart message.
        isInit = 2;
    }


    @Override
    public void loginBefore() {
        Log.e(TAG, "loginBefore");
        // Login is driven entirely by the SDK sign-in; the game learns the result only through
        // DexUtil.login in the sign-in callback.
        loginFunction();
    }

    @Override
    public Map<String, String> callPayBefore() {
        return null;
    }

    /**
     * 调出登陆的高代码
     */
    public void loginFunction() {

        // didPassport is the only callback implemented, so a sign-in that does not reach it
        // reports nothing back to the game.
        GameCaffSDK.signIn(DexUtil.getSdkManagerInstance().getActivity(), new GameCaffSDK.SignInDelegete() {
            @Override
            public void didPassport() {

                GCUserInfo userInfo = GameCaffSDK.getUserInfo(DexUtil.getSdkManagerInstance().getActivity());
                // A null user after sign-in is treated as signed out and the sign-in is shown
                // again; its callback logs the game in with the user it gives.
                if (userInfo == null) {
                    Log.d(TAG, "帐号已登出");
                    GameCaffSDK.signIn(DexUtil.getSdkManagerInstance().getActivity(), new GameCaffSDK.SignInDelegete() {
                        @Override
                        public void didPassport() {
                            Log.d(TAG, "切换账号成功");
                            GCUserInfo userInfo = GameCaffSDK.getUserInfo(DexUtil.getSdkManagerInstance().getActivity());
                            if (userInfo != null) {
                                DexUtil.login("0", "", userInfo.sid);
                            }
                        }
                    });
                    return;
                }
                String uid = userInfo.sid;
                boolean isGuest = userInfo.isGuest;
                // The user's sid is passed as the third argument, after a fixed "0" and an empty
                // string; isGuest is only logged.
                DexUtil.login("0", "", uid);
                Log.e(TAG, "是否为游客登录:" + isGuest);
            }
        });
    }

    @Override
    public void loginFail(String loginInfo) {
        Log.e(TAG, "loginFail: " + loginInfo);
    }

    @Override
    public void loginSuccess(String loginInfo) {
        Log.e(TAG, "loginSuccess" + loginInfo);
    }

    @Override
    public void callPay(String arr_sdk) {
        // Does nothing; the purchase is started in callPayAfter instead.
        return;
    }


    /**
     * 支付函数
     */
    @Override
    public void callPayAfter(Map<String, String> arr_sdk, String orderId) {
        Log.e(TAG, "callPayAfter");
        // Maps the game's tier key to the store product id; the ids must match those in
        // addProductid and the reverse map in enterGameAfter.
        Map<String, String> id_product = new HashMap<>();
        id_product.put("1", "com.lansatra.ty.120");   //游戏充值档位金额：产品id
        id_product.put("2", "com.lansatra.ty.600");
        id_product.put("3", "com.lansatra.ty.1180");
        id_product.put("4", "com.lansatra.ty.1780");
        id_product.put("5", "com.lansatra.ty.2980");
        id_product.put("6", "com.lansatra.ty.5980");
        id_product.put("7", "com.lansatra.ty.10780");
        id_product.put("101", "com.lansatra.ty.980");  //游戏充值档位金额：产品id

        String PayMoney = arr_sdk.get("PayMoney");
        String Level = SDCard.getString("Level");
        String ServerNo = SDCard.getString("ServerNo");
        // ProductID here is the game tier key, for example "3", which the map turns into
        // "com.lansatra.ty.1180".
        String ProductID = arr_sdk.get("ProductID");
        String PRID;   //存储产品ID
        PRID = id_product.get(ProductID);
        // An unknown or missing key leaves PRID null, so no purchase starts and no callback
        // reaches the game.
        if (PRID != null) {
            // The order id and PayMoney are joined with a fixed separator into one pass-through
            // string; Integer.parseInt throws NumberFormatException if the stored Level is null or
            // not a number, before the purchase opens.
            GameCaffSDK.payWithProductID(DexUtil.getSdkManagerInstance().getActivity(), PRID, ServerNo, orderId + "[@*L_Y_N*@]" + PayMoney, Integer.parseInt(Level), new GameCaffSDK.PaymentListener() {
                @Override
                public void onPayment(SkuDetails skuDetails) {
                    // Both outcomes are only logged; the game receives no payment result from this
                    // listener.
                    if (skuDetails != null) {
                        Log.e(TAG, "支付成功" + skuDetails.toString());
                    }
                }

                @Override
                public void onCancel() {
                    Log.e(TAG, "出错或支付取消");
                }
            });
            Log.e(TAG, "callPayAfter-1: 产品id:" + PRID + "服务器id:" + ServerNo + "透传参数mark:" + orderId + "[@*L_Y_N*@]" + PayMoney + "等级:level" + Integer.parseInt(Level));
        }
    }

    @Override
    public void logout() {
        Activity mActivity = DexUtil.getSdkManagerInstance().getActivity();
        // Before initialisation the SDK is not signed out; the player is asked to restart the game
        // instead.
        if (isInit == 2) {
            GameCaffSDK.signOut(DexUtil.getSdkManagerInstance().getActivity());
            // Signing out is followed straight away by a fresh sign-in through loginBefore.
            loginBefore();
        } else {
            Toast.makeText(mActivity, "初始化失敗，請重啟遊戲", Toast.LENGTH_SHORT).show();
        }
    }

    //退出
    @Override
    public void exitApp() {
        final Activity mActivity = DexUtil.getSdkManagerInstance().getActivity();

        // The negative button does nothing beyond the dialog closing.
        new AlertDialog.Builder(mActivity).setMessage("確定退出遊戲嗎").setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mActivity.finish();
                // finish alone would leave the process running; System.exit ends it.
                System.exit(0);
            }
        }).create().show();
    }

    //等级成就上报
    @Override
    public void levelAfter(Map<String, String> res_level, String e) {
        // Level and ServerNo come from SDCard storage; res_level and e are not read.
        String Level = SDCard.getString("Level");
        String ServerNo = SDCard.getString("ServerNo");

        GameCaffSDK.evtUnlockedAchievement(DexUtil.getSdkManagerInstance().getActivity());
        // Integer.valueOf throws NumberFormatException on a null or non-numeric stored Level,
        // after the achievement event has already been sent.
        GameCaffSDK.trackAccount(DexUtil.getSdkManagerInstance().getActivity(), ServerNo, Integer.valueOf(Level));
    }

    // 查询SDK商品，返回叠代的商品数据
    @Override
    public void enterGameAfter(Map<String, String> res, String e) {

        // 客户端 productid 列表
        List<String> listID = new ArrayList<>();
        // These are the game tier keys. Position i here lines up with position i in listPrice and
        // listMoney, so the three lists must keep the same length and order.
        listID.add("1");
        listID.add("2");
        listID.add("3");
        listID.add("4");
        listID.add("5");
        listID.add("6");
        listID.add("7");
        listID.add("101");

        // 对应productID
        final Map<String, String> id_product = new HashMap<>();

        // Reverse of the map in callPayAfter, turning a store sku back into the game tier key.
        id_product.put("com.lansatra.ty.120", "1");   //游戏充值档位金额：产品id
        id_product.put("com.lansatra.ty.600", "2");
        id_product.put("com.lansatra.ty.1180", "3");
        id_product.put("com.lansatra.ty.1780", "4");
        id_product.put("com.lansatra.ty.2980", "5");
        id_product.put("com.lansatra.ty.5980", "6");
        id_product.put("com.lansatra.ty.10780", "7");
        id_product.put("com.lansatra.ty.980", "101");


        // 客户端 price 列表
        List<String> listPrice = new ArrayList<>();
        listPrice.add("NT$66");
        listPrice.add("NT$320");
        listPrice.add("NT$650");
        listPrice.add("NT$980");
        listPrice.add("NT$1640");
        listPrice.add("NT$3250");
        listPrice.add("NT$5970");
        listPrice.add("NT$99");

        // 客户端 Money 列表
        List<String> listMoney = new ArrayList<>();
        listMoney.add("66");
        listMoney.add("320");
        listMoney.add("650");
        listMoney.add("980");
        listMoney.add("1640");
        listMoney.add("3250");
        listMoney.add("5970");
        listMoney.add("99");

        /**
         * JSON的数据将传给U3D
         * 格式：productid:price:amount
         */
        final JSONArray array = new JSONArray();
        // Builds one object per tier; for example, index 0 gives Product_id "1", Price "NT$66" and
        // Money "66".
        for (int i = 0; i <= listID.size() - 1; i++) {
            JSONObject object = new JSONObject();
            try {
                // {"Product_id":"1","Price":"$3","Money":"3000"},
                object.put("Product_id", listID.get(i));
                object.put("Price", listPrice.get(i));
                object.put("Money", listMoney.get(i));
                array.put(object);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        // 更新数据到U3D
        CreatejsonData(array);

        // 请求所有产品id的参数放到list中
        List p = addProductid();
        // The defaults are sent before the store query, so the game has a table even if the query
        // never answers; p holds the eight store ids.
        Log.w(TAG, "products.size()=" + p.size());
        // The callback can arrive later; array is final so that the failure branch can send the
        // same defaults again.
        GameCaffSDK.queryWithProducts(DexUtil.getSdkManagerInstance().getActivity(), p, new GameCaffSDK.ProductQueringListener() {
            @Override
            public void onQuery(List<SkuDetails> detailsList) {

                //查询成功，用查询到的商品数据替代输入的商品数据
                //创建存储价格的JSON格式（格式：productid:price:amount）
                JSONArray ArrayData = new JSONArray();
                if (detailsList != null && !detailsList.isEmpty()) {
                    //去掉服务器返回的多于产品id
                    if (detailsList.size() > 8) {
                        // More than eight results are collapsed to one per sku. HashMap iteration
                        // then sets the new order, so the tier order of the sent array is not
                        // fixed.
                        Map<String, SkuDetails> temp = new HashMap<>();
                        for (SkuDetails sd : detailsList) {
                            temp.put(sd.getSku(), sd);
                        }
                        detailsList.clear();
                        for (Map.Entry<String, SkuDetails> kv : temp.entrySet()) {
                            detailsList.add(kv.getValue());
                        }
                    }
                    Log.w(TAG, "skus.size()=" + detailsList.size());
                    //替代成功的数据
                    for (int i = 0; i < 8 && i < detailsList.size(); i++) {
                        try {
                            // At most eight entries are sent; Product_id comes from the reverse
                            // map, so a sku outside it gives no tier key.
                            SkuDetails sku = detailsList.get(i);
                            // Money is the amount times 100 as float text; for example, an amount
                            // of 66.0 becomes "6600.0", unlike the plain "66" in the defaults.
                            JSONObject obj = new JSONObject();
                            //将对应productid：商品id 填入
                            //product-id修改为当前的商城ID
                            obj.put("Product_id", id_product.get(sku.getSku()));
                            //Price填为商城价格
                            obj.put("Price", sku.getDisplayPrice());
                            //Money填为商品金额
                            obj.put("Money", String.valueOf(sku.getAmount() * 100.0F));

                            ArrayData.put(obj);

                            Log.e(TAG, "查询成功：产品ID" + sku.getSku() + "显示价格：" + sku.getDisplayPrice() + "价格" + String.valueOf(sku.getAmount() * 100.0F));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A JSON error stops the loop; the entries built so far are still
                            // sent.
                            break;
                        }
                    }
                    //更新数据到U3D
                    CreatejsonData(ArrayData);
                } else {//查询失败
                    Log.e(TAG, "查询失败,显示默认价格");
                    // On a null or empty result the hard-coded defaults are sent a second time.
                    CreatejsonData(array);

                }
            }
        });
    }


    /**
     * 所有的产品id的参数定义
     */
    private List addProductid() {
        // Holds the same eight store ids, in tier order, as the keys of the map in callPayAfter.
        List products = new ArrayList<>(8);   //8表示所有产品id的个数
        products.add("com.lansatra.ty.120");
        products.add("com.lansatra.ty.600");
        products.add("com.lansatra.ty.1180");
        products.add("com.lansatra.ty.1780");
        products.add("com.lansatra.ty.2980");
        products.add("com.lansatra.ty.5980");
        products.add("com.lansatra.ty.10780");
        products.add("com.lansatra.ty.980");
        return products;
    }

    /**
     * 将参数叠代到U3D
     */
    private void CreatejsonData(JSONArray ArrayData) {
        Log.d(TAG, "CreatejsonData: " + ArrayData);
        // Sends the table to GetRechargeFromSDK on the GameCenter object. Both the default and the
        // queried tables go through here, so the game can receive two updates.
        DexUtil.getSdkManagerInstance().SdkToU3d(-99999, "GameCenter", "GetRechargeFromSDK", ArrayData);
    }

}
