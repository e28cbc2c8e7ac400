/*
 * Exercises MRGService's start-up and its transfer, agreement and advertising modules against
 * ServicesServer. It also holds the helpers that BillingTest shares: newServer, await and
 * startService. Each test gets its own server through a field initializer and stops it afterwards.
 * Work that goes through the HTTP server finishes on the main looper, so tests poll it with await.
 * Callbacks are recorded as strings in heard and compared at the end.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.pelraro.mrgservice.advertising.MRGSAdvertImpl;
import server.ServicesServer;

@RunWith(RobolectricTestRunner.class)
public class MRGServiceTest {
    final ServicesServer server = newServer();
    final List<String> heard = new ArrayList<>();

    /**
     * Turns the constructor's checked exception into an AssertionError so the server can be built
     * in field initializers, which this class's implicit constructor cannot let throw a checked
     * exception.
     */
    static ServicesServer newServer() {
        try {
            return new ServicesServer();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until done holds, for at most 5 s. */
    public static void await(BooleanSupplier done) {
        // Each of the 500 passes runs what is queued on the main looper and then sleeps 10 ms,
        // which gives the server's threads time to answer and post their results.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Fails the test if the condition never held within the passes.
        assertTrue(done.getAsBoolean());
    }

    /** Starts the service as the game does: Samsung billing in test mode, support settings, this server. */
    static MRGService startService(ServicesServer server) {
        // Top-level options pick the billing and the server URL; sdkOptions carries one bundle per
        // module, keyed by the module's name.
        Bundle options = new Bundle();
        options.putString("billing", "samsung");
        options.putString("server", server.url());
        Bundle samsung = new Bundle();
        samsung.putString("enable", "true");
        samsung.putString("mode", "test");
        Bundle support = new Bundle();
        support.putString("lang", "en");
        Bundle sdkOptions = new Bundle();
        sdkOptions.putBundle("SamsungBilling", samsung);
        sdkOptions.putBundle("MyComSupport", support);
        return MRGService.service(options, sdkOptions);
    }

    @Test
    public void serviceStartInitialisesEveryModule() {
        MRGService service = startService(server);
        // "billing" set to "samsung" makes the billing singleton the Samsung implementation.
        assertTrue(MRGSBilling.instance() instanceof MRGSSamsungIAP);
        assertEquals("en", MRGSSupportModule.getMyComSupport().params.get("lang"));
        assertNotNull(MRGSAdvertisingFactory.getMRGSAdvertising());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Start and stop must run through with a real Robolectric activity; an exception here
        // fails the test.
        service.onStart(activity);
        service.onStop(activity);
        // Support settings are required.
        assertFalse(new MRGSSupportModule().init(service, new Bundle(), new Bundle()));
    }

    @Test
    public void transfersReachTheDelegateOfTheirAction() {
        MRGService service = startService(server);
        service.registerTransferManagerDelegate("ping", new MRGSTransferManager.MRGSTransferManagerDelegate() {
            public void uploadFinished(String data, MRGSMap uploadParams) {
                // uploadParams is the request built by request(), so its POST n tells which call
                // finished.
                heard.add("finished " + MRGSJson.mapWithString(data).valueForKey("action") + " " + uploadParams.getFromPath("POST", "n"));
            }

            public void uploadFailed(MRGSMap sendParams, String error, MRGSMap uploadParams) {
                // Reports whether the failed request's params entry is the very same map object
                // that was passed as uploadParams.
                heard.add("failed " + (sendParams.valueForKey("params") == uploadParams));
            }
        });
        // SEND_NOW false only buffers the request; the next line shows the server has seen nothing
        // yet.
        MRGSTransferManager.addToSendingBuffer(request(1, false));
        assertTrue(server.received.isEmpty());
        // SEND_NOW true sends this request and the buffered one, so both finish and heard reaches
        // two lines.
        MRGSTransferManager.addToSendingBuffer(request(2, true));
        await(() -> heard.size() == 2);
        assertTrue(heard.contains("finished ping 1") && heard.contains("finished ping 2"));
        // The POST map arrives as the JSON body of the ping action.
        assertTrue(server.received.contains("ping {\"n\":2}"));

        server.stop();
        // With the server down, the third request fails, and its delegate gets its own map back
        // ("failed true").
        MRGSTransferManager.addToSendingBuffer(request(3, true));
        await(() -> heard.size() == 3);
        assertEquals("failed true", heard.get(2));
        assertNull(MRGSJson.mapWithString("not json"));
    }

    /**
     * Builds a transfer request: GET carries the action that picks the delegate, POST carries the
     * body, and SENDING_PARAMS says whether to send at once.
     */
    private static MRGSMap request(int n, boolean sendNow) {
        MRGSMap get = new MRGSMap();
        get.put("action", "ping");
        MRGSMap post = new MRGSMap();
        post.put("n", n);
        MRGSMap sending = new MRGSMap();
        sending.put("SEND_NOW", sendNow);
        MRGSMap request = new MRGSMap();
        request.put("GET", get);
        request.put("POST", post);
        request.put("SENDING_PARAMS", sending);
        return request;
    }

    @Test
    public void agreementChoiceIsReportedAndKeptPerApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGSGDPR gdpr = MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR();
        gdpr.setDelegate(new MRGSGDPR.MRGSGDPRDelegate() {
            public void userHasAcceptedGDPR(boolean adsCompanyAccepted) {
                heard.add("accepted " + adsCompanyAccepted);
            }

            public void errorShowingAgreement() {
                heard.add("error");
            }
        });
        gdpr.showDefaultAgreementAtActivity(activity, "app1");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Asking again for app1 shows no new dialog, yet the delegate hears the stored choice:
        // this is the second "accepted false" in the final list.
        int dialogs = ShadowDialog.getShownDialogs().size();
        gdpr.showDefaultAgreementAtActivity(activity, "app1");
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        gdpr.showDefaultAgreementAtActivity(activity, "app2");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the activity is finished the agreement cannot be shown, and the delegate gets
        // errorShowingAgreement instead.
        activity.finish();
        gdpr.showDefaultAgreementAtActivity(activity, "app3");
        assertEquals(List.of("accepted false", "accepted false", "accepted true", "error"), heard);
    }

    @Test
    public void advertGetsItsCampaignFromTheServer() throws Exception {
        // Set before start so the campaign is ready for the first check; the type roller makes
        // isRoller true.
        server.setCampaign(new JSONObject("{\"id\":7}"), "roller");
        startService(server);
        MRGSAdvertImpl first = MRGSAdvertisingFactory.getMRGSAdvertising();
        first.setDelegate((content, isRoller) -> heard.add("first " + content.get("id") + " " + isRoller));
        // An advert created with true asks the server with iuas_test_campaign, as the assertion
        // below shows.
        MRGSAdvertImpl advert = MRGSAdvertisingFactory.createMRGSAdvertising(true);
        advert.setDelegate((content, isRoller) -> heard.add("test " + content.get("id") + " " + isRoller));
        advert.checkContent();
        await(() -> heard.size() == 1);
        assertEquals("test 7 true", heard.get(0));
        assertTrue(server.received.get(0).startsWith("iuas_test_campaign"));

        // An id out of range leaves the answer with the first advert; an answer without campaign reaches none.
        MRGSMap request = new MRGSMap();
        MRGSMap sending = new MRGSMap();
        sending.put("advertisingid", 5);
        request.put("SENDING_PARAMS", sending);
        // With response_type banner, the first advert hears id 8 with isRoller false.
        MRGSAdvertisingModule.getInstance().uploadFinished("{\"response\":{\"id\":8},\"response_type\":\"banner\"}", request);
        // This answer has no response key, so neither advert's delegate runs and heard stays at
        // two lines.
        MRGSAdvertisingModule.getInstance().uploadFinished("{\"action\":\"iuas_check_campaign\"}", request);
        assertEquals(List.of("test 7 true", "first 8 false"), heard);
    }
}
