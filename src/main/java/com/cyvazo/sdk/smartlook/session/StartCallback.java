package com.cyvazo.sdk.smartlook.session;

import com.cyvazo.sdk.smartlook.api.RestCallback;
import com.cyvazo.sdk.smartlook.api.GeneralResponse;
import com.cyvazo.sdk.smartlook.util.SdkPreferences;

/**
 * Settings-request listener; success marks settings both loaded and updated, which makes shouldSkipSettings
 * skip later settings requests.
 */
public final class StartCallback implements RestCallback.Listener<GeneralResponse> {

  StartCallback() {
  }

  @Override
  public final void onSuccess(GeneralResponse response) {
    SdkPreferences.setSettingsLoaded(true);
    SdkPreferences.setSettingsUpdated(true);
  }

  @Override
  public final void onFailure() {
  }
}
