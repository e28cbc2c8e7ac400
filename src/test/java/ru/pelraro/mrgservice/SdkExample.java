/*
 * Walks once through the SDK the way a game would, printing instead of asserting. The store app
 * and a one-item catalogue are set up first, because the billing reads them through the same
 * per-application store. Then the server and the service start, a printing delegate and a user are
 * set, products load and gems_100 is bought. Nothing calls setPaying, so the purchase ends in the
 * store's "Payment canceled" failure.
 */
package ru.pelraro.mrgservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import server.ServicesServer;

/**
 * The game-services SDK as a game uses it: start the service against the server stand-in, set a
 * billing delegate and a user, load the products and try a purchase. Not a test by surefire's name
 * patterns: run with mvn -q test -Dtest=SdkExample.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device has the Galaxy Store, whose catalogue holds one item.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.sec.android.app.samsungapps";
        shadowOf(app.getPackageManager()).installPackage(store);
        // The same store object that the billing will fetch, since there is one per application;
        // its only product is consumable.
        IapHelper.getInstance(app).addProduct(new ProductVo("gems_100", "100 gems", "A pile of gems", 0.99, "item", true));

        ServicesServer server = new ServicesServer();
        Bundle options = new Bundle();
        options.putString("billing", "samsung");
        options.putString("server", server.url());
        Bundle samsung = new Bundle();
        samsung.putString("enable", "true");
        samsung.putString("mode", "test");
        Bundle sdkOptions = new Bundle();
        sdkOptions.putBundle("SamsungBilling", samsung);
        // Unlike the tests, no MyComSupport bundle is given; only the billing options are set.
        MRGService service = MRGService.service(options, sdkOptions);

        MRGSBilling billing = MRGSBilling.instance();
        billing.setDelegate(new MRGSBillingDelegate() {
            public void loadProductsDidFinished(MRGSBilling billing, ArrayList<MRGSPurchaseItem> items) {
                for (MRGSPurchaseItem item : items)
                    System.out.println("Product: " + item.sku + " \"" + item.title + "\" " + item.price);
            }

            public void purchaseComplete(MRGSBilling billing, MRGSPurchaseItem item, String answer) {
                System.out.println("Purchase complete: " + item.sku + " " + answer);
            }

            public void purchaseFail(MRGSBilling billing, MRGSPurchaseItem item, String error) {
                System.out.println("Purchase failed: " + (item != null ? item.sku : null) + " " + error);
            }
        });
        // A user must be set before buyItem; otherwise the purchase fails with "Current user is
        // unknown".
        service.setUserId("player-1");
        // The store answers at once, so this prints the product line, with its price text $0.99,
        // before the purchase starts.
        billing.getProductsInfoWithTypes(new ArrayList<>());
        billing.buyItem("gems_100");
        // Runs the callbacks already posted to the main looper once, without waiting for later
        // ones.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }
}
