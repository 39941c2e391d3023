package com.fenlalio.mobilepaymentssdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Card form for a purchase of the cart items in INTENT_EXTRA_CART_ITEMS under INTENT_EXTRA_ORDER_ID.
 * Pay looks the card up (IPCTdsBin) and then sends the purchase (IPCPurchase). The activity ends
 * with RESULT_OK carrying INTENT_EXTRA_STATUS (0 on success, with INTENT_EXTRA_TRANSACTION_REFERENCE)
 * or RESULT_CANCELED when the user leaves.
 */
public class PurchaseActivity extends Activity {
    /**
     * E-commerce indicator of a card payment without 3-D Secure authentication, which this SDK
     * does not perform.
     */
    private static final String ECI_NOT_AUTHENTICATED = "7";

    private ArrayList<CartItem> mCartItems;
    private String mOrderId;
    private EditText mCardHolder;
    private EditText mPan;
    private EditText mExpDate;
    private EditText mCvc;
    private Button mPay;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCartItems = (ArrayList<CartItem>) getIntent().getSerializableExtra(MyPos.INTENT_EXTRA_CART_ITEMS);
        if (mCartItems == null) {
            mCartItems = new ArrayList<>();
        }
        mOrderId = getIntent().getStringExtra(MyPos.INTENT_EXTRA_ORDER_ID);

        float total = 0;
        for (CartItem item : mCartItems) {
            total += item.getAmount();
        }

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        TextView amount = new TextView(this);
        amount.setText(Utils.formatAmount(total) + " " + MyPos.getInstance().getCurrency());
        form.addView(amount);
        mCardHolder = field(form, "Cardholder name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        mPan = field(form, "Card number", InputType.TYPE_CLASS_NUMBER);
        mExpDate = field(form, "MM/YY", InputType.TYPE_CLASS_DATETIME);
        mCvc = field(form, "CVC", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        mPay = new Button(this);
        mPay.setText("Pay");
        mPay.setOnClickListener(this::pay);
        form.addView(mPay);
        setContentView(form);
    }

    private EditText field(LinearLayout form, String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        form.addView(field);
        return field;
    }

    private void pay(View view) {
        if (!MyPos.getInstance().isInitialized()) {
            finishWithStatus(MyPos.STATUS_INTERNAL_SDK_NOT_INITIALIZED, null);
            return;
        }
        mPay.setEnabled(false);
        IPCTdsBin lookup = new IPCTdsBin();
        lookup.setmCurrency(MyPos.getInstance().getCurrency());
        lookup.setCardPan(mPan.getText().toString());
        lookup.setOnCommandCompleteListener(new IPCTdsBin.OnCommandCompleteListener() {
            @Override
            public void onCommandComplete(String mid, String bin, String billingDescriptor, String walletID, String cardType, boolean isEnabled3DS) {
                purchase(cardType);
            }

            @Override
            public void onError(int errorCode) {
                finishWithStatus(errorCode, null);
            }
        });
        lookup.sendRequest();
    }

    private void purchase(String cardType) {
        IPCPurchase purchase = new IPCPurchase();
        purchase.setCurrency(MyPos.getInstance().getCurrency());
        purchase.setOrderId(mOrderId);
        purchase.setCardType(cardType);
        purchase.setCardHolderName(mCardHolder.getText().toString());
        purchase.setPan(mPan.getText().toString());
        purchase.setExpDate(mExpDate.getText().toString());
        purchase.setCVC(mCvc.getText().toString());
        purchase.setECI(ECI_NOT_AUTHENTICATED);
        purchase.addCartItems(mCartItems);
        purchase.setOnCommandCompleteListener(new IPCPurchase.OnCommandCompleteListener() {
            @Override
            public void onCommandCompleted(String transactionRef) {
                finishWithStatus(MyPos.STATUS_SUCCESS, transactionRef);
            }

            @Override
            public void onError(int errCode) {
                finishWithStatus(errCode, null);
            }
        });
        purchase.sendRequest();
    }

    /**
     * Listeners answer on the request thread, so the result is set on the UI thread.
     */
    private void finishWithStatus(final int status, final String transactionRef) {
        runOnUiThread(() -> {
            Intent result = new Intent().putExtra(MyPos.INTENT_EXTRA_STATUS, status);
            if (transactionRef != null) {
                result.putExtra(MyPos.INTENT_EXTRA_TRANSACTION_REFERENCE, transactionRef);
            }
            setResult(RESULT_OK, result);
            finish();
        });
    }
}
