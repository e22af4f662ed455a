/*
 * Shows the premium upgrade screen and hands the purchase to BillingManager. onCreate loads the
 * layout, gives eight text views the regular typeface, maps the close icon to the back action, and
 * makes the upgrade button start a purchase of the product id "upgrade_premium". The
 * PurchaseListener handles the three outcomes: a cancel does nothing, a success shows a dialog
 * built by showMessageDialog, and an error is logged and reported with a short toast.
 */
package com.ixvodex.media.purchase;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.Logger;
import app.text.StringUtils;
import app.theme.WallpaperActivity;
import app.util.BillingManager;
import app.util.PurchaseListener;

import com.alnolor.base.model.BaseTypeface;
import com.ixvodex.media.activity.MainActivityNew;
import com.redplayer.redmusicplayer.musicplayer.R;

public class  InAppBillingActivity extends WallpaperActivity
{
    private TextView upgradeButton;

    private TextView purchaseText1;
    private TextView purchaseText2;
    private TextView purchaseText3;
    private TextView purchaseText4;
    private TextView purchaseText5;
    private TextView purchaseText6;
    private TextView purchaseText7;
    private TextView purchaseText8;

    private ImageView closeButton;

    /**
     * Builds the dialog without showing it: the given message becomes the title and a fixed string
     * resource becomes the body. Because setCancelable(false) blocks the back key, the user must
     * choose OK, which opens MainActivityNew before dismissing, or Cancel, which only dismisses.
     */
    private AlertDialog showMessageDialog(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(message);

        builder.setMessage(getString(R.string.in_app_billing_reset_app_msg));
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                StringUtils.openActivity(activity, MainActivityNew.class);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_billing);

        upgradeButton = (TextView) findViewById(R.id.activity_in_app_billing_ivUpgrade);
        closeButton = (ImageView) findViewById(R.id.activity_in_app_billing_ivClose);

        purchaseText1 = (TextView) findViewById(R.id.purchase_tv1);
        purchaseText2 = (TextView) findViewById(R.id.purchase_tv2);
        purchaseText3 = (TextView) findViewById(R.id.purchase_tv3);
        purchaseText4 = (TextView) findViewById(R.id.purchase_tv4);
        purchaseText5 = (TextView) findViewById(R.id.purchase_tv5);
        purchaseText6 = (TextView) findViewById(R.id.purchase_tv6);
        purchaseText7 = (TextView) findViewById(R.id.purchase_tv7);
        purchaseText8 = (TextView) findViewById(R.id.purchase_tv8);

        purchaseText1.setTypeface(BaseTypeface.getInstance().getRegular());
        purchaseText2.setTypeface(BaseTypeface.getInstance().getRegular());
        purchaseText3.setTypeface(BaseTypeface.getInstance().getRegular());
        purchaseText4.setTypeface(BaseTypeface.getInstance().getRegular());
        purchaseText5.setTypeface(BaseTypeface.getInstance().getRegular());
        purchaseText6.setTypeface(BaseTypeface.getInstance().getRegular());
        purchaseText7.setTypeface(BaseTypeface.getInstance().getRegular());
        purchaseText8.setTypeface(BaseTypeface.getInstance().getRegular());

        // Close behaves the same as the system back action.
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        upgradeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The outcome arrives only through the listener callbacks below, not as a return
                // value.
                BillingManager.getInstance().purchase(InAppBillingActivity.this, "upgrade_premium", new PurchaseListener()
                {
                    @Override
                    public void onPurchaseCancel() {}

                    @Override
                    public void onPurchaseSuccess(String purchaseInfo)
                    {
                        AlertDialog dialog = showMessageDialog(getString(R.string.in_app_billing_payment_success));
                        dialog.show();
                    }

                    @Override
                    public void onPurchaseError(String error)
                    {
                        Logger.debug("purchaseError " + error);

                        try
                        {
                            // Any exception while showing the toast is caught and dropped, so it
                            // does not propagate out of the error callback.
                            Toast.makeText(activity, "Purchase Error", Toast.LENGTH_SHORT).show();
                        }
                        catch (Exception e) {}
                    }
                });
            }
        });
    }
}
