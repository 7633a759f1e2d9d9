/*
 * Stateless static helpers: a network check, email validation, picking an email-shaped account
 * name, and syncing daily-route Mixpanel properties with the stored default trip.
 */
package com.taldaro.android.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Editable;
import android.util.Patterns;

import com.taldaro.android.R;
import com.taldaro.android.common.TaldaroDefaultTrip;
import com.taldaro.android.proxy.Proxy;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Calendar;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class TaldaroUtility {

    public static Boolean isNetworkAvailable(Context ctx){
        ConnectivityManager connectivityManager =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, hence false; a network still connecting counts as
        // available.
        return  (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) ? true : false ;
    }

    public static Boolean isEmailValid(Editable mail){
        // Null input is invalid; otherwise the whole text must match the platform email pattern,
        // not just contain an address.
        if(mail == null)
            return false;
        return Patterns.EMAIL_ADDRESS.matcher(mail).matches();
    }

    public static String getUserEmail(Context appContext) {
        String possibleEmail = null;
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(appContext).getAccounts();
        // Returns the first account name, in AccountManager's order, that is shaped like an email,
        // or null when none is.
        for (Account account: accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                possibleEmail = account.name;
                break;
            }
        }
        return possibleEmail;
    }

    public static void recordMixpanelAutoPilotSuperProperties(Context context, MixpanelAPI mixpanel){
        TaldaroDefaultTrip dt = Proxy.getInstance().retrieveDefaultTrip(context);
        // Ties the people profile to the same distinct id as events, so the property updates below
        // land on that profile.
        mixpanel.getPeople().identify(mixpanel.getDistinctId());

        if(dt != null){
            // The departing name comes from the trip's start address, the arriving name from its
            // end location.
            String departingLocation = dt.getStartAddress();
            String arrivingLocation = dt.getEndLocation().getName();

            // Super properties are attached to every later tracked event; a JSONException is only
            // printed, and the people properties are still set.
            try {
                JSONObject props = new JSONObject();
                props.put(context.getResources().getString(R.string.kMixDepartingLocationDailyRoute), departingLocation);
                props.put(context.getResources().getString(R.string.kMixArrivingLocationDailyRoute), arrivingLocation);
                mixpanel.registerSuperProperties(props);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            mixpanel.getPeople().set(context.getResources().getString(R.string.kMixDepartingLocationDailyRoute),departingLocation);
            mixpanel.getPeople().set(context.getResources().getString(R.string.kMixArrivingLocationDailyRoute),arrivingLocation);
            // Records when the daily route was enabled; the else branch instead removes both
            // location properties and records the disable time.
            mixpanel.getPeople().set(context.getResources().getString(R.string.kMixEnabledDailyRoute),Calendar.getInstance().getTime());
        }else{
            mixpanel.unregisterSuperProperty(context.getResources().getString(R.string.kMixDepartingLocationDailyRoute));
            mixpanel.unregisterSuperProperty(context.getResources().getString(R.string.kMixArrivingLocationDailyRoute));
            mixpanel.getPeople().unset(context.getResources().getString(R.string.kMixDepartingLocationDailyRoute));
            mixpanel.getPeople().unset(context.getResources().getString(R.string.kMixArrivingLocationDailyRoute));
            mixpanel.getPeople().set(context.getResources().getString(R.string.kMixDisableDailyRoute),Calendar.getInstance().getTime());
        }
    }
}
