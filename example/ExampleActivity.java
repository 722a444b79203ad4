package com.cyvazo.sdk.smartlook.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyvazo.sdk.smartlook.Smartlook;

/**
 * A tiny app that uses the SDK: setup with a key and start, a sensitive text field, a user
 * property and identity, a timed event and a tracked event on the button's click.
 */
public class ExampleActivity extends Activity {
    public static final String API_KEY = "demo-key";

    public Button button;
    private String checkoutTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText cardNumber = new EditText(this);
        cardNumber.setHint("Card number");
        button = new Button(this);
        button.setText("Pay");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // -1 is MATCH_PARENT for the width, and 120 is the height in pixels.
        layout.addView(cardNumber, new LinearLayout.LayoutParams(-1, 120));
        layout.addView(button, new LinearLayout.LayoutParams(-1, 120));
        setContentView(layout);

        Smartlook sdk = Smartlook.INSTANCE;
        try {
            // Setup has to come before start, because start does nothing until the SDK is
            // initialized.
            sdk.setupWithActivity(API_KEY, true, this, null);
            // The card field is registered as sensitive, so the screen capture masks it.
            sdk.addSensitiveView(cardNumber);
            Smartlook.start();
            sdk.trackProperty("plan", "free", true);
            sdk.trackEventFromJson("user-42", "{\"email\":\"user42@example.com\"}");
        } catch (Exception e) {
            // Any setup failure is rethrown unchecked, so creating the activity fails with it.
            throw new IllegalStateException(e);
        }
        checkoutTimer = sdk.getCustomValue("checkout");
        button.setOnClickListener(view -> {
            sdk.trackNamedEvent("pay_clicked");
            sdk.clearCustomValue(checkoutTimer);
        });
    }
}
