/*
 * Answers requests for the activities available to a patient. With the DISABLE_MYCHART_NOW flag
 * set, getMyChartNowActivities reports null at once; otherwise it goes through
 * getMyChartNowContext. That method serves NowInfo from a per-PatientContext cache entry younger
 * than 60 seconds, or fetches it, stores it and passes it on. The success listener turns the
 * NowInfo into descriptor strings through getActivityDescriptors, and the error listener reports
 * null.
 */
package com.brivitra.patientengagement.mychartnow;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;

import java.util.ArrayList;
import java.util.HashMap;

public class MyChartNowComponentAPI implements IMyChartNowComponentAPI {

    private static final boolean DISABLE_MYCHART_NOW = true;

    /**
     * Keeps data in-memory to help reduce the number of backend calls for information we've already requested recently
     */
    private HashMap<PatientContext, NowInfoCacheEntry> _nowInfoCache = new HashMap<>();

    @Override
    public void getMyChartNowActivities(PatientContext patientContext,
                                                                OnMyChartNowActivitiesLoaded listener) {
        if (DISABLE_MYCHART_NOW) {
            listener.onMyChartNowActivitiesLoaded(null);
        } else {
            getMyChartNowContext(patientContext, new ActivityDescriptorsListener(this, listener, patientContext),
                    new ActivityDescriptorsErrorListener(this, listener));
        }
    }

    @Override
    public Fragment getMyChartNowFragment(PatientContext patientContext) {
        return null;
    }

    @DrawableRes
    @Override
    public int getMyChartNowIcon(String activityDescriptor) {
        return 0;
    }


    @NonNull
    final ArrayList<String> getActivityDescriptors(NowInfo nowInfo, PatientContext patientContext) {
        // The result starts empty and is returned even when nowInfo, its encounter or its feature
        // list is null, so the caller always gets a list.
        ArrayList<String> allowedActivityDescriptors = new ArrayList<>();
        if (nowInfo != null) {
            NowEncounter encounter = nowInfo.getEncounter();
            if (encounter != null) {
                ArrayList<Feature> features = encounter.getFeatures();
                if (features != null) {
                    for (Feature feature : features) {
                        MyChartNowFeatureType activity = feature.getActivity();
                        // A feature counts only if it has an activity that passes hasSecurity for
                        // this encounter and that activity has a serialized name. Each passing
                        // feature adds one entry, so repeated activities give repeated
                        // descriptors.
                        if (activity != null && activity.hasSecurity(patientContext, encounter)) {
                            String descriptor = MyChartNowFeatureType.getFeatureActivityDescriptor(feature.getActivity());
                            if (descriptor != null) {
                                allowedActivityDescriptors.add(descriptor);
                            }
                        }
                    }
                }
            }
        }
        return allowedActivityDescriptors;
    }

    /**
     * A cache hit calls completeListener synchronously, before this method returns, and never
     * calls the error listener; a miss leaves both calls to the web service's listeners.
     */
    void getMyChartNowContext(final PatientContext patientContext, final OnWebServiceCompleteListener<NowInfo> completeListener, OnWebServiceErrorListener errorListener) {
        NowInfo cachedResponse = getCachedNowInfo(patientContext);
        if (cachedResponse != null) {
            completeListener.onWebServiceComplete(cachedResponse);
            return;
        }


        GeneratedMyChartNowWebServiceAPI.getApi()
                .getCurrentContext(patientContext)
                .setCompleteListener(new OnWebServiceCompleteListener<NowInfo>() {
                    @Override
                    public void onWebServiceComplete(NowInfo response) {
                        // The cache is updated before the caller is notified, so a request made
                        // from inside the callback finds the fresh entry.
                        updateNowInfoCache(patientContext, response);
                        completeListener.onWebServiceComplete(response);
                    }
                })
                .setErrorListener(errorListener)
                .run();
    }

    private void updateNowInfoCache(PatientContext patientContext, NowInfo nowInfo) {
        // Whether or not an entry existed, the context ends with one entry stamped now, so its
        // 60-second window restarts.
        NowInfoCacheEntry existingCacheEntry = _nowInfoCache.get(patientContext);

        if (existingCacheEntry != null) {
            _nowInfoCache.remove(patientContext);
        }

        // New cache entry
        _nowInfoCache.put(patientContext, new NowInfoCacheEntry(nowInfo));
    }

    private NowInfo getCachedNowInfo(PatientContext patientContext) {
        // A null context is never looked up, so it always misses the cache.
        if (patientContext == null) return null;

        NowInfoCacheEntry nowInfoCacheEntry = _nowInfoCache.get(patientContext);

        if (nowInfoCacheEntry == null) {
            return null;
        }
        // Expired entries are dropped on read. An entry saved at t=0 is returned through t=60000
        // ms and dropped at 60001 ms, because the check is strictly greater.
        if (nowInfoCacheEntry.isExpired()) {
            _nowInfoCache.remove(patientContext);
            return null;
        }

        return nowInfoCacheEntry.getNowInfo();
    }

    /**
     * Time out NowInfo cache entry after 60 seconds
     */
    private class NowInfoCacheEntry {

        private static final int CACHE_ENTRY_TIMEOUT = 60000;

        private NowInfo _nowInfo;
        private Long _timeStamp;

        NowInfoCacheEntry(NowInfo nowInfo) {
            _nowInfo = nowInfo;
            _timeStamp = System.currentTimeMillis();
        }

        boolean isExpired() {
            long deltaTime = System.currentTimeMillis() - _timeStamp;
            return deltaTime > CACHE_ENTRY_TIMEOUT;
        }

        NowInfo getNowInfo() {
            return _nowInfo;
        }
    }
}
