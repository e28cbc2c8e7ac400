/*
 * Sets up a shared support object and copies string settings into it from a bundle nested under
 * that object's SDK name. The object is kept in a static field, so other classes in the package
 * can check or fetch it through the static helpers. The lifecycle callbacks do nothing. The
 * version string joins the version and build constants.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import java.util.Set;

class MRGSSupportModule implements MRGSModule{

    static MRGSMyComSupport myComSupport;

    @Override
    public boolean init(MRGService mrgService, Bundle moduleOptions, Bundle sdkOptions) {
        // The object is created before the options are checked, so isInitialized returns true
        // after init even when init returns false.
        myComSupport = new MRGSMyComSupport();
        return updateSdkOptions(sdkOptions);
    }

    private boolean updateSdkOptions(Bundle sdkOptions) {
        if (sdkOptions == null || sdkOptions.isEmpty()) {
            MRGSLog.error("MRGSSupportModule updateSdkOptions sdkParams is null or empty");
            return false;
        }

        // The outer bundle must contain a nested bundle under the SDK name; each value inside it
        // is read with getString.
        Bundle params = sdkOptions.getBundle(myComSupport.getSdkName());
        if ((params == null) || params.isEmpty()){
            MRGSLog.error("MRGSSupportModule updateSdkOptions MyComSupport params is null or empty");
            return false;
        }
        Set<String> keys = params.keySet();
        for(String key: keys)
            myComSupport.setParam(key, params.getString(key));
        return true;
    }

    @Override
    public String getName() {
        return "MRGSSupportModule";
    }

    @Override
    public String getVersion() {
        return MRGSSupportVersion.FRAMEWORK_VERSION;
    }

    @Override
    public String getBuild() {
        return MRGSSupportVersion.FRAMEWORK_BUILD;
    }

    @Override
    public String getVersionString() {
        // With the current constants this gives "4.0.0:11182".
        return this.getVersion() + ":" + this.getBuild();
    }

    @Override
    public void onStart(Activity activity) {}

    @Override
    public void onStop(Activity activity) {}

    @Override
    public void onAppStart(Activity activity) {}

    @Override
    public void onAppStop(Activity activity) {}

    static boolean isInitialized() {
        return myComSupport != null;
    }

    static MRGSMyComSupport getMyComSupport() {
        if (myComSupport == null) {
            MRGSLog.error("MRGSMyComSupport getMyComSupport() called before init!!!");
        }
        return myComSupport;
    }
}
