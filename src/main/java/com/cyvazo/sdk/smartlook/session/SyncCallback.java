/*
 * Listener for the update request: success clears the pending-update flag so shouldSkipUpdate
 * stops further sends, and failure leaves it set so a later sendCurrentSession retries.
 */
package com.cyvazo.sdk.smartlook.session;

import com.cyvazo.sdk.smartlook.api.RestCallback;
import com.cyvazo.sdk.smartlook.api.GeneralResponse;
import com.cyvazo.sdk.smartlook.util.SdkPreferences;

public final class SyncCallback implements RestCallback.Listener<GeneralResponse> {

  SyncCallback() {
  }

  @Override
  public final void onSuccess(GeneralResponse response) {
    SdkPreferences.setUpdatePending(false);
  }

  @Override
  public final void onFailure() {
  }
}
