/*
 * Checks MRGSBilling's Samsung path end to end. Each test starts MRGService against its own
 * ServicesServer and plugs in a delegate that writes every callback as one line into heard. It
 * then compares those lines, and the server's received requests, with what is expected. IapHelper
 * keeps one store per application, and Robolectric gives each test a new application, so the
 * catalogue filled in startBilling and the owned list start empty for every test. The store app
 * counts as missing until installStore runs, so a test can show both store failures and working
 * calls. A purchase goes from the store to a receipt check over HTTP and then to the delegate, so
 * tests wait for it with await.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.mrgservice.MRGServiceTest.await;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import server.ServicesServer;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One server per test instance on a free loopback port; JUnit builds a new instance for each
     * test, and stopServer closes the server afterwards.
     */
    private final ServicesServer server = MRGServiceTest.newServer();
    /**
     * Every delegate callback as one line, in arrival order; the assertions compare against these
     * lines.
     */
    private final List<String> heard = new ArrayList<>();
    private MRGService service;
    private MRGSBilling billing;
    private IapHelper store;

    @Before
    public void startBilling() {
        service = MRGServiceTest.startService(server);
        // A user id must be set before buying; purchaseFailsWithoutUserOrKnownSku shows a purchase
        // failing once the id is null.
        service.setUserId("42");
        billing = MRGSBilling.instance();
        billing.setDelegate(new MRGSBillingDelegate() {
            public void loadProductsDidFinished(MRGSBilling billing, ArrayList<MRGSPurchaseItem> items) {
                for (MRGSPurchaseItem item : items)
                    heard.add(item.sku + " " + item.type + " " + item.price + " " + item.priceMicros);
                heard.add("loaded " + items.size());
            }

            public void purchaseComplete(MRGSBilling billing, MRGSPurchaseItem item, String answer) {
                // The transactionId read from the answer JSON; in these tests it is the store's
                // payment id, "payment1" for the first paid purchase.
                heard.add("complete " + item.sku + " " + MRGSJson.mapWithString(answer).get("transactionId"));
            }

            public void purchaseFail(MRGSBilling billing, MRGSPurchaseItem item, String error) {
                // The item is null when the billing has no item to name, as with an unknown sku or
                // with no user.
                heard.add("fail " + (item == null ? null : item.sku) + " " + error);
            }
        });
        // This is the same per-application store the billing talks to, so the products added here
        // are what it loads.
        store = IapHelper.getInstance(app);
        store.addProduct(new ProductVo("gems", "Gems", "A pile of gems", 0.99, "item", true));
        store.addProduct(new ProductVo("vip", "VIP", "Monthly VIP", 4.99, "subscription", false));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Registers the Galaxy Store package with the package manager so the store's check passes;
     * until then every store call answers error -1001.
     */
    private void installStore() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.sec.android.app.samsungapps";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Throws if heard is empty; the tests call it only after a product load has already added
     * lines.
     */
    private String last() {
        return heard.get(heard.size() - 1);
    }

    @Test
    public void setupFollowsTheOptionsAndTheStoreApp() {
        assertEquals("samsung", billing.getBillingName());
        // The "mode" value "test" in the SamsungBilling options reaches the store as its operation
        // mode.
        assertEquals(HelperDefine.OperationMode.OPERATION_MODE_TEST, store.getOperationMode());
        assertFalse(billing.isBillingAvailable(app));
        installStore();
        assertTrue(billing.isBillingAvailable(app));
    }

    @Test
    public void productsReachTheDelegateOrAnEmptyListOnStoreError() {
        // Without the store app the product request fails, yet the delegate still gets a call,
        // with an empty list.
        billing.getProductsInfoWithTypes(new ArrayList<>());
        assertEquals(List.of("loaded 0"), heard);
        installStore();
        billing.getProductsInfoFromPurchaseInfo(new ArrayList<>());
        // Two products plus the closing count: the consumable item gems maps to cons, the
        // subscription vip maps to subs, and 4.99 gives 4990000 micros.
        assertEquals(List.of("loaded 0", "gems cons $0.99 990000", "vip subs $4.99 4990000", "loaded 2"), heard);
        // getProductInfo finds a loaded item by sku; its title is the store's item name.
        assertEquals("Gems", billing.getProductInfo("gems").title);
    }

    @Test
    public void purchaseIsCheckedByTheServerAndConsumed() {
        installStore();
        billing.getProductsInfoWithTypes(new ArrayList<>());
        billing.buyItem("gems");
        // The store is not paying yet, so it answers error 1, "Payment canceled"; the billing
        // reports that text with the code at the end.
        assertEquals("fail gems Error Payment canceled loading products info from Samsung Store. 1", last());

        store.setPaying(true);
        billing.buyItem("gems");
        // The receipt check goes over HTTP, so the callback arrives later and the main looper must
        // run until it does.
        await(() -> last().startsWith("complete"));
        assertEquals("complete gems payment1", last());
        // The first request the server saw is the receipt check.
        assertTrue(server.received.get(0).startsWith("BankCheckReceipt"));
        // The store answers at once, so this assertion runs before the test ends; an empty owned
        // list shows the gems were consumed after the check.
        store.getOwnedList("all", (error, owned) -> assertTrue(owned.isEmpty()));
    }

    @Test
    public void purchaseFailsWithoutUserOrKnownSku() {
        installStore();
        billing.getProductsInfoWithTypes(new ArrayList<>());
        // heard already holds three lines from the load (gems, vip, loaded 2), so the unknown
        // sku's failure lands at index 3 and the missing user's at index 4.
        billing.buyItem("unknown");
        service.setUserId(null);
        billing.buyItem("gems");
        await(() -> heard.size() == 5);
        assertEquals("fail null [MRGS] Ошибка при покупке, purchase null", heard.get(3));
        assertEquals("fail null [MRGS] BuyItem: Current user is unknown! Payment is not avalable!", heard.get(4));
    }

    @Test
    public void refusedReceiptSendsThePayLogAndIsRestoredLater() {
        installStore();
        store.setPaying(true);
        billing.getProductsInfoWithTypes(new ArrayList<>());
        // The server now answers receipt checks with errorText, which the billing reports with the
        // [SrvAns] prefix.
        server.refuseReceipts("bad receipt");
        billing.buyItem("gems");
        // Waits for both the failure and a second request: the BankPayLog that the billing sends
        // after a refused receipt.
        await(() -> last().startsWith("fail") && server.received.size() == 2);
        assertEquals("fail gems [SrvAns]bad receipt", last());
        assertTrue(server.received.get(1).startsWith("BankPayLog"));

        // The item stays owned; the next successful product load restores it.
        server.refuseReceipts(null);
        // With auto restore on, a product load checks owned items again; the refused gems were
        // never consumed, so they are checked again, still as payment1.
        billing.autoRestoreTransactions(true);
        billing.getProductsInfoWithTypes(new ArrayList<>());
        await(() -> last().startsWith("complete"));
        assertEquals("complete gems payment1", last());
    }

    @Test
    public void unreachableServerFailsThePurchase() {
        installStore();
        store.setPaying(true);
        billing.getProductsInfoWithTypes(new ArrayList<>());
        // Stopping the server before buying makes the receipt check fail on the network; that
        // failure names no item.
        server.stop();
        billing.buyItem("gems");
        await(() -> last().startsWith("fail"));
        assertTrue(last().startsWith("fail null [NetProblem] BankCheckReceipt - "));
    }
}
